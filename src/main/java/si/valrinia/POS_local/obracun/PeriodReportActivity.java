/*
 * Lets the user pick a date range, loads the orders in that range from the local store and turns
 * them into text lines shown in a monospace list, which can then be printed or sent by email.
 * Formatting runs inside the SecurePrintGetCredentials callback, because the formatter needs the
 * taxpayer flag from the credential. generateReport writes reportLines and reportRange, and
 * printReport and emailReport read them. A visible printDock marks that a formatted report exists,
 * so a report must be generated before it can be emailed.
 */
package si.valrinia.POS_local.obracun;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.data.sqlite.OrderStore;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.export.cumulative.SecurePrintGetCredentials;
import si.valrinia.POS_local.mail.DocumentHtml;
import si.valrinia.POS_local.mail.DocumentMail;
import si.valrinia.POS_local.mail.MailRecipients;
import si.valrinia.POS_local.mail.SendMenu;
import si.valrinia.POS_local.mail.ZObracunMailSettings;
import si.valrinia.POS_local.order_finishing.printing.PrintImmediatelyOrDelay_Switch;
import si.valrinia.POS_local.printing.DocumentComposerWrapper;
import si.valrinia.POS_local.printing.DocumentPreviewText;

public class PeriodReportActivity extends AppCompatActivity {

    Button btnDateFrom, btnDateTo, btnGenerate, btnPrint;
    ListView listViewReport;
    View printDock;

    /**
     * Both start at the current moment, and onCreate sets their time of day; queries use only
     * their date part.
     */
    Calendar calFrom = Calendar.getInstance();
    Calendar calTo = Calendar.getInstance();
    /**
     * displayFormat is for button labels, the email range and formatter input; dbFormat builds the
     * query bounds.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * Null until the first generation; after that it holds either the formatted report or a single
     * placeholder message.
     */
    ArrayList<String> reportLines;
    String reportRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_report);

        btnDateFrom = findViewById(R.id.btnDateFrom);
        btnDateTo = findViewById(R.id.btnDateTo);
        btnGenerate = findViewById(R.id.btnGenerate);
        btnPrint = findViewById(R.id.btnPrint);
        listViewReport = findViewById(R.id.listViewReport);
        printDock = findViewById(R.id.printDock);

        // Privzeto: začetek tega meseca do danes
        calFrom.set(Calendar.DAY_OF_MONTH, 1);
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.SECOND, 0);
        calTo.set(Calendar.HOUR_OF_DAY, 23);
        calTo.set(Calendar.MINUTE, 59);
        calTo.set(Calendar.SECOND, 59);

        updateDateButtons();

        // The picker changes the chosen Calendar in place and then refreshes both labels; nothing
        // checks that the start date comes before the end date.
        btnDateFrom.setOnClickListener(v -> showDatePicker(calFrom, () -> updateDateButtons()));
        btnDateTo.setOnClickListener(v -> showDatePicker(calTo, () -> updateDateButtons()));
        btnGenerate.setOnClickListener(v -> generateReport());
        btnPrint.setOnClickListener(v -> printReport());
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        SendMenu.attach(findViewById(R.id.reportMenuButton), this::emailReport);
    }

    private void updateDateButtons() {
        btnDateFrom.setText(displayFormat.format(calFrom.getTime()));
        btnDateTo.setText(displayFormat.format(calTo.getTime()));
    }

    private void showDatePicker(Calendar cal, Runnable onSet) {
        // DatePickerDialog months are zero-based like Calendar.MONTH, so they pass through
        // unchanged; the time-of-day fields are left as they were.
        DatePickerDialog dp = new DatePickerDialog(this, (view, year, month, day) -> {
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            onSet.run();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    private void generateReport() {
        // Fixed time suffixes make both end days count in full, giving bounds of the form
        // "yyyy-MM-dd 00:00:00" to "yyyy-MM-dd 23:59:59".
        String from = dbFormat.format(calFrom.getTime()) + " 00:00:00";
        String to = dbFormat.format(calTo.getTime()) + " 23:59:59";

        List orders = OrderStore.Factory
                .getStore(getApplicationContext())
                .getOrdersByDateRange(from, to);

        // With no orders, a placeholder line is shown and the dock is hidden, so emailReport
        // refuses to send it.
        if (orders.isEmpty()) {
            reportLines = new ArrayList<>();
            reportLines.add("Ni računov v izbranem obdobju.");
            displayReport(reportLines);
            printDock.setVisibility(View.GONE);
            return;
        }

        // The list is formatted only once the credential arrives; if formatting throws, an error
        // dialog is shown, and reportLines and the dock keep their previous state.
        new SecurePrintGetCredentials(this, credential -> {
            try {
            PeriodReportFormatter fmt = new PeriodReportFormatter(32, credential.isDavcniZavezanec());
            // Stored for emailReport, which uses it in the subject and the file name.
            reportRange = displayFormat.format(calFrom.getTime()) + " - " + displayFormat.format(calTo.getTime());
            reportLines = fmt.Format(orders,
                    displayFormat.format(calFrom.getTime()),
                    displayFormat.format(calTo.getTime()));
            displayReport(reportLines);
            printDock.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Utility.showErrorDialog(this, e.getMessage(), e);

            }
        }).print();
    }

    private void displayReport(ArrayList<String> lines) {
        // getView restyles every row, including recycled ones, with a monospace face, small text,
        // zero minimum height and tight raw-pixel padding, so the formatter's column alignment
        // survives and the lines stack closely.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, lines) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = view.findViewById(android.R.id.text1);
                String line = getItem(position);
                text.setTypeface(Typeface.MONOSPACE);
                text.setTextSize(11);
                text.setPadding(8, 1, 8, 1);
                text.setMinHeight(0);
                text.setMinimumHeight(0);
                text.setLineSpacing(0f, 1f);
                return view;
            }
        };
        // With no divider, the lines read as one continuous block of text.
        listViewReport.setDividerHeight(0);
        listViewReport.setAdapter(adapter);
    }

    private void emailReport() {
        // The dock becomes visible only after a successful formatting, so this blocks sending
        // before any report exists and sending the empty-range placeholder.
        if (reportLines == null || printDock.getVisibility() != View.VISIBLE) {
            Utility.showWarningDialog(this, "Najprej pripravite poročilo.");
            return;
        }

        String reportText;
        try {
            // If the composer wrapper throws IllegalStateException, the raw report lines are
            // rendered instead.
            reportText = DocumentPreviewText.of(new DocumentComposerWrapper().compose(reportLines));
        } catch (IllegalStateException wrapperUnavailable) {
            reportText = DocumentPreviewText.of(reportLines);
        }

        // The range comes from the last successful generation, so changing the date pickers
        // afterwards does not change the subject.
        String range = reportRange;
        String suggested = "Periodično poročilo " + range;
        // The subject also serves as the HTML title; the recipients come from the Z-report mail
        // settings and are split into a list.
        DocumentMail.open(this,
                suggested,
                reportText,
                DocumentHtml.of(suggested, reportText),
                DocumentMail.fileName("Periodicno_porocilo_" + range),
                MailRecipients.split(ZObracunMailSettings.recipients()));
    }

    private void printReport() {
        // Returns without printing before any report exists or when the line list is empty.
        if (reportLines == null || reportLines.isEmpty()) return;

        // The completion callback is empty, so this screen does nothing after printing finishes.
        PrintImmediatelyOrDelay_Switch printer = new PrintImmediatelyOrDelay_Switch(
                true, this, () -> {
        });
        printer.Go(reportLines);
    }
}
