/*
 * Owns the three entry layouts of EntryActivity. show swaps the content view to the requested page
 * and builds that page's controller with the shared callbacks. Only the shown page's field is left
 * non-null, so the activity can tell which page is up. startingPage picks the login page once
 * provisioning is both activated and chosen, and the configuration page otherwise. Each show also
 * writes the build version into the layout's version label if it has one.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.Provisioning;

public class EntryActivityGui {

    /**
     * Actions the page controllers forward; EntryActivity implements them.
     */
    public interface Callbacks {
        void onZacni();
        void onPreskociKonfiguracijo();

        void onPrenesiPodatke();
        void onMojBirobox();

        void onVstop();

        void onGoToImport();
        void onBackToConfiguration();
    }

    private final EntryActivity activity;
    private final Callbacks callbacks;

    ConfigurationPage configuration;
    ImportPage importPage;
    OperatorLoginPage login;

    public EntryActivityGui(EntryActivity activity, Callbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
    }

    public static EntryPage startingPage() {
        return Provisioning.isActivated() && Provisioning.isChosen() ? EntryPage.LOGIN : EntryPage.CONFIGURATION;
    }

    public void show(EntryPage page) {
        // Clearing all three first leaves only the new page's field set; the activity's handlers
        // return early when theirs is null.
        configuration = null; importPage = null; login = null;

        switch (page) {
            case CONFIGURATION:
                activity.setContentView(R.layout.activity_configuration);
                configuration = new ConfigurationPage(activity, callbacks);
                break;
            case IMPORT:
                activity.setContentView(R.layout.activity_import);
                importPage = new ImportPage(activity, callbacks);
                break;
            // LOGIN is handled here as the default case.
            default:
                activity.setContentView(R.layout.activity_operator_login);
                login = new OperatorLoginPage(activity, callbacks);
                break;
        }
        showVersion();
    }

    private static final String NAVODILA_URL
            = "https://www.vendor.example/media/navodila-prirocniki/Navodila%20za%20uporabo%20dav%C4%8Dne%20blagajne%20Taxphone.pdf";

    /**
     * Opens the manual address in whichever app handles a view intent for it.
     */
    static void openNavodila(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(NAVODILA_URL));
        activity.startActivity(intent);
    }

    private void showVersion() {
        TextView versionInfo = activity.findViewById(R.id.version_info);
        // A layout without the label is skipped.
        if (versionInfo != null)
            versionInfo.setText("Version: " + BuildConfig.VERSION_NAME);
    }
}
