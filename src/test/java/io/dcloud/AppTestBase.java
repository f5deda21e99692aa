/*
 * Each test gets a fresh app and a DTXYActivity launched with an empty intent. The test drives the
 * page's bridge through call and reads the scripts the activity evaluated back from
 * activity.webview.scripts. callback builds the exact evalJS text a test expects, and awaitScripts
 * pumps the main looper for work that lands later. AppProvider lets a test stand in for another
 * app's provider by writing only query or openFile.
 */
package io.dcloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.dcloud.common.util.JSUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does and makes the page's bridge calls. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected DTXYActivity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // launch never reassigns this field, so call and lastScript keep using this first
        // activity.
        activity = launch(new Intent());
    }

    protected DTXYActivity launch(Intent intent) {
        // setClass points any intent, with its extras, action and data, at DTXYActivity, and setup
        // takes it through create, start and resume.
        return Robolectric.buildActivity(DTXYActivity.class, intent.setClass(app, DTXYActivity.class)).setup().get();
    }

    protected String call(String feature, String action, String jsonArgs) throws Exception {
        return activity.exec(feature, action, jsonArgs);
    }

    /** The evalJS text of a callback that carries a string. */
    protected static String callback(String id, boolean ok, String message, boolean keep) {
        // Both strings go through JSONObject.quote, so quotes in a message come out escaped, and
        // keep is printed as true or false.
        return "bridge.callback(" + JSONObject.quote(id) + "," + (ok ? JSUtil.OK : JSUtil.ERROR) + "," + JSONObject.quote(message) + "," + keep + ");";
    }

    /** Runs the main looper until the page has count scripts, for five seconds at most. */
    protected void awaitScripts(int count) throws InterruptedException {
        // Each round idles, sleeps 100 ms, then checks the count again, so 50 rounds give the five
        // seconds.
        for (int i = 0; i < 50 && activity.webview.scripts.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The failure message is the list of scripts seen, so a timeout shows what did arrive.
        assertTrue(activity.webview.scripts.toString(), activity.webview.scripts.size() >= count);
    }

    /** Another app's content provider: only query and openFile are its own. */
    public abstract static class AppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    protected String lastScript() {
        // Throws IndexOutOfBoundsException when no script has been evaluated yet.
        return activity.webview.scripts.get(activity.webview.scripts.size() - 1);
    }
}
