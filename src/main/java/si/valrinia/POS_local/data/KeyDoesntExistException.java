package si.valrinia.POS_local.data;

/**
 * The data store has no file under the key, or no root directory for the account (the message then
 * contains "root").
 */
public class KeyDoesntExistException extends Exception
{
	public KeyDoesntExistException(String message)
	{
		super(message);
	}
}
