/*
 * Builds the adapter with three image entries from two temporary files, one path appearing twice.
 * It then deletes that path and a path that never existed. Finally it checks the remaining paths
 * in order and which files are still on disk.
 */
package mah.production.ve.ui.home;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mah.production.ve.core.VideoInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExportProductionAdapterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** delete removes the file and only the first entry with its path; an unknown path changes nothing. */
    @Test
    public void deleteRemovesFirstMatchOnly() throws Exception {
        File a = tmp.newFile("a.png"), b = tmp.newFile("b.png");
        ExportProductionAdapter adapter = new ExportProductionAdapter(true);
        adapter.setProductions(Arrays.asList(VideoInfo.Companion.crreateImage(a.getPath()),
                VideoInfo.Companion.crreateImage(b.getPath()), VideoInfo.Companion.crreateImage(a.getPath())));
        adapter.delete(a.getPath());
        adapter.delete(new File(tmp.getRoot(), "gone.png").getPath());
        List<String> left = new ArrayList<>();
        for (VideoInfo info : adapter.getProductions()) left.add(info.getVideoPath());
        // The first a entry is gone and the second stays after b, even though a's file is deleted
        // below.
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), left);
        assertFalse(a.exists());
        assertTrue(b.exists());
    }
}
