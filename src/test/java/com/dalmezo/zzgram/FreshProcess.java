package com.dalmezo.zzgram;

import com.dalmezo.zzgram.activities.RootActivity;
import com.dalmezo.zzgram.start.Phone;
import com.dalmezo.zzgram.util.data.GalleryManager;
import com.dalmezo.zzgram.util.data.ServerExchanger;
import com.dalmezo.zzgram.util.face.ResizingSystem;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's static fields from test to test in one class loader, while each test
 * gets new storage: this clears them, as a new process would.
 */
public class FreshProcess {

    public static Phone launch() {
        RootActivity.started = false;
        RootActivity.versionChecked = false;
        ReflectionHelpers.setStaticField(GalleryManager.class, "workDir", null);
        ReflectionHelpers.setStaticField(ResizingSystem.class, "initialized", false);
        ReflectionHelpers.setStaticField(ServerExchanger.class, "inWork", false);
        ReflectionHelpers.setStaticField(ServerExchanger.class, "id", 0);
        ReflectionHelpers.setStaticField(ServerExchanger.class, "currentRequestID", 0);
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }

    /** A run behind the licence dialog, in the gallery. */
    public static Phone agreed() {
        Phone phone = launch();
        phone.act("dialog positive");
        return phone;
    }
}
