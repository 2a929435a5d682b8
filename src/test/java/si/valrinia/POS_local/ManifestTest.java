/*
 * Checks two things the app needs from its packaged manifest. First, the package manager's list of
 * requested permissions must include all-files access. Second, a pull parse of AndroidManifest.xml
 * must find both mail intents declared inside a queries element. The parse walks the events in
 * order, tracks whether it is inside queries, and remembers the last action name it saw, so each
 * data element is paired with the action before it.
 */
package si.valrinia.POS_local;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a device grants only when the manifest asks: a view of the mail apps (package visibility,
 * target SDK 30 and later) for MailApps, and all-files access for fiscalisation's permission check.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void asksForTheMailAppsAndAllFilesAccess() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // requestedPermissions is only filled in when GET_PERMISSIONS is passed; without that flag
        // the array would not list the manifest's permissions.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE));

        List<String> queried = new ArrayList<>();
        XmlResourceParser xml = app.getAssets().openXmlResourceParser("AndroidManifest.xml");
        boolean inQueries = false;
        String action = null;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            // The end of queries is handled before the START_TAG filter, because the continue on
            // the next line would otherwise skip every END_TAG and inQueries would never clear.
            if (event == XmlPullParser.END_TAG && xml.getName().equals("queries")) inQueries = false;
            if (event != XmlPullParser.START_TAG) continue;
            if (xml.getName().equals("queries")) inQueries = true;
            if (inQueries && xml.getName().equals("action")) action = xml.getAttributeValue(ANDROID, "name");
            // Each entry is "action scheme mimeType", and an absent attribute prints as null. An
            // element with only a mailto scheme under SENDTO therefore gives
            // "android.intent.action.SENDTO mailto null".
            if (inQueries && xml.getName().equals("data"))
                queried.add(action + " " + xml.getAttributeValue(ANDROID, "scheme") + " " + xml.getAttributeValue(ANDROID, "mimeType"));
        }
        // containsAll lets the manifest declare more queries than these two, and the list is
        // passed as the message so a failure shows what was actually found.
        assertTrue(queried.toString(), queried.containsAll(Arrays.asList(
                Intent.ACTION_SENDTO + " mailto null", Intent.ACTION_SEND + " null */*")));
    }
}
