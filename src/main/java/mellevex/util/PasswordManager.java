package mellevex.util;

import mellevex.exception.IMPasswordExpiredException;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
* Password Manager (PM) class helps manage expiration and re-validation of
* user's password according to rules defined by administrator.
* Settings are stored per user in <CODE>pwsettings.rec</CODE> with the keys
* <CODE>Flag</CODE>, <CODE>Date</CODE>, <CODE>Limit</CODE> and <CODE>LoginCounter</CODE>.
*
*/
public class PasswordManager {

  /** Never invalidate password */
  public final static int PASSWORD_INVALIDATE_NEVER = 0;
  /** Invalidate password after X days */
  public final static int PASSWORD_INVALIDATE_X_DAYS = 1;
  /** Invalidate password after X logins */
  public final static int PASSWORD_INVALIDATE_X_LOGINS = 2;

  /** Password was not set to expire, or password has not expired */
  public final static int PWSTATUS_OK = 0;
  /** Password was set to expire on first login */
  public final static int PWSTATUS_INVALID_FIRST_TIME = 1;
  /** Password expired after a number of days */
  public final static int PWSTATUS_INVALID_DAYS = 2;
  /** Password expired after a number of logins */
  public final static int PWSTATUS_INVALID_LOGINS = 3;

  // Values for login flag
  private final static int FLAG_NONE = 0;
  /**
   * Bit values. In pwsettings.rec they are stored as letters D, L, E, F; D and L are alternatives,
   * while E (64) and F (128) combine with either.
   */
  private final static int FLAG_DAYS = 1;
  private final static int FLAG_LOGINS = 2;
  private final static int FLAG_EXPIRE = 64;
  private final static int FLAG_FIRST = 128;

  /**
   * Long literal keeps day arithmetic in long: 30 days is 2,592,000,000 ms, beyond int range, so
   * dbLimit * DAY_IN_MILLIS below cannot wrap.
   */
  private final static long DAY_IN_MILLIS = 24 * 3600 * 1000L;

  private int dbFlag = 0;
  private String dbDate = null;
  private int dbLimit = 0;
  private int dbLoginCounter = 0;

  private final String userid;

  private String debug;

  /**
  * Class constructor.
  *
  * @param userid User ID for who we are maintaining settings
  */
  public PasswordManager(String userid) {
    this.userid = userid;
    this.debug = "";
    // State is loaded from the user's file at construction, so every getter works on what was on
    // disk then.
    readSettings();
  }

  private static boolean isSet(int flags, int mask) {
    // True only when every bit of mask is set in flags.
    return ((flags & mask) == mask);
  }

  private static int convert(char flagCode) {
    if ('F' == flagCode) return FLAG_FIRST;
    else if ('D' == flagCode) return FLAG_DAYS;
    else if ('L' == flagCode) return FLAG_LOGINS;
    else if ('E' == flagCode) return FLAG_EXPIRE;
    // Unknown letters, including the "N" written for no flags, add no bits, so "N" reads back as
    // FLAG_NONE.
    return FLAG_NONE;
  }

  private static int stringToFlag(String securityString) {
    int flags = FLAG_NONE;
    try {
      // A null string ends the loop through the catch and leaves flags at FLAG_NONE.
      for (int i = 0; i < securityString.length(); i++) {
        flags |= convert(securityString.charAt(i));
      }
    } catch (Throwable ignore) {}
    return flags;
  }

  /**
   * D wins over L if both bits are set, so only one expiry type survives a write and read.
   */
  private static String flagToString(int flags) {
    String result = "";
    // Figure out requirement for expring password.
    if (isSet(flags, FLAG_DAYS)) result += "D";
    else if (isSet(flags, FLAG_LOGINS)) result += "L";
    // For cases when password is expiring.
    if (isSet(flags, FLAG_EXPIRE)) result += "E";
    // Password must be changed on first login
    if (isSet(flags, FLAG_FIRST)) result += "F";
    // An empty Flag value is never written; "N" marks no flags.
    if (result.length() == 0) result = "N";
    return result;
  }

  /**
  * Will set flag in password security settings so that password
  * is changed on next login (regardless of what if was set).
  *
  */
  public void setChangeOnFirstLogon() {
    // Re-reads the file first so that F is added to the flags on disk, not to state loaded
    // earlier.
    readSettings();
    String securityString = flagToString(dbFlag);
    if (securityString == null)
      securityString = "F";
    else if ((securityString != null) && (securityString.indexOf("F") == -1)) {
      securityString += "F";
    }
    dbFlag = stringToFlag(securityString);
    writeSettings();
  }

  private void readSettings() {
    IMProperties ip = new IMProperties();
    ip.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + userid + "/pwsettings.rec");
    String flag = ip.getProperty("Flag", "");
    String date = ip.getProperty("Date", "");
    // No default here, so a missing or non-numeric Limit or LoginCounter keeps the value already
    // in the field.
    String limit = ip.getProperty("Limit");
    String counter = ip.getProperty("LoginCounter");
    dbFlag = stringToFlag(flag);
    // Empty Date is kept as null; writeSettings turns null back into "".
    dbDate = "".equals(date)?null:date;
    try { dbLimit = Integer.parseInt(limit); } catch (Throwable ignore) { }
    try { dbLoginCounter = Integer.parseInt(counter); } catch (Throwable ignore) { }
  }

  private void writeSettings() {
    IMProperties ip = new IMProperties();
    ip.setProperty("Flag", flagToString(dbFlag));
    ip.setProperty("Limit", ""+dbLimit);
    ip.setProperty("LoginCounter", ""+dbLoginCounter);
    ip.setProperty("Date", (dbDate == null)?"":dbDate);
    ip.recWrite(IMEnvBase.getEnv("USERS_DATA") + "/" + userid + "/pwsettings.rec");
  }

  /**
  * Get password status. It can be one of the following:
  * <UL>
  * <LI>PWSTATUS_OK</LI> - Password was not set to expire, or password
  * has not expired.
  * <LI>PWSTATUS_INVALID_FIRST_TIME</LI> - Password was set to expire on
  * first login</LI>
  * <LI>PWSTATUS_INVALID_DAYS</LI> - Password expired after a number of
  * days
  * <LI>PWSTATUS_INVALID_LOGINS</LI> - Password expired after a number of
  * logins
  * </UL>
  * @return Password status as one of the constants of this class.
  * @throws IMPasswordExpiredException If password has expired, and
  * it has been set by administrator to be revalidated by administrator only
  */
  public int getPasswordStatus() throws IMPasswordExpiredException {
    // Order matters: the first-login check comes before expiry, so a set F returns
    // PWSTATUS_INVALID_FIRST_TIME without ever throwing the admin-only exception.
    if (dbFlag == FLAG_NONE) {
      debug = "FLAG_NONE";
      return PWSTATUS_OK;
    }
    // Flag for re-validation on first logon
    if (isSet(dbFlag, FLAG_FIRST)) {
      debug = "FLAG_FIRST";
      return PWSTATUS_INVALID_FIRST_TIME;
    }
    // Situation when password must be re-validated on x-th day
    if (isSet(dbFlag, FLAG_DAYS)) {
      debug = "FLAG_DAYS";
      String strDate = Helper.longToDate(System.currentTimeMillis());
      // Compares the date strings from Helper.longToDate directly, so it relies on their string
      // order matching date order. On the stored date itself, res is 0 and the password is still
      // valid.
      int res = strDate.compareTo(dbDate);
      if (res > 0) { // If current date is greater than limit date
        if (isSet(dbFlag, FLAG_EXPIRE)) {
          throw new IMPasswordExpiredException();
        }
        return PWSTATUS_INVALID_DAYS;
      }
    }
    // Situation when password must be re-validated after x logins.
    if (isSet(dbFlag, FLAG_LOGINS)) {
      debug = "FLAG_LOGINS";
      // One more login, we should stop at this point
      if (dbLimit < dbLoginCounter) {
        if (isSet(dbFlag, FLAG_EXPIRE)) {
          throw new IMPasswordExpiredException();
        }
        return PWSTATUS_INVALID_LOGINS;
      }
    }
    return PWSTATUS_OK;
  }

  /**
  * To be invoked after password is changed, to reset password counters
  * to the latest values.
  *
  */
  public void passwordChanged() {
    if (dbFlag == FLAG_NONE) return;
    if (isSet(dbFlag, FLAG_FIRST)) {
      // 0xFF - 128 = 127 clears F and keeps D, L and E.
      dbFlag &= (0xFF - FLAG_FIRST);
    }
    // With admin-only revalidation the date and counter are not renewed, so the password stays
    // expired until the settings are rewritten by changeSettings or modifyFromAPI.
    if (isSet(dbFlag, FLAG_EXPIRE)) {
      // do nothing
    } else if (isSet(dbFlag, FLAG_DAYS)) {
      // The new expiry date is today plus dbLimit days, e.g. a limit of 30 gives a date 30 days
      // ahead.
      dbDate = Helper.longToDate(System.currentTimeMillis() + dbLimit * DAY_IN_MILLIS);
    } else if (isSet(dbFlag, FLAG_LOGINS)) {
      dbLoginCounter = 0;
    }
    writeSettings();
  }

  /**
   * Replaces all settings and restarts the login counter; nothing of the previous state is kept.
   */
  private void changeSettings(int cmd, int limit, boolean changePwFlag, boolean adminFlag) {
    dbFlag = FLAG_NONE;
    dbDate = null;
    dbLimit = limit;
    dbLoginCounter = 0;

    if (cmd == PASSWORD_INVALIDATE_X_LOGINS) {
      dbFlag |= FLAG_LOGINS;
    } else if (cmd == PASSWORD_INVALIDATE_X_DAYS) {
      dbDate = Helper.longToDate(System.currentTimeMillis() + limit * DAY_IN_MILLIS);
      dbFlag |= FLAG_DAYS;
    } else {
      // "Never" stores limit 0 whatever was passed.
      dbLimit = 0;
    }
    // E is only meaningful with an expiry type, so it is dropped when neither D nor L is set.
    if (dbFlag != FLAG_NONE) {
      if (adminFlag) dbFlag |= FLAG_EXPIRE;
    }
    if (changePwFlag) dbFlag |= FLAG_FIRST;
    writeSettings();
  }

  /**
  * To be called when user logs in (to count number of logins)
  *
  */
  public void login() {
    // Logins are counted and written only under login-based expiry.
    if (isSet(dbFlag, FLAG_LOGINS)) {
      dbLoginCounter++;
      writeSettings();
    }
  }

  /**
  * Produces debugging info.
  *
  * @return Representation of this object's current state.
  */
  public String dump() {
    String s = "";
    s += "Flag = " + flagToString(dbFlag) + "\n";
    s += "Date = " + dbDate + "\n";
    s += "Limit = " + dbLimit + "\n";
    s += "Logincounter = " + dbLoginCounter + "\n";
    s += debug;
    return s;
  }

  /**
  * Method for printing password control settings in HTML form
  *
  * @param out Print writer to print HTML
  */
  public void printForm(JspWriter out) throws IOException {
    String chNever = "";
    String chDays = "";
    String chLogins = "";
    String tbDays = "";
    String tbLogins = "";
    String chAdmin = "";
    String chUser = "";
    String chChange = "";
    if (isSet(dbFlag, FLAG_DAYS)) {
      chDays = " checked";
      tbDays = "" + dbLimit;
    } else if (isSet(dbFlag, FLAG_LOGINS)) {
      chLogins = " checked";
      tbLogins = "" + dbLimit;
    } else {
      chNever = " checked";
    }
    if (isSet(dbFlag, FLAG_EXPIRE)) {
      chAdmin = " checked";
    } else {
      chUser = " checked";
    }
    if (isSet(dbFlag, FLAG_FIRST)) {
      chChange = " checked";
    }
    out.println("<TABLE border=0 cellpadding=0 cellspacing=0 width=100%><TR>");
    out.println("<TD nowrap><font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_EXPIRES")+":</font></TD>");
    out.print("<TD nowrap>&nbsp;");
    // Radio values are the PASSWORD_INVALIDATE_* constants that processForm matches as "1" and
    // "2".
    out.print("<INPUT TYPE=radio name=pwm_type value="+PASSWORD_INVALIDATE_NEVER+chNever+"> ");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_NEVER")+"</font></TD>");
    out.print("<TD nowrap>&nbsp;");
    out.print("<INPUT TYPE=radio name=pwm_type value="+PASSWORD_INVALIDATE_X_DAYS+chDays);
    out.print(" onClick=\"if (pwm_days.value == '') pwm_days.value='1';\"> ");
    out.print("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_AFTER")+"</font> ");
    // maxlength 3 caps the limit entered here at 999.
    out.print("<INPUT TYPE=text name=pwm_days size=3 maxlength=3 value=\"");
    // The script indexes pwm_type by the constant's value, which works only while the radios are
    // printed in the order never, days, logins.
    out.print(tbDays+"\" onFocus= \"pwm_type["+PASSWORD_INVALIDATE_X_DAYS+"].checked=true; ");
    out.print("if (pwm_days.value == '') pwm_days.value='1';\"> ");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_DAYS")+"</font></TD>");
    out.print("<TD nowrap>&nbsp;");
    out.print("<INPUT TYPE=radio name=pwm_type value="+PASSWORD_INVALIDATE_X_LOGINS+chLogins);
    out.print(" onClick=\"if (pwm_logins.value == '') pwm_logins.value='1';\"> ");
    out.print("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_AFTER")+"</font> ");
    out.print("<INPUT TYPE=text name=pwm_logins size=3 maxlength=3 value=\"");
    out.print(tbLogins+"\" onFocus= \"pwm_type["+PASSWORD_INVALIDATE_X_LOGINS+"].checked=true; ");
    out.print("if (pwm_logins.value == '') pwm_logins.value='1';\"> ");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_LOGINS")+"</font></TD>");
    out.println("</TR><TR>");
    out.println("<TD nowrap><font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_REVALIDATED_BY")+":</font></TD>");
    out.print("<TD nowrap colspan=2>&nbsp;");
    // 0 means the user revalidates, 1 means admin only; processForm sets E for "1".
    out.print("<INPUT TYPE=radio name=pwm_action value=0"+chUser+"> ");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_PASSWORD_CHANGE")+"</font></TD>");
    out.print("<TD nowrap>&nbsp;");
    out.print("<INPUT TYPE=radio name=pwm_action value=1"+chAdmin+"> ");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_ADMIN_ONLY")+"</font></TD>");
    out.println("</TR><TR><TD colspan=4>");
    out.println("<INPUT TYPE=checkbox name=pwm_first value=yes"+chChange+">");
    out.println("<font size=-1>"+LocalizedMessage.getSimpleMessage("IMADMIN_CHUSER_PM_PASSWORD_MUST_CHANGE")+"</font></TD>");
    out.println("</TR></TABLE> ");
  }

  /**
   * This method processes results submitted by form
   * that was generated by <CODE>printForm</CODE>.
   *
   * @param request Http servlet request object from which
   * parameters will be read
   */
  public void processForm(HttpServletRequest request) {
    String pwm_type = request.getParameter("pwm_type");
    String pwm_action = request.getParameter("pwm_action");
    String pwm_first = request.getParameter("pwm_first");
    // A "yes" request attribute forces change-on-first-login regardless of the pwm_first checkbox.
    String changePW = (String)request.getAttribute("changePWD");

    int type = PASSWORD_INVALIDATE_NEVER;
    int limit = 0;
    if ("1".equals(pwm_type)) {
      type = PASSWORD_INVALIDATE_X_DAYS;
      // An empty or non-numeric count leaves limit at 0.
      try { limit = Integer.parseInt(request.getParameter("pwm_days")); } catch (Throwable ignore) {}
    } else if ("2".equals(pwm_type)) {
      type = PASSWORD_INVALIDATE_X_LOGINS;
      try { limit = Integer.parseInt(request.getParameter("pwm_logins")); } catch (Throwable ignore) {}
    }
    if ("yes".equals(changePW)) {
      changeSettings(type, limit, true, "1".equals(pwm_action));
    } else {
      changeSettings(type, limit, "yes".equals(pwm_first), "1".equals(pwm_action));
    }
  }


  /**
  * Modify password settings from Web API.<P>
  * Any parameter that is <CODE>null</CODE> means that corresponding
  * parameter will not be changed.
  * <OL>
  * 
  * <LI><CODE>expirationType</CODE> for auto expiration of password. Possible values:
  * <UL>
  * <LI><CODE>NULL</CODE> - no change to this parameter (leave as is)</LI>
  * <LI><CODE>never</CODE> - password will never expire</LI>
  * <LI><CODE>days</CODE> - password will expire after XXX days</LI>
  * <LI><CODE>logins</CODE> - password will expire after XXX logins</LI>
  * </UL>
  * </LI>
  *
  * <LI><CODE>expirationLimit</CODE> for auto expiration of password. Possible values:
  * <UL>
  * <LI><CODE>NULL</CODE> - no change to this parameter (leave as is)</LI>
  * <LI><CODE>XXX</CODE> - number indicating number of days or logins.</LI>
  * </UL>
  * </LI>
  * 
  * <LI><CODE>mustChangeAfterFirst</CODE> for using password gets expired
  * from very first login. Possible values:
  * <UL>
  * <LI><CODE>NULL</CODE> - no change to this parameter (leave as is)</LI>
  * <LI><CODE>false</CODE> - password will not expire after first login.
  * </LI>
  * <LI><CODE>true</CODE> - password will expire after first login.
  * </LI>
  * </UL>
  * </LI>
  *
  * <LI><CODE>revalidatedBy</CODE> to indicate who must change password when
  * it expires. Possible values:
  * <UL>
  * <LI><CODE>NULL</CODE> - no change to this parameter (leave as is)</LI>
  * <LI><CODE>admin</CODE> - only admin is allowed to change password when it expires.
  * </LI>
  * <LI><CODE>user</CODE> - user is allowed to change own password when it expires.
  * </LI>
  * </UL>
  * </LI>
  * 
  * </OL>
  * @param expirationType never, days or logins
  * @param expirationLimit number of days or logins
  * @param mustChangeAfterFirst true or false
  * @param revalidatedBy admin or user
  * @return <CODE>NULL</CODE> to indicate successful operation, or
  * an error message.
  */
  public String modifyFromAPI(
    String expirationType, // logins|days|never
    String expirationLimit,
    String mustChangeAfterFirst, // true|false
    String revalidatedBy // admin|user
  ) {
    // Previous settings:
    // The codes are the flag bits, so they can be OR-ed straight into dbFlag.
    int ftype = 0;      // FLAG_DAYS or FLAG_LOGINS
    int fafterlogon = 0; // FLAG_FIRST - true, 0 - false
    int frevalby = 0;    // FLAG_EXPIRE - admin, 0 - user
    if (isSet(dbFlag, FLAG_DAYS)) ftype = FLAG_DAYS;
    else if (isSet(dbFlag, FLAG_LOGINS)) ftype = FLAG_LOGINS;
    if (isSet(dbFlag, FLAG_FIRST)) fafterlogon = FLAG_FIRST;
    if (isSet(dbFlag, FLAG_EXPIRE)) frevalby = FLAG_EXPIRE;

    // New settings:
    int nftype = 0;       // FLAG_DAYS or FLAG_LOGINS
    int nfafterlogon = 0; // FLAG_FIRST - true, 0 - false
    int nfrevalby = 0;    // FLAG_EXPIRE - admin, 0 - user
    String ndate = null;
    int nlimit = 0;

    // Set when any flag-level setting differs from the stored one; dbFlag is rebuilt only then.
    int schangeFlag = 0;
    // Pick up type and limit of password expiration. Will rewrite later.
    if (expirationType != null) {
      if ("never".equals(expirationType)) {
        if (ftype != 0) schangeFlag|=1;
      } else if ("days".equals(expirationType)) {
        if (ftype != FLAG_DAYS) schangeFlag|=1;
        nftype |= FLAG_DAYS;
      } else if ("logins".equals(expirationType)) {
        if (ftype != FLAG_LOGINS) schangeFlag|=1;
        nftype |= FLAG_LOGINS;
      } else {
        return "Unrecognized expiration type";
      }
    } else {
      nftype |= ftype;
    }
    if (expirationLimit != null) {
      // OK
    } else { // get old one
      // A missing limit falls back to the stored one. If that is 0, days or logins cannot be set,
      // while "never" still passes.
      if (dbLimit == 0) {
        if (isSet(nftype, FLAG_DAYS)) {
          return "Count of days is not specified";
        } else if (isSet(nftype, FLAG_LOGINS)) {
          return "Count of logins is not specified";
        }
      } else {
        expirationLimit = ""+dbLimit;
      }
    }
    // Check limit
    if (nftype != 0) {
      try {
        nlimit = Integer.parseInt(expirationLimit);
      } catch (NumberFormatException nfe) {
        return "Invalid count: "+expirationLimit;
      }
      // The expiry date is recomputed from today whenever the type is days, even if the limit is
      // unchanged.
      if (isSet(nftype, FLAG_DAYS)) {
        ndate = Helper.longToDate(System.currentTimeMillis() + nlimit * DAY_IN_MILLIS);
      }
    }
    // Pick up who should revalidate password.
    if (revalidatedBy != null) {
      // Revalidation by admin or user is rejected when the resulting setting never expires.
      if (nftype == 0) return "Password will not expire";
      if ("admin".equals(revalidatedBy)) {
        if (frevalby != FLAG_EXPIRE) schangeFlag|=1;
        nfrevalby |= FLAG_EXPIRE;
      } else if ("user".equals(revalidatedBy)) {
        if (frevalby == FLAG_EXPIRE) schangeFlag|=1;
      } else {
        return "Invalid value for revalidation setting: "+revalidatedBy;
      }
    } else {
      nfrevalby |= frevalby;
    }

    // Pick up must change password after first logon.
    if (mustChangeAfterFirst != null) {
      if ("true".equals(mustChangeAfterFirst)) {
        if (fafterlogon != FLAG_FIRST) schangeFlag|=1;
        nfafterlogon |= FLAG_FIRST;
      } else if ("false".equals(mustChangeAfterFirst)) {
        if (fafterlogon == FLAG_FIRST) schangeFlag|=1;
      } else {
        return "Invalid value for 'change password after first login' setting: "+mustChangeAfterFirst;
      }
    } else {
      nfafterlogon |= fafterlogon;
    }

    // Every error return happens before this point, so a rejected call changes neither the fields
    // nor the file.
    boolean changed = false;
    if (schangeFlag != 0) { dbFlag = nftype | nfafterlogon | nfrevalby; changed = true; }
    if (nlimit != dbLimit) {
      changed = true;
      dbLimit = nlimit;
      // A new positive limit restarts counting from zero.
      if (nlimit > 0) dbLoginCounter = 0;
    }
    // A changed date, including clearing it when leaving day-based expiry, also counts as a
    // change. A new date restarts the login counter.
    if (ndate == null && dbDate != null ||
        ndate != null && !ndate.equals(dbDate)) {
      changed = true;
      dbDate = ndate;
      if (ndate != null) dbLoginCounter = 0;
    }
    if (changed) writeSettings();
    return null;
  }

  public int getLimit() {
    return dbLimit;
  }
}
