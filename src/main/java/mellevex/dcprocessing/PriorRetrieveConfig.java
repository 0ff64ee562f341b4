package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.tables.Result;
import mellevex.util.Configuration;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * represents the Prior study retrival configuration file.
 * Recognized keys:
 * <pre>
 *	GlobalNum = global limit of studies to be retrieved
 *	MatchingCriteria&lt;id&gt; = comma separated filters qf_&lt;colid&gt;=&lt;pattern&gt;
 *	MatchingNum&lt;id&gt; = limit of the entry (missing: all)
 *	MatchingCondition&lt;id&gt; = comma separated conditions qf_&lt;colid&gt;=&lt;pattern&gt;
 * </pre>
 * The entries are evaluated in the order of the MatchingCriteria lines in the file.
 */
public class PriorRetrieveConfig implements Configuration
{
	/**
	 * Supplies the VR of each colid used in filters and conditions.
	 */
	IMFieldManager				m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"));
	/**
	 * -1 means no global limit. load may change it to 0 or to the GlobalNum value.
	 */
	int							m_globalLimit = -1;

	Hashtable<String, PriorConfigEntry>	m_entries = new Hashtable<String, PriorConfigEntry>();
	/**
	 * Keeps the ids in file order, since properties do not keep order.
	 */
	List<String>				m_entryIds = new ArrayList<String>();

	String[]					m_colids = null;
	/**
	 * SYUI is always the first field, so the study uid is always queried.
	 */
	static String[]				m_minColids = new String[1];
	static {m_minColids[0] = "SYUI";};
	
	
	public IMFieldManager getFieldManager()
	{
		return m_fm;
	}

	public int getGlobalLimit()
	{
		return m_globalLimit;
	}
	public List<String> getConfigEntryNames()
	{
		return m_entryIds;
	}
	public int getEntryLimit(String criteriaId)
	{
		PriorConfigEntry e = m_entries.get(criteriaId);
		// An unknown id yields -1, the same as "no limit".
		return (e == null) ? -1 : e.getLimit();
	}
	public boolean isEntryUsableFor(String criteriaId, Properties study)
	{
		PriorConfigEntry e = m_entries.get(criteriaId);
		return e.isUsableFor(study, null);
	}
	public String getEntryDescription(String criteriaId)
	{		
		PriorConfigEntry e = m_entries.get(criteriaId);
		return e.getDescription();
	}
	public boolean isEntryMatching(String criteriaId, Properties study, Result prior, StringBuilder debug)
	{
		PriorConfigEntry e = m_entries.get(criteriaId);
		if (e == null)
			return false;
		if (!e.isUsableFor(study, debug))
		{
			if (debug != null)
			{
				debug.append("  Rule " + criteriaId + " condition does not match, do not apply\n");
			}
			return false;
		}
		if (debug != null)
		{
			debug.append("  Rule " + criteriaId + " condition matches, check criteria\n");
		}
		boolean b = e.isMatching(study, prior, debug);
		if (debug != null)
		{
			debug.append("  Rule " + criteriaId + " criteria " + (b ? "matches" : "does not match") + "\n");
		}
		return b;
	}
	
	public String[] getFields()
	{
		// Before load only SYUI is returned.
		if (m_colids != null)
			return m_colids;
		// minimal: SYUI
		return m_minColids;
	}
	/**
	 * Reads values through IMProperties, then scans the raw text a second time to get the order of
	 * the MatchingCriteria lines. Always returns true.
	 */
	public boolean load(File cfgFile)
	{
		IMProperties props = new IMProperties();
		props.recRead(cfgFile.getAbsolutePath());

		// get the usage order of the criteria
		String content = Helper.readTextFile(cfgFile.getAbsolutePath());
		StringTokenizer st2 = new StringTokenizer(content, "\n");
		while (st2.hasMoreTokens())
		{
			String line = st2.nextToken();
			if (line.startsWith("MatchingCriteria"))
			{
				// 16 is the length of "MatchingCriteria". For example "MatchingCriteria2 =
				// qf_ABCD=x" gives id "2". A line with no id before '=' is skipped, as is any
				// indented line.
				line = line.substring(16);
				int pos = line.indexOf("=");
				if (pos > 0)
				{
					String criteriaId = line.substring(0, pos).trim();
					m_entryIds.add(criteriaId);
				}
			}
		}


		HashSet<String> colids = new HashSet<String>();
		boolean bGlobalNumFound = false;
		for (int i = 0; i < m_entryIds.size(); i++)
		{
			String id = m_entryIds.get(i);
			String key = "MatchingCriteria" + id;
			int limit = -1;
			try
			{
				// A missing or non-numeric MatchingNum leaves -1, meaning all.
				limit = Integer.parseInt(props.getProperty("MatchingNum" + id));
			}
			catch (Throwable t)
			{
			}

			// read criteria
			String cr = props.getProperty(key, "");
			PriorConfigEntry entry = new PriorConfigEntry(limit);
			
			StringTokenizer st = new StringTokenizer(cr, ",");
			while (st.hasMoreTokens())
			{
				try
				{
					// format: qf_<4 character colid>=<pattern>
					String filter = st.nextToken().trim();
					// '=' at index 7 forces a 4-character colid. For example "qf_ABCD=1*" gives
					// colid "ABCD" and pattern "1*". Since tokens are split on ',', a pattern
					// cannot contain a comma. Malformed tokens are dropped silently.
					if (filter.startsWith("qf_") && filter.indexOf('=') == 7)
					{
						String colid = filter.substring(3, 7);

						// the pattern can be anything, but not null (can be empty string)
						String patt = filter.substring(8);
						entry.addFilter(colid, m_fm.getVR(colid), patt);
						colids.add(colid);
					}
					else
					{
						throw new Throwable();
					}
				}
				catch (Throwable t)
				{
				}
			}
			
			// Conditions are optional. Malformed condition tokens are ignored.
			key = "MatchingCondition" + id;
			if (props.containsKey(key))
			{
				cr = props.getProperty(key);
				st = new StringTokenizer(cr, ",");
				while (st.hasMoreTokens())
				{
					// format: qf_<4 character colid>=<pattern>
					// the pattern can be anything, but not null (can be empty string)
					
					String filter = st.nextToken().trim();
					if (filter.startsWith("qf_") && filter.indexOf('=') == 7)
					{
						String colid = filter.substring(3, 7);
						String patt = filter.substring(8);
						entry.addCondition(colid, m_fm.getVR(colid), patt);
						colids.add(colid);
					}
				}
			}
			m_entries.put(id, entry);
		}

		if (props.containsKey("GlobalNum"))
		{
			try
			{
				// Set before parsing, so an unparsable GlobalNum keeps -1 and also prevents the
				// fallback to 0 below.
				bGlobalNumFound = true;
				m_globalLimit = Integer.parseInt(props.getProperty("GlobalNum"));
			}
			catch (Throwable t)
			{
				// uses default
			}
		}
		
		// if no GlobalNum was given but entries exist, only studies matching an entry are retrieved
		if (m_entries.isEmpty() == false && bGlobalNumFound == false)
		{
			m_globalLimit = 0;
		}

		// SYUI comes first, then every colid used by any filter or condition, without duplicates.
		// The order after SYUI follows HashSet iteration.
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < m_minColids.length; i++)
		{
			v.add(m_minColids[i]);
		}
		for (Iterator<String> i = colids.iterator(); i.hasNext();)
		{
			String colid = i.next();
			if (!v.contains(colid))
			{
				v.add(colid);
			}
		}
		m_colids = v.toArray(new String[0]);
		return true;
	}
}
