package com.appflood;

import android.content.Context;

/**
 * Stand-in for the AppFlood ad service, which can't be reached here: initialising does nothing.
 */
public class AppFlood {

    public static void initialize(Context context, String appKey, String secretKey, int adType) {
    }
}
