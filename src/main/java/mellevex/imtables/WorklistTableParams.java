package mellevex.imtables;

import mellevex.actions.UserList;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.FolderToolbox;
import mellevex.lists.ListDescriptor;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;

import javax.servlet.jsp.JspWriter;

/**
     This class implements the TableParams for an worklist.
     The action keys for one worklist are offered together with some board attributes.
     */
public class WorklistTableParams extends TableParams {

    /** Parameter name for the max. number of allowed rows */
    public static final String RESULTLIMIT = "cResultLimit";
    /** The name of the user to be presented in index links. */
    public String m_user; // use m_user.equals(getListUser()) to test if this is a global worklist.

    /** Indicates, if the display is used to prefetch the first page of a list for
          speeding up opening to a board.
     */
    boolean m_prefetch = false;
    /** Contains the last shift state of the priority (STAT shift) radio button. */
    String m_priorityFirst;
    /** Contains the last state of the "statusChanged" shift radio button. */
    String m_changedFirst;
    /** Contains the last Shift state for local series */
    boolean m_localOnly;

    /** Used to store the access list for the one list */
    UserList m_accessList;
    /** Is the user an administrator ?? */
    public boolean m_isAdmin = false;
    String m_workstationID;

    /** Contains the user name that is logged in. */
    String m_loggedUser;

    /** Should the Query return no rows */
    boolean returnBlank = false;

    /** The maximum number of rows to be returned. */
    int m_rowLimit = -1;

    /* Logging information */
    protected static final boolean DEBUG = false;
    protected static Syslog m_logger = new Syslog("WorklistTableParams", 0, IMEnvBase.getEnv("LOG_FACILITY"));

    /**
     * Debug output, logged at level 7.
     * 
     * @param msg
     */
    protected static void DEBUG(String msg) {
        m_logger.syslog(7, msg);
    }

    /** Get a list of ListDescriptor for the global compound lists.
     * @return list of descriptors
     */
    public List<ListDescriptor> getCompoundLists() {
        return m_listDesc.getCompLists();
    }

    /** Is the current worklist a (normal!!) folder. */
    public boolean isFolder() {
        return m_listDesc.isStateFolder();
    }

    /** Is a new list definition for a folder or a compound list given??
     * The ListDescriptor is a capsule fpr information about list state. see ListDescriptor
     */
    public boolean isNewCompound() {
        return m_listDesc.isStateNewCompound();
    }

    private String getFullListName(boolean encode) {
        // Gives "owner/name", e.g. owner "#grp" and list "mine" give "#grp/mine".
        String fullName = m_listDesc.getListOwner() + "/" + m_listDesc.getListName();
        if (encode) {
            return Helper.URLEncode(fullName);
        }
        return fullName;
    }

    public String getFolderName(boolean encode) {
        // Returns an empty string for anything that is not a folder.
        if (!isFolder()) {
            return "";
        }
        return getFullListName(encode);
    }

    public String getListName(boolean encode) {
        // Returns an empty string for an unsaved list.
        if (!m_listDesc.isStateSaved()) {
            return "";
        }
        return getFullListName(encode);
    }


    /* 
       Create an access-list capsule for additonal access filters.
     */
    private void createAccessList(String user) {
        m_accessList = new UserList();
        String userName = user; // the user for which the list is created
        // A user name starting with "#" names a group list; a non-administrator gets the access
        // list of the logged user instead. Only the session constructor sets m_isAdmin and
        // m_loggedUser before this runs, so the other constructors always take this branch for
        // such names.
        if (user.startsWith("#") && !m_isAdmin) // only administrator can change aggregated lists
        {
            userName = m_loggedUser; // use the name of the logged user
        }
        // A personal .access.rec file wins over the group entry. Without it the owner becomes "#"
        // plus the AGROUP value. If no row is found, the UserList stays without user and list; if
        // the query throws, no rows are returned.
        if (new File(IMEnvBase.getEnv("USERS_DATA") + "/" + userName + "/filters/.access.rec").exists()) {
            m_accessList.setUser(userName);
            m_accessList.setList(".access");
        } else // there is no list
        { // Query the group:
            String query = "select AGROUP from " + IMEnvBase.getEnv("ACCESSTBL") +
                    " where ID=?";
            try (java.sql.PreparedStatement stmt = IMEnv.getDB().prepareStatement(query)) {
                stmt.setString(1, userName);
                ResultSet rset = stmt.executeQuery();
                if (rset.next()) {
                    m_accessList.setUser("#" + rset.getString("AGROUP"));
                    m_accessList.setList(".access");
                }
                rset.close();

            } catch (Throwable t) {
                DEBUG("querying the group of the user failed.\n");
                DEBUG(Helper.throwable2String(t));
                returnBlank = true; // an access list that cannot be read grants nothing
            }
        }
    }

    public WorklistTableParams(IMRequest request, String user) {
        super(request, false);

        // The current m_listDesc is kept when the request supplies no descriptor.
        if (request.getListDescriptor() != null) {
            m_listDesc = request.getListDescriptor();
        }
        m_user = user;

        m_workstationID = request.getRemoteAddr();

        // m_priorityFirst is still null here, so a missing cStat leaves it null, which
        // isPriorityFirst reads as true.
        m_priorityFirst = request.getVal("cStat", m_priorityFirst);
        try {
            String strLimit = request.digUpVal(RESULTLIMIT);
            if (strLimit != null) {
                // A non-numeric value throws here; the error is logged and the limit stays at -1.
                m_rowLimit = Integer.parseInt(strLimit);
            }
        } catch (Throwable t) {
            Helper.DEBUG("WorklistTableParams", Helper.throwable2String(t));
        }
        createAccessList(user);
    }

    /* Constructor taking only the user; the access list is built only for a non-null user. */
    public WorklistTableParams(String user) {
        m_user = user;
        if (user != null) {
            createAccessList(user);
        }
    }

    public WorklistTableParams(IMSession imsess, String user, boolean isAdmin) {
        this(imsess, user, isAdmin, false);
    }
    
    /* This constructor is used to build Params for prefetching tables.
     *
     *      @param: user name of user, whose saved list is to be used for prefetch.
     *      @param: name of list 
     *      @param: prefetching is active
     *
     */
    public WorklistTableParams(String user, String listName, boolean prefetching) {
        super(null, false);

        m_user = user;
        m_listDesc = new ListDescriptor(0, user, listName);

        // get the Acesslist infos
        createAccessList(user);

        // The same record file supplies filters, sorts and the other stored properties below.
        String recName = m_listDesc.getFileName();
        // get the filters
        m_filters = IMType.getSingleFilterProperties(recName);
        // get the sort
        IMRequest request = new IMRequest();
        // A throwaway request loads the saved record only to read its sort fields.
        request.mergePropsFile(recName, true);
        m_sort = request.getVals("cSorts");
        m_prefetch = prefetching;

        // get the non-default properties:
        IMProperties props = new IMProperties();
        props.recRead(recName);
        // set a rowlimit if present:
        try {
            if (props.containsKey(RESULTLIMIT)) {
                // A non-numeric stored limit is logged and leaves -1.
                m_rowLimit = Integer.parseInt(props.getProperty(RESULTLIMIT));
            }
        } catch (Throwable t) {
            Helper.DEBUG("WorklistTableParams", Helper.throwable2String(t));
        }
        // shift state of "stat first":
        m_priorityFirst = props.getProperty("cStat", m_priorityFirst);
        // shift state of "status changed first":
        m_changedFirst = props.getProperty("cChangedFirst", m_changedFirst);
 
        // get the expand mode
        m_expMode = Result.ExpandMode.getExpandModeFor(props.getProperty("cExpMode"));
    }

    /**
         Builds up a TableParams object from the request of the session
     */

    public WorklistTableParams(IMSession imsess, String user,
            boolean isAdmin, boolean allowSubsets) {
        super(imsess.imRequest, false);
        if (imsess.imRequest.getListDescriptor() != null) {
            m_listDesc = imsess.imRequest.getListDescriptor(); // list descriptor
        }
        m_loggedUser = imsess.getProfileUser(); // the logged in user
        m_user = user; // user for which the list should be returned;

        m_isAdmin = isAdmin;
        // Local only is set just when subsets are allowed and cLoc is exactly "true".
        m_localOnly = allowSubsets &&
                "true".equals(imsess.imRequest.digUpVal("cLoc"));

        if (isFolder() && m_listDesc.isStateCustom()) {
            FolderToolbox.saveFolderProps(imsess.imRequest);
        }
        try {
            String strLimit = imsess.imRequest.digUpVal(RESULTLIMIT);
            if (strLimit != null) {
                // A non-numeric value is logged and leaves the limit at -1.
                m_rowLimit = Integer.parseInt(strLimit);
            }
        } catch (Throwable t) {
            Helper.DEBUG("WorklistTableParams", Helper.throwable2String(t));
        }
        m_priorityFirst = imsess.imRequest.digUpVal("cStat");
        m_changedFirst = imsess.imRequest.digUpVal("cChangedFirst");
        m_workstationID = imsess.getClientID();

        // Must run after m_isAdmin and m_loggedUser are set, since createAccessList reads both for
        // "#" users.
        createAccessList(m_user);

        initParams(imsess.imRequest, true);
    } // Constructor

    public String getWorkstationID() {
        // Never returns null; an unset ID reads as "".
        if (m_workstationID == null) {
            return "";
        }
        return m_workstationID;
    }

    public void setWorkstationID(String workstationID) {
        // A null argument is ignored, so a set ID cannot be cleared through here.
        if (workstationID != null) {
            m_workstationID = workstationID;
        }
    }

    /**
     * Supports a change in filters. The former values are returned so that they
     * can be maintained by the caller. The parameter is not cloned. 
     * 
     */
    public Properties setFiltersDirectly(Properties prop) {
        // Swaps in the new filters and returns the old ones, so the caller can restore them by
        // passing the result back.
        Properties returnProp = m_filters;
        m_filters = prop;
        return returnProp;
    }

    /**
     * Supports a change in returned fields. The parameter is not cloned. 
     * 
     */
    public String[] setFieldsDirectly(String[] fields) {
        String[] returnFields = m_fields;
        m_fields = fields;
        return returnFields;
    }

    /**
     * Supports a change in sorts. The parameter is not cloned. 
     * 
     */
    public String[] setSortsDirectly(String[] sorts) {
        String[] returnSorts = m_sort;
        m_sort = sorts;
        return returnSorts;
    }

    /**
     * Enriches the members list with the paramlinks for handling the list and board
     * states.
     */
    @Override
    protected void createPassParams() {
        // Once the pass parameters have been built, later calls from getPageLink or getFilterLink
        // return without adding them again.
        if (m_passParamsCreated) {
            return;
        }

        super.createPassParams();
        // A null state is written literally, e.g. "&cStat=null", which isPriorityFirst still reads
        // as true.
        m_passParams.setProperty("STAT", "&cStat=" + m_priorityFirst);
        m_passParams.setProperty("CHNG", "&cChangedFirst=" + m_changedFirst);
        m_passParams.setProperty("LOC", "&cLoc=" + m_localOnly);

        if (m_listDesc.isStateFolder()) {
            m_passParams.setProperty("FLDR", "&cFolder=" + getFolderName(true));

        }
        // -1 means no limit was given. Only values above -1 are passed on in links and forms, so 0
        // is passed on.
        if (m_rowLimit > -1) {
            m_passParams.setProperty("LIM", "&" + RESULTLIMIT + "=" + m_rowLimit);
        }

        if (m_listDesc.isStateCompound()) {
            StringBuffer clists = new StringBuffer();
            List<ListDescriptor> l = m_listDesc.getCompLists();
            // Each encoded owner/name gets a leading ";", and the first one is cut off by
            // substring(1). Two sublists a/x and b/y give "a/x;b/y" in encoded form. No sublists
            // means no COMP parameter.
            for (int i=0;i<l.size();i++) {
                ListDescriptor sl = l.get(i);
                clists.append(";"+Helper.URLEncode(sl.getListOwner()+"/"+sl.getListName()));
            }
            if (clists.length()>0) {
                m_passParams.setProperty("COMP","&cCompoundLists="+clists.substring(1));
            }
        }
    }

    /** Returns the URL encoded compound lists, separated by an encoded line break, as link parameter.
     *
     * @return the parameter, or an empty string if the list is no compound list
     */
    public String getCompoundListsAsParams() {
        if (!m_listDesc.isStateCompound()) {
             return "";
        }
        StringBuffer clists = new StringBuffer();
        List<ListDescriptor> l = m_listDesc.getCompLists();
        for (int i=0;i<l.size();i++) {
            ListDescriptor sl = l.get(i);
            // This separates entries with an encoded line break, while the link parameters and the
            // hidden form field use ";". An empty sublist set yields "&cCompoundLists=" with no
            // value.
            clists.append((i>0 ? Helper.URLEncode("\n") : "") + Helper.URLEncode(sl.getListOwner() + "/" + sl.getListName()));
        }
        return "&cCompoundLists=" + clists;
    }

    
    public void setDefaultPriorityFirst(String priorityFirst) {
        m_priorityFirst = priorityFirst;
    }

    public void setDefaultChangedFirst(String changedFirst) {
        m_changedFirst = changedFirst;
    }

    /** sets the local only flag. Prefectching will always ignore the local only flag.*/
    public void setDefaultLocalOnly(boolean localOnly) {
        // A prefetch display always ends up with local only switched off, whatever is passed.
        m_localOnly = localOnly && !m_prefetch;
    }

    /**
     * Supports the returnlink on table index pages.
     */
    @Override
    public String getPageLink(TableDescriptor contents, int page) {
        createPassParams();
        return super.getPageLink(contents, page);
    }


    /**
     * Name the link for calling the filter dialog
     */
    public String getFilterLink(String field, TableDescriptor contents) {
        createPassParams();
        String viewPort = "&cIndexTab" +
                "=" + contents.getFieldManager().getTableName(field);
        String pageID = "&cIndexPage" +
                "=" + contents.getIndexPage();

        // cGlobUser is added only when the list belongs to someone other than m_user, so the
        // filter dialog opens the owner's list.
        String impList = m_user.equals(getListUser()) ? "" :
                "&cGlobUser=" + Helper.URLEncode(getListUser());


        String passParams = "&cField=" + field + viewPort + pageID + impList;

        passParams = getPassParamsExcept(new String[]{"PAGE"}) + passParams;

        // The pass parameters start with "&"; that first character becomes "?" to begin the query
        // string, e.g. "&cStat=true&cField=X" gives "?cStat=true&cField=X". PAGE is left out.
        if (!"".equals(passParams)) {
            passParams = "?" + passParams.substring(1);
        }
        return contents.getTableProperties().getPage("Filter") + passParams;
    }

    /**
     * Returns the name of the list.
     */
    public String getList() {
        return m_listDesc.getListName();
    }

    /**
     * Return the name of the user for whom the list was saved.
     */
    public String getListUser() {
        // A saved list or folder reports its owner, unless it is a new compound definition. A
        // compound list reports the owner of its first sublist. An empty sublist throws, the error
        // is logged, and m_user is returned.
        if (m_listDesc.isStateSaved() || m_listDesc.isStateFolder()) {
            if (!m_listDesc.isStateNewCompound()) {
                return m_listDesc.getListOwner();
            }
        }
        if (m_listDesc.isStateCompound()) {
            try {
                return m_listDesc.getCompLists().get(0).getListOwner();
            } catch (Throwable t) {
                Helper.DEBUG("WorklistTableParams.getListUser", Helper.throwable2String(t));
            }
        }

        return m_user;
    }

    /** Returns the prefetched flag. */
    public boolean isPrefetch() {
        return m_prefetch;
    }
    
    /** Get a SQL-Filter Clause, describing the access rights for this table. Returns an empty string
        if no such rights are set.
    */
    public String getAccessFilterClause() {
        if (returnBlank) {
            // This condition is always false and is meant to be appended to an existing WHERE
            // clause, so the query returns no rows.
            return " AND 1=2";
        }
        if (m_accessList == null) {
            return "";
        }
        return m_accessList.getFilterClause();
    }

    /** The values of the parameters of the last access filter clause. */
    @Override
    public List<String> getAccessFilterValues() {
        if (returnBlank || m_accessList == null) {
            return super.getAccessFilterValues();
        }
        return m_accessList.getFilterValues();
    }

    /**
     * Name the link for calling the filter edit dialog. Overwrite this
     * method if you need additional parameters in the link.
     */
    @Override
    public String getEditFiltersLink(IMSession imsess, TableDescriptor contents, String additionalParams) {
        if (!m_user.equals(getListUser())) {
            if (additionalParams == null) {
                additionalParams = "";
            }
            additionalParams += "&cGlobUser=" + Helper.URLEncode(getListUser());
        }
        return super.getEditFiltersLink(imsess, contents, additionalParams);
    }

    /**
     * Returns the status if stat worklist was selected.
     *
     * @return boolean priorityFirst
     */
    public boolean isPriorityFirst() {
        // Any value other than exactly "false" counts as true. A null or "null" value, as sent by
        // an unset field through the links and forms, selects priority first.
        return !"false".equals(m_priorityFirst);
    }

    /**
     * Returns the status if "StatusChanged" worklist was selected.
     *
     * @return boolean changedFirst
     */
    public boolean isChangedFirst() {
        return !"false".equals(m_changedFirst);
    }

    /**
     * Returns whether local series only are shown.
     *
     * @return boolean Local only
     */
    public boolean isLocalOnly() {
        return m_localOnly;
    }

    /**
     * This method outputs a hidden STAT radio button as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    public void printStatFirstAsForm(JspWriter io) throws IOException {
        io.println("<input type=hidden name=cStat value=\"" +
                escapeAttribute(m_priorityFirst) + "\">");
    }

    /** Encodes a value for output inside a double quoted HTML attribute. */
    private static String escapeAttribute(Object value) {
        // A null value becomes the text "null". All five special characters are escaped, e.g.
        // a"b<c becomes a&quot;b&lt;c.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This method outputs a hidden "status changed first" radio button as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    public void printChangedFirstAsForm(JspWriter io) throws IOException {
        io.println("<input type=hidden name=cChangedFirst value=\"" +
                escapeAttribute(m_changedFirst) + "\">");
    }

    /**
     * This method outputs a hidden "local only" radio button as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    @Override
    public void printLocalOnlyAsForm(JspWriter io) throws IOException {
        // A boolean prints only true or false and needs no escaping.
        io.println("<input type=hidden name=cLoc value=\"" +
                m_localOnly + "\">");
    }

    /**
     * This method outputs a hidden Folder field as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    public void printFolderAsForm(JspWriter io) throws IOException {
        if (isFolder()) {
            io.println("<input type=hidden name=cFolder value=\"" +
                    escapeAttribute(getFolderName(false)) + "\">");
        }
    }

    /**
     * This method outputs a hidden ResultLimit field as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    public void printResultLimitAsForm(JspWriter io) throws IOException {
        if (m_rowLimit > -1) {
            // The limit is an int, so it is written without escaping.
            io.println("<input type=hidden name=" + RESULTLIMIT + " value=\"" + m_rowLimit + "\">");
        }
    }

    /**
     * This method outputs a hidden compound lists field as a form field.
     *
     * @param io The output destination
     * @exception IOException
     */
    public void printCompoundListsAsForm(JspWriter io) throws IOException {
    	if (!m_listDesc.isStateCompound()) return;

        StringBuffer clists = new StringBuffer("<input type=\"hidden\" name=\"cCompoundLists\" value=\"");

        List<ListDescriptor> l = m_listDesc.getCompLists();
        for (int i=0;i<l.size();i++) {
            ListDescriptor sl = l.get(i);
            clists.append(escapeAttribute(sl.getListOwner()+"/"+sl.getListName()));
            // The separator goes only between entries, so there is no trailing ";".
            if (i<l.size()-1) { clists.append(";"); }
        }
        clists.append("\">");
        io.println(clists);
    }

    /**
     * This method outputs the page hidden parameters as form fields.
     *
     * @param imsess The imsession bean
     */
    @Override
    public void printPageFormParams(IMSession imsess) throws IOException {
        super.printPageFormParams(imsess);
        // When the request carries a context, only the superclass fields are written.
        if ((imsess.imRequest != null) && (imsess.imRequest.m_context != null)) {
            return;
        }
        printStatFirstAsForm(imsess.out);
        printCompoundListsAsForm(imsess.out);
        printFolderAsForm(imsess.out);
    }

    public int getRowLimit() {
        return m_rowLimit;
    }
    
}
