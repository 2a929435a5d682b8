/*
 * Shows one settlement report as text in the shared document-preview screen and offers printing
 * and e-mail. onCreate hides the actions that do not apply and loads the Obracun through
 * ObracunRepository, getXObracun for id 0 and getById otherwise. On a load error or a missing
 * report it warns and finishes before any handler can use the field. E-mail sends the text
 * currently shown, while printing rebuilds the lines from ZObracunText with the fiscal data handed
 * over by the credential prompt.
 */
package si.valrinia.POS_local.obracun;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.mail.SendMenu;
import si.valrinia.POS_local.mail.ZObracunCompose;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;

/**
 * Predogled obračuna (X ali Z) kot besedilo dokumenta, s tiskanjem in pošiljanjem po e-pošti.
 * Id 0 pomeni X-obračun, sicer se naloži Z-obračun s tem id-jem.
 */
public class ZObracunPreviewActivity extends AppCompatActivity {

    /**
     * Intent extra holding the report id; 0 selects the X report.
     */
    public static final String EXTRA_ZOBRACUN_ID = "EXTRA_ZOBRACUN_ID";

    private Obracun obracun;
    private TextView document;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        document = findViewById(R.id.tvDocument);
        findViewById(R.id.tvDocumentComment).setVisibility(View.GONE);
        // Obračuna ni mogoče izvoziti, fiskalizirati ali stornirati — skrij gumbe.
        findViewById(R.id.btnIzvozi).setVisibility(View.GONE);
        findViewById(R.id.btnFiskaliziraj).setVisibility(View.GONE);
        findViewById(R.id.btnStorniraj).setVisibility(View.GONE);

        findViewById(R.id.documentBackButton).setOnClickListener(v -> onBackPressed());
        SendMenu.attach(findViewById(R.id.documentMenuButton), this::onEmailClick);
        ((Button) findViewById(R.id.btnTiskaj)).setOnClickListener(v -> onPrintClick());

        // A missing extra gives -1, which goes to getById like any other non-zero id.
        long id = getIntent().getLongExtra(EXTRA_ZOBRACUN_ID, -1);
        ObracunRepository repository = new ObracunRepository(this);

        try {
            // Only RuntimeException is caught here; the dialog shows its message.
            obracun = (id == 0) ? repository.getXObracun()
                                : repository.getById(id);
        } catch (RuntimeException e) {
            Utility.showWarningDialog(this, e.getMessage());
            // The return after finish keeps the title and render code from running without a
            // report.
            finish();
            return;
        }

        if (obracun == null) {
            Utility.showWarningDialog(this, "Obračuna ni bilo mogoče najti.");
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tvDocumentTitle)).setText(headerLine());
        // Render runs only after obracun is known to be non-null.
        render();
    }

    private String headerLine() {
        return ZObracunText.headerLine(obracun);
    }

    private void render() {
        try {
            // The preview uses the fiscal data stored under "printing"; on failure an error dialog
            // appears and the text view keeps its previous content.
            document.setText(ZObracunText.of(getApplicationContext(), obracun,
                    GPersistentFursData.Get("printing")));
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Tekst ni bil kreiran. Prišlo je do napake.", e);
        }
    }

    private ArrayList<String> lines(FursFiscalData data) throws Exception {
        return ZObracunText.lines(getApplicationContext(), obracun, data);
    }

    private void onEmailClick() {
        // E-mail uses what is on screen, so a failed render leads to the empty-report warning.
        String text = document.getText() == null ? "" : document.getText().toString();
        if (text.trim().isEmpty()) {
            Utility.showWarningDialog(this, "Obračun je prazen.");
            return;
        }
        String subject = ZObracunCompose.subject(obracun);
        String html = DocumentHtml.of(subject, text);
        DocumentMail.open(this, subject, text, html,
                ZObracunCompose.fileName(obracun),
                MailRecipients.split(ZObracunMailSettings.recipients()));
    }

    private void onPrintClick() {
        // The printed lines are built from the data passed to this callback, not from the
        // "printing" data used for the preview.
        new SecurePrintGetCredentials(this, data -> {
            try {
                new PrintImmediatelyOrDelay_Switch(true, this, () -> {}).Go(lines(data));
            } catch (Exception e) {
                Utility.showErrorDialog(this, e.getMessage(), e);
            }
        }).print();
    }
}
