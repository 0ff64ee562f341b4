package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.util.List;
import java.util.Properties;

/**
 * Base of the task scripts, and their runner.<br>
 *
 * <p>Syntax:<br>
 *  IMScript SCRIPTCLASS [options of the script]
 * <p>Description:<br>
 *  Creates the script, lets it parse its options and runs it once (retry 0). The exit code is
 *  the value runCommand returned, 2 when the options could not be parsed.
 */
public abstract class IMScript
{
	static Syslog genLogger = new Syslog("IMScript", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * Stores the options in finalArgs.
	 *
	 * @return false if the options cannot be used
	 */
	protected abstract boolean parseArguments(String args[], Properties finalArgs);

	/**
	 * Runs the task.
	 *
	 * @param finalArgs the parsed options
	 * @param currentRetry the number of earlier runs of the task
	 * @param context the running task, to create child tasks with
	 * @return the exit code, 0 on success
	 */
	protected abstract int runCommand(Properties finalArgs, int currentRetry, IMScriptContext context);

	/**
	 * @return a description of the task with its options, for the log
	 */
	protected abstract String toPrintString(Properties finalArgs);

	/**
	 * @return the Dr. Watson message of a run that ended with lastExitCode, or null for none
	 */
	protected abstract DrWatson getWatsonMessage(Properties configuration, int currentRetry, int lastExitCode);

	/**
	 * @return the name to display in the process table
	 */
	protected abstract String getDisplayName(Properties configuration);

	/**
	 * @return the resources the task needs, e.g. "System.DISK"
	 */
	protected abstract List<String> getResources(Properties configuration);

	/**
	 * Gives the text the process table shows for the task in a status; by default the display name.
	 */
	protected String getProperty(String status, Properties finalArguments)
	{
		return getDisplayName(finalArguments);
	}

	/**
	 * Runs the script args[0] with the options args[1..].
	 *
	 * @return the exit code of the script, 2 when its options could not be parsed
	 */
	public static int run(String[] args) throws ReflectiveOperationException
	{
		IMScript script = (IMScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String[] options = new String[args.length - 1];
		System.arraycopy(args, 1, options, 0, options.length);

		Properties finalArgs = new Properties();
		if (!script.parseArguments(options, finalArgs))
		{
			genLogger.syslog(3, args[0] + ": invalid options " + Helper.array2String(options));
			return 2;
		}
		genLogger.syslog(6, script.toPrintString(finalArgs));

		int exitCode = script.runCommand(finalArgs, 0, new IMScriptContext(args[0]));
		DrWatson watson = script.getWatsonMessage(finalArgs, 0, exitCode);
		if (null != watson)
		{
			genLogger.syslog(3, "Dr. Watson " + watson.getErrtext() + ": " + watson.getMessage());
		}
		genLogger.syslog(6, args[0] + " ended with exit code " + exitCode);
		return exitCode;
	}

	public static void main(String[] args) throws ReflectiveOperationException
	{
		System.exit(run(args));
	}
}
