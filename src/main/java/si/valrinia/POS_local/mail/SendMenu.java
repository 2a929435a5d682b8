package si.valrinia.POS_local.mail;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * Turns a button into a send control that shows a popup menu with a single "send by e-mail" entry.
 */
public final class SendMenu {
    public static final String SEND_BY_EMAIL = "Pošlji na email";

    private SendMenu() {
    }

    public static void attach(View trigger, Runnable onEmail) {
        trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on every click and anchored to the trigger.
                final PopupMenu popup = new PopupMenu(view.getContext(), trigger);
                popup.getMenu().add(SEND_BY_EMAIL)
                        .setOnMenuItemClickListener(item -> {
                            onEmail.run();
                            // Returning true marks the click as handled.
                            return true;
                        });
                popup.show();
            }
        });
    }
}
