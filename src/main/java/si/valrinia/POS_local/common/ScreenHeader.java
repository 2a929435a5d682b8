package si.valrinia.POS_local.common;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import si.valrinia.POS_local.R;

/**
 * Binds the shared screen header: a title and a back action.
 */
public final class ScreenHeader {

    private ScreenHeader() {}

    public static void bind(Activity host, String title) {
        TextView titleView = host.findViewById(R.id.screen_header_title);
        titleView.setText(title);

        host.findViewById(R.id.screen_header_back).setOnClickListener(v -> host.finish());
    }

    /** Shows the header's add button and runs {@code onAdd} when it is pressed. */
    public static void withAdd(Activity host, Runnable onAdd) {
        Button add = host.findViewById(R.id.screen_header_add);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(v -> onAdd.run());
    }
}
