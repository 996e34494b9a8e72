/*
 * Builds MainActivity under Robolectric with native graphics and lets the main looper run its
 * posted work. It then prints the application and screen classes and an indented tree of the
 * visible views that carry an id or text. Last, it draws the decor view into a PNG, at a path that
 * the start.png property can change.
 */
package mah.production.ve;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import mah.production.ve.ui.home.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command: Robolectric, as the host, makes the App from the manifest and opens the
 * launcher activity; this prints what the home screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets work posted during setup reach the views before they are printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("App: " + activity.getApplication().getClass().getName()
                + ", screen: " + activity.getClass().getName());
        printTree(root, "");
        // The bitmap takes the decor view's laid-out size, so the picture covers exactly what was
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The default path is relative to the working directory; getAbsoluteFile makes the printed
        // path usable from anywhere.
        File png = new File(System.getProperty("start.png", "target/home-screen.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen picture: " + png);
    }

    private static void printTree(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) return;
        // getResourceEntryName gives the short id name, such as action_bar for R.id.action_bar.
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither id nor text print nothing, but their children are still visited, two
        // spaces deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ");
        }
    }
}
