/*
 * Tests ServerExchanger, FlagWaiter, SysUtils.getDeviceID and TaskWorker against a JDK HttpServer
 * on a free local port. The server logs each request path and replies from the answers deque,
 * while callbacks append labelled strings to events. settle pumps the Robolectric main looper
 * until enough events arrive or about 5 s pass. Before each test, the exchanger is pointed at the
 * server, its inWork flag is cleared and its stack emptied, so every test starts with an idle,
 * empty queue.
 */
package com.dalmezo.zzgram.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.async.FlagWaiter;
import com.dalmezo.zzgram.util.async.NoProgressAsyncCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/** ServerExchanger's queue, FlagWaiter's polling and TaskWorker's branches, against a scripted server. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /** Each request takes the next "status body" answer; the last one repeats. */
    private final Deque<String> answers = new ConcurrentLinkedDeque<String>();
    private final List<String> requests = new ArrayList<String>();
    private final List<String> events = new ArrayList<String>();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's thread while the test thread reads the list, hence
            // the lock.
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            // Polling only while more than one answer remains keeps the last answer for all later
            // requests: 503, 500 and 200 answer three requests, and 200 answers every one after
            // that.
            String answer = answers.size() > 1 ? answers.poll() : answers.peek();
            // The first three characters are the status code and the body starts after the space,
            // so "200 {}" sends status 200 with body {}.
            byte[] body = answer.substring(4).getBytes();
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        SysUtils.initContext(context);
        ServerExchanger.init(base);
        // This is reset by reflection, as FreshProcess does, together with clearStack, so no state
        // from an earlier test carries over.
        ReflectionHelpers.setStaticField(ServerExchanger.class, "inWork", false);
        ServerExchanger.clearStack();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void settle(int expectedEvents) throws InterruptedException {
        // The loop runs at most 500 rounds of 10 ms. Each round idles the main looper, because
        // callbacks posted to the main thread run only then.
        for (int i = 0; i < 500 && events.size() < expectedEvents; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private <T> NoProgressAsyncCallback<T> record(final String name) {
        return new NoProgressAsyncCallback<T>() {
            @Override
            public void onSuccess(T result) {
                events.add(name + " ok");
            }

            @Override
            public void onError(Exception error) {
                events.add(name + " error");
            }
        };
    }

    /**
     * Builds the two "name[:]path" entries that addUploadAllTask takes, both pointing at the same
     * three-byte file.
     */
    private String[] upload() throws Exception {
        File photo = File.createTempFile("image", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        return new String[]{"image[:]" + photo, "sound[:]" + photo};
    }

    @Test
    public void queuedRequestsRunInOrder() throws Exception {
        answers.add("200 {}");
        ServerExchanger.addCompileTask(base, "6", this.<String>record("first"));
        ServerExchanger.addCompileTask(base, "7", this.<String>record("second"));
        // Both tasks get the same 200 answer, and the events and paths must come in the order the
        // tasks were queued.
        settle(2);

        assertEquals(List.of("first ok", "second ok"), events);
        assertEquals(List.of("/resources/mobile/compile/id:6/", "/resources/mobile/compile/id:7/"), requests);
    }

    @Test
    public void uploadIsRetriedOnServerErrors500To503Only() throws Exception {
        // 503 and 500 are retried and the third answer, 200, succeeds, giving three requests and
        // one ok. After that, 404 is not retried: one more request makes four in all, and an error
        // is reported.
        answers.addAll(List.of("503 busy", "500 oops", "200 {\"response\":{\"video_url\":\"v\"}}"));
        ServerExchanger.addUploadAllTask(upload(), this.<String>record("upload"));
        settle(1);
        assertEquals(List.of("upload ok"), events);
        assertEquals(3, requests.size());

        events.clear();
        answers.clear();
        answers.add("404 gone");
        ServerExchanger.addUploadAllTask(upload(), this.<String>record("upload"));
        settle(1);
        assertEquals(List.of("upload error"), events);
        assertEquals(4, requests.size());
    }

    @Test
    public void anErrorClearsTheRestOfTheQueueButNotWhatItsCallbackQueues() throws Exception {
        // Task 6 gets 404 and fails. Its onError queues task 8 while task 7 is still waiting. Task
        // 7 is never requested, but task 8 runs and gets the repeating 200.
        answers.addAll(List.of("404 gone", "200 {}"));
        ServerExchanger.addCompileTask(base, "6", new NoProgressAsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(Exception error) {
                events.add("first error");
                ServerExchanger.addCompileTask(base, "8", ExchangeRulesTest.this.<String>record("retry"));
            }
        });
        ServerExchanger.addCompileTask(base, "7", this.<String>record("second"));
        settle(2);
        // The extra pause and idle give any stray request time to show up before the paths are
        // compared.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("first error", "retry ok"), events);
        assertEquals(List.of("/resources/mobile/compile/id:6/", "/resources/mobile/compile/id:8/"), requests);
    }

    @Test
    public void deviceIdFollowsTheAndroidId() {
        List<String> ids = new ArrayList<String>();
        for (String androidId : new String[]{"1f2e", "9c8d"}) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            // This preferences file is cleared each round so getDeviceID works from the new
            // ANDROID_ID and not from anything stored in the first round.
            context.getSharedPreferences("ZZAPI_EXCHANGE", Context.MODE_PRIVATE).edit().clear().commit();
            ids.add(SysUtils.getDeviceID());
        }
        assertNotEquals(ids.get(0), ids.get(1));
    }

    private FlagWaiter waiter(int repeat) {
        // The last two arguments are the flag body to wait for and the number of polls.
        // onPostExecute records the error message, or "raised" when the flag was seen.
        FlagWaiter waiter = new FlagWaiter(base + "flag", "1", repeat) {
            @Override
            protected void onPostExecute(AsyncTaskResult<Boolean> result) {
                events.add(result.isException() ? result.getError().getMessage() : "raised");
            }
        };
        // An interval of 1 keeps the pauses short, so all polls finish well within settle's wait.
        waiter.setInterval(1);
        return waiter;
    }

    @Test
    public void flagWaiterRepeatsUntilTheFlagOrGivesUp() throws Exception {
        // The answers 0, 0, 1 let the third poll see the flag, giving three requests and "raised"
        // with tries to spare. Then a constant 0 with repeat 3 uses all three polls, six requests
        // in all, and ends with "May be server error" as the second event.
        answers.addAll(List.of("200 0", "200 0", "200 1"));
        waiter(5).execute();
        settle(1);
        assertEquals(List.of("raised"), events);
        assertEquals(3, requests.size());

        answers.clear();
        answers.add("200 0");
        waiter(3).execute();
        settle(2);
        assertEquals("May be server error", events.get(1));
        assertEquals(6, requests.size());
    }

    @Test
    public void taskWorkerSharesStoredWorkOrSavesNewWork() throws Exception {
        SettingsManager.init(context);
        TaskWorker.setContext(context);
        TaskWorker.setCallback(new ChangedCallback<String>() {
            @Override
            public void onChanged(String id) {
                events.add("new id");
            }

            @Override
            public void onComplete(boolean success) {
                events.add("share");
            }
        });
        String id = "1400000000000";
        // With the image, audio and remote-id files all stored under this id, link mode completes
        // at once with a single "share" event and no new id.
        for (String name : new String[]{StorageManager.IMAGE_FILE_NAME, StorageManager.AUDIO_FILE_NAME, StorageManager.REMOTE_ID_FILE_NAME}) {
            Files.write(new File(StorageManager.getStoreLocation(context, id), name).toPath(), new byte[]{1});
        }
        SettingsManager.setShareMode(SettingsManager.SHARE_LINK);
        TaskWorker.onShareButtonPressed(id);
        assertEquals(List.of("share"), events);

        SettingsManager.setShareMode(SettingsManager.SHARE_VIDEO);
        // Video mode with no active network adds no event.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TaskWorker.onShareButtonPressed(id);
        assertEquals(List.of("share"), events);

        // A null id with no temporary files adds no event either.
        TaskWorker.onShareButtonPressed(null);
        assertEquals(List.of("share"), events);

        // Once a temporary image and sound exist, a null id makes TaskWorker save them as a new
        // item. onChanged fires, and the current id becomes one different from 1400000000000.
        StorageManager.storeTmpFile(context, StorageManager.IMAGE_FILE_NAME, "a photo, in a test");
        StorageManager.storeTmpFile(context, StorageManager.AUDIO_FILE_NAME, "a sound, in a test");
        TaskWorker.onShareButtonPressed(null);
        assertEquals(List.of("share", "new id"), events);
        assertTrue(StorageManager.getCurrentID(context) != null);
        assertFalse(id.equals(StorageManager.getCurrentID(context)));
    }
}
