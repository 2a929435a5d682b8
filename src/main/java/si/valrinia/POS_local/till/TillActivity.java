package si.valrinia.POS_local.till;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEventConsumer;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationRetry;
import si.valrinia.POS_local.barcode_scanning.BarcodeInput;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncEvent;
import si.valrinia.POS_local.valrinia_sync.ValriniaSyncWatcher;
import si.valrinia.POS_local.valrinia_sync.MizeApplier;
import si.valrinia.POS_local.common.DeactivatedTill;
import si.valrinia.POS_local.common.Licence;
import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.ellypos.android.dialog.EllyPos;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.logging.EventLog;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.Partner;
import si.valrinia.POS_local.pricing.BundlePricer;
import si.valrinia.POS_local.pricing.LinePricer;
import si.valrinia.POS_local.sifranti.sifrantpartnerjev.BuyersActivity;
import si.valrinia.POS_local.till.overflow.TillOverflow;
import si.valrinia.POS_local.till.overflow.TillSidePanel;

/**
 * The till window: a pager of till screens with a navigation bar at the bottom,
 * a side menu, and the barcode input. It owns the order cursors and asks the screens
 * to redraw themselves when the order changes.
 */
public class TillActivity extends AppCompatActivity implements
        TillNavBar.OnScreenSelected, IDataAccessorCaller {

    private static final String TAG = "TillActivity";

    /** Intent flag (read in onCreate AND onNewIntent): open straight on Seznam. */
    private static final String EXTRA_OPEN_SEZNAM = "till_open_seznam";

    /** A till window already on screen brings itself to Seznam from {@link #onNewIntent}. */
    private boolean seznamRequested = false;

    /**
     * Which {@link TouchscreenSifrantStore#revision()} {@link #onResume} last rendered the
     * screens for; a different revision on resume redraws the current screen.
     */
    private int renderedLayoutRevision = -1;

    /** Whether the current gesture started on the strip that disables pager swiping. */
    private boolean swipeStartedOnAStrip = false;

    /**
     * Opens the till directly on the Seznam screen. An already open till receives the
     * intent in {@link #onNewIntent} ({@code SINGLE_TOP | CLEAR_TOP}).
     */
    public static Intent openOnSeznam(Context fromContext) {
        Intent intent = new Intent(fromContext, TillActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_OPEN_SEZNAM, true);
        return intent;
    }

    /** Saved instance state key for the screen currently on top. */
    private static final String STATE_CURRENT_SCREEN = "till_current_screen";

    private TillScreen current;
    private ViewPager2 pager;
    private TillPagerAdapter pagerAdapter;
    private TillNavBar navBar;

    private TillSidePanel menuPanel;

    private BarcodeInput barcode;

    /**
     * The order fingerprint each screen was last drawn at — settling on a screen with an
     * unchanged order does not redraw it.
     */
    private final java.util.HashMap<TillScreen, String> drawnAt = new java.util.HashMap<>();

    /**
     * Opens or closes the side menu for the given host, creating the panel on first use.
     */
    public void toggleMenu(View anchor, TillOverflow.Host host) {
        // The panel is created and added to till_root only once. Later calls reuse it and only
        // swap the host and the open/close listener.
        if (menuPanel == null) {
            menuPanel = new TillSidePanel(this, host);
            ((FrameLayout) findViewById(R.id.till_root))
                    .addView(menuPanel, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
        menuPanel.setHost(host);
        // The menu button turns a quarter turn while the panel is open.
        menuPanel.setOnOpenChanged(open -> {
            anchor.setContentDescription(open ? "Zapri meni" : "Odpri meni");
            anchor.animate().rotation(open ? 90f : 0f).setDuration(420)
                    .setInterpolator(PathInterpolatorCompat
                            .create(0.22f, 0.61f, 0.36f, 1f)).start();
        });
        // Placed just below the header; recomputed on every toggle.
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) menuPanel.getLayoutParams();
        // Placed just below the header: for example, a pager top of 48 px and a header of 56 px
        // give a top margin of 104 px. This is recomputed on every toggle because the pager's top
        // is only known after layout.
        lp.topMargin = (pager == null ? 0 : pager.getTop()) + TillHeader.heightPx(this);
        menuPanel.setLayoutParams(lp);
        menuPanel.toggle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the guard redirects, nothing below is set up. pager, navBar and barcode stay null,
        // which the null checks in the other lifecycle methods allow for.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) {
            return;
        }
        setContentView(R.layout.activity_till);

        // Completion is reported to onDataAccessorInstantiationCompleted.
        new BiroboxDataAccessor(GPersistentApiKey.Get(), this);

        // The restored screen is resolved before the pager is built, so setupPager starts on it.
        current = restoreScreen(savedInstanceState);
        // Open on Seznam when asked to, but only on a fresh start, not on a restore.
        if (savedInstanceState == null &&
                getIntent().getBooleanExtra(EXTRA_OPEN_SEZNAM, false) &&
                TillScreen.visible().contains(TillScreen.SEZNAM)) {
            current = TillScreen.SEZNAM;
        }

        setupPager();
        renderNavBar();

        // Deactivated till: banner always, explanation only on a fresh start.
        showDeactivation(savedInstanceState == null);

        barcode = new BarcodeInput(this,
                findViewById(R.id.till_barcode_scanner_parent),
                R.id.till_barcode_gun,
                this::onScanned);

        // The camera preview is allowed only on the Seznam screen.
        barcode.setPreviewAllowed(current == TillScreen.SEZNAM);
        barcode.onCreate();
    }

    // -- Deactivated till ------------------------------------------------------

    /**
     * Shows the deactivation banner on a deactivated till and, when {@code announce} is
     * set, also the explanation and a log entry.
     */
    private void showDeactivation(boolean announce) {
        if (Licence.isActive()) {
            return;
        }
        TextView banner = findViewById(R.id.till_deactivated_banner);
        banner.setText("Blagajna je deaktivirana");
        banner.setVisibility(View.VISIBLE);
        banner.setOnClickListener(v -> DeactivatedTill.explain(this));
        if (announce) {
            DeactivatedTill.explain(this);
            EventLog.deactivatedTillEntered();
        }
    }

    /** The screen on top survives rotation and process death (restored in onCreate). */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString(STATE_CURRENT_SCREEN, current.name());
        }
    }

    /**
     * The saved screen if it is still visible, otherwise the default screen.
     */
    private TillScreen restoreScreen(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(STATE_CURRENT_SCREEN);
            if (name != null) {
                try {
                    // valueOf throws IllegalArgumentException for a name that is no longer a
                    // constant, which falls through to the default screen.
                    TillScreen restored = TillScreen.valueOf(name);
                    if (TillScreen.visible().contains(restored)) {
                        return restored;
                    }
                } catch (IllegalArgumentException ignored) {
                    // The saved name is no longer a screen
                }
            }
        }
        return TillScreen.defaultScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register and unregister are paired in onStart and onStop. EventBus rejects registering
        // the same subscriber twice.
        EventBus.getDefault().register(this);
        FiscalizationRetry.startWatching(this);
        ValriniaSyncWatcher.startWatching();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        FiscalizationRetry.stopWatching(this);
        ValriniaSyncWatcher.stopWatching();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as in onCreate. Returning here skips every refresh below.
        if (SessionGuard.redirectToEntryIfSessionMissing(this)) {
            return;
        }

        // A screen that was hidden while away is left for ISKANJE. renderNavBar below then
        // rebuilds the bar for the new visible set.
        if (!TillScreen.visible().contains(current)) {
            showScreen(TillScreen.ISKANJE);
        }
        renderNavBar();
        // Cursors are rebuilt after a resume, so an order changed elsewhere is read fresh rather
        // than from a cached cursor.
        cursorCache.clear();
        // The order or the settings may have changed while away: the current screen redraws now,
        // every other one on its next settle.
        refreshCurrentScreen();

        // The touchscreen layout may have been saved while we were away.
        if (renderedLayoutRevision != TouchscreenSifrantStore.revision()) {
            renderedLayoutRevision = TouchscreenSifrantStore.revision();
            refreshCurrentScreen();
        }

        if (seznamRequested) {
            // The flag is cleared first, so each intent opens Seznam at most once.
            seznamRequested = false;
            openSeznamNow();
        }

        if (barcode != null) {
            barcode.onResume();
        }

        if (EllyPos.activeInstance != null) {
            EllyPos.activeInstance.onActivityResume();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent's extras instead of the original
        // ones.
        setIntent(intent);
        // Handled in onResume, which follows.
        seznamRequested = intent.getBooleanExtra(EXTRA_OPEN_SEZNAM, false);
    }

    /**
     * Moves the pager to the Seznam screen and redraws the current screen.
     */
    private void openSeznamNow() {
        int position = pagerAdapter == null ? -1 : pagerAdapter.positionOf(TillScreen.SEZNAM);
        if (position >= 0) {
            // The slide has no animation. current and the nav bar follow through the pager's
            // onPageSelected callback.
            pager.setCurrentItem(position, false);
        }
        if (navBar != null) {
            navBar.setSelected(current);
        }
        if (barcode != null) {
            barcode.setPreviewAllowed(current == TillScreen.SEZNAM);
        }
        refreshCurrentScreen();
    }

    /** Data layer came up — make it available to the rest of the app. */
    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor instance) {
        DataAccessorSingleton.setInstance(instance);
    }

    // -- Background fiscalization ----------------------------------------------

    /** Handles a background fiscalization event on the main thread. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFiscalizationEvent(FiscalizationEvent event) {
        Log.d(TAG, "FiscalizationEvent received");
        new FiscalizationEventConsumer(this).CunsumeEvent(event);
    }

    /** Applies a Valrinia sync outcome on the main thread. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValriniaSyncEvent(ValriniaSyncEvent event) {
        MizeApplier.apply(this, event);
    }

    /*
     * Back closes the side menu if it is open; otherwise it asks whether to return to
     * the entry screen, which is then started in a new, cleared task.
     */
    @Override
    public void onBackPressed() {
        if (menuPanel != null && menuPanel.isOpen()) {
            menuPanel.close();
            return;
        }
        new BiroboxAlertDialogPrompt().show(this, "Ali se želite vrniti na vpisno okno?", "", "", "",
                new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        Intent launch = new Intent(TillActivity.this, EntryActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so back from the entry screen
                        // does not return to this till.
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launch);
                        return null;
                    }
                });
    }

    // -- Seznam strip result ---------------------------------------------------

    /**
     * Result of the buyers list: sets (or clears) the buyer on the current order,
     * reprices it and redraws the current screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1 from the buyers list changes the order. Any other result leaves
        // the buyer as it was.
        if (requestCode == BuyersActivity.EXTRA_RESULT_CODE &&
                resultCode == 1) {
            try {
                // Missing data and a missing extra both give -1, which clears the buyer instead of
                // setting one.
                int chosenBuyerId = (data == null) ? -1
                        : data.getIntExtra(BuyersActivity.EXTRA_CHOSEN_BUYER, -1);
                if (chosenBuyerId == -1) {
                    GGlobals.SetBuyerNull(getCursor());
                } else {
                    GGlobals.SetBuyer(getCursor(), chosenBuyerId);
                }
                LinePricer.repriceForBuyer(getCursor());
                BundlePricer.rebalance(getCursor());
            } catch (Exception e) {
                showFailure("Partnerja ni bilo mogoče dodati na naročilo.", e);
            }
            // The redraw runs after a failure as well, so the screen shows whatever state the
            // order was left in.
            refreshCurrentScreen();
        }
    }

    // -- Content + navigation --------------------------------------------------

    /**
     * Sets up the pager of visible screens; every screen is kept alive off-screen.
     */
    private void setupPager() {
        pager = findViewById(R.id.till_content);

        pagerAdapter = new TillPagerAdapter(this, TillScreen.visible());
        pager.setAdapter(pagerAdapter);
        // All screens are kept off-screen, not just the visible ones. With 5 screens the limit is
        // 4. This lets fragmentFor find every screen's fragment once it has been created.
        pager.setOffscreenPageLimit(TillScreen.values().length - 1);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                TillScreen settled = pagerAdapter.screenAt(position);
                if (settled != null) {
                    current = settled;
                    if (navBar != null) {
                        navBar.setSelected(settled);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    // The redraw waits for the pager to come to rest. Pages passed during a slide
                    // are not redrawn, only the one it stops on.
                    onSettled();
                }
            }
        });

        int startPosition = pagerAdapter.positionOf(current);
        if (startPosition >= 0) {
            pager.setCurrentItem(startPosition, false);
        }
        // Draw the first screen once the pager is laid out.
        pager.post(this::onSettled);
    }

    /**
     * Fires when the pager comes to rest — redraws the settled screen if the order has
     * changed since it was last drawn, then allows the camera preview only on Seznam.
     */
    private void onSettled() {
        if (pager == null || pagerAdapter == null) {
            return;
        }
        TillScreen settled = pagerAdapter.screenAt(pager.getCurrentItem());
        if (settled == null) {
            return;
        }
        redrawIfStale(settled);
        if (barcode != null) {
            barcode.setPreviewAllowed(settled == TillScreen.SEZNAM);
        }
    }

    /**
     * Redraws a screen when the order has changed since the screen was last drawn.
     *
     * @param screen The screen to bring up to date.
     */
    private void redrawIfStale(TillScreen screen) {
        String order = orderFingerprint();
        // A null fingerprint always redraws. The fingerprint is recorded only when the fragment
        // exists, so a screen not yet created is drawn once it is.
        if (order == null || !order.equals(drawnAt.get(screen))) {
            TillFragment fragment = fragmentFor(screen);
            if (fragment != null) {
                fragment.onTillDataChanged();
                drawnAt.put(screen, order);
            }
        }
    }

    /**
     * Identifies the state of the current order: its table, total quantity and sum.
     *
     * @return The fingerprint, or null when the order can't be read.
     */
    private String orderFingerprint() {
        try {
            ITableCursor cursor = getCursor();
            if (cursor == null) {
                return null;
            }
            // For example, table 3 with 2 articles summing to 12.5 gives "3/2/12.5". Two orders
            // with the same table, quantity and sum give the same fingerprint.
            return cursor.getTableIndex() + "/" + TillOrder.totalQuantity(cursor)
                    + "/" + cursor.getSumOfArticlesOnOrderList();
        } catch (Exception e) {
            Log.w(TAG, "Order fingerprint could not be read", e);
            return null;
        }
    }

    /** Forgets what every screen was drawn at, so each redraws on its next settle. */
    private void invalidateDrawnScreens() {
        drawnAt.clear();
    }

    /**
     * The screen's fragment, if the pager has already created it.
     */
    private TillFragment fragmentFor(TillScreen screen) {
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("f" + screen.ordinal());
        return fragment instanceof TillFragment ? (TillFragment) fragment : null;
    }

    /** Rebuilds the navigation bar for the visible screens and syncs the pager pages. */
    private void renderNavBar() {
        List<TillScreen> visible = TillScreen.visible();
        if (!visible.contains(current)) {
            // If no screen is visible, ISKANJE is used as the fallback.
            current = visible.isEmpty() ? TillScreen.ISKANJE : visible.get(0);
        }
        // The pager is moved back to current only when setPages returns true.
        if (pagerAdapter != null && pagerAdapter.setPages(visible)) {
            int position = pagerAdapter.positionOf(current);
            if (position >= 0) {
                pager.setCurrentItem(position, false);
            }
        }
        LinearLayoutCompat navDock = findViewById(R.id.till_nav_dock);
        // The bar is rebuilt from scratch, so the previous bar and its selection are dropped.
        navDock.removeAllViews();
        navBar = new TillNavBar(this, visible, current, this);
        navDock.addView(navBar);
    }

    @Override
    public void onTillScreenSelected(TillScreen screen) {
        showScreen(screen);
    }

    /**
     * Slides to the given screen; the redraw, if due, follows in {@link #onSettled()}.
     * Before the pager exists the screen is only remembered.
     */
    public void showScreen(TillScreen screen) {
        try {
            if (pager == null || pagerAdapter == null) {
                // Before the pager exists, the screen is only stored. setupPager then starts on
                // it.
                current = screen;
                return;
            }
            int position = pagerAdapter.positionOf(screen);
            if (position >= 0) {
                // The slide is animated. The redraw, if due, happens when the pager goes idle.
                pager.setCurrentItem(position, true);
            }
        } catch (Exception e) {
            showFailure("Zaslona " + screen.label() + " ni bilo mogoče odpreti.", e);
        }
    }

    /**
     * Redraws the current screen without leaving it; the other screens redraw on their
     * next settle.
     */
    public void refreshCurrentScreen() {
        // Clearing first makes every other screen redraw on its next settle, even if its stored
        // fingerprint still matches.
        invalidateDrawnScreens();
        TillFragment fragment = fragmentFor(current);
        if (fragment != null) {
            fragment.onTillDataChanged();
        }
        drawnAt.put(current, orderFingerprint());
    }

    // -- Swipe handling --------------------------------------------------------

    /**
     * A gesture that starts on the no-swipe strip disables pager swiping until the
     * gesture ends, so the strip's own horizontal scrolling doesn't slide the screens.
     *
     * @param ev The touch event.
     * @return The result of the normal dispatch of the same event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The decision is made once, at ACTION_DOWN, and holds for the whole gesture.
            swipeStartedOnAStrip = startedOnHorizontalStrip(ev);
            if (pager != null && swipeStartedOnAStrip) {
                // Swiping is disabled before the event is dispatched, so the pager never begins
                // intercepting this gesture.
                pager.setUserInputEnabled(false);
            }
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swipeStartedOnAStrip = false;
            if (pager != null) {
                // Swiping is re-enabled on every UP or CANCEL, whether or not this gesture
                // disabled it.
                pager.setUserInputEnabled(true);
            }
        }
        return handled;
    }

    /** Whether the touch lies on the strip to whose horizontal swipe the pager must step aside. */
    private boolean startedOnHorizontalStrip(MotionEvent ev) {
        View strip = findViewById(R.id.till_no_swipe);
        if (strip == null || !strip.isShown()) {
            return false;
        }
        int[] location = new int[2];
        strip.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Both sides are screen coordinates: raw touch points against the strip's on-screen
        // location. The edges count as inside.
        return x >= location[0] && x <= location[0] + strip.getWidth()
                && y >= location[1] && y <= location[1] + strip.getHeight();
    }

    /** The barcode input of this window. */
    public BarcodeInput barcode() { return barcode; }

    // -- Lifecycle forwarding (the scanner needs all of this) ------------------

    @Override
    protected void onPause() {
        super.onPause();
        if (barcode != null) { barcode.onPause(); }
    }

    @Override
    protected void onDestroy() {
        // The scanner is released before super.onDestroy tears down the window.
        if (barcode != null) { barcode.onDestroy(); }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (barcode != null) { barcode.onRequestPermissionsResult(requestCode, grantResults); }
    }

    // -- Order handling (TillActivity owns the cursor) -------------------------

    /**
     * Adds the scanned article to the current order; a failure is shown to the waiter.
     */
    private void onScanned(String code) {
        try {
            TillOrder.add(getCursor(), code);
        } catch (Exception e) {
            // A null or blank code is reported as "(prazna koda)". Other codes are trimmed before
            // being shown.
            showFailure("Artikla " + (code == null || code.trim().isEmpty()
                    ? "(prazna koda)" : code.trim())
                    + " ni v sifrantu artiklov.", e);
            return;
        }
        // The redraw happens only when the add succeeded. A failure returns right after the
        // dialog.
        refreshCurrentScreen();
    }

    /** Cursors per table index — cached until the next resume. */
    private final HashMap<Integer, ITableCursor> cursorCache = new HashMap<>();

    /** The current table's order cursor. */
    public ITableCursor getCursor() throws Exception {
        // The current table is read from the persistent store on every call, so switching tables
        // needs no cache reset.
        return getCursor(GPersistentCurrentTable.Get());
    }

    /** A specific table's order cursor. */
    public ITableCursor getCursor(int tableIndex) throws Exception {
        ITableCursor cursor = cursorCache.get(tableIndex);
        if (cursor == null) {
            // Each table gets one cursor, created on first use and kept until the cache is cleared
            // in onResume.
            cursor = GGlobals.tableCursorFactoryCreate(tableIndex);
            cursorCache.put(tableIndex, cursor);
        }
        return cursor;
    }

    /**
     * Makes the table current and shows the default screen for an empty table,
     * otherwise Seznam.
     */
    public void setActiveTable(int tableIndex) {
        GPersistentCurrentTable.Set(tableIndex);
        showBuyerOf(tableIndex);
        // An empty table opens on the default screen. A table with lines, or one that cannot be
        // read, opens on Seznam.
        showScreen(isTableEmpty(tableIndex) ? TillScreen.defaultScreen()
                : TillScreen.SEZNAM);
    }

    /**
     * Makes the table current without leaving the current screen.
     */
    public void switchTable(int tableIndex) {
        GPersistentCurrentTable.Set(tableIndex);
        showBuyerOf(tableIndex);
        refreshCurrentScreen();
    }

    /** The screens show the buyer of the table made current: its own partner, or none. */
    private void showBuyerOf(int tableIndex) {
        try {
            Partner partner = getCursor(tableIndex).getPartner();
            GGlobals.buyerName = partner == null || partner.getName() == null ? "" : partner.getName();
        } catch (Exception e) {
            GGlobals.buyerName = "";
            Log.e(TAG, "Kupca mize " + tableIndex + " ni bilo mogoce prebrati.", e);
        }
    }

    /**
     * Whether a table's order is empty; an unreadable order counts as not empty.
     *
     * @param tableIndex The table to read.
     * @return Whether the table's order is empty.
     */
    private boolean isTableEmpty(int tableIndex) {
        try {
            return getCursor(tableIndex).getOrderList().size() == 0;
        } catch (Exception e) {
            Log.e(TAG, "Narocila mize " + tableIndex + " ni bilo mogoce prebrati.", e);
            // An unreadable order counts as not empty, so setActiveTable falls back to Seznam.
            return false;
        }
    }

    // -- Error reporting -------------------------------------------------------

    /**
     * Logs a failure and shows it in a dialog.
     *
     * @param message The message for the waiter.
     * @param cause The failure — its message is appended below the message.
     */
    public void showFailure(String message, Exception cause) {
        Log.e(TAG, message, cause);
        new AlertDialog.Builder(this)
                .setTitle("Napaka")
                .setMessage(cause == null ? message : message + "\n\n" + cause.getMessage())
                .setPositiveButton("OK", null)
                .show();
    }
}
