package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.scheduler.SchedulerInterface;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * This class determines all Study with Ordernum=="" etc and study already exists for this order
 * and retirves the information whether we get multiple, no or study pacs
 */

public class QCSchedulerResult extends SQLResult {

    //  no order found
    public static final int SCH_ORDER_NONE = 1;
    // multiple order found
    public static final int SCH_ORDER_MULTIPLE = 2;
    // okay but no pacs found
    public static final int SCH_ORDER_NOPACS = 3;
    // okay but other study exists
    public static final int SCH_ORDER_STUDY = 4;


    /**
     * Defines the debug mode. In this mode, much more verbose debug output is
     * created.
     */
    protected static final boolean DEBUG = false;

    /**
     * The Log instance to write debug lines.
     */
    protected static Syslog LOGGER = new Syslog("QCMergeResult", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * A debug hook, does nothing.
     */
    protected void debug(String text) {
    }

    // the result set
    Vector<ResultItem> m_result;


    // first row to display
    private int m_firstRow;
    // number of rows to display
    private int m_countRows;
    // current row
    private int m_rowCounter;

    // temp: field values for last row as a Properties object
    private final Properties m_rowValues;

    IMSession m_is;

    /**
     * Default constructor.
     * 
     * @param imSession
     *          The session
     * @param td
     *          The TableDescriptor of the table
     */
    public QCSchedulerResult(IMSession imSession, TableDescriptor td) {
        super(td);
        m_sqlTable = m_fieldManager.getTableName();
        m_result = null;
        // init properties, e.g. for JSP access
        m_rowValues = new Properties();
        m_is = imSession;
        // do not init query here, as we have no data yet
    }

    @Override
    protected String createSelectFields() {
        return "*";
    }

    /**
     * Creates the Where-clause for the database SELECT statement of the QC Scheduler table.
     */
    @Override
    protected String createWhereClause() {
        StringBuffer sb = new StringBuffer(256);
        // Base selection: studies with MAINST >= 0, no folder, Dcstudy_D not 'yes' and an empty or
        // null order number.
        sb.append(" WHERE MAINST>=0 AND FOLDER='' AND Dcstudy_D!='yes' AND (ORDERNUM IS NULL OR ORDERNUM='')");
        Properties fields = m_tableParams.getFilters();
        String filterClause = "";
        // A failing user filter is dropped, and the query runs with the base conditions and the
        // access filter only.
        try {
            filterClause = m_sqlFilter.createFilterClause(fields);
        } catch (Throwable t) {
            // ignored, the query runs without the user filters
        }
        String accessFilter;
        // If the table params are not WorklistTableParams, or the access filter cannot be built,
        // "1=0" makes the query return no rows.
        try {
            WorklistTableParams wtp = (WorklistTableParams) m_tableParams;
            accessFilter = wtp.getAccessFilterClause();
        } catch (Throwable t) {
            // without an access filter no rows are selected
            accessFilter = " AND 1=0";
        }
        filterClause += accessFilter;
        if (!"".equals(filterClause)) {
            sb.append(filterClause);
        }
        debug("WhereClause=" + sb);
        return sb.toString();
    }

    /**
     * Creates the full SELECT query.
     */
    @Override
    protected void createQuery() {
        String orderclause = createOrderClause();
        String whereclause = createWhereClause();
        // Only the study UID and the accession number are selected; study details are loaded per
        // row later by fillStudyPrp.
        m_selectQuery = "select STYIUID, ACCNO from " + m_sqlTable + whereclause + orderclause;
        debug("m_selectQuery=" + m_selectQuery);
        int page = m_tableParams.getPage();
        int noRows = m_tableParams.getPageSize();

        // Paging is done in memory by nextRow. For example, page 3 with size 20 shows rows 40 to
        // 59. A page or size of 0 or less shows all rows (m_countRows = -1).
        if (page > 0 && noRows > 0) {
            m_firstRow = noRows * (page - 1);
            m_countRows = noRows;
        } else {
            m_firstRow = 0;
            m_countRows = -1;
        }
        m_rowCounter = 0;
    }

    /**
     * Runs the query and generates a Vector with the scheduler infos
     * use result from query to generate accession lists
     * get study infos for each accession
     */
    @Override
    public boolean generateResult() {
        createQuery();
        // -1 marks "not counted"; the method reports failure unless it is replaced by the list
        // size.
        m_numOfResult = -1;
        if (m_selectQuery == null) {
            // Unexpected: no query string available
            return false;
        }
        try {
            runQuery();
            m_result = new Vector<ResultItem>(50);
            List<String> existingOrders;
            while (m_rs.next()) {
                //.. get all ordernums of those acc number
                String imStUID = m_rs.getString("STYIUID");
                // Each study is classified by the orders found for its accession number: none,
                // several, or exactly one.
                existingOrders = SchedulerInterface.getExistingOrders(m_rs.getString("ACCNO"), null, false);
                if (existingOrders == null || existingOrders.size() == 0) {
                    m_result.add(new ResultItem(this, imStUID, null, SCH_ORDER_NONE));
                    continue;
                }
                if (existingOrders.size() > 1) {
                    m_result.add(new ResultItem(this, imStUID, existingOrders, SCH_ORDER_MULTIPLE));
                    continue;
                }
                //exactly one order
                String orderNumber = existingOrders.get(0);

                // For a single order, every other non-deleted study of that order is examined.
                boolean ok = false;
                boolean multi = false;
                try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                    "select STYIUID, MAINST from " + IMEnvBase.getEnv("STUDYTBL") + " where ORDERNUM=? AND Dcstudy_D != 'yes'")) {
                    ps.setString(1, orderNumber);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        String stUID = rs.getString("STYIUID");
                        int mainst = rs.getInt("MAINST");
                        // Another study with MAINST >= 0 on the same order yields SCH_ORDER_STUDY,
                        // which takes precedence over everything else.
                        if (mainst >= 0 && !imStUID.equals(stUID)) {
                            multi = true;
                            continue;
                        }
                        ok = true;
                    }
                    rs.close();
                }
                if (multi) {
                    m_result.add(new ResultItem(this, imStUID, existingOrders, SCH_ORDER_STUDY));
                    continue;
                }
                // No row matched this study or a study with MAINST < 0, so the order has no study
                // in the PACS.
                if (!ok) {
                    //also not MAINST >= 0
                    m_result.add(new ResultItem(this, imStUID, existingOrders, SCH_ORDER_NOPACS));
                    continue;
                }
                // study of this order found: no entry
            }
            m_rs.close();
            try {
                m_numOfResult = m_result.size();
            } catch (NullPointerException npe) {
                //count call not initialized
            }
        } catch (SQLException sqle) {
            return false;
        } catch (IMException imex) {
            return false;
        }
        if (m_numOfResult < 0) {
            // Unexpected: row count not available
            return false;
        }
        return true;
    }

    /**
     * sets map entries from pacs if patient id is in there
     * @return boolean
     */
    boolean fillStudyPrp(String styiuid, int ORM) {
        // A null UID returns false and leaves the previous row values in place.
        if (styiuid == null) {
            DEBUG("fillStudyPrp returns null");
            return (false);
        }
        m_rowValues.clear();
        DEBUG("getStudyPrp " + styiuid);
        try {
            // All column ids of the table are loaded, and "=ORM" carries the scheduler status
            // code. A loading failure leaves the values empty or partial, and true is still
            // returned.
            Properties aStudyPrp =
                StudyToolbox.getStudyProperties(styiuid, IMBaseFieldManager.getColidSet(m_sqlTable).toArray(new String[0]), m_is);
            m_rowValues.putAll(aStudyPrp);
            m_rowValues.setProperty("=ORM", "" + ORM);
        } catch (Throwable t) {
            DEBUG("EXCEPTION caught: " + Helper.throwable2String(t) + "\n");
        }
        DEBUG("getStudyPrp filled " + m_rowValues.size() + " entries");
        return (true);
    }

    /**
     * Moves the cursor to the next row.
     * 
     * @return <code>True</code> if there are more rows, <code>False</code>
     *         if the last row was reached.
     */
    @Override
    protected boolean nextRow() {
        if (m_result == null) {
            return false;
        }
        // Advances the counter to the first row of the page.
        while (m_rowCounter < m_firstRow) {
            m_rowCounter++;
        }
        if (m_rowCounter >= m_numOfResult) {
            return false;
        }
        // Stops at the page end, unless paging is off (-1).
        if (m_countRows != -1 && m_rowCounter >= m_firstRow + m_countRows) {
            return false;
        }
        boolean ans = false;
        m_rowValues.clear();
        try {
            // A failed fill returns false, which reports the end of the rows even if more items
            // remain.
            ResultItem aRI = m_result.get(m_rowCounter);
            ans = fillStudyPrp(aRI.getStudy(), aRI.getStatus());
        } catch (Throwable t) {
            // should not happen
            ans = false;
        }
        // The counter advances even when filling failed.
        m_rowCounter++;
        return (ans);
    }

    /**
     * Gets the value of a field.
     * 
     * @param fieldId
     *          The ID of the Field
     * @param def
     *          The default value to return, if the row was not yet fetched. For
     *          performance reasons, this method is not recommended to be used in
     *          a loop, but to be called multiple times after the row is fetched!
     * @return The value as a String.
     */
    @Override
    protected String getFieldValue(String fieldId, String def) {
        // If ResultSet is closed, return null!
        if (m_rs == null) {
            // Values come from m_rowValues, but a null m_rs still yields null.
            return null;
        }
        // fetch actual field value from the row values
        String val = m_rowValues.getProperty(fieldId);
        // if value is null, return default value
        return val == null ? def : val;
    }

    /**
     * Gets all values of a field referenced by more than one column in the
     * table.
     * 
     * @param fieldId
     *          The ID of the Field
     * @return The values as a String-array. If the ResultSet is closed, null is
     *         returned!
     */
    @Override
    protected String[] getFieldValues(String fieldId) {
        // fetch actual field value from the row values
        String val = getFieldValue(fieldId, null);
        if (val == null) {
            // either the ResultSet is closed or the value is null
            return null;
        }
        // A field always yields a single value here.
        String[] retVal = new String[1];
        retVal[0] = val;
        return retVal;
    }

    /**
     * Debug text of this result.
     */
    @Override
    public String getDebug() {
        // We just append our query, helps in debugging.
        return super.getDebug() + "[" + m_selectQuery + "]";
    }

    /**
     * Returns the key field name (GUID Field) for the SQL table.
     */
    @Override
    public String[] getIDFields() {
        // SYUI is the key field reported for this table.
        return new String[] { "SYUI" };
    }
}
