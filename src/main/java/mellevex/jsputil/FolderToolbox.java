package mellevex.jsputil;

import mellevex.http.IMRequest;
import mellevex.lists.ListDescriptor;
import mellevex.util.IMProperties;

import java.util.Enumeration;

/**
 * Folder handling of the pages.
 */
public class FolderToolbox
{
	/**
	 * Saves the list parameters of the request (filters f&lt;colid&gt;, cSorts, cStat,
	 * cChangedFirst, cResultLimit) into the record of the folder it names.
	 *
	 * @return false if there is no folder or the record cannot be written
	 */
	public static boolean saveFolderProps(IMRequest request)
	{
		ListDescriptor ld = request.getListDescriptor();
		if (ld == null || !ld.isStateFolder())
		{
			return false;
		}
		IMProperties props = new IMProperties();
		props.recRead(ld.getFileName());
		for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();)
		{
			String name = e.nextElement();
			if ((name.length() == 5 && name.startsWith("f")) || name.equals("cSorts") || name.equals("cStat")
				|| name.equals("cChangedFirst") || name.equals("cResultLimit"))
			{
				props.setProperty(name, String.join(",", request.getVals(name)));
			}
		}
		return props.recWrite(ld.getFileName());
	}
}
