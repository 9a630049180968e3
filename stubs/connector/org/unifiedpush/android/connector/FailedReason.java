/* Stand-in for the UnifiedPush connector library. */
package org.unifiedpush.android.connector;

public enum FailedReason {
    INTERNAL_ERROR, NETWORK, ACTION_REQUIRED, VAPID_REQUIRED;

    static FailedReason from(String name) {
        for (FailedReason reason : values()) {
            if (reason.name().equals(name)) return reason;
        }
        return INTERNAL_ERROR;
    }
}
