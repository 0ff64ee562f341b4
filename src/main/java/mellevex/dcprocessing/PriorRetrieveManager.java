package mellevex.dcprocessing;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;
import mellevex.jsputil.StudyFinder;
import mellevex.jsputil.StudyToolbox;
import mellevex.tables.Result;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * class to manage the evaluation of the  prior retrieve configuration, prepares and processes the relevant query result
 * and fills result retrieve studies vector with  matching studies
 *
 */
public class PriorRetrieveManager
{
	PriorRetrieveConfig				m_priorConfig;
	String							m_study;
	HashSet<String>					m_retrieveStudies;
	/**
	 * Keeps the other studies in result order. They fill up to the global limit at the end.
	 */
	Vector<String>					m_noRetrieveStudies;
	StringBuilder					m_debug;
	
	public static final String STUDYMISSING = "Could not find original study";

	public PriorRetrieveManager(PriorRetrieveConfig config, String study)
	{
		this(config, study, false);
	}
	public PriorRetrieveManager(PriorRetrieveConfig config, String study, boolean debug)
	{
		m_priorConfig = config;
		m_study = study;
		m_retrieveStudies = new HashSet<String>();
		m_noRetrieveStudies = new Vector<String>();
		// With debug off, m_debug stays null and nothing is collected.
		m_debug = debug ? new StringBuilder() : null;
	}
	
	public String getDebug()
	{
		return m_debug == null ? "No debug info was collected" : m_debug.toString();
	}
	
	public boolean isAutoRetrieveStudy(String study)
	{
		return m_retrieveStudies.contains(study);
	}

	/**
	 * processes the relevant query result which has to be executed to get all necessary informations from the archive
	 * @param result the relevant query result
	 * @param session the session used to look up the study in the database
	 * @return null if processing was successfull or an error message 
	 */
	public String process(RelevantResult result, IMSession session)
	{
		// at first get the study object
		String colids[] = m_priorConfig.getFields();
		Properties study = null;
		
		// the relevant query result should have one studie for this study
		while (result.next())
		{
			// This pass consumes the result, which is why it is reset before each rule. If the
			// study appears more than once, the last row wins.
			String syui = result.getValue("SYUI");
			if (m_study.equals(syui))
			{
				study = new Properties();
				for (int i=0; i<colids.length; i++)
				{
					String v = result.getValue(colids[i]);
					if (v != null)
						study.setProperty(colids[i], v);
				}
			}
			else
				m_noRetrieveStudies.add(syui);
		}
		
		// if it was not found within the relevant query try to get this study from the database
		if (study == null)
			study = StudyToolbox.getStudyProperties(m_study, colids, session);
		if (study == null)
		{	
			// finally try to get this study from the archive
			try
			{
				Result r = StudyFinder.getArchiveResultSYUI(m_study, colids, StudyFinder.ARFM_AUTO);
				if (r.next())
				{
					study = new Properties();
					for (String colid : colids)
					{
						String v = r.getValue(colid);
						if (v != null)
							study.setProperty(colid, v);
					}
				}
			}
			catch (IMException e)
			{
				e.printStackTrace();
			}
		}
		if (study == null)
			return STUDYMISSING;
		
		
		// now iterate over all studies and check if they match the PriorRetrieveConfig
		// the entries ids (stored in the entry identfiers) cause the order of the
		// filters
	
		List<String> entryIds = m_priorConfig.getConfigEntryNames();
			
		// we can have more than one limit
		int limit[] = new int[entryIds.size()];
		for (int i=0; i<entryIds.size(); i++)
		{
			limit[i] = m_priorConfig.getEntryLimit(entryIds.get(i));
		}

		// we iterate over each MatchingCriteria entry and check all prior studies
		// if they can match
		for (int i=0; i<entryIds.size(); i++)
		{
			String entry = entryIds.get(i);
			if (m_debug != null)
			{
				m_debug.append("\nCheck Rule " + entry + " (remaining limit: " + limit[i] + ")\n");
				m_debug.append(m_priorConfig.getEntryDescription(entry) + "\n");
			}
			if (limit[i] == 0)
			{
				if (m_debug != null)
				{
					m_debug.append("Rule " + entry + " limit already reached - skip\n");
				}
				continue;
			}
			
			if (!result.reset())
				return "Could not reset result";

			while (result.next())
			{
				// if limit is reached nothing more to do here
				if (limit[i] == 0)
					break;
				
				
				// now get the studyuid and check for equality with the current study uid
				String syui = result.getValue("SYUI", "");
				// A study already picked is skipped, so each study is counted by the first rule
				// that selects it.
				if (m_study.equals(syui) || m_retrieveStudies.contains(syui))
					continue;
			
				if (m_debug != null)
				{
					m_debug.append(" Check study " + syui + "\n");
				}
				if (m_priorConfig.isEntryMatching(entry, study, result, m_debug))
				{
					if (m_debug != null)
					{
						m_debug.append(" Rule " + entry + " matches\n");
					}
					m_retrieveStudies.add(syui);
					m_noRetrieveStudies.remove(syui);
					
					if (limit[i] > 0)
					{
						limit[i]--;
						if (m_debug != null)
						{
							m_debug.append(" Decrement limit for rule " + entry + "\n");
						}
					}
					if (limit[i] == 0)
					{
						if (m_debug != null)
						{
							m_debug.append("Rule " + entry + " limit reached\n");
						}
					}
					else
					{
						if (m_debug != null)
						{
							m_debug.append(" Remaining limit for rule " + entry + ": " + limit[i] + "\n");
						}
					}
					
					// the study also counts for the limits of the following rules it matches
					for (int n=i+1; n<entryIds.size(); n++)
					{
						if (limit[n] > 0)
						{
							if (m_priorConfig.isEntryMatching(entryIds.get(n), study, result, null))
							{
								limit[n]--;
								if (m_debug != null)
								{
									m_debug.append(" Study also matches to rule " + entryIds.get(n) + 
										". Decrement limit for rule " + entryIds.get(n) + 
										" (new limit: " + limit[n] + "\n");
								}
							}
						}
					}
				}
			}
		}
		if (m_debug != null)
		{
			m_debug.append("\n");
		}

		int maxStudies = m_priorConfig.getGlobalLimit();
		
		if (m_debug != null)
		{
			m_debug.append("Check if GlobalNum reached: Global Num:" + maxStudies + "  Studies to be retrieved: " + 
				m_retrieveStudies.size() + "\n");
		}
		// The remaining studies are added in result order until the total reaches GlobalNum. -1
		// adds all of them and 0 adds none. Studies picked by rules count toward the total, so 3
		// matches with GlobalNum 5 add 2 more. Matches beyond GlobalNum are never removed.
		while (!m_noRetrieveStudies.isEmpty())
		{
			if (maxStudies != -1 && m_retrieveStudies.size() >= maxStudies)
				break;
			String uid = m_noRetrieveStudies.remove(0);
			m_retrieveStudies.add(uid);
			
			if (m_debug != null)
			{
				m_debug.append("Mark study " + uid + " to be retrieved [" + m_retrieveStudies.size() + "]");
			}

		}
		// The result is left at its start for the caller.
		if (!result.reset())
			return "Could not reset result";
		return null;
	}
}
