/*
 * Checks the two invoice flows end to end. The Alipay flow opens a page in an app that handles
 * alipays links, and it calls back when DTXYActivity is reopened with the return URI. The WeChat
 * flow sends a card request that the WeChat SDK delivers as a provider query, and it calls back
 * when WXEntryActivity gets the response. The package manager is stocked by hand so each partner
 * app looks installed; without that, each flow calls back its not-installed error.
 */
package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.velratra.mobile.dtyd.wxapi.WXEntryActivity;

import io.dcloud.AppTestBase;
import io.dcloud.DTXYActivity;
import io.dcloud.feature.wechat.WechatManager;
import io.dcloud.feature.wechat.WechatPlguin;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InvoiceTest extends AppTestBase {
    /** The WeChat app's side of the SDK: it takes each request as a query. */
    public static class WechatProvider extends AppProvider {
        /**
         * Static so the test can read them even though Robolectric creates the provider; each
         * query overwrites both.
         */
        static Uri uri;
        static String[] request;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            WechatProvider.uri = uri;
            // selectionArgs carries the request's fields by position: the test reads the signature
            // at index 3 and two further values at 4 and 5.
            request = selectionArgs;
            return new MatrixCursor(new String[] {"_id"});
        }
    }

    @Test
    public void alipayInvoiceOpensAlipayAndTheReturnCallsBack() throws Exception {
        ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "AlipayPage");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        // Registering the activity together with its filter is what makes an alipays link resolve,
        // so the plugin treats the app as installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alipay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alipay, filter);

        call("AlipayPlugin", "getInvoice", "[\"code\",\"key\",\"token\",\"serial\",\"cb\"]");
        // getNextStartedActivity gives the intent the plugin started; only the prefix and suffix
        // of its URI are checked, and the suffix shows the page parameters URL-encoded, with = as
        // %3D and & as %26.
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("alipays://platformapi/startapp?appId="));
        assertTrue(page, page.endsWith("&page=pages/package-detail/index?isv_app_code%3Dcode%26isv_token%3Dtoken%26isv_serial_no%3Dserial%26options%3DINVOICE"));

        // resolveActivity confirms the manifest routes this return URI to DTXYActivity before it
        // is launched.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://platformapi/startapp?packageId=p1&encryptedUid=u1"));
        assertEquals(DTXYActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        launch(back);
        // packageId and encryptedUid come back as package_id and encrypted_uid in a JSON object,
        // not as a quoted string.
        assertEquals("bridge.callback(\"cb\",1,{\"package_id\":\"p1\",\"encrypted_uid\":\"u1\"},false);", lastScript());
    }

    @Test
    public void invoicesWithoutTheirAppCallBackAnError() throws Exception {
        // Nothing is installed in this test, so both flows report not installed, in call order.
        call("AlipayPlugin", "getInvoice", "[\"code\",\"key\",\"token\",\"serial\",\"cb1\"]");
        call("WechatPlguin", "getInvoice", "[\"wxappid\",\"ticket\",\"cb2\"]");
        assertEquals(Arrays.asList(callback("cb1", false, "未安装支付宝", false), callback("cb2", false, "未安装微信", false)), activity.webview.scripts);
    }

    @Test
    public void wechatInvoiceSendsTheCardRequestAndTheResponseCallsBack() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Reads the SDK's private WX_APP_SIGNATURE by reflection, so the installed package carries
        // the signature the SDK expects.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // WechatProvider is registered under the authority the SDK queries, so it records each
        // request.
        Robolectric.setupContentProvider(WechatProvider.class, "com.tencent.mm.sdk.comm.provider");

        // An empty app id gives the error callback at once.
        call("WechatPlguin", "getInvoice", "[\"\",\"ticket\",\"cb0\"]");
        assertEquals(callback("cb0", false, "获取微信发票信息出错", false), lastScript());
        // Cleared so the isEmpty check below sees only what the second call produced.
        activity.webview.scripts.clear();
        call("WechatPlguin", "getInvoice", "[\"wxappid\",\"ticket\",\"cb\"]");

        assertNotNull(WechatManager.getInstance().getApi());
        assertEquals("cb", WechatManager.getInstance().getmCallbackId());
        assertEquals("/chooseCardFromWX", WechatProvider.uri.getPath());
        String[] r = WechatProvider.request;
        // The expected signature is the five values sorted, joined with no separator, hashed with
        // shaEncode and upper-cased, and it must match index 3 of the request.
        String[] values = {"ticket", "wxappid", r[4], r[5], "INVOICE"};
        Arrays.sort(values);
        assertEquals(WechatPlguin.shaEncode(String.join("", values)).toUpperCase(), r[3]);
        // No callback yet: the reply only arrives through WXEntryActivity.
        assertTrue(activity.webview.scripts.isEmpty());

        // WechatManager still holds cb as its callback id, so a fresh WXEntryActivity can answer
        // it.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.cardItemList = "[{\"card_id\":\"c1\",\"encrypt_code\":\"e1\"}]";
        entry.onResp(resp);
        // cardItemList is passed through as a JSON array, and the entry activity finishes itself.
        assertEquals("bridge.callback(\"cb\",1,[{\"card_id\":\"c1\",\"encrypt_code\":\"e1\"}],false);", lastScript());
        assertTrue(entry.isFinishing());

        ChooseCardFromWXCardPackage.Resp cancelled = new ChooseCardFromWXCardPackage.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A user cancel gives the same error message as the empty app id case.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(cancelled);
        assertEquals(callback("cb", false, "获取微信发票信息出错", false), lastScript());
    }
}
