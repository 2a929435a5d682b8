/*
 * Screen that edits one partner's fields and hands the result back to its caller rather than
 * writing it to PartnerStore itself. onCreate loads the partner when an id is passed, fills the
 * fields, and takes a snapshot of all of them. Every edit, switch toggle or VIES fill runs
 * refresh, which clears stale errors, checks the taxpayer number and enables Save only while the
 * form differs from that snapshot. Save runs collect to validate the fields and build a fresh
 * PartnerRecord, which goes back to the caller in the result intent. The VIES button fills fields
 * asynchronously, and the same change listeners pick those fills up.
 */
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.DavcnaStevilka;
import si.valrinia.POS_local.common.ScreenHeader;
import si.valrinia.POS_local.common.form.FormField;
import si.valrinia.POS_local.common.form.Forms;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;

/**
 * Form for adding and editing a partner:
 *  - new  -> launched with no {@link #EXTRA_PARTNER_ID};
 *  - edit -> launched with the id of the partner to change.
 *
 * {@link #EXTRA_PARTNER} carries the saved partner back on {@code RESULT_OK}.
 */
public class PartnerFormActivity extends AppCompatActivity {

    /**
     * onCreate reads this with a default of 0, so a missing extra or an id of 0 both open an empty
     * form for a new partner.
     */
    public static final String EXTRA_PARTNER_ID = "EXTRAPARTNERIDPARTNERFORMACTIVITY";
    /**
     * onSave puts the collected PartnerRecord under this key, next to RESULT_OK.
     */
    public static final String EXTRA_PARTNER = "EXTRAPARTNERPARTNERFORMACTIVITY";

    /** Below this many digits the taxpayer number is not yet complete. */
    private static final int TAX_NUMBER_LENGTH = 8;

    /**
     * Restored by done() after a lookup, in place of the busy text set when the lookup starts.
     */
    private static final String VIES_LABEL = "VIES";

    /**
     * Null while creating. On an edit, collect copies its id, code, origin, ordering and eSLOG
     * fields onto the returned record, because the form does not show them.
     */
    private PartnerRecord partner;
    private EditText name;
    private EditText street;
    private EditText postCode;
    private EditText city;

    private EditText taxNumber;

    private EditText vatId;
    private SwitchCompat vatLiable;
    private EditText registrationNumber;

    private EditText phone;
    private EditText fax;
    private EditText contact;
    private EditText email;

    private View save;
    /**
     * Pairs a row with its hint TextView so that error() and clear() can mark or unmark that
     * field.
     */
    private FormField nameField;
    private FormField taxNumberField;

    /** {@link #snapshot()} as the form opened, the test for unsaved changes. */
    private String initial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long partnerId = getIntent().getLongExtra(EXTRA_PARTNER_ID, 0);
        partner = (partnerId == 0) ? null : store().getById(partnerId);

        // An id was given but the store has no such partner. The screen closes before any layout
        // is set, and the return keeps the rest of onCreate from dereferencing the null partner.
        if (partnerId != 0 && partner == null) {
            toast("Partnerja ni ve\u010d.");
            finish();
            return;
        }

        boolean create = (partner == null);

        // Only a new form opens with the keyboard shown, which pairs with the name field taking
        // focus further down.
        if (create)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_partner_form);

        ScreenHeader.bind(this, create ? "Nov partner" : "Uredi partnerja");

        name = findViewById(R.id.partner_name);
        street = findViewById(R.id.partner_street);
        postCode = findViewById(R.id.partner_post_code);
        city = findViewById(R.id.partner_city);

        taxNumber = findViewById(R.id.partner_tax_number);

        vatId = findViewById(R.id.partner_vat_id);
        vatLiable = findViewById(R.id.partner_vat_liable);
        registrationNumber = findViewById(R.id.partner_registration_number);

        phone = findViewById(R.id.partner_phone);
        fax = findViewById(R.id.partner_fax);
        contact = findViewById(R.id.partner_contact);
        email = findViewById(R.id.partner_email);

        save = findViewById(R.id.form_save);
        nameField = new FormField(
                findViewById(R.id.partner_name_row),
                (TextView) findViewById(R.id.partner_name_hint));
        taxNumberField = new FormField(
                findViewById(R.id.partner_tax_number_row),
                (TextView) findViewById(R.id.partner_tax_number_hint));

        // Hides the code block and drops the first section's top margin, so a new form starts at
        // the top of the screen.
        if (create) {
            // A new partner has no code to show yet.
            findViewById(R.id.partner_code_block).setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams section =
                    (ViewGroup.MarginLayoutParams) findViewById(R.id.partner_first_section)
                            .getLayoutParams();

            section.topMargin = 0;
        } else {
            TextView code = findViewById(R.id.partner_code);

            code.setText(partner.getCode());

            name.setText(partner.getName());
            street.setText(partner.getStreet());
            postCode.setText(partner.getPostCode());
            city.setText(partner.getCity());

            taxNumber.setText(partner.getTaxNumber());

            vatId.setText(partner.getVatId());
            vatLiable.setChecked(partner.isVatLiable());
            registrationNumber.setText(partner.getRegistrationNumber());

            phone.setText(partner.getPhone());
            fax.setText(partner.getFax());
            contact.setText(partner.getContact());
            email.setText(partner.getEmail());
        }

        // Any change makes the form dirty and re-checks the taxpayer number.
        Forms.onChange(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, name, street, postCode, city, taxNumber, vatId, registrationNumber, phone, fax, contact, email);

        // The switch is not an EditText, so it needs its own listener to reach refresh.
        vatLiable.setOnCheckedChangeListener((button, on) -> refresh());

        viesButton();

        if (create)
            name.requestFocus();

        View.OnClickListener onLeave = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leave();
            }
        };

        findViewById(R.id.form_cancel).setOnClickListener(onLeave);
        findViewById(R.id.screen_header_back).setOnClickListener(onLeave);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        // Taken after every field has been filled.
        initial = snapshot();

        // Runs once the snapshot exists, so Save starts disabled because the form still equals its
        // snapshot.
        refresh();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /** Leaves the form, asking first when there are unsaved changes. */
    private void leave() {
        Forms.leave(this, isDirty());
    }

    /** True when the contents differ from what opened the screen. */
    private boolean isDirty() {
        // Before onCreate takes the snapshot, any refresh treats the form as unchanged and keeps
        // Save disabled.
        if (initial == null)
            return false;

        return !(initial.equals(snapshot()));
    }

    /** Everything in the form, for detecting changes. */
    private String snapshot() {
        // Joins each field's text with a newline, then appends the switch state. For example, name
        // "A" with every other field empty gives "A" followed by eleven newlines and "false".
        // Ticking only the switch changes just the last word, which is enough to make the form
        // dirty.
        StringBuilder sb = new StringBuilder();

        for (EditText field : new EditText[] {
                name, street, postCode, city,
                taxNumber, vatId, registrationNumber,
                phone, fax, contact, email }) {
            sb.append(Forms.text(field)).append('\n');
        }

        return sb.append(vatLiable.isChecked()).toString();
    }

    /** Re-checks the fields against what they are being filled with. */
    private void refresh() {

        // Once a name is typed, its error goes away.
        if (!(Forms.text(name).isEmpty()))
            nameField.clear();

        taxNumberHint();

        Forms.enableSave(save, isDirty());
    }

    /**
     * Complains about a wrong taxpayer number and lets the right one through.
     * Until the field holds enough digits for a whole number it says nothing.
     */
    private void taxNumberHint() {
        String number = Forms.text(taxNumber);

        // Counts digits only, so "SI 1234 567" (7 digits) stays silent while it is being typed.
        // The check runs on the raw text, separators included, once it reaches 8 digits.
        if (number.replaceAll("[^0-9]", "").length() < TAX_NUMBER_LENGTH) {
            taxNumberField.clear();
            return;
        }

        if (DavcnaStevilka.isValid(number)) {
            taxNumberField.clear();
            return;
        }

        // Reached only with at least 8 digits that fail the check, so the error shows while typing
        // and not just on Save.
        taxNumberField.error("Nepravilna dav\u010dna \u0161tevilka.");
    }

    private void onSave() {
        // A null result means at least one error is already shown and focused, so the screen stays
        // open.
        PartnerRecord collected = collect();

        if (collected == null)
            return;

        Intent result = new Intent();

        result.putExtra(EXTRA_PARTNER, collected);

        // Nothing is stored here. The caller receives the record and decides what to do with it.
        setResult(RESULT_OK, result);
        finish();
    }

    /** Validates the fields; returns the edited partner, or {@code null}. */
    private PartnerRecord collect() {
        // Holds the first invalid field. The name is checked first, so it takes focus when both
        // the name and the taxpayer number are wrong, yet both errors are still shown.
        View focus = null;

        String nameValue = Forms.text(name);

        if (nameValue.isEmpty()) {
            nameField.error("Partner mora imeti naziv.");
            focus = name;
        }

        // Unlike the live hint, Save accepts an empty taxpayer number but rejects an incomplete
        // one.
        if (!(DavcnaStevilka.isValidOrEmpty(Forms.text(taxNumber)))) {
            taxNumberField.error("Nepravilna dav\u010dna \u0161tevilka.");

            if (focus == null)
                focus = taxNumber;
        }

        if (focus != null) {
            focus.requestFocus();
            return null;
        }

        PartnerRecord record = new PartnerRecord();

        // Without these copies, an edited partner would come back with a default id and code and
        // lose its origin and override data. For a new partner they stay unset.
        if (partner != null) {
            record.setId(partner.getId());
            record.setCode(partner.getCode());
            record.setOrigin(partner.getOrigin());
            record.setOverriddenFields(partner.getOverriddenFields());
            record.setOrd(partner.getOrd());
            record.setEslogExchange(partner.getEslogExchange());
            record.setEslogBarcodes(partner.getEslogBarcodes());
        }

        record.setName(nameValue);
        record.setStreet(Forms.text(street));
        record.setPostCode(Forms.text(postCode));
        record.setCity(Forms.text(city));

        record.setTaxNumber(Forms.text(taxNumber));
        record.setVatId(Forms.text(vatId));

        record.setVatLiable(vatLiable.isChecked());

        record.setRegistrationNumber(Forms.text(registrationNumber));

        record.setPhone(Forms.text(phone));
        record.setFax(Forms.text(fax));
        record.setContact(Forms.text(contact));
        record.setEmail(Forms.text(email));

        return record;
    }

    /** The note on where a partner came from, or empty when there is none. */
    public static String noteFor(PartnerRecord partner) {
        // A local partner takes precedence over an overridden one. A null partner, or one that is
        // neither, gets an empty string.
        if (partner == null)
            return "";

        if (partner.isLocal())
            return "Partner s te blagajne. Uvoz ga ne spreminja.";

        if (partner.isOverridden())
            return "Spremenjeno na tej blagajni. Uvoz ne bo povozil spremenjenih polj.";

        return "";
    }

    /**
     * Wires the button that fills the form from VIES, keyed by the taxpayer
     * number typed above it.
     */
    private void viesButton() {
        Button vies = findViewById(R.id.partner_vies);

        // Only emptiness is checked here. ViesLookup itself rejects anything other than exactly 8
        // digits and reports that through failed.
        vies.setOnClickListener(v -> {
            if (Forms.text(taxNumber).isEmpty()) {
                taxNumberField.error("Najprej vpiši davčno številko.");
                taxNumber.requestFocus();
                return;
            }

            // Disabled so that a second lookup cannot start while one is pending. done()
            // re-enables it on both answers.
            vies.setEnabled(false);
            vies.setText("Iščem…");

            ViesLookup.lookup(Forms.text(taxNumber), new ViesLookup.OnAnswer() {
                @Override
                public void found(ViesLookup.Company company) {
                    // ViesLookup posts both answers to the main looper, so views can be touched
                    // here directly.
                    done();

                    // Overwrites only what it could read, so the rest can be
                    // filled in by hand.
                    name.setText(company.name);

                    // The name is always replaced, because found is only called with a non-empty
                    // name. Address parts that came back empty keep what the user typed.
                    if (!(company.street.isEmpty()))
                        street.setText(company.street);

                    if (!(company.postCode.isEmpty()))
                        postCode.setText(company.postCode);

                    if (!(company.city.isEmpty()))
                        city.setText(company.city);

                    // A found answer means VIES marked the number valid. Each setText here also
                    // fires the change listeners, so Save becomes enabled whenever the fill
                    // changes the form. An empty VAT ID gets only digits after the prefix, for
                    // example "12 345 678" becomes "SI12345678".
                    vatLiable.setChecked(true);

                    // An empty VAT ID is filled with the number and the SI prefix.
                    if (Forms.text(vatId).isEmpty())
                        vatId.setText("SI" + Forms.text(taxNumber).replaceAll("[^0-9]", ""));
                }

                @Override
                public void failed(String why) {
                    // Resets the button before the message, so a failed lookup can be retried
                    // straight away.
                    done();

                    toast(why);
                }

                private void done() {
                    vies.setEnabled(true);
                    vies.setText(VIES_LABEL);
                }
            });
        });
    }

    private PartnerStore store() {
        // Only used in onCreate to load the partner being edited.
        return PartnerStore.Factory.getStore(this);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
