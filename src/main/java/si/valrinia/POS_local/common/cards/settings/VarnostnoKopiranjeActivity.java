/*
 * Builds a settings card screen with two backup groups: cloud backup and restore through
 * DatabaseBackup and BiroboxBackups, and local save and restore through BackupShare, LocalRestore
 * and the system document pickers. Every restore path runs in the same order: behindServiceCode,
 * then a list choice, then confirmRestore, and only then a DatabaseBackup restore call. Saving to
 * a chosen file and picking an arbitrary file both go out through startActivityForResult with one
 * of two request codes. onActivityResult uses that code to send the returned Uri either to
 * BackupShare.saveBackup or to a confirmed restore. All user feedback goes through say.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import si.valrinia.POS_local.DatabaseBackup;
import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ChoiceDialog;
import si.valrinia.POS_local.common.DialogStyle;
import si.valrinia.POS_local.common.DocumentName;
import si.valrinia.POS_local.common.ServiceModeDialog;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.data.BackupShare;
import si.valrinia.POS_local.data.BiroboxBackups;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.LocalRestore;

/**
 * The "Varnostno kopiranje" hub:
 *
 *   - Birobox group: cloud backup to Birobox, restore from a Birobox backup.
 *   - Lokalna kopija group: save the database file somewhere (share sheet),
 *     and restore it from a local file (found automatically or chosen).
 *
 * The Birobox group is left out on the birobox flavour.
 */
public class VarnostnoKopiranjeActivity extends CardMenuActivity {

    /**
     * Tags the ACTION_OPEN_DOCUMENT picker, so onActivityResult sends the chosen Uri to a
     * confirmed restore.
     */
    private static final int REQUEST_BACKUP_FILE = 7301;
    /**
     * Tags the ACTION_CREATE_DOCUMENT dialog, so onActivityResult hands the Uri to
     * BackupShare.saveBackup; it must differ from REQUEST_BACKUP_FILE for the routing to work.
     */
    private static final int REQUEST_SAVE_BACKUP = 7302;

    @Override
    protected String screenTitle() {
        return "Varnostno kopiranje";
    }

    @Override
    protected List<CardItem> cards() {
        List<CardItem> items = new ArrayList<>();

        // The cloud group is added only when Flavours.birobox() returns false; otherwise the
        // screen holds only the local group.
        if (!Flavours.birobox()) {
            List<CardItem> biroboxItems = new ArrayList<>();
            biroboxItems.add(CardItem.does("Varnostno kopiranje na Birobox", new Runnable() {
                @Override
                public void run() {
                    backupToBirobox();
                }
            }).withSubtitle("Kopijo naloži na Biroboxov račun"));
            // Only the restore card is gated by behindServiceCode, so the backup list is fetched
            // after the code is accepted; uploading a backup needs no code.
            biroboxItems.add(CardItem.does("Obnovi iz Biroboxa", new Runnable() {
                @Override
                public void run() {
                    behindServiceCode(new Runnable() {
                        @Override
                        public void run() {
                            chooseBiroboxBackup();
                        }
                    });
                }
            }).withSubtitle("Bazo povrni iz kopije na Biroboxovem računu"));
            items.add(CardItem.group("Birobox", biroboxItems));
        }

        List<CardItem> localItems = new ArrayList<>();
        localItems.add(CardItem.does("Shrani varnostno kopijo lokalno", new Runnable() {
            @Override
            public void run() {
                saveBackupSomewhere();
            }
        }).withSubtitle(new CardItem.Subtitle() {
            @Override
            public String read() {
                return "Velikost baze: " + BackupShare.kilobytes(BackupShare.databaseBytes(VarnostnoKopiranjeActivity.this)) + " kB";
            }
        }));
        localItems.add(CardItem.does("Obnovi iz lokalne kopije", new Runnable() {
            @Override
            public void run() {
                behindServiceCode(new Runnable() {
                    @Override
                    public void run() {
                        chooseLocalBackup();
                    }
                });
            }
        }).withSubtitle("Bazo povrni iz datoteke v napravi ali v oblaku"));
        items.add(CardItem.group("Lokalna kopija", localItems));

        return items;
    }

    /** Restoring a backup overwrites the whole database — service code first. */
    private void behindServiceCode(final Runnable accepted) {
        // accepted runs only from onSuccess; no other callback is given, so a rejected or
        // dismissed code leaves the screen as it was.
        new ServiceModeDialog().askForServiceCode(this, new ServiceModeDialog.Callback() {
            @Override
            public void onSuccess() {
                accepted.run();
            }
        });
    }

    // ---------------------------------------------------------------
    // Birobox group
    // ---------------------------------------------------------------

    private void backupToBirobox() {
        // backupDatabase takes a success Runnable and a failure Runnable; the success one posts
        // its dialog to the UI thread with runOnUiThread before showing it.
        new DatabaseBackup(this).backupDatabase(
                new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                say("BACKUP", "Backup podatkov je bil uspešno izveden.");
                            }
                        });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        say("NAPAKA", "Backup podatkov ni uspel. Preverite internetno povezavo.");
                    }
                });
    }

    private void chooseBiroboxBackup() {
        // The progress dialog opens before the thread starts and is closed on the UI thread in
        // every outcome, including an exception from list.
        ApplicationStatusDisplayer.progressOpen(this, "Nalagam", "Berem seznam kopij...");
        // The list is read on a background thread, because Android does not allow network access
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BiroboxBackups.Entry> list = null;
                Exception failure;
                try {
                    list = BiroboxBackups.list(DataAccessorSingleton.getInstance());
                    failure = null;
                } catch (Exception e) {
                    failure = e;
                }
                // Copied into finals so the anonymous Runnable can capture them; failure is
                // assigned on both the success and the exception path.
                final List<BiroboxBackups.Entry> entries = list;
                final Exception error = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationStatusDisplayer.progressClose();
                        // Checked in this order: an error first, then an empty list; only a
                        // non-empty list opens the choice dialog.
                        if (error != null) {
                            say("NAPAKA", "Seznama varnostnih kopij ni bilo mogoče prebrati. Preverite internetno povezavo.");
                        } else if (entries.isEmpty()) {
                            say("OBNOVITEV", "Na Biroboxovem računu ni varnostnih kopij.");
                        } else {
                            offerBiroboxBackups(entries);
                        }
                    }
                });
            }
        }).start();
    }

    private void offerBiroboxBackups(final List<BiroboxBackups.Entry> entries) {
        // No subtitles are given (null); the chosen index is used as a position in entries, so
        // labels(entries) has to keep the order of entries.
        ChoiceDialog.show(this, "Izberite varnostno kopijo", BiroboxBackups.labels(entries), null, "Obnovi", new ChoiceDialog.Chosen() {
            @Override
            public void chosen(int index) {
                final BiroboxBackups.Entry entry = entries.get(index);
                confirmRestore(entry.label, new Runnable() {
                    @Override
                    public void run() {
                        // The restore uses entry.name, while entry.label is only shown in the
                        // confirmation text.
                        new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreDatabase(entry.name);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------
    // Lokalna kopija group
    // ---------------------------------------------------------------

    private void chooseLocalBackup() {
        final List<LocalRestore.Candidate> candidates = LocalRestore.onDevice(this);

        // An empty candidate list skips the choice dialog entirely.
        if (candidates.isEmpty()) {
            // Nothing at the usual places: go straight to the system picker.
            openFilePicker();
            return;
        }

        // Both arrays get one slot more than there are candidates; the last item is the picker
        // option, and its subtitle stays null. With 2 candidates the length is 3, and index 2
        // opens the picker.
        String[] items = new String[candidates.size() + 1];
        String[] subtitles = new String[candidates.size() + 1];
        for (int i = 0; i < candidates.size(); i++) {
            items[i] = candidates.get(i).label;
            subtitles[i] = candidates.get(i).file.getAbsolutePath();
        }
        items[candidates.size()] = "Izberi datoteko v napravi ali v oblaku...";

        ChoiceDialog.show(this, "Izberite varnostno kopijo", items, subtitles, "Naprej", new ChoiceDialog.Chosen() {
            @Override
            public void chosen(int index) {
                // An index equal to candidates.size() can only be that extra last item.
                if (index == candidates.size()) {
                    openFilePicker();
                } else {
                    final LocalRestore.Candidate candidate = candidates.get(index);
                    confirmRestore(candidate.label, new Runnable() {
                        @Override
                        public void run() {
                            new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreFromFile(candidate.file);
                        }
                    });
                }
            }
        });
    }

    private void saveBackupSomewhere() {
        // The user picks the destination and file name in the system
        // document dialog; without a document picker, fall back to the
        // share sheet.
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE with the zip MIME type limits the dialog to providers that can open a
        // stream for the new document; the suggested name is only a default the user may edit.
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("application/zip");
        create.putExtra(Intent.EXTRA_TITLE, BackupShare.suggestedFileName());
        try {
            startActivityForResult(create, REQUEST_SAVE_BACKUP);
        } catch (ActivityNotFoundException e) {
            BackupShare.shareBackup(this);
        }
    }

    private void openFilePicker() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        startActivityForResult(pick, REQUEST_BACKUP_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are cancelled or carry another request code are ignored after super has
        // handled them.
        if (resultCode != RESULT_OK
                || (requestCode != REQUEST_BACKUP_FILE && requestCode != REQUEST_SAVE_BACKUP))
            return;
        // data itself can be null even with RESULT_OK, so both data and its Uri are checked before
        // any use.
        final Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            say("NAPAKA", "Datoteke ni bilo mogoče odpreti.");
            return;
        }
        if (requestCode == REQUEST_SAVE_BACKUP) {
            BackupShare.saveBackup(this, uri);
        } else {
            // A picked file gets the same confirmation as the other restore paths, using its
            // display name.
            confirmRestore(name(this, uri), new Runnable() {
                @Override
                public void run() {
                    new DatabaseBackup(VarnostnoKopiranjeActivity.this).restoreFromUri(uri);
                }
            });
        }
    }

    /**
     * When DocumentName returns an empty string, a fixed fallback text appears in the confirmation
     * instead of a blank.
     */
    private static String name(Context context, Uri uri) {
        String name = DocumentName.of(context, uri);
        return name.isEmpty() ? "izbrana datoteka" : name;
    }

    /**
     * restore runs only from the positive button; the negative button has a null listener, so it
     * just dismisses the dialog.
     */
    private void confirmRestore(String backup, final Runnable restore) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle("Obnovitev baze")
                .setMessage("Vsi trenutni podatki na tej blagajni bodo izbrisani in zamenjani s kopijo:\n\n" + backup + "\n\nTega dejanja ni mogoče razveljaviti.")
                .setPositiveButton("Obnovi", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restore.run();
                    }
                })
                .setNegativeButton("Prekliči", null)
                .create());
    }

    /**
     * Shows a single-button message dialog that does nothing beyond closing when tapped.
     */
    private void say(String title, String message) {
        DialogStyle.show(new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }
}
