/*
 * Checks VideoHelper.getVideoInfo on ffmpeg-made videos: the size, a duration in milliseconds
 * within 100 of the real one, a null rotation when none is set, BIG and SMALL thumbnail sizes, and
 * swapped sides when the file carries a rotation tag.
 */
package mah.production.ve.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import java.io.File;
import mah.production.ve.TestMedia;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoHelperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Asks for two thumbnails at SMALL; the Kotlin object is reached through INSTANCE, and
     * blockingGet waits for the Single.
     */
    private static VideoInfo info(File video) {
        return VideoHelper.INSTANCE.getVideoInfo(video.getPath(), 2, VideoHelper.ThumbnailSize.SMALL).blockingGet();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing "WxH" strings puts both sides into one failure message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void thumbnailsFitTheirSizeAndRotationSwapsTheSides() {
        File wide = TestMedia.video(tmp.getRoot(), "wide.mp4", 320, 240, 2);
        VideoInfo info = info(wide);
        assertEquals(320, info.getWidth());
        assertEquals(240, info.getHeight());
        assertEquals(2000, info.getDuration(), 100);
        assertNull(info.getRotation());
        // The first thumbnail is BIG (never above the source), the others SMALL.
        assertSize(320, 240, info.getBitmap().get(0));
        // SMALL keeps the aspect ratio with a long side of 100: 320x240 gives 100x75, and 240x320
        // gives 75x100.
        assertSize(100, 75, info.getBitmap().get(1));
        assertSize(75, 100, info(TestMedia.video(tmp.getRoot(), "tall.mp4", 240, 320, 2)).getBitmap().get(1));

        // ffmpeg 5.1 writes rotate=270 as a display matrix that Android reads as 90 degrees.
        File turned = new File(tmp.getRoot(), "turned.mp4");
        // -c copy remuxes without re-encoding, so only the rotate tag differs from wide.
        TestMedia.run("ffmpeg", "-v", "error", "-i", wide.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=270", turned.getPath());
        info = info(turned);
        assertEquals(Integer.valueOf(90), info.getRotation());
        // With a rotation of 90, the width and height are the source's swapped: 240x320.
        assertEquals(240, info.getWidth());
        assertEquals(320, info.getHeight());
    }
}
