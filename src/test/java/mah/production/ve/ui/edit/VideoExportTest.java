/*
 * Drives each edit screen under Robolectric and checks the files its export writes. open builds
 * the activity from a hand-made intent, keeps its controller in a field and waits until
 * BaseVideoEditModel has video info. export then clicks the export menu item, waits for
 * ExportSuccessActivity and reads the Production parcel from it. It also waits until the database
 * holds a row with that path and type, and the tests probe the returned file through TestMedia.
 * The failure tests delete the source after it has loaded, and the leaving tests destroy the
 * screen through the stored controller while ffmpeg runs.
 */
package mah.production.ve.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.jaygoo.widget.RangeSeekBar;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.repository.db.ProDatabase;
import mah.production.ve.repository.db.Production;
import mah.production.ve.ui.common.BaseVideoEditModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each screen opened as RouteActivity opens it, exported through its menu, its file probed. */
@RunWith(RobolectricTestRunner.class)
public class VideoExportTest {
    /**
     * Each test gets a fresh directory for its generated clips, so files such as "gone.mp4" can be
     * made again in one test after being deleted.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The controller of the screen that open made last. */
    private ActivityController<? extends FragmentActivity> controller;

    /** The screen with the intent RouteActivity forwards, once its video info has loaded. */
    private <T extends FragmentActivity> T open(Class<T> screen, File video, boolean toGif) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("video_path", video.getPath());
        // The key is spelled "video_to_gift" as the screen reads it; with it set, the gif test
        // finds the dpi and frame controls visible.
        if (toGif) intent.putExtra("video_to_gift", true);
        // setup walks the activity through its start-up lifecycle; the controller is kept so
        // leavingDuringExportDropsIt can later pause, stop and destroy whichever screen was opened
        // last.
        ActivityController<T> built = Robolectric.buildActivity(screen, intent).setup();
        controller = built;
        T activity = built.get();
        // The model is looked up on the activity itself, so it is the same instance the screen
        // fills.
        BaseVideoEditModel model = ViewModelProviders.of(activity).get(BaseVideoEditModel.class);
        // Tests move handles only once the video info is present, since the bars and duration text
        // depend on it.
        TestMedia.await("video info", 30, () -> model.getVideoInfo().getValue() != null);
        return activity;
    }

    /** Menu "export", then ExportSuccessActivity with the stored production; returns its file. */
    private static File export(Activity activity, int type) {
        // clickMenuItem runs the activity's own options-menu handling for the export item.
        shadowOf(activity).clickMenuItem(R.id.video_export);
        // The one-slot array lets the lambda hand out the intent it found; getNextStartedActivity
        // consumes the intent, so a second call would not return it again.
        Intent[] next = new Intent[1];
        TestMedia.await("success screen", 60, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ExportSuccessActivity.class.getName(), next[0].getComponent().getClassName());
        Production pro = next[0].getParcelableExtra("production");
        // The row is checked on path and type together, so a gif export stored as a video would
        // keep this waiting until the limit fails the test.
        TestMedia.await("stored row", 10, () -> rows().stream()
                .anyMatch(p -> p.getPath().equals(pro.getPath()) && p.getType() == type));
        return new File(pro.getPath());
    }

    private static List<Production> rows() {
        // The DAO query runs on an io thread and blockingGet holds the test until the whole list
        // arrives.
        return ProDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).productionDao()
                .getAllProduct().subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void durationCropCutsTheSpanBetweenTheHandles() {
        // A 5-second 480x272 clip, so both handle positions fall inside it.
        VideoEditActivity activity = open(VideoEditActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 480, 272, 5), false);
        ((RangeSeekBar) activity.findViewById(R.id.rangeSeekBar)).setProgress(1500f, 4200f);
        assertEquals("00:00:02.700", ((TextView) activity.findViewById(R.id.movieCropDurationTextView)).getText().toString());
        File out = export(activity, Production.TYPE_VIDEO);
        assertEquals(2.7, TestMedia.duration(out), 0.15);
        // Cutting the time span leaves the frame width at the input's 480.
        assertEquals(480, TestMedia.width(out));
    }

    @Test
    public void gifTakesTheChosenSizeAndFrameRate() {
        // Opened in gif mode, so the extra "video_to_gift" decides which controls appear.
        VideoEditActivity activity = open(VideoEditActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dpi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame).getVisibility());
        ViewGroup menus = activity.findViewById(R.id.menuRootView);
        ((RangeSeekBar) menus.findViewById(R.id.rangeSeekBarDpi)).setProgress(50f);
        // Once frame is tapped, the shared range bar under menuRootView sets the frame rate: 10 on
        // it comes out as "10/1".
        activity.findViewById(R.id.frame).performClick();
        ((RangeSeekBar) menus.findViewById(R.id.rangeSeekBar)).setProgress(10f);
        File out = export(activity, Production.TYPE_GIF);
        assertEquals("gif", TestMedia.probe(out, "stream=codec_name"));
        assertEquals(160, TestMedia.width(out));
        assertEquals(120, TestMedia.height(out));
        assertEquals("10/1", TestMedia.probe(out, "stream=avg_frame_rate"));
    }

    /** The host reports the player's surface at half the given video size. */
    private static void halfSizeSurface(VideoCropActivity activity, int width, int height) {
        // The player's video surface is a SurfaceView here, so its shadow's fake holder can report
        // a size.
        SurfaceView surface = (SurfaceView) ((PlayerView) activity.findViewById(R.id.simpleExoPlayerView)).getVideoSurfaceView();
        // For 320x240 the surface reports 160x120, so the cut view is laid out at half the video's
        // pixels.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, width / 2, height / 2);
        // Running the main looper's queued work lets the screen react to the surface change before
        // the test reads the cut view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pictureCropKeepsTheRatioChosenOverTheSurface() {
        VideoCropActivity activity = open(VideoCropActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), false);
        halfSizeSurface(activity, 320, 240);
        // The cut view takes the surface width, 160, not the video's 320.
        assertEquals(160, activity.getCutView().getWidth());
        // A 1:1 box chosen over the 160x120 surface comes out as 240x240 in the video, the square
        // that fills the frame's height.
        activity.findViewById(R.id.w1h1).performClick();
        File out = export(activity, Production.TYPE_VIDEO);
        assertEquals(240, TestMedia.width(out));
        assertEquals(240, TestMedia.height(out));
    }

    /** 9:16 over a 16:9 frame spans its whole height: 101.25 wide rounds to 101, and 101 / 0.5625 to 180, not past it. */
    @Test
    public void pictureCropOverTheWholeHeightStaysInsideTheFrame() {
        VideoCropActivity activity = open(VideoCropActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 180, 2), false);
        // A 320x180 clip gives a 160x90 surface for the 9:16 box to span.
        halfSizeSurface(activity, 320, 180);
        activity.findViewById(R.id.w9h16).performClick();
        File out = export(activity, Production.TYPE_VIDEO);
        // The height is exactly the frame's 180, so the box never reaches past the frame's bottom
        // edge.
        assertEquals(180, TestMedia.height(out));
        assertEquals(100, TestMedia.width(out));
    }

    @Test
    public void spliceJoinsTheVideosInTheDraggedOrder() {
        // A 2 s landscape clip and a 3 s portrait clip, so order and size can be told apart in the
        // output.
        File wide = TestMedia.video(tmp.getRoot(), "wide.mp4", 320, 240, 2);
        File tall = TestMedia.video(tmp.getRoot(), "tall.mp4", 240, 320, 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSpliceActivity.class)
                .putStringArrayListExtra("video_paths", new ArrayList<>(Arrays.asList(wide.getPath(), tall.getPath())));
        // The splice screen takes a "video_paths" list and has its own model, so open is not used
        // here.
        VideoSpliceActivity activity = Robolectric.buildActivity(VideoSpliceActivity.class, intent).setup().get();
        VideoSpliceViewModel model = ViewModelProviders.of(activity).get(VideoSpliceViewModel.class);
        TestMedia.await("video infos", 30, () -> model.getVideoInfos().getValue() != null);
        // Idling the main looper lets the grid bind its cells after the infos arrive.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < 2; i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            // Cells are numbered from 1 in list order.
            assertEquals(String.valueOf(i + 1), ((TextView) cell.findViewById(R.id.name)).getText().toString());
            Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getBitmap();
            // Only the first cell, the wide clip, has a thumbnail wider than it is tall.
            assertEquals(i == 0, thumb.getWidth() > thumb.getHeight());
        }
        // a holder bound again to another position shows that position's clip
        RecyclerView.Adapter wrapped = grid.getAdapter();
        // The grid's adapter is a wrapper, and binding one holder to two positions in turn shows
        // no stale name is kept.
        RecyclerView.ViewHolder holder = wrapped.createViewHolder(grid, wrapped.getItemViewType(0));
        wrapped.bindViewHolder(holder, 0);
        wrapped.bindViewHolder(holder, 1);
        assertEquals("2", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        // findWrappedAdapter reaches the VideoAdapter inside the wrapper, where the drag callbacks
        // live.
        VideoAdapter adapter = WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), VideoAdapter.class);
        adapter.onMoveItem(0, 1);
        // Moving item 0 to 1 and finishing the drag puts the tall clip first.
        adapter.onItemDragFinished(0, 1, true);
        File out = export(activity, Production.TYPE_VIDEO);
        // 2 s + 3 s joins to about 5 s, and the output takes the 240x320 size of the clip now
        // first.
        assertEquals(5.0, TestMedia.duration(out), 0.3);
        assertEquals(240, TestMedia.width(out));
        assertEquals(320, TestMedia.height(out));
    }

    /** A picked file that is no video is left out; the others are listed and joined. */
    @Test
    public void spliceLeavesOutAClipItCannotRead() throws Exception {
        File wide = TestMedia.video(tmp.getRoot(), "wide.mp4", 320, 240, 2);
        File broken = tmp.newFile("broken.mp4");
        // The file holds plain text, so reading its video info fails.
        java.nio.file.Files.writeString(broken.toPath(), "not a video");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSpliceActivity.class)
                .putStringArrayListExtra("video_paths", new ArrayList<>(Arrays.asList(broken.getPath(), wide.getPath(), wide.getPath())));
        VideoSpliceActivity activity = Robolectric.buildActivity(VideoSpliceActivity.class, intent).setup().get();
        VideoSpliceViewModel model = ViewModelProviders.of(activity).get(VideoSpliceViewModel.class);
        TestMedia.await("video infos", 30, () -> model.getVideoInfos().getValue() != null);
        // Two infos remain, and joining the two 2 s copies gives about 4 s.
        assertEquals(2, model.getVideoInfos().getValue().size());
        assertEquals(4.0, TestMedia.duration(export(activity, Production.TYPE_VIDEO)), 0.3);
    }

    @Test
    public void extractAudioWritesA16kHzMp3AndShowsItsPath() {
        GetVoiceActivity activity = open(GetVoiceActivity.class, TestMedia.video(tmp.getRoot(), "in.mp4", 240, 320, 2), false);
        shadowOf(activity).clickMenuItem(R.id.video_export);
        // This screen reports its result in an AlertDialog instead of starting a success screen.
        TestMedia.await("alert", 60, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        // The path is taken from the first '/' to the end of the message, so the text before the
        // path must hold no slash.
        File out = new File(message.substring(message.indexOf('/')));
        assertTrue(message, out.getName().endsWith(".mp3"));
        // The third argument "a:0" points the probe at the first audio stream.
        assertEquals("mp3", TestMedia.probe(out, "stream=codec_name", "a:0"));
        assertEquals("16000", TestMedia.probe(out, "stream=sample_rate", "a:0"));
    }

    @Test
    public void failedExportToastsFfmpegsErrorAndStoresNothing() {
        File video = TestMedia.video(tmp.getRoot(), "gone.mp4", 320, 240, 2);
        VideoEditActivity activity = open(VideoEditActivity.class, video, false);
        // The row count is taken before the export so the test can show that a failed export adds
        // nothing.
        int stored = rows().size();
        // The clip is deleted only after its info has loaded, so only the ffmpeg run meets the
        // missing file.
        assertTrue(video.delete());
        shadowOf(activity).clickMenuItem(R.id.video_export);
        TestMedia.await("toast", 60, () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast carries ffmpeg's own error text, which names the missing file.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("No such file"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(stored, rows().size());
        // The latest dialog is the export's progress dialog, and it must already be dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the other screens close their dialog too
        for (Class<? extends FragmentActivity> screen : Arrays.asList(GetVoiceActivity.class, VideoCropActivity.class)) {
            video = TestMedia.video(tmp.getRoot(), "gone.mp4", 320, 240, 1);
            FragmentActivity other = open(screen, video, false);
            // The crop screen needs a surface size before its export can run.
            if (other instanceof VideoCropActivity) halfSizeSurface((VideoCropActivity) other, 320, 240);
            assertTrue(video.delete());
            // A count is compared because the latest toast text is still set from the first part
            // of the test.
            int toasts = ShadowToast.shownToastCount();
            shadowOf(other).clickMenuItem(R.id.video_export);
            TestMedia.await("toast", 60, () -> ShadowToast.shownToastCount() > toasts);
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** Leaving the screen while ffmpeg runs drops the export: no success screen or alert follows. */
    @Test
    public void leavingDuringExportDropsIt() {
        // Exports land under external storage, in "JJ/mp3" for audio and "JJ/video" otherwise.
        File storage = Environment.getExternalStorageDirectory();
        for (Class<? extends FragmentActivity> screen : Arrays.asList(VideoEditActivity.class, GetVoiceActivity.class, VideoCropActivity.class)) {
            FragmentActivity activity = open(screen, TestMedia.video(tmp.getRoot(), "in.mp4", 320, 240, 2), false);
            if (activity instanceof VideoCropActivity) halfSizeSurface((VideoCropActivity) activity, 320, 240);
            File dir = new File(storage, activity instanceof GetVoiceActivity ? "JJ/mp3" : "JJ/video");
            // The file count before the export is passed to leaveDuringExport along with the
            // directory.
            int before = dir.exists() ? dir.list().length : 0;
            shadowOf(activity).clickMenuItem(R.id.video_export);
            Dialog progress = ShadowDialog.getLatestDialog();
            // The teardown goes through the controller open stored, in the order pause, stop,
            // destroy.
            TestMedia.leaveDuringExport(dir, before, () -> controller.pause().stop().destroy());
            assertNull(screen.getSimpleName(), shadowOf(activity).getNextStartedActivity());
            // The progress dialog is still the latest dialog, so no alert was shown after the
            // screen was left.
            assertEquals(progress, ShadowDialog.getLatestDialog());
        }
    }
}
