/*
 * Finds the installed apps that answer a mailto ACTION_SENDTO probe and builds launch intents
 * aimed at them. packages runs the probe, and any and targets build on its result. chooser and
 * withSelector wrap a send intent so that resolution is steered toward mail apps.
 */
package si.valrinia.POS_local.mail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds installed mail applications as the handlers of an {@code ACTION_SENDTO} intent with a
 * {@code mailto:} URI.
 */
public final class MailApps {
    private static final String MAILTO = "mailto:";

    private MailApps() {
    }

    /**
     * Any failure during the lookup counts as no mail app.
     */
    public static boolean any(Context context) {
        try {
            return !packages(context).isEmpty();
        } catch (Exception lookupFailed) {
            return false;
        }
    }

    /**
     * Copies of {@code intent} targeted at each mail application that can handle it, in
     * resolution order.
     */
    public static List<Intent> targets(Context context, Intent intent) {
        // A mailto handler may still refuse ACTION_SEND with this type, so each copy is kept only
        // if its package resolves it. On an exception, the copies found so far are returned.
        final List<Intent> reachable = new ArrayList<>();
        try {
            final PackageManager manager = context.getPackageManager();
            for (String target : packages(context)) {
                final Intent targeted = new Intent(intent).setPackage(target);
                if (manager.resolveActivity(targeted, 0) != null) reachable.add(targeted);
            }
        } catch (Exception targetIsDeviceDependent) {
            return reachable;
        }
        return reachable;
    }

    public static Set<String> packages(Context context) {
        // A package with several matching activities appears once, in the order the query returned
        // it.
        final Set<String> packages = new LinkedHashSet<>();
        final Intent probe = new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO));
        final List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(probe, 0);
        if (apps != null) {
            for (ResolveInfo app : apps) {
                if (app.activityInfo == null || app.activityInfo.packageName == null) continue;
                packages.add(app.activityInfo.packageName);
            }
        }
        return packages;
    }

    public static Intent chooser(List<Intent> targets, String title) {
        // The first target becomes the chooser's main intent and the rest become initial intents,
        // so targets must be non-empty; start calls this only with two or more.
        final List<Intent> others = targets.subList(1, targets.size());
        return Intent.createChooser(targets.get(0), title)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        others.toArray(new Parcelable[others.size()]))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static Intent withSelector(Intent intent) {
        final Intent launch = new Intent(intent);
        // The type is cleared, and the selector makes resolution look for mailto handlers, while
        // the delivered intent is still the send intent with its extras and grant.
        launch.setType(null);
        launch.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse(MAILTO)));
        return launch;
    }
}
