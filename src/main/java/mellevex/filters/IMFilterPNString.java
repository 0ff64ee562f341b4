package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Person name filter string: [!]S:la^fr^mi^pr^su
 *
 * S is the strictness of every term (0 begins with, 1 exact, 2 contains). The five parts come
 * in database order (last, first, middle, prefix, suffix); each is a term list as in
 * IMFilterString, an empty part or missing trailing parts match any name part.
 * Part i is matched against component i of a name stored as la^fr^mi^pr^su.
 * A '!' negates the whole filter: it matches the names the filter without '!' does not match.
 * Example: 0:Smith;Mil*^John^^^
 * </pre>
 */
public class IMFilterPNString extends IMFilterString {
    private final List<List<IMFilterStringPart>> m_pnParts = new ArrayList<List<IMFilterStringPart>>();

    public IMFilterPNString() {
        for (int i = 0; i < 5; i++) {
            m_pnParts.add(new ArrayList<IMFilterStringPart>());
        }
    }

    /**
     * @param filterString
     * @return true if the string starts with the head [!]S: (S 0 to 2)
     */
    public static boolean isFilterPNStyle(String filterString) {
        return filterString != null && filterString.matches("(?s)!?[0-2]:.*");
    }

    /**
     * reads a PN style filter string; a search style string is read as terms of the last name,
     * matched exactly
     *
     * @param filterString
     * @throws IMException on a misplaced quote or more than five parts; the parts read before
     *             stay
     */
    @Override
    public void parseFilterString(String filterString) throws IMException {
        for (int i = 0; i < 5; i++) {
            m_pnParts.set(i, new ArrayList<IMFilterStringPart>());
        }
        m_isGloballyNegated = filterString.startsWith("!");
        String body = m_isGloballyNegated ? filterString.substring(1) : filterString;
        if (!isFilterPNStyle(filterString)) {
            m_globalStrictness = 1;
            m_pnParts.set(0, parseTerms(body));
            return;
        }
        m_globalStrictness = body.charAt(0) - '0';
        ValTokenizer tok = new ValTokenizer(body.substring(2), '^', true);
        for (int i = 0; tok.hasMoreTokens(); i++) {
            if (i == 5) {
                throw new IMException("More than five name parts in filter: " + filterString);
            }
            m_pnParts.set(i, parseTerms(tok.nextToken()));
        }
    }

    /**
     * @param dbIndex name part in database order (0 last, 1 first, 2 middle, 3 prefix, 4 suffix)
     * @return true if a term of the part is other than empty or only '*'
     */
    public boolean isRestrictive(int dbIndex) {
        for (IMFilterStringPart part : m_pnParts.get(dbIndex)) {
            if (!part.getContent(true, false).replace("*", "").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param dbIndex name part in database order
     * @return the terms of the part
     */
    public IMFilterStringPart[] getFilterStringParts(int dbIndex) {
        return m_pnParts.get(dbIndex).toArray(new IMFilterStringPart[0]);
    }

    /**
     * @param dbIndex name part in database order
     * @param part a term of it
     */
    public void addFilterStringPart(int dbIndex, IMFilterStringPart part) {
        m_pnParts.get(dbIndex).add(part);
    }

    /**
     * @param strictness 0 begins with, 1 exact, 2 contains
     */
    public void setStrict(int strictness) {
        m_globalStrictness = strictness;
    }

    /**
     * @return the PN style filter string, always with all five parts
     */
    @Override
    public String generateFilterString() {
        List<String> parts = new ArrayList<String>();
        for (List<IMFilterStringPart> terms : m_pnParts) {
            parts.add(joinTerms(terms));
        }
        return (m_isGloballyNegated ? "!" : "") + m_globalStrictness + ":" + String.join("^", parts);
    }
}
