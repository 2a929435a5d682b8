/*
 * Connects to the remote data store with the credential from the launching intent, lists the
 * stored entries, and lets the user delete them, back them up, or restore one behind a date-based
 * password. Startup is asynchronous: connectToBirobox builds the accessor on a worker thread, and
 * onDataAccessorInstantiationCompleted, the IDataAccessorCaller callback, installs it as
 * DataAccessorSingleton before loading and rendering data. The data field holds the last search
 * result. The delete methods index into it, so it must be loaded before any delete runs.
 */
package si.valrinia.POS_local;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.MySimplePositiveDialog;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;
import si.valrinia.POS_local.error_handling.Utility;

public class MojBirobox extends AppCompatActivity implements IDataAccessorCaller{

    MojBirobox_View activityView;
    DatabaseBackup dbbackup;
    ArrayList<Integer> selectedItemIndices = new ArrayList<>();
    ArrayList<String> data;
    String credential;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_moj_birobox);

        dbbackup = new DatabaseBackup(this);

        credential = getIntent().getStringExtra("credential");

        // The backup success callback runs on the backup worker thread, so the success message is
        // posted to the UI thread.
        activityView = new MojBirobox_View(this,
                () -> dbbackup.backupDatabase(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Utility.showWarningDialog(MojBirobox.this, "Podatki uspešno arhivirani!");
                            }
                        });
                    }
                }),
                rdbms_backup -> restoreDatabase(rdbms_backup)
        );

        connectToBirobox();
    }

    /**
     * The restore runs only if the text typed in the dialog passes isCurrentDatePlus5Days.
     * Otherwise a wrong-password warning is shown.
     */
    void restoreDatabase(final String rdbms_backup) {
        MySimplePositiveDialog msgDialog = new MySimplePositiveDialog(this,
                "Superuser login",
                1,
                new MySimplePositiveDialog.OnPositiveButtonClickListener() {
                    @Override
                    public void onClick(String item) {
                        if (isCurrentDatePlus5Days(item)) {
                            dbbackup.restoreDatabase(rdbms_backup);
                        } else {
                            Utility.showWarningDialog(MojBirobox.this, "Geslo ni pravilno!");
                        }
                    }
                });
        msgDialog.show();
    }

    /**
     * Accepts only today's date plus five days, written as yyyyMMdd, using the device clock and
     * default time zone. The Calendar addition rolls past month and year ends. Null input never
     * equals the formatted string, and any exception gives false.
     */
    public static boolean isCurrentDatePlus5Days(String dateToCheck) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Calendar currentDatePlus5Days = Calendar.getInstance();
            currentDatePlus5Days.add(Calendar.DAY_OF_MONTH, 5);
            String currentDatePlus5DaysString = sdf.format(currentDatePlus5Days.getTime());

            return currentDatePlus5DaysString.equals(dateToCheck);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Called from a worker thread. getData must refresh data before either render call reads it.
     */
    void init(){
        getData();
        activityView.getFilesAndRenderListView(data);
        activityView.renderButtons(data);
    }

    /**
     * Deletion, refresh and re-render all run on a new thread. The touchscreen cleanup runs after
     * the substring deletes but still reads the data list fetched before them.
     */
    public void onDeleteAllButtonPress(final String search){
        Thread th = new Thread(new Runnable(){
            public void run(){
                deleteAllItemsThatContain(search);
                // Only an exact "TouchScreen" search also removes entries ending in
                // touchscreen_sifrant.json and clears the in-memory store.
                if(search.equals("TouchScreen")) deleteTouchscreenSifrant();
                getData();
                activityView.getFilesAndRenderListView(data);
            }
        });
        th.start();
    }

    private void deleteTouchscreenSifrant() {
        IDataAccessor accessor = DataAccessorSingleton.getInstance();
        for(String option: data) {
            if(!option.endsWith("touchscreen_sifrant.json")) continue;
            try{
                accessor.Delete(option);
            }catch (Exception e){
                Log.d("","");
            }
        }
        TouchscreenSifrantStore.clear();
    }

    /**
     * Runs on the caller's thread, unlike onDeleteAllButtonPress. The indices refer to positions
     * in data as last loaded. A failed delete is logged and skipped, and the list is reloaded
     * afterwards.
     */
    public void onDeleteSelectedButtonPress(ArrayList<Integer> selectedItemIndices){
        for(int i : selectedItemIndices){
            try{
                DataAccessorSingleton.getInstance().Delete(data.get(i));
            }catch (Exception e){
                Log.d("","");
            }
        }
        getData();
        activityView.getFilesAndRenderListView(data);

    }

    /**
     * On failure, data keeps its previous value and an error dialog is shown. Before the first
     * successful search, that value is null.
     */
    void getData(){
        try {
            data = DataAccessorSingleton.getInstance().Search("", "");
        }catch (final Exception e){
            Utility.showErrorDialog(this,  e.getMessage(), e);
        }
    }



    private void connectToBirobox(){
        Thread t = new Thread(new Runnable(){
            public void run(){
                try {
                    // The constructed object is not kept here. Only
                    // onDataAccessorInstantiationCompleted installs an accessor into
                    // DataAccessorSingleton.
                    BiroboxDataAccessor dataAccessor = new BiroboxDataAccessor(credential, MojBirobox.this);
                }catch (Exception e) {
                    ApplicationStatusDisplayer.displayError(MojBirobox.this,
                            "Izvoz neuspesen!" + e.getMessage());
                }
            }
        });
        t.start();
    }


    /**
     * The accessor is installed before init, so getData searches the new instance. init then runs
     * on a separate thread.
     */
    @Override
    public void onDataAccessorInstantiationCompleted(IDataAccessor obj) {

        DataAccessorSingleton.setInstance(obj);

        Thread th = new Thread(
                new Runnable(){
                    public void run(){
                        init();
                    }
                }
        );

        th.start();
    }

    /**
     * Case-sensitive substring match over the cached data list; for example, "TouchScreen" matches
     * any entry name that contains it. A failed delete is logged and the loop continues.
     */
    public void deleteAllItemsThatContain(String containsStr){
        for(int i = 0; i < data.size(); i++){
                    if (data.get(i).contains(containsStr)) {
                        try {
                            DataAccessorSingleton.getInstance().Delete(data.get(i));
                        } catch (Exception e) {
                            Log.d("", "");
                        }
                    }
        }
    }
}
