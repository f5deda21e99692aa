package io.dcloud.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.dcloud.AppTestBase;
import io.dcloud.feature.wechat.WechatManager;
import io.dcloud.feature.wechat.WechatPlguin;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InvoiceTest extends AppTestBase {
    /** The WeChat app's side of the SDK: it takes each request as a query. */
    public static class WechatProvider extends ContentProvider {
        static Uri uri;
        static String[] request;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            WechatProvider.uri = uri;
            request = selectionArgs;
            return new MatrixCursor(new String[] {"_id"});
        }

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

    @Test
    public void wechatInvoiceSendsTheCardRequest() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        wechat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        Robolectric.setupContentProvider(WechatProvider.class, "com.tencent.mm.sdk.comm.provider");

        call("WechatPlguin", "getInvoice", "[\"wxappid\",\"ticket\",\"cb\"]");

        assertNotNull(WechatManager.getInstance().getApi());
        assertEquals("cb", WechatManager.getInstance().getmCallbackId());
        assertEquals("/chooseCardFromWX", WechatProvider.uri.getPath());
        String[] r = WechatProvider.request;
        String[] values = {"ticket", "wxappid", r[4], r[5] + "test", "INVOICE"};
        Arrays.sort(values);
        assertEquals(WechatPlguin.shaEncode(String.join("", values)).toUpperCase(), r[3]);
        assertTrue(activity.webview.scripts.isEmpty());
    }
}
