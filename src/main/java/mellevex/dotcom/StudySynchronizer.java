package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.sql.SQLException;

/**
 * Synchronizes the database entries of a study with the parent devices.
 */
public class StudySynchronizer
{
	/**
	 * Queues the child task SYNC_STUDY, the script SyncStudy of CASES_HOME.
	 *
	 * @param studyUid the study
	 * @param bAllParents true: every parent up to the top of the network (option -a),
	 *                    false: the parent device only
	 */
	public static void startTask(IMScriptContext context, String studyUid, boolean bAllParents) throws SQLException
	{
		context.createChildTask(
				"SYNC_STUDY",
				Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + ".SyncStudy -s \"" + studyUid + "\"" + (bAllParents ? " -a" : ""),
				"class"
		);
	}
}
