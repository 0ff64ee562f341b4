package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.LocalizedMessage;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <pre>
 * Filter for person name fields.
 *
 * Note: Uses symbolic names for name parts internaly: pr, fr, mi, la, su
 *       (prefix, first, middle, last, suffix).
 *       The client may send names from user input. These are devided by ';' as part separator.
 * </pre>
 */

public class IMFilterPersonName extends IMFilter {
    private static Properties ID2NAME_MAP = new Properties();
    private static String[] PART_ID_LIST;
    private static String[] DBPART_ID_LIST; // database order of the name parts
    static {
        // mapping between name part ids and name part names
        ID2NAME_MAP.put("pr", "Pref");
        ID2NAME_MAP.put("fr", "First");
        ID2NAME_MAP.put("mi", "Middle");
        ID2NAME_MAP.put("la", "Last");
        ID2NAME_MAP.put("su", "Suf");
        PART_ID_LIST = new String[] { "pr", "fr", "mi", "la", "su" };
        // Database order swaps the first and fourth entries of PART_ID_LIST (pr and la), and
        // IMFilterPNString parts are indexed in this order.
        DBPART_ID_LIST = new String[] { "la", "fr", "mi", "pr", "su" };
    }

    private final IMFilter m_legacyFilter;
    private final boolean m_buseLegacy;
    private final boolean m_buseFullForm;

    /**
     * constructor for PN filter classes
     *
     * @param mode
     */
    public IMFilterPersonName(int mode) {
        super(mode);
        // we don't need the script part of this, use the basic type
        m_legacyFilter = IMType.getTypeFor("").getFilter(mode);
        // Both flags read the same property: a missing value or "false" selects the legacy filter,
        // only "true" selects the full form, and any other value leaves both off.
        m_buseLegacy = "false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false"));
        m_buseFullForm = "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "false"));
    }

    /**
     * provides the list part codes
     * beware: the order cannot be changed safely, it's needed for the user interface
     *
     * @param index
     * @return the name part id, a 2 char space string: pr, fr, mi, la, su
     */
    public static String getNamePartId(int index) {
        // Valid indexes are 0 to 4; anything else throws instead of returning null.
        if (index >= PART_ID_LIST.length || index < 0) {
            throw new RuntimeException("IMFilterPersonName.getNamePartId called with invalid parameter: " + index);
        }
        return PART_ID_LIST[index];
    }

    /**
     * provides the list part codes in database order: Last First Middle Pref Suf
     *
     * @param index
     * @return the name part id, a 2 char space string: la, fr, mi, pr, su
     */
    public static String getNamePartIdDB(int index) {
        // Both lists hold five entries, so the bound taken from PART_ID_LIST also guards
        // DBPART_ID_LIST.
        if (index >= PART_ID_LIST.length || index < 0) {
            throw new RuntimeException("IMFilterPersonName.getNamePartIdDB called with invalid parameter: " + index);
        }
        return DBPART_ID_LIST[index];
    }

    /**
     * provides the list part names in order paralel to getNamePartId
     *
     * @param index
     * @return one of: Pref, First, Middle, Last, Suf
     */
    public static String getNamePartName(int index) {
        return ID2NAME_MAP.getProperty(getNamePartId(index));
    }

    /**
     * provides the list part names in database order
     *
     * @param index
     * @return one of: Pref, First, Middle, Last, Suf
     */
    public static String getNamePartNameDB(int index) {
        return ID2NAME_MAP.getProperty(getNamePartIdDB(index));
    }

    /**
     * renders the pn filter search box
     *
     * @param fName
     * @param filterVal
     * @param filterMode
     * @return
     */
    private String personNameBox(String fName, String filterVal, int filterMode) {
        if (filterVal == null)
            filterVal = "";
        IMFilterPNString pnString = new IMFilterPNString();
        try {
            // If the value does not parse, it is retried quoted as a single term; if that fails
            // too, the box renders from whatever the parser holds.
            pnString.parseFilterString(filterVal);
        } catch (IMException ime) {
            try {
                pnString.parseFilterString("\"" + filterVal + "\""); // still try as possible term
            } catch (IMException ime2) {
                // forget it
            }
        }
        String onFocusAttr = " onFocus='activatedFilter(\"" + fName + "\", true)'";
        StringBuffer content = new StringBuffer(4096);
        content.append("<table border=0>\n");
        content.append("<tr><td nowrap>\n");
        // Strictness 0 to 2 is plain and 3 to 5 is negated, the same scale process() decodes. For
        // example, strictness 1 negated becomes 4.
        int CBStrictness = pnString.m_globalStrictness;
        if (!IMFilterPNString.isFilterPNStyle(filterVal)) {
            CBStrictness = -1; // default
        } else if (pnString.m_isGloballyNegated) {
            CBStrictness += 3;
        }
        content.append(getCBPart("src", fName, CBStrictness));
        // enlarged table can only be switched off, if the middle name, prefix (2, 3) and suffix (4) parts are unused
        boolean enlargedTable = m_buseFullForm || pnString.isRestrictive(2) || pnString
            .isRestrictive(3) || pnString.isRestrictive(4);

        Properties partsList = new Properties();
        partsList.put("pr", LocalizedMessage.getSimpleMessage("PN_PREFIX"));
        partsList.put("fr", LocalizedMessage.getSimpleMessage("PN_FIRSTNAME"));
        partsList.put("mi", LocalizedMessage.getSimpleMessage("PN_MIDDLENAME"));
        partsList.put("la", LocalizedMessage.getSimpleMessage("PN_LASTNAME"));
        partsList.put("su", LocalizedMessage.getSimpleMessage("PN_SUFIX"));

        for (int j = 0; j < 5; j++) {
            content.append("</td><td nowrap>");
            String nPartCode = PART_ID_LIST[j];
            String desc = partsList.getProperty(nPartCode);
            // Prefix, middle name and suffix (UI indexes 0, 2 and 4) get the small layout.
            boolean smallFormat = j == 0 || j == 2 || j == 4;
            StringBuffer concated = new StringBuffer("");

            // UI index j is turned into the database-order index the parser uses: prefix sits at 3
            // and last name at 0 there.
            int namePart = (j == 0 || j == 3) ? 3 - j : j; // 0 -> 3 , 3 -> 0, others unchanged
            IMFilterStringPart[] partList = pnString.getFilterStringParts(namePart);
            for (int i = 0; i < partList.length; i++) {
                if (concated.length() > 0)
                    concated.append(";");
                // Several terms for one part are joined by ';', the separator process() splits on.
                concated.append(partList[i].getContent(false, false));
            }

            String content0 = Helper.htmlEncode(concated.toString());
            // process() reads every part key and indexes values[0], so a hidden part is still
            // posted, with "*" as its value.
            if (smallFormat && !enlargedTable) {
                content.append("<INPUT type=hidden name=\"f").append(fName).append("pn").append(PART_ID_LIST[j]).append("\" ");
                content.append("value=\"").append("*").append("\">&nbsp;\n");
            } else {
                String size = " size=\"12\"";
                if (smallFormat)
                    size = " size=\"3\"";
                content.append(desc).append(":").append("<br>");
                content.append("<INPUT type=text name=\"f").append(fName).append("pn").append(PART_ID_LIST[j]).append("\" ");
                content.append("value=\"").append(content0).append("\"").append(onFocusAttr).append(size).append(">&nbsp;\n");
            }
        }
        content.append("</td></tr></table>\n");
        return content.toString();
    }

    /**
     * Determines wheater we use the legacy filter, may be overwritten.
     * @param filterString
     * @return
     */
    public boolean isLegacy(String filterString) {
        // Without a recognizable filter string the configuration decides. A string that is both
        // PN-style and search-style counts as PN-style.
        if (filterString == null || !IMFilterString.isFilterSearchStyle(filterString)
            && !IMFilterPNString.isFilterPNStyle(filterString)) {
            // no recognized filter string, the configuration decides
            return (m_buseLegacy);
        }
        // someone typed legacy search
        return (!IMFilterPNString.isFilterPNStyle(filterString) && IMFilterString.isFilterSearchStyle(filterString));
    }

    /**
     * generates the input coding
     *
     * @param fName        field name
     * @param mask
     * @param filterVal
     * @param fFilterAttr       filter attributes (UIName, OptionsCounter, Option_n)
     * @return
     * @see IMFilter#input
     */
    @Override
    public String input(String fName, String mask, String filterVal, Properties fFilterAttr) {
        if (isLegacy(filterVal)) {
            // fall back to outdated implementation
            return (m_legacyFilter.input(fName, mask, filterVal, fFilterAttr));
        }

        String desc = Helper.htmlEncode(fFilterAttr.getProperty("UIName"), true);
        StringBuffer content = new StringBuffer("\n<TR>\n");
        content.append("<TD class=BgContrast>&nbsp;&nbsp;" + desc + " </TD>\n  ");

        // With options, an extra OR column and a select box follow. Without them the name cell
        // spans three columns.
        boolean hilightTDAdditional = fFilterAttr.containsKey("OptionsCounter");
        content.append("<TD class=BgShadow " + (hilightTDAdditional ? "" : "colspan=3 ") + "nowrap>\n  ");

        content.append(getRegisterFilterScript(fName));
        // A value that is not PN-style is not shown in the name box; it can still preselect
        // entries in the select box.
        content.append(personNameBox(fName, IMFilterPNString.isFilterPNStyle(filterVal) ? filterVal : null, m_filterMode) + "</TD>\n");

        if (hilightTDAdditional) {
            content.append("<td align=\"center\" class=BgLight width=\"20\"><i>" + LocalizedMessage.getSimpleMessage("termOR") + "</i></td>\n");

            List<String> selNamesT = null;
            // The negation marker "!" is put only on the first extracted name.
            if (filterVal != null && !IMFilterPNString.isFilterPNStyle(filterVal)) { // only postprocess, if not
                // generated with pn filter
                selNamesT = new ArrayList<String>();
                IMFilterString pnparser = new IMFilterString();
                try {
                    pnparser.parseFilterString(filterVal);
                    IMFilterStringPart[] parts = pnparser.getFilterStringParts();
                    if (parts.length > 0) {
                        selNamesT.add((pnparser.isNegated()? "!":"") + parts[0].getContent(true, false));
                        for (int j = 1; j < parts.length; j++) {
                            selNamesT.add(parts[j].getContent(true, false));
                        }
                    }
                } catch (IMException ime) {
                    // not parseable, split at ';'
                    IMStringTokenizer tok = new IMStringTokenizer(filterVal, ';');
                    while (tok.hasMoreTokens()) {
                        selNamesT.add(tok.nextToken());
                    }
                }
            }
            String optCounter = fFilterAttr.getProperty("OptionsCounter");
            // A missing or non-numeric counter leaves optC at 0, so no options are listed.
            int optC = 0;
            try {
                optC = Integer.parseInt(optCounter);
            } catch (Throwable t) {
                // nevermind
            }
            String options[] = new String[optC];
            for (int i = 0; i < optC; i++) {
                options[i] = fFilterAttr.getProperty("Option_" + String.valueOf(i), "");
            }

            content.append("<td class=BgShadow>" + IMFilterSelect.selectBox(fName, mask, options, selNamesT) + "</td>");

        }
        content.append("</TR>\n");
        return (content.toString());
    }

    /**
     * extracts the filter data from a filtersearch
     *
     * @param fName
     * @param get
     *            map
     * @return
     * @see IMFilter#process
     */
    @Override
    public String process(String fName, Map<String, String[]> get, Properties fFilterAttr) {
        // The last-name field (index 0 in database order) is always posted by the PN form, so its
        // absence means an old-style request.
        if (!get.containsKey("f" + fName + "pn" + DBPART_ID_LIST[0])) {
            // old style filter string send
            return (m_legacyFilter.process(fName, get, fFilterAttr));
        }

        int selectedStyle = -1;
        // The first checkbox name found in the request wins.
        for (int i = 0; i < CBNAMES.length; i++) {
            if (get.containsKey(getCBName("src", fName, i))) {
                selectedStyle = i;
                break;
            }
        }
        if (selectedStyle == -1) {
            // hmm... fall back to outdated implementation on
            // select style
            Helper.DEBUG("IMFilterPersonName.process", "select style, redirecting to IMFilterSelect");
            String ans2 = IMFilterSelect.process2(fName, get, fFilterAttr);
            Helper.DEBUG("IMFilterPersonName.process", "returning " + ans2);
            return (ans2);
        }

        Helper.DEBUG("IMFilterPersonName.process", "search style");
        IMFilterPNString pnM = new IMFilterPNString();
        // Styles above 2 are the negated variants. For example, style 4 means negated with
        // strictness 1.
        boolean negated = (selectedStyle > 2);
        pnM.setNegated(negated);
        pnM.setStrict(negated ? selectedStyle - 3 : selectedStyle);

        // Index i is the database-order part index that addFilterStringPart and
        // getFilterStringParts expect.
        for (int i = 0; i < 5; i++) { // DBPART id order is used for the name parts
            String[] values = get.get("f" + fName + "pn" + DBPART_ID_LIST[i]);
            // Only the first value of each parameter is used, and ';' separates several names for
            // one part.
            ValTokenizer tokenizer = new ValTokenizer(values[0], ';', false);
            while (tokenizer.hasMoreTokens()) {
                IMFilterStringPart pn = new IMFilterStringPart(pnM);
                pn.setContent(tokenizer.nextToken());
                pnM.addFilterStringPart(i, pn);
            }
        }

        // generate filter string
        return (pnM.generateFilterString());
    }
}
