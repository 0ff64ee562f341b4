package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.RelevantResult;
import mellevex.tables.Result;

/**
 * Finds studies in the archive (its study index, the table ARCHIVETBL).
 */
public class StudyFinder
{
	/** Fetch mode: the archive is asked as configured */
	public static final int ARFM_AUTO = 0;

	/**
	 * The archive's row of a study.
	 *
	 * @param fetchMode how the archive is asked; ARFM_AUTO
	 */
	public static Result getArchiveResultSYUI(String studyUid, String[] colids, int fetchMode) throws IMException
	{
		String table = IMEnvBase.getEnv("ARCHIVETBL");
		RelevantResult r = new RelevantResult(new IMBaseFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), table), null, colids, studyUid);
		if (!r.reset())
		{
			throw new IMException("The archive cannot be queried for " + studyUid);
		}
		return r;
	}
}
