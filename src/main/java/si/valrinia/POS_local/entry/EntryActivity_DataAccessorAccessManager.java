package si.valrinia.POS_local.entry;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;

/**
 * Opens the data store with a credential and runs the data-store setup with it on a worker
 * thread, as the setup makes blocking server calls. A reimport first runs the before-reimporting
 * step, which decides when (and whether) the connection is made.
 */
class EntryActivity_DataAccessorAccessManager implements IDataAccessorCaller {
	private final DataStoreSetupBuilder setupBuilder;
	private final Consumer<Callable<Object>> beforeReimporting;

	EntryActivity_DataAccessorAccessManager(DataStoreSetupBuilder setupBuilder, Consumer<Callable<Object>> beforeReimporting){
		this.setupBuilder = setupBuilder;
		this.beforeReimporting = beforeReimporting;
	}

	public void connectToDatasource(String credential){
		new BiroboxDataAccessor(credential, this);
	}

	public void onReimportData(String credential){
		beforeReimporting.accept(() -> {
			connectToDatasource(credential);
			return null;
		});
	}

	@Override
	public void onDataAccessorInstantiationCompleted(IDataAccessor dataAccessor){
		DataStoreSetup setup = setupBuilder.setDataAccessor(dataAccessor).build();
		new Thread(setup::runSetup).start();
	}
}
