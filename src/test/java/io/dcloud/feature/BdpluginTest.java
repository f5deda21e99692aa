/*
 * Drives the Bdplugin bridge with hand-made location fixes: fix passes a BDLocation to
 * LocationClient.receiveFix and idles the main looper so any callback script lands, and
 * lastMessage reads that callback's message back as JSON. getJWD is checked for calling back once,
 * on the first good fix, and for giving up after three failed fixes. isFakeSignValidate is checked
 * for gathering a set number of fixes and judging them by mock probability and by spread.
 */
package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import io.dcloud.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class BdpluginTest extends AppTestBase {
    private void fix(int locType, double latitude, double longitude, int mockGpsProbability) {
        // The constructor takes locType, latitude, longitude and mockGpsProbability in that order.
        LocationClient.receiveFix(new BDLocation(locType, latitude, longitude, mockGpsProbability));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The JSON text that the last callback carries as its message. */
    private JSONObject lastMessage() throws Exception {
        String script = lastScript();
        // For an ok callback the message sits between ",1," and the last comma before keep;
        // wrapping it as {"m":...} and reading m as a string undoes its quoting.
        return new JSONObject(new JSONObject("{\"m\":" + script.substring(script.indexOf(",1,") + 3, script.lastIndexOf(',')) + "}").getString("m"));
    }

    @Test
    public void getJwdCallsBackTheFirstGoodFix() throws Exception {
        call("Bdplugin", "getJWD", "[\"cb\"]");
        // Type 62 yields no script here; the first 61 fix is reported, and the second adds nothing
        // because the callback has already fired.
        fix(62, 0, 0, 0);
        assertTrue(activity.webview.scripts.isEmpty());
        fix(61, 30.5, 114.25, 0);
        fix(61, 31, 115, 0);
        assertEquals(1, activity.webview.scripts.size());
        JSONObject location = lastMessage();
        assertEquals(61, location.getInt("locType"));
        assertEquals(30.5, location.getDouble("latitude"), 0);
        assertEquals(114.25, location.getDouble("longitude"), 0);
    }

    @Test
    public void getJwdGivesUpAtTheThirdFailedFix() throws Exception {
        call("Bdplugin", "getJWD", "[\"cb\"]");
        fix(62, 0, 0, 0);
        fix(67, 0, 0, 0);
        assertTrue(activity.webview.scripts.isEmpty());
        // The third failure in a row (62, 67, then 167) brings the err callback; a good fix after
        // that is ignored, so there is still one script.
        fix(167, 0, 0, 0);
        assertEquals("定位失败，1、是否设置允许应用定位权限，2、是否打开GPS定位", lastMessage().getString("err"));
        fix(61, 30.5, 114.25, 0);
        assertEquals(1, activity.webview.scripts.size());
    }

    @Test
    public void fakeCheckPassesSteadyRealFixes() throws Exception {
        // The first number is how many fixes are gathered: three here and two in the later spread
        // case, with 0.01 as the allowed spread.
        call("Bdplugin", "isFakeSignValidate", "[\"cb\",3,2,0.01]");
        fix(61, 30.5, 114.25, 0);
        // A mock probability of 1 still counts as normal in the message.
        fix(61, 30.501, 114.251, 1);
        assertTrue(activity.webview.scripts.isEmpty());
        fix(61, 30.502, 114.252, 0);
        JSONObject result = lastMessage();
        assertFalse(result.getBoolean("isDoFake"));
        assertEquals(30.502, result.getJSONObject("location").getDouble("latitude"), 0);
        // Each fix is listed as longitude,latitude after a label, in arrival order, and the
        // reported location is the last fix.
        assertEquals("正常：114.25,30.5;正常：114.251,30.501;正常：114.252,30.502;", result.getString("message"));
    }

    @Test
    public void fakeCheckFindsMockFixesAndSpread() throws Exception {
        call("Bdplugin", "isFakeSignValidate", "[\"cb\",3,2,0.01]");
        fix(61, 30.5, 114.25, 3);
        fix(61, 30.5, 114.25, 0);
        // The last fix, with probability 2, is the one returned in location.
        fix(61, 30.5, 114.25, 2);
        JSONObject mocked = lastMessage();
        assertTrue(mocked.getBoolean("isDoFake"));
        assertEquals(2, mocked.getJSONObject("location").getInt("mockGpsProbability"));

        call("Bdplugin", "isFakeSignValidate", "[\"cb\",2,2,0.01]");
        fix(61, 30.5, 114.25, 0);
        // 114.25 and 114.3 are 0.05 apart, over the 0.01 given, so the two-fix run is flagged with
        // this remark.
        fix(61, 30.5, 114.3, 0);
        JSONObject spread = lastMessage();
        assertTrue(spread.getBoolean("isDoFake"));
        assertEquals("检测到位置波动较大，请不要车辆运行中打卡！", spread.getString("remark"));
    }

    @Test
    public void fakeCheckWithTooManyFailedFixesCallsBackErr() throws Exception {
        call("Bdplugin", "isFakeSignValidate", "[\"cb\",3,1,0.01]");
        fix(62, 0, 0, 0);
        fix(167, 0, 0, 0);
        // After two failed fixes the err callback replaces the verdict, so no isDoFake key is
        // present.
        fix(61, 30.5, 114.25, 0);
        JSONObject result = lastMessage();
        assertTrue(result.has("err"));
        assertFalse(result.has("isDoFake"));
    }
}
