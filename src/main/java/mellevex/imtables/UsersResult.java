package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.tables.SQLResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>Title: Accounts Builder - Search Result a.k.a SelectionSet (search on fields)</p>
 * <p>Description: Contain the search results for USERS query. Get first matched user and then
 * iterate over the result one by one.
 * </p>
 */
public class UsersResult extends SQLResult
{
    private boolean m_loggedOnly;           // Include only "hard-logged on" users
    private String  m_selectFields;         // m_fields is a string to select far sql
    private String[]  m_users;              // Search results
    private int     m_firstRow;             // for page select
    private int     m_countRows;            // for page select
    private int     m_rowCounter;
    private Properties m_rowValues;
    private Properties m_userDbNames;       // key=schema field name, value=comma separated list of DB fields

    private Properties    m_usersInfo;
    private HashSet<String> m_loggedUsers;

    boolean onlyLogin;// We should make only login surceedence

    protected static final boolean DEBUG = true;
    protected static Syslog m_logger = new Syslog("UsersResult", 0, IMEnvBase.getEnv("LOG_FACILITY") );
    protected void debug(String str )  // Report status on DB: "DDD." + str
    {
      m_logger.syslog(7, str );
    }

   public UsersResult(String userName, String Password ) // For now a faked connection
   {
         // Login-only mode has no table. Query methods return at once, and only isLogged and
         // getUserLogInfo give results.
         super(null,null,null);
         collectUsersLogInfo();
         onlyLogin = true;
         m_rs = null;
   }



    public UsersResult(TableDescriptor tableDescriptor, boolean loggedOnly, String search, String sortBy )
    {
          super(tableDescriptor);
          m_loggedOnly = loggedOnly;
          m_selectFields = "";
          m_users = null;
          m_rowValues = new Properties();
          m_sqlTable = m_fieldManager.getTableName();
          onlyLogin = false;
          m_addToWhereClause = null;
          collectUsersLogInfo();

    }

    public UsersResult(FieldManager fieldManager, TableParams params, String[] fields, boolean loggedOnly,
                        String search, String sortBy )
    {
          super(fieldManager, params, fields);
          m_loggedOnly = loggedOnly;
          m_selectFields = "";
          m_users = null;
          m_rowValues = new Properties();
          m_sqlTable = m_fieldManager.getTableName();
          onlyLogin = false;
          collectUsersLogInfo();
    }


    /**
     * Builds the comma separated list of DB columns for the requested fields
     * and remembers the field to DB name mapping in m_userDbNames.
     */
    @Override
    protected String createSelectFields()
    {
        String[] fields = getFields( m_tableParams.getFields() ); // our client req fields

        debug("createSelectFields: " + Helper.array2String(m_tableParams.getFields()) );

        String ret="";

        // Rebuilt on every query so that fields from an earlier request do not carry over.
        m_userDbNames = new Properties();
        try
        {
            String dbName;
            String filterName;
            for ( int i = 0; i < fields.length; i++)
            {
                filterName = fields[i];
                dbName = m_sqlFilter.getDbName(filterName);
                m_userDbNames.setProperty(filterName,dbName);// Keep fields names for further processing in now
                ret += ","+dbName;
            }

            // Drops the leading comma added before the first column.
            if (!"".equals(ret)) ret = ret.substring(1);

        }
        catch (Throwable t)
        {
            debug("createSelectFields: " + Helper.throwable2String(t) );
        }

        return ret;
    }

    private String m_addToWhereClause;

    public void addToWhereClause(String where)
    {
         m_addToWhereClause = where;

         Syslog.debugLog("Addtowhereclause:"+where);

    }


    /**
     * Create the select query for users.
     */
    @Override
    protected void createQuery()
    {

        if (onlyLogin) return;

        m_selectFields = createSelectFields();

        String sortBy = createOrderClause();

        String search = createWhereClause();

        if (m_addToWhereClause != null )
        {
            // Without an existing WHERE clause the leading 4 characters (e.g. " AND") are dropped
            if ("".equals(search)) search = " WHERE "+m_addToWhereClause.substring(4);
            else
                search += m_addToWhereClause;
        }

        // Only IDs are selected here. The requested field values are fetched per user in
        // fillUserValues.
        m_selectQuery = "select ID from " + m_sqlTable + search+sortBy;

        debug("m_selectQuery="+m_selectQuery);

        int pageNum = m_tableParams.getPage();
        int pageSize = m_tableParams.getPageSize();

        if ( pageNum > 0 && pageSize > 0)
        {
            // Pages are 1-based. Page 3 with size 20 gives m_firstRow 40, covering rows 40 to 59.
            m_firstRow = (pageNum-1)*pageSize;
            m_countRows = pageSize;
        }
        else
        { // Throw all in
            m_firstRow = 0;
            // -1 means no upper bound. nextRow checks for it before applying max.
            m_countRows = -1;
        }
        m_rowCounter = 0;

    }

    /**
     * Seperated into DB query and JDBC resultset access.
     **/
    @Override
    public boolean generateResult()
    {
        if (onlyLogin) return false;

        createQuery();

        m_numOfResult=-1;

        if ( m_selectQuery == null) return false;

        try
        {

            runQuery();// Sets into m_rs
            Vector<String> users = new Vector<String>();

            while ( m_rs.next() )
            {
                String uid = m_rs.getString("ID");  // Avoid DBPool naming
                // The logged-on filter runs in memory after the query, so m_numOfResult and paging
                // count only the users that pass it.
                if (m_loggedOnly&&!isLogged(uid)) continue;// We want only logged on
                users.add(uid);
            }

            m_rs.close();

            m_users =  users.toArray(new String[0]);

            try { m_numOfResult = m_users.length; } catch (NullPointerException ne) {}//Result is null - ok...

        }
        catch (SQLException ex)
        {
             return false;
        }
        catch (IMException ime)
        {
          return false;
        }

        // Stays -1 when the query or the conversion did not complete.
        if (m_numOfResult < 0) // No success in runQuery
        {
          return false;
        }

        return true;
    }

    /**
     * Fill the requested field values of user uid into ret.
     * Returns: true if operation SUCCEDED.
     **/
    private boolean fillUserValues(String uid, Properties ret )
    {

        String search = " where ID=?";

        boolean success;
        // m_selectFields comes from createQuery, so generateResult must run before rows are read.
        String select = "select "+ m_selectFields + " from " + m_sqlTable+search ;
        debug("fillUserValue:"+select);
        try (PreparedStatement pst =
                  IMEnv.getDB().prepareStatement(select))
        {
            pst.setString(1, uid);

            ResultSet rs = pst.executeQuery();

            String field,values,value;

            // Right now It does not supports multiple records. Only one
            if ( rs.next() )
            {
                for (Enumeration en = m_userDbNames.propertyNames(); en.hasMoreElements(); )// property names=schema field names
                {
                    field =(String) en.nextElement();// Field name from schema that user request to receive back
                    values = m_userDbNames.getProperty(field);

                    // One schema field may map to several DB columns, listed comma separated.
                    StringTokenizer toks = new StringTokenizer(values,",");
                    values = "";
                    while ( toks.hasMoreTokens() )
                    {
                        value = rs.getString(toks.nextToken());
                        if (value == null) value = "";
                        // Column values are joined with "_" and null becomes empty. For example
                        // "A" and null give "A_" once the leading "_" is stripped.
                        values += "_"+ value;
                    }

                    if (values.length() > 0 ) values = values.substring(1);
                    ret.setProperty(field,values);
                }
            }

            rs.close();
            success = true;

        }
        catch (SQLException ex)
        {
            success = false;
        }

        return success;
    }

    @Override
    protected boolean nextRow()
    {
       if (m_users == null ) return false;
       boolean success;
       int max;

       max = 0;
       while ( m_rowCounter < m_firstRow) m_rowCounter++;
       if ( m_rowCounter >= m_numOfResult ) return false;

       max = m_firstRow + m_countRows;
       if ( m_countRows != -1 && m_rowCounter >= max ) return false;

       String uid = null;
       m_rowValues.clear();
       try
       {
            uid = m_users[m_rowCounter];
            success = fillUserValues(uid,m_rowValues);
       }catch (Throwable e)
       {
           success = false;
       }

       // The counter advances even when filling fails, so a failed row is skipped rather than
       // retried.
       m_rowCounter++;

       return success;

    }// end of nextRow();

    @Override
    protected String getFieldValue(String fieldName, String defaultValue )
    {
        String value = null;

        // When m_rs is null this returns null rather than defaultValue. That is always the case in
        // login-only mode.
        if ( m_rs == null ) return value;
        value = m_rowValues.getProperty(fieldName);
        if (value == null ) return defaultValue;

        return value;
    }

    @Override
    protected String[] getFieldValues(String fieldName )
    {
        String value = getFieldValue(fieldName, null );
        String[] values = null;

        if ( value == null ) return values;
        // Each field yields at most one value, because multi-column fields are already joined.
        values = new String[1];
        values[0] = value;

        return values;
    }

    public boolean isLogged(String uid)
    {

        boolean ret = false;
        // Any failure reports the user as not logged on.
        try { ret = m_loggedUsers.contains(uid);  } catch (Throwable t) {}
        return ret;
    }

   public String getUserLogInfo(String uid)
   {
        String ret = null;
        try { ret = m_usersInfo.getProperty(uid); } catch  (Throwable t) {}
        return ret;
   }


   /**
    * Get all users & sessions in DB SESSION table
    * Collect info for all users, a user might be logged on at several terminals
    */
    private void collectUsersLogInfo()
    {
        m_usersInfo  = new Properties();
        m_loggedUsers   = new HashSet<String>();

        // Timeout is configured in minutes; 0 means no limit
        long sessLim;
        long optTimeOut;
        long timeout = Long.parseLong(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60"));
        sessLim = timeout * 60 * 1000;
        // With the default of 60 minutes the window is 3,600,000 ms. A timeout of 0 puts the
        // cutoff at time 0, so any recorded LASTSEEN passes.
        if ( 0 == sessLim ) optTimeOut = 0;
        else optTimeOut = System.currentTimeMillis() - sessLim;

        String toDate = Helper.longToDateTimeSeparatedUTC( optTimeOut);

        String query =null;
        String usedBy,logState;

        try (Statement st = IMEnv.getDB().createStatement())
        {
            // 'T' and 'N' sessions still provide IP and sign-on info, but only 'Y' can mark a user
            // as logged on.
            query = "SELECT * FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE SIGNSTAT IN ('T','Y','N')";
            ResultSet rs = st.executeQuery(query);
            while (rs.next())
            {
                usedBy = rs.getString("USERID");

                // A user with several sessions keeps only the last row read here. Logged-on state
                // is collected separately and is not overwritten.
                m_usersInfo.setProperty(usedBy, rs.getString("IPADDR") + ',' +rs.getString("SIGNON"));

                logState = rs.getString("SIGNSTAT");
                // LASTSEEN is compared as a string, so this ordering only holds when it uses the
                // same fixed-width, most-significant-first layout as toDate. Only 'Y' sessions
                // seen after the cutoff count as logged on; a session never seen does not.
                if ( logState.charAt(0)=='Y' && rs.getString("LASTSEEN") != null && toDate.compareTo(rs.getString("LASTSEEN"))<0) m_loggedUsers.add(usedBy);
            }

        }
        catch (Throwable t)
        {
            debug("collectUsersLogInfo: " + Helper.throwable2String(t) );
        }

    }

    @Override
    public String[] getIDFields() { return new String[]{"USID"}; }

};
