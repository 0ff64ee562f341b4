package mellevex.tables;

/**
 * Display properties of a table; <CODE>Page.&lt;name&gt;</CODE> names the page of a dialog.
 */
public class TableProperties extends java.util.Properties
{
	/** The page of a dialog, e.g. "Filter"; null if none is set. */
	public String getPage(String name)
	{
		return getProperty("Page." + name);
	}
}
