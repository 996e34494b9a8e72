/*
 * Exports through the filter screens (rotate, reverse, speed, resolution and a screen given an
 * ffmpeg command) in the same way as VideoExportTest. open adds the caller's extras and
 * "video_path", keeps the controller and waits for the model's video info. export clicks the menu
 * item, waits for ExportSuccessActivity, checks the file is not empty and waits for a stored row
 * of type 0 with its path. A screen stays open across several exports, so each export reflects
 * every tap made on it so far.
 */
package mah.production.ve.ui.edit;

import static mah.production.ve.TestMedia.await;
import static mah.production.ve.TestMedia.duration;
import static mah.production.ve.TestMedia.hasAudio;
import static mah.production.ve.TestMedia.height;
import static mah.production.ve.TestMedia.width;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;
import androidx.lifecycle.ViewModelProviders;
import com.jaygoo.widget.RangeSeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mah.production.ve.R;
import mah.production.ve.core.FFmpegCommand;
import mah.production.ve.repository.db.ProDatabase;
import mah.production.ve.repository.db.Production;
import mah.production.ve.TestMedia;
import mah.production.ve.ui.common.BaseVideoActivity;
import mah.production.ve.ui.common.BaseVideoEditModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened as RouteActivity forwards it, exported through its menu. */
@RunWith(RobolectricTestRunner.class)
public class VideoFilterExportTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The five screens the failure and leaving loops run through; each one is opened with the
     * deleteVoice extras.
     */
    private static final List<Class<? extends BaseVideoActivity>> SCREENS = Arrays.asList(VideoRotateActivity.class,
            VideoBackRunActivity.class, VideoSpeedActivity.class, VideoDpiActivity.class, VideoCommonEditActivity.class);

    /** The controller of the screen that open made last. */
    private ActivityController<? extends BaseVideoActivity> controller;

    /** RouteActivity's forwarded intent: the caller's extras plus "video_path"; waits for the video info. */
    private <T extends BaseVideoActivity> T open(Class<T> screen, File video, Bundle extras) {
        // The caller's extras go in first, so "video_path" is always the clip passed here, even if
        // the extras hold that key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)
                .putExtra("video_path", video.getAbsolutePath());
        ActivityController<T> built = Robolectric.buildActivity(screen, intent).setup();
        controller = built;
        T activity = built.get();
        BaseVideoEditModel model = ViewModelProviders.of(activity).get(BaseVideoEditModel.class);
        await("video info", 60, () -> model.getVideoInfo().getValue() != null);
        return activity;
    }

    /** Menu "export": waits for ExportSuccessActivity and the stored row, returns the file written. */
    private File export(BaseVideoActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.video_export);
        Intent[] next = new Intent[1];
        await("export success", 120, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ExportSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        File out = new File(next[0].<Production>getParcelableExtra("production").getPath());
        // An empty output file fails at once, naming the file.
        assertTrue(out.getName(), out.length() > 0);
        // Every export from these screens is expected to be stored with type 0.
        await("stored row", 20, () -> ProDatabase.Companion.getInstance(activity).productionDao().getAllProduct()
                .blockingGet().stream().anyMatch(p -> p.getPath().equals(out.getPath()) && p.getType() == 0));
        return out;
    }

    private void tap(BaseVideoActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void assertSameColour(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red each within 60, leaving alpha out; for
        // example 0x10 against 0x20 differs by 16 and passes.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 60);
        }
    }

    @Test
    public void rotateFlipReset() {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2);
        VideoRotateActivity screen = open(VideoRotateActivity.class, in, new Bundle());
        // A 90-degree rotation swaps 320x240 to 240x320.
        tap(screen, R.id.rotateVideo);
        File rotated = export(screen);
        assertEquals(240, width(rotated));
        assertEquals(320, height(rotated));
        tap(screen, R.id.horizontalRotateTv);
        File flipped = export(screen);
        assertEquals(320, width(flipped));
        assertEquals(240, height(flipped));
        tap(screen, R.id.rotateVideoTv);
        // The reset tapped after rotating brings the export back to the input's 320x240.
        tap(screen, R.id.restRotateImage);
        File reset = export(screen);
        assertEquals(320, width(reset));
        assertEquals(240, height(reset));

        // a flip tapped twice is undone in the export as in the preview (the pattern's red corner stays put)
        int corner = TestMedia.pixel(in, 40, 40);
        tap(screen, R.id.horizontalRotateTv);
        tap(screen, R.id.horizontalRotateImage);
        assertSameColour(corner, TestMedia.pixel(export(screen), 40, 40));
        tap(screen, R.id.verticalRotateTv);
        tap(screen, R.id.verticalRotateImage);
        assertSameColour(corner, TestMedia.pixel(export(screen), 40, 40));
    }

    @Test
    public void reverseKeepsDuration() {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2);
        File out = export(open(VideoBackRunActivity.class, in, new Bundle()));
        assertEquals(duration(in), duration(out), 0.15);
        assertTrue(hasAudio(out));
    }

    @Test
    public void speedHalvesAndGrows() {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 3);
        VideoSpeedActivity screen = open(VideoSpeedActivity.class, in, new Bundle());
        RangeSeekBar bar = screen.findViewById(R.id.rangeSeekBar);
        // 66.67 is 2x, so the 3 s clip comes out at 1.5 s; at 33.33 (half speed) it comes out at 6
        // s.
        bar.setProgress(66.67f); // 2x
        assertEquals(1.5, duration(export(screen)), 0.1);
        bar.setProgress(33.33f); // 1/2x
        assertEquals(6.0, duration(export(screen)), 0.2);
    }

    /** ffmpeg reads setpts' factor with a '.', whatever the device's language. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void speedExportsUnderACommaDecimalLocale() {
        VideoSpeedActivity screen = open(VideoSpeedActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 3), new Bundle());
        ((RangeSeekBar) screen.findViewById(R.id.rangeSeekBar)).setProgress(66.67f); // 2x, "0.5*PTS"
        // Under the comma-decimal locale the 2x export still lasts 1.5 s, so ffmpeg accepted the
        // factor.
        assertEquals(1.5, duration(export(screen)), 0.1);
    }

    /** The bar maps 0..100 to a PTS factor: 8 (1/8x) at the left end, 1 in the middle, 1/8 (8x) at the right. */
    @Test
    public void speedBarFactor() throws Exception {
        VideoSpeedActivity screen = open(VideoSpeedActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), new Bundle());
        RangeSeekBar bar = screen.findViewById(R.id.rangeSeekBar);
        // The private field "speed" is read through reflection, since the factor is not exposed
        // otherwise.
        java.lang.reflect.Field speed = VideoSpeedActivity.class.getDeclaredField("speed");
        speed.setAccessible(true);
        float[] at = {0f, 25f, 50f, 75f, 100f};
        double[] factor = {8, 3, 1, 1 / 3.0, 1 / 8.0};
        for (int i = 0; i < at.length; i++) {
            bar.setProgress(at[i]);
            // Each factor may be off by 1% of itself, for example 0.03 at 3.
            assertEquals("at " + at[i], factor[i], speed.getDouble(screen), factor[i] * 0.01);
        }
    }

    /** On 480x272 the suggested 320 computes 320x181 and one "-" from 240x136 computes 239x135; each side goes out even. */
    @Test
    public void resolutionSuggestedAndLessGoOutEven() {
        VideoDpiActivity screen = open(VideoDpiActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 480, 272, 2), new Bundle());
        ViewGroup suggested = screen.findViewById(R.id.suggestDpiWrapper);
        for (int i = 0; i < suggested.getChildCount(); i++) {
            // The suggested sizes are buttons tagged with their width; the one tagged "320" is
            // clicked.
            if ("320".equals(suggested.getChildAt(i).getTag())) suggested.getChildAt(i).performClick();
        }
        File out = export(screen);
        assertEquals(320, width(out));
        assertEquals(180, height(out));
        ((RangeSeekBar) screen.findViewById(R.id.rangeSeekBarDpi)).setProgress(50f);
        tap(screen, R.id.less);
        File less = export(screen);
        assertEquals(238, width(less));
        assertEquals(134, height(less));
    }

    private Bundle deleteVoice() {
        Bundle extras = new Bundle();
        // title_res sets the action bar title, as removeSound checks.
        extras.putInt("title_res", R.string.video_delete_voice);
        // The command list comes from FFmpegCommand's delete-voice template.
        extras.putStringArrayList("ffmpeg_command", FFmpegCommand.INSTANCE.getDeleteVoice());
        return extras;
    }

    @Test
    public void removeSound() {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2);
        VideoCommonEditActivity screen = open(VideoCommonEditActivity.class, in, deleteVoice());
        assertEquals(screen.getString(R.string.video_delete_voice), screen.getSupportActionBar().getTitle().toString());
        File out = export(screen);
        assertFalse(hasAudio(out));
        // The input still has its audio, so only the output lost it.
        assertTrue(hasAudio(in));
        assertEquals(duration(in), duration(out), 0.15);
    }

    /** Placeholders are replaced in place, once; the template extra stays intact across exports. */
    @Test
    public void commandPlaceholders() {
        ArrayList<String> template = new ArrayList<>(FFmpegCommand.INSTANCE.getDeleteVoice());
        ArrayList<String> cmd = new ArrayList<>(template);
        FFmpegCommand.INSTANCE.updateInputPath(cmd, "a.mp4");
        FFmpegCommand.INSTANCE.updateOutputPath(cmd, "b.mp4");
        // A second updateInputPath finds no placeholder left, so "a.mp4" stays and "c.mp4" is
        // never used.
        FFmpegCommand.INSTANCE.updateInputPath(cmd, "c.mp4");
        assertEquals(Arrays.asList("ffmpeg", "-i", "a.mp4", "-c:v", "copy", "-an", "b.mp4"), cmd);

        VideoCommonEditActivity screen = open(VideoCommonEditActivity.class,
                TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), deleteVoice());
        File first = export(screen);
        File second = export(screen);
        // Two exports from one screen write two different files, and both are still present.
        assertNotEquals(first, second);
        assertTrue(first.exists() && second.exists());
        // Neither the intent extra nor the shared template is changed by filling in paths.
        assertEquals(template, screen.getIntent().getStringArrayListExtra("ffmpeg_command"));
        assertEquals(template, FFmpegCommand.INSTANCE.getDeleteVoice());
    }

    /** A failed export (the picked video is gone) closes the progress dialog with its toast. */
    @Test
    public void failedExportClosesTheDialog() {
        for (Class<? extends BaseVideoActivity> screen : SCREENS) {
            File video = TestMedia.video(tmp.getRoot(), "gone.mp4", 320, 240, 1);
            BaseVideoActivity activity = open(screen, video, deleteVoice());
            // The clip is deleted after its info loaded, so only the ffmpeg run fails.
            assertTrue(video.delete());
            int toasts = ShadowToast.shownToastCount();
            shadowOf(activity).clickMenuItem(R.id.video_export);
            // Waiting for the toast count to grow keeps a toast from an earlier screen from ending
            // the wait.
            await("error toast", 60, () -> ShadowToast.shownToastCount() > toasts);
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Leaving the screen while ffmpeg runs drops the export: no success screen opens. */
    @Test
    public void leavingDuringExportDropsIt() {
        File videos = new File(Environment.getExternalStorageDirectory(), "JJ/video");
        for (Class<? extends BaseVideoActivity> screen : SCREENS) {
            BaseVideoActivity activity = open(screen, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), deleteVoice());
            if (activity instanceof VideoRotateActivity) tap(activity, R.id.rotateVideo); // untouched, it has no filter
            // The file count before the export is passed to leaveDuringExport with the video
            // directory.
            int before = videos.exists() ? videos.list().length : 0;
            shadowOf(activity).clickMenuItem(R.id.video_export);
            // The screen is torn down through the stored controller, in the order pause, stop,
            // destroy.
            TestMedia.leaveDuringExport(videos, before, () -> controller.pause().stop().destroy());
            assertNull(screen.getSimpleName(), shadowOf(activity).getNextStartedActivity());
        }
    }
}
