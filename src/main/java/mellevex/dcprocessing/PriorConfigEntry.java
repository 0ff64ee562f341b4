/*
 * Holds one prior-retrieval rule: a limit plus two maps of column filters keyed by column id.
 * isUsableFor checks the conditions against the current study alone, and isMatching checks the
 * criteria, comparing each study value with the prior's value. Both stop at the first filter that
 * fails, and an empty map always passes. Debug text is appended only when the builder is non-null.
 */
package mellevex.dcprocessing;

import mellevex.tables.Result;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * represents one Entry (MatchingCriteria...) of the PriorRetrieveConfig
 */
class PriorConfigEntry 
{
	/**
	 * A value of -1 is shown as "all" by getDescription.
	 */
	int					m_limit;
	Hashtable<String, PriorFilter>	m_filters;
	Hashtable<String, PriorFilter>	m_condition;
	public PriorConfigEntry(int limit)
	{
		m_limit = limit;
		m_filters = new Hashtable<String, PriorFilter>();
		m_condition = new Hashtable<String, PriorFilter>();
	}
	public int getLimit()
	{
		return m_limit;
	}
	public void addFilter(String colid, String vr, String filterPattern)
	{
		PriorFilter f = new PriorFilter(colid, vr, filterPattern);
		// Hashtable.put replaces any earlier filter for the same colid, so only the last pattern
		// per column counts.
		m_filters.put(colid, f);
	}
	public void addCondition(String colid, String vr, String filterPattern)
	{
		PriorFilter f = new PriorFilter(colid, vr, filterPattern);
		m_condition.put(colid, f);
	}
	public boolean isMatching(Properties study, Result prior, StringBuilder debug)
	{
		Enumeration<String> keys = m_filters.keys();
		// Hashtable order is unspecified; it changes only the order of the debug lines, not the
		// result.
		while (keys.hasMoreElements())
		{
			String colid = keys.nextElement();
			PriorFilter f = m_filters.get(colid);
			if (debug != null)
			{
				debug.append("   Match on " + colid + " Study value: [" + 
					study.getProperty(colid) + "]  Prior value: [" +
					prior.getValue(colid) + "]\n");
			}
			if (!f.isMatching(study.getProperty(colid), prior.getValue(colid), debug))
			{
				return false;
			}
		}
		return true;
	}
	public boolean isUsableFor(Properties study, StringBuilder debug)
	{
		Enumeration<String> keys = m_condition.keys();
		while (keys.hasMoreElements())
		{
			String colid = keys.nextElement();
			PriorFilter f = m_condition.get(colid);
			if (debug != null)
			{
				debug.append("   Check condition: " + colid + " Study value: [" + 
					study.getProperty(colid) + "]\n");
			}
			// An empty study value turns any "$$" in the condition into nothing, and the study's
			// own value is tested where a prior value would go.
			if (!f.isMatching("", study.getProperty(colid), debug))
			{
				return false;
			}
		}
		return true;
	}
	
	String getDescription()
	{
		String ret = "Minimum matching priors to be retrieved: ";
		if (m_limit == -1)
			ret += "all";
		else ret += m_limit;
		ret+= "\n";
		
		ret+="Condition(s):\n";
		Enumeration<String> keys = m_condition.keys();
		while (keys.hasMoreElements())
		{
			String colid = keys.nextElement();
			PriorFilter f = m_condition.get(colid);			
			ret+= " Colid: " + colid + "\n";
			ret+= "   " + f.getDescription() + "\n";
		}
		ret+="Criteria:\n";
		keys = m_filters.keys();
		while (keys.hasMoreElements())
		{
			String colid = keys.nextElement();
			PriorFilter f = m_filters.get(colid);			
			ret+= " Colid: " + colid + "\n";
			ret+= "   " + f.getDescription() + "\n";
		}
		return ret;
	}
}
