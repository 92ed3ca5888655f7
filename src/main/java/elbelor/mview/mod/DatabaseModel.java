/*
 * Reads study worklists, study histories, user reports and series image paths from an SQL Server
 * database through JDBC stored procedures, and signs in to an HTTP or HTTPS login and report
 * server using Gson JSON requests. Each query method first reopens the one shared Connection if it
 * is null or closed. It then maps rows into StudyModel or SeriesImageModel objects and hands the
 * list to getContentIconList, which sets per-study content and report flags from the server, from
 * local files and from the study itself. Several public entry points try a newer procedure or
 * endpoint first and fall back to an older one when the first returns null or false. Login and SSH
 * results go into the GlobalVariables singleton, and getContentIconList reads the session id and
 * ReportArchiver back from there.
 */
package elbelor.mview.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;
import elbelor.etc.AES256Util;
import elbelor.etc.Pair;
import elbelor.etc.TimeSpan;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.HttpsPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mod.ReportArchiver;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.net.NetUtil;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseModel {
    protected static Logger log = LoggerFactory.getLogger(DatabaseModel.class);

    /**
     * Database label, JDBC connection string, user and password. connect() passes con, usr and pwd
     * to DriverManager, and dbn appears only in a log line.
     */
    private String dbn, con, usr, pwd;
    /**
     * Messenger for the login server, replaced on each initPostMessenger call. A blank URL, or one
     * with neither an http nor an https scheme, leaves it as it was, which is null on a fresh
     * instance.
     */
    private IPostMessenger loginCon = null;
    /**
     * Seconds given to DriverManager.setLoginTimeout in connect. QUERY_TIMEOUT_SECONDS is passed
     * to setQueryTimeout on every CallableStatement this class creates.
     */
    final int LOGIN_TIMEOUT_SECONDS = 7;
    final int QUERY_TIMEOUT_SECONDS = 7;

    private void initPostMessenger(String strUrlMain, String strUrlSub)
    {
        if (strUrlMain == null || strUrlMain.isBlank())
            return;
        if (strUrlMain.toLowerCase().startsWith("http:"))
            this.loginCon = new HttpPostMessenger(strUrlMain, strUrlSub);
        else if (strUrlMain.toLowerCase().startsWith("https:"))
            this.loginCon = new HttpsPostMessenger(strUrlMain, strUrlSub);
        if (this.loginCon == null)
            return;
        this.loginCon.setTimeout(3000, 3000);

    }

    /**
     * Reads the base URL from config key common/server/Login_Report/connect and runs it through
     * convertUrl. It then points loginCon at that base with the given sub-path, so every login
     * call reuses this one field.
     */
    private void initLoginConnection(String strUrlSub)
    {
        Config cfg = Config.getInstance();
        String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
        log.trace("strUrl: "+strUrl);
        this.initPostMessenger(strUrl, strUrlSub);
    }
    public String getDbn() {
        return dbn;
    }

    public String getCon() {
        return con;
    }

    public String getUsr() {
        return usr;
    }

    public String getPwd() {
        return pwd;
    }

    public void setDbn(String dbn) {
        this.dbn = dbn;
    }

    public void setCon(String con) {
        this.con = con;
    }

    public void setUsr(String usr) {
        this.usr = usr;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public DatabaseModel() {}

    /**
     * Only stores the settings. No connection opens until connect() is called, either directly or
     * by the first query method.
     */
    public DatabaseModel(String dbn, String con, String usr, String pwd) {
        this.dbn = dbn;
        this.con = con;
        this.usr = usr;
        this.pwd = pwd;
    }

    /**
     * The one JDBC connection shared by every instance method. It is null until connect succeeds,
     * and close() closes it without clearing the field, so later checks rely on isClosed().
     */
    private Connection conn;

    public Connection getConn() {
        return conn;
    }

    /**
     * True only when a connection object exists and reports itself open. An SQLException from
     * isClosed is logged and counted as not connected.
     */
    public boolean isConnected() {
        if(conn != null) {
            try {
                if(conn.isClosed()) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException e) {
                log.trace("db isConnected : " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Opens an SQL Server connection from con, usr and pwd unless one is already open. A missing
     * driver class or a failed login is logged and swallowed, so conn keeps its previous value
     * (null on first use) and nothing is thrown to the caller.
     */
    public void connect() {
        if(isConnected()) {
            log.trace("DatabaseModel.connect()... " + dbn + " database is aleady connected!!!");
            return;
        }
        log.trace("DatabaseModel.connect()... con=" + con + ", usr=" + usr);
        try {
            // Loads the Microsoft SQL Server JDBC driver class by name so DriverManager can find
            // it for the jdbc:sqlserver URL.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            // DriverManager's login timeout is static, so this value also applies to any other
            // getConnection call made later in the same JVM.
            DriverManager.setLoginTimeout(LOGIN_TIMEOUT_SECONDS);
            conn = DriverManager.getConnection(this.con, this.usr, this.pwd);
        } catch (ClassNotFoundException | SQLException e) {
            log.trace("db connection : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes an open connection and leaves the field set. A query method called afterwards sees
     * isClosed() true and reconnects.
     */
    public void close() {
        try {
            if(conn != null) {
                if(!conn.isClosed()) {
                    conn.close();
                }
            }
        } catch (SQLException e) {
            log.trace("db close : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reduces a time string to HH:mm. Any text from the first dot onward is dropped, then the
     * patterns HH:mm:ss, HH:mm and HHmmss are tried in that order. For example, "140533" fails
     * both colon patterns because a colon is expected after the digits, then parses as HHmmss and
     * comes out as "14:05". A null input gives "".
     */
    private String translateTimeFormat(String strSecond)
    {
        if (strSecond == null)
            return "";
        int dot_index = strSecond.indexOf(".");
        // Cuts fractional seconds, so "09:30:15.500" is parsed as "09:30:15" and formatted as
        // "09:30".
        String strSecond2 = dot_index >= 0? strSecond.substring(0, dot_index): strSecond;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date date = sdf.parse(strSecond2);
            SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm");
            return newSdf.format(date);
        } catch (ParseException e) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Date date = sdf.parse(strSecond2);
                SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm");
                return newSdf.format(date);
            } catch (ParseException e1) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
                    Date date = sdf.parse(strSecond2);
                    SimpleDateFormat newSdf = new SimpleDateFormat("HH:mm");
                    return newSdf.format(date);
                } catch (ParseException e2) {
                    log.trace("time format translate : " + e2.getMessage());
                    e2.printStackTrace();
                    // When no pattern matches, at most the first five characters are kept:
                    // "abcdefg" gives "abcde", and a string of four or fewer characters is
                    // returned as it is.
                    return strSecond2.length() > 4? strSecond2.substring(0, 5): strSecond2;
                }
            }
        }
    }

    // iview study worklist
    public List<StudyModel> iv_getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String physicianName, String operatorName
            , String stddt1, String stddt2, int rowCnt, int pgNum
            , IntegerProperty pgCntOut
            , IntegerProperty rsCntOut) {
        // Reconnects only when the shared connection is missing or closed. An SQLException while
        // checking closes the connection and returns null, whereas a failure in the query below
        // returns whatever rows were already mapped.
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        try {
            // Twelve parameters: seven filter strings, then the physician name in slot 8
            // (operatorName is not sent), page size and page number, and two INTEGER outputs that
            // are read after the rows.
            CallableStatement cs = conn.prepareCall("{call iv_getStudyWorklist(?,?,?,?,?,?,?,?,?,?,?,?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            cs.setString(2, pnm);
            cs.setString(3, sex);
            cs.setString(4, mod);
            cs.setString(5, bod);
            cs.setString(6, stddt1);
            cs.setString(7, stddt2);
            cs.setString(8, physicianName);
            cs.setInt(9, rowCnt);
            cs.setInt(10, pgNum);
            cs.registerOutParameter(11, java.sql.Types.INTEGER);
            cs.registerOutParameter(12, java.sql.Types.INTEGER);
            ResultSet rs = cs.executeQuery();
            // UIDs are collected in row order, so index i of this list and of wklst refer to the
            // same study. getContentIconList depends on that when it reads flags by index.
            List<String> listStrStdInstUidSet = new ArrayList<String>();
            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                // stddt must have at least ten characters, as in "yyyy-MM-dd...". Only those are
                // kept, and the reformatted time is appended. A null stddt gives "".
                String stddt = rs.getString("stddt");
                sm.setStddt(((stddt == null)? "" : stddt.substring(0, 10)) + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rs.getString("pnm"));
                sm.setSex(rs.getString("sex"));
                sm.setAge(rs.getString("age"));
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rs.getString("bodypart"));
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setStdkey(rs.getString("stdkey"));
                sm.setRefPhysicianName(rs.getString("refer_doctor"));
                sm.setOperatorName("");
                String strReportKey = rs.getString("report_key");
                // A report key of "-1" or a blank key means the study has no report. Any other key
                // is stored and iViewReport is added, and getContentIconList keeps that content
                // type when it resets the others.
                if(!strReportKey.isBlank() && !strReportKey.equals("-1")) {
                    sm.setiViewReportKey(strReportKey);
                    sm.addContentType(ContentType.iViewReport);
                }
                listStrStdInstUidSet.add(strStdInstUid);
                wklst.add(sm);
            }
            // Sets content and report flags on every study in wklst in place. The "IVIEW" tag
            // selects this list's local memo and annotation file names.
            getContentIconList(listStrStdInstUidSet, wklst, "IVIEW");
            // The output parameters are read only after the loop has consumed every row of the
            // result set.
            pgCntOut.set(cs.getInt(11));
            rsCntOut.set(cs.getInt(12));
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("iview get worklist : " + e.getMessage());
            e.printStackTrace();
            // Closing on failure means the next call starts with a fresh connect. The list filled
            // up to the failing row is still returned.
            close();
        }
        return wklst;
    }

    // iview study history
    public List<StudyModel> iv_getStudyHistory(String pid) {
        // Same row mapping as iv_getStudyWorklist, but filtered by patient id only, with no paging
        // outputs. Returns null if the reconnect check fails, and the partial list if the query
        // fails.
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        try {
            CallableStatement cs = conn.prepareCall("{call iv_getStudyHistory(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            ResultSet rs = cs.executeQuery();
            List<String> listStrStdInstUidSet = new ArrayList<String>();
            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                String stddt = rs.getString("stddt");
                sm.setStddt(((stddt == null)? "" : stddt.substring(0, 10)) + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rs.getString("pnm"));
                sm.setSex(rs.getString("sex"));
                sm.setAge(rs.getString("age"));
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rs.getString("bodypart"));
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setStdkey(rs.getString("stdkey"));
                sm.setRefPhysicianName(rs.getString("refer_doctor"));
                sm.setOperatorName("");
                String strReportKey = rs.getString("report_key");
                if(!strReportKey.isBlank() && !strReportKey.equals("-1")) {
                    sm.setiViewReportKey(strReportKey);
                    sm.addContentType(ContentType.iViewReport);
                }
                listStrStdInstUidSet.add(strStdInstUid);
                wklst.add(sm);
            }
            getContentIconList(listStrStdInstUidSet, wklst, "IVIEW");
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("iview study history : " + e.getMessage());
            e.printStackTrace();
            close();
        }
        return wklst;
    }

    // get user report
    public Map<String, String> iv_getUserReport(String strReportKey)
    {
        // Returns every column as a name-to-string pair. When several rows come back, later rows
        // overwrite the same column names, so the map ends up holding the last row's values.
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        Map<String, String> result = new HashMap<>();
        try {
            CallableStatement cs = conn.prepareCall("{call iv_getUserReport(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            // The key string is converted with EtcUtil.safeCastInt because the procedure parameter
            // is bound as an INT.
            cs.setInt(1, EtcUtil.safeCastInt(strReportKey));
            ResultSet rs = cs.executeQuery();

            while(rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                for(int i = 1; i <= columnCount; i++) {
                    String name = rsmd.getColumnName(i);
                    String value = rs.getString(name);
                    result.put(name, value);
                }
            }
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            // Only SQLException is caught here. The connection is closed and the map built so far
            // is returned, which may be empty.
            log.trace("iview user report : ", e);
            close();
        }
        return result;
    }

    // get iview series image path
    public List<SeriesImageModel> iv_getSeriesImages(String stdinstuid) {
        // Unlike the worklist methods, a failed reconnect check is only logged and the query still
        // runs on the current conn. TimeSpan brackets the connect call.
        try {
            if(conn == null || conn.isClosed()) {
                TimeSpan ts = new TimeSpan();
                ts.beg("IViewSCU.getSeriesImages() : connect");
                connect();
                ts.end();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
        }
        List<SeriesImageModel> imos = new ArrayList<>();
        try {
            CallableStatement cs = conn.prepareCall("{call iv_getSeriesImages(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, stdinstuid);
            ResultSet rs = cs.executeQuery();
            while(rs.next()) {
                // Thread.interrupted() both tests and clears the thread's interrupt flag. On an
                // interrupt the statement and result set are closed, the list is emptied and null
                // is returned instead of a partial list.
                if(Thread.interrupted()) {
                    cs.clearBatch();
                    cs.close();
                    rs.close();
                    log.trace("iv_getSeriesImages thread interruped. stop...");
                    imos.clear();
                    return null;
                }
                SeriesImageModel imo = new SeriesImageModel();
                imo.setStdinstuid(stdinstuid);
                imo.setSrsinstuid(rs.getString("srsinstuid"));
                imo.setSopinstuid(rs.getString("sopinstuid"));
                imo.setSrsno(rs.getInt("srsno"));
                imo.setImgno(rs.getInt("imgno"));
                imo.setFpath(rs.getString("fpath"));
                imo.setFpath2(rs.getString("fpath2"));
                imos.add(imo);
            }
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("iview get series images : " + e.getMessage());
            e.printStackTrace();
            close();
        }
        return imos;
    }

    /**
     * Recomputes icon flags for a list already on screen without querying the database again. The
     * UID list is rebuilt in wklst order so indexes still line up.
     */
    public void iv_refreshReportIcon(List<StudyModel> wklst)
    {
        List<String> listStrStdInstUidSet = new ArrayList<String>();
        for (StudyModel sm: wklst)
            listStrStdInstUidSet.add(sm.getStdinstuid());
        getContentIconList(listStrStdInstUidSet, wklst, "IVIEW");

    }
    /**
     * Older worklist query that mv_getStudyWorklist uses after mv_getStudyWorklist2 returns null.
     * It returns null on both a reconnect failure and a query failure so the caller can tell
     * failure apart from an empty result.
     */
    protected List<StudyModel> mv_getStudyWorklist1(String pid, String pnm, String sex, String mod, String bod, String stddt1, String stddt2
            , int rowCnt, int pgNum ,IntegerProperty pgCntOut, IntegerProperty rsCntOut)
    {
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        // convert date format: yyyyMMdd -> yyyy-MM-dd
        try {
            // Both dates must parse as yyyyMMdd. The reformatted values are assigned only after
            // both succeed, so if either fails, both are sent to the procedure unchanged.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat newDtFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date stddt1Format = dtFormat.parse(stddt1);
            Date stddt2Format = dtFormat.parse(stddt2);
            String stddt1ConvertFormat = newDtFormat.format(stddt1Format);
            String stddt2ConvertFormat = newDtFormat.format(stddt2Format);
            log.trace("stddt1 before : " + stddt1);
            log.trace("stddt1 after : " + stddt1ConvertFormat);
            log.trace("stddt2 before : " + stddt2);
            log.trace("stddt2 after : " + stddt2ConvertFormat);
            stddt1 = stddt1ConvertFormat;
            stddt2 = stddt2ConvertFormat;
        } catch(Exception ex) {
            log.trace("mview worklist : " + ex.getMessage());
            ex.printStackTrace();
        }
        log.trace("stddt1: " + stddt1 + " / stddt2: " + stddt2);
        try {
            // Eleven parameters: five filters, two dates, page size, page number and two INTEGER
            // outputs. Physician and operator filters are not part of this procedure.
            CallableStatement cs = conn.prepareCall("{call mv_getStudyWorklist(?,?,?,?,?,?,?,?,?,?,?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            cs.setString(2, pnm);
            cs.setString(3, sex);
            cs.setString(4, mod);
            cs.setString(5, bod);
            cs.setString(6, stddt1);
            cs.setString(7, stddt2);
            cs.setInt(8, rowCnt);
            cs.setInt(9, pgNum);
            cs.registerOutParameter(10, java.sql.Types.INTEGER);
            cs.registerOutParameter(11, java.sql.Types.INTEGER);
            ResultSet rs = cs.executeQuery();
            List<String> listStrStdInstUidSet = new ArrayList<String>();

            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String stddt = rs.getString("stddt");
                // A date is cut to ten characters. If it has at least eight characters and no dash
                // at index 4, it is rewritten with dashes, so "ABCDEFGH" becomes "ABCD-EF-GH". A
                // null date becomes "", which gives a leading space before the time.
                stddt = (stddt == null)? "" : (stddt.length() <= 10)? stddt : stddt.substring(0, 10);
                if (stddt.length() >= 8 && stddt.charAt(4) != '-')
                    stddt = stddt.substring(0, 4) + "-" + stddt.substring(4, 6) + "-" + stddt.substring(6, 8);
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                sm.setStddt(stddt + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rs.getString("pnm"));
                sm.setSex(rs.getString("sex"));
                sm.setBirthday(rs.getString("pbd"));
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rs.getString("bodypart"));
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setStdkey(rs.getString("stdkey"));
                sm.setRefPhysicianName("");
                sm.setOperatorName("");
                listStrStdInstUidSet.add(strStdInstUid);
                wklst.add(sm);
            }
            // Flags are computed with the "MVIEW" tag, so memo and annotation files from the iView
            // list are not shared with this list.
            getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
            pgCntOut.set(cs.getInt(10));
            rsCntOut.set(cs.getInt(11));
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("mview worklist : " + e.getMessage());
            e.printStackTrace();
            close();
            // Null here, instead of the partial list, is what makes mv_getStudyWorklist switch to
            // the other procedure.
            return null;
        }
        return wklst;
    }

    /**
     * Preferred worklist query, tried first by mv_getStudyWorklist. Beyond the row mapping, it
     * cleans name and body-part text and collects studies with an empty dummy1 value and
     * multi-word names for translation. After the loop it prefixes each name that has a dummy1
     * value.
     */
    protected List<StudyModel> mv_getStudyWorklist2(String pid, String pnm, String sex, String mod, String bod, String physicianName, String operatorName
            , String stddt1, String stddt2, int rowCnt, int pgNum
            , IntegerProperty pgCntOut
            , IntegerProperty rsCntOut) {
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " , e1);
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        // Holds the studies whose dummy1 value is empty and whose name has at least two
        // space-separated parts. They are passed to updateKoreanNameFromDb once the loop ends.
        List<StudyModel> emptyKoreanList = new ArrayList<>();
        // convert date format: yyyyMMdd -> yyyy-MM-dd
        try {
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat newDtFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date stddt1Format = dtFormat.parse(stddt1);
            Date stddt2Format = dtFormat.parse(stddt2);
            String stddt1ConvertFormat = newDtFormat.format(stddt1Format);
            String stddt2ConvertFormat = newDtFormat.format(stddt2Format);
            stddt1 = stddt1ConvertFormat;
            stddt2 = stddt2ConvertFormat;
        } catch(Exception ex) {
            log.trace("mview worklist : " , ex);
        }
        log.trace("stddt1: " + stddt1 + " / stddt2: " + stddt2);
        try {
            // Fourteen parameters: filters in 1 to 9, parameter 10 bound to SQL NULL, page size
            // and page number in 11 and 12, and INTEGER outputs in 13 and 14.
            CallableStatement cs = conn.prepareCall("{call mv_getStudyWorklist2(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            cs.setString(2, pnm);
            cs.setString(3, sex);
            cs.setString(4, mod);
            cs.setString(5, bod);
            cs.setString(6, stddt1);
            cs.setString(7, stddt2);
            cs.setString(8, physicianName);
            cs.setString(9, operatorName);
            cs.setString(10, null);
            cs.setInt(11, rowCnt);
            cs.setInt(12, pgNum);
            cs.registerOutParameter(13, Types.INTEGER);
            cs.registerOutParameter(14, Types.INTEGER);
            ResultSet rs = cs.executeQuery();
            List<String> listStrStdInstUidSet = new ArrayList<String>();

            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String stddt = rs.getString("stddt");
                stddt = (stddt == null)? "" : stddt;
                stddt = (stddt.length() <= 10)? stddt : stddt.substring(0, 10);
                // "> 7" is the same length test as ">= 8" in the other mappers, and it protects
                // substring(6, 8).
                if (stddt.length() > 7 && stddt.charAt(4) != '-')
                    stddt = stddt.substring(0, 4) + "-" + stddt.substring(4, 6) + "-" + stddt.substring(6, 8);
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                String rstPatientname = rs.getString("pnm");
                // dummy1 is read only when the procedure's result contains that column, so an
                // older procedure without it gives "" instead of an SQLException.
                String strKoreanName = hasColumn(rs, "dummy1")? rs.getString("dummy1"): "";
                String rstBodypart = rs.getString("bodypart");
                String rstAge = rs.getString("pbd");
                try {
                    if (rstPatientname != null)
                    {
                        // Removes every occurrence of the literal three-character sequence and
                        // every caret from the name. The body part loses only that sequence, and
                        // null values are skipped.
                        rstPatientname = rstPatientname.replace("$)C", "");
                        rstPatientname = rstPatientname.replace("^", "");
                    }
                    if (rstBodypart != null)
                        rstBodypart = rstBodypart.replace("$)C", "");
                }
                catch(Exception ex)
                {
                    log.trace("rstPatientname is error : " + ex.getMessage());
                    ex.printStackTrace();
                }
                sm.setStddt(stddt + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rstPatientname);
                sm.setSex(rs.getString("sex"));
                sm.setBirthday(rstAge);
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rstBodypart);
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setStdkey(rs.getString("stdkey"));
                sm.setRefPhysicianName(rs.getString("physician"));
                sm.setOperatorName(rs.getString("operator"));
                // The dummy1 value is kept as modifiedName. The loop after the rows uses it as the
                // display prefix for the name.
                sm.setModifiedName(strKoreanName);
                listStrStdInstUidSet.add(strStdInstUid);
                if(rstPatientname != null) {
                    // studies without a korean name are translated afterwards
                    String[] syllable = rstPatientname.split(" ");
                    // Splitting is on single spaces, so "A  B" with two spaces yields three parts,
                    // one of them empty, and still counts as multi-word.
                    if((strKoreanName == null || strKoreanName.isEmpty()) && syllable.length >= 2)
                        emptyKoreanList.add(sm);
                }
                wklst.add(sm);
            }
            getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
            // Translation runs after the icon flags. It writes dummy1 to the database for the
            // collected studies but does not set their modifiedName, so names in this returned
            // list keep their current form until the next query.
            updateKoreanNameFromDb(emptyKoreanList);
            // A study with a non-empty modifiedName is shown as prefix plus the original name in
            // parentheses: modifiedName "X" and name "A B" give "X (A B)".
            for(StudyModel sm: wklst) {
                if(!sm.getModifiedName().isEmpty()) {
                    String name = sm.getPnm();
                    sm.setPnm(sm.getModifiedName() + " (" + name + ")");
                }
            }
            // Output parameters 13 and 14 are read only after every row has been consumed and the
            // translation step has run.
            pgCntOut.set(cs.getInt(13));
            rsCntOut.set(cs.getInt(14));
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("mview worklist : ", e);
            close();
            return null;
        }
        return wklst;
    }

    /**
     * Switches the session to the mView_mPacs database with USE, then looks for a Studies row with
     * the UID. isBeforeFirst() is true only when the result has at least one row. It does not
     * reconnect, the USE change stays in effect on the shared connection, and any SQLException
     * returns true rather than false.
     */
    public boolean mv_getExistance(String stdinstuid)
    {
        try {
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("use mView_mPacs");
            log.trace("search for studyInstanceUID : " + stdinstuid);
            PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM dbo.Studies WHERE stdinstuid = ?;");
            ps.setString(1, stdinstuid);
            ResultSet rs = ps.executeQuery();
            log.trace("rs : " + rs);
            boolean rb = rs.isBeforeFirst();
            rs.close();
            ps.close();
            stmt.close();
            return rb;
        }
        catch(SQLException ex)
        {
            log.trace("mv_getExistance : ", ex);
            return true;
        }
    }
    // study worklist global function
    public List<StudyModel> mv_getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String physicianName, String operatorName
                , String stddt1, String stddt2, int rowCnt, int pgNum
                , IntegerProperty pgCntOut
                , IntegerProperty rsCntOut)
    {
        // Tries mv_getStudyWorklist2 first. If it returns null, for example because the database
        // lacks that procedure, it falls back to mv_getStudyWorklist1, which has no physician or
        // operator filters. The result is never null: two failures give an empty list.
        List<StudyModel> wklst = mv_getStudyWorklist2(pid, pnm, sex, mod, bod, physicianName, operatorName, stddt1, stddt2, rowCnt, pgNum, pgCntOut, rsCntOut);
        if (wklst == null)
            wklst = mv_getStudyWorklist1(pid, pnm, sex, mod, bod, stddt1, stddt2, rowCnt, pgNum, pgCntOut, rsCntOut);
        if (wklst == null)
            wklst = new ArrayList<>();
        return wklst;
    }
    /**
     * Same refresh as iv_refreshReportIcon, with the "MVIEW" tag for the local memo and annotation
     * file names.
     */
    public void mv_refreshReportIcon(List<StudyModel> wklst)
    {
        List<String> listStrStdInstUidSet = new ArrayList<String>();
        for (StudyModel sm: wklst)
            listStrStdInstUidSet.add(sm.getStdinstuid());
        getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
    }
    // change patient's name
    public Boolean mv_changePnm(String pid, String new_pnm)
    {
        // A failed reconnect check closes the connection and returns false without running the
        // update.
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return false;
        }
        // Names the table with its database, so the update does not depend on the connection's
        // current catalog. It matches on pid, so every Studies row of that patient is renamed.
        String SQL = "UPDATE [mView].[dbo].[Studies] SET [pnm]=? WHERE [pid]=?";

        try {
            PreparedStatement ps = conn.prepareStatement(SQL);
                ps.setString(1, new_pnm);
                ps.setString(2, pid);

            int result = ps.executeUpdate();
            ps.close();
            // True only when exactly one row changed: a patient with two study rows has both
            // renamed, but the method returns false.
            if(result == 1) return true;
        }
        catch (SQLException e) {
            log.trace("change patient's name : " + e.getMessage());
            e.printStackTrace();
            log.trace(e.getMessage());
            close();
        }
        return false;
    }

    /**
     * Older history query, used when mv_getStudyHistory3 returns null. It uses the same mapping
     * and date handling as mv_getStudyWorklist1, with no paging, and returns null on either
     * failure.
     */
    protected List<StudyModel> mv_getStudyHistory1(String pid) {
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        try {
            CallableStatement cs = conn.prepareCall("{call mv_getStudyHistory(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            ResultSet rs = cs.executeQuery();
            List<String> listStrStdInstUidSet = new ArrayList<String>();

            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String stddt = rs.getString("stddt");
                stddt = (stddt == null)? "" : (stddt.length() <= 10)? stddt : stddt.substring(0, 10);
                if (stddt.length() >= 8 && stddt.charAt(4) != '-')
                    stddt = stddt.substring(0, 4) + "-" + stddt.substring(4, 6) + "-" + stddt.substring(6, 8);
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                sm.setStddt(stddt + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rs.getString("pnm"));
                sm.setSex(rs.getString("sex"));
                sm.setBirthday(rs.getString("pbd"));
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rs.getString("bodypart"));
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setStdkey(rs.getString("stdkey"));
                sm.setRefPhysicianName("");
                sm.setOperatorName("");
                listStrStdInstUidSet.add(strStdInstUid);
                wklst.add(sm);
            }
            getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
            rs.close();
            cs.close();
            return wklst;
        }
        catch (SQLException e) {
            log.trace("mview history : " + e.getMessage());
            e.printStackTrace();
            close();
            return null;
        }
    }

    /**
     * Preferred history query. It also reads physician, operator and the optional dummy1 column,
     * and prefixes names the way mv_getStudyWorklist2 does. It leaves stdkey unset and starts no
     * name translation.
     */
    protected List<StudyModel> mv_getStudyHistory3(String pid) {
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            close();
            return null;
        }
        List<StudyModel> wklst = new ArrayList<>();
        try {
            CallableStatement cs = conn.prepareCall("{call mv_getStudyHistory3(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, pid);
            ResultSet rs = cs.executeQuery();
            List<String> listStrStdInstUidSet = new ArrayList<String>();

            while(rs.next()) {
                StudyModel sm = new StudyModel();
                String strStdInstUid = rs.getString("stdinstuid");

                sm.setStdinstuid(strStdInstUid);
                sm.setAcsno(rs.getString("acsno"));
                String stddt = rs.getString("stddt");
                stddt = (stddt == null)? "" : (stddt.length() <= 10)? stddt : stddt.substring(0, 10);
                if (stddt.length() >= 8 && stddt.charAt(4) != '-')
                    stddt = stddt.substring(0, 4) + "-" + stddt.substring(4, 6) + "-" + stddt.substring(6, 8);
                String strStdTime = translateTimeFormat(rs.getString("stdtm"));
                sm.setStddt(stddt + " " + strStdTime);
                sm.setStdtm(strStdTime);
                sm.setPid(rs.getString("pid"));
                sm.setPnm(rs.getString("pnm"));
                sm.setSex(rs.getString("sex"));
                sm.setBirthday(rs.getString("pbd"));
                sm.setModality(rs.getString("modality"));
                sm.setBodypart(rs.getString("bodypart"));
                sm.setImgcnt(rs.getInt("imgcnt"));
                sm.setRefPhysicianName(rs.getString("physician"));
                sm.setOperatorName(rs.getString("operator"));

                // add korean name
                String strKoreanName = hasColumn(rs, "dummy1")? rs.getString("dummy1"): "";
                sm.setModifiedName(strKoreanName);

                listStrStdInstUidSet.add(strStdInstUid);
                wklst.add(sm);
            }
            getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
            rs.close();
            cs.close();
            // add korean name
            for(StudyModel sm: wklst) {
                if(!sm.getModifiedName().isEmpty()) {
                    String name = sm.getPnm();
                    sm.setPnm(sm.getModifiedName() + " (" + name + ")");
                }
            }
            return wklst;
        }
        catch (SQLException e) {
            log.trace("mview history : " + e.getMessage());
            e.printStackTrace();
            close();
            return null;
        }
    }

    // mview study history
    public List<StudyModel> mv_getStudyHistory(String pid)
    {
        // Tries mv_getStudyHistory3, then mv_getStudyHistory1, then falls back to an empty list,
        // so the result is never null.
        List<StudyModel> wklst = mv_getStudyHistory3(pid);
        if(wklst == null)
            wklst = mv_getStudyHistory1(pid);
        if (wklst == null)
            wklst = new ArrayList<>();
        return wklst;

    }
    // get mview series image path
    public List<SeriesImageModel> mv_getSeriesImages(String stdinstuid) {
        // Works like iv_getSeriesImages but reads columns srn, iin and fpath3 into series number,
        // image number and fpath2, and has no interrupt check. A failed reconnect check is only
        // logged.
        try {
            if(conn == null || conn.isClosed()) {
                TimeSpan ts = new TimeSpan();
                ts.beg("DatabaseModel.mv_getSeriesImages() : connect");
                connect();
                ts.end();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
        }
        List<SeriesImageModel> imos = new ArrayList<>();
        try {
            CallableStatement cs = conn.prepareCall("{call mv_getSeriesImages(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, stdinstuid);
            ResultSet rs = cs.executeQuery();
            while(rs.next()) {
                SeriesImageModel imo = new SeriesImageModel();
                imo.setStdinstuid(stdinstuid);
                imo.setSrsinstuid(rs.getString("srsinstuid"));
                imo.setSopinstuid(rs.getString("sopinstuid"));
                imo.setSrsno(rs.getInt("srn"));
                imo.setImgno(rs.getInt("iin"));
                imo.setFpath(rs.getString("fpath"));
                imo.setFpath2(rs.getString("fpath3"));
                imos.add(imo);
            }
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("mview get series images : " + e.getMessage());
            e.printStackTrace();
            close();
        }
        return imos;
    }
    /**
     * Fills the caller's three properties from the first result row instead of returning a value.
     * A failed reconnect check returns before anything is set, and a query error closes the
     * connection and leaves the properties as they were.
     */
    public void mv_getSeriesImagesPath(String stdinstuid, StringProperty fpath3Prop, StringProperty fpath4Prop, IntegerProperty totImgCntProp)
    {
        try {
            if(conn == null || conn.isClosed()) {
                connect();
            }
        } catch (SQLException e1) {
            log.trace("reconnect : " + e1.getMessage());
            e1.printStackTrace();
            return;
        }
        try {
            CallableStatement cs = conn.prepareCall("{call mv_getSeriesImagesPath(?)}");
            cs.setQueryTimeout(this.QUERY_TIMEOUT_SECONDS);
            cs.setString(1, stdinstuid);
            ResultSet rs = cs.executeQuery();
            rs.next();
            fpath3Prop.set(rs.getString("fpath3"));
            fpath4Prop.set(rs.getString("fpath4"));
            totImgCntProp.set(rs.getInt("imgCnt"));
            rs.close();
            cs.close();
        }
        catch (SQLException e) {
            log.trace("get image path : " + e.getMessage());
            e.printStackTrace();
            close();
        }
    }

    /**
     * Tries the v1 login endpoint first. Any false result, including one caused by wrong
     * credentials, repeats the attempt on the legacy /login endpoint, and that second result is
     * returned.
     */
    public Pair<Boolean, String> mv_login_mongoDb(String id, String pw)
    {
        Pair<Boolean, String> result = mv_login_mongoDb_v1(id, pw);
        if(!result.getK())
            return mv_login_mongoDb_legacy(id, pw);
        return result;
    }
    /**
     * Posts the id, the password and a client_info string to the v1 login path. From the reply it
     * builds a UserModel out of sessionId, role, name and group, an optional certificate object of
     * string values, and optional password-expiry data. It then publishes the user and a new
     * ReportArchiver in GlobalVariables. Any exception returns false with a message.
     */
    private Pair<Boolean, String> mv_login_mongoDb_v1(String id, String pw)
    {
        try{
            this.initLoginConnection("v1/oauth/login");
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("id", id);
            jsonReq.addProperty("password", pw);
            // client_info is three comma-separated "Label:value" pairs, holding the local host,
            // MAC address and motherboard serial from NetUtil and EtcUtil.
            String client_info = String.format("LocalHost:%s,MacAddress:%s,MotherboardSerialno:%s"
                                , NetUtil.getlocalHost(), NetUtil.getLocalMacAddress(), EtcUtil.getMotherboardSN());
            jsonReq.addProperty("client_info", client_info);
            log.trace("id: " + id + " / client_info: " + client_info);
            // initLoginConnection may leave loginCon unchanged, so this check fails only when no
            // messenger has been set on this instance.
            if(this.loginCon == null) {
                log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
                return new Pair<>(false, "Connection failure for login");
            }
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(this.loginCon.requestPost(jsonReq));
            log.trace("jsonResp: "+jsonResp);
            if(jsonResp == null) {
                log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
                return new Pair<>(false, "login failure.");
            }
            GlobalVariables gv = GlobalVariables.getInstance();
            // A missing required member makes get() return null, so getAsString throws a
            // NullPointerException. The outer catch turns that into a "Failed to retrieve user
            // information." result.
            String strSessionId = jsonResp.get("sessionId").getAsString();
            String strRole = jsonResp.get("role").getAsString();
            String strName = jsonResp.get("name").getAsString();
            String strGroup = jsonResp.get("group").getAsString();
            Map<String, String> mapDns = new HashMap<>();
            // In v1 the certificate values are stored as sent. The legacy path decrypts them with
            // AES256Util first.
            if(jsonResp.has("certificate")) {
                JsonElement cert = jsonResp.get("certificate");
                if(cert.isJsonObject()) {
                    JsonObject dns = cert.getAsJsonObject();
                    for(String key: dns.keySet())
                        mapDns.put(key, dns.get(key).getAsString());
                }
                log.trace("dns = {}", mapDns);
            }
            // Zero is used when the reply has no expiration member.
            int pw_expiration = jsonResp.has("expiration")? jsonResp.get("expiration").getAsInt(): 0;
            UserModel usr = new UserModel(strSessionId, id, pw, strRole, strName, strGroup, mapDns, pw_expiration);
            // Expiry is computed only when both members are present and expiration is positive.
            // The first 19 characters of modified are parsed as an ISO local date-time, which
            // drops any fraction or zone. With expiration 90 and a modified time 100 days ago, the
            // limit is 10 days in the past, so the password is flagged expired. A parse failure is
            // logged and leaves the date unset.
            if(jsonResp.has("expiration") && jsonResp.has("modified")) {
                int expirationDay = jsonResp.get("expiration").getAsInt();
                usr.set_pw_expiration(expirationDay);
		if (expirationDay > 0)
		{
                    try{
                        String strModified = jsonResp.get("modified").getAsString();
                        DateTimeFormatter format = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                        LocalDateTime date = LocalDateTime.from(format.parse(strModified.substring(0, 19)));
                        LocalDateTime limit = date.plusDays(expirationDay);
                        usr.setExpirationDate(limit);
                        log.trace("user modified : {}, {}", strModified, date);
                        if(limit.isBefore(LocalDateTime.now())) {
                            log.trace("Password expired date : {}", limit);
                            usr.set_pw_expired(true);
                        }
                    }
                    catch(Exception e){
                        log.trace("calc expirationDay failed", e);
                    }
		}
            }
            else
                log.trace("jsonResp has no attribute : 'expiration' or 'modified'");

            // Login state is global. The new user and a ReportArchiver bound to its session id
            // replace any earlier ones, and getContentIconList reads both.
            gv.setLoginUsr(usr);
            gv.setReportArchiver(new ReportArchiver(strSessionId));            
        }
        catch(Exception e){
            log.trace("DatabaseModel.mv_login_mongoDb_v1(): Getting JsonElement failure. : "+e.getMessage());
            e.printStackTrace();
            return new Pair<>(false, "Failed to retrieve user information.");
        }
        return new Pair<>(true, "login succeed");
    }
    // pacs server log-in call
    private Pair<Boolean, String> mv_login_mongoDb_legacy(String id, String pw)
    {
        // Older login: posts only id and password to /login and ignores expiration. Each
        // certificate value is decrypted with AES256Util, keyed by GlobalVariables.getAesIvKey().
        // A value that fails to decrypt is stored as "" instead of ending the login.
        try{
            this.initLoginConnection("/login");
            JsonObject jsonReq = new JsonObject();
            jsonReq.addProperty("id", id);
            jsonReq.addProperty("password", pw);
            log.trace("id: "+id);
            if(this.loginCon == null) {
                log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
                return new Pair<>(false, "Connection failure for login");
            }
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(this.loginCon.requestPost(jsonReq));
            log.trace("jsonResp: "+jsonResp);
            if(jsonResp == null) {
                log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
                return new Pair<>(false, "login failure.");
            }
            GlobalVariables gv = GlobalVariables.getInstance();
            String strSessionId = jsonResp.get("sessionId").getAsString();
            String strRole = jsonResp.get("role").getAsString();
            String strName = jsonResp.get("name").getAsString();
            String strGroup = jsonResp.get("group").getAsString();
            Map<String, String> dns = new HashMap<>();
            if(jsonResp.has("certificate") && jsonResp.get("certificate").isJsonObject()) {
                AES256Util cryptUtil = new AES256Util(GlobalVariables.getInstance().getAesIvKey());
                JsonObject jsonDns = jsonResp.get("certificate").getAsJsonObject();
                for(String key: jsonDns.keySet()) {
                    String dnpw = jsonDns.get(key).getAsString();
                    try{
                        // The decrypt failure is caught per entry, so one bad certificate value
                        // does not discard the others.
                        dnpw = cryptUtil.aesDecode(dnpw);
                    }
                    catch (Exception e){
                        log.trace("fillUsers_retrive password decoding failed.", e);
                        dnpw = "";
                    }
                    dns.put(key, dnpw);
                }
            }
            // The expiration argument is 0, the same value v1 uses when the server sends none.
            UserModel usr = new UserModel(strSessionId, id, pw, strRole, strName, strGroup, dns, 0);

            gv.setLoginUsr(usr);
            gv.setReportArchiver(new ReportArchiver(strSessionId));
        }
        catch(Exception e){
            log.trace("DatabaseModel.mv_login_mongoDb_legacy(): Getting JsonElement failure. : ", e);
            return new Pair<>(false, "Failed to retrieve user information.");
        }
        return new Pair<>(true, "login succeed");
    }
    /**
     * Fetches SSH credentials from the login server, first through the v1 search-ssh path and
     * then, if that returns false, through /ssh. Exceptions from either method are not caught
     * here, so a reply missing a field throws instead of triggering the fallback.
     */
    public boolean login_ssh()
    {
        boolean bResult = login_ssh_v1();
        if(!bResult)
            return login_ssh_legacy();
        return bResult;
    }
    /**
     * Stores the SSH user, password, host and path from the v1 reply in GlobalVariables. A null
     * messenger or a null reply returns false.
     */
    private boolean login_ssh_v1()
    {
        Config cfg = Config.getInstance();
        String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
        this.initPostMessenger(strUrl, "/v1/oauth/search-ssh");
        JsonObject jsonReq = new JsonObject();
        jsonReq.addProperty("ssh_password", "<SSH_PASSWORD>");
        if(this.loginCon == null) {
            log.trace("DatabaseModel.login_ssh_v1(): connection failed.");
            return false;
        }
        // There is no try block here, so a missing sshusr, sshpw, drive_path or mpacs_path member
        // throws a NullPointerException out through login_ssh.
        JsonObject jsonResp = JsonUtil.jse2json_array_or_object(this.loginCon.requestPost(jsonReq));
        if(jsonResp == null) {
            log.trace("DatabaseModel.mv_login_mongoDb(): Retrieve failure.");
            return false;
        }
        String strSshusr = jsonResp.get("sshusr").getAsString();
        String strSshpw = jsonResp.get("sshpw").getAsString();
        // The two path members are joined with no separator, so "/data" and "/pacs" give
        // "/data/pacs".
        String pathSSH = jsonResp.get("drive_path").getAsString() + jsonResp.get("mpacs_path").getAsString();

        GlobalVariables gv = GlobalVariables.getInstance();
        gv.setSshUsr(strSshusr);
        gv.setSshHost(strUrl.substring(strUrl.indexOf(':') + 1));
        gv.setSshPwd(strSshpw);
        gv.setSshPath(pathSSH);
        log.trace("login host2: "+gv.getSshHost());
        log.trace("login usr2: "+gv.getSshUsr());
        log.trace("ssh path = {}", pathSSH);
        return true;
    }
    /**
     * Same request sent to /ssh. This reply has no path members, so the SSH path is set to "".
     */
    private boolean login_ssh_legacy()
    {
        Config cfg = Config.getInstance();
        String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
        this.initPostMessenger(strUrl, "/ssh");
        JsonObject jsonReq = new JsonObject();
        jsonReq.addProperty("ssh_password", "<SSH_PASSWORD>");
        if(this.loginCon == null) {
            log.trace("DatabaseModel.login_ssh_legacy(): connection failed.");
            return false;
        }
        JsonObject jsonResp = JsonUtil.jse2json_array_or_object(this.loginCon.requestPost(jsonReq));
        if(jsonResp == null) {
            log.trace("DatabaseModel.login_ssh_legacy(): Retrieve failure.");
            return false;
        }
        String strSshusr = jsonResp.get("sshusr").getAsString();
        String strSshpw = jsonResp.get("sshpw").getAsString();

        GlobalVariables gv = GlobalVariables.getInstance();
        gv.setSshUsr(strSshusr);
        // Same host derivation as the v1 method: the text after the first colon of the configured
        // URL.
        gv.setSshHost(strUrl.substring(strUrl.indexOf(':') + 1));
        gv.setSshPwd(strSshpw);
        gv.setSshPath("");

        log.trace("login host2: "+gv.getSshHost());
        log.trace("login usr2: "+gv.getSshUsr());
        return true;
    }
    /**
     * Refreshes the flags of every study in wklst in place. listStrStdInstUidSet must hold their
     * UIDs in the same order, because every source answers by index. The steps are: reset the
     * flags, apply per-study bytes from exist-content (or the legacy sources when that gives
     * nothing), apply general report bytes, apply memo file bits, and set MammousN from each
     * study. A source that gives nothing leaves its flags as the reset left them.
     */
    public static void getContentIconList(List<String> listStrStdInstUidSet, List<StudyModel> wklst, String wkl)
    {
        byte[] memoExistByte = null;
        byte[] contextExistByte = null;

        // iViewReport, iViewMemo and iViewAnnotation survive the clear. Every other content type
        // and all report types are dropped and recomputed below.
        for (int i = 0; i < wklst.size(); i++) {
            StudyModel sm = wklst.get(i);
            boolean bIviewReport = sm.getContentTypes().contains(ContentType.iViewReport);
            boolean bIvewmemo = sm.getContentTypes().contains(ContentType.iViewMemo);
            boolean bIvewAnnotation = sm.getContentTypes().contains(ContentType.iViewAnnotation);
            sm.clearContentType();
            sm.clearReportType();
            if(bIviewReport) sm.addContentType(ContentType.iViewReport);
            if(bIvewmemo) sm.addContentType(ContentType.iViewMemo);
            if(bIvewAnnotation) sm.addContentType(ContentType.iViewAnnotation);
        }
        // Bit masks for one exist-content flag byte: legacy report, certified report, uncertified
        // report, annotation, AI result. A byte of 10 (0b01010) adds BusReportCert and Annotation
        // and removes the other three.
        final int REPORT_LEGACY = 0b1;
        final int REPORT_CERT = 0b10;
        final int REPORT_NO_CERT = 0b100;
        final int ANNOTATION = 0b1000;
        final int AI_RESULT = 0b10000;
        // contextList
        String sessionID = "";
        // Without a logged-in user, the session id sent to the server is "".
        if(GlobalVariables.getInstance().getLoginUsr() != null)
            sessionID = GlobalVariables.getInstance().getLoginUsr().getSessionId();
        contextExistByte = checkContextExist(sessionID, listStrStdInstUidSet, wkl);
        // A null or empty result switches to getContentIconList_legacy instead. That covers no
        // UIDs, a URL without an http or https scheme, no reply, and an _id that is missing or not
        // Base64.
        if(contextExistByte != null && contextExistByte.length > 0) {
            // One byte per study is expected. The assert runs only when assertions are enabled
            // with -ea.
            assert contextExistByte.length == wklst.size();
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                // When the array is shorter than the list but this test passes,
                // contextExistByte[i] throws ArrayIndexOutOfBoundsException, and the catch clears
                // all five flags for that study.
                if(contextExistByte.length <= i / 8) {
                    sm.removeContentType(ContentType.Annotation);
                }
                else {
                    try {
                        int val = contextExistByte[i];
                        //legacy Report
                        if ((val&REPORT_LEGACY) != 0)
                            sm.addReportType(ReportType.BusReport);
                        else
                            sm.removeReportType(ReportType.BusReport);
                        //CERT
                        if ((val&REPORT_CERT) != 0)
                            sm.addReportType(ReportType.BusReportCert);
                        else
                            sm.removeReportType(ReportType.BusReportCert);
                        //NO_CERT
                        if ((val&REPORT_NO_CERT) != 0)
                            sm.addReportType(ReportType.BusReportNoCert);
                        else
                            sm.removeReportType(ReportType.BusReportNoCert);
                        //ANNOTATION
                        if ((val&ANNOTATION) != 0)
                            sm.addContentType(ContentType.Annotation);
                        else
                            sm.removeContentType(ContentType.Annotation);
                        //Ai result
                        if ((val&AI_RESULT) != 0)
                            sm.addContentType(ContentType.BUSAIResult);
                        else
                            sm.removeContentType(ContentType.BUSAIResult);
                    } catch (Exception ex) {
                        log.trace("check annotation exist : " + ex.getMessage());
                        ex.printStackTrace();
                        sm.removeReportType(ReportType.BusReport);
                        sm.removeReportType(ReportType.BusReportCert);
                        sm.removeReportType(ReportType.BusReportNoCert);
                        sm.removeContentType(ContentType.Annotation);
                        sm.removeContentType(ContentType.BUSAIResult);
                    }
                }
            }
        }
        else
            getContentIconList_legacy(listStrStdInstUidSet, wklst, wkl);
        //general report
        log.trace("get general reportExistData");
        // General report flags come Base64-encoded from ReportArchiver.checkExistGeneralReport_v1.
        // They are fetched only when an archiver is set and ServerChecker reports the login server
        // alive; otherwise ReportNoCert and ReportCert stay cleared.
        byte[] reportExistData = null;
        GlobalVariables gv = GlobalVariables.getInstance();
        ReportArchiver reportArchiver = gv.getReportArchiver();
        if (reportArchiver != null) {
            if (ServerChecker.isLoginServerAlive.get()) {
                String reportIconBase64 = reportArchiver.checkExistGeneralReport_v1(listStrStdInstUidSet);
                if (reportIconBase64 != null) {
                    reportExistData = Base64.getDecoder().decode(reportIconBase64);
                } else
                    log.warn("checkExistReport (general) null");
            } else
                log.warn("checkExistReport (general) check alive failed");
        }
        if (reportExistData != null && reportExistData.length > 0) {
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                // Bit 0 of the study's byte sets ReportNoCert and bit 1 sets ReportCert, so a
                // value of 3 adds both. A missing byte for index i throws, and the catch removes
                // both.
                try {
                    // one flag byte per study
                    int val = reportExistData[i];
                    //NO_CERT
                    if ((val&1) == 1)
                        sm.addReportType(ReportType.ReportNoCert);
                    else
                        sm.removeReportType(ReportType.ReportNoCert);
                    //CERT
                    if ((val&2) == 2)
                        sm.addReportType(ReportType.ReportCert);
                    else
                        sm.removeReportType(ReportType.ReportCert);
                } catch (Exception ex) {
                    log.trace("check report exist : ", ex);
                    sm.removeReportType(ReportType.ReportNoCert);
                    sm.removeReportType(ReportType.ReportCert);
                }
            }
        }
        // Memo bits come from local files, eight studies per byte, least significant bit first.
        // Study i is bit i%8 of byte i/8, so study 10 reads bit 2 of byte 1.
        memoExistByte = checkMemoExist(listStrStdInstUidSet, wkl);
        if(memoExistByte != null && memoExistByte.length > 0) {
            assert memoExistByte.length <= (wklst.size()+7)/8;
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                // BitSet.toByteArray drops trailing zero bytes, so the array can be shorter than
                // (size+7)/8 when the last studies have no memo. Studies past its end have Memo
                // removed.
                if(memoExistByte.length <= i / 8) {
                    sm.removeContentType(ContentType.Memo);
                }
                else {
                    try {
                        if((memoExistByte[i/8] & (1 << (i%8))) != 0) {
                            sm.addContentType(ContentType.Memo);
                        } else {
                            sm.removeContentType(ContentType.Memo);
                        }
                    } catch (Exception ex) {
                        log.trace("check memo exist : " + ex.getMessage());
                        ex.printStackTrace();
                        sm.removeContentType(ContentType.Memo);
                    }
                }
            }
        }
        // MammousN is decided by StudyModel.isMammousN, not by any server or file, and any
        // exception from it removes the flag.
        for (int i = 0; i < wklst.size(); i++) {
            StudyModel sm = wklst.get(i);
            try {
                if(sm.isMammousN()){
                    sm.addContentType(ContentType.MammousN);
                } else {
                    sm.removeContentType(ContentType.MammousN);
                }
            } catch (Exception ex) {
                log.trace("check MAMMOUS-N exist : "+ ex.getMessage());
                ex.printStackTrace();
                sm.removeContentType(ContentType.MammousN);
            }
        }
    }
    /**
     * Older flag sources, used when exist-content gives nothing: a bit-packed report bitmap from
     * checkExistReport, per-study bytes from checkExistReport_v1, then annotation files on disk.
     * Each server source is skipped when no archiver is set or the login server is marked down.
     */
    private static void getContentIconList_legacy(List<String> listStrStdInstUidSet, List<StudyModel> wklst, String wkl)
    {
        byte[] reportExistByte = null;
        byte[] annotationExistByte = null;

        GlobalVariables gv = GlobalVariables.getInstance();
        ReportArchiver reportArchiver = gv.getReportArchiver();
        if(reportArchiver != null) {
            if(ServerChecker.isLoginServerAlive.get()) {
                String reportIconBase64 = reportArchiver.checkExistReport(listStrStdInstUidSet);
                if(reportIconBase64 != null)
                    reportExistByte = Base64.getDecoder().decode(reportIconBase64);
                else
                    log.warn("checkExist2 null");
            }
            else
                log.warn("checkExist2 check alive failed");
        }
        if(reportExistByte != null && reportExistByte.length > 0) {
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                try {
                    // Study i reads bit i%8 of byte i/8, so a first byte of 0b00000101 marks
                    // studies 0 and 2 with BusReport.
                    int val = (reportExistByte[i / 8] >> (i % 8)) & 1;
                    if(val == 1) {
                        sm.addReportType(ReportType.BusReport);
                    } else {
                        sm.removeReportType(ReportType.BusReport);
                    }
                } catch (Exception ex) {
                    log.trace("check report exist : " + ex.getMessage());
                    ex.printStackTrace();
                    sm.removeReportType(ReportType.BusReport);
                }
            }
        }
        // add general report
        log.trace("get reportExistData");
        byte[] reportExistData = null;
        GlobalVariables gv1 = GlobalVariables.getInstance();
        ReportArchiver reportArchiver1 = gv1.getReportArchiver();
        if (reportArchiver1 != null) {
            if (ServerChecker.isLoginServerAlive.get()) {
                String reportIconBase64 = reportArchiver1.checkExistReport_v1(listStrStdInstUidSet);
                if (reportIconBase64 != null) {
                    reportExistData = Base64.getDecoder().decode(reportIconBase64);
                } else
                    log.warn("checkExistReport null");
            } else
                log.warn("checkExistReport check alive failed");
        }
        // Here bit 0 maps to BusReportNoCert and bit 1 to BusReportCert, whereas the
        // general-report block in getContentIconList sets ReportNoCert and ReportCert.
        if (reportExistData != null && reportExistData.length > 0) {
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                try {
                    // one flag byte per study
                    int val = reportExistData[i];
                    //NO_CERT
                    if ((val&1) == 1)
                        sm.addReportType(ReportType.BusReportNoCert);
                    else
                        sm.removeReportType(ReportType.BusReportNoCert);
                    //CERT
                    if ((val&2) == 2)
                        sm.addReportType(ReportType.BusReportCert);
                    else
                        sm.removeReportType(ReportType.BusReportCert);
                } catch (Exception ex) {
                    log.trace("check report exist : " + ex.getMessage());
                    ex.printStackTrace();
                    sm.removeReportType(ReportType.BusReportNoCert);
                    sm.removeReportType(ReportType.BusReportCert);
                }
            }
        }
        // Annotation bits use the same packing as memos. A study counts as annotated when either
        // the list-tagged file or the untagged legacy file exists.
        annotationExistByte = checkAnnotationExist(listStrStdInstUidSet, wkl);
        if(annotationExistByte != null && annotationExistByte.length > 0) {
            assert annotationExistByte.length <= (wklst.size()+7)/8;
            for (int i = 0; i < wklst.size(); i++) {
                StudyModel sm = wklst.get(i);
                if(annotationExistByte.length <= i / 8) {
                    sm.removeContentType(ContentType.Annotation);
                }
                else {
                    try {
                        if((annotationExistByte[i/8] & (1 << (i%8))) != 0) {
                            sm.addContentType(ContentType.Annotation);
                        } else {
                            sm.removeContentType(ContentType.Annotation);
                        }
                    } catch (Exception ex) {
                        log.trace("check annotation exist : " + ex.getMessage());
                        ex.printStackTrace();
                        sm.removeContentType(ContentType.Annotation);
                    }
                }
            }
        }
    }
    // study name translation
    private boolean translateName(List<String> listSyllable, Map<String, String> trMap)
    {
        // Posts all parts, joined with commas, to the /translate path on an HttpPostMessenger
        // whatever the URL scheme. It fills trMap from the reply's data array of english and
        // korean members, and a repeated english key keeps the last value. Returns false for an
        // empty list or a null reply; a reply without data throws, uncaught here.
        Config cfg = Config.getInstance();
        String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
        IPostMessenger _iPostTranslate = new HttpPostMessenger(strUrl, "/translate");
        _iPostTranslate.setTimeout(3000, 3000);
        if(listSyllable != null && !listSyllable.isEmpty()) {
            JsonObject jsonReq = new JsonObject();
            String strSyllable = "";
            String strSpliter = ",";
            // ["A", "B", "C"] becomes "A,B,C", and the separator itself is sent as ArraySpliter.
            strSyllable = listSyllable.get(0);
            for(int i = 1; i < listSyllable.size(); i++) {
                String syllable = listSyllable.get(i);
                strSyllable += strSpliter + syllable;
            }
            jsonReq.addProperty("SyllableArray", strSyllable);
            jsonReq.addProperty("ArraySpliter", strSpliter);
            log.trace("_iPostReport: "+_iPostTranslate.getUrl());
            JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostTranslate.requestPost(jsonReq));
            if(jsonResp == null) {
                return false;
            } else {
                // The data array must contain objects with string members english and korean. Any
                // other shape throws out of this method.
                JsonArray array = jsonResp.get("data").getAsJsonArray();
                for(JsonElement element: array) {
                    JsonObject obj = element.getAsJsonObject();
                    String key = obj.get("english").getAsString();
                    String value = obj.get("korean").getAsString();
                    trMap.put(key, value);
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A name whose every space-separated part has a translation becomes the translations joined
     * with no spaces: "A B" with A→x and B→y gives "xy". Any other study gets "". Both kinds are
     * sent to updateKoreanName, so untranslated studies get dummy1 set to "" and are collected
     * again on the next query.
     */
    private void changeStudylistName(List<StudyModel> emptyKoreanList, Map<String, String> trMap)
    {
        int update_count = 0;
        List<String> stdinstuids = new ArrayList<>();
        List<String> newnames = new ArrayList<>();
        for(StudyModel sm: emptyKoreanList) {
            String name = sm.getPnm();
            if(name == null)
                continue;
            String[] syllable = name.split(" ");
            int containCount = 0;
            if(syllable.length >= 2) {
                for(int j = 0; j < syllable.length; j++) {
                    if(trMap.containsKey(syllable[j])) {
                        containCount++;
                    }
                }
            }
            if(syllable.length == containCount) {
                String newname = "";
                for(int j = 0; j < syllable.length; j++) {
                    newname += trMap.get(syllable[j]);
                }
                // apply newName to the db
                stdinstuids.add(sm.getStdinstuid());
                newnames.add(newname);
                update_count++;
            }
            else {
                stdinstuids.add(sm.getStdinstuid());
                newnames.add("");
            }
        }
        // One call covers translated and untranslated studies alike; update_count counts only the
        // translated ones.
        updateKoreanName(stdinstuids, newnames);
        log.trace("changeStudylistName: "+update_count);
    }

    /**
     * Writes dummy1 for each UID in one JDBC batch, pairing stdinstuids and newnames by index, so
     * both lists must be the same length. The table is qualified with the connection's current
     * catalog from getCatalog. An SQLException only prints a stack trace.
     */
    private void updateKoreanName(List<String> stdinstuids, List<String> newnames)
    {
        try {
            String databaseName = conn.getCatalog();
            final String query = "UPDATE [" + databaseName + "].[dbo].[Studies] SET dummy1 = ? WHERE stdinstuid = ?";
            PreparedStatement stmt = conn.prepareStatement(query);
            for(int i = 0; i < stdinstuids.size(); i++) {
                stmt.setString(1, newnames.get(i));
                stmt.setString(2, stdinstuids.get(i));
                stmt.addBatch();
            }
            stmt.executeBatch();
            stmt.close();
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers every part of every multi-word name into one translation request, keeping
     * duplicates. The map is applied only when translation succeeds, and nothing is sent when
     * there are no parts.
     */
    private void updateKoreanNameFromDb(List<StudyModel> emptyKoreanList)
    {
        List<String> listSyllable = new ArrayList<>();
        Map<String, String> trMap = new HashMap<>();
        for(StudyModel sm: emptyKoreanList) {
            String pnm = sm.getPnm();
            if(pnm != null) {
                String[] syllable = pnm.split(" ");
                if(syllable.length >= 2) {
                    for(int i = 0; i < syllable.length; i++) {
                        listSyllable.add(syllable[i]);
                    }
                }
            }
        }
        if(listSyllable.size() == 0)
            return;
        if(translateName(listSyllable, trMap)) {
            changeStudylistName(emptyKoreanList, trMap);
        }
    }
    // asks the report server for the content flags of each study (one byte per study)
    protected static byte[] checkContextExist(String sessionID, List<String> listStrStdInstUid, String wkl)
    {
        // Returns null for a null or empty UID list, a URL that starts with neither "http:" nor
        // "https:" (compared case-sensitively here), a null reply, or an _id that is missing or
        // not Base64. The wkl argument is not sent. The config read supplies a built-in default
        // URL when the key is absent.
        if(listStrStdInstUid == null || listStrStdInstUid.isEmpty())
            return null;
        String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"));
        IPostMessenger _iPostReport = null;
        if(strUrl.startsWith("http:"))
            _iPostReport = new HttpPostMessenger(strUrl, "/exist-content");
        else if(strUrl.startsWith("https:"))
            _iPostReport = new HttpsPostMessenger(strUrl, "/exist-content");
        else
        {
            log.trace("saveAms failed. Login_Report server url is neither http nor https");
            return null;
        }
        JsonObject jsonReq = new JsonObject();
        //set json request
        //Check if it's necessary to replace ':' and ','
        String strStdInstUidSet = "";
        String strSpliter = ",";
        // UIDs are joined with "," in list order, so two UIDs u1 and u2 are sent as "u1,u2".
        strStdInstUidSet = listStrStdInstUid.get(0);
        for(int i = 1; i < listStrStdInstUid.size(); i++)
        {
            String strStdInstUid = listStrStdInstUid.get(i);
            strStdInstUidSet += strSpliter + strStdInstUid;
        }
        jsonReq.addProperty("sessionId", sessionID);
        jsonReq.addProperty("StudyInstanceUID", strStdInstUidSet);
        jsonReq.addProperty("ArraySpliter", strSpliter);
        log.trace("_iPostReport: "+_iPostReport.getUrl());
        JsonObject jsonResp = JsonUtil.jse2json_array_or_object(_iPostReport.requestPost(jsonReq));
        if(jsonResp == null)
            return null;
        JsonElement jeIdSet = jsonResp.get("_id");
        String strIdSet = "";
        try
        {
            strIdSet = jeIdSet.getAsString();
            // The _id member carries the flag bytes Base64-encoded. Both getAsString on a null
            // member and a Base64 decoding error land in the catch and give null.
            return Base64.getDecoder().decode(strIdSet);
        }
        catch(Exception e)
        {
            System.err.println("ReportArchiver.checkExist(): jeIdSet.getAsString() failed.");
            return null;
        }
    }
    /**
     * Bit n of the result is set when MEMO_<uid>_<wkl>.txt exists in the memo folder under the
     * configured cache directory, so the IVIEW and MVIEW lists keep separate memos. Paths are
     * joined with backslashes. An empty list gives null, and a list with no memo files gives an
     * empty array, which getContentIconList treats like null.
     */
    protected static byte[] checkMemoExist(List<String> listStrStdInstUid, String wkl)
    {
        if(listStrStdInstUid.size() == 0)
            return null;
        BitSet result = new BitSet();
        String smemodir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\memo";
        for(int n = 0; n < listStrStdInstUid.size(); n++) {
            String stdInstUid = listStrStdInstUid.get(n);
            File f = new File(smemodir + "\\MEMO_" + stdInstUid + "_" + wkl + ".txt");
            // Bit n corresponds to index n of the UID list, so the bits follow worklist order.
            result.set(n, f.exists());
        }
        return result.toByteArray();
    }

    /**
     * Same bit layout as checkMemoExist, built from AM_<uid>_<wkl>.xml in the ams folder. When
     * that file is missing, it checks the untagged AM_<uid>.xml.
     */
    protected static byte[] checkAnnotationExist(List<String> listStrStdInstUid, String wkl)
    {
        if(listStrStdInstUid.size() == 0)
            return null;
        BitSet result = new BitSet();
        String smemodir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + "\\ams";
        for(int n = 0; n < listStrStdInstUid.size(); n++) {
            String stdInstUid = listStrStdInstUid.get(n);
            File f = new File(smemodir + "\\AM_" + stdInstUid +"_"+wkl+ ".xml");
            boolean bExist = f.exists();
            if (!bExist)
            {
                File fLegacy = new File(smemodir + "\\AM_" + stdInstUid + ".xml");
                bExist = fLegacy.exists();
            }
            result.set(n, bExist);
        }
        return result.toByteArray();
    }
    // column check
    protected static boolean hasColumn(ResultSet rs, String columnName)
    {
        // Exact, case-sensitive match against getColumnName of each result column. An SQLException
        // while reading metadata is logged and gives false.
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            for(int x = 1; x <= columns; x++) {
                if(columnName.equals(rsmd.getColumnName(x))) {
                    return true;
                }
            }
            return false;
        }
        catch(SQLException e) {
            e.printStackTrace();
            log.trace("hasColumn exception : ", e);
        }
        return false;
    }
    // check db Alive
    public static Pair<Boolean, String> checMSSQLDBAlive()
    {
        // Builds a temporary DatabaseModel from the configured connect string, user and password,
        // falling back to built-in defaults for missing keys. It reports whether connect()
        // produced an open connection, then closes it. A failed attempt can block for up to the
        // 7-second login timeout, and the failure message includes the connect string but not the
        // password.
        String dbcon =  Config.getInstance().getString("mView/mviewserver/db/connect", "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
        String dbusr =  Config.getInstance().getString("mView/mviewserver/db/user", "sa");
        String dbpwd =  Config.getInstance().getString("mView/mviewserver/db/password", "<DB_PASSWORD>");

        // "MVIEW" is only the label that connect() prints when a connection is already open.
        DatabaseModel dbmo = new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
        dbmo.connect();
        boolean bAlive = dbmo.isConnected();
        dbmo.close();
        if(bAlive) {
            return new Pair<>(true, "");
        }
        else
            return new Pair<>(false, "Connect to MSSQLDB failed. connect string is "+dbcon);
    }
}
