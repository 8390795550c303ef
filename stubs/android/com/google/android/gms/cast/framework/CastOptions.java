/* Stand-in for the Google Cast framework (a device), which is not served here: the receiver application id. */
package com.google.android.gms.cast.framework;

public final class CastOptions {
    private final String _receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        _receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return _receiverApplicationId;
    }

    public static final class Builder {
        private String _receiverApplicationId;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            _receiverApplicationId = receiverApplicationId;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(_receiverApplicationId);
        }
    }
}
