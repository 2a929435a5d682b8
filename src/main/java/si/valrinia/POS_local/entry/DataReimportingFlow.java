package si.valrinia.POS_local.entry;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Collects what the import needs (the setup builder and the step that runs before a reimport)
 * and builds the manager that connects to the data store and runs the setup.
 */
class DataReimportingFlow {
	Consumer<Callable<Object>> beforeReimporting;
	DataStoreSetupBuilder setupBuilder;

	public DataReimportingFlow(EntryActivity activity, FetchAndStoreSifrant fetchAndStoreSifrant, OrderListActivityTransition transition){
	}

	public DataReimportingFlow set_BeforeReimporting_Listener(Consumer<Callable<Object>> beforeReimporting){
		this.beforeReimporting = beforeReimporting;
		return this;
	}

	public DataReimportingFlow set_DataStoreSetup(DataStoreSetupBuilder setupBuilder){
		this.setupBuilder = setupBuilder;
		return this;
	}

	public EntryActivity_DataAccessorAccessManager build(){
		return new EntryActivity_DataAccessorAccessManager(setupBuilder, beforeReimporting);
	}
}
