/*
 * Wires the import layout's two buttons and link to the callbacks: one button starts a data
 * download, the other opens the account activity, and the link asks to return to configuration. It
 * must be built after the import layout is set, since it looks the views up on the activity.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import si.valrinia.POS_local.R;

class ImportPage {

    ImportPage(Activity activity, EntryActivityGui.Callbacks callbacks) {

        ((Button) activity.findViewById(R.id.Import_Prenesi_Button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callbacks.onPrenesiPodatke();
            }
        });

        ((Button) activity.findViewById(R.id.Import_MojBirobox_Button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callbacks.onMojBirobox();
            }
        });

        ((TextView) activity.findViewById(R.id.Import_NazajNaKonfiguracijo_Link)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callbacks.onBackToConfiguration();
            }
        });
    }
}
