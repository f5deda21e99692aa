/*
 * Checks what starting DTXYActivity does: it hands itself to WechatManager and serves the bridge,
 * it writes push extras to offline_push_msg.json under its files directory, and its push service
 * is declared and can be created.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import io.dcloud.feature.push.DTXYPushService;
import io.dcloud.feature.wechat.WechatManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DTXYActivityTest extends AppTestBase {
    private File pushFile() {
        // The file that a launch with title, content and payload extras leaves behind.
        return new File(activity.getFilesDir(), "apps/YOUR_APP_ID/www/offline_push_msg.json");
    }

    private Intent push(String title, String content, String payload) {
        return new Intent().putExtra("title", title).putExtra("content", content).putExtra("payload", payload);
    }

    @Test
    public void startHandsWechatTheContextAndServesTheBridge() throws Exception {
        assertSame(activity, WechatManager.getInstance().getCon());
        // The bridge returns the key as a JS string value, hence the quotes.
        assertEquals("\"YOUR_SM2_PUBLIC_KEY\"", call("EncryptionPlugin", "getSm2PubKey", "[]"));
    }

    @Test
    public void offlinePushKeepsOnlyTheLatestMessage() throws Exception {
        launch(push("t1", "c1", "p1"));
        // The second launch overwrites the first, so only t2, c2 and p2 are left.
        launch(push("t2", "c2", "p2"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(pushFile().toPath())));
        assertEquals("t2", saved.getString("title"));
        assertEquals("c2", saved.getString("content"));
        assertEquals("p2", saved.getString("payload"));
        assertTrue(saved.getLong("time") > 0);
    }

    @Test
    public void offlinePushWithAMissingOrEmptyExtraWritesNothing() {
        // A null payload or an empty content each stop the write, so the file never appears.
        launch(push("t", "c", null));
        launch(push("t", "", "p"));
        assertFalse(pushFile().exists());
    }

    @Test
    public void pushServiceIsDeclaredAndRuns() throws Exception {
        // getServiceInfo throws NameNotFoundException if the manifest lacks the service, which
        // fails the test.
        app.getPackageManager().getServiceInfo(new ComponentName(app, DTXYPushService.class), 0);
        assertTrue(Robolectric.buildService(DTXYPushService.class).create().get() instanceof DTXYPushService);
    }
}
