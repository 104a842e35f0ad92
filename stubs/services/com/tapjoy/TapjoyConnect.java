package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy ad service, which can't be reached here: it keeps the instance that
 * requestTapjoyConnect makes and does nothing else.
 */
public class TapjoyConnect {

    private static TapjoyConnect instance;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void appPause() {
    }

    public void appResume() {
    }
}
