/* Stand-in for the UnifiedPush connector library. */
package org.unifiedpush.android.connector.data;

public class PushMessage {

    private final byte[] content;
    private final boolean decrypted;

    public PushMessage(byte[] content, boolean decrypted) {
        this.content = content;
        this.decrypted = decrypted;
    }

    public byte[] getContent() {
        return content;
    }

    public boolean getDecrypted() {
        return decrypted;
    }
}
