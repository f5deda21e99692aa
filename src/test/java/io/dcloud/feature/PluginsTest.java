/*
 * Covers the smaller bridge features: BadgePlugin's broadcast to the launcher, EncryptionPlugin's
 * key getters, CustomPlugin's sync and delayed calls, and FileOperationPlugin's append, read and
 * delete under a root folder. Results come back either as the return value of call, written as a
 * JS value, or as callback scripts in activity.webview.scripts, in the order the calls made them.
 */
package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import io.dcloud.AppTestBase;
import io.dcloud.feature.badge.BadgeUtils;
import io.dcloud.feature.encryption.EncryptionKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class PluginsTest extends AppTestBase {
    @Test
    public void badgeAsksTheLauncherForTheCount() throws Exception {
        // A receiver for ACTION_BADGE_COUNT_UPDATE makes queryBroadcastReceivers non-empty, so
        // BadgeUtils.setCount sends the broadcast instead of returning false.
        ComponentName launcher = new ComponentName("launcher", "BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BadgeUtils.ACTION_BADGE_COUNT_UPDATE));

        // The count arrives as the string "5", and the extra read back is the int 5.
        call("BadgePlugin", "setBadge", "[\"5\",\"pkg\",\"pkg.Main\",\"cb\"]");

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(5, sent.getIntExtra("badge_count", 0));
        assertEquals("pkg", sent.getStringExtra("badge_count_package_name"));
        assertEquals("pkg.Main", sent.getStringExtra("badge_count_class_name"));
        assertEquals(callback("cb", true, "角标设置成功", false), lastScript());
    }

    @Test
    public void badgeFailsForNoNumberOrNoLauncher() throws Exception {
        // "five" is no number, and "5" fails because no launcher receiver was added; each gets the
        // failure callback, and neither sends a broadcast.
        call("BadgePlugin", "setBadge", "[\"five\",\"pkg\",\"pkg.Main\",\"cb1\"]");
        call("BadgePlugin", "setBadge", "[\"5\",\"pkg\",\"pkg.Main\",\"cb2\"]");
        assertEquals(Arrays.asList(callback("cb1", false, "角标设置失败", false), callback("cb2", false, "角标设置失败", false)), activity.webview.scripts);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void keysAreReturnedAsJsValues() throws Exception {
        assertEquals("\"YOUR_SM2_PUBLIC_KEY\"", call("EncryptionPlugin", "getSm2PubKey", "[]"));
        assertEquals("\"YOUR_RSA_PUBLIC_KEY\"", call("EncryptionPlugin", "getRsaPubKey", "[]"));
        assertEquals("\"" + EncryptionKey.sPriK + "\"", call("EncryptionPlugin", "getSm2PriKey", "[]"));
        assertEquals("\"" + EncryptionKey.rPriK + "\"", call("EncryptionPlugin", "getRsaPriKey", "[]"));
        assertEquals("\"" + EncryptionKey.scanRPrik + "\"", call("EncryptionPlugin", "getScanRsaPriKey", "[]"));
    }

    @Test
    public void customRunsJsAndCallsBackAfterThreeSeconds() throws Exception {
        // The sync call also evaluates an alert script, which is the page's latest script right
        // after it.
        assertEquals("\"reply from custom plugin\"", call("CustomPlugin", "testFunctionSync", "[]"));
        assertEquals("(function(){alert('webview.evalJS')})();", lastScript());
        long start = System.currentTimeMillis();
        call("CustomPlugin", "testFunctionAsync", "[\"cb\"]");
        // The async call holds the caller for at least 3000 ms, and its callback is already there
        // when it returns.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(callback("cb", true, "after 3 seconds,the function return", false), lastScript());
    }

    @Test
    public void filesAppendReadAndDelete() throws Exception {
        // JSONArray quotes and escapes the path; cutting off the brackets leaves one quoted JSON
        // string to splice into each argument list.
        String root = new JSONArray().put(app.getFilesDir() + "/data/").toString();
        root = root.substring(1, root.length() - 1);
        // The second write to sub/a.json is appended to the first, so the file ends up holding
        // {"a":1}, and sub is created on the way.
        call("FileOperationPlugin", "writeFileData", "[" + root + ",\"sub/a.json\",\"{\\\"a\\\":\",\"w1\"]");
        call("FileOperationPlugin", "writeFileData", "[" + root + ",\"sub/a.json\",\"1}\",\"w2\"]");
        call("FileOperationPlugin", "writeFileData", "[" + root + ",\"b.txt\",\"x/y\",\"w3\"]");
        // Counting this process's open descriptors in /proc/self/fd before and after the reads
        // checks that each read closes its file; this only works on Linux.
        int openFiles = new File("/proc/self/fd").list().length;
        call("FileOperationPlugin", "readFileData", "[" + root + ",\"sub/a.json\",\"r1\"]");
        call("FileOperationPlugin", "readFileData", "[" + root + ",\"b.txt\",\"r2\"]");
        // A missing file reads as an empty string with ok status, not as an error.
        call("FileOperationPlugin", "readFileData", "[" + root + ",\"none.json\",\"r3\"]");
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
        assertEquals("{\"a\":1}", new String(Files.readAllBytes(new File(app.getFilesDir(), "data/sub/a.json").toPath())));
        List<String> scripts = activity.webview.scripts;
        assertEquals(callback("w1", true, "", false), scripts.get(0));
        // Scripts 0 to 2 are the write callbacks and 3 to 5 the reads; callback quotes the read
        // text again, hence the escaped quotes.
        assertEquals(callback("r1", true, "{\\\"a\\\":1}", false), scripts.get(3));
        assertEquals(callback("r2", true, "x/y", false), scripts.get(4));
        assertEquals(callback("r3", true, "", false), scripts.get(5));

        call("FileOperationPlugin", "deleteFile", "[" + root + ",\"b.txt\",\"d1\"]");
        assertFalse(new File(app.getFilesDir(), "data/b.txt").exists());
        assertTrue(new File(app.getFilesDir(), "data/sub/a.json").exists());
        // An empty name deletes the root folder itself, with everything under it.
        call("FileOperationPlugin", "deleteFile", "[" + root + ",\"\",\"d2\"]");
        assertFalse(new File(app.getFilesDir(), "data").exists());
        assertEquals(callback("d2", true, "delete success", false), lastScript());
    }
}
