package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.ExpandableResult;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The archive's studies relevant to a study, newest first: the study alone (EXP_NONE) or all
 * studies of its patient (EXP_PATIENT), as the table parameters' expansion mode says. The patient
 * is that of the study in the archive or in the study table.
 */
public class RelevantResult extends SQLResult implements ExpandableResult
{
	private final String m_study;
	private final Result.ExpandMode m_mode;

	public RelevantResult(TableDescriptor td, String study)
	{
		this(td.getFieldManager(), td.getTableParams(), td.getTableParams().getFields(), study);
	}

	/**
	 * @param params null for the study alone
	 */
	public RelevantResult(FieldManager fm, TableParams params, String[] fields, String study)
	{
		super(fm, params, fields);
		m_study = study;
		m_mode = (params == null) ? Result.ExpandMode.EXP_NONE : params.getExpandMode();
	}

	public Result.ExpandMode[] getExpandModes()
	{
		return new Result.ExpandMode[] { Result.ExpandMode.EXP_PATIENT };
	}

	protected String createWhereClause()
	{
		if (m_mode == Result.ExpandMode.EXP_PATIENT)
		{
			// the patient of the study in the archive, or of a study that is only in the study table yet
			return " WHERE PATID IN (select PATID from " + m_sqlTable + " where STYIUID=? union select PATID from "
				+ IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?)";
		}
		return " WHERE STYIUID=?";
	}

	protected String createOrderClause()
	{
		return " ORDER BY STYDATE DESC";
	}

	protected List<String> getQueryValues()
	{
		List<String> values = new ArrayList<String>();
		values.add(m_study);
		if (m_mode == Result.ExpandMode.EXP_PATIENT)
		{
			values.add(m_study);
		}
		return values;
	}

	public String[] getIDFields()
	{
		return new String[] { "SYUI" };
	}
}
