/*
 * Collects the parts of a DataStoreSetup through chained setters and checks them in build. The
 * activity and fetcher come from the constructor. The accessor, completion callback, credential
 * and chosen set must each be set before build, which otherwise throws a RuntimeException naming
 * the first missing one.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;

import java.util.Set;

import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.data.IDataAccessor;

class DataStoreSetupBuilder {
	FetchAndStoreSifrant fetchAndStoreSifrant;
	Activity activity;
	OrderListActivityTransition transition;
	Runnable onCompleted;
	IDataAccessor accessor;
	String dataAccessCredential;
	Set<ProvisionedItem> chosen;

	public DataStoreSetupBuilder(Activity activity, FetchAndStoreSifrant fetchAndStoreSifrant, OrderListActivityTransition transition){
		this.activity = activity;
		this.fetchAndStoreSifrant=fetchAndStoreSifrant;
		this.transition = transition;
	}

	public DataStoreSetupBuilder setOnCompleted(Runnable onCompleted){
		this.onCompleted = onCompleted;
		return this;
	}

	public DataStoreSetupBuilder setDataAccessor(IDataAccessor accessor){
		this.accessor = accessor;
		return this;
	}

	public DataStoreSetupBuilder setDataAccessCredential(String dataAccessCredential){
		this.dataAccessCredential = dataAccessCredential;
		return this;
	}

	/**
	 * An empty set is accepted and makes the setup skip every download.
	 */
	public DataStoreSetupBuilder setChosen(Set<ProvisionedItem> chosen){
		this.chosen = chosen;
		return this;
	}

	/**
	 * Checks run in a fixed order: accessor, onCompleted, credential, then chosen. The activity
	 * and fetcher are passed on without any check.
	 */
	public DataStoreSetup build(){
		if(accessor == null){
			throw new RuntimeException("The data accessor has not been set! Cannot build a DataStoreSetup!");
		}
		if(onCompleted == null){
			throw new RuntimeException("The onCompleted method has not been set! Cannot build a DataStoreSetup!");
		}
		if(dataAccessCredential == null){
			throw new RuntimeException("The dataAccessCredential has not been set! Cannot build a DataStoreSetup!");
		}
		if(chosen == null) {
			throw new RuntimeException("The provisioning choice has not been set! Cannot build a DataStoreSetup!");
		}
		return new DataStoreSetup(activity, fetchAndStoreSifrant, accessor, dataAccessCredential, chosen, onCompleted);
	}
}
