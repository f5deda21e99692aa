/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): its launcher activity. At
 * start it sets the runtime's folders under <files>/apps/<app_id>/, shows the page in a webview and
 * makes one instance of each feature that assets/data/dcloud_properties.xml registers; exec is the
 * JS bridge through which the page calls a feature's action.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;

import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.BaseInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PandoraEntry extends Activity {
    public HostWebview webview;
    private final Map<String, StandardFeature> features = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appRoot = getFilesDir() + "/apps/" + getString(getResources().getIdentifier("app_id", "string", getPackageName())) + "/";
        BaseInfo.sDocumentFullPath = appRoot + "doc/";
        BaseInfo.sDownloadFullPath = appRoot + "downloads/";
        webview = new HostWebview(this, "file://" + appRoot + "www/index.html");
        try (InputStream in = getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    StandardFeature feature = (StandardFeature) Class.forName(parser.getAttributeValue(null, "value")).getConstructor().newInstance();
                    feature.init(this);
                    features.put(parser.getAttributeValue(null, "name"), feature);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("data/dcloud_properties.xml", e);
        }
    }

    /** A page's call: the feature's name, the action and the arguments as a JSON array's text. */
    public String exec(String feature, String action, String jsonArgs) throws Exception {
        JSONArray array = new JSONArray(jsonArgs);
        String[] args = new String[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.getString(i);
        }
        return features.get(feature).execute(webview, action, args);
    }
}
