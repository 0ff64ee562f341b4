package mellevex.filters;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/**
 * Tests the person name filter on field PNAM. process turns posted form values into one filter
 * string, and input renders a filter string back into HTML boxes. The posted keys are fPNAM with a
 * part suffix (pnla, pnfr, pnmi, pnpr, pnsu), the checkbox name from getCBName, the selection keys
 * fPNAMsel and fPNAMselnot, or plain fPNAM when no name boxes are posted.
 */
public class IMFilterPersonNameTest {
    private final IMFilterPersonName m_filter = new IMFilterPersonName(0);
    private final Properties m_attr = new Properties();

    private static Map<String, String[]> form(String... kv) {
        Map<String, String[]> get = new HashMap<String, String[]>();
        for (int i = 0; i < kv.length; i += 2) {
            // Each value goes in as a one-element array, matching the request parameter map. An
            // odd number of arguments throws on kv[i + 1].
            get.put(kv[i], new String[] { kv[i + 1] });
        }
        return get;
    }

    private static Map<String, String[]> pnForm(String... more) {
        Map<String, String[]> get = form("fPNAMpnla", "Smith;Mil*", "fPNAMpnfr", "*", "fPNAMpnmi", "", "fPNAMpnpr", "Dr",
            "fPNAMpnsu", "");
        // The extra pairs are applied after the defaults, so a repeated key replaces its default
        // value.
        get.putAll(form(more));
        return get;
    }

    @Test
    public void postedNamesComeBackInTheirBoxes() {
        String fs = m_filter.process("PNAM", pnForm(m_filter.getCBName("src", "PNAM", 4), "1"), m_attr);
        // The expected value holds the parts in the order last, first, middle, prefix, suffix,
        // joined by ^. The empty middle and suffix stay as empty slots, and the parts follow a
        // prefix that carries the checked box's value 1.
        assertEquals("!1:Smith;Mil*^*^^Dr^", fs);
        String html = m_filter.input("PNAM", null, fs, m_attr);
        assertTrue(html.contains("name=\"fPNAMpnla\" value=\"Smith;Mil*\""));
        assertTrue(html.contains("name=\"fPNAMpnpr\" value=\"Dr\""));
        assertTrue(html.contains("name=\"fPNAMpnfr\" value=\"*\""));
        assertTrue(html.contains("name=\"" + m_filter.getCBName("src", "PNAM", 4) + "\" value=\"1\" checked"));
    }

    @Test
    public void withoutStyleTheSelectedNamesCount() {
        Map<String, String[]> get = pnForm("fPNAMselnot", "1");
        get.put("fPNAMsel", new String[] { "Smith", "Miller;Jones" });
        // pnForm still posts the name boxes, but the result is built from the two fPNAMsel values.
        // The value that contains a semicolon is wrapped in double quotes so it stays one name.
        assertEquals("!Smith;\"Miller;Jones\"", m_filter.process("PNAM", get, m_attr));
    }

    @Test
    public void requestWithoutNameBoxesUsesTheTextBox() {
        assertEquals("Smith*", m_filter.process("PNAM", form("fPNAM", "Smith*"), m_attr));
        assertTrue(m_filter.input("PNAM", null, "Smith*", m_attr).contains("name=\"fPNAM\" value=\"Smith*\""));
    }

    @Test
    public void unparsableValueIsShownAsOneTerm() {
        String html = m_filter.input("PNAM", null, "1:a^b^c^d^e^f", m_attr);
        // A value that does not split into the five parts is put whole into the last name box,
        // quoted and HTML-escaped as &quot;.
        assertTrue(html.contains("name=\"fPNAMpnla\" value=\"&quot;1:a^b^c^d^e^f&quot;\""));
    }
}
