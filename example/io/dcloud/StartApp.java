package io.dcloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches DTXYActivity under Robolectric and sends the page's bridge calls to the
 * registered features, printing each return value and each JS callback. System properties:
 * extras "title=..;content=..;payload=.." (push extras), uri (a return URI such as
 * "exampleapp://platformapi/startapp?packageId=1&encryptedUid=2"), and calls, separated by ";;",
 * each "Feature action [json arguments]".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DTXYActivity.class);
        for (String extra : System.getProperty("extras", "").split(";")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        if (!System.getProperty("uri", "").isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("uri")));
        }
        DTXYActivity activity = Robolectric.buildActivity(DTXYActivity.class, intent).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString() + ", files in " + activity.getFilesDir());
        int printed = 0;
        for (String call : System.getProperty("calls", "").split(";;")) {
            String[] parts = call.trim().split(" ", 3);
            if (parts.length < 2) {
                continue;
            }
            System.out.println(call.trim() + " returned " + activity.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]"));
            for (int wait = 0; wait < 30 && activity.webview.scripts.size() == printed; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (; printed < activity.webview.scripts.size(); printed++) {
                System.out.println("  evalJS " + activity.webview.scripts.get(printed));
            }
        }
    }
}
