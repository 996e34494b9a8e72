// Stand-in for RxFFmpeg's RxFFmpegInvoke: runs Debian's `ffmpeg` program (from PATH) as a process
// instead of the bundled native library. The app's argv[0] ("ffmpeg") is replaced by the program,
// followed by "-y -nostdin" (outputs are overwritten, stdin is never read). Progress is parsed from
// ffmpeg's stderr: "Duration: H:MM:SS.xx" gives the input duration, "time=H:MM:SS.xx" the output time
// reached (progressTime, microseconds) and progress = that time as a percent of the duration (0..100).
// Exit code 0 means onFinish; otherwise onError gets ffmpeg's last non-empty stderr line.
// With setDebug(true) every line ffmpeg prints goes to android.util.Log.d("TAG_FFMPEG", line) and is
// also appended as "TAG_FFMPEG<TAB>line" to the log file that stubs/bin/logcat follows: system
// property "logcat.file", else env LOGCAT_FILE, else ${TMPDIR:-/tmp}/logcat-TAG_FFMPEG.log (as the script).
package io.microshow.rxffmpeg;

import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }

    private static final String TAG = "TAG_FFMPEG";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private volatile boolean debug;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** Runs ffmpeg on Schedulers.io() and delivers its events on the main thread. */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.<RxFFmpegProgress>create(emitter -> runCommand(command, new IFFmpegListener() {
            @Override
            public void onFinish() {
                emitter.onNext(new RxFFmpegProgress(RxFFmpegSubscriber.STATE_FINISH));
                emitter.onComplete();
            }

            @Override
            public void onProgress(int progress, long progressTime) {
                emitter.onNext(new RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, progress, progressTime));
            }

            @Override
            public void onCancel() {
                emitter.onNext(new RxFFmpegProgress(RxFFmpegSubscriber.STATE_CANCEL));
                emitter.onComplete();
            }

            @Override
            public void onError(String message) {
                emitter.tryOnError(new Throwable(message));
            }
        }), BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Runs ffmpeg on the calling thread and returns once it has ended (onCancel if the thread was interrupted). */
    public void runCommand(String[] command, IFFmpegListener listener) {
        List<String> args = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin"));
        args.addAll(Arrays.asList(command).subList(1, command.length));
        boolean log = debug;
        String lastLine = "";
        long durationUs = 0;
        Process process = null;
        try (Writer logFile = log ? new FileWriter(logFile(), true) : null) {
            process = new ProcessBuilder(args).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = err.readLine()) != null) {
                if (log) {
                    Log.d(TAG, line);
                    logFile.write(TAG + "\t" + line + "\n");
                    logFile.flush();
                }
                if (!line.trim().isEmpty()) {
                    lastLine = line.trim();
                }
                Matcher d = DURATION.matcher(line);
                if (durationUs == 0 && d.find()) {
                    durationUs = micros(d);
                }
                Matcher t = TIME.matcher(line);
                if (t.find()) {
                    long timeUs = micros(t);
                    int percent = durationUs > 0 ? (int) Math.min(100, timeUs * 100 / durationUs) : 0;
                    listener.onProgress(percent, timeUs);
                }
            }
            int code = process.waitFor();
            if (code == 0) {
                listener.onFinish();
            } else {
                listener.onError(lastLine.isEmpty() ? "ffmpeg exited with code " + code : lastLine);
            }
        } catch (InterruptedException e) {
            process.destroy();
            listener.onCancel();
        } catch (IOException e) {
            if (process != null) {
                process.destroy();
            }
            listener.onError(e.toString());
        }
    }

    private static long micros(Matcher m) {
        return (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60) * 1000000
                + Math.round(Double.parseDouble(m.group(3)) * 1000000);
    }

    private static String logFile() {
        String env = System.getenv("LOGCAT_FILE");
        String tmp = System.getenv("TMPDIR");
        return System.getProperty("logcat.file",
                env != null ? env : (tmp != null && !tmp.isEmpty() ? tmp : "/tmp") + "/logcat-" + TAG + ".log");
    }
}
