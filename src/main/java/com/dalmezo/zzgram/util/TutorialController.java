/*
 * Marks one-time tutorials in settings. isRun returns false and saves the name the first time it
 * is asked about, then returns true after that; a null name always gives false.
 */
package com.dalmezo.zzgram.util;

import com.dalmezo.zzgram.util.data.SettingsManager;

public class TutorialController {

    public static boolean isRun(String name) {
        boolean res = true;
        if (name == null) {
            res = false;
        } else if (SettingsManager.getValueByName("tutorial_" + name, false) == false) {
            res = false;
            SettingsManager.writeValueByName("tutorial_" + name, true);
        }

        return res;
    }

}
