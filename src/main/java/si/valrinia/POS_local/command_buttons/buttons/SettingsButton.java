/*
 * Builds and shows the settings dialog behind a command button on the orders screen. Each tap
 * inflates the settings layout, fills every control from values stored through GPersistentString,
 * and shows an AlertDialog with "Nastavi" and "Prekliči" buttons. The switch tabs and the printer
 * choice write their values to storage as soon as the user changes them. The scanning speed is
 * only held in a field until "Nastavi" saves it through ScanningSpeed and resets the
 * OrdersActivity. The camera switch also shows or hides the scan-related controls and decides
 * whether a warning appears before that reset.
 */
package si.valrinia.POS_local.command_buttons.buttons;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import lib.kingja.switchbutton.SwitchMultiButton;

import si.valrinia.POS_local.BuildConfig;
import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.R;
import si.valrinia.POS_local.command_buttons.CommandButton;
import si.valrinia.POS_local.common.cards.settings.EllyposNastavitveActivity;
import si.valrinia.POS_local.common.cards.settings.NaciniPlacilaActivity;
import si.valrinia.POS_local.common.cards.settings.ScanningSpeed;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.ellypos.android.EllyPaySettings;
import si.valrinia.POS_local.orders_full.orders_activity.OrdersActivity;
import si.valrinia.POS_local.update.UpdateFlow;

public class SettingsButton extends CommandButton {
    /**
     * Used for inflating, starting screens, toasts and dialogs; aOrdersTab is the activity that is
     * reset after saving, asked for Bluetooth permission and passed to the update check.
     */
    private final Context context;
    private OrdersActivity aOrdersTab;
    EllyPaySettings ellyPaySettings;

    /**
     * Set by the camera switch and read in doWork: when true, a warning must be acknowledged
     * before the activity reset.
     */
    private boolean showToast=false;
    /**
     * Holds the camera tab (0 on, 1 off) as it was when the dialog opened, set in cameraOnButton;
     * it decides whether turning the camera off raises the warning.
     */
    private int izberiArtikelSettingBefore = -1;

    public SettingsButton(Context context, OrdersActivity aOrdersTab) {
        super(context);
        this.context = context;
        this.aOrdersTab = aOrdersTab;

        setText("Nastavitve");
        setBackgroundColor(ContextCompat.getColor(context, R.color.w8_skyblue_light));
        // A tap opens the settings dialog; despite the factory's name, no camera is involved.
        setOnClickListener(createOnCameraClickListener(aOrdersTab));
    }

    /**
     * Gives callers the same dialog as a tap on the button; the activity argument is not read.
     */
    public void onClick(OrdersActivity aOrdersTab) {
        openScanningSpeedDialog();
    }

    /**
     * Read from GGlobals once, when the button is constructed, then changed by the slider and
     * written by onSave. The field outlives each dialog, so a reopened dialog's slider starts from
     * the last value set here.
     */
    int currentSelectedScanningSpeed = GGlobals.scaningSpeed;

    private View.OnClickListener createOnCameraClickListener(OrdersActivity aOrdersTab) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanningSpeedDialog();
            }
        };
    }

    /**
     * Persists only the scanning speed; every other setting in the dialog has already been stored
     * by its own switch listener.
     */
    void onSave()
    {
        ScanningSpeed.save(currentSelectedScanningSpeed);
    }

    private void openScanningSpeedDialog() {
        DialogInterface.OnClickListener dialogClickListener;

        // Load main settings view
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view is attached later with setView on the built dialog.
        View settingsView = inflater.inflate(R.layout.scanning_speed_slider, null);

        // ── Scanning speed slider ────────────────────────────────────────────
        final SeekBar seekBar = settingsView.findViewById(R.id.seekbar_scanningSpeed);
        // Tints both the track and the thumb; SRC_IN keeps the drawable's shape and replaces its
        // colour.
        seekBar.getProgressDrawable().setColorFilter(GGlobals.LIGHTBLUE, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(GGlobals.LIGHTBLUE, PorterDuff.Mode.SRC_IN);
        seekBar.setProgress(currentSelectedScanningSpeed);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Every change is kept, whether from the user or from setProgress, so the field
                // always matches the bar.
                currentSelectedScanningSpeed = progress;
            }
            // Snaps the bar back to the stored value when a drag starts.
            @Override public void onStartTrackingTouch(SeekBar sb) { sb.setProgress(currentSelectedScanningSpeed); }
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        // ────────────────────────────────────────────────────────────────────

        vkljuciTiskanjeButton(settingsView);
        // Each helper finds its own views in settingsView and binds them to stored settings, so
        // they all have to run before the view is handed to the dialog.
        printerSelectButton(settingsView);
        checkForUpdateButton(settingsView);
        avtomatskoShranjevanjeButton(settingsView);
        izberiArtikelButton(settingsView);
        duplicateItemButton(settingsView);
        showLocitevButton(settingsView);
        cameraOnButton(settingsView);
        cameraModeButton(settingsView);
        if("birobox".contains("taxphone")){
            // Payment methods and EllyPOS are set (and saved) on their own settings screens.
            LinearLayout layout =  settingsView.findViewById(R.id.settingsDockLinearLayout);
            for (Class<?> screen : new Class<?>[]{NaciniPlacilaActivity.class, EllyposNastavitveActivity.class}) {
                Button open = new Button(context);
                open.setText(screen == NaciniPlacilaActivity.class ? "Načini plačila" : "EllyPOS");
                open.setOnClickListener(v -> context.startActivity(new android.content.Intent(context, screen)));
                layout.addView(open);
            }
        }



        // Set listeners for settingsDialog buttons
        dialogClickListener = getOnClickListener();

        // One listener serves both buttons; only the positive one does work, and either button
        // closes the dialog.
        AlertDialog.Builder builder = alertDialogBuilder.setPositiveButton("Nastavi", dialogClickListener)
                .setNegativeButton("Prekliči", dialogClickListener);
        // Create settingsDialog
        final AlertDialog alertDialog = builder.create();

        // Beautify settingsDialog (color buttons)
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // The dialog's buttons can only be fetched once it is showing, which is why their
            // styling runs in the show listener and not right after create.
            @Override
            public void onShow(DialogInterface dialog) {

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 10, 0);

                // Both buttons get the same params with a 10 px side margin, plus a coloured
                // background and normal, non-capitalised text.
                Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnPositive.setTextColor(GGlobals.NEARLYWHITE);
                btnPositive.setBackground(GGlobals.getBluebuttonDrawable());
                btnPositive.setAllCaps(false);
                btnPositive.setLayoutParams(params);
                btnPositive.setTypeface(null, Typeface.NORMAL);

                Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnNegative.setTextColor(GGlobals.BLUE);
                btnNegative.setBackground(GGlobals.getWhitebuttonDrawable());
                btnNegative.setAllCaps(false);
                btnNegative.setLayoutParams(params);
                btnNegative.setTypeface(null, Typeface.NORMAL);
            }
        });
        // The settings view is set on the built dialog, not the builder, before show.
        alertDialog.setView(settingsView);
        alertDialog.show();
    }

    private DialogInterface.OnClickListener getOnClickListener() {
        return new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which) {

                                           // BUTTON_POSITIVE is "Nastavi" and BUTTON_NEGATIVE is
                                           // "Prekliči"; the negative case only lets the dialog
                                           // close.
                                           switch (which) {

                                               case DialogInterface.BUTTON_POSITIVE:
                                                   doWork(dialog);

                                                   break;

                                               case DialogInterface.BUTTON_NEGATIVE:
                                                   break;
                                           }
                                       }

                                       // Saves the speed first, then closes the dialog, so the
                                       // speed is stored before any activity reset. When showToast
                                       // is set, the reset waits until the warning's OK is tapped;
                                       // otherwise it runs at once.
                                       void doWork(final DialogInterface dialog)
                                       {
                                           onSave();
                                           dialog.cancel();
                                           if(showToast){
                                               new AlertDialog.Builder(context)
                                                       .setTitle("Opozorilo")
                                                       .setMessage("Za nadaljnjo uporabo aplikacije v nastavitvah naprave omogočite skeniranje!")
                                                       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                               aOrdersTab.resetActivity();
                                                           }
                                                       })
                                                       .show();
                                           }
                                           else aOrdersTab.resetActivity();
                                       }
                                   }
                ;
    }

    /**
     * Adds the Printer selection functionality to the settings dialog.
     */
    private void printerSelectButton(View settingsView) {
        // Shows the stored printer and lets the user choose another from the Bluetooth devices
        // already paired with the tablet.
        TextView tvSelectedPrinter = settingsView.findViewById(R.id.tvSelectedPrinter);
        Button btnSelectPrinter = settingsView.findViewById(R.id.btnSelectPrinter);

        // 1. Initial State: Check what is currently saved
        updatePrinterDisplay(tvSelectedPrinter);

        // 2. On Click: Trigger the Bluetooth Selection Logic
        btnSelectPrinter.setOnClickListener(v -> {
            showPairedDevicesDialog(tvSelectedPrinter);
        });
    }

    /**
     * Reads the stored address and name; a non-empty address counts as a chosen printer. For
     * example, a stored name "P1" shows as "P1 (address)", and an empty name shows the address
     * alone. Both colours are ARGB with a full-alpha 0xFF prefix.
     */
    private void updatePrinterDisplay(TextView tv) {
        String address = GPersistentString.Get("printer");
        String name = GPersistentString.Get("printer_name");

        if (!address.isEmpty()) {
            // If we have a name saved, show "Name (MAC)", otherwise just the MAC
            String display = name.isEmpty() ? address : name + " (" + address + ")";
            tv.setText(display);
            tv.setTextColor(0xFF13182F); // Dark text color for active state
        } else {
            tv.setText("Tiskalnik ni izbran");
            tv.setTextColor(0xFF8A8FA8); // Grey text color for empty state
        }
    }

    /**
     * Builds a pick list from paired devices and stores the chosen one. Each early return shows a
     * toast, except the permission request, which shows only the system prompt.
     */
    private void showPairedDevicesDialog(TextView tvToUpdate) {
        // PERMISSION HANDLING FOR ANDROID 12+ (API 31+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // On API 31+ the paired-device list needs BLUETOOTH_CONNECT. If it is missing, the
            // permission is requested and the method stops, so the user has to tap the button
            // again after granting it.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.core.app.ActivityCompat.requestPermissions((android.app.Activity) aOrdersTab,
                        new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 100);
                return;
            }
        }

        android.bluetooth.BluetoothAdapter bluetoothAdapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            android.widget.Toast.makeText(context, "Bluetooth ni podprt na tej napravi", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            android.widget.Toast.makeText(context, "Prosimo, vklopite Bluetooth", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        java.util.Set<android.bluetooth.BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices == null || pairedDevices.isEmpty()) {
            android.widget.Toast.makeText(context, "Ni sparjenih Bluetooth naprav. Sparite tiskalnik v nastavitvah naprave.", android.widget.Toast.LENGTH_LONG).show();
            return;
        }

        // Prepare lists for the Dialog
        final java.util.ArrayList<android.bluetooth.BluetoothDevice> deviceList = new java.util.ArrayList<>(pairedDevices);
        java.util.ArrayList<String> deviceNames = new java.util.ArrayList<>();

        for (android.bluetooth.BluetoothDevice device : deviceList) {
            String name = device.getName();
            // The fallback label is for display only; the stored name falls back to an empty
            // string instead.
            if (name == null || name.isEmpty()) name = "Neznana naprava";
            deviceNames.add(name + "\n" + device.getAddress());
        }

        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1, deviceNames);

        // Show the Selection Dialog
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle("Izberite tiskalnik")
                .setAdapter(adapter, (dialog, which) -> {
                    // which is the tapped row, matched to deviceList by the shared order. The
                    // choice is saved at once, with no need for "Nastavi".
                    android.bluetooth.BluetoothDevice selectedDevice = deviceList.get(which);
                    String address = selectedDevice.getAddress();
                    String name = selectedDevice.getName();
                    // An empty stored name makes updatePrinterDisplay show the address alone.
                    if (name == null) name = "";

                    GPersistentString.Set("printer", address);
                    GPersistentString.Set("printer_name", name);

                    // Update the main UI text in the settings dialog
                    updatePrinterDisplay(tvToUpdate);

                    android.widget.Toast.makeText(context, "Tiskalnik nastavljen: " + name, android.widget.Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Prekliči", null)
                .show();
    }

    /**
     * Shows the build's version name, and the button starts a manual update check for the orders
     * activity.
     */
    private void checkForUpdateButton(View settingsView) {
        TextView tvVersion = settingsView.findViewById(R.id.tvCurrentVersion);
        Button btnCheck    = settingsView.findViewById(R.id.btnCheckForUpdate);

        // Show current version
        tvVersion.setText("Trenutna različica: " + BuildConfig.VERSION_NAME);

        btnCheck.setOnClickListener(v -> UpdateFlow.checkManually(aOrdersTab));
    }

    private void vkljuciTiskanjeButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_VkljuciTiskanje);
        // Only the exact stored value "DA" selects tab 1; any other value, empty included, selects
        // "NE".
        int selectedTab = GPersistentString.Get("vkljucitiskanje").equals("DA") ? 1 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("NE", "DA")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    @Override
                    public void onSwitch(int position, String tabText) {
                        // Written on every switch, independent of which dialog button is pressed
                        // later.
                        GPersistentString.Set("vkljucitiskanje", position == 0 ? "NE" : "DA");
                    }
                });
    }

    private void avtomatskoShranjevanjeButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_AutoExport);
        // Same mapping as the printing switch: only "DA" selects tab 1, and switching writes "NE"
        // or "DA" at once.
        int selectedTab = GPersistentString.Get("autoexport").equals("DA") ? 1 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("NE", "DA")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    @Override
                    public void onSwitch(int position, String tabText) {
                        GPersistentString.Set("autoexport", position == 0 ? "NE" : "DA");
                    }
                });
    }

    private void cameraOnButton(final View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_TurnOnCamera);
        // Tab 0 (on) is chosen unless the stored value is exactly "IZKLOPI", so an empty setting
        // means the camera is on.
        final int selectedTab = GPersistentString.Get("kamera").equals("IZKLOPI") ? 1 : 0;
        izberiArtikelSettingBefore=selectedTab;
        // Only ever made visible here; when the camera starts off, the scan views keep the
        // visibility the layout gives them.
        if(selectedTab==0)setScanViewsVisibility(settingsView, View.VISIBLE);
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("Vklopi", "Izklopi")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    //0=Levo, 1=Desno
                    @Override
                    public void onSwitch(int position, String tabText) {
                        GPersistentString.Set("kamera", position == 0 ? "VKLOPI" : "IZKLOPI");
                       if(position==0) {
                            setScanViewsVisibility(settingsView, View.VISIBLE);
                           // On "M3-SL10" devices, turning the camera back on cancels a pending
                           // warning.
                           if(GGlobals.deviceModel.equals("M3-SL10")) showToast=false;
                        }
                        else {
                            setScanViewsVisibility(settingsView, View.INVISIBLE);
                           // The warning is armed only on "M3-SL10" devices and only if the camera
                           // was on when the dialog opened; switching it off from an already-off
                           // start sets nothing.
                           if(GGlobals.deviceModel.equals("M3-SL10") && izberiArtikelSettingBefore==0) showToast=true;
                        }

                    }
                });
    }

    /**
     * Toggles the camera mode switch, the speed slider and their labels together. INVISIBLE keeps
     * their space in the layout, so the dialog does not resize.
     */
    private void setScanViewsVisibility(View settingsView, int visibility) {
        settingsView.findViewById(R.id.tvCameraScanMode).setVisibility(visibility);
        settingsView.findViewById(R.id.switchButton_CameraMode).setVisibility(visibility);
        settingsView.findViewById(R.id.seekbar_scanningSpeed).setVisibility(visibility);
        settingsView.findViewById(R.id.tvNacinSkeniranjaText).setVisibility(visibility);
        settingsView.findViewById(R.id.textViewsHitroPocasi).setVisibility(visibility);
    }

    private void cameraModeButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_CameraMode);
        // Only "GUMB" selects tab 1 ("Z Gumbom"); any other value selects "Vedno", which writes
        // "VEDNO".
        int selectedTab = GPersistentString.Get("kameramode").equals("GUMB") ? 1 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("Vedno", "Z Gumbom")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    //0=Levo, 1=Desno
                    @Override
                    public void onSwitch(int position, String tabText) {
                        GPersistentString.Set("kameramode", position == 0 ? "VEDNO" : "GUMB");
                    }
                });
    }

    private void izberiArtikelButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_IzberiArtikel);
        String pref = GPersistentString.Get("izberiArtikel");
        // Three-way mapping: "ZACETEK" to tab 1, "SIFRA" to tab 2, and anything else, empty
        // included, to tab 0, which is stored as "KONEC" once switched.
        int selectedTab = pref.equals("ZACETEK") ? 1 : pref.equals("SIFRA") ? 2 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("Na konec", "Na začetek", "Po šifri")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    @Override
                    public void onSwitch(int position, String tabText) {
                        // Must mirror the read mapping above so that a stored value reopens on the
                        // same tab.
                        GPersistentString.Set("izberiArtikel", position == 1 ? "ZACETEK" : position == 2 ? "SIFRA" : "KONEC");
                    }
                });
    }

    private void duplicateItemButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_DuplicateItem);
        // The labels read "DA" and "NE", but the stored values are "POVECAJ" for tab 0 and
        // "NOV_ARTIKEL" for tab 1. Any value other than "NOV_ARTIKEL" opens on tab 0.
        int selectedTab = GPersistentString.Get("duplicateItem").equals("NOV_ARTIKEL") ? 1 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("DA", "NE")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    //0=Levo, 1=Desno
                    @Override
                    public void onSwitch(int position, String tabText) {
                        GPersistentString.Set("duplicateItem", position == 0 ? "POVECAJ" : "NOV_ARTIKEL");
                    }
                });
    }

    private void showLocitevButton(View settingsView) {
        SwitchMultiButton sMultiBtn = settingsView.findViewById(R.id.switchButton_ShowLocitev);
        // Only "DA" selects tab 1; the switch writes "NE" or "DA" at once, like the other yes/no
        // settings.
        int selectedTab = GPersistentString.Get("showLocitev").equals("DA") ? 1 : 0;
        sMultiBtn.setSelectedTab(selectedTab);
        sMultiBtn.setText("NE", "DA")
                .setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
                    //0=Levo, 1=Desno
                    @Override
                    public void onSwitch(int position, String tabText) {
                        GPersistentString.Set("showLocitev", position == 0 ? "NE" : "DA");
                    }
                });
    }


}
