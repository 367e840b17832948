// Stand-in for Apache Cordova's Config: reads the app's res/xml/config.xml for the start page
// (<content src>) and the plugins (<feature name> with <param name="android-package">).
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
    private static String launchUrl = "file:///android_asset/www/index.html";
    private static final Map<String, String> pluginClasses = new LinkedHashMap<>();

    public static synchronized void init(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        // Cordova logs a missing config.xml as an error; this stub returns silently and keeps the
        // default start page.
        if (id == 0) {
            return;
        }
        pluginClasses.clear();
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (xml.getName()) {
                    case "content":
                        String src = xml.getAttributeValue(null, "src");
                        launchUrl = src.contains("://") ? src : "file:///android_asset/www/" + src;
                        break;
                    case "feature":
                        service = xml.getAttributeValue(null, "name");
                        break;
                    case "param":
                        if ("android-package".equals(xml.getAttributeValue(null, "name")) && service != null) {
                            pluginClasses.put(service, xml.getAttributeValue(null, "value"));
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Cordova's parser prints read errors and carries on; this stub throws instead.
            throw new IllegalStateException("config.xml can't be read", e);
        }
    }

    public static synchronized String getStartUrl() {
        return launchUrl;
    }

    static synchronized Map<String, String> getPluginClasses() {
        return new LinkedHashMap<>(pluginClasses);
    }
}
