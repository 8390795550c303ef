/* Stand-in for the Google Cast framework (a device), which is not served here: the options (the receiver
   application id is not kept: the device stand-in runs any). */
package com.google.android.gms.cast.framework;

public final class CastOptions {
    public static final class Builder {
        public Builder setReceiverApplicationId(String receiverApplicationId) {
            return this;
        }

        public CastOptions build() {
            return new CastOptions();
        }
    }
}
