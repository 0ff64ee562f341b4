package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * Search style filter string: [!]term[;term...]
 *
 * A term may be in double quotes, then it may hold ';' (a term holds no quote itself).
 * '*' stands for any characters, '?' for one. A value matches when it matches any term
 * (an empty term matches the empty value); a leading '!' negates.
 * Example: !Smith*;"Miller;Jones"
 * </pre>
 */
public class IMFilterString {
    /** the leading '!' */
    protected boolean m_isGloballyNegated = false;
    /** strictness of the terms: 0 begins with, 1 exact, 2 contains; search style is exact */
    protected int m_globalStrictness = 1;
    private List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();

    /**
     * @param filterString
     * @return true for any non-blank string
     */
    public static boolean isFilterSearchStyle(String filterString) {
        return filterString != null && !filterString.isBlank();
    }

    /**
     * reads a search style filter string
     *
     * @param filterString
     * @throws IMException on a quote that is not balanced or not around a whole term
     */
    public void parseFilterString(String filterString) throws IMException {
        // nothing of an earlier string stays when this one fails
        m_parts = new ArrayList<IMFilterStringPart>();
        m_isGloballyNegated = filterString.startsWith("!");
        m_parts = parseTerms(m_isGloballyNegated ? filterString.substring(1) : filterString);
    }

    /**
     * splits a term list at ';'
     *
     * @param terms
     * @return the terms, owned by this filter string
     * @throws IMException on a misplaced quote
     */
    protected List<IMFilterStringPart> parseTerms(String terms) throws IMException {
        List<IMFilterStringPart> list = new ArrayList<IMFilterStringPart>();
        ValTokenizer tok = new ValTokenizer(terms, ';', true);
        while (tok.hasMoreTokens()) {
            String term = tok.nextToken();
            if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\"")) {
                term = term.substring(1, term.length() - 1);
            }
            if (term.indexOf('"') >= 0) {
                throw new IMException("Misplaced quote in filter terms: " + terms);
            }
            IMFilterStringPart part = new IMFilterStringPart(this);
            part.setContent(term);
            list.add(part);
        }
        return list;
    }

    /**
     * joins terms to a term list of a filter string
     *
     * @param parts
     * @return the terms separated by ';'
     */
    protected static String joinTerms(List<IMFilterStringPart> parts) {
        List<String> terms = new ArrayList<String>();
        for (IMFilterStringPart part : parts) {
            terms.add(part.getContent(false, false));
        }
        return String.join(";", terms);
    }

    public IMFilterStringPart[] getFilterStringParts() {
        return m_parts.toArray(new IMFilterStringPart[0]);
    }

    public void addFilterStringPart(IMFilterStringPart part) {
        m_parts.add(part);
    }

    public boolean isNegated() {
        return m_isGloballyNegated;
    }

    public void setNegated(boolean negated) {
        m_isGloballyNegated = negated;
    }

    /**
     * @return the filter string of the terms, e.g. !Smith*;Miller
     */
    public String generateFilterString() {
        return (m_isGloballyNegated ? "!" : "") + joinTerms(m_parts);
    }
}
