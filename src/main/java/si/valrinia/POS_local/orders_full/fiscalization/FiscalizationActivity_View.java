/*
 * Builds and runs the fiscalization settings form: premise, certificate, tax and real-estate
 * fields plus starting document numbers. render inflates the layout and looks up every view. It
 * wires the certificate button to the supplied Runnable, fills the premise-type spinner, restores
 * values from SharedPreferences and suggests the next invoice and delivery-note numbers from
 * OrderStore. When the "confirmed" preference is true, the form is only shown disabled. Otherwise
 * the confirm button validates, saves, asks the activity to start registration and disables the
 * fields, while each edit in a text field re-saves the form. adaptViewToBusinessPremiseRequest
 * turns the form into a request, and prefill fills it from a FursFiscalData record. All view
 * fields stay null until loadAllReferences runs, so render must come before the other methods.
 */
package si.valrinia.POS_local.orders_full.fiscalization;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.BusinessPremiseRequestAdapter;
import si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs.SFurs_BusinessPremiseRequest;

public class FiscalizationActivity_View {

    //region LOCAL VARIABLES
    FiscalizationActivity activity                  ;
    /**
     * Runs on every certificate button click; what it does is decided by the activity that passes
     * it in.
     */
    Runnable              onCertificateButtonClicked;

    //endregion

    //region CONSTRUCTORS
    public FiscalizationActivity_View(FiscalizationActivity activity, Runnable onCertificateButtonClicked) {
        this.activity                   = activity                  ;
        this.onCertificateButtonClicked = onCertificateButtonClicked;
    }
    //endregion

    //region UI ELEMENTS
    Button       certifikatButton             ;
    /**
     * Public so the activity can read the certificate password when it starts registration.
     */
    public EditText    certifikatGeslo        ;
    EditText       taxNumber                  ;
    EditText       businessPremiseID          ;
    Spinner        businessPremiseType        ;
    private EditText     cadastralNumber            ;
    private EditText     buildingNumber             ;
    private EditText     buildingSectionNumber      ;
    private EditText     street                     ;
    private EditText     houseNumber                ;
    private EditText     houseNumberAdditional      ;
    private EditText     community                  ;
    private EditText     city                       ;
    private EditText     postalCode                 ;
    private DatePicker   validityDate               ;
    /**
     * Read directly by the registration code through the activity's view when logging an attempt.
     */
    public EditText    electronicDeviceId         ;
    /**
     * Also read by the registration code when logging; it is not saved in or restored from
     * SharedPreferences here.
     */
    public SwitchCompat davcniZavezanec           ; //Ali smo davčni zavezanci.
    private EditText startingInvoiceNumber        ; //Auto-detected from OrderStore, editable by user
    private EditText startingDobavnicaNumber       ; //Auto-detected from OrderStore, editable by user
    //endregion

    //region MAIN METHODS
    public void render(SharedPreferences pref, boolean isProduction) {
        //Set layout elements.
        activity.setContentView(R.layout.activity_fiscalization);
        // Must run first, because every later step in render uses the view fields it assigns.
        loadAllReferences()                  ;
        certifikatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCertificateButtonClicked.run();
            }
        });
        // The adapter must be attached before loadSettingsDataModel calls setSelection, otherwise
        // the spinner has no items to select.
        setBusinessPremiseSpinnerAdapter()   ;
        loadSettingsDataModel  (pref)        ;
        // Runs after loading preferences and on every render, so the starting numbers always come
        // from OrderStore; they are never saved to preferences.
        autoDetectStartingNumbers()         ;
        // When confirmed, the method returns before the confirm handler and text watchers are
        // attached, so the disabled form cannot save or register again.
        if(pref.getBoolean("confirmed", false)){
            // Ob potrjenih podatkih so vsa polja onemogočena.
            ableFields(false)                ;
            return;
        }
        Button confirmButton = activity.findViewById(R.id.business_premise_confirm_button);
        // Saving happens before the activity starts registration, so preferences hold the values
        // that just passed validation. The fields are disabled right after the registration call
        // returns.
        confirmButton.setOnClickListener(view -> {
            if(validateFields()) {
                // Po registraciji se polja onemogočijo.
                saveSettingsDataModel(pref);
                activity.onRegisterStart_ButtonClick();
                ableFields(false);
            } else {
                Toast.makeText(activity.getApplicationContext(), "Podatki niso pravilno izpoljeni. Ne morem registrirati.", Toast.LENGTH_SHORT).show();
            }
        });
        // region DATA PERSISTENCY
        // On confirm click save the current data model.
        // On EditText on-text-changed, save the current data model.
        // On render, load the current data model.
        addTextChangedListenersToAllFields(pref);
        // endregion
    }

    /**
     * Suggests the next number for each document type. For example, a last invoice of 41 suggests
     * 42, and a result of 0 or less suggests 1.
     */
    private void autoDetectStartingNumbers() {
        OrderStore store = OrderStore.Factory.getStore(activity.getApplicationContext());

        // Invoice number = last fiscalized invoice + 1 (or 1 for first time)
        int lastInvoice = store.lastNumber("racun");
        int suggestedInvoice = lastInvoice > 0 ? lastInvoice + 1 : 1;
        startingInvoiceNumber.setText(String.valueOf(suggestedInvoice));

        // Dobavnica number = last fiscalized dobavnica + 1 (or 1 for first time)
        int lastDobavnica = store.lastNumber("dobavnica");
        int suggestedDobavnica = lastDobavnica > 0 ? lastDobavnica + 1 : 1;
        startingDobavnicaNumber.setText(String.valueOf(suggestedDobavnica));
    }

    /**
     * Reads the user-editable value, trimmed, so " 17 " gives 17. If the text is empty or not a
     * number, it falls back to the same OrderStore rule used by autoDetectStartingNumbers.
     */
    public int getStartingInvoiceNumber() {
        try {
            return Integer.parseInt(startingInvoiceNumber.getText().toString().trim());
        } catch (NumberFormatException e) {
            int lastInvoice = OrderStore.Factory.getStore(activity.getApplicationContext()).lastNumber("racun");
            return lastInvoice > 0 ? lastInvoice + 1 : 1;
        }
    }

    /**
     * Same rule as getStartingInvoiceNumber, applied to the "dobavnica" sequence.
     */
    public int getStartingDobavnicaNumber() {
        try {
            return Integer.parseInt(startingDobavnicaNumber.getText().toString().trim());
        } catch (NumberFormatException e) {
            int lastDobavnica = OrderStore.Factory.getStore(activity.getApplicationContext()).lastNumber("dobavnica");
            return lastDobavnica > 0 ? lastDobavnica + 1 : 1;
        }
    }

    /**
     * The list order is fixed: index 0 is the empty entry, meaning real estate, and 1 to 3 are A,
     * B and C. prefill's setSelection indices and the saved spinner position both depend on this
     * order.
     */
    private void setBusinessPremiseSpinnerAdapter() {
        List<String> list = new ArrayList<>();
        list.add("")  ; //"None"
        list.add("A") ; //"A"
        list.add("B") ; //"B"
        list.add("C") ; //"C"
        //Prepare the adapter (with list+layout)
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item,
                list
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        businessPremiseType.setAdapter(adapter); //Attach it to the spinner.
        //Listen to changes.
        businessPremiseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /**Got when the selection triggers
                 * Parent = spinner
                 * Position = selected item id, index (position)
                 */
                String string = list.get(position);
                // The empty entry means the premise is identified as real estate, so only then are
                // the address and cadastral fields shown.
                if(!string.equals("")){
                    //Premise type selected: real estate fields are hidden.
                    setRealEstateFieldsVisibility(false);
                } else {
                    //No premise type: real estate fields are shown.
                    setRealEstateFieldsVisibility(true);
                }
                Toast.makeText(parent.getContext(),
                        "Selected: " + string, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing...
            }
        });
    }
    public void setRealEstateFieldsVisibility(boolean visibility) {
        // GONE removes the views from the layout, not just from sight, so the form closes up when
        // the fields are hidden.
        int v = visibility ? View.VISIBLE : View.GONE;
        cadastralNumber      .setVisibility(v);
        buildingNumber       .setVisibility(v);
        buildingSectionNumber.setVisibility(v);
        street               .setVisibility(v);
        houseNumber          .setVisibility(v);
        houseNumberAdditional.setVisibility(v);
        community            .setVisibility(v);
        city                 .setVisibility(v);
        postalCode           .setVisibility(v);
        //
        activity.findViewById(R.id.lbl_cadastral_number)             .setVisibility(v);
        activity.findViewById(R.id.lbl_building_number)              .setVisibility(v);
        activity.findViewById(R.id.lbl_section_number)               .setVisibility(v);
        activity.findViewById(R.id.lbl_street)                       .setVisibility(v);
        activity.findViewById(R.id.lbl_house_number)                 .setVisibility(v);
        activity.findViewById(R.id.lbl_house_number_additional)      .setVisibility(v);
        activity.findViewById(R.id.lbl_community)                    .setVisibility(v);
        activity.findViewById(R.id.lbl_city)                         .setVisibility(v);
        activity.findViewById(R.id.lbl_postal_code)                  .setVisibility(v);
    }
    //endregion

    //region UTILITY METHODS
    /**
     * Find all UI box references and assign them to the reference variables.
     */
    public void loadAllReferences() {
        // Each ID must exist in R.layout.activity_fiscalization, which render inflates just before
        // this method runs.
        certifikatButton       = activity.findViewById(R.id.certifikat_button               );
        certifikatGeslo        = activity.findViewById(R.id.certifikat_geslo                );
        //Tax num. and watcher set...
        taxNumber                   = activity.findViewById(R.id.tax_number                     );
        DavcnaStevilka.watch(taxNumber);
        //
        businessPremiseID           = activity.findViewById(R.id.business_premise_id            );
        businessPremiseType         = activity.findViewById(R.id.business_premise_type          );
        cadastralNumber             = activity.findViewById(R.id.cadastral_number               );
        buildingNumber              = activity.findViewById(R.id.building_number                );
        buildingSectionNumber       = activity.findViewById(R.id.building_section_number        );
        street                      = activity.findViewById(R.id.street                         );
        houseNumber                 = activity.findViewById(R.id.house_number                   );
        houseNumberAdditional       = activity.findViewById(R.id.house_number_additional        );
        community                   = activity.findViewById(R.id.community                      );
        city                        = activity.findViewById(R.id.city                           );
        postalCode                  = activity.findViewById(R.id.postal_code                    );
        //
        validityDate                = activity.findViewById(
                R.id.validity_date
        );
        electronicDeviceId          = activity.findViewById(R.id.electronic_device_id           );
        davcniZavezanec             = activity.findViewById(R.id.davcni_zavezanec               );
        startingInvoiceNumber       = activity.findViewById(R.id.starting_invoice_number        );
        startingDobavnicaNumber      = activity.findViewById(R.id.starting_dobavnica_number      );
    }
    //endregion

    //region UTILITY METHODS 2
    /**
     * Check all fields if they correspond to certain requirements.
     */
    public boolean validateFields() {
        //(1) Certifikat je prazen?
        String certifikatPassword = certifikatGeslo.getText().toString().trim();
        // Checks run in a fixed order and stop at the first failure. Only the tax-number format
        // check shows an error on its field; the other checks just return false.
        if (certifikatPassword.isEmpty()) {
            return false;
        }

        //(2) Davčna je prazna?
        if (taxNumber.getText().toString().trim().isEmpty()) {
            return false;
        }

        //(3) Davčna je pravilno izpolnjena?
        if (!DavcnaStevilka.isValid(taxNumber.getText().toString())) {
            taxNumber.setError("Nepravilna davčna številka.");
            return false;
        }

        //(5) BuisnessPremiseID?
        if (businessPremiseID.getText().toString().trim().isEmpty()) {
            return false;
        }

        //(6) Electronic Device ID?
        if (electronicDeviceId.getText().toString().trim().isEmpty()) {
            return false;
        }

        //(8) Business Premise Type?
        String businessPremiseTypeStr = (String) businessPremiseType.getSelectedItem();
        if (!businessPremiseTypeStr.equals("")) {
            //Not real estate. All is valid.
            return true;
        }
        //(9) Cadastral number is empty? Only checked for real estate.
        if (cadastralNumber.getText().toString().trim().isEmpty()) return false;

        //(10) Building number is empty?
        if (buildingNumber.getText().toString().trim().isEmpty()) return false;

        //(11.3) Section number is empty?
        if (buildingSectionNumber.getText().toString().trim().isEmpty()) return false;

        //(12) Is street empty?
        if (street.getText().toString().trim().isEmpty()) return false;

        //(13) Is house number empty?
        if (houseNumber.getText().toString().trim().isEmpty()) return false;


        //(15) Is community empty?
        if (community.getText().toString().trim().isEmpty()) return false;

        //(16) Is city empty?
        if (city.getText().toString().trim().isEmpty()) return false;

        //(17) Is postal code empty?
        if (postalCode.getText().toString().trim().isEmpty()) return false;

        return true;
    }

    /**
     * Prefill form with persisted fiscal data object.
     */
    public void prefill(FursFiscalData data) {
        // Prefill IDs
        businessPremiseID.setText(data.getBusinessPremiseId());
        electronicDeviceId.setText(data.getElectronicDeviceId());
        // Only overwrite the tax number when the persisted one is present.
        if (data.getTaxnum() != null && !data.getTaxnum().isEmpty()) {
            taxNumber.setText(data.getTaxnum());
        }
        davcniZavezanec.setChecked(data.isDavcniZavezanec());
        String premiseType = data.getPremiseType();
        if (premiseType != null && !premiseType.isEmpty()) {
            //It is not real estate (A,B,C).
            switch (premiseType) {
                // The letters map to spinner positions 1 to 3, matching the list built in
                // setBusinessPremiseSpinnerAdapter.
                case "A" :
                    businessPremiseType.setSelection(1); break;
                case "B" :
                    businessPremiseType.setSelection(2); break;
                case "C" :
                    businessPremiseType.setSelection(3); break;
                default  :
                    break; //Unknown premise type, do nothing.
            }
        } else {
            //The premise type is an empty string => it is real estate;
            businessPremiseType.setSelection(0); //Set to '<NONE>' always, just in case.
            if (data.getCadastralNumber() != 0)
                cadastralNumber.setText        (String.valueOf(data.getCadastralNumber        ()));
            if (data.getBuildingNumber() != 0)
                buildingNumber.setText         (String.valueOf(data.getBuildingNumber         ()));
            if (data.getBuildingSectionNumber() != 0)
                buildingSectionNumber.setText  (String.valueOf(data.getBuildingSectionNumber  ()));
            if (data.getStreet() != null && !data.getStreet().isEmpty())
                street.setText                 (data.getStreet                 ());
            if (data.getHouseNumber() != null && !data.getHouseNumber().isEmpty())
                houseNumber.setText            (data.getHouseNumber            ());
            if (data.getHouseNumberAdditional() != null && !data.getHouseNumberAdditional().isEmpty())
                houseNumberAdditional.setText  (data.getHouseNumberAdditional  ());
            if (data.getCommunity() != null && !data.getCommunity().isEmpty())
                community.setText            (data.getCommunity            ());
            if (data.getCity() != null && !data.getCity().isEmpty())
                city.setText                   (data.getCity                   ());
            if (data.getPostalCode() != null && !data.getPostalCode().isEmpty())
                postalCode.setText             (data.getPostalCode             ());
        }
    }

    /**
     * true enables and false disables every input, including the certificate button, date picker,
     * switch and starting-number fields.
     */
    public void ableFields(boolean visibility) {
        certifikatButton.setEnabled(visibility);
        certifikatGeslo.setEnabled(visibility);
        taxNumber.setEnabled(visibility);
        businessPremiseID.setEnabled(visibility);
        businessPremiseType.setEnabled(visibility);
        cadastralNumber.setEnabled(visibility);
        buildingNumber.setEnabled(visibility);
        buildingSectionNumber.setEnabled(visibility);
        street.setEnabled(visibility);
        houseNumber.setEnabled(visibility);
        houseNumberAdditional.setEnabled(visibility);
        community.setEnabled(visibility);
        city.setEnabled(visibility);
        postalCode.setEnabled(visibility);
        validityDate.setEnabled(visibility);
        electronicDeviceId.setEnabled(visibility);
        davcniZavezanec.setEnabled(visibility);
        startingInvoiceNumber.setEnabled(visibility);
        startingDobavnicaNumber.setEnabled(visibility);
    }

    /**
     * Load form data from persisted shared preferences data model. Propagates the data
     * to all UI fields.
     */
    public void loadSettingsDataModel(SharedPreferences pref) {
        // The keys must match those in saveSettingsDataModel exactly. A missing spinner position
        // defaults to 0, the real-estate entry.
        certifikatGeslo        .setText       (pref.getString("certifikat_geslo", "")                  );
        taxNumber              .setText       (
                pref.getString("tax_number", ""));
        businessPremiseID      .setText       (pref.getString("business_premise_id"  , "")        );
        businessPremiseType    .setSelection  (pref.getInt   ("business_premise_type_spinner_position", 0));
        cadastralNumber        .setText       (pref.getString("cadastral_number", "")                  );
        buildingNumber         .setText       (pref.getString("building_number", "")                   );
        buildingSectionNumber  .setText       (pref.getString("building_section_number", "")           );
        street                 .setText       (pref.getString("street", "")                            );
        houseNumber            .setText       (pref.getString("house_number", "")                      );
        houseNumberAdditional  .setText       (pref.getString("house_number_additional", "")           );
        community              .setText       (pref.getString("community", "")                       );
        city                   .setText       (pref.getString("city", "")                              );
        postalCode             .setText       (pref.getString("postal_code", "")                       );
        //Setting the date is different...
        long validityMillis = pref.getLong("validity_date", System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(validityMillis);
        int day   = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year  = cal.get(Calendar.YEAR);
        validityDate.updateDate(year, month, day);
    }

    /**
     * Save form data model to the persisted shared preferences.
     */
    private void saveSettingsDataModel(SharedPreferences pref) {
        Calendar cal = Calendar.getInstance();
        // cal starts at the current time and set() changes only the date, so the stored millis
        // keep the time of day at which the form was saved.
        cal.set(validityDate.getYear(), validityDate.getMonth(), validityDate.getDayOfMonth());
        long millis = cal.getTimeInMillis();
        // apply() writes asynchronously, so the whole form is saved in one batch and the UI thread
        // does not wait.
        pref.edit()
                .putString ("certifikat_geslo"                  , certifikatGeslo              .getText().toString())
                .putString ("tax_number"                        , taxNumber                    .getText().toString())
                .putString ("business_premise_id"               , businessPremiseID            .getText().toString())
                .putInt    ("business_premise_type_spinner_position", businessPremiseType      .getSelectedItemPosition()   )
                .putString ("cadastral_number"                  , cadastralNumber              .getText().toString())
                .putString ("building_number"                   , buildingNumber               .getText().toString())
                .putString ("building_section_number"           , buildingSectionNumber        .getText().toString())
                .putString ("street"                            , street                       .getText().toString())
                .putString ("house_number"                      , houseNumber                  .getText().toString())
                .putString ("house_number_additional"           , houseNumberAdditional        .getText().toString())
                .putString ("community"                         , community                    .getText().toString())
                .putString ("city"                              , city                         .getText().toString())
                .putString ("postal_code"                       , postalCode                   .getText().toString())
                .putLong   ("validity_date"                     , millis                                            )
                .apply()                                                                                            ;
    }

    /**
     * Only text fields are watched. Changes to the spinner or date picker are saved on confirm,
     * while the switch and starting numbers are not saved to preferences here.
     */
    private void addTextChangedListenersToAllFields(SharedPreferences pref) {
        certifikatGeslo            .addTextChangedListener(createTextWatcher(certifikatGeslo            , pref));
        taxNumber                  .addTextChangedListener(createTextWatcher(taxNumber                  , pref));
        businessPremiseID          .addTextChangedListener(createTextWatcher(businessPremiseID          , pref));
        cadastralNumber            .addTextChangedListener(createTextWatcher(cadastralNumber            , pref));
        buildingNumber             .addTextChangedListener(createTextWatcher(buildingNumber             , pref));
        buildingSectionNumber      .addTextChangedListener(createTextWatcher(buildingSectionNumber      , pref));
        street                     .addTextChangedListener(createTextWatcher(street                     , pref));
        houseNumber                .addTextChangedListener(createTextWatcher(houseNumber                , pref));
        houseNumberAdditional      .addTextChangedListener(createTextWatcher(houseNumberAdditional      , pref));
        community                  .addTextChangedListener(createTextWatcher(community                  , pref));
        city                       .addTextChangedListener(createTextWatcher(city                       , pref));
        postalCode                 .addTextChangedListener(createTextWatcher(postalCode                 , pref));
    }

    private TextWatcher createTextWatcher(View view, SharedPreferences pref) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged (Editable s) {}

            // Each text change in any watched field saves the whole form, not just that field.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                saveSettingsDataModel(pref);
            }
        };
    }

    /**
     * Converts the form data into an 'SFurs_BusinessPremiseRequest' object using
     * 'BusinessPremiseRequestAdapter'.
     */
    public SFurs_BusinessPremiseRequest adaptViewToBusinessPremiseRequest() throws Exception {
        // The adapter receives the spinner's text: "" for real estate or the letter A, B or C.
        BusinessPremiseRequestAdapter converter = new BusinessPremiseRequestAdapter(
                businessPremiseType.getSelectedItem().toString()
        );
        //Set all valid entries...
        Calendar cal = Calendar.getInstance();
        // Uses the same date-to-millis conversion as saveSettingsDataModel, so the request and the
        // saved settings share one validity value.
        cal.set(validityDate.getYear(), validityDate.getMonth(), validityDate.getDayOfMonth());
        long millis = cal.getTimeInMillis();
        // The arguments are positional and must match go's parameter order. The certificate,
        // device ID, switch and starting numbers are not passed in.
        return converter.go(
                taxNumber                   .getText().toString(),
                businessPremiseID           .getText().toString(),
                cadastralNumber             .getText().toString(),
                buildingNumber              .getText().toString(),
                buildingSectionNumber       .getText().toString(),
                street                      .getText().toString(),
                houseNumber                 .getText().toString(),
                houseNumberAdditional       .getText().toString(),
                community                   .getText().toString(),
                city                        .getText().toString(),
                postalCode                  .getText().toString(),
                millis
        );
    }
    //endregion
}
