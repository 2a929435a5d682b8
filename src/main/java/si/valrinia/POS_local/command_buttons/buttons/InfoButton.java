/*
 * Shows the support text in a modal dialog: a padded black text block stacked above a full-width
 * Ok button, all built in code. Nothing is kept between calls, so each call to show builds a new
 * dialog.
 */
package si.valrinia.POS_local.command_buttons.buttons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.support.SupportDetails;

public class InfoButton {
    private final Context context;

    public InfoButton(Context context) {
        this.context = context;
    }

    public void show() {
        // The dialog is created before its content so that the Ok listener below can capture it
        // and dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(context);
        textView.setText(SupportDetails.text(context));
        textView.setPadding(80, 80, 80, 80);
        textView.setGravity(Gravity.START);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(14);
        // Adds 30 pixels of extra space to each line, with the multiplier left at 1.
        textView.setLineSpacing(30, 1);

        layout.addView(textView);

        Button okButton = new Button(context);
        okButton.setText("Ok");
        okButton.setTextColor(Color.parseColor("#FFFFFF"));
        okButton.setBackgroundColor(Color.parseColor("#10279E"));

        // Full width makes the button span the dialog under the text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        okButton.setLayoutParams(params);
        layout.addView(okButton);

        dialog.setView(layout);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
