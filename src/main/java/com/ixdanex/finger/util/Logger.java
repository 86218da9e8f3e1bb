/*
 * Formats log lines tagged with the owner's class name and hash, prints INFO and higher to logcat,
 * and appends them to a rotating text file. create sets a FlushWriter at once so that lines logged
 * in the meantime are buffered; then, on a background thread, it moves log_0 through log_8 up one
 * name and opens a new log_0.txt. Each write only queues text, and the FlushWriter's own thread
 * drains the queue to the file. close detaches the shared writer on another thread and waits there
 * for the queue to drain.
 */
package com.ixdanex.finger.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixdanex.finger.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Logger {
    /**
     * Single writer shared by every Logger; null when no file is open. It is cleared on close, or
     * when the file cannot be opened or written.
     */
    static private FlushWriter writer;
    /**
     * Tag for the logger's own errors, which go only to logcat.
     */
    static final String LogTAG = Logger.class.getName();
    private final String TAG;
    private final String HASHSTR;
    /**
     * SimpleDateFormat is not thread-safe, so currentTime locks on it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Logger(Object owner) {
        if (owner instanceof Class<?>) {
            TAG = ((Class<?>) owner).getName();
        } else {
            TAG = owner.getClass().getName();
        }
        // Hash of the owner object, which lets lines from different instances of one class be told
        // apart; for a Class owner it is the Class object's hash.
        HASHSTR = Integer.toHexString(owner.hashCode());
    }

    static public Logger getLogger(Object owner) {
        return new Logger(owner);
    }

    @NonNull
    static public Logger getInstance(@Nullable Object owner) {
        // A null owner gets a logger tagged with Logger's own class name.
        return owner == null ? getLogger(Logger.class) : getLogger(owner);
    }

    static private void logFileRename() {
        File logDir = AppConfig.getLogDir();

        // Descending order moves log_8 to log_9 before log_7 takes the name log_8, and so on down,
        // which leaves log_0.txt free.
        for (int i = 8; i >= 0; i--) {
            File file = new File(logDir, String.format("log_%d.txt", i));
            if (file.exists()) {
                file.renameTo(new File(logDir, String.format("log_%d.txt", i + 1)));
            }
        }
    }

    /**
     * Failures are only reported to logcat, so closing never throws to the caller.
     */
    static private void closeWriter(Writer writer) {
        try {
            writer.flush();
            writer.close();
        } catch (Exception ex) {
            Log.e(LogTAG, "关闭日志文件失败", ex);
        }
    }

    static public void create() {
        // Set before the file exists: lines written now wait in the write thread's queue until
        // setInternalWriter is called.
        writer = new FlushWriter();

        new Thread() {
            @Override
            public void run() {
                // Uses the same lock as writeLog and close, so the file cannot be set up while
                // writer is being cleared.
                synchronized (Logger.class) {
                    logFileRename();

                    File logDir = AppConfig.getLogDir();
                    File logFile = new File(logDir, "log_0.txt");
                    try {
                        // Giving the write thread its file wakes it to write whatever has been
                        // queued so far.
                        writer.setInternalWriter(new FileWriter(logFile));
                    } catch (Exception ex) {
                        Log.e(LogTAG, "创建日志文件失败", ex);
                        // With no file the writer is dropped, as after a failed write.
                        Writer tmp = writer;
                        writer = null;
                        closeWriter(tmp);
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on its own thread because FlushWriter.close joins the write thread until its queue has
     * been written.
     */
    static public void close() {
        new Thread() {
            @Override
            public void run() {
                synchronized (Logger.class) {
                    Writer tmp = writer;
                    writer = null;
                    closeWriter(tmp);
                }
            }
        }.start();
    }

    static private String currentTime() {
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    static private String priorityTag(int priority) {
        String tag;
        switch (priority) {
            case Log.VERBOSE:
                tag = "V";
                break;
            case Log.DEBUG:
                tag = "D";
                break;
            case Log.INFO:
                tag = "I";
                break;
            case Log.WARN:
                tag = "W";
                break;
            case Log.ERROR:
                tag = "E";
                break;
            case Log.ASSERT:
                tag = "A";
                break;
            default:
                tag = "U";
                break;
        }

        return tag;
    }

    private String getStackTraceString(Throwable tr) {
        String str;
        if (tr == null) {
            str = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(out);
            tr.printStackTrace(ps);
            str = out.toString();
        }

        return str;
    }

    private String log(int priority, Throwable tr, String format, Object... args) {

        String msg;
        // Without args the format string is used as is, so a message containing % needs no
        // escaping.
        if (args == null || args.length == 0) {
            msg = format;
        } else {
            msg = String.format(format, args);
        }

        String stack = getStackTraceString(tr);
        // A stack trace, when one is given, follows the message on a new line.
        if (!StringUtil.isNullOrEmpty(stack)) {
            msg = String.format("%s\n%s", msg, stack);
        }

        // Produces, for example, "<time> E main[1] com.a.Foo(1b2c) message": the time, the level
        // letter, the thread name and id, the tag and the owner hash.
        msg = String.format("%s %s %s[%d] %s(%s) %s", currentTime(), priorityTag(priority), Thread.currentThread().getName(), Thread.currentThread().getId(), TAG, HASHSTR, msg);

        // VERBOSE and DEBUG lines are built and returned but reach neither logcat nor the file.
        if (priority > Log.DEBUG) {
            Log.println(priority, TAG, msg);
            writeLog(msg);
        }

        return msg;
    }

    /**
     * Static synchronized, so it shares the Logger.class lock with the threads started by create
     * and close.
     */
    private static synchronized void writeLog(String msg) {
        if (writer != null) {
            try {
                // Writer.write(String) passes through FlushWriter.write(char[], int, int), which
                // only queues the text.
                writer.write(msg + "\n");
            } catch (Exception ex) {
                // After one failure, file logging stops until create runs again; logcat output
                // continues.
                Writer tmp = writer;
                writer = null;
                Log.e(LogTAG, "日志写入失败", ex);
                closeWriter(tmp);
            }
        }
    }

    public String d(Throwable tr, String format, Object... args) {
        return log(Log.DEBUG, tr, format, args);
    }

    public String d(String format, Object... args) {
        return log(Log.DEBUG, null, format, args);
    }

    public String i(Throwable tr, String format, Object... args) {
        return log(Log.INFO, tr, format, args);
    }

    public String i(String format, Object... args) {
        return log(Log.INFO, null, format, args);
    }

    public String w(Throwable tr, String format, Object... args) {
        return log(Log.WARN, tr, format, args);
    }

    public String w(String format, Object... args) {
        return log(Log.WARN, null, format, args);
    }

    public String e(Throwable tr, String format, Object... args) {
        return log(Log.ERROR, tr, format, args);
    }

    public String e(String format, Object... args) {
        return log(Log.ERROR, null, format, args);
    }

    /**
     * Returns null when tr is null, ignoring format; otherwise it returns the formatted message, a
     * newline and the stack trace, cut to the first maxLength chars.
     */
    public static String format(int maxLength, Throwable tr, String format, Object... args) {
        String str;
        if (tr == null) {
            str = null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(out);
            ps.format(format, args).append("\n");
            tr.printStackTrace(ps);
            str = out.toString();
            if (str.length() > maxLength) {
                str = str.substring(0, maxLength);
            }
        }

        return str;
    }

    /**
     * Writer front that hands text to InternalWriteThread; flush is empty because that thread
     * flushes after each batch.
     */
    static private class FlushWriter extends Writer {
        final String TAG = this.getClass().getName();
        private InternalWriteThread writeThread;

        public FlushWriter() {
            writeThread = new InternalWriteThread();
            writeThread.start();
        }

        public void setInternalWriter(Writer writer) {
            writeThread.setInternalWriter(writer);
        }

        @Override
        public void close() throws IOException {
            // Marks the queue closed, then waits for the thread to write what is left and close
            // the file.
            this.writeThread.close();

            try {
                this.writeThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
        }

        @Override
        public void flush() throws IOException {

        }

        @Override
        public void write(char[] buf, int offset, int count)
                throws IOException {
            writeThread.write(buf, offset, count);
        }

        /**
         * Waits for a target writer, then writes queued batches, and after close drains the queue
         * and closes the target.
         */
        static class InternalWriteThread extends Thread {
            final String TAG = this.getClass().getName();
            private List<char[]> bufferList;
            private Writer writer;
            private boolean isClosed;

            public InternalWriteThread() {
                bufferList = new ArrayList<>();
                isClosed = false;
            }

            @Override
            public void run() {

                while (true) {
                    List<char[]> tmpBufferList = null;

                    synchronized (this) {
                        // Until a writer is set, incoming text keeps accumulating in bufferList;
                        // closed before that, the thread ends and drops it.
                        if (writer == null) {
                            // If closed before any file was set, the thread ends and the queued
                            // text is dropped.
                            if (isClosed) {
                                return;
                            }
                            try {
                                wait();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "", e);
                                return;
                            }
                        } else {
                            if (bufferList.size() == 0) {
                                if (isClosed) {
                                    // Leaves the loop only when closed with an empty queue;
                                    // otherwise the remaining batches are written first.
                                    break;
                                }

                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "", e);
                                    return;
                                }
                            } else {
                                if (!bufferList.isEmpty()) {
                                    // The list is swapped under the lock and written outside it,
                                    // so callers of write are not held up by disk I/O.
                                    tmpBufferList = bufferList;
                                    bufferList = new ArrayList<>();
                                }
                            }
                        }
                    }

                    if (tmpBufferList != null) {
                        try {
                            for (char[] buffer : tmpBufferList) {
                                // A batch that fails is logged and lost; the loop keeps going.
                                writer.write(buffer);
                            }
                            writer.flush();
                        } catch (IOException e) {
                            Log.e(TAG, "日志写入失败", e);
                        }
                    }
                }

                synchronized (this) {
                    // Writes any text queued between leaving the loop and taking the lock again.
                    if (writer != null) {
                        for (char[] buffer : bufferList) {
                            try {
                                writer.write(buffer);
                                writer.flush();
                            } catch (IOException e) {
                                Log.e(TAG, "日志写入失败", e);
                            }
                        }
                    }
                }

                try {
                    // writer is not null here, since the loop only breaks in the branch where it
                    // is set.
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, "日志写入失败", e);
                }
            }

            public void write(char[] buf, int offset, int count) {
                // Copies the range because the caller's array may be reused once write returns.
                char[] buffer = new char[count];
                System.arraycopy(buf, offset, buffer, 0, count);

                synchronized (this) {
                    bufferList.add(buffer);
                    this.notify();
                }
            }

            public void close() {
                synchronized (this) {
                    isClosed = true;
                    // 唤醒等待中的写线程，使其能够结束
                    this.notify();
                }
            }

            /**
             * Setting the target and notifying lets a waiting run start writing the queued text.
             */
            public void setInternalWriter(Writer writer) {
                synchronized (this) {
                    this.writer = writer;
                    this.notify();
                }
            }
        }
    }
}
