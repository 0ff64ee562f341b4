/*
 * Pairs the type looked up from colid and vr with a pattern. isMatching puts the study value in
 * place of each "$$", then lets that type compare the pattern with the prior value.
 */
package mellevex.dcprocessing;

import mellevex.types.IMType;
import mellevex.util.Helper;

class PriorFilter
{
	IMType	m_type;
	String	m_pattern;
	
	PriorFilter(String colid, String vr, String pattern)
	{
		m_type = IMType.getTypeFor(colid, vr);
		m_pattern = pattern;
	}
	
	String getDescription()
	{
		return "Filter type: " + m_type.getClass().getName() + 
			" Pattern: [" + m_pattern + "]";
	}
	boolean isMatching(String studyValue, String priorValue, StringBuilder debug)
	{
		// "$$" in the pattern is replaced by the study value
		String pattern = Helper.replace(m_pattern, "$$", studyValue);
		boolean b = m_type.isMatching(pattern, priorValue, false);
		if (debug != null)
		{
			debug.append("    Filter pattern: [" + pattern + "]"
				+ "  Prior value: [" + priorValue + "]"
				+ "  isMatching: " + b + "\n");
		}
		return b;
	}

}
