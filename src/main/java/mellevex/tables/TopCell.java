package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/**
 * A cell shown above a table.
 */
public abstract class TopCell
{
	protected TableProperties m_tableProps;
	protected Properties m_cellProps;

	public TopCell(TableProperties tableProps, Properties cellProps)
	{
		m_tableProps = tableProps;
		m_cellProps = (cellProps == null) ? new Properties() : cellProps;
	}

	/** Prints the cell's content. */
	public abstract void printContent(IMSession im) throws IOException, IMException;

	/** Prints a separator cell between two parts of the content. */
	public void printSeparatorTD(IMSession im) throws IOException
	{
		im.out.print("<td width=\"4\">&nbsp;</td>");
	}
}
