package si.valrinia.POS_local.data;

/**
 * Receives the accessor once it is built. {@link BiroboxDataAccessor} calls it from its constructor.
 */
public interface IDataAccessorCaller
{
	public void onDataAccessorInstantiationCompleted(IDataAccessor accessor);
}
