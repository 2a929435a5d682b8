/*
 * Drives the entry screens of the till. Once the Bluetooth permission handler reports a grant, it
 * builds the shared FetchAndStoreSifrant, the transition and the GUI, then shows the starting
 * page. The GUI calls back into the Callbacks methods: onZacni or onPreskociKonfiguracijo store a
 * credential and reach runImport through onActivated, and the import flow ends in
 * onImportCompleted, which shows the login page. onVstop checks the operator, loads the article
 * and customer lists on a worker thread, then enters the till on the UI thread. goToOrders starts
 * a background export of unexported archived orders before moving to the order list.
 */
package si.valrinia.POS_local.entry;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Callable;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.MojBirobox;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationService;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.ServiceMode;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.OperatorRecord;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.kiosk.KioskImageStore;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.exporting.racun.RacunExporter;
import si.valrinia.POS_local.update.UpdateFlow;

public class EntryActivity extends AppCompatActivity implements EntryActivityGui.Callbacks {

    static final String TAG = "LoginActivity_M";

    private BluetoothPermissionHandler bluetoothPermissionHandler;
    private EntryActivityGui gui;
    /**
     * Set from the configuration page by onZacni or onPreskociKonfiguracijo and null until then;
     * while it is null or empty, credentialForImport uses the persisted API key instead.
     */
    private String dataAccessCredential;

    /**
     * Static, and created only in the permission-granted callback; onVstop loads operators and
     * lists through it, and the reimporting flow gets this same instance.
     */
    public static FetchAndStoreSifrant fetchAndStoreSifrant;
    public OrderListActivityTransition transition;

    ReimportingFlowBuilder dataReimportingFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup waits for the grant: gui, transition and dataReimportingFlow stay null until
        // onPermissionGranted runs, and every callback method relies on them.
        bluetoothPermissionHandler = new BluetoothPermissionHandler(this, new BluetoothPermissionHandler.PermissionRequestResult() {
            @Override public void onPermissionGranted() {
                fetchAndStoreSifrant = new FetchAndStoreSifrant();
                transition = new OrderListActivityTransition(EntryActivity.this);

                gui = new EntryActivityGui(EntryActivity.this, EntryActivity.this);
                gui.show(EntryActivityGui.startingPage());

                // The flow shares the same list loader and transition, and calls onImportCompleted
                // when it finishes.
                dataReimportingFlow = new ReimportingFlowBuilder(EntryActivity.this, fetchAndStoreSifrant, () -> onImportCompleted(), transition);
                UpdateFlow.checkOnLogin(EntryActivity.this);
            }

            @Override public void onPermissionDenied() { }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on so the handler can act on the user's answer.
        bluetoothPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any progress indicator still open, for example when returning from another
        // activity; each close is tried on its own with failures ignored, so one failing does not
        // skip the other.
        try {
            ApplicationStatusDisplayer.progressCloseOnUiThread(EntryActivity.this);
        } catch (Exception e) { }
        try {
            ApplicationStatusDisplayer.progressClose();
        } catch (Exception e) { }
    }

    private void startDeferredExportFromArchives() {
        // Nothing is exported when there is no data accessor or when provisioning keeps data on
        // the device.
        if (DataAccessorSingleton.getInstance() == null || Provisioning.keepsDataOnDevice())
            return;

        // Runs off the UI thread and walks each business year and each unexported order within it.
        new Thread(() -> {
            try {
                OrderStore store = OrderStore.Factory.getStore(getApplicationContext());
                for (int year : store.getBusinessYears()) {
                    for (OrderViewModel archiveOrder : store.getUnexportedOrders(year)) {
                        try {
                            // An order whose document type is exactly "dobavnica" is exported with
                            // the flag true, any other type with false.
                            RacunExporter racunExporter = new RacunExporter(
                                    EntryActivity.this,
                                    DataAccessorSingleton.getInstance(),
                                    "dobavnica".equals(archiveOrder.getDocumentType()));

                            racunExporter.Export(archiveOrder);

                            // The order is marked exported only after Export returns without
                            // throwing; a failing order stays unexported, the loop goes on, and a
                            // later call tries it again.
                            archiveOrder.setExported(true);
                            store.markExported(archiveOrder.getId());
                        } catch (Exception ignored) { }
                    }
                }
            } catch (Exception ignored) { }
        }).start();
    }

    /**
     * Start action of the configuration page: validates the page, then either imports everything
     * at once or activates first.
     */
    @Override
    public void onZacni() {
        ConfigurationPage cp = gui.configuration;
        // The page object exists only while the configuration layout is shown, because gui.show
        // clears it for the other pages.
        if (cp == null) return;

        if (!cp.isFilled()) {
            showSnackbar("Vnesite davčno številko in geslo");
            return;
        }
        if (!cp.isModeChosen()) {
            showSnackbar("Izberite način uporabe");
            return;
        }

        dataAccessCredential = cp.credential();
        boolean imports = cp.importsFromValrinia();

        // When provisioning is not asked on this device, activation is skipped and every
        // provisioned item is imported at once with the entered credential.
        if (!Provisioning.isAskedHere()) {
            runImport(EnumSet.allOf(ProvisionedItem.class));
            return;
        }

        ApplicationStatusDisplayer.prosimoPocakajte(this, "Preverjam");
        // The callback given to Activation leads to onActivated, which closes the progress
        // indicator opened above.
        new Activation(this).go(dataAccessCredential, () -> onActivated(imports));
    }

    /**
     * Runs the same checks as onZacni but skips activation: it persists the credential as the API
     * key, grants the licence grace, opens a session with it and shows the grace expiry date
     * before continuing as after activation.
     */
    @Override
    public void onPreskociKonfiguracijo() {
        ConfigurationPage cp = gui.configuration;
        if (cp == null) return;

        if (!cp.isFilled()) {
            showSnackbar("Vnesite davčno številko in geslo");
            return;
        }
        if (!cp.isModeChosen()) {
            showSnackbar("Izberite način uporabe");
            return;
        }

        dataAccessCredential = cp.credential();
        boolean imports = cp.importsFromValrinia();

        GPersistentApiKey.Set(dataAccessCredential);
        ServiceLicenceGrace.grant();
        SessionAccessor.open(dataAccessCredential);
        Toast.makeText(this, "Licenca preskočena do " + ServiceLicenceGrace.expiryDate(), Toast.LENGTH_LONG).show();

        onActivated(imports);
    }

    /**
     * With imports chosen, every provisioned item is imported; otherwise the user is prompted
     * first, and the prompt's callback starts an import with an empty item set.
     */
    private void onActivated(boolean imports) {
        ApplicationStatusDisplayer.progressClose();
        if (imports)
            runImport(EnumSet.allOf(ProvisionedItem.class));
        else
            new ImportedDataPrompt(this).ask(() -> runImport(EnumSet.noneOf(ProvisionedItem.class)));
    }

    @Override
    public void onPrenesiPodatke() {
        runImport(EnumSet.allOf(ProvisionedItem.class));
    }

    /**
     * With no usable credential, the user is sent back to the configuration page instead of
     * starting the flow; an empty item set still goes through the flow.
     */
    private void runImport(Set<ProvisionedItem> items) {
        String credential = credentialForImport();
        if (credential.isEmpty()) {
            showSnackbar("Vnesite davčno številko in geslo");
            gui.show(EntryPage.CONFIGURATION);
            return;
        }
        ApplicationStatusDisplayer.prosimoPocakajte(this, "Nalagam");
        dataReimportingFlow.go(credential, items, Provisioning.isChosen());
    }

    private String credentialForImport() {
        // After the configuration page sets dataAccessCredential, that value wins; on a later
        // launch it is null, so the persisted API key is used.
        return dataAccessCredential != null && !dataAccessCredential.isEmpty() ? dataAccessCredential : GPersistentApiKey.Get();
    }

    private void onImportCompleted() {
        gui.show(EntryPage.LOGIN);
    }

    /**
     * Gives the started activity the same credential an import would use, as the "credential"
     * extra; with none, the user only sees a message.
     */
    @Override
    public void onMojBirobox() {
        String credential = credentialForImport();
        if (credential.isEmpty()) {
            showSnackbar("Vpis ni uspel.");
            return;
        }
        Intent mojBirobox = new Intent(this, MojBirobox.class);
        mojBirobox.putExtra("credential", credential);
        startActivity(mojBirobox);
    }

    /**
     * Login handler. Operators are reloaded from the cached list, or set to an empty list if that
     * throws, in which case validateUserCredentials can match only operators in the local
     * database.
     */
    @Override
    public void onVstop() {
        OperatorLoginPage tp = gui.login;
        if (tp == null) return;

        try {
            fetchAndStoreSifrant.setupValriniaOperaters();
        } catch (Exception e) {
            fetchAndStoreSifrant.valriniaOperaters = new ArrayList<>();
        }
        try {
            // Any exception from validation counts as a failed login: it is logged, a message is
            // shown and nothing further runs.
            GGlobals.vpisaniOperater = validateUserCredentials(tp.selectedUsername(), tp.password());
        } catch (Exception e) {
            EventLog.login(tp.selectedUsername(), false);
            Toast.makeText(EntryActivity.this, "Uporabniško ime ali geslo je napačno!", Toast.LENGTH_LONG).show();
            return;
        }
        // Permissions are loaded for the operator just set, and service mode is turned off before
        // entering the till.
        Permissions.loadFor(this, GGlobals.vpisaniOperater.username, GGlobals.vpisaniOperater.admin);
        ServiceMode.switchOff();
        ApplicationStatusDisplayer.prosimoPocakajte(this, "Nalagam");

        // The lists are built off the UI thread; enterTheTill is posted back to the UI thread
        // because it starts a service, may show an error dialog and leads to the next activity.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAndStoreSifrant.setupSifrantArtiklov();
                fetchAndStoreSifrant.setupSifrantKupcev();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enterTheTill();
                    }
                });
            }
        });
        thread.start();

        // These lines run right after the worker starts, without waiting for it; they persist the
        // operator's name, tax number and admin flag under the "last_login_user" group and record
        // a successful login.
        GPersistentString.Set("last_login_user", "last_login_user", GGlobals.vpisaniOperater.username);
        GPersistentString.Set("last_login_user", "last_login_user_taxnum", GGlobals.vpisaniOperater.taxnum);
        GPersistentString.Set("last_login_user", "last_login_user_admin", GGlobals.vpisaniOperater.admin ? "true" : "false");
        EventLog.login(GGlobals.vpisaniOperater.username, true);
    }

    @Override
    public void onGoToImport() {
        gui.show(EntryPage.IMPORT);
    }

    /**
     * Without fiscalization, the till opens directly; otherwise the fiscalization service is
     * started, and a licence check on a session opened with the persisted API key decides whether
     * goToOrders runs.
     */
    private void enterTheTill() {
        if (!Product.fiscalizes()) {
            goToOrders();
            return;
        }

        Intent intent = new Intent(this, FiscalizationService.class);
        startService(intent);
        try {
            IDataAccessor accessor = SessionAccessor.open(GPersistentApiKey.Get());
            new LicenceCheck(this, accessor).check(() -> goToOrders());
        } catch (Exception e) {
            ApplicationStatusDisplayer.progressCloseOnUiThread(EntryActivity.this);
            Utility.showErrorDialog(this, e.getMessage(), e);
        }
    }

    void goToOrders() {
        ApplicationStatusDisplayer.progressCloseOnUiThread(EntryActivity.this);

        // Archive export and, on a kiosk, image sync run in the background, so the order list
        // opens without waiting for them.
        startDeferredExportFromArchives();
        if (Product.isKiosk())
            KioskImageStore.syncInBackground(this);

        // setupSifrantArtiklov sets this flag when the article list has fewer data rows than the
        // table has articles; the user must confirm the warning before the order list opens.
        if (FetchAndStoreSifrant.thereAreArticlesWithNoPrice) {
            BiroboxAlertDialogPrompt alertBox = new BiroboxAlertDialogPrompt();
            alertBox.show( this,
                    "POZOR! V šifrantu artiklov so artikli brez cen. Teh artiklov v aplikaciji ne morete uporabljati! Nadaljujem?",
                    "", "", "",
                    new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            transition.hideKeyboard();
                            transition.moveToOrderListActivity();
                            return null;
                        }
                    });
        } else {
            transition.hideKeyboard();
            transition.moveToOrderListActivity();
        }
    }

    /**
     * Checks the downloaded operators first, with a case-insensitive username and an exact
     * password match. Failing that, the local database must verify the password, and the active
     * record for that username is copied into a new operator object. A null username and a failed
     * local check both throw, which onVstop treats as a failed login.
     */
    public ValriniaOperater validateUserCredentials(String enteredUsername, String enteredPassword) {
        if (enteredUsername == null)
            throw new RuntimeException("Username or password incorrect!");

        for (ValriniaOperater operater : fetchAndStoreSifrant.valriniaOperaters) {
            if (operater.username.equalsIgnoreCase(enteredUsername) && operater.password.equals(enteredPassword))
                return operater;
        }

        // Fall back to operators kept in the local database
        OperatorStore operatorStore = OperatorStore.Factory.getStore(this);
        if (!operatorStore.verifyLocalPassword(enteredUsername, enteredPassword))
            throw new RuntimeException("Username or password incorrect!");

        OperatorRecord operator = operatorStore.findActive(enteredUsername);
        ValriniaOperater localValriniaOperater = new ValriniaOperater();
        localValriniaOperater.username = operator.getUsername();
        localValriniaOperater.taxnum = operator.getTaxNumber();
        localValriniaOperater.admin = operator.isAdmin();
        return localValriniaOperater;
    }

    @Override
    public void onBackToConfiguration() {
        // The configuration page is shown only when the service code dialog runs its callback.
        new ServiceModeDialog().askForServiceCode(this, () -> gui.show(EntryPage.CONFIGURATION));
    }

    /**
     * Shows the message over the activity's root content view for the long duration.
     */
    private void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }
}
