/*
 * Lets the user attach a comment to the selected order item through a dialog. The dialog offers
 * persisted preset comments as buttons, plus a free-text field with an Ok button. Whichever path
 * is used, the text goes through applyComment, which turns commas and newlines into spaces, strips
 * diacritics and hands the result to OrdersActivity.onSetItemComment. The same cleaning runs when
 * a MySimplePositiveDialog reports a comment through onClick(String). Presets come from a JSON
 * string array stored under PRESET_COMMENTS_LIST.
 */
package si.valrinia.POS_local.command_buttons.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.Normalizer;
import java.util.ArrayList;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.command_buttons.CommandButton;
import si.valrinia.POS_local.common.GsonProvider;
import si.valrinia.POS_local.common.MySimplePositiveDialog;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.orders_full.orders_activity.OrdersActivity;

public class KomentarButton extends CommandButton implements MySimplePositiveDialog.OnPositiveButtonClickListener {
    private final Context context;

    /**
     * Read by applyComment; the click listener instead uses the constructor argument it captured.
     */
    OrdersActivity aOrdersTab;

    public KomentarButton(@NonNull Context context, OrdersActivity aOrdersTab) {
        super(context);
        this.context = context;
        setText("KOMENTAR");
        setBackgroundColor(ContextCompat.getColor(context, R.color.w8_darkpurple_dark));
        setOnClickListener(setKomentarOnClickListener(aOrdersTab));
        this.aOrdersTab = aOrdersTab;
    }

    private View.OnClickListener setKomentarOnClickListener(OrdersActivity aOrdersTab) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when a cursor exists, it holds at least one order, and the
                // selected index is above 0; otherwise the tap does nothing.
                if (aOrdersTab.orderCursor != null && !aOrdersTab.orderCursor.getOrderList().isEmpty()) {
                    if (aOrdersTab.getSelectedOrderIndex() > 0) {
                        showCommentDialog();
                    }
                }
            }
        };
    }

    private void showCommentDialog() {
        // 1. Ustvari AlertDialog
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        // 2. Naslov s črnim fontom
        TextView title = new TextView(context);
        title.setText("Napiši komentar");
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        dialog.setCustomTitle(title);

        // 3. Navpični LinearLayout
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 8, 16, 8);

        // 4. DINAMIČNI GUMBKI (Presets), če obstajajo
        ArrayList<String> presetComments = loadPresetComments();
        if (!presetComments.isEmpty()) {
            ScrollView scrollView = new ScrollView(context);
            // Height 0 with weight 1 gives the scroll view the space left over in the vertical
            // layout, so a long preset list scrolls while the text field and Ok button stay in
            // view.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            scrollView.setLayoutParams(scrollParams);

            LinearLayout buttonsLayout = new LinearLayout(context);
            buttonsLayout.setOrientation(LinearLayout.VERTICAL);
            buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            for (String comment : presetComments) {
                Button btn = new Button(context);
                btn.setText(comment);
                btn.setAllCaps(false);
                btn.setTextSize(15);
                btn.setTextColor(Color.parseColor("#13182F"));
                btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                btn.setPadding(24, 16, 24, 16);
                btn.setTypeface(null, Typeface.NORMAL);

                GradientDrawable bgShape = new GradientDrawable();
                bgShape.setColor(Color.WHITE);
                bgShape.setCornerRadius(8);
                bgShape.setStroke(1, Color.parseColor("#D1D7FA"));
                btn.setBackground(bgShape);
                // Clearing the state list animator removes the default press elevation effect, so
                // the flat white shape stays as drawn.
                btn.setStateListAnimator(null);

                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                btnParams.setMargins(0, 0, 0, 8);
                btn.setLayoutParams(btnParams);

                // Each lambda captures its own loop value, so a tap closes the dialog and then
                // applies exactly that preset.
                btn.setOnClickListener(v -> {
                    dialog.dismiss();
                    applyComment(comment);
                });
                buttonsLayout.addView(btn);
            }

            scrollView.addView(buttonsLayout);
            layout.addView(scrollView);

            // Ločilna črta
            View divider = new View(context);
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            divider.setBackgroundColor(Color.parseColor("#D1D7FA"));
            // This is the same params object set just above; giving it margins adds 12 pixels of
            // space above and below the divider.
            LinearLayout.LayoutParams divParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
            divParams.setMargins(0, 12, 0, 12);
            layout.addView(divider);
        }

        // 5. Ročni vnos komentarja
        final EditText edittext = new EditText(context);
        edittext.setGravity(Gravity.CENTER);
        edittext.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        edittext.setInputType(1);
        edittext.setHint("Napiši komentar...");

        edittext.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Fires for a hardware Enter key event or the keyboard's done action.
                        // Empty text closes the dialog without applying anything. Returning false
                        // leaves the event to default handling.
                        if ((event != null && (event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) ||
                                (actionId == EditorInfo.IME_ACTION_DONE)) {
                            dialog.dismiss();
                            if (v.getText().length() > 0)
                                applyComment(v.getText().toString());
                        }
                        return false;
                    }
                });

        layout.addView(edittext);

        Button myButton = new Button(context);
        myButton.setText("Ok");
        myButton.setTextColor(Color.parseColor("#FFFFFF"));
        myButton.setBackgroundColor(Color.parseColor("#10279E"));
        myButton.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Same rule as the editor action: the dialog always closes, but only non-empty text is
        // applied.
        myButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (edittext.getText().length() > 0)
                applyComment(edittext.getText().toString());
        });
        layout.addView(myButton);

        // 6. Vstavi in prikaži
        dialog.setView(layout);
        // Requests a visible soft keyboard when the dialog window opens, so typing can start at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    // --- POMOŽNE METODE ---

    public static ArrayList<String> loadPresetComments() {
        // Every failure path gives an empty list rather than null: a missing or empty setting,
        // JSON that parses to null, or a parse exception. For example, a stored value of ["A","B"]
        // yields two preset buttons.
        String jsonString = GPersistentString.Get("PRESET_COMMENTS_LIST");
        if (jsonString == null || jsonString.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<ArrayList<String>>() {}.getType();
            ArrayList<String> list = GsonProvider.get().fromJson(jsonString, type);
            return (list != null) ? list : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The explicit mappings are needed because Đ and đ have no NFD decomposition and would survive
     * the mark stripping below. Commas become spaces rather than being removed. For example, "Čaj,
     * šest" becomes "Čaj  šest", then "Čaj  sest", and after NFD splits Č and its mark is dropped,
     * "Caj  sest" with two spaces; nothing trims the result.
     */
    private void applyComment(String s) {
        // Čiščenje šumnikov in vejic
        s = s.replace(',', ' ');
        s = s.replace('\n', ' ');
        s = s.replace('ć', 'c');
        s = s.replace('Ć', 'C');
        s = s.replace('Š', 'S');
        s = s.replace('š', 's');
        s = s.replace('Ž', 'Z');
        s = s.replace('ž', 'z');
        s = s.replace('Đ', 'D');
        s = s.replace('đ', 'd');

        // Characters not mapped above, such as č, are split by NFD into the base letter plus a
        // combining mark, and the combining mark is then removed.
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{M}", "");
        aOrdersTab.onSetItemComment(s);
    }

    /**
     * Callback from MySimplePositiveDialog. The comment is cleaned and applied without the
     * empty-text check that this class's own dialog makes.
     */
    @Override
    public void onClick(String comment) {
        applyComment(comment);
    }
}
