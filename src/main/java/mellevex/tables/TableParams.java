package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.lists.ListDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.jsp.JspWriter;

/**
 * The state of a table page that goes from page to page: list, filters (f&lt;colid&gt;), sorts
 * (cSorts), fields (cFields), page (cPage, cPageSize) and expansion mode (cExpMode).
 */
public abstract class TableParams
{
	/** Rows of a page when the request names no page size */
	public static final int DEFAULT_PAGE_SIZE = 20;

	protected ListDescriptor m_listDesc = new ListDescriptor(ListDescriptor.STATE_CUSTOM, null, null);
	protected Properties m_filters = new Properties();
	protected String[] m_sort;
	protected String[] m_fields;
	protected Result.ExpandMode m_expMode = Result.ExpandMode.EXP_NONE;
	protected int m_page = 1;
	protected int m_pageSize = DEFAULT_PAGE_SIZE;
	/** Link parameters by key (PAGE, SIZE, FILT, SORT, FLDS, EXP, LIST), each starting with "&amp;" */
	protected Properties m_passParams = new Properties();
	protected boolean m_passParamsCreated = false;

	public TableParams()
	{
	}

	/**
	 * @param init reads the parameters of the request now
	 */
	public TableParams(IMRequest request, boolean init)
	{
		if (init && request != null)
		{
			initParams(request, false);
		}
	}

	/**
	 * Reads the table parameters of the request.
	 *
	 * @param withList the record of a saved list or folder fills what the request does not give
	 */
	protected void initParams(IMRequest request, boolean withList)
	{
		if (withList && (m_listDesc.isStateSaved() || m_listDesc.isStateFolder()))
		{
			request.mergePropsFile(m_listDesc.getFileName(), false);
		}
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			String val = request.getVal(name, "");
			if (name.length() == 5 && name.startsWith("f") && !"".equals(val))
			{
				m_filters.setProperty(name.substring(1), val);
			}
		}
		m_sort = request.getVals("cSorts");
		m_fields = request.getVals("cFields");
		m_expMode = Result.ExpandMode.getExpandModeFor(request.digUpVal("cExpMode"));
		try
		{
			m_page = Integer.parseInt(request.getVal("cPage", "1"));
			m_pageSize = Integer.parseInt(request.getVal("cPageSize", "" + DEFAULT_PAGE_SIZE));
		}
		catch (NumberFormatException nfe)
		{
			// the defaults stay
		}
	}

	public Properties getFilters()
	{
		return m_filters;
	}

	public String[] getSorts()
	{
		return m_sort;
	}

	public String[] getFields()
	{
		return m_fields;
	}

	public Result.ExpandMode getExpandMode()
	{
		return m_expMode;
	}

	public int getPage()
	{
		return m_page;
	}

	public int getPageSize()
	{
		return m_pageSize;
	}

	/** The values bound to the parameters of the access filter clause. */
	public List<String> getAccessFilterValues()
	{
		return new ArrayList<String>();
	}

	/** Fills m_passParams from the state. */
	protected void createPassParams()
	{
		m_passParamsCreated = true;
		m_passParams.setProperty("PAGE", "&cPage=" + m_page);
		m_passParams.setProperty("SIZE", "&cPageSize=" + m_pageSize);
		StringBuilder sb = new StringBuilder();
		for (String colid : new TreeSet<String>(m_filters.stringPropertyNames()))
		{
			sb.append("&f").append(colid).append("=").append(mellevex.util.Helper.URLEncode(m_filters.getProperty(colid)));
		}
		m_passParams.setProperty("FILT", sb.toString());
		m_passParams.setProperty("SORT", joinParam("cSorts", m_sort));
		m_passParams.setProperty("FLDS", joinParam("cFields", m_fields));
		m_passParams.setProperty("EXP", "&cExpMode=" + m_expMode.getCode());
		if (m_listDesc.isStateSaved() && !m_listDesc.isStateFolder())
		{
			m_passParams.setProperty("LIST", "&cList=" + mellevex.util.Helper.URLEncode(m_listDesc.getListOwner() + "/" + m_listDesc.getListName()));
		}
	}

	private static String joinParam(String name, String[] vals)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; vals != null && i < vals.length; i++)
		{
			sb.append("&").append(name).append("=").append(mellevex.util.Helper.URLEncode(vals[i]));
		}
		return sb.toString();
	}

	/** The link parameters, those of the given keys left out, in key order. */
	public String getPassParamsExcept(String[] keys)
	{
		createPassParams();
		TreeSet<String> names = new TreeSet<String>(m_passParams.stringPropertyNames());
		for (String key : keys)
		{
			names.remove(key);
		}
		StringBuilder sb = new StringBuilder();
		for (String name : names)
		{
			sb.append(m_passParams.getProperty(name));
		}
		return sb.toString();
	}

	/** The link to a page of the table. */
	public String getPageLink(TableDescriptor contents, int page)
	{
		return contents.getIndexPage() + "?cPage=" + page + getPassParamsExcept(new String[] { "PAGE" });
	}

	/** The link to the dialog that edits the filters of the table. */
	public String getEditFiltersLink(IMSession imsess, TableDescriptor contents, String additionalParams)
	{
		return contents.getTableProperties().getPage("EditFilters") + "?cIndexPage=" + contents.getIndexPage()
			+ getPassParamsExcept(new String[] { "PAGE" }) + (additionalParams == null ? "" : additionalParams);
	}

	/** Prints the local-only state as a hidden form field. */
	public abstract void printLocalOnlyAsForm(JspWriter io) throws IOException;

	/** Prints the state as hidden form fields. */
	public void printPageFormParams(IMSession imsess) throws IOException
	{
		JspWriter out = imsess.out;
		out.println("<input type=hidden name=cPage value=\"" + m_page + "\">");
		out.println("<input type=hidden name=cPageSize value=\"" + m_pageSize + "\">");
		out.println("<input type=hidden name=cExpMode value=\"" + m_expMode.getCode() + "\">");
		for (String colid : new TreeSet<String>(m_filters.stringPropertyNames()))
		{
			out.println("<input type=hidden name=f" + colid + " value=\"" + mellevex.util.Helper.htmlEncode(m_filters.getProperty(colid)) + "\">");
		}
		printLocalOnlyAsForm(out);
	}
}
