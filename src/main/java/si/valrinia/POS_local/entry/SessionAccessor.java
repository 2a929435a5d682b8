package si.valrinia.POS_local.entry;

import si.valrinia.POS_local.data.BiroboxDataAccessor;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.IDataAccessorCaller;

/** Captures the accessor delivered by the {@link BiroboxDataAccessor} instantiation callback
 * and registers it as the shared accessor. */
public final class SessionAccessor implements IDataAccessorCaller {
	private IDataAccessor accessor;

	private SessionAccessor(){}

	/**
	 * The accessor is set only if the callback runs before the BiroboxDataAccessor constructor
	 * returns. Otherwise null is registered and returned.
	 */
	public static IDataAccessor open(String credentials) {
		SessionAccessor caller = new SessionAccessor();
		new BiroboxDataAccessor(credentials, caller);
		DataAccessorSingleton.setInstance(caller.accessor);
		return caller.accessor;
	}

	@Override
	public void onDataAccessorInstantiationCompleted(IDataAccessor dataAccessor) {
		accessor = dataAccessor;
	}
}
