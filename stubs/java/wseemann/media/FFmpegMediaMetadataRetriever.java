// Stand-in for FFmpegMediaMetadataRetriever (its native code runs only on Android devices): reads a
// video's metadata with Debian's `ffprobe` and its frames with `ffmpeg`, decoding them with
// BitmapFactory. Keys: "video_width", "video_height", "duration" (ms), "rotate" (clockwise degrees
// as Android reports them, 1..359; null when the video is not rotated).
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FFmpegMediaMetadataRetriever {
    private final Map<String, String> metadata = new HashMap<>();
    private String path;

    public FFmpegMediaMetadataRetriever() {
    }

    public void setDataSource(String path) {
        this.path = path;
        metadata.clear();
        Map<String, String> probe = new HashMap<>();
        for (String line : run("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:stream_tags=rotate:stream_side_data=rotation:format=duration",
                "-of", "default=noprint_wrappers=1", path).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                probe.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        metadata.put("video_width", probe.get("width"));
        metadata.put("video_height", probe.get("height"));
        String seconds = probe.get("duration");
        metadata.put("duration", seconds == null || seconds.equals("N/A") ? null
                : String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
        // The tag holds clockwise degrees; the display matrix's rotation is counterclockwise.
        String tag = probe.get("TAG:rotate");
        String matrix = probe.get("rotation");
        int rotate = tag != null ? Integer.parseInt(tag) : matrix != null ? -Integer.parseInt(matrix) : 0;
        rotate = (rotate % 360 + 360) % 360;
        metadata.put("rotate", rotate != 0 ? String.valueOf(rotate) : null);
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    /** The frame at timeUs, fitted (aspect kept) into width x height; null when there is none. */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        try {
            File png = File.createTempFile("frame", ".png");
            try {
                run("ffmpeg", "-y", "-nostdin", "-v", "error", "-ss", String.format(Locale.ROOT, "%.6f", timeUs / 1e6), "-i", path,
                        "-frames:v", "1", "-vf", "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease",
                        png.getPath());
                return png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
            } finally {
                png.delete();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void release() {
        metadata.clear();
    }

    /** Runs a program and returns what it printed (stdout and stderr), once it has ended. */
    private static String run(String... command) {
        StringBuilder out = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            // nothing more to read
        }
        return out.toString();
    }
}
