/*
 * Tests the home screen against a real ProductionDao: startup views, the recent exports list and
 * its icons and clicks, the clear button, and where each feature entry sends the user. Database
 * helpers run each DAO call on the io scheduler and block until it finishes, so the rows are in
 * place before the activity reads them. Every test starts from an emptied table. Recent exports
 * only show after a pause and resume once rows change.
 */
package mah.production.ve.ui.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.schedulers.Schedulers;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mah.production.ve.App;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.core.FFmpegCommand;
import mah.production.ve.repository.db.ProDatabase;
import mah.production.ve.repository.db.Production;
import mah.production.ve.repository.db.ProductionDao;
import mah.production.ve.ui.common.BigImageViewActivity;
import mah.production.ve.ui.common.ExportProDiskCache;
import mah.production.ve.ui.edit.*;
import mah.production.ve.ui.edit.image.ImageSpliceActivity;
import mah.production.ve.ui.setting.AppreciationActivity;
import mah.production.ve.ui.setting.SettingsActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Media files for the export tests are written under this folder in external storage.
     */
    private final File jj = new File(Environment.getExternalStorageDirectory(), "JJ");

    static ProductionDao dao() {
        return ProDatabase.Companion.getInstance(RuntimeEnvironment.getApplication()).productionDao();
    }

    /**
     * Blocks until the insert completes, so a following resume sees the row.
     */
    static void insert(Production pro) {
        dao().insertProduct(pro).subscribeOn(Schedulers.io()).blockingAwait();
    }

    static List<Production> rows() {
        return dao().getAllProduct().subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Clears the table before each test, so list counts and card visibility depend only on that
     * test's own inserts.
     */
    @Before
    public void emptyDatabase() {
        dao().deleteAllProductions().subscribeOn(Schedulers.io()).blockingAwait();
    }

    private static View view(ActivityController<MainActivity> c, int id) {
        return c.get().findViewById(id);
    }

    /**
     * Measures and lays out the list at a fixed 1000x200 so the RecyclerView binds its items into
     * child views; the child counts and clicks below rely on that.
     */
    private static RecyclerView list(ActivityController<MainActivity> c) {
        RecyclerView list = (RecyclerView) view(c, R.id.exportRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 200);
        return list;
    }

    @Test
    public void startShowsHomeScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The app object must be registered by the time the screen is up.
        assertSame(RuntimeEnvironment.getApplication(), App.Companion.getApp());
        assertNotNull(c.get().getSupportActionBar());
        // Each of these views must be on screen at startup.
        for (int id : new int[] {R.id.toolbar, R.id.settings, R.id.filmEditingWrapper, R.id.filmCropWrapper,
                R.id.filmSpliceWrapper, R.id.filmToGifWrapper, R.id.adWrapper, R.id.getVoiceImage,
                R.id.ffmpegImage, R.id.puzzleIv, R.id.appreciationIv, R.id.screenshotIv}) {
            assertTrue(view(c, id).isShown());
        }
    }

    @Test
    public void recentExportsListedWithIconsAndOpen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        File video = TestMedia.video(new File(jj, "video"), "v.mp4", 160, 120, 1);
        File gif = new File(jj, "gif/g.gif");
        gif.getParentFile().mkdirs();
        TestMedia.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=1",
                gif.getPath());
        File png = TestMedia.png(new File(jj, "image"), "p.png", 40, 30, "red");
        insert(new Production("1", video.getPath(), Production.TYPE_VIDEO, null, null, null, null, 1));
        // This row points at a file that was never created, and the list is expected to leave it
        // out, giving three items for four rows.
        insert(new Production("2", new File(jj, "gone.mp4").getPath(), Production.TYPE_VIDEO, null, null, null, null, 2));
        insert(new Production("3", gif.getPath(), Production.TYPE_GIF, null, null, null, null, 3));
        insert(new Production("4", png.getPath(), Production.TYPE_IMAGE, null, null, null, null, 4));

        // The rows were inserted after setup, so the list is reloaded only when the screen
        // resumes.
        c.pause().resume();
        TestMedia.await("three exports", 30, () -> list(c).getChildCount() == 3);
        assertEquals(View.VISIBLE, view(c, R.id.lastGenVideoWrapper).getVisibility());
        Map<String, Intent> opened = new HashMap<>();
        Map<String, Integer> icons = new HashMap<>();
        RecyclerView list = list(c);
        for (int i = 0; i < 3; i++) {
            View item = list.getChildAt(i);
            item.performClick();
            Intent intent = shadowOf(c.get()).getNextStartedActivity();
            // Videos and GIFs open through a typed view intent, while images open the in-app
            // viewer and are keyed by its class name.
            String key = intent.getType() != null ? intent.getType() : intent.getComponent().getClassName();
            opened.put(key, intent);
            ImageView icon = item.findViewById(R.id.typeIcon);
            // Icons are recorded only for typed items, so the image row's icon is not checked.
            if (intent.getType() != null) icons.put(key, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Intent.ACTION_VIEW, opened.get("video/*").getAction());
        assertEquals(video.getPath(), opened.get("video/*").getData().toString());
        assertEquals(R.drawable.ic_play_button, (int) icons.get("video/*"));
        assertEquals(Intent.ACTION_VIEW, opened.get("image/gif").getAction());
        assertEquals(gif.getPath(), opened.get("image/gif").getData().toString());
        assertEquals(R.drawable.ic_video_gif, (int) icons.get("image/gif"));
        assertEquals(png.getPath(),
                opened.get(BigImageViewActivity.class.getName()).getStringExtra("image_path"));

        // Reuses the per-test clear; once the table is empty, the card hides after the next
        // resume.
        emptyDatabase();
        c.pause().resume();
        TestMedia.await("card hidden", 10, () -> view(c, R.id.lastGenVideoWrapper).getVisibility() == View.GONE);
    }

    @Test
    public void clearEmptiesDatabaseCacheAndHidesCard() {
        File png = TestMedia.png(new File(jj, "image"), "c.png", 20, 20, "blue");
        insert(new Production("c", png.getPath(), Production.TYPE_IMAGE, null, null, null, null, 1));
        // The path also goes into the disk cache, so the clear button is checked for emptying both
        // stores.
        ExportProDiskCache.INSTANCE.insert(png.getPath());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The card appears only once the inserted row has been loaded.
        TestMedia.await("card shown", 10, () -> view(c, R.id.lastGenVideoWrapper).getVisibility() == View.VISIBLE);

        view(c, R.id.clearExport).performClick();
        TestMedia.await("card hidden", 10, () -> view(c, R.id.lastGenVideoWrapper).getVisibility() == View.GONE);
        assertTrue(rows().isEmpty());
        assertTrue(ExportProDiskCache.INSTANCE.getAll().isEmpty());
        c.pause().resume();
        // After a resume the list stays empty, so the clear was not just a view-level change.
        TestMedia.await("empty list", 10, () -> list(c).getChildCount() == 0);
        assertEquals(View.GONE, view(c, R.id.lastGenVideoWrapper).getVisibility());
    }

    @Test
    public void featureEntriesRoute() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Each entry holds the tapped view, the target class passed to RouteActivity and the route
        // type; the splice card passes a null class with type 1, and the puzzle entries use type
        // 2.
        Object[][] routes = {
                {R.id.filmEditingWrapper, VideoEditActivity.class, 0}, {R.id.filmCropWrapper, VideoCropActivity.class, 0},
                {R.id.filmSpliceWrapper, null, 1}, {R.id.filmToGifWrapper, VideoEditActivity.class, 0},
                {R.id.getVoiceImage, GetVoiceActivity.class, 0}, {R.id.getVoiceTv, GetVoiceActivity.class, 0},
                {R.id.videoRotateImage, VideoRotateActivity.class, 0}, {R.id.videoRotateTv, VideoRotateActivity.class, 0},
                {R.id.backRunImage, VideoBackRunActivity.class, 0}, {R.id.backRunTv, VideoBackRunActivity.class, 0},
                {R.id.videoSpeedImage, VideoSpeedActivity.class, 0}, {R.id.videoSpeedTv, VideoSpeedActivity.class, 0},
                {R.id.videoDpiImage, VideoDpiActivity.class, 0}, {R.id.videoDpiTv, VideoDpiActivity.class, 0},
                {R.id.videoDeleteVoiceImage, VideoCommonEditActivity.class, 0},
                {R.id.videoDeleteVoiceTv, VideoCommonEditActivity.class, 0},
                {R.id.screenshotIv, VideoExtractImageActivity.class, 0}, {R.id.screenshotTv, VideoExtractImageActivity.class, 0},
                {R.id.puzzleIv, ImageSpliceActivity.class, 2}, {R.id.puzzleTv, ImageSpliceActivity.class, 2}};
        for (Object[] r : routes) {
            view(c, (int) r[0]).performClick();
            Intent intent = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(r[1], intent.getSerializableExtra("target_class"));
            // -1 as the default means a missing route type fails the check instead of passing as
            // 0.
            assertEquals(r[2], intent.getIntExtra("route_type_key", -1));
            int id = (int) r[0];
            // Only the GIF card sets video_to_gift; every other route must leave it false.
            assertEquals(id == R.id.filmToGifWrapper, intent.getBooleanExtra("video_to_gift", false));
            // The remove-voice entries also carry their title resource and the ffmpeg argument
            // list.
            if (r[1] == VideoCommonEditActivity.class) {
                assertEquals(R.string.video_delete_voice, intent.getIntExtra("title_res", 0));
                assertEquals(FFmpegCommand.INSTANCE.getDeleteVoice(), intent.getStringArrayListExtra("ffmpeg_command"));
            }
        }
        // These views start their screen directly, without going through RouteActivity.
        Object[][] direct = {{R.id.ffmpegImage, FFmpegCommandActivity.class}, {R.id.ffmpegTv, FFmpegCommandActivity.class},
                {R.id.appreciationIv, AppreciationActivity.class}, {R.id.appreciationTv, AppreciationActivity.class},
                {R.id.settings, SettingsActivity.class}};
        for (Object[] d : direct) {
            view(c, (int) d[0]).performClick();
            assertEquals(((Class<?>) d[1]).getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        }
        // The ad card must start no activity at all.
        view(c, R.id.adWrapper).performClick();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
