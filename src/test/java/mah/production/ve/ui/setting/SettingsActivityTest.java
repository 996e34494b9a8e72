/*
 * Opens the settings and appreciation screens from their home-screen buttons and checks what they
 * do. Settings shows the version and copies a feedback number to the clipboard with a toast, while
 * an empty copy changes nothing. The appreciation screen's save button writes the bundled image to
 * the media store and reports success. When opening the output stream throws, it reports a failure
 * instead.
 */
package mah.production.ve.ui.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import mah.production.ve.R;
import mah.production.ve.ui.home.MainActivity;
import mah.production.ve.utils.ClipboardUtilKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Taps the home screen's view and opens the screen it starts. */
    private static <T extends Activity> T openFromHome(int id, Class<T> screen) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(id).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The intent the home screen produced is the one used to start the screen under test.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void settingsShowsVersionAndCopiesQqNumber() {
        SettingsActivity a = openFromHome(R.id.settings, SettingsActivity.class);
        assertEquals("版本：0.63", ((TextView) a.findViewById(R.id.appVersion)).getText().toString());
        a.findViewById(R.id.feedbackTv).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the feedback line puts this number on the clipboard.
        assertEquals("123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("QQ 群号已复制", ShadowToast.getTextOfLatestToast());

        // An empty string must leave the clipboard unchanged and show no second toast.
        ClipboardUtilKt.copyTextToClipboard(a, "");
        assertEquals("123456789", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appreciationSavesQrImageToMediaStore() {
        AppreciationActivity a = openFromHome(R.id.appreciationIv, AppreciationActivity.class);
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver returns ids for inserts starting at 1, so the first image insert
        // writes into this stream.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), saved);
        a.findViewById(R.id.save).performClick();

        // The inserted row's display name is the first insert's DISPLAY_NAME value.
        assertEquals("jj_wx_zanshang.png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Bitmap qr = BitmapFactory.decodeResource(a.getResources(), R.drawable.wx_appreciation);
        Bitmap stored = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The stored PNG must decode to the same size as the drawable it was saved from.
        assertEquals(qr.getWidth(), stored.getWidth());
        assertEquals(qr.getHeight(), stored.getHeight());
        assertEquals("赞赏码已保存", ShadowToast.getTextOfLatestToast());
    }

    /** When the media store refuses the image (storage full), the screen says so instead of crashing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appreciationReportsAFailedSave() {
        AppreciationActivity a = openFromHome(R.id.appreciationIv, AppreciationActivity.class);
        // Opening the stream throws, so the save fails after the row is inserted.
        shadowOf(a.getContentResolver()).registerOutputStreamSupplier(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(),
                () -> { throw new IllegalStateException("No space left on device"); });
        a.findViewById(R.id.save).performClick();
        // The failure shows as a toast, and the test must get here without the click throwing.
        assertEquals("赞赏码保存失败", ShadowToast.getTextOfLatestToast());
    }
}
