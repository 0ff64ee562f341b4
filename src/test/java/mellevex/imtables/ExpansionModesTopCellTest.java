/*
 * Checks the expansion mode buttons that ExpansionModesTopCell prints above priors.jsp's relevant
 * studies, and the rows RelevantResult yields under each mode. Class setup inserts three archive
 * rows for patient PR5 and one for PR5B, and removes them after the class. session builds an
 * IMSession whose request carries only cExpMode and whose JspWriter print(String) calls are
 * appended to a StringWriter. table wires a TableDescriptor to a RelevantResult for the given
 * study, and both the cell and the row reader work from that descriptor.
 */
package mellevex.imtables;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The expansion buttons above the relevant studies of priors.jsp, and the rows each mode gives.
 */
public class ExpansionModesTopCellTest
{
	@BeforeClass
	public static void addStudies() throws Exception
	{
		// 5.2 belongs to a different patient, PR5B. Its absence from the patient mode rows shows
		// that expansion stays within the study's own patient.
		IMEnv.getDB().createStatement().executeUpdate("insert into ARCHIVE (STYIUID, PATID, STYDATE) values "
			+ "('5.1', 'PR5', '20260101'), ('5.1.1', 'PR5', '20250101'), ('5.1.2', 'PR5', '20240101'), ('5.2', 'PR5B', '20250601')");
	}

	@AfterClass
	public static void removeStudies() throws Exception
	{
		// The pattern PR5% covers both PR5 and PR5B, so one delete removes all four inserted rows.
		IMEnv.getDB().createStatement().executeUpdate("delete from ARCHIVE where PATID like 'PR5%'");
	}

	/** The page's session for a request with cExpMode, its output collected in out. */
	private static IMSession session(String mode, StringWriter out) throws Exception
	{
		IMSession im = new IMSession();
		im.request = mock(HttpServletRequest.class);
		when(im.request.getParameterMap()).thenReturn(Map.of("cExpMode", new String[] { mode }));
		// The context path becomes the prefix of every image src, which is why the assertions
		// expect /app/images.
		when(im.request.getContextPath()).thenReturn("/app");
		im.imRequest = new IMRequest(im.request);
		im.regID = "tester";
		im.out = mock(JspWriter.class);
		// Only print(String) is captured; output written through println or other overloads would
		// not reach out.
		doAnswer(a -> out.append((String)a.getArgument(0))).when(im.out).print(anyString());
		return im;
	}

	/** The table of priors.jsp for a study under the request's mode. */
	private static TableDescriptor table(IMSession im, String study)
	{
		TableDescriptor td = new TableDescriptor(new IMFieldManager("FIELDS", "TYPES", "ARCHIVE"), new WorklistTableParams(im, im.regID, false), new TableProperties(), "priors.jsp");
		// The result is stored on the descriptor, so both printContent and getResult read this
		// same RelevantResult.
		td.setResult(new RelevantResult(td, study));
		return td;
	}

	@Test
	public void activeModeIsPressedAndTheOtherLinks() throws Exception
	{
		StringWriter out = new StringWriter();
		IMSession im = session("patient", out);
		new ExpansionModesTopCell(table(im, "5.1")).printContent(im);
		// "none" links to its mode; the active "patient" is the pressed image, unlinked
		String html = out.toString();
		// Inside the href, the JavaScript argument is HTML-escaped: single quotes appear as &#39;
		// and the ampersand as &amp;.
		assertTrue(html, html.startsWith("<a href=\"javascript:redirPage_Exp(&#39;&amp;cExpMode=none&#39;)\"><img src=\"/app/images/exp_none.gif\""));
		// The pattern requires the active mode's image, whose name ends in .p.gif, to follow a
		// spacer cell without its own link. Nothing but non-tag text may come after it to the end
		// of the output.
		assertTrue(html, html.matches(".*</a><td[^>]*>&nbsp;</td><img src=\"/app/images/exp_patient\\.p\\.gif\"[^<]*"));
	}

	@Test
	public void modeChangesTheRows() throws Exception
	{
		assertEquals("[5.1]", rows("none"));
		// none gives only the study itself, while patient adds that patient's two older rows in
		// descending date order.
		assertEquals("[5.1, 5.1.1, 5.1.2]", rows("patient"));
	}

	private static String rows(String mode) throws Exception
	{
		RelevantResult r = (RelevantResult)table(session(mode, new StringWriter()), "5.1").getResult();
		List<String> uids = new ArrayList<String>();
		while (r.next())
		{
			uids.add(r.getValue("SYUI"));
		}
		return uids.toString();
	}
}
