package mah.production.ve;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import android.os.Looper;
import org.robolectric.Shadows;

/** Test input made with Debian's ffmpeg, and ffprobe's readings of the results. */
public final class TestMedia {

    private TestMedia() {}

    /** A video of the test pattern with a tone, in H.264 and AAC. */
    public static File video(File dir, String name, int width, int height, int seconds) {
        File out = new File(dir, name);
        dir.mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac",
                "-shortest", out.getAbsolutePath());
        return out;
    }

    /** A PNG of one colour, e.g. "red" or "0x00ff00". */
    public static File png(File dir, String name, int width, int height, String color) {
        File out = new File(dir, name);
        dir.mkdirs();
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "color=c=" + color + ":size=" + width + "x" + height, "-frames:v", "1", out.getAbsolutePath());
        return out;
    }

    /** One ffprobe field, e.g. probe(f, "format=duration") or probe(f, "stream=width"). */
    public static String probe(File file, String entries, String... streamSelect) {
        String select = streamSelect.length > 0 ? streamSelect[0] : "v:0";
        return run("ffprobe", "-v", "error", "-select_streams", select, "-show_entries", entries,
                "-of", "default=nw=1:nk=1", file.getAbsolutePath()).trim();
    }

    public static double duration(File file) {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    public static int width(File file) {
        return Integer.parseInt(probe(file, "stream=width"));
    }

    public static int height(File file) {
        return Integer.parseInt(probe(file, "stream=height"));
    }

    public static boolean hasAudio(File file) {
        return !probe(file, "stream=codec_type", "a").isEmpty();
    }

    /**
     * Runs the main looper until the condition holds (work done on Rx's io threads posts back to
     * it), failing after the given seconds.
     */
    public static void await(String what, long seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    /** The first frame's colour at (x, y), read back from a PNG that ffmpeg writes beside the video. */
    public static int pixel(File video, int x, int y) {
        File png = new File(video.getPath() + ".png");
        run("ffmpeg", "-y", "-v", "error", "-i", video.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
        return android.graphics.BitmapFactory.decodeFile(png.getPath()).getPixel(x, y);
    }

    /**
     * Leaves a screen during its export: once ffmpeg has begun one more file in dir, runs leave,
     * waits until no ffmpeg of this JVM runs, then runs the main looper over whatever followed.
     * The main looper does not run before leave, so the export's callbacks cannot come first.
     */
    public static void leaveDuringExport(File dir, int filesBefore, Runnable leave) {
        long end = System.currentTimeMillis() + 60_000;
        while (dir.list() == null || dir.list().length <= filesBefore) {
            if (System.currentTimeMillis() > end) throw new AssertionError("ffmpeg began no file in " + dir);
            sleep(20);
        }
        leave.run();
        await("ffmpeg's end", 60, () -> ProcessHandle.current().children()
                .noneMatch(p -> p.info().command().orElse("").endsWith("/ffmpeg")));
        sleep(300);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a program, returns what it printed, and fails when it fails. */
    public static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            String text = out.toString(StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + text);
            return text;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
