/*
 * Gives every kiosk screen the same base behaviour: a session check and a keep-awake flag at
 * creation, fullscreen on each resume or focus gain, and an idle timer on a main-thread Handler
 * that any user interaction restarts. When the timer fires, askIfStillThere asks the subclass's
 * timesOut() whether it may time out; if so, it shows a prompt and schedules giveUp fifteen
 * seconds later. giveUp asks timesOut() again and then either returns to the start or re-arms the
 * timer. onPause clears every pending callback, so a screen in the background never times out.
 */
package si.valrinia.POS_local.kiosk;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import si.valrinia.POS_local.common.SessionGuard;

/**
 * Behaviour that every kiosk screen shares: keep the screen on, stay fullscreen,
 * and give up on someone who has walked away.
 */
abstract class KioskScreen extends AppCompatActivity {

	/**
	 * Both the prompt and giveUp are posted on this one handler, so
	 * removeCallbacksAndMessages(null) cancels both at once.
	 */
	private final Handler idle = new Handler(Looper.getMainLooper());
	private final Runnable askIfStillThere = this::askIfStillThere;
	private final Runnable giveUp = this::giveUp;

	private AlertDialog stillThere;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Without a session the guard sends the user back to the entry screen. */
		if (SessionGuard.redirectToEntryIfSessionMissing(this))
			return;
		// This is skipped when the guard has redirected, so only a screen that is really shown is
		// kept awake.
		keepAwake();
	}

	@Override
	protected void onResume() {
		super.onResume();
		goFullscreen();
		restartIdleTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This also cancels a pending giveUp, so a screen left while the prompt is up is not sent
		// back to the start later.
		idle.removeCallbacksAndMessages(null);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		restartIdleTimer();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			goFullscreen();
	}

	private void restartIdleTimer() {
		idle.removeCallbacksAndMessages(null);
		// The value is converted from seconds to milliseconds; for example, the default of 60
		// gives 60000 ms and the minimum of 15 gives 15000 ms.
		idle.postDelayed(askIfStillThere, KioskSettings.idleSeconds() * 1000L);
	}

	/** Ask first; give up fifteen seconds later if nobody answers. */
	private void askIfStillThere() {
		if (isFinishing())
			return;

		// A busy screen skips the prompt and checks again after another full idle period.
		if (!timesOut()) {
			restartIdleTimer();
			return;
		}

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		int pad = KioskUi.dp(this, KioskUi.SCREEN_PAD_DP);
		content.setPadding(pad, pad, pad, pad);
		content.setBackground(KioskUi.rounded(this, KioskUi.SURFACE, Color.TRANSPARENT));

		TextView question = KioskUi.text(this, "Ste še tu?", KioskUi.TITLE_SP, KioskUi.TEXT, true);
		question.setGravity(Gravity.CENTER);
		content.addView(question);

		TextView explanation = KioskUi.text(this,
			"Če ne nadaljujete, se naročilo prekliče.", KioskUi.BODY_SP, KioskUi.TEXT_SECONDARY, false);
		explanation.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams hint = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hint.topMargin = KioskUi.dp(this, 16);
		content.addView(explanation, hint);

		TextView carryOn = KioskUi.primaryButton(this, "Nadaljujem");
		LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLp.topMargin = KioskUi.dp(this, 40);
		content.addView(carryOn, buttonLp);

		// Cancelling by back or an outside tap counts as still being here; restartIdleTimer also
		// removes the giveUp that is already posted.
		stillThere = new AlertDialog.Builder(this)
			.setView(content)
			.setCancelable(true)
			.setOnCancelListener((D) -> restartIdleTimer())
			.create();

		carryOn.setOnClickListener((V) -> {
			stillThere.dismiss();
			restartIdleTimer();
		});

		stillThere.show();
		// The window is adjusted after show(), when it exists: it gets a transparent background so
		// the rounded content shows, and 85% of the screen width, for example 918 px on a 1080 px
		// display.
		if (stillThere.getWindow() != null) {
			stillThere.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			stillThere.getWindow().setLayout(
					Math.round(getResources().getDisplayMetrics().widthPixels * 0.85f),
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// This is posted on the same handler, so any interaction or Nadaljujem tap before it fires
		// cancels it through restartIdleTimer.
		idle.postDelayed(giveUp, 15000);
	}

	private void giveUp() {
		if (stillThere != null && stillThere.isShowing()) {
			stillThere.dismiss();
		}
		/* The screen decides once more whether it may time out. */
		if (!timesOut()) {
			restartIdleTimer();
			return;
		}
		KioskActivity.backToStart(this);
	}

	private void keepAwake() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
	}

	private void goFullscreen() {
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsControllerCompat controller =
				WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
		controller.hide(WindowInsetsCompat.Type.systemBars());
		controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	}

	/** Whether this screen may time out back to the start. */
	protected boolean timesOut() {
		// By default a screen may time out; subclasses override this to stay put while they are
		// busy.
		return true;
	}
}
