/*
 * Downloads one HTTP resource into a local file as a queued Runnable, resuming a partial file when
 * its last kilobyte matches the server's bytes at that position and restarting from zero
 * otherwise. run() checks the network type, the target directory and free space, then streams the
 * body in chunks. It sends progress results throughout and exactly one final result through the
 * Cordova callback. pause() and abort() may be called from other threads: they only change the
 * volatile state, which the copy loop reads before every chunk. After the loop the state decides
 * whether the file is kept, deleted or renamed.
 */
package tv.obbevik.mobile.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

class DownloadTask implements Runnable {

    private static final String TAG = "obbevik.download.DTask";
    private static final int BUFFER_SIZE = 32 * 1024;
    /**
     * Resolves to 1024 bytes: the size of the tail compared between the local file and the server
     * when resuming.
     */
    private static final int BUF_CHECK_SIZE = Math.min(BUFFER_SIZE, 1024);
    private static final int SEND_PROGRESS_TIMEOUT = 5 * 1000;
    /**
     * 32768 bytes; a partial file must be longer than this to be resumed, and free space at or
     * below it turns an IO failure into the "no space" message.
     */
    private static final int MIN_FILE_LENGTH_FOR_RANGE_DOWNLOAD = BUFFER_SIZE;

    /**
     * Error codes placed in the "code" field of error results: canceled or paused, network
     * problem, or a local app problem such as a missing directory or disk space.
     */
    private static final int ERR_CANCELED = 1,
            ERR_NETWORK = 2,
            ERR_APP = 3;
    
    /**
     * AWAITING is set by the constructor, RUNNING when run() starts, PAUSED and CANCELED by other
     * threads, COMPLETED only after a successful copy, and FAILED when an exception is caught.
     */
    enum State { AWAITING, RUNNING, PAUSED, CANCELED, FAILED, COMPLETED }

    /**
     * Status code and header map of the last connection openConnection accepted; overwritten by
     * each later request.
     */
    private int respCode;
    private Map<String, List<String>> respHeaders;
    private final String id;
    private final Uri src;
    private final File dst;
    private final boolean useCellNetwork;
    private final Map<String, String> headers;
    private final CallbackContext callback;
    private final Context context;
    private volatile State state;

    public DownloadTask(String id, Uri src, File dst, boolean useCellNetwork, Map<String, String> headers, CallbackContext callback, Context context) {
        this.id = id;
        this.src = src;
        this.dst = dst;
        this.useCellNetwork = useCellNetwork;
        this.headers = headers;
        this.callback = callback;
        this.context = context;
        this.state = State.AWAITING;
    }

    /**
     * Synchronized like the AWAITING check in run(), so a pause is not lost between that check and
     * the state change.
     */
    synchronized void pause() {
        this.state = State.PAUSED;
    }

    synchronized void abort() {
        this.state = State.CANCELED;
    }


    @Override
    public void run() {
        Log.d(TAG, "start task: " + this.id);
        // A pause or cancel that came while the task was queued stays, and ends it after the checks.
        synchronized (this) {
            if (this.state == State.AWAITING) this.state = State.RUNNING;
        }
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = conMgr.getActiveNetworkInfo();

            // && binds tighter than ||, so this fails when there is no active network at all, or
            // when cell use is off and the active network is not Wi-Fi.
            if (active == null || !useCellNetwork && active.getType() != ConnectivityManager.TYPE_WIFI) {
                Log.w(TAG, "No network (ucn:" + useCellNetwork + ", active:" + (active != null ? active.getType() : "?") + ").");
                // The longer user-facing message is for the cell-network case; with no network at
                // all the short one is sent.
                String msg = active != null ? "Использование 3G для загрузки файлов отключено. Вы можете включить данную функцию в меню 'Настройки'.\n"
                    + "В противном случае загрузка продолжится только когда Вы будете в WIFI сети." : "Нет сети";
                PluginResult r = makePluginResult(PluginResult.Status.ERROR, this.dst, ERR_NETWORK, msg);
                callback.sendPluginResult(r);
                return;
            }

            File parent = dst.getParentFile();
            // Fails when dst has no parent, or when the parent is not a directory and mkdirs
            // cannot create it.
            if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
                Log.w(TAG, "Can't create dir " + parent);
                logDownloadComplete("download-failed", "Ошибка при создании каталога " + parent);
                PluginResult r = makePluginResult(PluginResult.Status.ERROR, this.dst, ERR_APP, "Укажите в настройках каталог для скачивания файлов");
                callback.sendPluginResult(r);
                return;
            }

            URL url = new URL(src.toString());
            ProgressResult pr = validateCurrentState(url);
            long avails = getAvailableSize(parent);

            // Needs only the bytes still missing. For example, total 148976 with 100000 already
            // loaded requires 48976 free bytes.
            if (pr.lengthComputable && pr.total - pr.loaded > avails) {
                long required = pr.total - pr.loaded;
                Log.w(TAG, "[" + id + " ] Not enough memory (free:" + avails + ", required:" + required + ")");
                logDownloadComplete("download-failed", "Not enough disk space (free:" + avails + ", required:" + required + ")");
                PluginResult r = makePluginResult(PluginResult.Status.ERROR, this.dst, ERR_APP, "Нет места для хранения медиафайлов");
                callback.sendPluginResult(r);
                return;
            }
            
            // Skips the request when the validated file already holds every byte, so an already
            // complete file goes straight to the final result.
            if (!pr.lengthComputable || pr.loaded < pr.total) {
                Log.d(TAG, "[" + id + "] Continue loading task: " 
                    + "total: " + pr.total + ", loaded:" + pr.loaded + " ...");
                HttpURLConnection con = openConnection(url, "GET", pr.loaded);
                logDownloadStart(pr.loaded, pr.total);
                InputStream in = con.getInputStream();
                try {
                    // Appends when resuming, so new bytes follow the validated prefix, whose
                    // length equals loaded. When loaded is 0 the file is truncated and written
                    // afresh.
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(this.dst, pr.loaded > 0), BUFFER_SIZE);
                    try {
                        // First progress report, sent before any byte of this session arrives.
                        callback.sendPluginResult(pr.makePluginResult());
                        long saveTimeTick = System.currentTimeMillis();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        // The volatile state is read before each read, so pause() or abort() takes
                        // effect after at most one more chunk of up to 32 KB.
                        while (state == State.RUNNING) {
                            int readed = in.read(buffer, 0, buffer.length);
                            // -1 means end of stream. The loop then exits with the state still
                            // RUNNING, which the switch below treats as success.
                            if (readed < 0) break;
                            if (readed > 0) {
                                out.write(buffer, 0, readed);
                                pr.loaded += readed;
                                if (pr.lengthComputable && pr.loaded > pr.total) {
                                    Log.w(TAG, "[" + id + "] Possible downloading bug: total:" + pr.total + ", loaded:" + pr.loaded);
                                }
                                // Посылаем сообщение о процессе выполнения не чаще раза в 5 секунд
                                long tick = System.currentTimeMillis();
                                // With a 5000 ms gap, a chunk arriving 5001 ms after the last
                                // report triggers a new one.
                                if (tick - saveTimeTick > SEND_PROGRESS_TIMEOUT) {
                                    callback.sendPluginResult(pr.makePluginResult());
                                    saveTimeTick = tick;
                                }
                            }
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }

            // Final progress report, so listeners see the last loaded count even if the 5-second
            // gap never elapsed.
            callback.sendPluginResult(pr.makePluginResult());
            
            PluginResult r;
            switch (this.state) {
                // The partial file is kept so a later run can validate its tail and resume.
                case PAUSED:
                    Log.e(TAG, "Download task " + this + " paused");
                    logDownloadComplete("download-paused", null);
                    r = makePluginResult(PluginResult.Status.ERROR, this.dst, ERR_CANCELED, "на паузе");
                    break;
                case CANCELED:
                    Log.e(TAG, "Download task " + this + " canceled");
                    logDownloadComplete("download-canceled", null);
                    // A canceled download does not keep its partial file.
                    if (dst.isFile() && !dst.delete()) Log.w(TAG, "Can't delete file " + this.dst);
                    r = makePluginResult(PluginResult.Status.ERROR, this.dst, ERR_CANCELED, "отменено");
                    break;
                case RUNNING:
                    Log.d(TAG, "Download task " + this + " completed successfully");
                    // переименовываем файл
                    File dstFile = this.dst;
                    String filename = this.dst.getName();
                    // Strips the 5-character suffix, for example "movie.mp4.part" becomes
                    // "movie.mp4". If the rename fails, the result points at the .part file.
                    if (filename.endsWith(".part")) {
                        File renamed = new File(parent, filename.substring(0, filename.length() - 5));
                        if (this.dst.renameTo(renamed)) {
                            dstFile = renamed;
                        } else {
                            Log.w(TAG, "Can't rename " + this.dst + " -> " + renamed);
                        }
                    }
                    logDownloadComplete("download-complete", null);
                    this.state = State.COMPLETED;
                    r = makePluginResult(PluginResult.Status.OK, dstFile, null, null);
                    break;
                default:
                    throw new IllegalStateException("Illegal state: " + this.state);
            }
            callback.sendPluginResult(r);
        } catch (Exception ex) {
            this.state = State.FAILED;
            Log.w(TAG, "Download task " + this + " failed: " + ex.getMessage(), ex);
            // Any IOException counts as a network error at first. The ENOSPC or low-space branch
            // below switches it to an app error.
            int code = ex instanceof IOException ? ERR_NETWORK : ERR_APP;
            String msg;
            // Socket errors send no message and skip the analytics error report.
            if (ex instanceof SocketException || ex instanceof SocketTimeoutException) {
                msg = null;
            } else {
                long avails = getAvailableSize(dst.getParentFile());
                FlurryAgent.onError("download-error", ex.getMessage() + "  (src:" + src + ", dst:" + dst + ", avails:" + avails + ")", ex);
                String exMsg = ex.getMessage() != null? ex.getMessage() : "";
                if (ex instanceof UnknownHostException) {
                    msg = "Нет доступа к серверу";
                } else if (ex instanceof IOException) {
                    // Код ошибки из ответа сервера передаётся пользователю
                    if (exMsg.startsWith("Bad server response: ")) {
                        // 21 is the length of the "Bad server response: " prefix, so only the HTTP
                        // code thrown by openConnection reaches the user.
                        msg = "Ошибка доступа к ресурсу на сервере: " + exMsg.substring(21);
                    } else if (exMsg.contains("ENOSPC") || avails <= MIN_FILE_LENGTH_FOR_RANGE_DOWNLOAD) {
                        msg = "Нет места";
                        code = ERR_APP;
                    } else {
                        msg = ex.getMessage();
                    }
                } else {
                    msg = ex.getMessage();
                }
            }
            PluginResult r = makePluginResult(PluginResult.Status.ERROR, this.dst, code, msg);
            callback.sendPluginResult(r);
        } finally {
            Log.d(TAG, "Download task " + this + " stoped");
            // Runs on every exit path, including early returns and exceptions, so the id is
            // released from DownloadPlugin.tasks whatever the outcome.
            DownloadPlugin.tasks.remove(this.id);
        }
    }
    
    /**
     * File details are added only when dstFile exists as a regular file, so a canceled result,
     * whose file was just deleted, carries only id, code and msg. A JSONException is logged and
     * whatever fields were added are still sent.
     */
    private PluginResult makePluginResult(PluginResult.Status status, File dstFile, Integer errCode, String errMsg) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", this.id);
            if (dstFile != null && dstFile.isFile()) {
                o.put("baseUrl", "file://" + dstFile.getParent());
                o.put("localPath", dstFile.getName());
                o.put("length", dstFile.length());
            }
            if (errCode != null) o.put("code", errCode);
            if (errMsg != null) o.put("msg", errMsg);
        } catch (JSONException ex) {
            Log.w(TAG, ex.getMessage(), ex);
        }
        return new PluginResult(status, o);
    }

    /**
     * Works out how many existing bytes can be kept. For example, a 100000-byte file gives offset
     * 98976 and a ranged GET. A Content-Length of 50000 makes the total 148976. If the file's last
     * 1024 bytes equal the first 1024 bytes of the response, loaded is 100000; otherwise it is 0.
     */
    private ProgressResult validateCurrentState(URL url) throws IOException, JSONException {
        long offset, total;
        HttpURLConnection con;
        long dstLen = this.dst.length();
        if (dstLen > MIN_FILE_LENGTH_FOR_RANGE_DOWNLOAD) { // файл достаточно велик для докачки с проверкой хвоста
            offset = dstLen - BUF_CHECK_SIZE;
            try {
                con = openConnection(url, "GET", offset);
            } catch (IOException e) {
                // 416: the source is now shorter than the offset; HEAD gives its size, and the
                // too-large branch below restarts from zero.
                if (!"Bad server response: 416".equals(e.getMessage())) throw e;
                offset = 0;
                con = openConnection(url, "HEAD", offset);
            }
        } else {
            // Files of 32768 bytes or fewer are always restarted, and a HEAD request is enough to
            // learn the size.
            offset = dstLen = 0;
            con = openConnection(url, "HEAD", offset);
        }
        try {
            // A missing or non-numeric Content-Length gives total -1. A null header also raises
            // NumberFormatException, so it lands here too.
            total = Long.parseLong(con.getHeaderField("Content-Length")) + offset;
        } catch (NumberFormatException e) {
            total = -1;
        }
        try {
            // A local file longer than the remote total cannot be a prefix of it, so the download
            // restarts from zero.
            if (total > 0 && dstLen > total) {
                Log.w(TAG, "[" + id + "] Target file is bigger than source ");
                dstLen = 0;
            } else if (dstLen > MIN_FILE_LENGTH_FOR_RANGE_DOWNLOAD) {
                byte[] buf1 = readFromFile(dstLen - BUF_CHECK_SIZE, BUF_CHECK_SIZE);
                byte[] buf2 = readFromStream(con, BUF_CHECK_SIZE);
                if (!Arrays.equals(buf1, buf2)) {
                    Log.w(TAG, "[" + id + "] Target file fails validation checks");
                    dstLen = 0;
                }
            } else {
                dstLen = 0;
            }
        } finally {
            // Each connection here is only for probing. The actual transfer opens a new one from
            // the returned loaded offset.
            con.disconnect();
        }
        return new ProgressResult(this.id, total, dstLen);
    }

    private long getAvailableSize(File dir) {
        StatFs stats = new StatFs(dir.getPath());
        // The product is taken in long, so large volumes do not overflow int: 4096 × 1000000
        // blocks is already past the int range.
        return ((long) stats.getBlockSize()) * stats.getAvailableBlocks();
    }

    /**
     * Headers supplied by the caller are applied first, then the method and Range. An offset of 0
     * sends no Range, so the full body is requested.
     */
    private HttpURLConnection openConnection(URL url, String method, long offset) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                con.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        if (method != null) con.setRequestMethod(method);
        if (offset > 0) {
            con.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        con.connect();

        int code = con.getResponseCode();
        // Accepts codes 200 through 304; anything else becomes an IOException whose message
        // carries the code, which run() and the 416 check parse.
        if (code < 200 || code > 304) throw new IOException("Bad server response: " + code);
        this.respCode = code;
        this.respHeaders = con.getHeaderFields();
        Log.d(TAG, "[" + id + "] Opened " + method + " connection to " + url + "  (offset: " + offset + ", result:" + code + ").");
        return con;
    }

    /**
     * Reads up to len bytes starting at offset. If the file ends early, the remaining bytes stay
     * zero and the comparison with the server's bytes decides.
     */
    private byte[] readFromFile(long offset, int len) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(this.dst, "r");
        byte[] buf;
        try {
            raf.seek(offset);
            int next = 0;
            buf = new byte[len];
            while (len > 0) {
                int readed = raf.read(buf, next, len);
                if (readed < 0) break;
                next += readed;
                len -= readed;
            }
        } finally {
            raf.close();
        }
        return buf;
    }

    /**
     * Reads the first len bytes of the response body, then closes the stream, stopping earlier if
     * the body ends.
     */
    private byte[] readFromStream(HttpURLConnection con, int len) throws IOException {
        InputStream in = con.getInputStream();
        byte[] buf;
        try {
            int next = 0;
            buf = new byte[len];
            while (len > 0) {
                int readed = in.read(buf, next, len);
                if (readed < 0) break;
                next += readed;
                len -= readed;
            }
        } finally {
            in.close();
        }
        return buf;
    }
    
    private void logDownloadStart(long offset, long total) {
        Map<String, String> fp = new HashMap<String, String>();
        fp.put("tid", this.id);
        fp.put("src", this.src.toString());
        fp.put("dst", this.dst.toString());
        if (offset > 0) fp.put("offset", Long.toString(offset));
        if (total > 0) fp.put("total", Long.toString(total));
        // The event name tells a fresh start from a resume, and offset and total are attached only
        // when positive.
        FlurryAgent.logEvent(offset == 0 ? "download-start" : "download-continue", fp);
    }

    private void logDownloadComplete(String event, String msg) {
        Map<String, String> fp = new HashMap<String, String>();
        fp.put("tid", this.id);
        fp.put("src", this.src.toString());
        fp.put("dst", this.dst.toString());
        // Records dst's length at the moment of the event, which can be 0 after a canceled
        // download deletes the file.
        fp.put("size", Long.toString(this.dst.length()));
        if (msg != null) fp.put("msg", msg);
        FlurryAgent.logEvent(event, fp);
    }

    @Override
    public int hashCode() {
        // Hashes only the id. Tasks that are equal share an id, so equal tasks always hash alike.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof DownloadTask)) return false;
        DownloadTask secondTask = (DownloadTask) o;

        return this.id.equals(secondTask.id) && this.src.equals(secondTask.src)
                && this.dst.equals(secondTask.dst);
    }

    @Override
    public String toString() {
        return "[DTask{id:" + id + ", src:" + src + ", dst:" + dst + (headers != null ? ", headers:" + headers.toString() : "") + ", state:" + state + "}]";
    }

}
