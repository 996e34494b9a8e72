/*
 * Drives FFmpegCommandActivity, which runs the text typed into the command field when the
 * video_export menu item is clicked. A good command ends with a "finish" toast and an output that
 * ffprobe reads as 160 wide and about 1 s long, and ffmpeg's lines reach the logs view. A missing
 * input ends with a toast naming it. The second test follows the logcat child processes of this
 * JVM as the console is created, recreated and destroyed.
 */
package mah.production.ve.ui.edit;

import static mah.production.ve.TestMedia.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The console runs a typed command, shows ffmpeg's lines (logcat) and a toast. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegCommandActivityTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedCommandRunsAndLogs() {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2);
        File out = new File(tmp.getRoot(), "out.gif");
        FFmpegCommandActivity screen = Robolectric.buildActivity(FFmpegCommandActivity.class).setup().get();
        EditText command = screen.findViewById(R.id.command);
        TextView logs = screen.findViewById(R.id.logs);

        // -t 1 keeps one second and -s 160x120 scales it, which the probes below check.
        command.setText("ffmpeg -i " + in + " -t 1 -s 160x120 " + out);
        shadowOf(screen).clickMenuItem(R.id.video_export);
        // The command finishes off the main thread and posts back, so await keeps idling the
        // looper until the toast appears.
        await("finish", 60, () -> "finish".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(160, TestMedia.width(out));
        assertEquals(1.0, TestMedia.duration(out), 0.15);
        // The log lines come in separately from the toast, so they get a wait of their own.
        await("ffmpeg's lines in the log view", 20, () -> logs.getText().toString().contains("Output #0, gif, to '" + out));

        command.setText("ffmpeg -i " + tmp.getRoot() + "/missing.mp4 " + out);
        shadowOf(screen).clickMenuItem(R.id.video_export);
        // The error toast is exactly the input path followed by ffmpeg's "No such file or
        // directory".
        await("error toast", 60, () -> (tmp.getRoot() + "/missing.mp4: No such file or directory").equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The logcat processes that this JVM started and that still run. */
    private static Set<ProcessHandle> logcats() {
        // Only direct children of this JVM whose command line names logcat count.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("logcat")).collect(Collectors.toSet());
    }

    private static ProcessHandle awaitNewLogcat(Set<ProcessHandle> known) {
        ProcessHandle[] found = new ProcessHandle[1];
        // The lambda stores its match in found so the handle can be returned after the wait;
        // already known processes are skipped, so only one started since then qualifies.
        await("a new logcat", 20, () -> (found[0] = logcats().stream().filter(p -> !known.contains(p)).findAny().orElse(null)) != null);
        return found[0];
    }

    /** One logcat per console: the recreated screen's replaces the old one, and leaving the console ends it. */
    @Test
    public void oneLogcatWhileTheConsoleIsOpen() {
        // Logcats that are already running are recorded, so they are not taken for this console's.
        Set<ProcessHandle> known = new HashSet<>(logcats());
        ActivityController<FFmpegCommandActivity> console = Robolectric.buildActivity(FFmpegCommandActivity.class).setup();
        ProcessHandle first = awaitNewLogcat(known);
        // Adding the first logcat lets the next wait find only the one started by the recreated
        // screen.
        known.add(first);
        console.recreate();
        ProcessHandle second = awaitNewLogcat(known);
        await("the first logcat ended", 20, () -> !first.isAlive());
        // Pausing, stopping and destroying the console must end the remaining logcat.
        console.pause().stop().destroy();
        await("the logcat ended", 20, () -> !second.isAlive());
    }
}
