/*
 * Checks RouteActivity's path from a home card to an editing screen. It asks for storage
 * permission, opens the media picker when permission is granted, and finishes when it is refused
 * or the pick is cancelled. The pick helper runs the real picker on the route's request: it checks
 * the selection limit and listed files, taps cells in a given order, presses apply, and hands the
 * result back to the route. Each test then reads the intent the route started next.
 */
package mah.production.ve.ui.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import com.zhihu.matisse.ui.MatisseActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mah.production.ve.R;
import mah.production.ve.TestMedia;
import mah.production.ve.ui.edit.VideoEditActivity;
import mah.production.ve.ui.edit.VideoSpliceActivity;
import mah.production.ve.ui.edit.image.ImageSpliceActivity;
import mah.production.ve.utils.GlideEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteActivityTest {
    /**
     * The two permissions requested, in the order the route asks for them.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /** The host's permission dialog. */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Builds and fully starts a route for the intent, which is when it asks for permission.
     */
    private static RouteActivity route(Intent intent) {
        return Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
    }

    @Test
    public void asksForStorageThenPicksOrFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class)
                .putExtra("route_type_key", 0).putExtra("target_class", VideoEditActivity.class);
        RouteActivity granted = route(intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(granted).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(asked.requestedPermissions));
        // The permission request shows up as a started activity carrying the request action.
        assertEquals(ASK, shadowOf(granted).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A result of 0 for both permissions is the granted value, which leads the route on to the
        // picker.
        granted.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[] {0, 0});
        assertEquals(MatisseActivity.class.getName(),
                shadowOf(granted).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        RouteActivity refused = route(intent);
        // Feeds the first route's request code to the new route, with -1 (denied) for both
        // permissions; the route must then finish.
        refused.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[] {-1, -1});
        assertTrue(refused.isFinishing());
        assertEquals(ASK, shadowOf(refused).getNextStartedActivity().getAction());
    }

    /** Each home card goes through RouteActivity and the picker to its screen. */
    @Test
    public void picksFromHomeScreen() {
        // Granted up front so each route goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File ext = Environment.getExternalStorageDirectory();
        File a = TestMedia.video(new File(ext, "DCIM"), "a.mp4", 160, 120, 1);
        File b = TestMedia.video(new File(ext, "Movies/x"), "b.mp4", 160, 120, 1);
        File c = TestMedia.png(new File(ext, "Pictures"), "c.png", 64, 48, "red");
        // The upper-case extension in the storage root must still be listed with the other image.
        File d = TestMedia.png(ext, "d.PNG", 48, 64, "blue");
        // Descending modification times fix the grid order the cell indexes rely on: a before b,
        // and c before d.
        a.setLastModified(4000_000);
        b.setLastModified(3000_000);
        c.setLastModified(2000_000);
        d.setLastModified(1000_000);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // video to GIF: one video, the caller's extras travel on with video_path
        home.findViewById(R.id.filmToGifWrapper).performClick();
        RouteActivity route = route(shadowOf(home).getNextStartedActivity());
        // Tapping cell 1 selects only b, whose path is then forwarded as video_path.
        assertEquals(Arrays.asList(b.getPath()), pick(route, 1, Arrays.asList(a, b), 1));
        Intent edit = shadowOf(route).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("video_to_gift", false));
        assertEquals(b.getPath(), edit.getStringExtra("video_path"));
        assertTrue(route.isFinishing());

        // splice: up to ten videos, in the order tapped
        home.findViewById(R.id.filmSpliceWrapper).performClick();
        route = route(shadowOf(home).getNextStartedActivity());
        // Cells tapped 1 then 0, so the expected list is b before a.
        pick(route, 10, Arrays.asList(a, b), 1, 0);
        Intent splice = shadowOf(route).getNextStartedActivity();
        assertEquals(VideoSpliceActivity.class.getName(), splice.getComponent().getClassName());
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), splice.getStringArrayListExtra("video_paths"));

        // puzzle: up to a hundred images
        home.findViewById(R.id.puzzleIv).performClick();
        route = route(shadowOf(home).getNextStartedActivity());
        // Images are picked from two folders with a limit of 100, and their paths arrive in tap
        // order.
        pick(route, 100, Arrays.asList(c, d), 0, 1);
        Intent images = shadowOf(route).getNextStartedActivity();
        assertEquals(ImageSpliceActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(Arrays.asList(c.getPath(), d.getPath()), images.getStringArrayListExtra("image_path"));

        // a cancelled pick only closes the route
        home.findViewById(R.id.screenshotIv).performClick();
        route = route(shadowOf(home).getNextStartedActivity());
        Intent picker = shadowOf(route).getNextStartedActivityForResult().intent;
        // Hands back a cancel with no data.
        shadowOf(route).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(route.isFinishing());
        // The only start queued is the picker itself; no target screen is launched.
        assertEquals(picker.getComponent(), shadowOf(route).getNextStartedActivity().getComponent());
    }

    /**
     * Runs the picker RouteActivity opened: checks its limit, its files and their Glide thumbnails,
     * taps the given cells and apply, and hands the result back to the route.
     */
    private static List<String> pick(RouteActivity route, int max, List<File> listed, int... cells) {
        // Takes the picker request the route made, which carries the selection limit.
        ShadowActivity.IntentForResult request = shadowOf(route).getNextStartedActivityForResult();
        assertEquals(max, request.intent.getIntExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, 0));
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, request.intent).setup().get();
        // Thumbnails in the picker must be loaded through GlideEngine.
        assertTrue(MatisseActivity.imageEngine instanceof GlideEngine);
        ViewGroup root = picker.findViewById(android.R.id.content);
        // The grid is found by position in the picker's layout: the first child of the first child
        // of the content view.
        RecyclerView grid = (RecyclerView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // The grid fills asynchronously, so this waits until it holds one cell per expected file.
        TestMedia.await("the grid", 10, () -> grid.getChildCount() == listed.size());
        for (int cell : cells) grid.getChildAt(cell).performClick();
        // Only image lists wait for thumbnails, each until its image view holds a decoded bitmap.
        if (listed.get(0).getName().toLowerCase().endsWith("png")) {
            for (int i = 0; i < listed.size(); i++) {
                ImageView image = (ImageView) ((FrameLayout) grid.getChildAt(i)).getChildAt(0);
                TestMedia.await("thumbnail " + i, 10, () -> image.getDrawable() instanceof BitmapDrawable);
            }
        }
        picker.findViewById(com.zhihu.matisse.R.id.button_apply).performClick();
        assertTrue(picker.isFinishing());
        Intent data = shadowOf(picker).getResultIntent();
        // Passes the picker's result to the route, which then starts the target screen or
        // finishes.
        shadowOf(route).receiveResult(request.intent, shadowOf(picker).getResultCode(), data);
        List<String> chosen = data.getStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH);
        List<String> expected = new ArrayList<>();
        // The expected paths follow the tap order, not the grid order.
        for (int cell : cells) expected.add(listed.get(cell).getPath());
        assertEquals(expected, chosen);
        return chosen;
    }
}
