/*
 * Queues HTTP work items in static maps and runs them one at a time, in the order they were added.
 * Each add method builds a flat string map holding a request type, a target URL and any
 * parameters. It stores that map with its callback under the next id and calls touchStack, which
 * starts processRequest unless a request is already running. processRequest picks a handler by
 * request type, and each handler's async task reports back through onRequestEnds, which either
 * moves on to the next id or clears the whole queue. File requests also retry on server errors and
 * keep the video, share and flag URLs from the JSON reply for later requests.
 */
package com.dalmezo.zzgram.util.data;

import com.dalmezo.zzgram.util.SysUtils;
import com.dalmezo.zzgram.util.async.AsyncCallback;
import com.dalmezo.zzgram.util.async.AsyncTaskResult;
import com.dalmezo.zzgram.util.async.FlagWaiter;
import com.dalmezo.zzgram.util.async.GetRequest;
import com.dalmezo.zzgram.util.net.BinaryRequest;
import com.dalmezo.zzgram.util.net.Request;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

/**
 * This class realize request-responses logic for server exchanger.
 *
 */

public class ServerExchanger {

    /**
     * Request types
     */
    private static final String CREATE_TASK_SERVER_METHOD = "task.create";
    private static final String RUN_TASK_SERVER_METHOD = "task.compile";
    private static final String DO_ALL_SERVER_METHOD = "together.all.do";
    /**
     * processRequest dispatches on FILE_REQUEST, DOWNLOAD_REQUEST, WAIT_REQUEST and GET_REQUEST,
     * while the server method names above are sent as the "method" parameter of file requests.
     */
    public static final String FILE_REQUEST = "__file_request__";
    public static final String DOWNLOAD_REQUEST = "__download_request__";
    private static final String WAIT_REQUEST = "__wait_request__";
    private static final String GET_REQUEST = "__get_request__";

    /**
     * Retry budget for a file request that fails with a 5xx-range status: repeat starts at 10 and
     * drops by one per retry, so one request can be sent up to 11 times.
     */
    public static final int MAX_REPEAT = 10;

    /**
     * Response types
     */
    public static final String RESPONSE_FIELD = "response";
    public static final String VIDEO_URL_FIELD = "video_url";
    public static final String TASK_ID_FIELD = "task_id";
    public static final String SHARE_URL_FIELD = "share_url";
    public static final String FLAG_URL_FIELD = "flag_url";
    public static final String UPLOAD_URL_FIELD = "upload_url";

    /**
     * Filled from the "response" object of a successful file request's JSON reply; videoUrl is the
     * source that addDownloadTask(callback) downloads from.
     */
    protected static String videoUrl, shareUrl, flagUrl;
    /**
     * Pending requests keyed by id; an entry is removed only when its request succeeds, and
     * clearStack empties the map.
     */
    protected static HashMap<Integer, HashMap<String, String>> stack;
    /**
     * Callbacks kept under the same id as their request; each handler looks its callback up by
     * currentRequestID when its task finishes.
     */
    protected static HashMap<Integer, AsyncCallback> callbacks;
    protected static String uploadUrl;
    /**
     * Next id to hand out; ids grow by one per add, so processRequest can walk them in order.
     */
    protected static int id = 0;
    /**
     * Id of the request that is running or runs next; when it equals id, the queue is drained.
     */
    protected static int currentRequestID = 0;
    protected static int repeat = MAX_REPEAT;
    /**
     * True while a request chain runs, so touchStack never starts a second one; it is cleared when
     * the queue drains or a request fails.
     */
    protected static boolean inWork = false;
    /**
     * Delay passed to BinaryRequest.setDelay before each retry of a file request.
     */
    protected static int delay = 500;

    /**
     * Request fields
     */
    public static final String REQUEST_URL_FIELD = "__server_url__";
    /**
     * Keys wrapped in double underscores are control fields read by the handlers; file requests
     * drop the URL and type keys and send every other key to the server.
     */
    public static final String REQUEST_TYPE_FIELD = "__request_type__";
    private static final String FLAG_SUCCESS_VALUE_FIELD = "__flag_success_value_field__";
    private static final String FLAG_REPEAT_FIELD = "__flarg_repeat_field__";
    private static final String DOWNLOAD_DESTINATION_PATH = "__download_destination__";

    /**
     * Sets the server url and creates empty request and callback stacks
     */
    public static void init(String serverUrl){
        // Stored as uploadUrl, the base for file and upload-all requests; replacing the maps drops
        // any queued requests and callbacks but leaves id and currentRequestID as they were.
        uploadUrl = serverUrl;
        stack = new HashMap<Integer, HashMap<String, String>>();
        callbacks = new HashMap<Integer, AsyncCallback>();
    }

    public static String getShareUrl(){
        return shareUrl;
    }

    /**
     * Queues a create-task upload in which the "_image" key makes processFileRequest attach
     * fileName as a file part named "image"; it is the only add method that creates the maps when
     * init has not run.
     */
    public static void addImageUploadTask(String fileName, AsyncCallback<String> callback){
        if (stack == null){
            stack = new HashMap<Integer, HashMap<String, String>>();
        }
        if (callbacks == null){
            callbacks = new HashMap<Integer, AsyncCallback>();
        }
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, FILE_REQUEST);
        request.put("_image", fileName);
        request.put("device_id", SysUtils.getDeviceID());
        request.put("method", CREATE_TASK_SERVER_METHOD);
        request.put("platform", "2");
        request.put(REQUEST_URL_FIELD, uploadUrl);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * Queues a compile call for an existing task, uploading fileName as the file part "sound" with
     * task_id sent as a plain parameter.
     */
    public static void addSoundUploadTask(String fileName, String taskID, AsyncCallback<String> callback){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, FILE_REQUEST);
        request.put("_sound", fileName);
        request.put("task_id", taskID);
        request.put("method", RUN_TASK_SERVER_METHOD);
        request.put(REQUEST_URL_FIELD, uploadUrl);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * Queues one multipart upload of several files to uploadUrl followed by
     * "resources/mobile/put/".
     */
    public static void addUploadAllTask(String[] fileName, AsyncCallback<String> callback){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, FILE_REQUEST);

        request.put("device_id", SysUtils.getDeviceID());
        request.put("platform", "2");

        // Each entry has the form name[:]path, so "photo[:]/sdcard/a.jpg" is stored as "_photo"
        // with value "/sdcard/a.jpg" and becomes a file part named "photo"; an entry without the
        // separator has no parts[1] and throws.
        for (int it=0; it<fileName.length; it++){
            String[] parts = fileName[it].split("\\[:]");
            request.put("_"+parts[0], parts[1]);
        }

        request.put(REQUEST_URL_FIELD, uploadUrl + "resources/mobile/put/");
        Logger.write("Server exchanger", "Requesting: "+uploadUrl);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * The uploadUrl parameter shadows the static field, so the caller's base builds the path: base
     * B and task 7 give B + "resources/mobile/compile/id:7/".
     */
    public static void addCompileTask(String uploadUrl, String taskid, AsyncCallback<String> callback){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, GET_REQUEST);
        request.put(REQUEST_URL_FIELD, uploadUrl + "resources/mobile/compile/id:" + taskid + "/");
        Logger.write("Server exchanger", "Requesting: " +uploadUrl + "resources/mobile/compile/id:" + taskid + "/");

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * processDownloadRequest passes destinationPath to GetRequest.setDestinationPath only when
     * this key is present; the other overloads never set it.
     */
    public static void addDownloadTask(String downloadLink, AsyncCallback<byte[]> callback, String destinationPath){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, DOWNLOAD_REQUEST);
        request.put(REQUEST_URL_FIELD, downloadLink);
        request.put(DOWNLOAD_DESTINATION_PATH, destinationPath);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    public static void addDownloadTask(String downloadLink, AsyncCallback<byte[]> callback){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, DOWNLOAD_REQUEST);
        request.put(REQUEST_URL_FIELD, downloadLink);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * Downloads from videoUrl, which only an earlier file request whose reply held video_url sets.
     */
    public static void addDownloadTask(AsyncCallback<byte[]> callback){
        addDownloadTask(videoUrl, callback);
    }

    /**
     * Polls flagUrl through FlagWaiter for the value "1" with a repeat count of 20; a false result
     * is turned into a "timeout" error.
     */
    public static void addWaitingFlagTask(String flagUrl, AsyncCallback<Boolean> callback){
        HashMap<String, String> request = new HashMap<String, String>();

        request.put(REQUEST_TYPE_FIELD, WAIT_REQUEST);
        request.put(FLAG_SUCCESS_VALUE_FIELD, "1");
        request.put(FLAG_REPEAT_FIELD, "20");
        request.put(REQUEST_URL_FIELD, flagUrl);

        stack.put(id, request);
        callbacks.put(id, callback);
        id++;
        touchStack();
    }

    /**
     * A running chain picks up the new entry on its own, because processRequest compares against
     * id afresh after each success.
     */
    protected static void touchStack(){
        if (!inWork){
            inWork = true;
            processRequest();
        }
    }

    protected static void processRequest(){
        // The queue is drained once every assigned id has been handled, and clearing inWork lets
        // the next add start a new chain.
        if (currentRequestID >= id) {
            inWork = false;
            return;
        }
        HashMap<String, String> request = stack.get(currentRequestID);

        if (request.get(REQUEST_TYPE_FIELD).equals(FILE_REQUEST)) {
            processFileRequest(request, false);
        } else if (request.get(REQUEST_TYPE_FIELD).equals(DOWNLOAD_REQUEST)){
            processDownloadRequest(request);
        } else if (request.get(REQUEST_TYPE_FIELD).equals(WAIT_REQUEST)) {
            processWaitRequest(request);
        } else if (request.get(REQUEST_TYPE_FIELD).equals(GET_REQUEST)){
            processGetRequest(request);
        }
    }

    private static void processGetRequest(final HashMap<String, String> request) {
        Request asyncTask = new Request(request.get(REQUEST_URL_FIELD)) {
            @Override
            protected void onPostExecute(AsyncTaskResult<String> result) {
                Exception e = null;
                if (result.isException()){
                    e = result.getError();
                }
                // Only one request runs at a time, so currentRequestID still names the request
                // this task belongs to.
                AsyncCallback<String> callback = callbacks.get(currentRequestID);
                onRequestEnds(e, callback, result);
            }
        };
        asyncTask.execute();
    }

    protected static void processDownloadRequest(final HashMap<String, String> request) {
        GetRequest asyncTask = new GetRequest(request.get(REQUEST_URL_FIELD), true) {
            @Override
            protected void onPostExecute(AsyncTaskResult<byte[]> result) {
                Exception e = null;
                if (result.isException()){
                    e = result.getError();
                }
                AsyncCallback<byte[]> callback = callbacks.get(currentRequestID);
                onRequestEnds(e, callback, result);
            }

            @Override
            protected void onProgressUpdate(Integer... process) {
                AsyncCallback<Boolean> callback = callbacks.get(currentRequestID);
                if (callback != null){
                    // Progress uses only the first reported value, and a request queued without a
                    // callback skips it.
                    callback.onProgress(process[0]);
                }
            }
        };
        if (request.get(DOWNLOAD_DESTINATION_PATH) != null){
            asyncTask.setDestinationPath(request.get(DOWNLOAD_DESTINATION_PATH));
        }
        asyncTask.execute();
    }

    protected static void processWaitRequest(final HashMap<String, String> request) {
        // The repeat count stored as the string "20" is parsed back to an int here.
        FlagWaiter asyncTask = new FlagWaiter(request.get(REQUEST_URL_FIELD),
                request.get( FLAG_SUCCESS_VALUE_FIELD), Integer.parseInt(request.get(FLAG_REPEAT_FIELD))) {
            @Override
            protected void onPostExecute(AsyncTaskResult<Boolean> result) {
                Exception e = null;
                if (result.isException()){
                    e = result.getError();
                } else if (!result.getResult().booleanValue()){
                    // A finished wait that never saw the success value counts as a failure, so
                    // onRequestEnds clears the queue.
                    e = new Exception("timeout");   // Real error send at callback
                }
                AsyncCallback<Boolean> callback = callbacks.get(currentRequestID);
                onRequestEnds(e, callback, result);
            }
        };
        asyncTask.execute();
    }

    protected static void processFileRequest(final HashMap<String, String> request, final boolean doDelay) {
        // A first attempt resets the retry budget and each retry spends one.
        if (!doDelay) {
            repeat = MAX_REPEAT;
        } else {
            repeat--;
        }
        BinaryRequest asyncTask = new BinaryRequest(request.get(REQUEST_URL_FIELD)) {
            @Override
            protected void onPostExecute(AsyncTaskResult<String> result) {
                Exception e = null;
                if (result.isException()){
                    e = result.getError();
                    if (e instanceof HttpResponseException){
                        HttpResponseException httpError = (HttpResponseException) e;
                        // Only HTTP errors whose status SysUtils.isBetween places in 500 to 503
                        // are retried, and only while repeat is above zero; the retry re-sends the
                        // same map and returns before any callback runs.
                        if (SysUtils.isBetween(httpError.getStatusCode(), 500, 503) && (repeat > 0)){
                            processFileRequest(request, true);
                            return;
                        }
                    }
                } else {
                    try {
                        // Any JSON parse or type failure becomes the request's error, so a
                        // malformed reply is handled like a failed request.
                        JSONObject fullData = new JSONObject(result.getResult());
                        if (fullData.has(RESPONSE_FIELD)){
                            JSONObject response = fullData.optJSONObject(RESPONSE_FIELD);
                            if (response != null) {
                                // Each URL is overwritten only when present, so values from
                                // earlier replies survive replies that leave them out.
                                if (response.has(VIDEO_URL_FIELD)) {
                                    videoUrl = response.getString(VIDEO_URL_FIELD);
                                }
                                if (response.has(SHARE_URL_FIELD)) {
                                    shareUrl = response.getString(SHARE_URL_FIELD);
                                }
                                if (response.has(FLAG_URL_FIELD)) {
                                    flagUrl = response.getString(FLAG_URL_FIELD);
                                }
                            }
                        }
                    } catch (Exception anyException){
                        e = anyException;
                    }
                }
                AsyncCallback<String> callback = callbacks.get(currentRequestID);
                onRequestEnds(e, callback, result);
            }
        };
        // Control keys are skipped; a key starting with "_" becomes a file part named without the
        // underscore ("_image" gives part "image"), and any other key, such as "device_id",
        // becomes a form parameter.
        String[] workFields = {REQUEST_URL_FIELD, REQUEST_TYPE_FIELD};
        for ( Map.Entry<String, String> entry : request.entrySet()){
            if (!SysUtils.inArray(entry.getKey(), workFields)) {    // Not work field
                if (entry.getKey().substring(0, 1).equals("_")){    // File request
                    asyncTask.addFile(entry.getKey().substring(1), entry.getValue());
                } else {    // Param field
                    asyncTask.addParam(entry.getKey(), entry.getValue());
                }
            }
        }
        // Only retries wait, and the first attempt is sent at once.
        if (doDelay){
            asyncTask.setDelay(delay);
        }
        asyncTask.execute();
    }

    /**
     * On success the next queued request starts at once. On error clearStack drops every later
     * request without calling its callback, then the failing request's callback is told; a request
     * it queues runs.
     */
    private static void onRequestEnds(Exception e, AsyncCallback callback, AsyncTaskResult result) {
        if (e == null) {
            callback.onSuccess(result.getResult());
            // The callback runs before the entry is removed and the next request starts, so a
            // request it queues lands behind the remaining ones.
            stack.remove(currentRequestID);
            currentRequestID++;
            processRequest();
        } else {
            inWork = false;
            clearStack();
            callback.onError(e);
        }
    }

    /**
     * Both counters go back to zero, so ids restart at 0 and a later add starts a fresh chain.
     */
    public static void clearStack() {
        stack.clear();
        currentRequestID = 0;
        id = 0;
        callbacks.clear();
        inWork = false;
    }
}
