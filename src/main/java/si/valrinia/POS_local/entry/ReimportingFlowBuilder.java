/*
 * Wires the entry screen's data-store setup and reimport flow together and decides what local data
 * is wiped before a reimport. The constructor builds a setup builder and a reimport flow with a
 * before-reimport hook. When Product.fiscalizes() holds, that hook clears shared preferences and
 * then runs the reimport step. Otherwise it hands a reimport prompt both a wipe action and the
 * step. go() then fills in the credential and chosen item types, builds an access manager, and
 * either reimports or connects.
 */
package si.valrinia.POS_local.entry;

import android.content.Context;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

import si.valrinia.POS_local.common.Product;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.data.sqlite.OrderStore;

public class ReimportingFlowBuilder {
	EntryActivity activity;
	DataStoreSetupBuilder setupBuilder;
	DataReimportingFlow dataReimportingFlow;

    public ReimportingFlowBuilder(EntryActivity activity, FetchAndStoreSifrant fetchSifrant, Runnable onCompleted, OrderListActivityTransition orderListActivityTransition){
    	setupBuilder = new DataStoreSetupBuilder(activity, fetchSifrant, orderListActivityTransition).setOnCompleted(() -> onCompleted.run());
    	// The hook receives the reimport step as a Callable. In the fiscalizing branch the wipe
    	// always runs before the step, and any exception is rethrown wrapped in a
    	// RuntimeException. In the other branch the prompt gets a handler whose boolean becomes
    	// deleteOrders, plus a callback that runs the step and returns null.
    	Consumer<Callable<Object>> beforeReimporting = Product.fiscalizes() ? callable -> {
			try {
				deleteDataTaxphone(activity);
				callable.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} : (callable) -> new ReimportOrdersPrompt(activity).ask(
			yesOp -> deleteDataBirobox(activity, yesOp), 
			() -> { callable.call(); return null; });
    	dataReimportingFlow = new DataReimportingFlow(activity, fetchSifrant, orderListActivityTransition).set_BeforeReimporting_Listener(beforeReimporting);
    }
	
	/**
	 * Both setters run before the setup builder is handed to the flow and build() is called. With
	 * reimport true the manager reimports under the credential; otherwise it only connects.
	 */
	public void go(String dataAccessCredential, Set<ProvisionedItem> itemTypesToProvision, boolean reimport){
		setupBuilder.setDataAccessCredential(dataAccessCredential);
		setupBuilder.setChosen(itemTypesToProvision);
		dataReimportingFlow.set_DataStoreSetup(setupBuilder);
		EntryActivity_DataAccessorAccessManager accessManager = dataReimportingFlow.build();
		if(reimport){
			accessManager.onReimportData(dataAccessCredential);
		}else{
			accessManager.connectToDatasource(dataAccessCredential);
		}
	}

	/**
	 * Matches by case-sensitive substring of the full file name, .xml included. For example,
	 * printer_config.xml is kept because it contains "printer", while Printer.xml or foo.xml would
	 * be cleared.
	 */
	private static boolean shouldPreserve(String sharedPrefsFileName){
		if(sharedPrefsFileName.contains("ErrorLogs") || 
				sharedPrefsFileName.contains("PREF_FURS_DATA") ||
				sharedPrefsFileName.contains("TABLE_COLOR") ||
				sharedPrefsFileName.contains("PREF_FURS_TEST_ISSUING") ||
				sharedPrefsFileName.contains("TABLE_IDX_TO_TABLE_NAME2") ||
				sharedPrefsFileName.contains("PREF_CURRENT_INVOICE_NUMBER") ||
				sharedPrefsFileName.contains("CERTIFICATE_PASSWORD") ||
				sharedPrefsFileName.contains("persistInvoiceFooterContent") ||
				sharedPrefsFileName.contains("persistInvoiceHeaderContent") ||
				sharedPrefsFileName.contains("INTEGRACIJA_ELLYPOS") ||
				sharedPrefsFileName.contains("ELLYPOS_URL") ||
				sharedPrefsFileName.contains("ECR_ID") ||
				sharedPrefsFileName.contains("ECR_SECRET") ||
				sharedPrefsFileName.contains("TERMINAL_ID") ||
				sharedPrefsFileName.contains("TIMEOUT") ||
				sharedPrefsFileName.contains("ELLYPOS_NACIN_PLACILA") ||
				sharedPrefsFileName.contains("autoexport") ||
				sharedPrefsFileName.contains("narociloPrintOnSave") ||
				sharedPrefsFileName.contains("narociloSendButton") ||
				sharedPrefsFileName.contains("kamera") ||
				sharedPrefsFileName.contains("kameramode") ||
				sharedPrefsFileName.contains("izberiArtikel") ||
				sharedPrefsFileName.contains("duplicateItem") ||
				sharedPrefsFileName.contains("showLocitev") ||
				sharedPrefsFileName.contains("PRESET_COMMENTS_LIST") ||
				sharedPrefsFileName.contains("backup_folder") ||
				sharedPrefsFileName.contains("obracun_mail_") ||
				sharedPrefsFileName.contains("upn_qr_") ||
				sharedPrefsFileName.contains("VALRINIA_SYNC") ||
				sharedPrefsFileName.contains("till_") ||
				sharedPrefsFileName.contains("obracun_") ||
				sharedPrefsFileName.contains("kioskcfg_") ||
				sharedPrefsFileName.contains("settings_preferences") ||
				(sharedPrefsFileName.contains("printer")) ||
				sharedPrefsFileName.contains("NACINPLACILADOBAVNICA") ||
				sharedPrefsFileName.contains("NACINPLACILAGOTOVINA") ||
				sharedPrefsFileName.contains("NACINPLACILAKARTICA") ||
				sharedPrefsFileName.contains("NACINPLACILAVKLOPIPODPIS") ||
				sharedPrefsFileName.contains("licenca") ||
				sharedPrefsFileName.contains("ITEMTYPE") ||
				sharedPrefsFileName.contains("last_login_user") ||
				sharedPrefsFileName.contains("PREF_PROVISIONING")||
				sharedPrefsFileName.contains("PREF_APP_MODE") ||
				sharedPrefsFileName.contains("ORDER_LIST_")||
				sharedPrefsFileName.contains("PREF_TOUCHSCREEN_SIFRANT") ||
				sharedPrefsFileName.contains("PREF_TOUCHSCREEN_OWN_LAYOUT")

				){
				return true;
			  }
		return false;
	}
	
	private static void deleteDataTaxphone(EntryActivity activity){
	  deleteAllSharedPrefs(activity, ReimportingFlowBuilder::shouldPreserve); 
	}
	
	/**
	 * Clears the same preference files as the fiscalizing path. Only when deleteOrders is true are
	 * all orders in the order store removed as well, after the preferences.
	 */
	private static void deleteDataBirobox(EntryActivity activity, boolean deleteOrders){
	  deleteAllSharedPrefs(activity, ReimportingFlowBuilder::shouldPreserve);
	  if(deleteOrders)
		  OrderStore.Factory.getStore(activity.getApplicationContext()).deleteAllOrders();
	}
	
	/**
	 * Scans the shared_prefs directory next to the app's files directory. Each file that is not
	 * preserved is opened by its name with ".xml" removed and cleared with commit(), which writes
	 * synchronously, but the file itself remains. File.list() gives null for a missing or
	 * unreadable directory, and then nothing happens. An exception is printed and swallowed, so
	 * files handled before it stay cleared.
	 */
	private static void deleteAllSharedPrefs(EntryActivity activity, Function<String, Boolean> shouldPreserve){
		try {
	        String[] sprefsFileNames = new File(activity.getApplicationContext().getFilesDir().getParent()+"/shared_prefs/").list();
	        
	        if (sprefsFileNames != null) {
	            for (String sprefsFileName : sprefsFileNames) {
	            	if(!shouldPreserve.apply(sprefsFileName))
	            		activity.getApplicationContext().getSharedPreferences(sprefsFileName.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
	            }
	        }

	    } catch(Exception e) {
	       e.printStackTrace();
	    }
	}
}
