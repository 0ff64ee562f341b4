/*
 * Helpers for servlet and JSP pages that decide whether a session is registered, work out the
 * rights string it carries, and write replies. isRegOK takes rights from getRightsForIP and from
 * DotcomToolbox.checkIPAddress, then fills regID, regRights and regGroup on the session, sometimes
 * from a database table. The print helpers write either plain "#KEY: value" lines or an XML
 * <result> document. XML helpers called with open=false expect the caller to have called
 * openXMLResult before them and closeXMLResult after. Values placed inside XML text pass through
 * Helper.htmlEncode.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class IfaceToolbox {
   /**
    * Creates a ".txt" file with the given prefix in the directory named by the TMP setting and
    * returns its path; when data is null the file is left empty.
    */
   public static String createTmpFile(String data,String prefix) throws IOException {
      File f = File.createTempFile(prefix, ".txt", new File(IMEnvBase.getEnv("TMP")));
      if (data != null) {
         FileWriter writer = new FileWriter(f);
         writer.write(data);
         writer.close();
      }
      return f.getPath();
   }

   /**
    * Each field is converted by the field manager, and a null result falls back to the type
    * registered for the empty name; fields still null are absent. Any throwable ends the loop, and
    * the fields gathered so far are returned.
    */
   public static Properties processParameters(HttpServletRequest request,IMFieldManager mgr,String[] fields) {
      Properties result = new Properties();
      try {
         for(int i=0; i<fields.length; i++) {
            String x = mgr.convertInputField(request, fields[i]);
            if(x == null) {
               x = IMType.getTypeFor("").convertInputField(request, fields[i]);
            }
            if(x != null) {
               result.setProperty(fields[i],x);
            }
         }
      } catch(Throwable t) {
      }
      return result;
   }

   /**
    * Keys of access.cfg (or import.cfg when access.cfg is missing) are parsed as address masks and
    * values are rights strings. Among keys whose mask contains the address, the one with the
    * largest getMask() wins; null means the file failed to load or nothing matched.
    */
   public static String getRightsForIP(String ip) {  
      IMProperties props = new IMProperties();

      try {
         if(new File(IMEnvBase.getEnv("IFACE_VAR")+"/access.cfg").exists()) {
            props.recRead(IMEnvBase.getEnv("IFACE_VAR")+"/access.cfg");
         } else {
            props.recRead(IMEnvBase.getEnv("IFACE_VAR")+"/import.cfg");
         }
      } catch(Throwable t) { 
         return null; 
      }

      String r = null;

      try {
         // Starting at -1 lets the first match with any getMask() of zero or more be taken.
         long maskv = -1;
         IPMask myip = new IPMask(ip);
         Enumeration enu = props.propertyNames();
         while(enu.hasMoreElements()) {
            String ip2 = (String)enu.nextElement();
            IPMask ipmask = new IPMask(ip2);
            if(ipmask.contains(myip)) {
               long x = ipmask.getMask();
               // The strict comparison keeps the first key seen on ties, and Properties gives no
               // defined key order.
               if(x > maskv) {
                  maskv = x;
                  r = props.getProperty(ip2);
               }
            }
         }
      } catch(Throwable t) {
      }

      return r;
   }

   /**
    * Registration is checked first, then rights come from the config file and the address check.
    * An already registered session returns true; otherwise the address must have yielded rights,
    * and the user comes from cUserID or the address.
    */
   public static boolean isRegOK(IMSession session,boolean ignoreRemoteHost) throws IMException {
      session.bRegNotNeeded = true;
      session.setNonCacheable();
      try {
         if(!session.regOK()) {
            Helper.DEBUG("IfaceToolbox","isRegOK returns false");
            return false;
         }
      } catch(Throwable t) {
         Helper.ERRORLOG("IfaceToolbox","isRegOK:"+Helper.throwable2String(t));
         return false;
      }

      String host = session.request.getRemoteAddr();
      String r = null;
      // ignoreRemoteHost skips only the config lookup; the checkIPAddress fallback below still
      // runs.
      if(!ignoreRemoteHost) { r = getRightsForIP(host); }

      try {
         if(r == null && DotcomToolbox.checkIPAddress(host,null) != null) {
            r = IMTypeur.fullRight();
         }
      } catch(Throwable t) {
         Helper.DEBUG("IfaceToolbox","isRegOK:"+Helper.throwable2String(t));
      }

      // A registered session keeps its ID, and its rights are replaced only when the address
      // produced some.
      if(session.regID != null) {
         if(r != null) { session.regRights = r; }
         return true;
      }

      if(r == null) {
         return false;
      }

      String user = session.request.getParameter("cUserID");
      session.setRegID((user == null) ? "remote:"+host : user);
      session.regRights = r;
      session.regGroup = "";

      if(user != null) {
         if(IMSession.isStatic(user)) {
            // a built-in user has all rights, but the caller gets no more than its address grants
            session.regRights = r;
         } else {
            // Rights and group come from the ACCESSTBL row with forced rights applied; with no row
            // or on SQLException, the address rights and empty group stay.
            try (PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT RIGHTS,AGROUP FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?")) {
               ps.setString(1, user);
               ResultSet rs = ps.executeQuery();
               if(rs.next()) {
                  session.regRights = IMTypeur.applyForcedRights(rs.getString("RIGHTS"));
                  session.regGroup = rs.getString("AGROUP");
               }
            } catch(SQLException e) {
            }
         }
      }

      // Reached only for a session registered here, not for the early return of an existing
      // registration.
      session.createIMRequest(false);
      return true;
   }

   public static boolean isRegOK(IMSession session) throws IMException {
      return isRegOK(session,false);
   }

   /**
    * Without cUser this is a plain redirect. With it, the reply is an HTML form that submits
    * itself to login.jsp with the credentials and destination.
    */
   public static void loginAndRedirect(IMSession session,String destination) throws IOException {
      String user = session.request.getParameter("cUser"); 
      if(user == null) { 
         session.response.sendRedirect(destination); 
         return; 
      }

      String passwd = session.request.getParameter("cPasswd");
      // A missing password is sent as an empty one.
      if(passwd == null) {
         passwd = "";
      }

      // the password goes to the login page in the body of a POST, never in a URL
      session.response.setContentType("text/html");
      session.out.println("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""+Helper.htmlEncode(session.httpx_host + "/main/login.jsp")+"\">");
      session.out.println("<input type=\"hidden\" name=\"reg_user\" value=\""+Helper.htmlEncode(user)+"\">");
      session.out.println("<input type=\"hidden\" name=\"reg_passwd\" value=\""+Helper.htmlEncode(passwd)+"\">");
      session.out.println("<input type=\"hidden\" name=\"reg_dest\" value=\""+Helper.htmlEncode(destination)+"\">");
      session.out.println("<input type=\"submit\" value=\"Login\"></form></body></html>");
   }

   /**
    * Sets the XML content type and writes the opening tag and userid; it must come before any
    * error, warning or ok element.
    */
   public static void openXMLResult(IMSession session) throws IOException {
      session.response.setContentType("text/xml");
      session.out.println("<result>");
      session.out.print(" <userid>");session.out.print(Helper.htmlEncode(session.regID));session.out.println("</userid>");
   }

   public static void closeXMLResult(IMSession session) throws IOException {
      session.out.println("</result>");
   }

   /**
    * With open=true the output is a complete document; otherwise only the error elements are
    * written.
    */
   public static void printXMLErrors(IMSession session,Collection<String> x,boolean open) throws IOException {
      if(open) { 
         openXMLResult(session); 
      }
      for(String e : x) {
         session.out.print(" <error><message>");session.out.print(Helper.htmlEncode(e));session.out.println("</message></error>");
      }
      if(open) {
         closeXMLResult(session);
      }
   }

   /**
    * Plain-text failure reply: user and FAILED status lines, then one "#ERROR:" line for each
    * message.
    */
   public static void printErrors(IMSession session,Collection<String> x) throws IOException {
      session.response.setContentType("text/plain");
      session.out.println("#USERID: "+session.regID);
      session.out.println("#RESULT: FAILED");
      for(String e : x) {
         session.out.println("#ERROR: "+e);
      }
   }

   public static void printXMLError(IMSession session,String msg,boolean open) throws IOException {
      if(open) { 
         openXMLResult(session); 
      }
      session.out.print(" <error><message>");session.out.print(Helper.htmlEncode(msg));session.out.println("</message></error>");
      if(open) {
         closeXMLResult(session);
      }
   }

   public static void printError(IMSession session,String msg) throws IOException {
      session.response.setContentType("text/plain");
      session.out.println("#USERID: "+session.regID);
      session.out.println("#RESULT: FAILED");
      session.out.println("#ERROR: "+msg);
   }

   public static void printXMLWarning(IMSession session,String msg) throws IOException {
      session.out.print(" <warning><message>");session.out.print(Helper.htmlEncode(msg));session.out.println("</message></warning>");
   }

   /**
    * Writes <ok/> followed by one warning element per entry; a null collection writes no warnings.
    */
   public static void printXMLOK(IMSession session,Collection<String> w,boolean open) throws IOException {
      if(open) { 
         openXMLResult(session); 
      }
      session.out.print(" <ok/>");
      if(w != null) {
         for(String s : w) {
            printXMLWarning(session,s);
         }
      }
      if(open) {
         closeXMLResult(session);
      }
   }

   /**
    * Plain-text counterpart of printXMLOK, with one "#WARNING:" line per entry.
    */
   public static void printOK(IMSession session,Collection<String> w) throws IOException {
      session.response.setContentType("text/plain");
      session.out.println("#USERID: "+session.regID);
      session.out.println("#RESULT: OK");
      if(w != null) {
         for(String s : w) {
            session.out.println("#WARNING: "+s);
         }
      }
   }

   public static void printOK(IMSession session) throws IOException {
      printOK(session,null);
   }

   /**
    * The result text starts on the line after "#RESULT:" and is written without changes.
    */
   public static void printResult(IMSession session,String result) throws IOException {
      session.response.setContentType("text/plain");
      session.out.println("#USERID: "+session.regID);
      session.out.println("#RESULT:\n"+result);
   }

   /**
    * A null value gives an empty element; the tag name itself is written without encoding.
    */
   public static void printXMLTag(JspWriter out,String tag,String value) throws IOException {
      if(value == null) {
         out.print("<");out.print(tag);out.print("/>");
      } else {
         out.print("<");out.print(tag);out.print(">");out.print(Helper.htmlEncode(value));out.print("</");out.print(tag);out.print(">");
      }
   }

   /**
    * Same output as printXMLTag followed by a line break.
    */
   public static void printXMLTagln(JspWriter out,String tag,String value) throws IOException {
      if(value == null) {
         out.print("<");out.print(tag);out.println("/>");
      } else {
         out.print("<");out.print(tag);out.print(">");out.print(Helper.htmlEncode(value));out.print("</");out.print(tag);out.println(">");
      }
   }
}
