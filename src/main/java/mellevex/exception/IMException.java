package mellevex.exception;

/**
 * Base exception of the application.
 */
public class IMException extends Exception
{
	public IMException()
	{
		super();
	}

	public IMException(String message)
	{
		super(message);
	}
}
