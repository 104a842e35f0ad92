package com.dalmezo.zzgram.util.tracking;

import android.content.Context;

/**
 * Stand-in for the app-install tracking service, which can't be reached here: it records nothing.
 */
public class AppRedeemSDK {

    public static void initialize(Context context) {
    }

    public static void registerEngagement(int engagement) {
    }
}
