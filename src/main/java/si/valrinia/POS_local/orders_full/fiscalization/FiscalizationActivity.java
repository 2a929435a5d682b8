/*
 * Shows the fiscal registration form for a business premise, takes a signing certificate and sends
 * the registration request through the registration helper. onCreate builds four helpers and wires
 * them to this activity with callbacks: file picking reports a chosen Uri, the view opens the
 * picker, the permission handler calls onReadyToStart, and registration reports success or
 * failure. onReadyToStart renders and prefills the form unless fiscal data is already stored and
 * no re-registration was asked for. The register button works on a worker thread and uses either
 * the picked certificate Uri or a .p12 file found through DataAccessorSingleton, asking the user
 * which one when a remote file exists. Success stores the data and the chosen starting numbers and
 * finishes with outcome true; back press finishes with false.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.persistent.GPersistentDobavnicaNumber;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.persistent.GPersistentInvoiceNumber;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.sqlite.PremiseRegistration;
import si.valrinia.POS_local.data.sqlite.PremiseRegistrationStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.certificate.CertificateFilename;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseResponse;

public class FiscalizationActivity extends AppCompatActivity {
    /**
     * Passed as the result code to setResult on both back press and success, so the caller tells
     * them apart only by the RESULT_REGISTRATION_OUTCOME extra.
     */
    public static final int RESULT_CODE_FISCALIZATION_ACTIVITY = 1923;
    public static final String PREFERENCES_NAME = "settings_preferences";
    public static final String CONFIRMED_KEY = "confirmed";
    public static final String RESULT_REGISTRATION_OUTCOME = "REG_OUTCOME"; // false=cancel, true=success

    FiscalizationActivity_FilePicking filePicking;
    FiscalizationActivity_View activityView;
    FiscalizationActivity_PermissionHandler permissionHandler;
    FiscalizationActivity_Registration registration;

    boolean isProduction = false;
    private SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Must be set before the registration helper is built below, because that helper receives
        // the value in its constructor.
        isProduction = GGlobals.IS_PRODUCTION;

        filePicking = new FiscalizationActivity_FilePicking(this, fileUri->this.onCertificatePicked(fileUri));
        activityView = new FiscalizationActivity_View(this, () -> filePicking.openFilePicker(FiscalizationActivity_FilePicking.REQUEST_CODE_OPEN_CERTIFICATE));
        permissionHandler = new FiscalizationActivity_PermissionHandler(this, () -> onReadyToStart());
        registration = new FiscalizationActivity_Registration(this,
                (request, response) -> onRegisterSuccessful(request, response),
                ex -> onRegisterFailed(ex),
                isProduction
        );

        // Both onCreate and onResume call this, so the started flag in onReadyToStart keeps the
        // setup from running more than once.
        permissionHandler.ensureRequiredPermissions_Then_Start(); // if this is okay, it will then begin onReadyToStart()
    }

    @Override
    protected void onResume() {
        super.onResume();
        permissionHandler.ensureRequiredPermissions_Then_Start(); // if this is okay, it will then begin onReadyToStart()
    }

    /**
     * onReadyToStart can be reached from onCreate, from every onResume and from a permission
     * result, and this flag lets only the first call through.
     */
    private boolean started = false;
    private void onReadyToStart() {
        if (started) return;
        started = true;


        sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // The confirmed flag starts false on each setup; the register thread sets it true and
        // onRegisterFailed sets it back to false.
        sharedPreferences.edit().putBoolean(CONFIRMED_KEY, false).apply();

        boolean refiscalize = getIntent().getBooleanExtra("REFISCALIZE", false);

        // When fiscal data already exists and no re-registration was asked for, the form is not
        // rendered at all.
        if (GPersistentFursData.Is() && !refiscalize) {
            // do nothing
        } else {
            activityView.render(sharedPreferences, isProduction);

            // Re-registration prefills only from the "backup" entry, and any exception while
            // loading it leaves the form as rendered; the early return skips the store lookup
            // below.
            if (refiscalize) {
                try {
                    FursFiscalData backup = GPersistentFursData.Get("backup");
                    activityView.prefill(backup);
                } catch (Exception ignored) {
                }

                return;
			}

            // Prefill from normalized store if available; otherwise fall back to backup payload
            PremiseRegistrationStore s = PremiseRegistrationStore.Factory.getStore(this);
            PremiseRegistration latest = s.latest();
            if (latest != null) {
                activityView.prefill(latest.toFiscalData());
            } else {
                String dataJson = GPersistentString.Get("PREF_FURS_DATA_RESTORED");
                if (!dataJson.isEmpty()) {
                    try {
                        FursFiscalData fromBackup = GsonProvider.get().fromJson(dataJson, FursFiscalData.class);
                        activityView.prefill(fromBackup);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Set only by onCreate's picker callback; while it is null the register thread looks for a
     * .p12 file through DataAccessorSingleton instead.
     */
    Uri certificateUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        filePicking.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // Outcome false tells the caller that nothing was registered; this path also runs when the
        // Cancel button of the permission dialog is pressed.
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_REGISTRATION_OUTCOME, false);
        setResult(RESULT_CODE_FISCALIZATION_ACTIVITY, returnIntent);

        super.onBackPressed();
        finish();
    }


    /**
     * Reached through the FilePicking consumer after a successful document-picker result.
     */
    void onCertificatePicked(Uri fileUri) {
        // Keep the file Uri for later registration; no stream reading here
        this.certificateUri = fileUri;
        showCertificateBadge();
    }

    private void showCertificateBadge() {
        View badge = findViewById(R.id.badgeCertifikatNastavljen);
        // Returns early if the layout has no badge view; this method only shows the badge and
        // never hides it.
        if (badge == null) return;
        if (certificateUri != null) {
            badge.setVisibility(View.VISIBLE);
            TextView cert = findViewById(R.id.certifikatIme);
            if (cert != null) {
                // displayName asks the content resolver for a display name and falls back to the
                // last path segment; an empty result hides the name text.
                String name = FiscalizationActivity_FilePicking.displayName(this, certificateUri);
                cert.setText(name);
                cert.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }


    /**
     * Both stay 1 until the register button is clicked, and they are written to persistent storage
     * only in onRegisterSuccessful.
     */
    int pendingStartingInvoiceNumber = 1;
    int pendingStartingDobavnicaNumber = 1;
    void onRegisterStart_ButtonClick() {
        // we capture these again, now we are sure that it is user's choice
        pendingStartingInvoiceNumber = activityView.getStartingInvoiceNumber();
        pendingStartingDobavnicaNumber = activityView.getStartingDobavnicaNumber();

        // The remote search, the download and the registration calls run on this thread, so every
        // UI change from here goes through runOnUiThread helpers.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String filePathOfAnRepo = "";
                    String certificateBase64 = null;
                    // The remote lookup runs only when no file was picked, and only the first
                    // search hit is used: with two .p12 results, only index 0 is downloaded.
                    if (certificateUri == null) {

                        // No certificate is picked in android. Initially find certificate in birobox
                        ArrayList<String> filesInBirobox = DataAccessorSingleton.getInstance().Search("", "p12");
                        if (filesInBirobox.size() != 0) {
                            certificateBase64 = DataAccessorSingleton.getInstance().DownloadBase64(filesInBirobox.get(0));
                            filePathOfAnRepo = filesInBirobox.get(0);
                        }
                    }

                    // A non-empty path means a remote certificate was found, which can only happen
                    // with no picked Uri; the dialog then decides, with DA using the downloaded
                    // copy and NE taking the picked-Uri route.
                    if (!filePathOfAnRepo.equals("") )  {
                        // if filePathOfAnRepo is set, we have certificate in birobox. If the user wants to use it, then do the following
                        String finalFilePathOfAnRepo = filePathOfAnRepo;
                        String finalCertificateBase64 = certificateBase64;
                        openDialogYouHaveLicenseOnBirobox(()->
                        {
                            registerWithCertUri(ex->showError(ex));
                        },()->{
                            registerWithBirobox(finalFilePathOfAnRepo, finalCertificateBase64, ex->showError(ex));
                        });
                        // else, use the phone certificate and proceed the usual way

                    } else if (certificateUri == null) {
                        // No licence is chosen and we have no previous licence on server. Warn the user and end here
                        showWarning( "Certifikat ni bil najden. Prosimo, pokličite podporo strankam, da naložijo vaš certifikat na strežnik, ali pa ga izberite s telefona v registracijskem meniju. Nadaljevanje ni mogoče brez tega koraka");

                    } else {
                        // Usual way when any certificate is chosen in menu
                        registerWithCertUri(ex->showError(ex));

                    }
                    // Reached after any of the three branches, including the warning branch and
                    // before the dialog is answered; onRegisterFailed writes false again later.
                    sharedPreferences.edit().putBoolean(FiscalizationActivity.CONFIRMED_KEY, true).apply();
                } catch (Exception ex) { showError(ex);
                }
            }}).start();
        
    }

    /**
     * Both helpers may be called from worker threads, so they post to the UI thread and enable the
     * form fields again before showing the dialog.
     */
    private void showError(Exception ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityView.ableFields(true);
                Utility.showErrorDialog(FiscalizationActivity.this, "Registracija poslovnega prostora ni uspela!", ex);
            }
        });
    }
    private void showWarning(String warningMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityView.ableFields(true);
                Utility.showWarningDialog(FiscalizationActivity.this,warningMsg);
            }
        });
    }

    /**
     * The password comes from the form field. Exceptions thrown during the call go to onFail,
     * while failures the helper reports itself arrive through onRegisterFailed.
     */
    void registerWithCertUri(Consumer<Exception> onFail) {
        try {
            String certificatePass = activityView.certifikatGeslo.getText().toString();

            registration.sendFursRegistrationRequest(certificateUri, certificatePass, activityView.adaptViewToBusinessPremiseRequest());

        } catch (Exception ex) {
            onFail.accept(ex);
        }
    }

    /**
     * The password is derived from the remote file path by CertificateFilename rather than typed
     * in, and the certificate is passed as the downloaded Base64 string.
     */
    void registerWithBirobox(String filePathOfAnRepo, String certificateBase64, Consumer<Exception> onFail) {
        try {
            String certificatePass = CertificateFilename.password(filePathOfAnRepo);

            registration.sendFursRegistrationRequest(certificateBase64, certificatePass, activityView.adaptViewToBusinessPremiseRequest());

        } catch (Exception ex) {
            onFail.accept(ex);
        }
    }


    /**
     * Invoked by the registration helper's success callback with the request that was sent and the
     * response that came back.
     */
    void onRegisterSuccessful(SFurs_BusinessPremiseRequest bpr, SFurs_BusinessPremiseResponse bpResponse) {
        try {
            String electronicDeviceId = activityView.electronicDeviceId.getText().toString();
            boolean isDavcniZavezanec = activityView.davcniZavezanec.isChecked();

            registration.persistFiscalData(bpr, electronicDeviceId, isDavcniZavezanec);

            // Clearing this to an empty string makes later setups skip the JSON fallback prefill
            // in onReadyToStart.
            GPersistentString.Set("PREF_FURS_DATA_RESTORED", "");

            // also persist these two, as user had chosen it
            GPersistentInvoiceNumber.Set (pendingStartingInvoiceNumber);
            GPersistentDobavnicaNumber.Set (pendingStartingDobavnicaNumber);

            Intent returnIntent = new Intent();
            returnIntent.putExtra(RESULT_REGISTRATION_OUTCOME, true);
            setResult(RESULT_CODE_FISCALIZATION_ACTIVITY, returnIntent);

            finish();

        } catch (Exception ex) {
            // success on server, but fail here...
            sharedPreferences.edit().putBoolean(FiscalizationActivity.CONFIRMED_KEY, true).apply();
            // The server already accepted the request, so the confirmed flag stays true while the
            // error is shown; the activity stays open with its fields enabled.
            runOnUiThread(() -> {
                Utility.showErrorDialog(FiscalizationActivity.this, "Registracija ni uspela.", ex);
                activityView.ableFields(true);
            });
        }
    }

    void onRegisterFailed(Exception ex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The confirmed flag is reset so the stored state does not report a registration
                // that failed.
                sharedPreferences.edit().putBoolean(FiscalizationActivity.CONFIRMED_KEY, false).apply();
                Utility.showErrorDialog(FiscalizationActivity.this, "Registracija ni uspela.", ex);
                activityView.ableFields(true);
            }
        });
    }

    /**
     * Each choice starts a new thread because the registration request runs inside onYes or onNot;
     * closing the dialog without pressing a button runs neither.
     */
    void openDialogYouHaveLicenseOnBirobox (Runnable onNot, Runnable onYes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                new Thread(new Runnable(){
                                    public void run(){onYes.run();
                                }}).start();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                new Thread(new Runnable(){public void run(){onNot.run();
                                }}).start();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(FiscalizationActivity.this);
                builder.setMessage("Na strežniku birobox imate shranjen certifikat za davčno potrjevanje. Ali naj uporabim tega?").setPositiveButton("DA", dialogClickListener)
                        .setNegativeButton("NE", dialogClickListener).create().show();
            }
        });
    }

}
