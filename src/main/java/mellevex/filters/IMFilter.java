package mellevex.filters;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

/**
 * <pre>
 * Base of the filters of the filter page, and the plain text filter: one text box named
 * "f" + field name that takes the filter string as typed.
 *
 * The search styles (CBNAMES) are 3 strictnesses (begins with, exact, contains), plain and
 * negated. Each style is a radio button of its own name (getCBName); a click unchecks the others.
 * </pre>
 */
public class IMFilter {
    /** style names: index 0-2 strictness 0-2, 3-5 the same negated; texts: "filter" + name */
    public static final String[] CBNAMES = { "Begins", "Exact", "Contains", "NotBegins", "NotExact", "NotContains" };

    protected int m_filterMode;

    /**
     * @param mode the filter mode of the page
     */
    public IMFilter(int mode) {
        m_filterMode = mode;
    }

    /**
     * @param prefix
     * @param fName field name
     * @param index style index into CBNAMES
     * @return the name of the radio button of the style
     */
    public String getCBName(String prefix, String fName, int index) {
        return prefix + fName + CBNAMES[index];
    }

    /**
     * renders the style radio buttons
     *
     * @param prefix
     * @param fName field name
     * @param selectedIndex the checked style, -1 for the default (0, begins with)
     * @return HTML
     */
    public String getCBPart(String prefix, String fName, int selectedIndex) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < CBNAMES.length; i++) {
            names.append(i > 0 ? "," : "").append("\"").append(getCBName(prefix, fName, i)).append("\"");
        }
        String onClick = " onClick='for (var n of [" + names + "]) if (n != this.name) this.form[n].checked = false'";
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < CBNAMES.length; i++) {
            content.append("<INPUT type=radio name=\"").append(getCBName(prefix, fName, i)).append("\" value=\"1\"");
            content.append(i == Math.max(selectedIndex, 0) ? " checked" : "").append(onClick).append(">");
            content.append(LocalizedMessage.getSimpleMessage("filter" + CBNAMES[i])).append(i == 2 ? "<br>\n" : "\n");
        }
        return content.toString();
    }

    /**
     * @param fName field name
     * @return a script adding the field to the page's list imFilters of filter fields, which the
     *         page's activatedFilter(fName, searchStyle) may use
     */
    public String getRegisterFilterScript(String fName) {
        return "<script>(window.imFilters = window.imFilters || []).push(\"" + fName + "\");</script>\n";
    }

    /**
     * generates the input coding: a text box with the filter string
     *
     * @param fName field name
     * @param mask input mask, not used by the text box
     * @param filterVal the filter string, may be null
     * @param fFilterAttr filter attributes (UIName)
     * @return a table row
     */
    public String input(String fName, String mask, String filterVal, Properties fFilterAttr) {
        String desc = Helper.htmlEncode(fFilterAttr.getProperty("UIName"), true);
        return "\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;" + desc + " </TD>\n  "
            + "<TD class=BgShadow colspan=3 nowrap><INPUT type=text name=\"f" + fName + "\" value=\""
            + Helper.htmlEncode(filterVal) + "\" size=\"30\"></TD>\n</TR>\n";
    }

    /**
     * extracts the filter string from the posted form
     *
     * @param fName field name
     * @param get posted parameters
     * @param fFilterAttr filter attributes
     * @return the posted text, null if none is posted
     */
    public String process(String fName, Map<String, String[]> get, Properties fFilterAttr) {
        String[] values = get.get("f" + fName);
        return values == null ? null : values[0];
    }
}
