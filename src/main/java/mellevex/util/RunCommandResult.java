package mellevex.util;

/**
 * Exit code and output of a command run by Helper.runCommandEx.
 */
public class RunCommandResult
{
	public int exitCode;
	public String output;

	public String toString()
	{
		return "exit code " + exitCode + ": " + output;
	}
}
