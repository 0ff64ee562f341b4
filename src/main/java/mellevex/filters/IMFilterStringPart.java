package mellevex.filters;

/**
 * One term of a filter string: a text in which '*' stands for any characters and '?' for one.
 * The filter string that owns the term gives its strictness (0 begins with, 1 exact, 2 contains).
 */
public class IMFilterStringPart {
    private final IMFilterString m_owner;
    private String m_content = "";

    public IMFilterStringPart(IMFilterString owner) {
        m_owner = owner;
    }

    /**
     * @param term the bare term, without quotes
     */
    public void setContent(String term) {
        m_content = term;
    }

    /**
     * provides the term in one of its three forms
     *
     * @param plain true: the bare term (e.g. a name of a select box); false: the term as written
     *            in a filter string, in double quotes when it holds one of ; ^ : ! (the
     *            characters that have a meaning in filter strings)
     * @param sqlPattern true: the SQL LIKE pattern of the term with the strictness of the owner
     *            applied ('*' becomes '%', '?' becomes '_', '%' '_' and '\' are escaped with '\');
     *            plain is not looked at then
     * @return the term
     */
    public String getContent(boolean plain, boolean sqlPattern) {
        if (sqlPattern) {
            StringBuilder sb = new StringBuilder();
            for (char c : m_content.toCharArray()) {
                if (c == '*') {
                    sb.append('%');
                } else if (c == '?') {
                    sb.append('_');
                } else {
                    sb.append(c == '%' || c == '_' || c == '\\' ? "\\" : "").append(c);
                }
            }
            int strictness = m_owner.m_globalStrictness;
            return (strictness == 2 ? "%" : "") + sb + (strictness == 1 ? "" : "%");
        }
        if (!plain && m_content.matches("(?s).*[;^:!].*")) {
            return "\"" + m_content + "\"";
        }
        return m_content;
    }
}
