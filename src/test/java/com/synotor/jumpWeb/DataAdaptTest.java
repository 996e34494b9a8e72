/*
 * Checks under Robolectric that opening a screen runs an update check against a local UpdateServer
 * and starts JumpWebActivity once for each url the served record asks for. The jumps helper points
 * the jumpweb.update.url property at the server, builds the screen, waits for the AsyncTask queue
 * to drain and then collects the started intents. restoreUrl puts the property back after each
 * test. Codes other than 200, answers that do not parse and a missing server all open nothing, and
 * no thread may crash meanwhile.
 */
package com.synotor.jumpWeb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.synotor.update.UpdateServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import mah.production.ve.TestMedia;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataAdaptTest {
    /**
     * U and W go into every record as its update and wap urls, and the tests expect them back as
     * the "url" extras of the started intents.
     */
    private static final String U = "http://127.0.0.1/update", W = "http://127.0.0.1/wap";
    /**
     * Read once per test instance so restoreUrl can put back the value the run started with.
     */
    private final String defaultUrl = System.getProperty("jumpweb.update.url");
    /**
     * Synchronized because the default uncaught-exception handler can add to it from background
     * threads; jumps requires it to stay empty.
     */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    @After
    public void restoreUrl() {
        System.setProperty("jumpweb.update.url", defaultUrl);
    }

    /**
     * One JSON answer, encoded the way UpdateServer serves it; for example, record("200", "1",
     * "0") asks for the update page only.
     */
    private static String record(String code, String isUpdate, String isWap) {
        return UpdateServer.encode("{\"code\":\"" + code + "\",\"is_update\":\"" + isUpdate + "\",\"update_url\":\"" + U
                + "\",\"is_wap\":\"" + isWap + "\",\"wap_url\":\"" + W + "\"}");
    }

    /**
     * Serves the lines (none: the server is gone), opens the screen, waits for its update check and
     * returns the urls it opened.
     */
    private List<String> jumps(Class<? extends Activity> screen, String... lines) throws Exception {
        UpdateServer server = new UpdateServer(Arrays.asList(lines));
        System.setProperty("jumpweb.update.url", server.start());
        // With no lines, the server is stopped right after start has given its url, so the check
        // finds nothing behind that url.
        if (lines.length == 0) server.stop();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on any thread is recorded here instead of ending the run, and the old handler is
        // restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            Activity a = Robolectric.buildActivity(screen).setup().get();
            // AsyncTask runs its tasks one after another: when this one is done, so is DataAdapt's.
            boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... v) { return null; }
                protected void onPostExecute(Void v) { done[0] = true; }
            }.execute();
            TestMedia.await("update check", 20, () -> done[0]);
            List<String> urls = new ArrayList<>();
            // Each intent is inserted at the front, so the list holds the reverse of the order in
            // which getNextStartedActivity yields them.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                assertEquals(JumpWebActivity.class.getName(), i.getComponent().getClassName());
                urls.add(0, i.getStringExtra("url"));
            }
            // The check must not close the screen it runs from.
            assertFalse(a.isFinishing());
            assertEquals(List.of(), crashes);
            return urls;
        } finally {
            // The empty case already stopped its server above.
            if (lines.length > 0) server.stop();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void homeScreenOpensUpdatePages() throws Exception {
        Class<mah.production.ve.ui.home.MainActivity> home = mah.production.ve.ui.home.MainActivity.class;
        // is_update "1" opens update_url, is_wap "1" opens wap_url, and both together open U
        // before W.
        assertEquals(List.of(U), jumps(home, record("200", "1", "0")));
        assertEquals(List.of(W), jumps(home, record("200", "0", "1")));
        assertEquals(List.of(U, W), jumps(home, record("200", "1", "1")));
    }

    @Test
    public void badAnswersOpenNothing() throws Exception {
        Class<mah.production.ve.ui.home.MainActivity> home = mah.production.ve.ui.home.MainActivity.class;
        // A 500 code opens nothing even with both flags set, and the good record served after it
        // opens nothing in this run either.
        assertEquals(List.of(), jumps(home, record("500", "1", "1"), record("200", "1", "0")));
        assertEquals(List.of(), jumps(home, UpdateServer.encode("not json")));
        assertEquals(List.of(), jumps(home, "<html>error</html>"));
        assertEquals(List.of(), jumps(home));
    }

    @Test
    public void jumpWebMainOpensPageThatLoadsUrl() throws Exception {
        // The unqualified MainActivity is the one in this package; the second half checks that
        // JumpWebActivity loads its extra into the WebView that is the content frame's first
        // child.
        assertEquals(List.of(U), jumps(MainActivity.class, record("200", "1", "0")));
        JumpWebActivity web = Robolectric.buildActivity(JumpWebActivity.class, new Intent().putExtra("url", U)).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(U, shadowOf(view).getLastLoadedUrl());
    }
}
