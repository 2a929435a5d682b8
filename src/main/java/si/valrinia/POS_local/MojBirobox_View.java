package si.valrinia.POS_local;

import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The Moj Birobox screen's widgets: the files on the data server (several may be selected and
 * deleted), a backup button, one "delete all" button per kind of file that is there and one
 * restore button per server backup. Callers may be on any thread: all work on the views is
 * posted to the UI thread.
 */
class MojBirobox_View {
    /** Kinds of files that can be deleted together: the text their names contain, and a label. */
    private static final String[][] KINDS = {
            {"Art_", "artikle"},
            {"Par_", "partnerje"},
            {"TouchScreen", "touchscreen"},
            {".bak", "varnostne kopije"}
    };

    private final MojBirobox activity;
    private final Consumer<String> onRestore;
    private final ListView files;
    private final LinearLayout buttons;

    MojBirobox_View(MojBirobox activity, Runnable onBackup, Consumer<String> onRestore) {
        this.activity = activity;
        this.onRestore = onRestore;

        files = (ListView) activity.findViewById(R.id.MojBirobox_Files_ListView);
        files.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        buttons = (LinearLayout) activity.findViewById(R.id.MojBirobox_Buttons);

        activity.findViewById(R.id.MojBirobox_Backup_Button).setOnClickListener(v -> onBackup.run());
        activity.findViewById(R.id.MojBirobox_DeleteSelected_Button).setOnClickListener(v -> {
            ArrayList<Integer> selected = new ArrayList<>();
            SparseBooleanArray checked = files.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) selected.add(checked.keyAt(i));
            }
            files.clearChoices();
            // The deletions go to the server, so they run off the UI thread.
            new Thread(() -> activity.onDeleteSelectedButtonPress(selected)).start();
        });
    }

    void getFilesAndRenderListView(ArrayList<String> data) {
        ArrayList<String> names = data == null ? new ArrayList<>() : new ArrayList<>(data);
        activity.runOnUiThread(() -> files.setAdapter(
                new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice, names)));
        renderButtons(data);
    }

    void renderButtons(ArrayList<String> data) {
        ArrayList<String> names = data == null ? new ArrayList<>() : new ArrayList<>(data);
        activity.runOnUiThread(() -> {
            buttons.removeAllViews();
            for (String[] kind : KINDS) {
                if (names.stream().anyMatch(name -> name.contains(kind[0])))
                    addButton("Izbriši vse " + kind[1], () -> activity.onDeleteAllButtonPress(kind[0]));
            }
            // A backup is stored in parts; its name is what comes before "part".
            Set<String> backups = new LinkedHashSet<>();
            for (String name : names) {
                int part = name.lastIndexOf("part");
                if (name.endsWith(".bak") && part > 0) backups.add(name.substring(0, part));
            }
            for (String backup : backups)
                addButton("Obnovi " + backup, () -> onRestore.accept(backup));
        });
    }

    private void addButton(String text, Runnable onClick) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(v -> onClick.run());
        buttons.addView(button);
    }
}
