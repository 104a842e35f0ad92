/*
 * Writes every message to Android's error log under one tag; the two-argument form prefixes the
 * caller's name in brackets.
 */
package com.dalmezo.zzgram.util.data;

import android.util.Log;

public class Logger {

    private static final String __TAG__ = "ZZG";

    public static void write(String what) {
        Log.e(__TAG__, what);
    }

    public static void write(String who, String what) {
        Log.e(__TAG__, "[" + who + "]: " + what);
    }
}
