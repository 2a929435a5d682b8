/*
 * Builds a vertical grid of square table buttons from a list of Table items and reports taps,
 * double taps, long presses and button setup to an ElementsGridEvents listener. render() starts
 * the first row and then fills it. fillGridWithElements adds one button per item. moveToNextRow
 * opens a new horizontal row whenever currentColumnIndex reaches the column count. finishTable
 * runs after the last item: it pads the final row with invisible blanks and puts the extra last
 * button in the final column. Every listener call goes through a wrapper that logs the exception
 * and swallows it, so a failing callback cannot abort rendering or touch handling.
 */
package si.valrinia.POS_local.common.elements_fragment;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.common.elements_fragment.pojos.Table;
import si.valrinia.POS_local.common.elements_fragment.pojos.TableButton;

public class ElementsGrid extends LinearLayout {


    /**
     * Every callback receives this grid's instance id, the Table, its button and the element
     * index. The separate last button reports index -1.
     */
    public interface ElementsGridEvents {
        void onClick(int instance, Table table, TableButton tb, int selected);

        void onDoubleTap(int instance, Table table, TableButton tb, int selected);

        void onLongClick(int instance, Table table, TableButton tb, int selected);

        void afterInitialize(int instance, Table table, TableButton tb, int selected);
    }

    String lastButtonText;
    int fontSize;
    boolean useSeparateLastButton;
    private boolean trackSelection;
    static final String TAG = "ElementsGrid";
    /**
     * Column position within the current row. moveToNextRow and finishTable also read and reset
     * it, so rendering depends on that shared state.
     */
    int currentColumnIndex = 0;
    private final Context context;
    private final ArrayList<Table> tables;
    private final int columnCount;
    private ElementsGridEvents onElementClicked;
    private int pxScreenWidth;
    int elementHeight;
    int elementMargin;
    private int instanceId;

    public ElementsGrid(Context ctx, int instance, ElementsGridEvents onElementClicked, ArrayList<Table> data, int columns, int pxScreenWidth, int fontSize, boolean useSeparateLastButton, String lastButtonText) {
        super(ctx);
        this.lastButtonText = lastButtonText;
        this.useSeparateLastButton = useSeparateLastButton;
        this.fontSize = fontSize;
        this.context = ctx;
        this.tables = data;
        this.columnCount = columns;
        this.pxScreenWidth = pxScreenWidth;
        this.instanceId = instance;

        // Cells are square, with height equal to screen width divided by the column count. For
        // example, 1080 px across 3 columns gives 360 px rows.
        this.elementHeight = pxScreenWidth/columns;
        this.elementMargin = 14;
        LayoutParams lpDock = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The side margins are 1.3 times the element margin, truncated: (int)(1.3*14) gives 18 px
        // on each side.
        lpDock.setMargins((int)(1.3*elementMargin), 0, (int)(1.3*elementMargin), 0);
        this.setLayoutParams(lpDock);
        this.setOrientation(LinearLayout.VERTICAL);

        this.onElementClicked = onElementClicked;
    }



    /**
     * The exception is logged with the instance and element index and then dropped, so the gesture
     * or render loop that fired the callback keeps running.
     */
    private void handleCallbackException(String callbackName, int selectedIdx, Exception e) {
        Log.e(TAG, callbackName + " failed (instanceId=" + instanceId + ", elementIndex=" + selectedIdx + ")", e);
    }

    private void onTableClick(Table d, TableButton tb, int idx) {
        try {
            onElementClicked.onClick(instanceId, d, tb, idx);
        } catch (Exception e) {
            handleCallbackException("onClick", idx, e);
        }
    }

    private void onTableDoubleTap(Table d, TableButton tb, int idx) {
        try {
            onElementClicked.onDoubleTap(instanceId, d, tb, idx);
        } catch (Exception e) {
            handleCallbackException("onDoubleTap", idx, e);
        }
    }

    private void onTableLongClick(Table d, TableButton tb, int idx) {
        try {
            onElementClicked.onLongClick(instanceId, d, tb, idx);
        } catch (Exception e) {
            handleCallbackException("onLongClick", idx, e);
        }
    }

    private void afterInitialize(Table d, TableButton tb, int idx) {
        try {
            onElementClicked.afterInitialize(instanceId, d, tb, idx);
        } catch (Exception e) {
            handleCallbackException("afterInitialize", idx, e);
        }
    }

    /**
     * Builds a listener that opens a dialog with a numeric input. The soft keyboard is requested
     * visible when the dialog opens.
     */
    private View.OnClickListener createLastTableOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTableNumberPicker();
            }

            private void openTableNumberPicker() {
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();

                final TextView title = new TextView(getContext());
                title.setText("GAY");
                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.BLACK);
                title.setTextSize(20);
                alertDialog.setCustomTitle(title);


                final EditText input = new EditText(getContext());
                input.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(lp);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                alertDialog.setView(input);
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Reacts to either a hardware Enter key event or the keyboard's Done
                        // action. The listener is passed no table, no button and index 0, and any
                        // exception it throws is ignored.
                        if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                            alertDialog.hide();
                            try {
                                onElementClicked.onClick(instanceId, null, null, 0);
                            } catch (Exception ignored) {
                            }
                        }
                        // Returning false leaves the editor's default handling of the action in
                        // place.
                        return false;
                    }
                });


                alertDialog.show();
            }
        };
    }

    public void render() {
        LinearLayout currRitka = moveToNextRow();
        fillGridWithElements(tables, currRitka);
    }

    /**
     * The index i starts at -1 so that the first item gets index 0. For example, with 3 columns
     * and 4 items, row one fills with items 0 to 2, a new row opens, and item 3 goes in column 0
     * of row two.
     */
    private void fillGridWithElements(ArrayList<Table> tables, LinearLayout currRitka) {
        int i = -1;

        for (Table d : tables) {
            i++;

            addNextButton(currRitka, d, i);
            currentColumnIndex++;
            if(currentColumnIndex>=columnCount){
                currRitka = moveToNextRow();
            }
            // finishTable runs only on the final item. With an empty list the loop body never
            // executes, so only the single empty row from render() remains.
            if(i == tables.size()-1){
                finishTable(currRitka);
                break;
            }
        }
    }

    /**
     * Tracing the 3-column, 4-item example: currentColumnIndex is 1, one blank fills column 1, and
     * the last button lands in column 2. When the items fill a row exactly, a fresh row was
     * already opened, so two blanks precede the last button.
     */
    private void finishTable(LinearLayout currRitka) {
        // Keeps only the low 24 bits of the badge color and formats them as a #RRGGBB hex string.
        String temcolor = String.format("#%06X", (0xFFFFFF & GGlobals.PURPLEBADGE));
        Table d = new Table(temcolor, lastButtonText, "#000000", "", "LAST_BUTTON", "LAST_BUTTON", null);
        TableButton tb1 = new TableButton(getContext(), d, elementHeight, elementMargin, fontSize);
        if (useSeparateLastButton) {
            tb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTableClick(d, tb1, -1);
                }
            });
            // Click and afterInitialize wiring happen only when the separate last button is
            // enabled. Otherwise the button has no listener.
            afterInitialize(d, tb1, -1);
        }


        // Pads up to the second-to-last column, so the last button always ends up in the final
        // column of the row.
        while(currentColumnIndex < columnCount - 1){
            currRitka.addView(createBlankTableButton());
            currentColumnIndex++;
        }
        // INVISIBLE, unlike GONE, still takes up layout space. This keeps the row's cell widths
        // the same whether or not the button is shown.
        tb1.setVisibility(useSeparateLastButton ? VISIBLE : INVISIBLE);
        currRitka.addView(tb1);
    }

    /**
     * Each row has a fixed height of elementHeight and is appended to this grid straight away.
     * Resetting the column index here is what lets the fill loop detect a full row.
     */
    private LinearLayout moveToNextRow() {
        LinearLayout currRitka = new LinearLayout(getContext());
        currRitka.setOrientation(LinearLayout.HORIZONTAL);
        currRitka.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, elementHeight));
        currentColumnIndex = 0;
        this.addView(currRitka);
        return currRitka;
    }

    /**
     * The item's index is overwritten with its list position before the button is built.
     * afterInitialize runs before the button is attached to the row.
     */
    private void addNextButton(LinearLayout currRitka, Table d, int j) {
        d.setIndex(j);
        TableButton tb1 = new TableButton(getContext(), d, elementHeight, elementMargin, fontSize);
        GestureDetector gestureDetector = getGestureDetector(d, j, tb1);

        // Returning true consumes every touch, so all interaction goes through the gesture
        // detector rather than normal click handling.
        tb1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        afterInitialize(d, tb1, j);
        currRitka.addView(tb1);
    }

    /**
     * Each button has its own detector, bound to that button's Table, button and index.
     */
    private GestureDetector getGestureDetector(Table d, int j, TableButton tb1) {
        return new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onTableDoubleTap(d, tb1, j);
                return true;
            }

            // Instance 2 reacts on tap-up immediately instead of waiting for double-tap detection
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(instanceId==2){
                    tb1.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS);
                    onTableClick(d, tb1, j);
                    return true;
                }else{
                    return false;
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(instanceId!=2) {
                    onTableClick(d, tb1, j);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onTableLongClick(d, tb1, j);
                super.onLongPress(e);
            }

            // Returning true from onDown makes the detector keep tracking the gesture, which is
            // needed for tap, double-tap and long-press events to arrive.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
    }

    /**
     * Blank padding reuses the first item's data with font size 0 and is hidden. It is reached
     * only through finishTable, which runs only when the list has at least one item.
     */
    private TableButton createBlankTableButton() {
        Table d2 = tables.get(0);
        TableButton tb1 = new TableButton(context, d2, elementHeight, elementMargin, 0);
        tb1.setVisibility(INVISIBLE);
        return tb1;
    }

}
