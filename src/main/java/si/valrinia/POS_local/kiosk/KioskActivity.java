package si.valrinia.POS_local.kiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.cards.settings.NastavitveActivity;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.sqlite.OperatorStore;
import si.valrinia.POS_local.entry.ValriniaOperater;
import si.valrinia.POS_local.entry.EntryActivity;

/**
 * The kiosk's start screen.
 *
 * <p>One start button. If the kiosk isn't ready to take orders the button is hidden and a
 * sentence says why. In the top corner there is a <b>hidden admin button</b>: tap it seven times
 * quickly, type the password of the operator logged in on the till, and you get the staff menu.
 * That is the only way out for staff; the hardware back button does nothing.
 */
public class KioskActivity extends KioskScreen
{
	/** Taps on the invisible corner needed to reach the admin menu. */
	private static final int ADMIN_TAPS_NEEDED= 7;

	/** The taps must come within this window or the count starts over. */
	private static final long ADMIN_TAP_WINDOW_MS = 2000;

	private int adminTaps = 0;

	private long lastAdminTapAt = 0;

	private TextView start;

	private TextView unavailable;

	private FrameLayout backdrop;

	/** Two image views to fade between. {@link #front} is the one on top. */
	private final ImageView[] layers = new ImageView[2];

	private int front = 0;

	private List<File> slides = new ArrayList<>();

	private int slide = 0;

	private final Handler slideHandler = new Handler(Looper.getMainLooper());

	private final ExecutorService slideLoader = Executors.newSingleThreadExecutor();

	/** Each slide stays up for this long. */
	private static final long SLIDE_MS = 6000;

	/** Cross fade length. */
	private static final long FADE_MS = 1200;

	private int generation = 0;

	private final Runnable imagesChanged = this::startSlideshow;

	/**
	 * Clears the cart and returns to the welcome screen, finishing the calling screen unless
	 * it is the welcome screen itself.
	 */
	static void backToStart(Activity activity)
	{
		KioskCart.clear();

		Intent restart = new Intent(activity, KioskActivity.class);
		restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(restart);

		if (!(activity instanceof KioskActivity))
			activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (isFinishing()) return;

		FrameLayout root= new FrameLayout(this);
		root.setBackgroundColor(KioskUi.BACKGROUND);

		LinearLayout body= new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		root.addView(body, fill());

		// Slideshow pictures, on top.
		backdrop= new FrameLayout(this);
		backdrop.setBackgroundColor(KioskUi.BAR);
		for (int i= 0; i < layers.length; i++)
		{
			layers[i]= new ImageView(this);
			layers[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
			layers[i].setVisibility(View.GONE);
			backdrop.addView(layers[i], fill());
		}
		body.addView(backdrop, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.6f));

		body.addView(KioskUi.rule(this), new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				KioskUi.dp(this, 1)));

		// Welcome text and the button, at the bottom.
		LinearLayout below= new LinearLayout(this);
		below.setOrientation(LinearLayout.VERTICAL);
		below.setGravity(Gravity.CENTER);
		int pad= KioskUi.dp(this, 56);
		below.setPadding(pad, pad, pad, pad);
		body.addView(below, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));

		TextView welcome= KioskUi.text(this, KioskSettings.welcome(), 56, KioskUi.TEXT, true);
		welcome.setGravity(Gravity.CENTER);
		below.addView(welcome);

		start= KioskUi.primaryButton(this, "Začni naročilo");
		start.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		LinearLayout.LayoutParams go= new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, KioskUi.dp(this, 128));
		go.topMargin= KioskUi.dp(this, 40);
		below.addView(start, go);

		// Shown instead of the button when the kiosk may not take orders.
		unavailable= KioskUi.text(this, "", 28, KioskUi.NOTICE_TEXT, true);
		unavailable.setGravity(Gravity.CENTER);
		int notice_pad= KioskUi.dp(this, 28);
		unavailable.setPadding(notice_pad, notice_pad, notice_pad, notice_pad);
		unavailable.setBackground(KioskUi.rounded(this, KioskUi.NOTICE_FILL, KioskUi.NOTICE_TEXT));
		LinearLayout.LayoutParams why= new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		why.topMargin= KioskUi.dp(this, 40);
		below.addView(unavailable, why);

		// The hidden admin button: an invisible touch target in the top corner.
		View corner= new View(this);
		int corner_side= KioskUi.dp(this, 140);
		root.addView(corner, new FrameLayout.LayoutParams(
				corner_side, corner_side, Gravity.TOP | Gravity.END));
		corner.setOnClickListener(v -> countAdminTap());

		setContentView(root);

		root.setOnClickListener(v -> startOrder());
		start.setOnClickListener(v -> startOrder());

		// The hardware back button does nothing. The only way out is the admin button.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed() {}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Back on the welcome screen: start with an empty cart.
		KioskCart.clear();
		showAvailability();

		KioskImages.addListener(imagesChanged);
		startSlideshow();
	}

	@Override
	protected void onPause()
	{
		KioskImages.removeListener(imagesChanged);
		stopSlideshow();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		stopSlideshow();
		slideLoader.shutdownNow();
		super.onDestroy();
	}

	// ---------------------------------------------------------------------------------------
	// Slideshow.
	// ---------------------------------------------------------------------------------------

	/** Load the welcome pictures and start cycling; with none, clear the picture area. */
	private void startSlideshow()
	{
		stopSlideshow();

		KioskImages images= KioskImages.get(this);
		slides= images.welcome();

		if (slides.isEmpty())
		{
			for (ImageView v: layers)
			{
				v.animate().cancel();
				v.setImageDrawable(null);
				v.setVisibility(View.GONE);
			}
			return;
		}

		slide= 0;
		showSlide(generation);
	}

	private void stopSlideshow()
	{
		generation++;   // anything decoding from before must not be shown
		slideHandler.removeCallbacksAndMessages(null);
	}

	/** Decode the current slide off the UI thread and fade to it, then schedule the next. */
	private void showSlide(int gen)
	{
		File file= slides.get(slide % slides.size());
		int width= getResources().getDisplayMetrics().widthPixels;
		int height= getResources().getDisplayMetrics().heightPixels;
		KioskImages images= KioskImages.get(this);

		try
		{
			slideLoader.execute(() ->
			{
				Bitmap bitmap= images.decode(file, width, height);
				slideHandler.post(() ->
				{
					if (gen != generation)
						return;   // the slideshow was stopped or restarted in the meantime

					if (bitmap != null)
						crossfadeTo(bitmap);

					if (slides.size() > 1)
					{
						slideHandler.postDelayed(() ->
						{
							if (gen != generation) return;
							slide= (slide + 1) % slides.size();
							showSlide(gen);
						}, SLIDE_MS);
					}
				});
			});
		}
		catch (RejectedExecutionException ignored) { }  // loader already shut down with the screen
	}

	private void crossfadeTo(Bitmap bitmap)
	{
		ImageView out= layers[front];
		ImageView in= layers[1 - front];
		front= 1 - front;

		out.animate().cancel();
		in.animate().cancel();

		in.setImageBitmap(bitmap);
		in.setAlpha(0f);
		in.setVisibility(View.VISIBLE);
		in.bringToFront();

		in.animate().alpha(1f).setDuration(FADE_MS).withEndAction(() ->
		{
			out.setVisibility(View.GONE);          // let its bitmap be freed
			out.setImageDrawable(null);
		});
	}

	private static FrameLayout.LayoutParams fill()
	{
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Show the start button, or say why the kiosk cannot take orders right now. */
	private void showAvailability()
	{
		String problem= whyUnavailable();
		boolean ok= problem == null;

		start.setVisibility(ok ? View.VISIBLE : View.GONE);
		unavailable.setVisibility(ok ? View.GONE : View.VISIBLE);
		unavailable.setText(ok ? "" : problem);
	}

	/** Null when the kiosk may take orders, otherwise what a guest should be told instead. */
	private static String whyUnavailable()
	{
		if (DataAccessorSingleton.getInstance() == null)
			return "Kiosk trenutno ne sprejema naročil.\nNi povezave z Birokratom.";

		// Nothing can be ordered from an empty menu.
		if (KioskMenu.categories().isEmpty())
			return "Kiosk trenutno ne sprejema naročil.\nMeni je prazen.";

		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Admin entrance.
	// ---------------------------------------------------------------------------------------

	private void startOrder()
	{
		// The button is gone in this case anyway; never rely on that alone.
		if (whyUnavailable() != null)
			return;

		KioskCart.clear();   // a new guest starts with an empty ticket, always

		startActivity(new Intent(this, KioskMenuActivity.class));
	}

	private void countAdminTap()
	{
		long now= SystemClock.elapsedRealtime();
		if (now - lastAdminTapAt > ADMIN_TAP_WINDOW_MS)
			adminTaps= 0;
		lastAdminTapAt= now;
		adminTaps++;

		if (adminTaps < ADMIN_TAPS_NEEDED)
			return;

		adminTaps= 0;
		askForPassword();
	}

	/** Unlock with the password of the operator logged in on the till. */
	private void askForPassword()
	{
		final ValriniaOperater operator= GGlobals.vpisaniOperater;
		if (operator == null)
		{
			// No operator logged in, so there is no password to check: leave the kiosk.
			leaveKiosk();
			return;
		}

		EditText password= new EditText(this);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog dialog= new AlertDialog.Builder(this)
				.setTitle("Osebje")
				.setMessage("Geslo operaterja " + operator.username)
				.setView(password)
				.setPositiveButton("Potrdi", (d, which) ->
				{
					if (passwordMatches(operator, password.getText().toString()))
						showStaffMenu();
					else
						Toast.makeText(this, "Napačno geslo", Toast.LENGTH_LONG).show();
				})
				.setNegativeButton("Prekliči", null)
				.create();

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();
		password.requestFocus();
	}

	/** The operator's cached password, or the local operator store when none is cached. */
	private boolean passwordMatches(ValriniaOperater operator, String typed)
	{
		if (operator.password != null)
			return operator.password.equals(typed);

		return OperatorStore.Factory.getStore(this).verifyLocalPassword(operator.username, typed);
	}

	private void showStaffMenu()
	{
		String[] items= { "Nastavitve kioska", "Nastavitve", "Zapri kiosk" };

		new AlertDialog.Builder(this)
				.setTitle("Osebje")
				.setItems(items, (d, which) ->
				{
					if (which == 0)
						startActivity(new Intent(this, KioskNastavitveActivity.class));
					else if (which == 1)
						startActivity(new Intent(this, NastavitveActivity.class));
					else
						leaveKiosk();
				})
				.setNegativeButton("Prekliči", null)
				.show();
	}

	/** Leave the kiosk: drop the cart and go back to the entry screen in a fresh task. */
	private void leaveKiosk()
	{
		KioskCart.clear();
		KioskCart.forget();

		Intent login= new Intent(this, EntryActivity.class);
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(login);
		finish();
	}

	@Override
	protected boolean timesOut()
	{
		return false;
	}

}
