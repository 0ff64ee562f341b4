package mellevex.http;

import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a request, with the entries of merged record files.
 */
public class IMRequest
{
	/** The context the request was made in (parameter cContext), null for a plain page */
	public String m_context;

	private final Map<String, String[]> m_params = new LinkedHashMap<String, String[]>();
	private String m_remoteAddr;

	public IMRequest()
	{
	}

	public IMRequest(HttpServletRequest request)
	{
		m_params.putAll(request.getParameterMap());
		m_remoteAddr = request.getRemoteAddr();
		m_context = request.getParameter("cContext");
	}

	/** The first value of a parameter, or def. */
	public String getVal(String name, String def)
	{
		String[] vals = m_params.get(name);
		return (vals == null || vals.length == 0) ? def : vals[0];
	}

	/** All values of a parameter, null if absent. */
	public String[] getVals(String name)
	{
		return m_params.get(name);
	}

	/** The value of a parameter, null if absent. */
	public String digUpVal(String name)
	{
		return getVal(name, null);
	}

	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(m_params.keySet());
	}

	/**
	 * Adds the entries of a record file as parameters; a value with commas gives several values.
	 *
	 * @param override an entry replaces a parameter of the same name
	 */
	public void mergePropsFile(String file, boolean override)
	{
		IMProperties props = new IMProperties();
		props.recRead(file);
		for (String name : props.stringPropertyNames())
		{
			if (override || !m_params.containsKey(name))
			{
				StringTokenizer st = new StringTokenizer(props.getProperty(name), ",");
				String[] vals = new String[st.countTokens()];
				for (int i = 0; i < vals.length; i++)
				{
					vals[i] = st.nextToken().trim();
				}
				m_params.put(name, vals);
			}
		}
	}

	public String getRemoteAddr()
	{
		return m_remoteAddr;
	}

	/**
	 * The list named by the parameters: cFolder (a folder, custom with cCustom=true),
	 * cCompoundLists (sublists owner/name separated by ';' or line breaks, new when cList names it)
	 * or cList (a saved list), each as owner/name; null without list parameters.
	 */
	public ListDescriptor getListDescriptor()
	{
		String folder = digUpVal("cFolder");
		String comp = digUpVal("cCompoundLists");
		String list = digUpVal("cList");
		if (folder != null)
		{
			return newDescriptor(ListDescriptor.STATE_FOLDER | ("true".equals(digUpVal("cCustom")) ? ListDescriptor.STATE_CUSTOM : 0), folder);
		}
		if (comp != null)
		{
			ListDescriptor ld = newDescriptor(ListDescriptor.STATE_COMPOUND | (list != null ? ListDescriptor.STATE_NEWCOMPOUND : 0), list == null ? "/" : list);
			for (StringTokenizer st = new StringTokenizer(comp, ";\n"); st.hasMoreTokens();)
			{
				ld.getCompLists().add(newDescriptor(ListDescriptor.STATE_SAVED, st.nextToken().trim()));
			}
			return ld;
		}
		return (list == null) ? null : newDescriptor(ListDescriptor.STATE_SAVED, list);
	}

	private static ListDescriptor newDescriptor(int state, String fullName)
	{
		int pos = fullName.lastIndexOf('/');
		return new ListDescriptor(state, fullName.substring(0, Math.max(pos, 0)), fullName.substring(pos + 1));
	}
}
