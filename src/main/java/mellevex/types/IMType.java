package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.util.IMProperties;

import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * The value type of a field, chosen by its VR (value representation): the filter of the filter
 * page, the matching of filter strings in Java and the reading of input fields. This basic type
 * takes values as text.
 */
public class IMType
{
	/**
	 * @param vr the VR; "" or a VR without type of its own gives the basic text type
	 */
	public static IMType getTypeFor(String vr)
	{
		return "PN".equals(vr) ? new IMTypePN() : new IMType();
	}

	/**
	 * @param colid the field
	 * @param vr its VR, which alone chooses the type
	 */
	public static IMType getTypeFor(String colid, String vr)
	{
		return getTypeFor(vr);
	}

	/**
	 * @param mode the filter mode of the page
	 * @return the filter of the filter page: the plain text filter
	 */
	public IMFilter getFilter(int mode)
	{
		return new IMFilter(mode);
	}

	/**
	 * Does a value match a search style filter string (see IMFilterString): it matches any term,
	 * reversed by a leading '!'. A pattern that does not parse matches nothing.
	 *
	 * @param pattern the filter string
	 * @param value the value, null counts as ""
	 * @param ignoreCase true: upper and lower case are the same; false: case counts, as in the
	 *        SQL filters
	 */
	public boolean isMatching(String pattern, String value, boolean ignoreCase)
	{
		IMFilterString filter = new IMFilterString();
		try
		{
			filter.parseFilterString(pattern);
		}
		catch (IMException e)
		{
			return false;
		}
		return isMatchingAny(filter.getFilterStringParts(), (value == null) ? "" : value, ignoreCase) != filter.isNegated();
	}

	/**
	 * @return true if the value matches one of the terms, each taken by its SQL LIKE pattern
	 */
	protected static boolean isMatchingAny(IMFilterStringPart[] terms, String value, boolean ignoreCase)
	{
		for (int i = 0; i < terms.length; i++)
		{
			StringBuilder regex = new StringBuilder();
			String like = terms[i].getContent(true, true);
			for (int j = 0; j < like.length(); j++)
			{
				char c = like.charAt(j);
				if (c == '%')
				{
					regex.append(".*");
				}
				else if (c == '_')
				{
					regex.append('.');
				}
				else
				{
					if (c == '\\')
					{
						c = like.charAt(++j);
					}
					regex.append(Character.isLetterOrDigit(c) ? "" : "\\").append(c);
				}
			}
			int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
			if (Pattern.compile(regex.toString(), flags).matcher(value).matches())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the request parameter of the field, null if absent
	 */
	public String convertInputField(HttpServletRequest request, String field)
	{
		return request.getParameter(field);
	}

	/**
	 * Reads the filters of a saved list record: its entries "f&lt;colid&gt; = &lt;filter&gt;"
	 * (4 character colids, non-empty filters).
	 *
	 * @param recFile the record file
	 * @return colid to filter string
	 */
	public static Properties getSingleFilterProperties(String recFile)
	{
		IMProperties rec = new IMProperties();
		rec.recRead(recFile);
		Properties filters = new Properties();
		for (String key : rec.stringPropertyNames())
		{
			if (key.length() == 5 && key.startsWith("f") && !"".equals(rec.getProperty(key)))
			{
				filters.setProperty(key.substring(1), rec.getProperty(key));
			}
		}
		return filters;
	}
}
