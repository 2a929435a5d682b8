package si.valrinia.POS_local.data;

/**
 * Holds the accessor of the data store that the whole process shares. It is null until a
 * {@link BiroboxDataAccessor} has been created and handed in.
 */
public class DataAccessorSingleton
{
	private static volatile IDataAccessor instance;

	public static IDataAccessor getInstance()
	{
		return instance;
	}

	public static void setInstance(IDataAccessor accessor)
	{
		instance = accessor;
	}
}
