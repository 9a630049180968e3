/* Stand-in for the UnifiedPush connector library. */
package org.unifiedpush.android.connector.data;

public class PushEndpoint {

    private final String url;
    private final PublicKeySet pubKeySet;

    public PushEndpoint(String url, PublicKeySet pubKeySet) {
        this.url = url;
        this.pubKeySet = pubKeySet;
    }

    public String getUrl() {
        return url;
    }

    public PublicKeySet getPubKeySet() {
        return pubKeySet;
    }
}
