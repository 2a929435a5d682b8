package si.valrinia.POS_local.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

/** The customer's last sight of the kiosk: the order number, and what to do with it.
 *
 *  Goes back to {@link KioskActivity#backToStart} on its own after a while, or at once when "Končano" is
 *  tapped or back is pressed. When the receipt did not print or the payment needs staff, the message says
 *  so and the screen stays up longer. */
public class KioskDoneActivity extends KioskScreen {
    /**
     * Extra keys are private, so the only way in is forCash or forCard.
     */
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_PAID = "paid";
    /** Null when there is no printing problem to pass on. */
    private static final String EXTRA_PRINT_PROBLEM = "print_problem";
    /** Null when there is nothing for staff to look at. */
    private static final String EXTRA_STAFF_PROBLEM = "staff_problem";

    private static final long BACK_TO_START_MS = 20_000L;
    /** Longer, because now the customer has been told something went wrong and they need time to act on it. */
    private static final long BACK_TO_START_WITH_PROBLEM_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Set once the intent has been read in {@code onCreate}. */
    private long backToStartMs = BACK_TO_START_MS;

    /**
     * Cash orders are never marked paid and never carry a staff problem.
     */
    static Intent forCash(Context context, int number, String printProblem) {
        return intent(context, number, false, printProblem, null);
    }

    static Intent forCard(Context context, int number, String printProblem, String staffProblem) {
        return intent(context, number, true, printProblem, staffProblem);
    }

    private static Intent intent(Context context, int number, boolean paid, String printProblem, String staffProblem) {
        Intent intent = new Intent(context, KioskDoneActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_PAID, paid);
        intent.putExtra(EXTRA_PRINT_PROBLEM, printProblem);
        intent.putExtra(EXTRA_STAFF_PROBLEM, staffProblem);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // the base screen may already have finished this one
        // A missing number reads as 0, which is shown as "-" below.
        int number = getIntent().getIntExtra(EXTRA_NUMBER, 0);
        boolean paid = getIntent().getBooleanExtra(EXTRA_PAID, false);
        String receiptProblem = getIntent().getStringExtra(EXTRA_PRINT_PROBLEM);
        String paymentProblem = getIntent().getStringExtra(EXTRA_STAFF_PROBLEM);
        // Must be set here, before onResume arms the timer with it; either problem alone is enough
        // for the 60 second wait.
        if (receiptProblem != null || paymentProblem != null) backToStartMs = BACK_TO_START_WITH_PROBLEM_MS;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(KioskUi.BACKGROUND);
        int pad = KioskUi.dp(this, 40);
        root.setPadding(pad, pad, pad, pad);

        root.addView(centered(KioskUi.text(this, paid ? "Plačano. Hvala!" : "Hvala!",
                48, KioskUi.TEXT, true)));
        root.addView(centered(KioskUi.text(this,
                "Vaša številka naročila", 30, KioskUi.TEXT_SECONDARY, false)), spaced(32));
        root.addView(centered(KioskUi.text(this,
                number > 0 ? String.valueOf(number) : "-", 200, KioskUi.ACCENT, true)), spaced(8));

        // A staff problem overrides the paid and unpaid wording, even for a card payment.
        root.addView(centered(KioskUi.text(this, paymentProblem != null ? "Prosimo, pokažite račun osebju."
                : paid ? "Počakajte na prevzem."
                : "Plačajte na blagajni\nin povejte številko.",
                34, KioskUi.TEXT, true)), spaced(24));

        if (receiptProblem != null) {
            TextView notice = KioskUi.text(this, paid
                    ? "Računa ni bilo mogoče natisniti - zapomnite si številko."
                    : "Potrdila ni bilo mogoče natisniti - zapomnite si številko.",
                    24, KioskUi.NOTICE_TEXT, false);
            root.addView(centered(notice), spaced(32));
        }
        if (paymentProblem != null) {
            root.addView(centered(KioskUi.text(this, paymentProblem, 18, KioskUi.TEXT_SECONDARY, false)), spaced(16));
        }

        // The receipt problem's detail comes after the payment detail, so when both are present
        // the two short texts sit together under the larger notice.
        if (receiptProblem != null) {
            TextView deputyNotice = KioskUi.text(this, receiptProblem, 18, KioskUi.TEXT_SECONDARY, false);
            root.addView(centered(deputyNotice), spaced(8));
        }

        TextView done = KioskUi.primaryButton(this, "Končano");
        LinearLayout.LayoutParams wide = spaced(48);
        wide.width = ViewGroup.LayoutParams.MATCH_PARENT;
        root.addView(done, wide);
        done.setOnClickListener(v -> KioskActivity.backToStart(this));

        setContentView(root);
        // Back goes to the start rather than to the screen before this one.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { KioskActivity.backToStart(KioskDoneActivity.this); }
        });
    }

    @Override protected boolean timesOut() { return false; } // the explicit limit below replaces the base class's

    // Armed on every resume and cleared on every pause, so only the visible screen goes back to start.
    @Override protected void onResume() {
        super.onResume();
        // Posts the timer, using the 20 or 60 second limit chosen in onCreate.
        handler.postDelayed(() -> KioskActivity.backToStart(this), backToStartMs);
    }

    @Override protected void onPause() {
        super.onPause();
        // Null clears everything posted on this handler, which only ever carries the back-to-start
        // timer.
        handler.removeCallbacksAndMessages(null);
    }

    private static TextView centered(TextView view) { view.setGravity(Gravity.CENTER); return view; }

    private LinearLayout.LayoutParams spaced(int topDp) {
        // Full width, so the centred gravity of each text centres it on the screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = KioskUi.dp(this, topDp);
        return params;
    }
}
