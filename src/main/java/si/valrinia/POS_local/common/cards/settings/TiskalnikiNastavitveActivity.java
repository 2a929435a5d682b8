/*
 * Printer settings screen built from cards, with some cards shown only for certain printer types.
 * The type card stores the choice and rebuilds the screen so the set of cards matches the new
 * type. The connection check, test print and code-page test all report through report(), which
 * keeps the last result in outcome and outcomeIsGood. The status card's subtitle and colour read
 * that state back on each refresh. Choosing a printer or changing the type clears outcome, so the
 * status falls back to the live connection state. A granted permission result resumes choosing a
 * printer.
 */
package si.valrinia.POS_local.common.cards.settings;

import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.common.cards.CardItem;
import si.valrinia.POS_local.common.cards.CardMenuActivity;
import si.valrinia.POS_local.error_handling.Utility;
import si.valrinia.POS_local.printing.BackgroundPrint;
import si.valrinia.POS_local.printing.CodePageTest;
import si.valrinia.POS_local.printing.PrinterProbe;
import si.valrinia.POS_local.printing.TestDocument;
import si.valrinia.POS_local.printing.printer.PrinterChooser;
import si.valrinia.POS_local.printing.printer.PrinterCodePage;
import si.valrinia.POS_local.printing.printer.PrinterType;
import si.valrinia.POS_local.printing.printer.ThermalPrinter2;
import si.valrinia.POS_local.printing.printer.sunmi.SunmiPrinter;

/**
 * The printer settings: printer type, connection status, the Bluetooth
 * printer, the code page, and the test prints.
 */
public class TiskalnikiNastavitveActivity extends CardMenuActivity {

    /**
     * Whatever the last press found. Shown on the status card rather than
     * in a message that would come and go.
     */
    private String outcome;
    /**
     * Only meaningful while outcome is non-null, and statusColour checks outcome first for that
     * reason.
     */
    private boolean outcomeIsGood;

    @Override
    protected String screenTitle() {
        return "Tiskalniki";
    }

    @Override
    protected List<CardItem> cards() {
        // The cards are rebuilt from the current printer type each time this runs. For a Bluetooth
        // printer that is not Telpo, all six cards appear; for PAX, the status card is left out.
        List<CardItem> cards = new ArrayList<>();

        CardItem type = StoredChoice.of("Tip tiskalnika",
                "printerTip", PrinterType.LABELS, PrinterType.VALUES,
                new Runnable() {
                    @Override
                    public void run() {
                        // A result found for the previous printer type no longer applies, and
                        // the cards below depend on the type.
                        outcome = null;
                        // rebuild rather than refresh, because the status, printer and code-page
                        // cards may appear or vanish with the new type.
                        rebuild();
                    }
                })
                .withSubtitle(new CardItem.Subtitle() {
                    @Override
                    public String read() {
                        return PrinterType.describe();
                    }
                });
        cards.add(type);

        /* No connection status for PAX. */
        if (!PrinterType.isPax()) {
            cards.add(CardItem.does("Stanje tiskalnika", new Runnable() {
                @Override
                public void run() {
                    checkConnection();
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override
                public String read() {
                    return describeStatus();
                }
            }).withSubtitleColour(new CardItem.SubtitleColour() {
                @Override
                public int read() {
                    // Evaluated with the subtitle on each draw, so the colour changes as soon as
                    // report() refreshes.
                    return statusColour();
                }
            }));
        }

        /* Only Bluetooth has a device to choose. */
        if (PrinterType.isBluetooth()) {
            cards.add(CardItem.does("Izberi tiskalnik", new Runnable() {
                @Override
                public void run() {
                    choosePrinter();
                }
            }).withSubtitle(new CardItem.Subtitle() {
                @Override
                public String read() {
                    return PrinterChooser.describeSelected();
                }
            }));
        }

        /* The code page applies to Bluetooth printers other than Telpo. */
        if (PrinterType.isBluetooth() && !PrinterType.isTelpo()) {
            // No afterChange is passed, so choosing a code page only stores it under
            // printerKodnaStran and leaves outcome and the other cards as they are.
            cards.add(StoredChoice.of("Kodna stran",
                    "printerKodnaStran",
                    PrinterCodePage.LABELS, PrinterCodePage.VALUES)
                    .withSubtitle("Ce se besedilo ne natisne ali sumniki niso pravilni, uporabite Preizkus kodnih strani"));
        }

        // Shown for every printer type, including PAX.
        cards.add(CardItem.does("Preizkusni tisk", new Runnable() {
            @Override
            public void run() {
                testPrint();
            }
        }).withSubtitle("Natisne preizkusno stran"));

        // Same condition as the code-page card, so the test appears exactly when a code page can
        // be chosen.
        if (PrinterType.isBluetooth() && !PrinterType.isTelpo()) {
            cards.add(CardItem.does("Preizkus kodnih strani", new Runnable() {
                @Override
                public void run() {
                    codePageTest();
                }
            }).withSubtitle("Natisne šumnike v vseh kodnih straneh"));
        }

        return cards;
    }

    private void choosePrinter() {
        PrinterChooser.choose(this, new Runnable() {
            @Override
            public void run() {
                // refresh is enough here, as choosing a device does not change which cards are
                // shown.
                outcome = null; /* the last result no longer applies */
                refresh();
            }
        });
    }

    private void checkConnection() {
        // Only Bluetooth needs a chosen device, so other types go straight to the probe.
        if (PrinterType.isBluetooth() && !PrinterChooser.isSelected()) {
            Utility.showWarningDialog(this, "Tiskalnik ni izbran. Izberite ga "
                    + "s kartico Izberi tiskalnik.");
            return;
        }

        // Success reports a green status with the time, for example "Povezava je vzpostavljena, ob
        // 14:05". Failure shows the exception text in red and may also show it in a dialog.
        PrinterProbe.go(this, new Runnable() {
            @Override
            public void run() {
                report("Povezava je vzpostavljena, ob " + now(), true);
            }
        }, new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                report(messageOf(e), false);
                say(e);
            }
        });
    }

    private void testPrint() {
        // Unlike the other two actions, this sends the test lines straight to BackgroundPrint
        // without first checking for a chosen printer.
        BackgroundPrint.goUncomposed(this, TestDocument.lines(this),
                new Runnable() {
                    @Override
                    public void run() {
                        report("Preizkusna stran natisnjena ob " + now(), true);
                    }
                },
                new Consumer<Exception>() {
                    @Override
                    public void accept(Exception e) {
                        report(messageOf(e), false);
                        say(e);
                    }
                });
    }

    /**
     * Prints the sample in every code page, so the operator can see which
     * one renders the text correctly.
     */
    private void codePageTest() {
        // The selection is checked whatever the type, which matches the card being shown only for
        // Bluetooth printers.
        if (!PrinterChooser.isSelected()) {
            Utility.showWarningDialog(this, "Tiskalnik ni izbran. Izberite ga "
                    + "s kartico Izberi tiskalnik.");
            return;
        }

        CodePageTest.go(this, new Runnable() {
            @Override
            public void run() {
                report("Preizkus kodnih strani natisnjen ob " + now(), true);
            }
        }, new Consumer<Exception>() {
            @Override
            public void accept(Exception e) {
                report(messageOf(e), false);
                say(e);
            }
        });
    }

    private String describeStatus() {
        // The first matching case wins: an unselected Bluetooth printer, then the last result,
        // then the live connection state of the Sunmi or ThermalPrinter2 singleton. For example, a
        // Sunmi printer with no outcome yet and an open link shows "Povezava je odprta".
        if (PrinterType.isBluetooth() && !PrinterChooser.isSelected()) {
            return "Tiskalnik ni izbran";
        }
        if (outcome != null) {
            return outcome;
        }
        boolean connected = PrinterType.isSunmi()
                ? SunmiPrinter.getInstance().isConnected()
                : ThermalPrinter2.getInstance().isConnected();
        return connected ? "Povezava je odprta" : "Povezava ni bila preverjena";
    }

    private int statusColour() {
        if (outcome == null) {
            // Returns 0 while there is no result, and returns a colour resource only once report()
            // has stored one.
            return 0;
        }
        return outcomeIsGood ? R.color.tina_green : R.color.tina_red;
    }

    private void report(String text, boolean good) {
        outcome = text;
        outcomeIsGood = good;
        // refresh rather than rebuild, because only the status subtitle and its colour change.
        refresh();
    }

    private static String messageOf(Exception e) {
        String message = e == null ? null : e.getMessage();
        // A blank message counts as none. An exception whose message is "  " is shown by its class
        // name, for example "IOException", and a null exception as "Neznana napaka".
        if (message != null && !message.trim().isEmpty()) {
            return message;
        }
        return e == null ? "Neznana napaka" : e.getClass().getSimpleName();
    }

    /** Shows the error, when a dialog can be shown at all. */
    private void say(Exception e) {
        // The status card already holds the message, so skipping the dialog when it cannot be
        // shown still leaves the error visible.
        if (BackgroundPrint.canShowDialog(this)) {
            Utility.showWarningDialog(this, messageOf(e));
        }
    }

    private static String now() {
        // A new formatter is made on each call, giving hours and minutes only, such as "09:30".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    /** Once the permission is granted, goes on to choosing the printer. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 with a granted first result continues. A denied or empty result
        // leaves the screen as it is, without a message.
        if (requestCode == 100
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            choosePrinter();
        }
    }
}
