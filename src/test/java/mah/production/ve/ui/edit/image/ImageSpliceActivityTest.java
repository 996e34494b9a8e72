/*
 * Drives the image splice screen from start to finish under Robolectric with native graphics.
 * Three 640x200 images are made with ffmpeg and passed in the image_path extra, and the test waits
 * for the three image views to lay out. It then presses the spacing buttons and checks each
 * image's top margin after every press. Finally it exports from the menu, compares the decoded
 * file row by row with the sources, waits for the database row and opens the viewer on that file
 * to check its size.
 */
package mah.production.ve.ui.edit.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import com.github.piasy.biv.view.BigImageView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.repository.db.ProDatabase;
import mah.production.ve.repository.db.Production;
import mah.production.ve.ui.common.BigImageViewActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSpliceActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once the activity is up; tops() reads the image views from it.
     */
    private FrameLayout wrapper;

    /** Top margins of the images in path order (the views were added last path first). */
    private int[] tops() {
        int n = wrapper.getChildCount();
        int[] tops = new int[n];
        for (int i = 0; i < n; i++) {
            // The top margin is how far down the wrapper each image sits, so these values are the
            // spacing under test.
            tops[i] = ((FrameLayout.LayoutParams) wrapper.getChildAt(n - 1 - i).getLayoutParams()).topMargin;
        }
        return tops;
    }

    @Test
    public void spacingExportAndView() {
        Application app = RuntimeEnvironment.getApplication();
        File red = TestMedia.png(tmp.getRoot(), "0.png", 640, 200, "red");
        File greenBlue = new File(tmp.getRoot(), "1.png");
        // Top half green and bottom half blue, so the row check below can tell whether the spliced
        // output took this image's bottom rows or its top ones.
        TestMedia.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "color=c=green:size=640x200,drawbox=y=100:w=640:h=100:color=blue:t=fill", "-frames:v", "1", greenBlue.getPath());
        File yellow = TestMedia.png(tmp.getRoot(), "2.png", 640, 200, "yellow");
        ImageSpliceActivity activity = Robolectric.buildActivity(ImageSpliceActivity.class,
                new Intent(app, ImageSpliceActivity.class).putStringArrayListExtra("image_path",
                        new ArrayList<>(Arrays.asList(red.getPath(), greenBlue.getPath(), yellow.getPath()))))
                .setup().get();
        wrapper = activity.findViewById(R.id.imageWrapper);
        // Layout happens asynchronously, and the height must be non-zero before it can be used as
        // the shown size.
        TestMedia.await("images laid out", 10,
                () -> wrapper.getChildCount() == 3 && wrapper.getChildAt(0).getHeight() > 0);
        int shown = wrapper.getChildAt(0).getHeight();
        // the 640-wide images show scaled down; the default gap is a quarter of what shows
        assertTrue("shown " + shown, shown < 200);
        // Truncated to an int; for example, a shown height of 150 gives 37, so the expected tops
        // are 0, 37 and 74.
        int quarter = (int) (shown * 0.25);

        assertArrayEquals(new int[] {0, quarter, 2 * quarter}, tops());
        // Each add press widens every gap by 10 px, so the nth image moves 10n further down.
        activity.findViewById(R.id.add).performClick();
        assertArrayEquals(new int[] {0, quarter + 10, 2 * quarter + 20}, tops());
        // Two less presses from +10 leave each gap 10 px below the default.
        activity.findViewById(R.id.less).performClick();
        activity.findViewById(R.id.less).performClick();
        assertArrayEquals(new int[] {0, quarter - 10, 2 * quarter - 20}, tops());
        // Overlay goes back to the default quarter gap, dropping the earlier adjustments.
        activity.findViewById(R.id.overlay).performClick();
        assertArrayEquals(new int[] {0, quarter, 2 * quarter}, tops());
        // Tile makes each gap the full shown height, so the images stack edge to edge.
        activity.findViewById(R.id.tile).performClick();
        assertArrayEquals(new int[] {0, shown, 2 * shown}, tops());
        // One less press after tile leaves a gap of shown - 10, which the offset below is built
        // from.
        activity.findViewById(R.id.less).performClick();

        shadowOf(activity).clickMenuItem(R.id.video_export);
        TestMedia.await("export", 20, activity::isFinishing);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(BigImageViewActivity.class.getName(), view.getComponent().getClassName());
        String out = view.getStringExtra("image_path");
        // Converts the on-screen gap to source rows: with shown = 150, (140 / 150) * 200 = 186.67,
        // which truncates to 186, so the output is 200 + 2 * 186 = 572 rows tall.
        int offset = (int) ((shown - 10) / (float) shown * 200);
        Bitmap result = BitmapFactory.decodeFile(out);
        assertEquals(640, result.getWidth());
        assertEquals(200 + 2 * offset, result.getHeight());
        // each further image shows only its bottom offset rows, below the one before
        Bitmap[] sources = {BitmapFactory.decodeFile(red.getPath()),
                BitmapFactory.decodeFile(greenBlue.getPath()), BitmapFactory.decodeFile(yellow.getPath())};
        for (int y = 0; y < result.getHeight(); y++) {
            // Rows 0-199 come from the first image, and each further block of offset rows from the
            // next image.
            int image = y < 200 ? 0 : 1 + (y - 200) / offset;
            // For example, with offset 186, row 250 maps to image 1, row 200 - 186 + 50 = 64.
            int sourceY = y < 200 ? y : 200 - offset + (y - 200) % offset;
            assertEquals("row " + y, sources[image].getPixel(100, sourceY), result.getPixel(100, y));
        }
        // The export row is written asynchronously, so this polls until a TYPE_IMAGE row with the
        // output path appears.
        TestMedia.await("the stored export", 10, () -> ProDatabase.Companion.getInstance(app).productionDao()
                .getAllProduct().blockingGet().stream()
                .anyMatch(p -> p.getPath().equals(out) && p.getType() == Production.TYPE_IMAGE));

        // the viewer shows that file
        BigImageViewActivity viewer = Robolectric.buildActivity(BigImageViewActivity.class, view).setup().get();
        BigImageView big = viewer.findViewById(R.id.mBigImage);
        // The viewer loads its image asynchronously, and getSSIV() stays null until it has.
        TestMedia.await("the big image", 20, () -> big.getSSIV() != null && big.getSSIV().getSWidth() > 0);
        assertEquals(640, big.getSSIV().getSWidth());
        assertEquals(result.getHeight(), big.getSSIV().getSHeight());
    }
}
