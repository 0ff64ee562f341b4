package mellevex.filters;

import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Filter by choosing values from a list: a multiple select box named "f" + field name + "sel"
 * and a checkbox "f" + field name + "selnot" for negation. The chosen values give a search style
 * filter string.
 */
public class IMFilterSelect {
    /**
     * renders the select box
     *
     * @param fName field name
     * @param mask input mask, not used by the select box
     * @param options the values to choose from
     * @param selected the preselected values, a leading '!' on the first meaning negated; may be
     *            null
     * @return HTML
     */
    public static String selectBox(String fName, String mask, String[] options, List<String> selected) {
        List<String> sel = new ArrayList<String>();
        if (selected != null) {
            sel.addAll(selected);
        }
        boolean negated = !sel.isEmpty() && sel.get(0).startsWith("!");
        if (negated) {
            sel.set(0, sel.get(0).substring(1));
        }
        StringBuilder content = new StringBuilder();
        content.append("<INPUT type=checkbox name=\"f").append(fName).append("selnot\" value=\"1\"");
        content.append(negated ? " checked" : "").append(">").append(LocalizedMessage.getSimpleMessage("termNOT")).append("<br>\n");
        content.append("<SELECT name=\"f").append(fName).append("sel\" multiple size=\"5\"");
        content.append(" onFocus='activatedFilter(\"").append(fName).append("\", false)'>\n");
        for (String option : options) {
            String value = Helper.htmlEncode(option);
            content.append("<OPTION value=\"").append(value).append("\"").append(sel.contains(option) ? " selected" : "");
            content.append(">").append(value).append("</OPTION>\n");
        }
        content.append("</SELECT>");
        return content.toString();
    }

    /**
     * extracts the filter string from the select box, or from the text box "f" + field name when
     * nothing is selected
     *
     * @param fName field name
     * @param get posted parameters
     * @param fFilterAttr filter attributes
     * @return a search style filter string of the selected values, e.g. !CT;MR, or the posted
     *         text, null if neither is posted
     */
    public static String process2(String fName, Map<String, String[]> get, Properties fFilterAttr) {
        String[] selected = get.get("f" + fName + "sel");
        if (selected == null) {
            String[] values = get.get("f" + fName);
            return values == null ? null : values[0];
        }
        IMFilterString filter = new IMFilterString();
        filter.setNegated(get.containsKey("f" + fName + "selnot"));
        for (String value : selected) {
            IMFilterStringPart part = new IMFilterStringPart(filter);
            part.setContent(value);
            filter.addFilterStringPart(part);
        }
        return filter.generateFilterString();
    }
}
