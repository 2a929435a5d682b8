/*
 * Provisions the app from a server in one ordered pass driven by runSetup. It shows a loading
 * dialog, registers the accessor globally and records the chosen items. It then fetches the
 * touchscreen, articles, partners and operators, or sets each up locally when it was not chosen,
 * and merges the layout after the articles step. Once every step succeeds it persists the
 * credential and calls onCompleted on the UI thread. A connection failure or a missing key ends
 * setup with a dedicated error message, any other failure with a generic one, and onCompleted is
 * not called in any of these cases.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantSync;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.pricing.PriceListSync;

/**
 * Does most of the configuration necessary for the application to function:
 *   - downloads the chosen data stores (articles, partners, operators)
 *   - downloads the touchscreen configuration
 *   - downloads the table names, the preset comments and the pricelist(s)
 */
class DataStoreSetup {
	/**
	 * Path prefixes handed to fetchSifrantAndStoreToPersistentStorage: this one with the label
	 * "kupci", the next with "artikli".
	 */
	final static String kupciPath = "Par_";
	final static String artikliPath = "Art_";

	Activity activity;
	FetchAndStoreSifrant fetchAndStoreSifrant;
	Runnable onCompleted;
	/**
	 * Consulted by every step through takes; an empty set sends articles, partners and operators
	 * to local setup and skips table names, comments and price lists.
	 */
	Set<ProvisionedItem> chosen;
	IDataAccessor accessor;
	/**
	 * Used twice: split into the tax number for local operator seeding, and persisted as the API
	 * key only at the very end of a successful run.
	 */
	String dataAccessCredential;
	public DataStoreSetup(
			Activity activity,
			FetchAndStoreSifrant fetchAndStoreSifrant,
			IDataAccessor accessor,
			String dataAccessCredential,
			Set<ProvisionedItem> chosen,
			Runnable onCompleted){
		this.activity=activity;
		this.fetchAndStoreSifrant=fetchAndStoreSifrant;
		this.accessor=accessor;
		this.dataAccessCredential=dataAccessCredential;
		this.chosen=chosen;
		this.onCompleted=onCompleted;
	}

	private boolean takes(ProvisionedItem item) {
		return chosen.contains(item);
	}

	/** The tax number is the part of the credential before its first underscore.
	 * A credential isn't required to contain one, in which case the whole string
	 * is returned (it's the tax number then). */
	private String taxNumberFromCredential() {
		// Example: "12345678_pos1" gives index 8, so "12345678" is returned.
		int underscoreIndex = dataAccessCredential.indexOf('_');
		if (underscoreIndex < 0) return dataAccessCredential;
		return dataAccessCredential.substring(0, underscoreIndex);
	}

	/** Takes the server layout (or the stored one if the server layout couldn't be read)
	 * and, when a touchscreen was downloaded, merges the touchscreen into it. The merged
	 * result is uploaded back to the server when the server layout may be replaced.
	 * With an own layout, only the stored layout is merged locally. */
	private void mergeTouchscreenSifrant(IDataAccessor accessor, boolean touchscreenWasDownloaded) throws Exception {
		if (OwnTouchscreenLayout.isOn()) {
			mergeOwnLayout(touchscreenWasDownloaded);
			return;
		}
		// The server layout is fetched even without a new touchscreen, so the stored copy is
		// refreshed from the server.
		TouchscreenSifrantSync.ServerLayout serverLayout = TouchscreenSifrantSync.fetch(accessor);
		TouchscreenSifrant layout = serverLayout.wasRead()
				? serverLayout.layout
				: TouchscreenSifrantStore.loadStored();
		// Without a downloaded touchscreen nothing is merged; a null layout leaves the store
		// unchanged.
		if (!touchscreenWasDownloaded) {
			if (layout != null) {
				TouchscreenSifrantStore.save(layout);
			}
			return;
		}
		if (layout == null && !serverLayout.mayBeReplaced()) {
			return; // no layout at all and not allowed to create one -> leave untouched
		}
		// The base layout may be null here only when replacement is allowed; it is merged with the
		// touchscreen JSON that runSetup persisted.
		TouchscreenSifrant merged = TouchscreenSifrantMerger.merge(layout, GPersistentTouchscreen.Get());
		TouchscreenSifrantStore.save(merged);
		// When replacement is not allowed, the merged layout stays local only.
		if (serverLayout.mayBeReplaced()) {
			TouchscreenSifrantSync.upload(accessor, merged);
		}
	}

	/**
	 * Own-layout mode never contacts the server; the stored layout, possibly null, is merged with
	 * the downloaded touchscreen.
	 */
	private void mergeOwnLayout(boolean touchscreenWasDownloaded) {
		if (!touchscreenWasDownloaded) {
			return;
		}

		TouchscreenSifrant base = TouchscreenSifrantStore.loadStored();
		TouchscreenSifrant merged = TouchscreenSifrantMerger.merge(base, GPersistentTouchscreen.Get());
		TouchscreenSifrantStore.save(merged);
	}

	public void runSetup(){
		try{
			// Any dialog left open is closed first, so only the loading dialog remains.
			ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
			ApplicationStatusDisplayer.progressOpenOnUiThread(activity,
					"Nalagam", "Prosim počakajte...");
			// prepare synchronous tasks
			DataAccessorSingleton.setInstance(accessor);
			// Recorded before any download, so the choice is kept even if setup later fails.
			Provisioning.record(chosen);
			// download the touchscreen if requested
			boolean touchscreenWasDownloaded = false;
			// The flag is set up front and cleared on every failure path, so it stays true only
			// when a JSON of at least 100 characters was stored.
			if(takes(ProvisionedItem.LAYOUT)) {
				touchscreenWasDownloaded = true;
				try {
					String touchscreenJson = accessor.DownloadTouchscreen("touchscreen");
					if(touchscreenJson != null && !touchscreenJson.isEmpty() && touchscreenJson.length() >= 100){
						GPersistentTouchscreen.Set(touchscreenJson);
					}else{
						// A short or empty answer overwrites the persisted touchscreen with an
						// empty string instead of leaving the previous one in place.
						touchscreenJson = "";
						touchscreenWasDownloaded = false;
						GPersistentTouchscreen.Set(touchscreenJson);
					}
				}catch(KeyDoesntExistException exception){
					// only a missing root is fatal here
					if(exception.getMessage().contains("root")){
						// Rethrown to reach the outer handler, which reports wrong credentials.
						throw exception;
					}
					touchscreenWasDownloaded = false;
				}catch(HttpHostConnectException exception){
					// Rethrown explicitly so the generic catch below cannot swallow it; the outer
					// handler reports an unreachable server.
					throw exception;
				}catch(Exception exception) {
					// Any other error is treated like a missing touchscreen and setup continues.
					touchscreenWasDownloaded = false;
				}

				if(!touchscreenWasDownloaded){
					ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
					ApplicationStatusDisplayer.progressOpenOnUiThread(activity,
							"Nalagam", "Ne najdem izvoženega touchscreena. Uvažam šifrante.");
				}
			}

			if(takes(ProvisionedItem.ARTICLES)) {
				try {
					fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(accessor, artikliPath, "artikli");
				}catch(Exception e){
					// Wrapping turns even a connection or key error into a plain Exception, so it
					// reaches the generic handler with this message appended.
					throw new Exception("Nalaganje šifranta artiklov je bilo neuspešno.", e);
				}
			} else {
				fetchAndStoreSifrant.setupSifrantArtiklov();
			}

			if(takes(ProvisionedItem.LAYOUT)) {
				try {
					// Merge errors are swallowed; a failed merge does not stop the remaining
					// steps.
					mergeTouchscreenSifrant(accessor, touchscreenWasDownloaded);
				}catch(Exception e){
				}
			}


			if(takes(ProvisionedItem.PARTNERS)) {
				try {
					fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(accessor, kupciPath, "kupci");
				}catch(Exception e){
					throw new Exception("Nalaganje šifranta partnerjev je bilo neuspešno.", e);
				}
			} else {
				fetchAndStoreSifrant.setupSifrantKupcev();
			}

			if(takes(ProvisionedItem.OPERATORS)) {
				try {
					fetchAndStoreSifrant.fetchOperaters(accessor);
				} catch(Exception e) {
					throw new Exception("Nalaganje šifranta operaterjev je bilo neuspešno.", e);
				}
			} else {
				// Without downloaded operators, local ones are seeded for the tax number taken
				// from the credential.
				LocalOperatorSeed.seed(activity.getApplicationContext(), taxNumberFromCredential());
			}

			if(!this.chosen.isEmpty()){
				try{
					// Only the first search result ending in table_names.json is downloaded; the
					// loop breaks even when that download is empty, leaving the old value. Any
					// error here is ignored.
					for(String entry: accessor.Search("", "table_names")){
						if(!entry.endsWith("table_names.json")){
							continue;
						}
						String ids = accessor.DownloadFile(entry);
						if(ids != null && !ids.isEmpty()){
							GPersistentString.Set("TABLE_IDX_TO_TABLE_NAME2", ids);
						}
						break;
					}
				}catch (Exception exception){

				}

				try{
					// Same lookup as above, for the preset comments file.
					for(String entry: accessor.Search("", "seznam_komentarjev")){
						if(!entry.endsWith("seznam_komentarjev.json")){
							continue;
						}
						String ids = accessor.DownloadFile(entry);
						if(ids != null && !ids.isEmpty()){
							GPersistentString.Set("PRESET_COMMENTS_LIST", ids);
						}
						break;
					}
				}catch (Exception exception){

				}

				// Unlike the two lookups above, this runs outside a try, so a price list failure
				// aborts the whole setup.
				PriceListSync.importFromServer(accessor);
			}
			// The credential is stored only after every step before it succeeded, so a failed run
			// leaves the previous key in place.
			GPersistentApiKey.Set(dataAccessCredential);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
					ApplicationStatusDisplayer.progressClose();
					onCompleted.run();
				}
			});
		}catch(HttpHostConnectException exception){
			ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
			ApplicationStatusDisplayer.displayError(activity,"Strežnik je nedostopen. Ali ste povezani na internet?");
			return;
		}catch(KeyDoesntExistException exception){
			ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
			ApplicationStatusDisplayer.displayError(activity,"Napačno uporabniško ime ali geslo.");
			return;
		}catch(Exception exception){
			ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
			// The exception message is appended directly, with no separator.
			ApplicationStatusDisplayer.displayError(activity,"Problem pri uvažanju."+exception.getMessage());
			return;
		}
	}
}
