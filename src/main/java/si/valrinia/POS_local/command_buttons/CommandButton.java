package si.valrinia.POS_local.command_buttons;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatButton;

/** A button of the orders screen's command bar. */
public class CommandButton extends AppCompatButton {

    public CommandButton(Context context) {
        super(context);
        setTextColor(Color.WHITE);
    }
}
