/*
 * Wraps one private SharedPreferences file with getters and setters for a share mode, a launch
 * countdown, first-run, unpack and tutorial flags, and arbitrary named values. init must run
 * first, and each setter commits at once.
 */
package com.dalmezo.zzgram.util.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    public static final int NOTHING_SELECTED = -1;
    public static final int SHARE_LINK = 1;
    public static final int SHARE_VIDEO = 2;

    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;

    /**
     * Launch count the countdown starts from; starts holds how many launches changeStartsCounter
     * has counted so far.
     */
    public static int needStarts = 7;
    public static int starts = 0;

    public static void init(Context ctx){
        settings = ctx.getSharedPreferences("ZZ Gram", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    public static int getShareMode(){
        return settings.getInt("share_mode", NOTHING_SELECTED);
    }

    public static void setShareMode(int mode){
        editor.putInt("share_mode", mode);
        editor.commit();
    }

    /**
     * With nothing stored, sc is 6, so 5 is saved and starts becomes 1; when sc is 0, -1 is saved
     * and starts is 7, and after that the counter stays at -1 and starts stays 8.
     */
    public static void changeStartsCounter(){
        int sc = getStartsCounter();
        if (getStartsCounter() > -1){
            setStartsCounter(sc-1);
        }
        starts = needStarts - sc;
    }

    public static int getStartsCounter(){
        int counter = settings.getInt("starts_counter", -2);
        // -2 marks a missing value, so a fresh install reads needStarts - 1.
        if (counter == -2){
            counter = needStarts - 1;
        }
        return counter;
    }

    public static void setStartsCounter(int starts){
        editor.putInt("starts_counter", starts);
        editor.commit();
    }

    public static boolean isFirstRun(){
        return !settings.getBoolean("app_activated", false);
    }

    public static void firstRuned(){
        editor.putBoolean("app_activated", true);
        editor.commit();
    }

    public static void setUnpacked(){
        editor.putBoolean("samples_unpacked", true);
        editor.commit();
    }

    public static boolean isUnpacked(){
        return settings.getBoolean("samples_unpacked", false);
    }

    public static boolean isTutorialRun(){
        return settings.getBoolean("tutorial_run", true);
    }

    public static void disableTutorial(){
        editor.putBoolean("tutorial_run", false);
        editor.commit();
    }

    public static String getValueByName(String name, String defaultValue){
        return settings.getString(name, defaultValue);
    }

    public static int getValueByName(String name, int defaultValue){
        return settings.getInt(name, defaultValue);
    }

    public static boolean getValueByName(String name, Boolean defaultValue){
        // Returns false or the given default without reading when the name, the default or the
        // preferences are null, for example before init.
        boolean safeDefault = (defaultValue == null) ? false : defaultValue.booleanValue();
        return (name == null || defaultValue == null || settings == null) ? safeDefault :
                settings.getBoolean(name, defaultValue.booleanValue());
    }

    public static void writeValueByName(String name, boolean value){
        if (settings != null){
            if (editor == null){
                editor = settings.edit();
            }
        }
        editor.putBoolean(name, value);
        editor.commit();
    }
}
