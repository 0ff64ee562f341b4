package mellevex.exception;

/**
 * Thrown when a password has expired and only the administrator may revalidate it.
 */
public class IMPasswordExpiredException extends IMException
{
	public IMPasswordExpiredException()
	{
		super("Your password has expired. Only the administrator can revalidate it.");
	}
}
