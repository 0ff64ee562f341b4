/*
 * Checks that SQLFilter turns a Properties map of field codes to patterns into an SQL fragment
 * with one ? per value, and that getValues() lists those values in the order of the placeholders.
 * query appends the fragment to a search over ARCHIVE and binds the values before running it.
 */
package mellevex.tables;

import static org.junit.Assert.*;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imtables.IMFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class SQLFilterTest
{
	private final SQLFilter m_filter = new SQLFilter(new IMFieldManager("FIELDS", "TYPES", "ARCHIVE"));

	private static Properties filters(String... kv)
	{
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2)
		{
			p.setProperty(kv[i], kv[i + 1]);
		}
		return p;
	}

	private List<String> query(String... kv) throws Exception
	{
		// WHERE 1=1 lets the fragment open with AND, as the two-column case shows, and ORDER BY
		// gives a fixed order to compare against.
		String sql = "SELECT STYIUID FROM ARCHIVE WHERE 1=1" + m_filter.createFilterClause(filters(kv)) + " ORDER BY STYIUID";
		PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
		// JDBC parameters are 1-based, hence i + 1.
		for (int i = 0; i < m_filter.getValues().size(); i++)
		{
			ps.setString(i + 1, m_filter.getValues().get(i));
		}
		List<String> uids = new ArrayList<String>();
		for (ResultSet rs = ps.executeQuery(); rs.next();)
		{
			uids.add(rs.getString(1));
		}
		return uids;
	}

	@Test
	public void filtersSelectTheMatchingStudies() throws Exception
	{
		assertEquals(Arrays.asList("1.2.4", "1.2.4.1"), query("PNAM", "0:^An", "MODS", "M?", "XXXX", "1"));
		assertEquals(Arrays.asList("1.2.3", "1.2.3.1", "1.2.3.4"), query("PNAM", "!1:Miller", "MODS", "CT;C_"));
	}

	@Test
	public void twoColumnFieldMatchesEither() throws Exception
	{
		SQLFilter f = new SQLFilter(new IMFieldManager("FIELDS", "TYPES", "ACCESSLIST"));
		// UNAM maps to two columns here, so one pattern gives two placeholders joined by OR, and *
		// becomes the SQL wildcard %.
		assertEquals(" AND (LASTNAME LIKE ? OR FIRSTNAME LIKE ?)", f.createFilterClause(filters("UNAM", "Sm*")));
		assertEquals(Arrays.asList("Sm%", "Sm%"), f.getValues());
	}

	@Test
	public void unparsableFilterLeavesNoValues() throws Exception
	{
		// A valid filter first leaves values in the shared m_filter, so the empty list after the
		// failure shows they were dropped.
		query("MODS", "CT");
		try
		{
			m_filter.createFilterClause(filters("MODS", "CT", "PNAM", "0:\"Sm"));
			fail();
		}
		catch (IMException e)
		{
			assertTrue(m_filter.getValues().isEmpty());
		}
	}
}
