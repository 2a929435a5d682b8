package si.valrinia.POS_local.export.cumulative;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.common.Permission;
import si.valrinia.POS_local.common.Permissions;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.StornoReference;
import si.valrinia.POS_local.data.persistent.GPersistentFursData;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.data.sqlite.PartnerRecord;
import si.valrinia.POS_local.data.sqlite.PartnerStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.order_finishing.ExportOrderOperation;
import si.valrinia.POS_local.order_finishing.FiscallizeOperation;
import si.valrinia.POS_local.order_finishing.IFinishingOperation;
import si.valrinia.POS_local.order_finishing.NewThread;
import si.valrinia.POS_local.order_finishing.OpenProgressDialog;
import si.valrinia.POS_local.order_finishing.RunnableOperation;
import si.valrinia.POS_local.order_finishing.StornoThenFiscallizeOperation;
import si.valrinia.POS_local.order_finishing.printing.IntermediateOperation;
import si.valrinia.POS_local.order_finishing.printing.PrintOrderOperation;
import si.valrinia.POS_local.order_formatting_serialization.RacunFormatter;
import si.valrinia.POS_local.orders_full.fiscalization.FursFiscalData;
import si.valrinia.POS_local.orders_full.fiscalization.TestIssuing;
import si.valrinia.POS_local.payment_methods.PaymentMethods;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;
import si.valrinia.POS_local.printing.printer.PrinterAvailability;

/**
 * Read-only preview of one stored document - an invoice or a dobavnica - with
 * printing, export, fiscalization, storno, sending by e-mail and changing the
 * payment method. The document id arrives in the intent.
 */
public class DocumentPreviewActivity extends AppCompatActivity {

    /** The id of the document to show, in the stored database. */
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    private static final int MENU_SEND_BY_EMAIL = 1;
    private static final int MENU_PAYMENT_METHOD = 2;

    private OrderViewModel model;

    /** The lines exactly as shown on screen; also what is sent by e-mail. */
    private List<String> shownLines = new ArrayList<>();

    private TextView title;
    private TextView comment;
    private TextView copies;
    private TextView document;
    private Button btnTiskaj;
    private Button btnIzvozi;
    private Button btnFiskaliziraj;
    private Button btnStorniraj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        title = findViewById(R.id.tvDocumentTitle);
        comment = findViewById(R.id.tvDocumentComment);
        copies = findViewById(R.id.tvDocumentCopies);
        document = findViewById(R.id.tvDocument);
        btnTiskaj = findViewById(R.id.btnTiskaj);
        btnIzvozi = findViewById(R.id.btnIzvozi);
        btnFiskaliziraj = findViewById(R.id.btnFiskaliziraj);
        btnStorniraj = findViewById(R.id.btnStorniraj);

        // Tapping the print count lists every recorded print of the document.
        copies.setOnClickListener(v -> onCopiesClick());

        findViewById(R.id.documentBackButton).setOnClickListener(v -> onBackPressed());

        btnTiskaj.setOnClickListener(v -> onPrintClick());

        // Data kept on the device is never exported from here.
        if (Provisioning.keepsDataOnDevice()) {
            btnIzvozi.setVisibility(View.GONE);
        } else {
            btnIzvozi.setOnClickListener(v -> onExportClick());
        }
        btnFiskaliziraj.setOnClickListener(v -> onFiscallizeClick());

        // Without the storno right there is no button; without an active
        // licence the button is shown dimmed.
        if (Permissions.allows(Permission.STORNO)) {
            btnStorniraj.setOnClickListener(v -> onStornoClick());
            if (!Licence.isActive()) {
                // The button is only dimmed; its listener is set, so a tap still runs
                // onStornoClick.
                btnStorniraj.setAlpha(0.4f);
            }
        } else {
            btnStorniraj.setVisibility(View.GONE);
        }

        // setUpMenu and the dobavnica check read the model, so they must come after a successful
        // reload.
        if (!reload()) {
            return; // reload() has already shown the reason and called finish()
        }
        // A dobavnica is not fiscalized.
        if (isDobavnica()) {
            btnFiskaliziraj.setVisibility(View.GONE);
        }
        setUpMenu();
    }

    /**
     * The overflow menu: sending by e-mail, and changing the payment method
     * for invoices when the user has that right.
     */
    private void setUpMenu() {
        View menu = findViewById(R.id.documentMenuButton);
        // Decided once, when the screen is set up; the menu is not rebuilt if the rights change
        // later.
        boolean canChangePayment = !isDobavnica() && Permissions.allows(Permission.NACIN_PLACILA);
        menu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, menu);
            popup.getMenu().add(0, MENU_SEND_BY_EMAIL, 0, "Pošlji na email");
            if (canChangePayment) {
                // Order 1 keeps this item below sending by e-mail.
                popup.getMenu().add(0, MENU_PAYMENT_METHOD, 1, "Spremeni način plačila");
            }
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == MENU_SEND_BY_EMAIL) {
                    onEmailClick();
                } else if (item.getItemId() == MENU_PAYMENT_METHOD) {
                    onChangePaymentMethodClick();
                }
                // Returning true marks the click as handled.
                return true;
            });
            popup.show();
        });
    }

    /**
     * Loads the document from the stored database and paints it. When the
     * document cannot be found, a warning is shown and the screen finishes.
     *
     * @return whether the document was there to reload
     */
    private boolean reload() {
        int id = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        // A missing extra gives -1, and any negative id is treated as not found without querying
        // the store.
        model = id < 0 ? null
                : OrderStore.Factory.getStore(getApplicationContext()).getOrderById(id);
        if (model == null) {
            Utility.showWarningDialog(this, "Dokumenta ni bilo mogoče najti.");
            finish();
            return false;
        }

        title.setText(documentTitle());
        String note = model.getComment() == null ? "" : model.getComment().trim();
        comment.setText(note);
        // A comment that is blank after trimming hides the field.
        comment.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
        showPrintCount();
        render();
        return true;
    }

    private String documentTitle() {
        String it = isDobavnica() ? "Dobavnica #" : "Račun #";
        // Without an invoice number the title ends in a bare "#".
        return model.getInvoiceNumber() == null ? it : it + model.getInvoiceNumber();
    }

    private boolean isDobavnica() {
        return ("dobavnica").equals(model.getDocumentType());
    }

    /**
     * Formats the document as the printer would, 32 columns wide, and shows
     * it. Formatting errors are shown as a warning.
     */
    private void render() {
        List<String> receipt = new ArrayList<>();
        try {
            loadSignature();
            StornoReference.fill(this, model);
            FursFiscalData fursData = GPersistentFursData.Get("printing");
            receipt = new RacunFormatter(fursData, 32).Format(model);
            // The payment terminal slip is shown below the document.
            if (model.getEllySlip() != null && !model.getEllySlip().equals("")) {
                receipt.add(model.getEllySlip());
            }
        } catch (Exception e) {
            Utility.showWarningDialog(this, e.getMessage());
            return;
        }
        // Set before composing, so if the composer throws, e-mail still sends the lines as
        // formatted. On a formatting error (204) shownLines keeps its previous value, which on the
        // first load is the empty list.
        shownLines = receipt;
        try {
            receipt = (ArrayList<String>) new DocumentComposerWrapper().compose(receipt);
            // After a successful compose, e-mail sends the composed lines, matching what is on
            // screen.
            shownLines = receipt;
            document.setText(DocumentPreviewText.of(receipt));
        } catch (IllegalStateException e) {
            // The composer could not lay the lines out; show them as formatted.
            document.setText(DocumentPreviewText.of(receipt));
        }
    }

    /**
     * Fetches the stored signature for a dobavnica that is not a storno and
     * has none loaded yet.
     */
    private void loadSignature() {
        // A signature already in the model is kept, so later reloads do not query it again.
        if (model.getSignature() != null) {
            return;
        }
        // The signature is looked up by the payment method "Dobavnica", not by the document type
        // that isDobavnica() reads.
        if (!"Dobavnica".equals(model.getPaymentMethod()) || model.getIsStornoInvoice()) {
            return;
        }
        try {
            model.setSignature(
                    OrderStore.Factory.getStore(getApplicationContext())
                            .getSignature(model.getId()));
        } catch (Exception ignored) {
            // A missing signature does not stop the preview.
        }
    }

    /** Shows how many times the document was printed and what the last print
     *  was; hidden for a document that was never printed. */
    private void showPrintCount() {
        int last = model.getStevilkaKopije() == null ? 0 : model.getStevilkaKopije();
        if (last < 1) {
            copies.setVisibility(View.GONE);
            return;
        }
        // Worked example: stevilkaKopije 1 gives "Natisnjeno 1x · zadnji izpis: izvirnik", and 3
        // gives "Natisnjeno 3x · zadnji izpis: KOPIJA 2".
        int wasCopy = last - 1; // 0 is the izvirnik
        copies.setText("Natisnjeno " + last + "x · zadnji izpis: "
                + (wasCopy == 0 ? "izvirnik" : "KOPIJA " + wasCopy));
        copies.setVisibility(View.VISIBLE);
    }

    /** Lists every recorded print of this document with its time. */
    private void onCopiesClick() {
        List<OrderStore.PrintRecord> prints =
                OrderStore.Factory.getStore(getApplicationContext())
                        .getPrints(model.getId());

        StringBuilder text = new StringBuilder();
        for (OrderStore.PrintRecord record : prints) {
            if (text.length() > 0) text.append('\n');
            // Copy number 0 is the original. Each line is the label, a tab, then the print time.
            text.append(record.copyNumber == 0 ? "Izvirnik" : "KOPIJA " + record.copyNumber)
                    .append('\t').append(record.printedAt);
        }
        if (text.length() == 0) {
            text.append("Za ta dokument ni zabeleženih izpisov.");
        }

        new AlertDialog.Builder(this)
                .setTitle("Izpisi dokumenta")
                .setMessage(text.toString())
                .setPositiveButton("V redu", null)
                .show();
    }

    private void onPrintClick() {
        new SecurePrintGetCredentials(this, secureData -> {
            try {
                new PrintOrderOperation(this, true, secureData,
                        new RunnableOperation(o -> reloadOnUiThread())).Execute(new HashMap<>(), model);
            } catch (Exception e) {
                Utility.showErrorDialog(this, "Napaka pri tiskanju računa.", e);
            }
        }).print();
    }

    /**
     * Opens the mail app with the document as text and HTML, addressed to
     * the buyer when the partner register has an e-mail for them.
     */
    private void onEmailClick() {
        // shownLines is empty when formatting failed, so there is nothing to send.
        if (shownLines.isEmpty()) {
            Utility.showWarningDialog(this, "Dokument je prazen.");
            return;
        }
        DocumentMail.open(this,
                documentTitle(),
                DocumentPreviewText.of(shownLines),
                DocumentHtml.of(documentTitle(), shownLines),
                DocumentMail.fileName(documentTitle().replace("#", "")),
                MailRecipients.split(buyerEmail()));
    }

    /**
     * The buyer's e-mail from the partner register, matched by tax number or
     * else by name; empty when there is no match or the lookup fails.
     */
    private String buyerEmail() {
        String tax = model.getBuyerTaxNumber().trim();
        String name = model.getBuyer() == null ? "" : model.getBuyer().trim();
        if (tax.isEmpty() && name.isEmpty()) return "";
        try {
            PartnerRecord byName = null;
            for (PartnerRecord partner :
                    PartnerStore.Factory.getStore(getApplicationContext()).getAll()) {
                // A tax number match returns at once. A name match is only remembered, and the
                // scan goes on in case a later partner matches by tax number.
                if (!tax.isEmpty() && tax.equals(partner.getTaxNumber().trim())) {
                    return partner.getEmail();
                }
                // Only the first partner matching by name is kept, compared case-insensitively
                // after trimming.
                if (byName == null && !name.isEmpty()
                        && name.equalsIgnoreCase(partner.getName().trim())) {
                    byName = partner; // a match by tax number always wins
                }
            }
            return byName == null ? "" : byName.getEmail();
        } catch (Exception e) {
            return "";
        }
    }

    private void onExportClick() {
        // A test invoice is never exported.
        if (TestIssuing.isTestRacun(model)) {
            Utility.showWarningDialog(this, "Testni račun (TEST-TEST) se ne izvaža v Valrinia.");
            return;
        }
        IFinishingOperation finish = new NewThread(this,
                new ExportOrderOperation(this, true, ex -> {
                    throw new RuntimeException(
                            "Izvazanje ni uspelo! Ali imate vklopljen internet?" + ex.getMessage());
                },
                        new RunnableOperation(o -> reloadOnUiThread())),
                (o, ex) -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showErrorDialog(DocumentPreviewActivity.this,
                                "Izvazanje ni uspelo. Ali imate vklopljen internet?", ex);
                    }
                }));
        try {
            finish.Execute(new HashMap<>(), model);
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Prišlo je do napake pri izvažanju.", e);
        }
    }

    private void onFiscallizeClick() {
        // A non-empty EOR means the invoice has already been fiscalized. This is checked before
        // the test-invoice check.
        if (model.getEor() != null && !model.getEor().isEmpty()) {
            Utility.showWarningDialog(this, "Ta račun je že fiskaliziran.");
            return;
        }
        // A test invoice is never fiscalized.
        if (TestIssuing.isTestRacun(model)) {
            Utility.showWarningDialog(this, "Testni račun (TEST-TEST) se ne fiskalizira.");
            return;
        }
        IFinishingOperation finish = new NewThread(this,
                new FiscallizeOperation(this, true,
                        new RunnableOperation(o -> reloadOnUiThread())),
                (o, ex) -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Having no connection to FURS is shown as a warning, not an error, since
                        // fiscalizing can be retried later.
                        if (FiscallizeOperation.isOffline(ex)) {
                            Utility.showWarningDialog(DocumentPreviewActivity.this,
                                    "Ni povezave s FURS. Fiskalizirajte kasneje.");
                            return;
                        }
                        Utility.showErrorDialog(DocumentPreviewActivity.this, "Prišlo je do napake pri fiskalizaciji.", ex);
                    }
                }));
        try {
            finish.Execute(new HashMap<>(), model);
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Prišlo je do napake pri fiskalizaciji.", e);
        }
    }

    /**
     * Stornos the document, then prints and exports the storno where the
     * till allows it and closes the screen.
     */
    private void onStornoClick() {
        if (DeactivatedTill.blocks(this)) return;
        if (model.getIsStornoInvoice()) {
            Utility.showWarningDialog(this, "Ta dokument je storno in ga ni mogoče stornirati.");
            return;
        }
        if (model.getIsStornoed()) {
            Utility.showWarningDialog(this, "Ta dokument je že storniran.");
            return;
        }
        FursFiscalData fursData;
        try {
            // The fiscal data is read before anything is stornoed, so a failure here leaves the
            // document untouched.
            fursData = GPersistentFursData.Get("storno");
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Napaka pri storniranju računa.", e);
            return;
        }
        StornoThenFiscallizeOperation storno =
                new StornoThenFiscallizeOperation(this, isDobavnica(), null);
        storno.setNext(afterStornoOperation(fursData, storno));
        IFinishingOperation finish = new NewThread(this,
                new OpenProgressDialog(this, storno),
                (o, ex) -> runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationStatusDisplayer.progressClose();
                        Utility.showErrorDialog(DocumentPreviewActivity.this, "Prišlo je do napake pri stornaciji.", ex);
                    }
                }));
        try {
            finish.Execute(new HashMap<>(), model);
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Nisem uspel stornirati!", e);
        }
    }

    /**
     * What runs after the storno: print it when a printer is ready, export it
     * unless data is kept on the device, then close the screen. The chain is
     * run on the storno document, not on the original.
     */
    private IFinishingOperation afterStornoOperation(FursFiscalData fursData,
                                                     StornoThenFiscallizeOperation storno) {
        // The chain is built backwards, each step wrapping the next. It runs as export, then
        // print, then finish(). finish() is posted to the UI thread because the chain runs from
        // the background operation.
        IFinishingOperation closing = new RunnableOperation(o -> runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApplicationStatusDisplayer.progressClose();
                finish();
            }
        }));
        // Printer readiness is checked once, when the storno is started, not when it completes.
        if (PrinterAvailability.isReady()) {
            closing = new PrintOrderOperation(this, true, fursData, closing);
        }
        // Export failures after a storno are ignored by the empty handler. Closing still depends
        // on the export operation calling its next step.
        IFinishingOperation exported = !Provisioning.keepsDataOnDevice()
                ? new ExportOrderOperation(this, true, ex -> {
                }, closing)
                : closing;
        // The chain receives the storno document from storno.getStornoedModel() and ignores the
        // model passed in. So the print and export after a storno act on the new storno document,
        // never on the original.
        return new IntermediateOperation(this, (secureData, ignored, next) -> {
            OrderViewModel stornoedModel = storno.getStornoedModel();
            if (stornoedModel == null) throw new Exception("Nisem uspel stornirati!");
            if (next != null) {
                try {
                    next.Execute(secureData, stornoedModel);
                } catch (Exception e) {
                    // The storno itself is already done.
                    runOnUiThread(() -> {
                        ApplicationStatusDisplayer.progressClose();
                        Toast.makeText(getApplicationContext(),
                                "Storno je uspel, tiskanje ali izvoz storna ni uspel: "
                                        + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        finish();
                    });
                }
            }
        }, exported);
    }

    /**
     * Explains why this invoice's payment method can no longer be changed,
     * or returns null when it still can.
     */
    private String paymentMethodChangeRefusal() {
        // The checks run in this order and the first that applies is the reason given. A storno
        // invoice is refused as such even if it also has a terminal slip.
        if (model.getIsStornoInvoice()) {
            return "Storno računa ni mogoče spremeniti.";
        }
        if (model.getIsStornoed()) {
            return "Račun je storniran, zato mu načina plačila ni mogoče spremeniti.";
        }
        // Paid through the payment terminal.
        if (model.getEllySlip() != null && !model.getEllySlip().isEmpty()) {
            return "Račun je bil plačan prek plačilnega terminala, zato mu "
                    + "načina plačila ni mogoče spremeniti. Uporabite storno.";
        }
        if (!isThisYear()) {
            return "Račun je iz preteklega poslovnega leta, zato mu "
                    + "načina plačila ni mogoče spremeniti.";
        }
        if (model.getPaymentMethod() == null) {
            return "Račun nima zapisanega načina plačila.";
        }
        return null;
    }

    private boolean isThisYear() {
        String date = model.getDateString();
        // A missing or short date allows the change.
        if (date == null || date.length() < 4) {
            return true; // nothing to judge by is not a reason to refuse
        }
        // The first four characters of the date string are taken as the year and compared with the
        // device's current calendar year.
        return date.substring(0, 4).equals(
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    }

    private void onChangePaymentMethodClick() {
        String refusal = paymentMethodChangeRefusal();
        if (refusal != null) {
            Utility.showWarningDialog(this, refusal);
            return;
        }
        // The method at the time of the tap is captured, so the confirmation text and the log
        // entry use it even after the model is reloaded.
        String oldMethod = model.getPaymentMethod();
        List<String> targets = PaymentMethods.changeTargets(oldMethod);
        if (targets.isEmpty()) {
            Utility.showWarningDialog(this,
                    "Ni drugega vklopljenega načina plačila, v katerega bi lahko spremenili račun.");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Plačano: " + oldMethod)
                .setItems(targets.toArray(new String[0]),
                        (dialog, which) -> confirmPaymentMethodChange(oldMethod, targets.get(which)))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /** Asks for confirmation before changing the payment method. */
    private void confirmPaymentMethodChange(String oldMethod, String newMethod) {
        new AlertDialog.Builder(this)
                .setTitle("Sprememba načina plačila")
                .setMessage("Račun #" + model.getInvoiceNumber()
                        + " spremenim iz \"" + oldMethod + "\" v \"" + newMethod + "\"?")
                .setPositiveButton("Spremeni", (d, w) -> changePaymentMethod(oldMethod, newMethod))
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * Stores the new payment method, logs the change, tells the operator
     * whether a Z report must be reprinted and, unless data is kept on the
     * device, exports the changed invoice again.
     */
    private void changePaymentMethod(String oldMethod, String newMethod) {
        OrderStore store =
                OrderStore.Factory.getStore(getApplicationContext());
        Integer zNumber;
        try {
            // Both store calls share one try. A failure in either skips the log entry, the reload,
            // the message and the re-export.
            store.changePaymentMethod(model.getId(), newMethod);
            zNumber = store.zReportNumberOf(model.getId());
        } catch (Exception e) {
            Utility.showErrorDialog(this, "Načina plačila ni bilo mogoče spremeniti.", e);
            return;
        }
        EventLog.paymentMethodChanged(
                model.getInvoiceNumber(), oldMethod, newMethod, zNumber);
        // Reloading before the message shows the new payment method on screen and replaces model
        // with a freshly read copy.
        reload();
        Utility.showWarningDialog(this, afterChangeMessage(newMethod, zNumber));
        if (!Provisioning.keepsDataOnDevice()) {
            try {
                // The invoice is marked unexported both in the store and in memory before export
                // runs. If marking fails, nothing is exported and no error is shown.
                OrderStore.Factory.getStore(getApplicationContext())
                        .markUnexported(model.getId());
                model.setExported(false);
            } catch (Exception e) {
                return;
            }
            // Export failures are not shown here.
            IFinishingOperation finish = new NewThread(this,
                    new ExportOrderOperation(this, true, ex -> {
                    },
                            new RunnableOperation(o -> reloadOnUiThread())),
                    (o, ex) -> {
                    });
            try {
                finish.Execute(new HashMap<>(), model);
            } catch (Exception ignored) {
                // Export failures are not shown here.
            }
        }
    }

    private String afterChangeMessage(String newMethod, Integer zNumber) {
        StringBuilder message = new StringBuilder(
                "Način plačila je spremenjen v \"" + newMethod + "\".");
        // A null number means no Z report covers this invoice yet. Otherwise the operator is told
        // which Z report to reprint.
        if (zNumber == null) {
            message.append("\n\nZ obračun za ta račun še ni bil narejen, zato bo "
                    + "upoštevan pri naslednjem Z obračunu.");
        } else {
            message.append("\n\nPOZOR: ta račun je že zajet v Z obračun št. ")
                    .append(zNumber).append(", ki je bil natisnjen s starim načinom plačila. ")
                    .append("Z obračun št. ").append(zNumber)
                    .append(" ponovno natisnite in ga zamenjajte s starim izpisom.");
        }
        return message.toString();
    }

    /** Reloads the document on the UI thread, for use from background operations. */
    private void reloadOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }
}
