/*
 * Keeps a saved list of download tasks and runs them through a FIFO queue, capped by a global task
 * count. Public calls change the list under the downloader's lock, and schedule() gives each task
 * it starts a Run thread. A Run probes the server once for the length and range support, splits
 * the file into parts and starts one worker per unfinished part. The workers write into the file
 * at their offsets and advance each part's done count. When a run ends by itself, onRunEnd records
 * the result and starts the next waiting task. initial() must come first; start() fails until a
 * directory is set.
 */
package cn.seldanix.mtdownloader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads files over HTTP with several threads, each fetching one byte range of the file.
 * Tasks are known by a token; at most a global number of tasks run at once, the others wait (pending).
 * The task list is kept in a file in the download directory, so it outlives the process; tasks older
 * than the expiry time given to initial() are dropped together with their files.
 */
public class MTDownloader {
    private static final String TAG = "MTDownloader";
    /**
     * The task list file; no download is ever given this name (see isNameTaken).
     */
    private static final String LIST_FILE = ".mtdownloader.json";

    /** errCode: the connection failed or broke off. HTTP errors are reported by their status code (>= 400). */
    public static final int ERR_NETWORK = -1;
    /** errCode: the file could not be written. */
    public static final int ERR_FILE = -2;
    /** errCode: the server answered a range request with something else. */
    public static final int ERR_RANGE = -3;

    /**
     * Applies to each connect attempt; open() may try several times.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Longest wait for a response head, and longest silence in a body read, before a part fails.
     */
    private static final int READ_TIMEOUT = 30000;
    /** reads wait at most this long, so that a stopped run notices it soon */
    private static final int POLL_MS = 500;
    private static final int PROGRESS_INTERVAL_MS = 500;
    private static final int SAVE_INTERVAL_MS = 2000;

    /**
     * Called on the task's download threads and never while the downloader's lock is held, so a
     * listener may call back into the downloader.
     */
    public interface Listener {
        void onProgressUpdate(String token, long done, long total);

        void onFinish(String token);

        void onError(String token, int errCode);
    }

    /**
     * A snapshot filled by stat(); changing it has no effect on the task.
     */
    public static class Info {
        public String token;
        public String name;
        public String location;
        public String url;
        public String origin_name;
        public long downloaded;
        public long length;
        /** the server gave no length, so the file comes in one stream */
        public boolean chunked;
        /** bytes per second */
        public long speed;
        public int errCode;
        public boolean finished;
        public boolean pending;
        public boolean running;
    }

    private static MTDownloader sInstance = null;

    /**
     * Tasks by token, in insertion order, which getIdList and the saved list keep.
     */
    private final Map<String, Task> mTasks = new LinkedHashMap<String, Task>();
    /**
     * Waiting tasks in FIFO order; a task is in here exactly when its pending flag is set.
     */
    private final LinkedList<Task> mPending = new LinkedList<Task>();
    /**
     * Null until initial(); start() fails and save() does nothing while it is null.
     */
    private String mDir = null;
    private long mExpireMs = 0;
    private int mTaskLimit = 1;
    /**
     * Next token number; it is saved with the list, so tokens keep rising across processes.
     */
    private int mNextId = 1;

    public static synchronized MTDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new MTDownloader();
        }
        return sInstance;
    }

    MTDownloader() {
    }

    /**
     * Sets the download directory, loads its task list and drops the tasks older than expireMs.
     * Called again with the same directory it only drops the expired tasks.
     */
    public synchronized void initial(Context context, String downloadDir, long expireMs) {
        // Compared as an absolute path, so two spellings of one directory don't reload the list.
        String dir = new File(downloadDir).getAbsolutePath();
        mExpireMs = expireMs;
        if (!dir.equals(mDir)) {
            // Runs of the old directory are only told to stop; their threads end by themselves.
            for (Task t : mTasks.values()) {
                if (t.run != null) {
                    t.run.cancel();
                }
            }
            mTasks.clear();
            mPending.clear();
            mDir = dir;
            load();
        }
        // Expiry runs only here, so tasks age out only when initial() is called.
        expire();
        save();
    }

    public synchronized void setGlobalTaskLimit(int n) {
        // Values below 1 count as 1; raising the limit starts waiting tasks at once.
        mTaskLimit = Math.max(1, n);
        schedule();
    }

    /** Adds a task for url, saved as fileName in the download directory. Returns its id (the token as a number), < 0 on failure. */
    public int start(String url, String fileName, int threads, Listener l, Object extra) {
        synchronized (this) {
            if (mDir == null) {
                Log.e(TAG, "start(): not initialized");
                return -1;
            }
            if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
                Log.e(TAG, "start(): unsupported url " + url);
                return -2;
            }
            Task t = new Task();
            // The token is the id as text, so returning 7 means token "7".
            int id = mNextId++;
            t.token = String.valueOf(id);
            t.url = url;
            t.originName = fileName;
            // The stored name may differ from fileName, e.g. "a(1).apk" when "a.apk" is taken;
            // Info.origin_name keeps the requested name.
            t.name = uniqueName(fileName);
            // Zero or negative thread counts become 1; probe() may still use fewer parts when the
            // file is shorter.
            t.threads = Math.max(1, threads);
            t.created = System.currentTimeMillis();
            t.listener = l;
            mTasks.put(t.token, t);
            Log.i(TAG, "start(): token=" + t.token + " name=" + t.name + " url=" + url);
            enqueue(t);
            return id;
        }
    }

    /** Downloads the task of token again from its first byte. */
    public synchronized void start(String token, Object extra) {
        Task t = mTasks.get(token);
        if (t == null) {
            return;
        }
        // Null parts make the next run probe the server again, and the old file is removed, so the
        // download restarts from byte 0.
        stopTask(t);
        t.parts = null;
        t.length = -1;
        t.finished = false;
        new File(mDir, t.name).delete();
        enqueue(t);
    }

    public synchronized void pause(String token) {
        Task t = mTasks.get(token);
        if (t == null || t.finished) {
            return;
        }
        // The parts keep their done counts, so resume() continues each part from where it stopped.
        stopTask(t);
        save();
        // Frees the slot for the next waiting task.
        schedule();
    }

    public synchronized void resume(String token) {
        Task t = mTasks.get(token);
        // A failed task may be resumed; enqueue() clears its errCode.
        if (t == null || t.finished || t.running || t.pending) {
            return;
        }
        enqueue(t);
    }

    public synchronized void delete(String token) {
        Task t = mTasks.remove(token);
        if (t == null) {
            return;
        }
        stopTask(t);
        // Workers may still be writing and would recreate the file, so the run deletes it again
        // once they have ended.
        if (t.run != null) {
            t.run.deleteFile = true;
        }
        new File(mDir, t.name).delete();
        save();
        schedule();
    }

    public synchronized Set<String> getIdList() {
        // A copy, so later changes to the tasks don't alter it.
        return new LinkedHashSet<String>(mTasks.keySet());
    }

    public synchronized Info stat(String token) {
        Task t = mTasks.get(token);
        if (t == null) {
            return null;
        }
        Info info = new Info();
        info.token = t.token;
        info.name = t.name;
        info.location = mDir;
        info.url = t.url;
        info.origin_name = t.originName;
        info.downloaded = t.downloaded();
        info.length = t.length;
        // Chunked means the probe found no length: one unranged part whose last byte is -1.
        info.chunked = t.parts != null && !t.ranged && t.parts.get(0)[1] < 0;
        // The speed is kept from the last progress tick, so it is shown only while the task runs.
        info.speed = t.running ? t.speed : 0;
        info.errCode = t.errCode;
        info.finished = t.finished;
        info.pending = t.pending;
        info.running = t.running;
        return info;
    }

    //----------------------------------------------------------------------
    // the queue
    //----------------------------------------------------------------------
    private void enqueue(Task t) {
        // Clears a previous error and appends the task to the tail; it starts now if a slot is
        // free.
        t.errCode = 0;
        t.pending = true;
        mPending.add(t);
        save();
        schedule();
    }

    /**
     * Only flags the run to stop and doesn't wait for it. t.run stays set so the next run of this
     * task can join it before writing. The slot frees at once, even while the old threads wind
     * down.
     */
    private void stopTask(Task t) {
        mPending.remove(t);
        t.pending = false;
        if (t.running) {
            t.running = false;
            t.run.cancel();
        }
        t.speed = 0;
    }

    /**
     * Counts running tasks and starts waiting ones from the head until the limit is reached. For
     * example, with a limit of 2, one task running and three waiting, only the first waiting task
     * starts.
     */
    private void schedule() {
        int running = 0;
        for (Task t : mTasks.values()) {
            if (t.running) {
                running++;
            }
        }
        while (running < mTaskLimit && !mPending.isEmpty()) {
            Task t = mPending.removeFirst();
            t.pending = false;
            t.running = true;
            t.speed = 0;
            // The new run receives the previous one to join, so it writes only after the old run's
            // threads have ended.
            Run prev = t.run;
            t.run = new Run(t, prev);
            t.run.start();
            running++;
        }
    }

    /** Called by a run that ended by itself (not stopped): records the result and starts the next task. */
    private void onRunEnd(Task t, Run r, int errCode) {
        Listener l;
        synchronized (this) {
            // A run that was stopped, or replaced by a later run of the task, reports nothing.
            if (t.run != r || r.cancelled) {
                return;
            }
            t.running = false;
            t.speed = 0;
            t.errCode = errCode;
            // Any nonzero errCode leaves the task unfinished, ready for resume().
            t.finished = errCode == 0;
            l = t.listener;
            save();
            schedule();
        }
        // Logging and callbacks come after the lock is released.
        Log.i(TAG, "task " + t.token + (errCode == 0 ? " finished" : " failed, errCode=" + errCode));
        if (l != null) {
            if (errCode == 0) {
                l.onFinish(t.token);
            } else {
                l.onError(t.token, errCode);
            }
        }
    }

    //----------------------------------------------------------------------
    // one run of a task: probe, then one thread per unfinished part
    //----------------------------------------------------------------------
    private class Run extends Thread {
        final Task mTask;
        final Run mPrev;
        /**
         * Set by stopTask() or initial(); the run then ends without reporting.
         */
        volatile boolean cancelled = false;
        volatile boolean deleteFile = false;
        /**
         * The first error from any worker; fail() keeps it and ignores later ones, and a nonzero
         * value makes the other workers stop.
         */
        private volatile int mErr = 0;

        Run(Task t, Run prev) {
            super("MTDownloader-" + t.token);
            mTask = t;
            mPrev = prev;
        }

        void cancel() {
            cancelled = true;
        }

        void fail(int err) {
            if (mErr == 0) {
                mErr = err;
            }
        }

        boolean stopped() {
            return cancelled || mErr != 0;
        }

        /**
         * Sends the request (bytes from..to when from >= 0) and waits for the answer's head. A connection
         * can't be broken off from another thread without blocking, so reads wait POLL_MS at a time:
         * a head that is late is asked for again until READ_TIMEOUT has passed or the run stopped.
         */
        HttpURLConnection open(long from, long to) throws IOException {
            long start = System.currentTimeMillis();
            while (true) {
                if (stopped()) {
                    throw new IOException("stopped");
                }
                // Each try is a fresh request; the read timeout of POLL_MS makes a late head throw
                // SocketTimeoutException after half a second.
                HttpURLConnection c = (HttpURLConnection) new URL(mTask.url).openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(POLL_MS);
                if (from >= 0) {
                    // A from of 0 with a to of -1 gives "bytes=0-", the whole file as a range; a
                    // from of -1 sends no Range header.
                    c.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? String.valueOf(to) : ""));
                }
                try {
                    c.getResponseCode();
                    return c;
                } catch (SocketTimeoutException e) {
                    c.disconnect();
                    if (System.currentTimeMillis() - start > READ_TIMEOUT) {
                        throw e;
                    }
                }
            }
        }

        @Override
        public void run() {
            if (mPrev != null) {
                // the threads of an earlier run of this task must be gone before this one writes
                try {
                    mPrev.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            File file;
            List<long[]> parts;
            // A run stopped while it waited for the previous one ends here without touching the
            // file.
            synchronized (MTDownloader.this) {
                if (cancelled) {
                    return;
                }
                file = new File(mDir, mTask.name);
            }
            try {
                // A task without parts (new, restarted, or saved before its probe) asks the server
                // first.
                if (mTask.parts == null) {
                    probe(file);
                }
                // Without ranges a download can't continue midway, so each run starts the single
                // part over from byte 0 and empties the file.
                if (!mTask.ranged) {
                    synchronized (MTDownloader.this) {
                        mTask.parts.get(0)[2] = 0;
                    }
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    raf.setLength(0);
                    raf.close();
                }
            } catch (HttpError e) {
                // An HTTP error keeps its status code, e.g. a 404 answer becomes errCode 404.
                fail(e.code);
            } catch (IOException e) {
                Log.e(TAG, "probe " + mTask.url + " failed: " + e);
                fail(ERR_NETWORK);
            }
            List<Thread> workers = new ArrayList<Thread>();
            // After a failed probe no worker starts; watch() then returns at once and the error is
            // reported.
            if (!stopped()) {
                synchronized (MTDownloader.this) {
                    // The list is copied, but its arrays are shared, so workers advance the same
                    // counts that save() and stat() read.
                    parts = new ArrayList<long[]>(mTask.parts);
                }
                for (final long[] part : parts) {
                    // A part with a known end is done when its next byte lies past that end, e.g.
                    // {0, 99, 100}: 0 + 100 > 99. A part without an end is always fetched.
                    if (part[1] >= 0 && part[0] + part[2] > part[1]) {
                        continue;
                    }
                    Thread w = new Thread(new Runnable() {
                        public void run() {
                            fetchPart(part, file);
                        }
                    }, getName() + "-" + workers.size());
                    workers.add(w);
                    w.start();
                }
            }
            watch(workers);
            // Set by delete(); removing the file only now means no worker can write it again
            // afterwards.
            if (deleteFile) {
                file.delete();
            }
            // A stopped run reports nothing; whoever stopped it decides what happens next.
            if (!cancelled) {
                if (mErr == 0) {
                    synchronized (MTDownloader.this) {
                        // A download of unknown length takes the bytes received as its length.
                        if (mTask.length < 0) {
                            mTask.length = mTask.downloaded();
                        }
                    }
                }
                onRunEnd(mTask, this, mErr);
            }
        }

        /** Waits for the workers, reporting progress and speed, and saving the list now and then. */
        private void watch(List<Thread> workers) {
            long last_time = System.currentTimeMillis();
            long last_bytes = mTask.downloaded();
            long last_save = last_time;
            for (Thread w : workers) {
                // Joins in slices of PROGRESS_INTERVAL_MS, so progress goes out about every half
                // second while the worker lives.
                while (w.isAlive()) {
                    try {
                        w.join(PROGRESS_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // An interrupt stops the run; the loop goes on until the workers notice.
                        cancel();
                    }
                    long now = System.currentTimeMillis();
                    // No progress is sent once the run has stopped.
                    if (now - last_time < PROGRESS_INTERVAL_MS || stopped()) {
                        continue;
                    }
                    Listener l;
                    long done, total;
                    synchronized (MTDownloader.this) {
                        done = mTask.downloaded();
                        total = mTask.length;
                        // Bytes per second over the last interval, e.g. 600000 bytes in 1200 ms
                        // gives 500000. The interval is at least PROGRESS_INTERVAL_MS, so the
                        // divisor is never 0.
                        mTask.speed = (done - last_bytes) * 1000 / (now - last_time);
                        // The list is saved at most every SAVE_INTERVAL_MS from here, which keeps
                        // the stored part counts close to the real ones.
                        if (now - last_save >= SAVE_INTERVAL_MS) {
                            save();
                            last_save = now;
                        }
                        l = mTask.listener;
                    }
                    last_time = now;
                    last_bytes = done;
                    if (l != null) {
                        l.onProgressUpdate(mTask.token, done, total);
                    }
                }
            }
        }

        /** Asks for the whole file as a range: the answer tells the length and whether ranges work. */
        private void probe(File file) throws IOException {
            // Asks for "bytes=0-", which a server with range support answers with 206 and a
            // Content-Range.
            HttpURLConnection c = open(0, -1);
            long length = -1;
            boolean ranged = false;
            try {
                int code = c.getResponseCode();
                // Any status from 400 up fails the run with that code.
                if (code >= 400) {
                    throw new HttpError(code);
                }
                String range = c.getHeaderField("Content-Range");
                // Only a Content-Range of the form "bytes 0-N/L" is trusted: "bytes 0-999/5000"
                // gives length 5000 and range support. Other 206 answers leave the length unknown
                // and ranges off.
                if (code == HttpURLConnection.HTTP_PARTIAL && range != null && range.matches("bytes 0-\\d+/\\d+")) {
                    length = Long.parseLong(range.substring(range.indexOf('/') + 1));
                    ranged = true;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // A plain 200 gives the Content-Length, or -1 when the server sends none.
                    length = c.getContentLengthLong();
                }
            } finally {
                c.disconnect();
            }
            List<long[]> parts = new ArrayList<long[]>();
            if (ranged) {
                // At most one part per byte, and at least one part. A thread count of 3 and length
                // of 10 give size 3 and parts 0-2, 3-5 and 6-9, with the last part taking the
                // remainder.
                int n = (int) Math.max(1, Math.min(mTask.threads, length));
                long size = length / n;
                for (int i = 0; i < n; i++) {
                    parts.add(new long[] {i * size, i == n - 1 ? length - 1 : (i + 1) * size - 1, 0});
                }
            } else {
                // Without ranges a single part covers the file; -1 as its last byte marks an
                // unknown length.
                parts.add(new long[] {0, length >= 0 ? length - 1 : -1, 0});
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                // The file gets its full size up front, so each worker can seek to its part and
                // write there.
                raf.setLength(ranged ? length : 0);
            } finally {
                raf.close();
            }
            synchronized (MTDownloader.this) {
                // A run stopped during the probe must not replace the task's parts. The
                // IOException ends it like any probe failure, but a stopped run reports nothing.
                if (cancelled) {
                    throw new IOException("stopped");
                }
                mTask.length = length;
                mTask.ranged = ranged;
                mTask.parts = parts;
                save();
            }
        }

        /** part = {first byte, last byte (-1: to the end), bytes done}. */
        private void fetchPart(long[] part, File file) {
            // Resumes after the bytes already done, e.g. part {3000, 5999, 1000} starts at 4000.
            long from = part[0] + part[2];
            RandomAccessFile raf = null;
            InputStream in = null;
            HttpURLConnection c = null;
            try {
                // An unranged task sends no Range header and gets the whole body; run() has reset
                // its count, so from is 0.
                c = open(mTask.ranged ? from : -1, part[1]);
                int code = c.getResponseCode();
                if (code >= 400) {
                    fail(code);
                    return;
                }
                // A server that ignores the range would send the whole file, which this part must
                // not write at its offset.
                if (mTask.ranged && code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(ERR_RANGE);
                    return;
                }
                in = c.getInputStream();
                try {
                    raf = new RandomAccessFile(file, "rw");
                    raf.seek(from);
                } catch (IOException e) {
                    fail(ERR_FILE);
                    return;
                }
                byte[] buf = new byte[16 * 1024];
                // Bytes still owed, e.g. 2000 for {3000, 5999, 1000}; without a known end, reading
                // goes on until the stream ends.
                long left = part[1] >= 0 ? part[1] - from + 1 : Long.MAX_VALUE;
                long last_data = System.currentTimeMillis();
                while (left > 0 && !stopped()) {
                    int n;
                    try {
                        // Reads no more than left, so a part never writes into the next one.
                        n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    } catch (SocketTimeoutException e) {
                        // Read timeouts come every POLL_MS; the part fails only after READ_TIMEOUT
                        // passes without any data.
                        if (System.currentTimeMillis() - last_data > READ_TIMEOUT) {
                            throw e;
                        }
                        continue;
                    }
                    // End of stream ends the loop; the check below tells a short part from a
                    // complete one.
                    if (n < 0 || stopped()) {
                        break;
                    }
                    last_data = System.currentTimeMillis();
                    try {
                        raf.write(buf, 0, n);
                    } catch (IOException e) {
                        fail(ERR_FILE);
                        return;
                    }
                    synchronized (MTDownloader.this) {
                        // Updated under the lock, since watch(), save() and stat() read the counts
                        // from other threads.
                        part[2] += n;
                    }
                    left -= n;
                }
                // A known-length part whose stream ended early counts as a network failure. For an
                // unknown length, the end of the stream is the end of the file.
                if (left > 0 && part[1] >= 0 && !stopped()) {
                    Log.e(TAG, "part of " + mTask.token + " ended early at " + (part[0] + part[2]));
                    fail(ERR_NETWORK);
                }
            } catch (IOException e) {
                // Errors caused by the run being stopped aren't reported.
                if (!stopped()) {
                    Log.e(TAG, "part of " + mTask.token + " failed: " + e);
                    fail(ERR_NETWORK);
                }
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // nothing left to do
                }
                if (c != null) {
                    c.disconnect();
                }
            }
        }
    }

    /**
     * Carries an HTTP status out of probe() so run() can use it as the errCode.
     */
    private static class HttpError extends IOException {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * Runtime state of one download. Only the fields written by save() survive a reload, so a
     * loaded task is idle and has no listener.
     */
    private static class Task {
        String token;
        String url;
        String name;
        String originName;
        int threads;
        long created;
        long length = -1;
        boolean ranged;
        /**
         * Each part is {first byte, last byte or -1, bytes done}; the list is null until the
         * probe.
         */
        List<long[]> parts;
        int errCode;
        boolean finished;
        boolean pending;
        boolean running;
        long speed;
        Listener listener;
        /**
         * The latest run, kept after it stops so the next run can join it.
         */
        Run run;

        long downloaded() {
            long sum = 0;
            if (parts != null) {
                for (long[] p : parts) {
                    sum += p[2];
                }
            }
            return sum;
        }
    }

    //----------------------------------------------------------------------
    // names, expiry and the saved list
    //----------------------------------------------------------------------
    private String uniqueName(String fileName) {
        // Slashes become underscores so the name stays inside the download directory; an empty
        // name, "." and ".." become "download".
        String name = fileName == null ? "" : fileName.replace('/', '_').trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "download";
        }
        int dot = name.lastIndexOf('.');
        // The extension starts at the last dot after the first character, so ".cfg" has none and
        // becomes ".cfg(1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbers count up from 1 until a name is free: with "a.apk" taken it gives "a(1).apk",
        // then "a(2).apk".
        for (int i = 1; isNameTaken(candidate); i++) {
            candidate = base + "(" + i + ")" + ext;
        }
        return candidate;
    }

    private boolean isNameTaken(String name) {
        // A name counts as taken when it is the list file, exists on disk or belongs to any task,
        // even one whose file isn't made yet.
        if (name.equals(LIST_FILE) || new File(mDir, name).exists()) {
            return true;
        }
        for (Task t : mTasks.values()) {
            if (t.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void expire() {
        long now = System.currentTimeMillis();
        // Iterates a copy, since tasks are removed on the way.
        for (Task t : new ArrayList<Task>(mTasks.values())) {
            // Age counts from creation, not from the last activity; a running task is kept however
            // old it is.
            if (!t.running && now - t.created > mExpireMs) {
                Log.i(TAG, "task " + t.token + " expired: " + t.name);
                mTasks.remove(t.token);
                mPending.remove(t);
                new File(mDir, t.name).delete();
            }
        }
    }

    private void save() {
        if (mDir == null) {
            return;
        }
        try {
            JSONArray tasks = new JSONArray();
            for (Task t : mTasks.values()) {
                JSONObject o = new JSONObject();
                o.put("token", t.token);
                o.put("url", t.url);
                o.put("name", t.name);
                o.put("origin_name", t.originName);
                o.put("threads", t.threads);
                o.put("created", t.created);
                o.put("length", t.length);
                o.put("ranged", t.ranged);
                o.put("finished", t.finished);
                o.put("errCode", t.errCode);
                if (t.parts != null) {
                    JSONArray parts = new JSONArray();
                    for (long[] p : t.parts) {
                        parts.put(new JSONArray().put(p[0]).put(p[1]).put(p[2]));
                    }
                    o.put("parts", parts);
                }
                tasks.put(o);
            }
            JSONObject all = new JSONObject();
            all.put("next_id", mNextId);
            all.put("tasks", tasks);
            // Written to a .tmp file and then renamed over the list, so a write that breaks off
            // leaves the earlier list in place.
            File tmp = new File(mDir, LIST_FILE + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(new File(mDir, LIST_FILE))) {
                Log.e(TAG, "save(): rename failed");
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "save() failed: " + e);
        }
    }

    private void load() {
        File f = new File(mDir, LIST_FILE);
        if (!f.exists()) {
            return;
        }
        try {
            byte[] data = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            try {
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
            } finally {
                in.close();
            }
            JSONObject all = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // Tokens continue from the saved counter, so a new task doesn't reuse an old token.
            mNextId = all.optInt("next_id", 1);
            JSONArray tasks = all.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject o = tasks.getJSONObject(i);
                Task t = new Task();
                // token, url, name and created are required. A task missing one throws, and the
                // tasks read before it stay loaded.
                t.token = o.getString("token");
                t.url = o.getString("url");
                t.name = o.getString("name");
                t.originName = o.optString("origin_name", t.name);
                t.threads = o.optInt("threads", 1);
                t.created = o.getLong("created");
                t.length = o.optLong("length", -1);
                t.ranged = o.optBoolean("ranged");
                t.finished = o.optBoolean("finished");
                t.errCode = o.optInt("errCode");
                JSONArray parts = o.optJSONArray("parts");
                if (parts != null) {
                    t.parts = new ArrayList<long[]>();
                    for (int j = 0; j < parts.length(); j++) {
                        JSONArray p = parts.getJSONArray(j);
                        t.parts.add(new long[] {p.getLong(0), p.getLong(1), p.getLong(2)});
                    }
                }
                mTasks.put(t.token, t);
            }
        } catch (JSONException | IOException e) {
            // A damaged list is only logged; the downloader goes on with whatever was read.
            Log.e(TAG, "load() failed: " + e);
        }
    }
}
