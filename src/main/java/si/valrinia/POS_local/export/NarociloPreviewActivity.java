/*
 * Loads one saved order by the id passed in the launching intent and shows it as a read-only
 * document preview. The header shows the date, an optional invoice number and an optional comment.
 * The shared preview layout is reused, so controls that don't apply are hidden, and the two
 * remaining buttons are relabelled to print the order or put it back on the till. The loaded model
 * is kept in a field that render and both button handlers read. If no order is found, the activity
 * warns and finishes before any of them is wired.
 */
package si.valrinia.POS_local.export;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.OrderViewModel;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.order_formatting_serialization.NarociloFormatter;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

/** Shows the formatted order document. */
public class NarociloPreviewActivity extends AppCompatActivity {
    /**
     * Intent extra holding the order's integer id; a missing extra reads as -1, which skips the
     * store lookup.
     */
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";

    private OrderViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_preview);

        int id = getIntent().getIntExtra(EXTRA_ORDER_ID, -1);
        // Negative ids are treated as absent without querying the store, so model stays null and
        // the activity closes.
        model = id < 0 ? null :
                OrderStore.Factory.getStore(getApplicationContext()).getOrderById(id);
        if (model == null) {
            Utility.showWarningDialog(this, "Naročila ni bilo mogoče najti.");
            finish();
            // Returning right after finish() keeps the rest of onCreate from dereferencing a null
            // model.
            return;
        }

        findViewById(R.id.documentBackButton).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.documentMenuButton).setVisibility(View.GONE);
        findViewById(R.id.tvDocumentCopies).setVisibility(View.GONE);
        findViewById(R.id.btnFiskaliziraj).setVisibility(View.GONE);
        findViewById(R.id.btnStorniraj).setVisibility(View.GONE);
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String dt = fmt.format(model.getDate());
        // With invoice number 12 the title reads "Naročilo #12 · " followed by the date; without
        // one the " #" part is left out entirely.
        String num = model.getInvoiceNumber()==null ? "" : " #" + model.getInvoiceNumber();
        ((TextView) findViewById(R.id.tvDocumentTitle)).setText("Naročilo" + num + " · " + dt);

        TextView tvComment = findViewById(R.id.tvDocumentComment);
        String comment = model.getComment() == null ? "" : model.getComment().trim();
        tvComment.setText(comment);
        // A comment that is null or only whitespace trims to empty, and its line is hidden rather
        // than shown blank.
        tvComment.setVisibility(comment.isEmpty() ? View.GONE : View.VISIBLE);

        Button btnTiskaj = findViewById(R.id.btnTiskaj);
        btnTiskaj.setText("Natisni");
        // The print path takes a list, so the single order is wrapped in a one-element list.
        btnTiskaj.setOnClickListener(v ->
                NarociloPrint.print(this, Collections.singletonList(model)));

        Button btnIzvozi = findViewById(R.id.btnIzvozi);
        btnIzvozi.setText("Na blagajno");
        btnIzvozi.setOnClickListener(v -> RestoreToTill.restore(this, model));

        render();
    }

    private void render() {
        TextView tv = findViewById(R.id.tvDocument);
        ArrayList lines;
        try {
            // Lines are formatted for a 32-character width; if formatting fails, a warning is
            // shown and the document text view keeps its previous content.
            lines = new NarociloFormatter(32).Format(model);
        } catch (Exception e) {
            Utility.showWarningDialog(this, e.getMessage());
            return;
        }
        try {
            tv.setText(DocumentPreviewText.of(new DocumentComposerWrapper().compose(lines)));
        } catch (IllegalStateException e) {
            tv.setText(DocumentPreviewText.of(new ArrayList<>(lines)));
        }
    }
}
