/*
 * Drives the app from a text script, with Robolectric as the device. launch starts the root
 * activity, and each line of standard input then goes through act, which turns a verb into a
 * touch, a click, a dialog button, an activity result, a clock advance or a connectivity change.
 * After every action, settle advances the paused main looper one frame at a time while route moves
 * the back stack. The shared fields stack, waiting, sent and toastsSeen tie route, answer and
 * screen together. Storage is copied in before launch and copied back out after each action.
 */
package com.dalmezo.zzgram.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmezo.zzgram.activities.RootActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * The phone's part, with Robolectric as the phone: launches RootActivity, runs each activity the
 * app starts, hands results back, answers the camera and the gallery picker, and takes the user's
 * taps from standard input, printing the screen after each.
 */
public class Phone {

    /** An activity of the app on the back stack, with the request code it was started under. */
    private static class Page {
        /**
         * Lifecycle controller of this page's activity. route and answer use it to pause, stop,
         * restart and resume the page in the order Android would.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Below zero means the page was started with no result expected, so nothing is handed to
         * its parent when it finishes. The root page uses -1.
         */
        final int requestCode;

        Page(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Each frame moves the phone's clock on by this much: an action lets a few frames draw, until
     * the screen is laid out, while a running animation takes its time only on wait.
     */
    private static final Duration FRAME = Duration.ofMillis(1);

    /**
     * The back stack. Its last element is the top page, and only that page is checked by route.
     */
    private final List<Page> stack = new ArrayList<Page>();
    /**
     * Descriptions of intents sent to other apps since the last screen. screen prints them once
     * and then clears the list.
     */
    private final List<String> sent = new ArrayList<String>();
    /**
     * A camera or picker request the top page is blocked on. While it is set, back cancels it and
     * photo answers it.
     */
    private ShadowActivity.IntentForResult waiting;
    /**
     * The active network as first seen by a network line, kept so that "network on" can restore it
     * after "network off".
     */
    private NetworkInfo network;
    /**
     * How many toasts screen has already reported, so each toast is printed only once.
     */
    private int toastsSeen = 0;

    public static void main(String[] args) {
        // The optional first argument becomes the "phone" property, which names the folder where
        // the phone's storage is kept between runs.
        if (args.length > 0) {
            System.setProperty("phone", args[0]);
        }
        // Session runs through JUnitCore so that RobolectricTestRunner builds the Android
        // environment. A failing run prints its traces and exits with 1.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the phone, from the start to the end of standard input. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            final File storage = new File(System.getProperty("phone", "target/phone"));
            final Phone phone = new Phone();
            phone.load(storage);
            // The hook prints its marker whenever the JVM ends, including when the app itself
            // calls System.exit.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("-- the run ended")));
            phone.launch();
            phone.save(storage);
            System.out.println(phone.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Blank lines are skipped. Every other line is echoed with "> ", acted on, saved and
            // followed by the new screen. Only IllegalArgumentException is reported with "! " so
            // the run can continue; other exceptions end the test.
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                System.out.println("> " + line.trim());
                try {
                    phone.act(line.trim());
                } catch (IllegalArgumentException e) {
                    System.out.println("! " + e.getMessage());
                }
                phone.save(storage);
                System.out.println(phone.screen());
            }
            // Exits directly once input runs out, so this path never returns to main.
            System.exit(0);
        }
    }

    public void launch() {
        // With the choreographer paused, frames are drawn only as the looper's clock moves, FRAME
        // at a time. This is what lets settle count frames.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(FRAME);
        Intent main = new Intent(Intent.ACTION_MAIN).setClassName(app(), RootActivity.class.getName());
        // setup() takes the activity through create, start and resume and makes it visible.
        stack.add(new Page(Robolectric.buildActivity(RootActivity.class, main).setup(), -1));
        settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Performs one line of the user's vocabulary; time passes only on wait. */
    public void act(String line) {
        // words[0] is the verb, words[1] its target, and words[2] an optional 1-based index used
        // by find. The line arrives trimmed and non-empty, so words[0] always exists.
        String[] words = line.split("\\s+");
        // These verbs need a target; a bare "tap" is rejected before any lookup.
        if (words.length < 2 && words[0].matches("tap|hold|dialog|photo|wait|network")) {
            throw new IllegalArgumentException(words[0] + ": which one?");
        }
        switch (words[0]) {
            case "tap":
                // A tap goes through real touch events, so whatever lies on top at that point
                // takes it. A hold calls performLongClick on the found view directly.
                touch(find(words));
                break;
            case "hold":
                find(words).performLongClick();
                break;
            case "dialog":
                Dialog dialog = dialog();
                if (!(dialog instanceof AlertDialog)) {
                    throw new IllegalArgumentException("no dialog is shown");
                }
                // BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE are -3, -2 and -1.
                int which = List.of("neutral", "negative", "positive").indexOf(words[1]) - 3;
                if (which < AlertDialog.BUTTON_NEUTRAL) {
                    throw new IllegalArgumentException("dialog positive, negative or neutral?");
                }
                View button = ((AlertDialog) dialog).getButton(which);
                // A button the dialog never set is either absent or not shown.
                if (button == null || !button.isShown()) {
                    throw new IllegalArgumentException("the dialog has no " + words[1] + " button");
                }
                button.performClick();
                break;
            case "back":
                // Back is handled in this order: a pending camera or picker request is cancelled
                // first, then the dialog on top is dismissed, and only then does the top activity
                // get it.
                if (waiting != null) {
                    answer(null);
                } else if (dialog() != null) {
                    dialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "photo":
                answer(new File(words[1]));
                break;
            case "wait":
                // Only this verb moves the clock by the given milliseconds, running delayed tasks
                // and animations that fall due. A bad number throws NumberFormatException, which
                // is an IllegalArgumentException and so is reported by the loop.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                finishBackground();
                break;
            case "network":
                ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (network == null) {
                    // Read only on first use. If there was no active network then, it is read
                    // again next time.
                    network = cm.getActiveNetworkInfo();
                }
                // "off" clears the active network; any other word restores the one remembered.
                shadowOf(cm).setActiveNetworkInfo(words[1].equals("off") ? null : network);
                break;
            case "screen":
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        // Every action ends by settling, so the screen printed next is laid out.
        settle();
    }

    /**
     * The camera writes the picture to EXTRA_OUTPUT and returns no data; the picker returns its Uri.
     * With no picture, the user has backed out: the request is cancelled.
     */
    private void answer(File picture) {
        if (waiting == null) {
            throw new IllegalArgumentException("no camera or gallery request is waiting");
        }
        // Stays null both for a cancel and for the camera, which returns no data.
        Intent data = null;
        try {
            if (picture == null) {
                // nothing is written or returned
            } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(waiting.intent.getAction())) {
                // Sending the intent moves EXTRA_OUTPUT into its ClipData, as Android does.
                Uri output = waiting.intent.getClipData().getItemAt(0).getUri();
                // The Uri's path is used as a local file. An existing file there is overwritten.
                Files.copy(picture.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                // The picker answers with a file Uri of the picture's absolute path.
                data = new Intent().setData(Uri.fromFile(picture.getAbsoluteFile()));
            }
        } catch (IOException e) {
            // Reported as IllegalArgumentException so the loop prints it and goes on. The request
            // stays waiting.
            throw new IllegalArgumentException("can't read " + picture);
        }
        Page page = stack.get(stack.size() - 1);
        int requestCode = waiting.requestCode;
        // Cleared before the result is delivered, so a new request the activity makes in
        // onActivityResult can be parked by route.
        waiting = null;
        // The page was paused and stopped when the request was parked, so it is restarted first.
        // It gets the result before it is resumed, as on Android.
        page.controller.restart();
        shadowOf(page.controller.get()).callOnActivityResult(requestCode, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        page.controller.resume();
    }

    /**
     * Runs what is due now and draws frames, starting and finishing pages, until nothing changes
     * and the screen is laid out.
     */
    private void settle() {
        boolean changed = true;
        // Runs at least two frames, keeps going for as long as route reports a change, and keeps
        // going while layout is pending up to frame 100. With nothing to do, it advances the clock
        // by exactly 2 ms.
        for (int frames = 0; changed || frames < 2 || (laidOutPending() && frames < 100); frames++) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            changed = route();
        }
    }

    private boolean laidOutPending() {
        // Layout is pending while the main looper has work due now, or while the top window or a
        // shown dialog's window has requested layout.
        return !shadowOf(Looper.getMainLooper()).isIdle()
                || top().getWindow().getDecorView().isLayoutRequested()
                || (dialog() != null && dialog().getWindow().getDecorView().isLayoutRequested());
    }

    private boolean route() {
        Page page = stack.get(stack.size() - 1);
        // Taking the next started intent removes it, so each start is handled once.
        ShadowActivity.IntentForResult started = shadowOf(page.controller.get()).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            // An intent naming a component in the app's own package becomes a new page. The old
            // page is paused before the new one starts and stopped after it is set up, matching
            // Android's order.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                page.controller.pause();
                stack.add(new Page(Robolectric.buildActivity(activityClass(intent), intent).setup(), started.requestCode));
                page.controller.stop();
            } else {
                sent.add(describe(intent));
                String action = intent.getAction();
                // Only a camera or pick request that expects a result is parked. The page is
                // paused and stopped as if another app covered it. Any other outside intent is
                // only recorded, and the page stays resumed.
                if (started.requestCode >= 0 && (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_PICK.equals(action))) {
                    waiting = started;
                    page.controller.pause().stop();
                }
            }
            // Reporting a change makes settle draw another frame, so a start made during the new
            // page's setup is routed too.
            return true;
        }
        if (page.controller.get().isFinishing()) {
            stack.remove(stack.size() - 1);
            page.controller.pause();
            if (stack.isEmpty()) {
                // Finishing the last page ends the whole run, and the shutdown hook prints its
                // marker.
                System.exit(0);
            }
            Page parent = stack.get(stack.size() - 1);
            // The parent is restarted and, if it asked for a result, gets the child's result code
            // and intent before it resumes. The child is then stopped and destroyed.
            parent.controller.restart();
            if (page.requestCode >= 0) {
                ShadowActivity child = shadowOf(page.controller.get());
                shadowOf(parent.controller.get()).callOnActivityResult(page.requestCode, child.getResultCode(), child.getResultIntent());
            }
            parent.controller.resume();
            page.controller.stop().destroy();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Rethrown as IllegalStateException, which the input loop does not catch, so an
            // unknown activity class ends the run.
            throw new IllegalStateException(e);
        }
    }

    /** Lets AsyncTask work on its threads finish, with the results it posts. */
    private void finishBackground() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits at most 60 seconds of real time.
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        // Finishes after three 10 ms polls in a row in which no AsyncTask is running or queued and
        // the main looper is idle. Any busy poll resets the count, so a task that posts more work
        // is waited out. idle() runs what is due now without moving the clock.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The dialog on top of the top page, if one is shown. */
    public Dialog dialog() {
        // Dialogs are listed oldest first and are scanned from the newest.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            // Unwraps wrapper contexts, such as a themed wrapper, until an Activity or a plain
            // context is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // A dialog counts only if it is showing and belongs to the top activity or to no
            // activity. Dialogs of covered pages are skipped.
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * A finger down and up at the view's centre, given to its window as the phone gives it: what
     * lies on top there takes the tap.
     */
    private static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a view at (100, 200) in its window, 80 by 40 in size, is tapped at (140, 220).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            // The event goes to the root view, so the hierarchy's own hit testing decides which
            // view receives it.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The N-th shown view with that id name: the dialog's, while one is on top. */
    public View find(String[] words) {
        // A non-number index throws NumberFormatException, which the loop reports.
        int n = words.length > 2 ? Integer.parseInt(words[2]) : 1;
        List<View> found = new ArrayList<View>();
        Dialog dialog = dialog();
        // Only the dialog's window is searched while a dialog is on top; otherwise the top
        // activity's window is searched.
        collect((dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView(), words[1], found);
        if (found.size() < n) {
            throw new IllegalArgumentException("no shown view " + words[1] + (n > 1 ? " #" + n : "")
                    + (dialog != null ? " in the dialog on top" : ""));
        }
        return found.get(n - 1);
    }

    private void collect(View view, String name, List<View> found) {
        // Pre-order, depth first. Counting with #N therefore follows the order in which screen
        // lists views.
        if (view.isShown() && name.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    /** The app's own id name of a view, or null. */
    private String idName(View view) {
        int id = view.getId();
        // Only ids of the app's own resource package, with 0x7f in the top byte, have a name.
        // Framework ids and ids with no resource give null.
        return id != View.NO_ID && (id >>> 24) == 0x7f ? app().getResources().getResourceEntryName(id) : null;
    }

    public String screen() {
        // The screen starts with the top activity's class name and then lists its shown, named
        // views.
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        views(top().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("-- dialog");
            if (dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                // An alert shows its title, its message if non-empty, then each shown button in
                // positive, negative, neutral order, marked when disabled.
                out.append(": ").append(shadowOf(alert).getTitle()).append("\n");
                if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0) {
                    out.append("   message: ").append(shadowOf(alert).getMessage()).append("\n");
                }
                String[] names = {"positive", "negative", "neutral"};
                int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                for (int i = 0; i < buttons.length; i++) {
                    View button = alert.getButton(buttons[i]);
                    if (button != null && button.isShown()) {
                        out.append("   [").append(names[i]).append("] ").append(((TextView) button).getText())
                                .append(button.isEnabled() ? "" : " disabled").append("\n");
                    }
                }
            } else {
                out.append("\n");
            }
            // The dialog's own named views are listed after its title and buttons.
            views(dialog.getWindow().getDecorView(), out);
        }
        // Only the latest toast is printed. If two are shown between screens, only the second
        // appears.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        for (String intent : sent) {
            out.append("-- sent: ").append(intent).append("\n");
        }
        // Cleared after printing, so each outgoing intent is printed once.
        sent.clear();
        if (waiting != null) {
            out.append("-- waiting for: photo FILE\n");
        }
        return out.toString();
    }

    private void views(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so recursion stops here.
        if (!view.isShown()) {
            return;
        }
        String name = idName(view);
        if (name != null) {
            // Each line reads like: three spaces, then `title TextView "Hello" disabled` — id
            // name, class, quoted text, picture state, then disabled or checked flags.
            out.append("   ").append(name).append(" ").append(view.getClass().getSimpleName());
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(" \"").append(((TextView) view).getText()).append("\"");
            }
            if (view instanceof ImageView) {
                out.append(((ImageView) view).getDrawable() != null ? " picture" : " no picture");
            }
            if (!view.isEnabled()) {
                out.append(" disabled");
            }
            if (view instanceof Checkable && ((Checkable) view).isChecked()) {
                out.append(" checked");
            }
            out.append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** An intent sent to another app: action, type, data, extras; a chooser's own intent inside. */
    private static String describe(Intent intent) {
        // Example: a chooser prints as android.intent.action.CHOOSER
        // INTENT={android.intent.action.SEND type=text/plain TEXT=hi}. The extra prefix is
        // dropped, and a nested intent is shown in braces. A null action prints as "null".
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            out.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            out.append(" data=").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Intent) {
                    value = "{" + describe((Intent) value) + "}";
                } else if (value instanceof String[]) {
                    value = String.join(",", (String[]) value);
                }
                out.append(" ").append(key.replace("android.intent.extra.", "")).append("=").append(value);
            }
        }
        return out.toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone's storage: the folder that holds the app's data folder (files, preferences) and
     * the external storage. It is kept after each action, since the app may end the run itself
     * with System.exit.
     */
    private static File storageRoot() {
        // Two levels above the files folder: the folder that holds the app's data folder.
        return app().getFilesDir().getParentFile().getParentFile();
    }

    private void load(File storage) throws IOException {
        // If the kept folder does not exist yet, copy leaves the phone's storage empty.
        copy(storage, storageRoot());
    }

    private void save(File storage) {
        try {
            // A failed save is only printed, so the session goes on.
            copy(storageRoot(), storage);
        } catch (Exception e) {
            System.out.println("! could not keep the phone's storage: " + e);
        }
    }

    /** Makes to hold exactly what from holds, with each file's and folder's modification time. */
    private static void copy(File from, File to) throws IOException {
        if (to.exists()) {
            try (Stream<Path> old = Files.walk(to.toPath())) {
                // Reverse order puts every path before its parent folder, so each folder is
                // already empty when it is deleted.
                old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        // The target is created even when the source is missing, leaving it empty.
        to.mkdirs();
        if (!from.isDirectory()) {
            return;
        }
        List<Path> folders = new ArrayList<>();
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The target takes p's place relative to from, under to.
                Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                    folders.add(p);
                } else {
                    // COPY_ATTRIBUTES keeps each file's modification time, which gallery numbering
                    // depends on.
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        // a folder's time is set once all its contents are written, since writing into it changes it
        for (Path p : folders) {
            Path target = to.toPath().resolve(from.toPath().relativize(p).toString());
            Files.setLastModifiedTime(target, Files.getLastModifiedTime(p));
        }
    }
}
