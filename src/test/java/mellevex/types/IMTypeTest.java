/*
 * Exercises IMType.isMatching(pattern, value, flag) for the type returned for an empty name and
 * for the PNAM/PN person-name type, by asserting whether sample values match.
 */
package mellevex.types;

import static org.junit.Assert.*;

import org.junit.Test;

public class IMTypeTest
{
	@Test
	public void searchStyleMatching()
	{
		IMType t = IMType.getTypeFor("");
		assertTrue(t.isMatching("CT;M?", "MR", false));
		assertFalse(t.isMatching("Sm*h", "smith", false));
		// Only the third argument differs from the line above: Sm*h misses smith without it and
		// matches with it.
		assertTrue(t.isMatching("Sm*h", "smith", true));
		assertFalse(t.isMatching("!CT;MR", "MR", false));
		// A negated pattern matches a null value.
		assertTrue(t.isMatching("!CT;MR", null, false));
		assertFalse(t.isMatching("a_b.", "axb.", false));
		assertTrue(t.isMatching("\"a;b\"", "a;b", false));
		// An opening quote with no closing one fails even against identical text.
		assertFalse(t.isMatching("\"CT", "\"CT", false));
	}

	@Test
	public void personNamePatternMatchesPerComponent()
	{
		IMType t = IMType.getTypeFor("PNAM", "PN");
		assertTrue(t.isMatching("0:Smi^Jo", "Smith^John^^^", false));
		assertFalse(t.isMatching("2:oh", "Smith^John^^^", false));
		assertTrue(t.isMatching("2:^oh", "Smith^John^^^", false));
		assertFalse(t.isMatching("1:Smit", "Smith^John^^^", false));
		assertTrue(t.isMatching("!1:Smith^Anna", "Smith^John^^^", false));
		assertTrue(t.isMatching("Smith^John^^^", "Smith^John^^^", false));
	}
}
