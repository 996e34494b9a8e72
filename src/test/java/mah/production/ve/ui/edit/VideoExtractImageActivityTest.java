/*
 * Checks the screenshot screen from capture to export. host loads the clip's size, length and a
 * frame decoded by ffmpeg into ShadowMediaMetadataRetriever, so the activity's retriever hands
 * back real pixels. The test takes two shots at the handle positions and compares the saved PNGs
 * with those frames. It then deletes one cell and checks that the export intent for
 * ImageSpliceActivity lists only the remaining file.
 */
package mah.production.ve.ui.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.jaygoo.widget.RangeSeekBar;
import java.io.File;
import java.util.Arrays;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.ui.edit.image.ImageSpliceActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Native graphics mode gives bitmaps real pixel data, which sameAs needs to compare decoded PNGs
 * with the registered frames.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoExtractImageActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The host's decoder: the video's size and length, and its frame at the given ms. */
    private Bitmap host(String video, long ms) {
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The duration metadata is a string of milliseconds: a 4 s clip gives "4000".
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf((long) (TestMedia.duration(new File(video)) * 1000)));
        File png = new File(tmp.getRoot(), ms + ".png");
        // ffmpeg's -ss takes seconds, so 2500 ms becomes "2.5".
        TestMedia.run("ffmpeg", "-v", "error", "-ss", ms / 1000.0 + "", "-i", video, "-frames:v", "1", png.getPath());
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        // Frames are keyed in microseconds: 2500 ms is registered at 2500000.
        ShadowMediaMetadataRetriever.addFrame(video, ms * 1000, frame);
        return frame;
    }

    @Test
    public void screenshotsListDeleteAndExport() throws Exception {
        String video = TestMedia.video(tmp.getRoot(), "v.mp4", 320, 240, 4).getPath();
        Bitmap first = host(video, 1000), second = host(video, 2500);
        VideoExtractImageActivity activity = Robolectric.buildActivity(VideoExtractImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoExtractImageActivity.class)
                        .putExtra("video_path", video)).setup().get();
        // The progress bar turning GONE marks the video info as loaded.
        TestMedia.await("video info", 20,
                () -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        RangeSeekBar bar = activity.findViewById(R.id.rangeSeekBar);
        RecyclerView list = activity.findViewById(R.id.exportRecyclerView);
        View shot = activity.findViewById(R.id.screenshotBtn);

        // The left handle gives the capture time, 1000 ms here and 2500 ms next, matching the
        // frames host registered.
        bar.setProgress(1000f, 3000f);
        shot.performClick();
        Thread.sleep(5); // the PNG names carry the millisecond
        bar.setProgress(2500f, 3500f);
        shot.performClick();
        TestMedia.await("two cells", 5, () -> list.getChildCount() == 2);
        File[] images = new File(android.os.Environment.getExternalStorageDirectory(), "JJ/image").listFiles();
        // Sorting by name puts the earlier capture first, since the names carry the capture time.
        Arrays.sort(images);
        assertEquals(2, images.length);
        assertTrue(first.sameAs(BitmapFactory.decodeFile(images[0].getPath())));
        assertTrue(second.sameAs(BitmapFactory.decodeFile(images[1].getPath())));

        // Deleting a cell removes both the cell and its PNG on disk.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        TestMedia.await("one cell", 5, () -> list.getChildCount() == 1);
        assertFalse(images[0].exists());

        shadowOf(activity).clickMenuItem(R.id.video_export);
        // The export intent is read right after the click with no wait, so the image screen starts
        // synchronously.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSpliceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(images[1].getPath()), next.getStringArrayListExtra("image_path"));
    }
}
