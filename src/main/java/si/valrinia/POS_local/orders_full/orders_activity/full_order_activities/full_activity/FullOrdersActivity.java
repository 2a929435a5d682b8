/*
 * Drives the full ordering screen: a five-page pager holds a table grid, an item-type grid, an
 * item grid, an empty spacer page and the order list, and a footer of buttons is rebuilt for each
 * page. Grid callbacks from ElementsGrid are routed by page number to table or item handlers.
 * Tapping a table persists it as the current table, and tapping or long-pressing an item adds or
 * removes an order row through an ITableCursor for that table. Cursors are cached per table number
 * and dropped on every resume, and all fragments are rebuilt when the touchscreen layout revision
 * changes. Quantity badges and checkmarks are child views in each button's overlay layout, found
 * and replaced by fixed view ids.
 */
package si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.full_activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.valrinia.POS_local.BiroboxAlertDialogPrompt;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEvent;
import si.valrinia.POS_local.background.background_fiscalization.FiscalizationEventConsumer;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.SessionGuard;
import si.valrinia.POS_local.common.elements_fragment.DataFactory;
import si.valrinia.POS_local.common.elements_fragment.ElementsGrid;
import si.valrinia.POS_local.common.elements_fragment.TablesFragment;
import si.valrinia.POS_local.common.elements_fragment.pojos.ColorCombination;
import si.valrinia.POS_local.common.elements_fragment.pojos.Table;
import si.valrinia.POS_local.common.elements_fragment.pojos.TableButton;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.persistent.GPersistentCurrentTable;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.entry.EntryActivity;
import si.valrinia.POS_local.orders_full.fragment.OrdersFragment;
import si.valrinia.POS_local.orders_full.layouts.EmptyFragment;
import si.valrinia.POS_local.orders_full.layouts.FourButtonsLayout;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.CustomViewPager;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.FragmentTransitionHandler;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.OrderTabSectionsPagerAdapter;
import si.valrinia.POS_local.orders_full.orders_activity.full_order_activities.TablesFragmentFactory;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.OrderListHelper;
import si.valrinia.POS_local.orders_full.orders_activity.order_state.order_table_cursor.ITableCursor;
import si.valrinia.POS_local.sifranti.sifrantArtiklov.Row;

/**
 * Receives grid events (click, double tap, long click, after-initialize) and footer button clicks;
 * the page argument of each grid event is compared with the *_FRAGMENT_IDX constants to decide
 * which handler runs.
 */
public class FullOrdersActivity extends AppCompatActivity
implements
		ElementsGrid.ElementsGridEvents,
		FourButtonsLayout.OnFourButtonsClickListener{

	/**
	 * Returns the cursor for the table stored in GPersistentCurrentTable, reusing the cached one
	 * if present; throws whatever the cursor factory throws.
	 */
	public ITableCursor provideCurrentTableCursor() throws Exception{
		return getCursor();
	}

	/**
	 * Recreated by renderAllFragments on each layout rebuild; pages 0 to 4 are tables, item types,
	 * items, an empty spacer and orders.
	 */
	CustomViewPager mainViewPager;
	/**
	 * Button currently showing the checkmark, kept so the next table click can remove it; set by
	 * tableAfterInitialize or onTableClick.
	 */
	TableButton previousSelection;
	/**
	 * Last page passed to onPageSelected, used to tell whether the spacer page was reached moving
	 * forward.
	 */
	int currentPage=0;

	final static int TABLES_FRAGMENT_IDX = 0;
	final static int ITEM_TYPES_FRAGMENT_IDX = 1;
	final static int ITEMS_FRAGMENT_IDX = 2;



	/**
	 * Static, so the welcome wait in renderAllFragments runs once per process rather than once per
	 * activity instance.
	 */
	public static boolean loaded = false;

	/**
	 * Touchscreen layout revision the current fragments were built from; -1 until the first
	 * render, and compared in onResume to decide whether to rebuild.
	 */
	private int renderedLayoutRevision = -1;

	private ITableCursor getCursor() throws Exception{
		return getCursor( GPersistentCurrentTable.Get() );
	}

	/**
	 * Maps a table number to its cursor so badge counts and item taps for the same table share one
	 * instance until onResume clears the map.
	 */
	private final java.util.HashMap< Integer , ITableCursor > cursorCache = new java.util.HashMap<>();

	/**
	 * Lazy lookup: on a miss the factory creates the cursor and it is stored, so later calls with
	 * the same n return that instance until the cache is cleared.
	 */
	private ITableCursor getCursor( int n ) throws Exception{
		ITableCursor cursor = cursorCache.get(n);
		if (cursor == null){
			cursor = GGlobals.tableCursorFactoryCreate(n);
			cursorCache.put(n,cursor);
		}
		return cursor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView when there is no session, so nothing after this line may
		// assume the layout exists in that case.
		if (SessionGuard.redirectToEntryIfSessionMissing(this)) return;
		setContentView(R.layout.activity_full_orders);

		// Builds mainViewPager; it must run before the transition handler, which is given that
		// pager.
		renderAllFragments();

		/* Handle tab selection "persistence": */
		new FragmentTransitionHandler(
				this, mainViewPager
		).onCreate_handlePossibleTransitionToOrdersActivity();

		// The footer starts on the page from the intent: destinationFragment when coming from the
		// orders screen, otherwise the tables page.
		rerenderFooterButtons(getCurrentFragment());

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (SessionGuard.redirectToEntryIfSessionMissing(this)) return;

		// Invalidate cached cursors so that the current table is reloaded
		cursorCache.clear();

		// The cursors were dropped just above, so badges drawn after this use freshly created
		// cursors. Rebuilding only on a revision change avoids redoing the pager on every resume;
		// right after onCreate the revisions match, so no second render happens.
		if (renderedLayoutRevision != TouchscreenSifrantStore.revision()){
			renderAllFragments();
			rerenderFooterButtons(getCurrentFragment());
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Registered only while started and paired with the unregister in onStop, so fiscalization
		// events arrive only between onStart and onStop.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN )
	public void onFiscalizationEvent( FiscalizationEvent e ) {
		// Delivered on the main thread as the subscription requests; a fresh consumer handles each
		// event.
		FiscalizationEventConsumer consumer = new FiscalizationEventConsumer( this );
		consumer.CunsumeEvent( e );
	}

	private void renderAllFragments(){
		// Recorded first so that onResume treats this revision as already rendered.
		renderedLayoutRevision = TouchscreenSifrantStore.revision();

		/* Initialize Fragments for ViewPager: */
		final ArrayList<Fragment> myFragments = new ArrayList<Fragment>();
		{
			/* Tables Fragment: */
			Fragment tablesFragment = new TablesFragmentFactory().prepareTablesFragment();
			myFragments.add(tablesFragment);
		}

		// The same item-type list feeds both the item-type grid and the title of the items grid,
		// so both use the same categories.
		ArrayList<Table> itemTypes = DataFactory.getItemTypes();

		{
			/* Items types fragment: */
			Fragment itemTypesFragment = prepareItemTypesFragment(itemTypes);
			myFragments.add( itemTypesFragment );
		}

		{
			/* Main items fragment: */
			Fragment itemsFragment = prapareItemsFragment(itemTypes);
			myFragments.add(itemsFragment);
		}

		{
			/* Fragment proxy for animation: */
			Fragment delayFragment = new EmptyFragment();
			// Spacer page at index 3; onPageSelected forwards past it to the orders page.
			myFragments.add( delayFragment );
		}

		{
			/* Orders Fragment: */
			Fragment ordersFragment = new OrdersFragment();
			myFragments.add(ordersFragment);
		}

		OrderTabSectionsPagerAdapter pagerAdapter = new OrderTabSectionsPagerAdapter(
				getSupportFragmentManager(), myFragments
		);

		mainViewPager = findViewById(R.id.OrdersTab_ViewPager);
		mainViewPager.setAdapter(pagerAdapter);

		// Shows the 1000 ms welcome wait only on the first render in the process.
		if( ! loaded ){
			loaded = true;
			ApplicationStatusDisplayer.fakeWait(
					FullOrdersActivity.this, "Dobrodošli...", 1000
			);
		}
	}

	private TablesFragment
	prapareItemsFragment( ArrayList< Table > itemTypes ) {
		// The items page opens on the last stored category; if that index is past the list, the
		// title is empty but items are still loaded for index n.
		int n = lastSelectedItemTypeIndex();
		String name = n < itemTypes.size() ? itemTypes.get( n ).getName() : "";
		final ArrayList<Table> elementList = DataFactory.getItems(
				""+n
		);
		return TablesFragment.newInstance(
				elementList, ITEMS_FRAGMENT_IDX, name,
				new HashMap<Integer, ColorCombination>(), 0, true, 15, false,
				"Ločitev", "V tej kategoriji ni aktivnih artiklov.\n\nVklopite jih v meniju \"Uredi kategorije\"."
		);
	}

	private TablesFragment
	prepareItemTypesFragment( ArrayList< Table > elementList ) {
		return TablesFragment.newInstance(
				elementList, ITEM_TYPES_FRAGMENT_IDX, "Kategorije", new HashMap<Integer, ColorCombination>(),
				lastSelectedItemTypeIndex(),
				false, 15, false, "",
				"Vse kategorije so skrite.\n\nPrikažete jih v meniju \"Uredi kategorije\"."
		);
	}

	private int lastSelectedItemTypeIndex(){
		String S = GPersistentString.Get("ITEMTYPE");
		// An empty stored value means 0, and values outside the visible category range also fall
		// back to 0; for example, a stored 7 with 5 visible categories gives 0.
		int n = Integer.parseInt( S.isEmpty() ? "0" : S );
		return 0 <= n && n < DataFactory.visibleItemTypes().size()
		? n : 0
		;
	}

	/**
	 * Persists the category index as a string under ITEMTYPE, which lastSelectedItemTypeIndex
	 * reads back when the fragments are rebuilt.
	 */
	private void storeLastSelectedItemTypeIndex( int n ){
		GPersistentString.Set(
				"ITEMTYPE", ""+ n
		);
	}

	private void rerenderFooterButtons( int currentFragment ){
		LinearLayoutCompat dockContainer = findViewById(R.id.footerDock);
		// The existing footer is removed first so only one button row is docked.
		dockContainer.removeAllViews();
		try {
			FourButtonsLayout btnsLayout = new FourButtonsLayout( FullOrdersActivity.this, FullOrdersActivity.this, currentFragment );
			dockContainer.addView( btnsLayout );
		}catch ( Exception e){
			// If the button row cannot be built, the dialog's OK calls finishAffinity, which
			// closes this activity and those beneath it in the task.
			AlertDialog.Builder AD1 = new AlertDialog.Builder( FullOrdersActivity.this );
			AD1.setTitle( "Fatal exception" ).setMessage( "During attempt to create command buttons: " + e.getMessage())
					.setPositiveButton(
							"OK", ( param1, param2 ) -> finishAffinity()
					)
					.show();
		}
	}

	@Override
	public void onClick(int page, Table table, TableButton view, int position){
		/* When the Fragment with tables or inner items is clicked:
		 * */
		if(page == TABLES_FRAGMENT_IDX){
			onTableClick(table,view);
		}

		if(page == ITEM_TYPES_FRAGMENT_IDX){
			onItemTypeClick(page,table,view,position);
		}

		if(page == ITEMS_FRAGMENT_IDX){
			onItemClick(page,table,view,position);
		}
	}

	@Override
	public void onDoubleTap(int page, Table table, TableButton view, int position){
		/* Double click handler for Tables Fragment:
		 * */
		if(page == TABLES_FRAGMENT_IDX){
			onTableDoubleTap(table);
		}
	}

	@Override
	public void onLongClick(int page, Table table, TableButton view, int position) {
		/* On long click for Tables Fragment: */
		if(page == TABLES_FRAGMENT_IDX){
			onTableLongClick(table,view);
		}

		/* On long click for main items: */
		if(page == ITEMS_FRAGMENT_IDX){
			onItemLongClick(page,table,view,position);
		}
	}

	@Override
	public void afterInitialize(int page, Table table, TableButton view, int position) {
		if (page == ITEMS_FRAGMENT_IDX){
			itemAfterInitialize(table,view);
		}
		if (page == TABLES_FRAGMENT_IDX){
			tableAfterInitialize(table,view);
		}
	}

	/**
	 * Runs when a table button is built and again after the table is edited, so it must be
	 * repeatable: each overlay it adds first removes any overlay with the same id.
	 */
	private void tableAfterInitialize( Table table, TableButton view ){


		// An index match marks this button as the current table; it becomes previousSelection so
		// the next table click can clear its checkmark.
		if(GPersistentCurrentTable.Get() == Integer.parseInt(table.getIndex())){
			previousSelection = view;
			overlayCheckmarkWithCorrectColor(view,GPersistentCurrentTable.Get());
		}
		PersistentTableIdxToTableParams ptttp = new PersistentTableIdxToTableParams();

		// Indicate that there is an order on the table:
		try {
			// A comparator that accepts every row sums all quantities on this table's cursor, so
			// rows of 2 and 3 give 5. Any failure, such as a non-numeric quantity, just leaves the
			// badge off.
			int thisTable = getCurrentKolicina(Integer.parseInt(table.getIndex()), table, (tableName, tableElement) -> true); /* true zato da vzame vse kolicine hkrati*/

			if (thisTable > 0) {
				String textColor;
				// Tables with a saved custom colour get a white badge and others a black one; the
				// same colour is passed as both badge background and text, and the background is
				// drawn faint.
				if (ptttp.Contains(table.getIndex()) && ptttp.Get(Integer.parseInt(table.getIndex())+"").getDefaultColor() != -1){
					textColor = "#ffffff";
				} else {
					textColor = "#000000";
				}
				overlayKolicinaBottom(view, thisTable +"", textColor,textColor);
			}
		} catch (Exception e){
		}

		if (ptttp.Contains(table.getIndex())){ // Renames the table if table index was already renamed
			view.setText(ptttp.Get(table.getIndex()).getName());
			view.setBackgroundColor(ptttp.Get(table.getIndex()).getDefaultColor());
		}
		// -1 is opaque white as an ARGB int (0xFFFFFFFF), so it means no custom colour. Picking
		// white in the edit dialog also stores -1, which gives black text like an unedited table.
		int currentBackgroundColor = ptttp.Contains(table.getIndex()) ? ptttp.Get(Integer.parseInt(table.getIndex())+"").getDefaultColor() : -1;
		if (ptttp.Contains(table.getIndex()) && currentBackgroundColor != -1) {
			view.setTextColorHex("#ffffff");
		} else {
			view.setTextColorHex("#000000");
		}
	}

	/**
	 * Moves the checkmark from the previous selection to this button and persists the table index
	 * as the current table that getCursor uses.
	 */
	void onTableClick(Table table, TableButton view){
		if(previousSelection != null){
			View previousCheckmark = previousSelection.getOverlayLayout().findViewById(CHECKMARK_ID);
			if (previousCheckmark != null) previousSelection.getOverlayLayout().removeView(previousCheckmark);
		}
		GPersistentCurrentTable.Set(Integer.parseInt(table.getIndex()));
		overlayCheckmarkWithCorrectColor(view,Integer.parseInt(table.getIndex()));
		previousSelection = view;
	}

	/**
	 * A fixed id lets a checkmark overlay be found and removed from any button's overlay layout.
	 */
	static int CHECKMARK_ID = 98327173;

	/**
	 * Prefills the edit dialog with the saved name when one exists, otherwise with the table's own
	 * name.
	 */
	void onTableLongClick(Table table, TableButton view){
		String name = table.getName();
		PersistentTableIdxToTableParams ptttp = new PersistentTableIdxToTableParams();
		if (ptttp.Contains(table.getIndex())) name = ptttp.Get(table.getIndex()).getName();
		editTableDialog(table,view,name);
	}

	/**
	 * Saves the chosen name and colour under the table index, then re-runs tableAfterInitialize to
	 * repaint the button with them.
	 */
	private void onTableLongClickFinish(Table table, TableButton view, String name, int color){
		PersistentTableIdxToTableParams ptttp = new PersistentTableIdxToTableParams();
		ptttp.Set(table.getIndex(), new TableParams(name, color));
		tableAfterInitialize( table, view );
	}

	/**
	 * Sets the current table from the table name parsed as a number, then jumps straight to the
	 * orders page at index 4.
	 */
	void onTableDoubleTap(Table table){
		GPersistentCurrentTable.Set(Integer.parseInt(table.getName()));
		mainViewPager.setCurrentItem(4); /* Index of Orders Fragment. */
	}

	/**
	 * Stores the category, then fills the items page with that category's items; page + 1 equals
	 * ITEMS_FRAGMENT_IDX because this is only called for page 1. When the items fragment is not
	 * found, the pager is moved first and the fill is retried once on a posted runnable. A false
	 * result from that retry is ignored.
	 */
	void onItemTypeClick(int page, Table elementData, TableButton view, int itemTypeSerialNumber){
		storeLastSelectedItemTypeIndex( itemTypeSerialNumber );
		if( setItemsFragmentData(page+1,elementData,itemTypeSerialNumber) ){
			mainViewPager.setCurrentItem(ITEMS_FRAGMENT_IDX);
		}else{
			mainViewPager.setCurrentItem(ITEMS_FRAGMENT_IDX);
			mainViewPager.post( () -> {
				setItemsFragmentData(page+1,elementData,itemTypeSerialNumber);
			} );
		}
	}

	/**
	 * Finds the fragment at pager position NSWITCHER by a tag built from the pager id and that
	 * position. It returns false when no fragment has that tag yet; otherwise it replaces that
	 * fragment's items and title and returns true.
	 */
	private boolean setItemsFragmentData( int NSWITCHER, Table elementData, int itemTypeSerialNumber ){
		/* ITEMS_FRAGMENT_IDX */
		String tag = "android:switcher:"+R.id.OrdersTab_ViewPager+":"+NSWITCHER;
		TablesFragment itemsFragment = (TablesFragment)
				getSupportFragmentManager().findFragmentByTag( tag )
		;
		if ( itemsFragment == null ) {
			return false;
		}
		itemsFragment.setNewData(
				DataFactory.getItems(
						""+itemTypeSerialNumber
				),
				elementData.getName()
		);
		return true;
	}

	/**
	 * The separation button gets a fixed purple background and never shows a count.
	 */
	private void itemAfterInitialize( Table element, TableButton btn ){
		if( element.getTag().equals("LAST_BUTTON") ){
			btn.setBackgroundColor( GGlobals.PURPLEBADGE );
			return;
		}

		try{
			// Counts this article's quantity on the current table by matching the trimmed row code
			// with the trimmed button tag; a zero count leaves no badge.
			int quantityOrdered = getCurrentKolicina(
					GPersistentCurrentTable.Get(), element,
					(tag,tableElement) -> tag.equals( tableElement.getTag().trim() )
			);
			if( quantityOrdered != 0 ){
				overlayKolicina(btn,""+quantityOrdered);
			}
		}catch( Exception e ){
		}

	}

	void onItemClick(int page, Table element, TableButton view, int position){

		// Check if 'Ločitev' button was clicked:
		if( element.getTag().equals("LAST_BUTTON") ){
			// Separation rows are added to the current table's order list with no badge update; a
			// failure shows a toast instead.
			try{
				ITableCursor cursor = getCursor();
				cursor.addArticleOnOrderList(
					Row.createSeparation()
				);
				return;
			}catch( Exception e){
				Toast.makeText(this, "Ločitve ni bilo mogoče narediti!", Toast.LENGTH_SHORT).show();
				return;
			}
		}


		try {
			// Adds one row for the article found by the button's tag, then recounts from the
			// cursor, so the badge shows the total of all matching rows rather than a local
			// increment.
			ITableCursor cursor = getCursor();
			cursor.addArticleOnOrderList(
					GGlobals.barkodaToRow(
							element.getTag()
					)
			);

			int quantityOrdered = getCurrentKolicina(
					cursor, element,
					(tag,tableElement) -> tag.equals( tableElement.getTag().trim() )
			);
			overlayKolicina(view, quantityOrdered+"");
		}catch( Exception e ){
			Toast.makeText( this, itemActionFailedMessage( element, "dodati"), Toast.LENGTH_SHORT ).show();
		}
	}

	void onItemLongClick(int page, Table element, TableButton view, int position){
		try {
			ITableCursor cursor = getCursor();

			// Removes an article row for the button's tag, then recounts the same way as
			// onItemClick.
			cursor.removeArticleFromOrderList(
					GGlobals.barkodaToRow(
							element.getTag()
					)
			);

			int quantityOrdered = getCurrentKolicina(
					cursor, element,
					(tag,tableElement) -> tag.equals( tableElement.getTag().trim() )
			);
			// The badge is removed when the quantity for this article reaches 0, otherwise it is
			// redrawn with the new total.
			if(quantityOrdered == 0) removeOverlayKolicina(view);
			else overlayKolicina(view, quantityOrdered+"");

		}catch( Exception e ){
			Toast.makeText( this, itemActionFailedMessage( element, "odstraniti"), Toast.LENGTH_SHORT ).show();
		}
	}

	/**
	 * Builds the failure toast and names the trimmed article code when the element has a non-blank
	 * tag; a tag of " 1024 " puts 1024 in the message.
	 */
	private String itemActionFailedMessage( Table element, String action ){
		String tag = element == null ? null : element.getTag();
		if( tag == null || tag.trim().isEmpty() ) return "Artikla ni bilo mogoče "+action+"!";
		return "Artikla "+tag.trim()+" ni bilo mogoče "+action+"!";
	}

	/**
	 * With ITEM_TYPES_FRAGMENT_IDX at 1, page 3 is the spacer and page 4 is the orders list.
	 * Reaching page 3 from a lower page forwards to page 4, while coming back from page 4 leaves
	 * it on 3. The footer is rebuilt only for pages 0 to 3.
	 */
	public void onPageSelected(int pageNumber){
		if (pageNumber == ITEM_TYPES_FRAGMENT_IDX + 2 && ( currentPage < ITEM_TYPES_FRAGMENT_IDX + 2 ) ) /* Set ViewPager on Orders fragment if Order Main Button was pressed */
			mainViewPager.setCurrentItem(ITEM_TYPES_FRAGMENT_IDX + 3);
		currentPage = pageNumber;
		if( pageNumber < ITEM_TYPES_FRAGMENT_IDX + 3 ) rerenderFooterButtons( pageNumber );
	}
	@Override
	public void onFooterButtonClick(int page){
		mainViewPager.setCurrentItem(page,true);
	}

	@Override
	public void onBackPressed(){
		BiroboxAlertDialogPrompt backPrompt = new BiroboxAlertDialogPrompt();
		backPrompt.show(this,"Ali se želite vrniti na vpisno okno?","","","", new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Intent vnosnoOkno = new Intent(FullOrdersActivity.this,EntryActivity.class);
				vnosnoOkno.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(vnosnoOkno);
				return null;
			}
		});
	}

	private int getCurrentFragment(){
		// Intent extras decide the start page: destinationFragment (default 2, the items page)
		// when fromorders is true, otherwise page 0.
		return gotHereFromOrdersActivity() ? getIntent().getIntExtra("destinationFragment",ITEMS_FRAGMENT_IDX) : 0;
	}

	private boolean gotHereFromOrdersActivity(){
		return getIntent().getBooleanExtra("fromorders",false);
	}

	//Function to parse android color to hexadecimal color code
	public String colorToHex(int color) {
		// Produces #aarrggbb with alpha first, a form Color.parseColor accepts; 0xFFE95CCA gives
		// #ffe95cca.
		return String.format("#%02x%02x%02x%02x", (color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
	}

	/* Overlay view to indicate that the table is selected: */
	private void overlayCheckmarkWithCorrectColor(TableButton view, int n){
		View previousCheckmark = view.getOverlayLayout().findViewById(CHECKMARK_ID);
		if (previousCheckmark != null) view.getOverlayLayout().removeView(previousCheckmark);
		PersistentTableIdxToTableParams ptttp = new PersistentTableIdxToTableParams();
		if (ptttp.Contains(n+"") && ptttp.Get(n+"").getDefaultColor() != -1){
			overlayCheckmark(view,colorToHex(ptttp.Get(n+"").getDefaultColor()),"#ffffff");
		} else {
			overlayCheckmark(view,"#ffffff","#000000");
		}
	}
	/**
	 * Builds a rounded pill at the top right of the overlay holding a tinted checkbox image; the
	 * pill carries CHECKMARK_ID so callers can find and remove it.
	 */
	private void overlayCheckmark(TableButton view, String backgroundColor, String checkmarkColor){
		LinearLayout linearLayout = new LinearLayout(FullOrdersActivity.this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
		lp.setMargins(1,1,1,1);
		linearLayout.setLayoutParams(lp);
		linearLayout.setId(View.generateViewId());
		// Background color with round ends
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(10);
		background.setColor(Color.parseColor(backgroundColor));
		linearLayout.setBackground(background);


		// Let's add the image view.
		ImageView imageView = new ImageView(FullOrdersActivity.this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(0,0,0,0);
		imageView.setLayoutParams(lp);
		imageView.setPadding(0,0,0,0);

		Drawable image = ContextCompat.getDrawable(FullOrdersActivity.this, R.drawable.checkbox);
		if(image != null){
			// mutate gives this image its own drawable state, so the colour filter does not tint
			// other uses of the same checkbox resource.
			image = image.mutate();
			image.setColorFilter(Color.parseColor(checkmarkColor), PorterDuff.Mode.SRC_IN);
		}
		imageView.setImageDrawable(image);

		linearLayout.addView(imageView);

		// Overrides the generated id set above; the fixed id is what the lookups rely on.
		linearLayout.setId(CHECKMARK_ID);
		// Add the checkmark to the button's overlay layout.
		view.getOverlayLayout().addView(linearLayout);
	}

	static int KOLICINA_BADGE_ID = 378109343;
	/**
	 * Draws the table's order count as a bottom-centred badge of 60 by 55 pixels, replacing any
	 * earlier badge with the same id so repeated initialisation never stacks badges.
	 */
	private void overlayKolicinaBottom(TableButton view, String kolicina, String backgroundColor, String textColor){
		FrameLayout overlayLayout = view.getOverlayLayout();
		View previousBadge = overlayLayout.findViewById(KOLICINA_BADGE_ID);
		if (previousBadge != null) overlayLayout.removeView(previousBadge);

		// Text view.
		TextView textView = new TextView(view.getContext());
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(60, 55, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		lp3.setMargins(10,10,10,30);
		textView.setLayoutParams(lp3);
		textView.setText(kolicina);
		textView.setGravity(Gravity.CENTER);
		GradientDrawable color = new GradientDrawable();
		color.setCornerRadius(5);
		color.setColor(Color.parseColor(backgroundColor));
		// setAlpha affects only the background drawable, so text in the same colour stays fully
		// opaque while the background is faint.
		color.setAlpha(75);
		textView.setBackground(color);
		textView.setTextColor(Color.parseColor(textColor));

		textView.setId(KOLICINA_BADGE_ID);

		overlayLayout.addView(textView);
	}
	/**
	 * Shows a dialog to rename and recolour a table. Confirming reads the checked swatch's colour
	 * back from layer 0 of its background, or uses -1 when none is checked. It keeps nameHint if
	 * the text field is empty and passes both values to onTableLongClickFinish.
	 */
	private void editTableDialog(Table table, TableButton tableButton, String nameHint){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_pick_table,null);
		dialogBuilder.setView(dialogView);


		TextView title = new TextView(this);
		title.setPadding(10, 10, 10, 10);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.BLACK);
		title.setTextSize(20);
		dialogBuilder.setCustomTitle(title);

		EditText amount = dialogView.findViewById(R.id.amount);
		amount.setText(nameHint);



		RadioGroup colorPicker = dialogView.findViewById(R.id.color_picker);

		// Define the colors you want to use
		int[] colors = {Color.parseColor("#FFFFFF"), Color.parseColor("#E95CCA"),Color.parseColor("#A241EF"),Color.parseColor("#17AA8F"),Color.parseColor("#D17100"),Color.parseColor("#A0B718")};

		// Create the radio buttons and set their background colors
		createColorPickerRadioButtons(colorPicker, colors);

		final AlertDialog alertDialog = dialogBuilder.create();

		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Hides the keyboard 500 ms after dismissal through a posted runnable.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						hideKeyboard(FullOrdersActivity.this);
					}
				}, 500);
			}
		});
		amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
		Button confirm = dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Get the ID of the selected radio button
				int selectedColorId = colorPicker.getCheckedRadioButtonId();
				RadioButton selectedColorButton = dialogView.findViewById(selectedColorId);

				// Get the color of the selected radio button
				int selectedColor = -1;
				if (selectedColorButton != null) {
					// Relies on the layer layout built in createColorPickerRadioButtons, where
					// layer 0 is the filled swatch circle.
					selectedColor = ((ShapeDrawable) ((LayerDrawable) selectedColorButton.getBackground()).getDrawable(0)).getPaint().getColor();
				}

				TextView amount = dialogView.findViewById(R.id.amount);
				String tableName;
				if(amount.getText().length() > 0) {
					tableName = amount.getText().toString();
				}
				else{
					tableName = nameHint;
				}

				onTableLongClickFinish(table,tableButton,tableName,selectedColor);
				alertDialog.dismiss();
			}
		});
		alertDialog.show();

		amount.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The soft keyboard is forced open so the name can be typed right away; the focus and
		// dismiss listeners above close it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	/**
	 * Kept distinct from KOLICINA_BADGE_ID so item count badges and table count badges are looked
	 * up separately.
	 */
	static int ITEM_KOLICINA_BADGE_ID = 378109344;
	/**
	 * Adds one circular radio button per colour, each with a LayerDrawable of fill (layer 0) and
	 * border (layer 1). The check listener turns every border light grey, then turns the checked
	 * one black.
	 */
	private void createColorPickerRadioButtons(RadioGroup colorPicker, int[] colors) {
		// Set the layout parameters for the RadioGroup
		colorPicker.setOrientation(RadioGroup.HORIZONTAL);
		colorPicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Create the radio buttons and set their background colors
		for (int color : colors) {
			RadioButton radioButton = new RadioButton(this);

			// Set the layout parameters for the radio button
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					85,
					85);
			layoutParams.setMargins(10, 10, 10, 10);
			radioButton.setLayoutParams(layoutParams);

			// Create the ShapeDrawable object for the background circle
			ShapeDrawable backgroundCircle = new ShapeDrawable(new OvalShape());
			backgroundCircle.getPaint().setColor(color);
			int radius = 50;
			backgroundCircle.setIntrinsicWidth(radius);
			backgroundCircle.setIntrinsicHeight(radius);

			// Create the ShapeDrawable object for the border circle
			ShapeDrawable borderCircle = new ShapeDrawable(new OvalShape());
			borderCircle.getPaint().setColor(Color.parseColor("#EEEEEE")); // Set the border color here
			borderCircle.getPaint().setStyle(Paint.Style.STROKE); // Set the style to stroke
			borderCircle.getPaint().setStrokeWidth(8); // Set the border width here
			borderCircle.setIntrinsicWidth(radius + 10);
			borderCircle.setIntrinsicHeight(radius + 10);

			// Create the LayerDrawable object that combines the background and border circles
			LayerDrawable circleBackground = new LayerDrawable(new Drawable[]{backgroundCircle, borderCircle});
			int diff = (borderCircle.getIntrinsicWidth() - backgroundCircle.getIntrinsicWidth()) / 2;
			circleBackground.setLayerInset(1, 4, 4, 4, 4);
			circleBackground.setLayerInset(0, 3, 3, 3, 3);
			circleBackground.setId(0, android.R.id.background);
			circleBackground.setId(1, android.R.id.secondaryProgress);

			// Set the background of the radio button
			radioButton.setBackground(circleBackground);
			// An empty StateListDrawable hides the standard radio indicator and leaves only the
			// circle background.
			radioButton.setButtonDrawable(new StateListDrawable()); // Remove the default radio button icon

			colorPicker.addView(radioButton);
		}

		colorPicker.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Loop through each radio button in the group
				for (int i = 0; i < group.getChildCount(); i++) {
					RadioButton radioButton = (RadioButton) group.getChildAt(i);
					LayerDrawable background = (LayerDrawable) radioButton.getBackground();
					ShapeDrawable borderDrawable = (ShapeDrawable) background.getDrawable(1);
					borderDrawable.getPaint().setColor(Color.parseColor("#EEEEEE"));
					radioButton.invalidate();
				}

				// Get the currently selected radio button
				RadioButton selectedRadioButton = group.findViewById(checkedId);
				if (selectedRadioButton != null) {
					LayerDrawable background = (LayerDrawable) selectedRadioButton.getBackground();
					ShapeDrawable borderDrawable = (ShapeDrawable) background.getDrawable(1);
					borderDrawable.getPaint().setColor(Color.BLACK);
					selectedRadioButton.invalidate();
				}
			}
		});
	}

	/**
	 * Hides the soft keyboard using the focused view's window token, or the token of a new
	 * unattached view when nothing has focus.
	 */
	public void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Resolves table number N to its cached cursor and delegates to the cursor overload.
	 */
	private int getCurrentKolicina(int N, Table element, BiFunction<String,Table,Boolean> comparator) throws Exception {
		return getCurrentKolicina( getCursor(N), element, comparator );
	}

	/**
	 * Sums the Količina column over rows whose trimmed Šifra artikla value the comparator accepts.
	 * Returns 0 when the header row is missing, either column is absent or the order list is null.
	 * For rows A 2, B 1 and A 3, a comparator for A gives 5 and one that accepts all gives 6. A
	 * non-integer quantity throws, and callers catch it.
	 */
	private int getCurrentKolicina(ITableCursor cursor, Table element, BiFunction<String,Table,Boolean> comparator) throws Exception {
		Row articlesOrder = GGlobals.sifrantArtiklovHeaderRow;

		if(articlesOrder == null) return 0;

		int idxTag     = OrderListHelper.parseColumnIndex( GGlobals.sifrantArtiklovHeaderRow, "Šifra artikla" );
		int idxKolicina= OrderListHelper.parseColumnIndex( GGlobals.sifrantArtiklovHeaderRow, "Količina" );
		if ( idxTag < 0 || idxKolicina < 0 ) return 0;

		ArrayList< Row > sifrantArtiklov = cursor.getOrderList();
		if ( sifrantArtiklov == null ) return 0;

		int counter = 0;
		for( int k=0; k<sifrantArtiklov.size(); k++ ){
			Row elementRow = sifrantArtiklov.get( k );
			String tag = elementRow.columns.get( idxTag ).getValue().trim();
			if( comparator.apply( tag, element ) ){
				int kolicina = Integer.parseInt(elementRow.columns.get( idxKolicina ).getValue() );
				counter += kolicina;
			}
		}

		return counter;
	}

	/**
	 * Draws the item count as a round 70 by 70 badge at the top right, first removing the previous
	 * one so only one is shown.
	 */
	private void overlayKolicina(TableButton view, String kolicina){
		FrameLayout overlayLayout = view.getOverlayLayout();
		View previousTextView = overlayLayout.findViewById(ITEM_KOLICINA_BADGE_ID);
		if (previousTextView != null) {
			overlayLayout.removeView(previousTextView);
		}
		// Text view.
		TextView textView = new TextView(view.getContext());
		FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(70, 70, Gravity.END | Gravity.TOP);
		lp3.setMargins(10,10,10,10);
		textView.setLayoutParams(lp3);
		textView.setText(kolicina+"");
		textView.setGravity(Gravity.CENTER);
		GradientDrawable color = new GradientDrawable();
		color.setCornerRadius(100);
		color.setColor(Color.parseColor("#E8EBFC"));
		textView.setBackground(color);
		textView.setTextColor(Color.parseColor("#10279E"));

		textView.setId(ITEM_KOLICINA_BADGE_ID);

		overlayLayout.addView(textView);
	}
	/**
	 * Removes the item count badge if present; called when the count drops to zero.
	 */
	private void removeOverlayKolicina(TableButton view){
		FrameLayout overlayLayout = view.getOverlayLayout();
		View kolicinaBadge = overlayLayout.findViewById(ITEM_KOLICINA_BADGE_ID);
		if (kolicinaBadge != null) {
			overlayLayout.removeView(kolicinaBadge);
		}
	}
}
