/*
 * Hands content to other apps in two ways. A link goes to SysUtils.shareLink, with the description
 * passed as both of its last two arguments. A video file goes into an ACTION_SEND intent as a file
 * Uri and is offered through a chooser.
 */
package com.dalmezo.zzgram.util.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.dalmezo.zzgram.util.SysUtils;

import java.io.File;

/**
 * Offers a zzgram to other apps through an ACTION_SEND chooser.
 */
public class ShareData {

    public static void shareUrl(Activity activity, String link, String description) {
        SysUtils.shareLink(activity, link, description, description);
    }

    public static void shareVideo(Activity activity, String mp4Path, String description) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mp4Path)));
        share.putExtra(Intent.EXTRA_SUBJECT, description);
        try {
            // When no activity can take the chooser, the exception is swallowed and the call
            // simply returns.
            activity.startActivity(Intent.createChooser(share, description));
        } catch (ActivityNotFoundException ex) {
        }
    }
}
