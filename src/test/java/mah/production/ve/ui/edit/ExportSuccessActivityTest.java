/*
 * Drives the success screen the way an export reaches it. The open helper builds
 * VideoBackRunActivity on a source video, stores the Production, calls exportSuccess, takes the
 * intent started for a result and builds ExportSuccessActivity from it. The first test checks the
 * info text, the share chooser with a content uri readable in full, the review intent, a review
 * tap with nothing to handle it, and delete, which removes the file and answers RESULT_CANCELED.
 * The editor stays open on that answer and finishes on RESULT_OK. The second test checks that a
 * GIF shows its pixel size and no duration.
 */
package mah.production.ve.ui.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.repository.db.ProDatabase;
import mah.production.ve.repository.db.Production;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ExportSuccessActivityTest {
    /**
     * Both tests write their media under JJ in the external storage folder.
     */
    private final File jj = new File(Environment.getExternalStorageDirectory(), "JJ");

    /** The editing screen that exported, and the success screen it opened for pro. */
    private VideoBackRunActivity editor;
    private IntentForResult opened;

    private ExportSuccessActivity open(File source, Production pro) {
        editor = Robolectric.buildActivity(VideoBackRunActivity.class,
                new Intent().putExtra("video_path", source.getPath())).setup().get();
        // The record is stored first, and then exportSuccess starts the success screen for it for
        // a result.
        ProDatabase.Companion.insertPro(pro);
        editor.exportSuccess(pro);
        opened = shadowOf(editor).getNextStartedActivityForResult();
        // The editor's queue of started screens is emptied once the success intent has been taken
        // from it.
        shadowOf(editor).clearNextStartedActivities();
        return Robolectric.buildActivity(ExportSuccessActivity.class, opened.intent).setup().get();
    }

    private static String text(Activity a) {
        // Every info line sits in this one text, so the tests search it by label.
        return ((TextView) a.findViewById(R.id.filePath)).getText().toString();
    }

    @Test
    public void exportSuccessShowsSharesReviewsDeletes() throws Exception {
        File video = TestMedia.video(new File(jj, "video"), "out.mp4", 160, 120, 2);
        Production pro = new Production("e1", video.getPath(), Production.TYPE_VIDEO, null, null, null, null, 1);
        ExportSuccessActivity a = open(video, pro);
        // The info arrives later, so the test waits for the resolution label before reading the
        // other lines.
        TestMedia.await("video info", 30, () -> text(a).contains("分辨率"));
        assertTrue(text(a), text(a).contains("文件路径：" + video.getPath()));
        // The size is the length over 1024 with two decimals; 51200 bytes would read 50.00 KB.
        assertTrue(text(a), text(a).contains("文件大小：" + String.format("%.2f KB", video.length() / 1024.0)));
        // A 2-second video shows as minutes and seconds, 00:02.
        assertTrue(text(a), text(a).contains("时长：00:02"));
        assertTrue(text(a), text(a).contains("分辨率：160x120"));

        a.findViewById(R.id.shareImage).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a file provider as a content uri, and reading it back through
        // the resolver must give every byte.
        assertEquals("content", uri.getScheme());
        assertEquals("com.fuli.jianji.fileprovider", uri.getAuthority());
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertEquals(video.length(), in.readAllBytes().length);
        }

        a.findViewById(R.id.reviewImage).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.fuli.jianji", market.getDataString());
        // After checkActivities(true), starting an intent with no handling activity fails; the tap
        // on reviewTv must then start nothing and must leave the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.reviewTv).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());

        a.findViewById(R.id.deleteImage).performClick();
        assertFalse(video.exists());
        // Delete removes the file and ends the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // Feeding both results back shows that the editor finishes only on RESULT_OK.
        shadowOf(editor).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertFalse(editor.isFinishing());
        shadowOf(editor).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void gifShowsItsPixelSize() {
        File video = TestMedia.video(new File(jj, "video"), "in.mp4", 160, 120, 1);
        File gif = new File(jj, "gif/out.gif");
        gif.getParentFile().mkdirs();
        // scale=64:48 turns the 160x120 source into a 64x48 GIF.
        TestMedia.run("ffmpeg", "-y", "-v", "error", "-i", video.getPath(), "-vf", "scale=64:48", gif.getPath());
        ExportSuccessActivity a = open(video, new Production("g1", gif.getPath(), Production.TYPE_GIF, null, null, null, null, 1));
        TestMedia.await("gif size", 30, () -> text(a).contains("分辨率：64x48"));
        // A GIF gets no duration line.
        assertFalse(text(a).contains("时长"));
    }
}
