/*
 * Rebuilds per-token lifetimes from session log records, taken either from the
 * syskeeper_eam_session table for one calendar day or from a comma-separated log file. Both
 * readers fold records the same way: each record's sid selects or creates a TokenLife in an
 * untyped ArrayList, the first user id seen for it sticks, creating actions set the created time
 * and service, and ending actions set the destroyed time and service. The optional ssoid argument
 * is split by parse into a set of user ids that filters the records; null or empty means no
 * filter.
 */
package com.renmeno.sso.server;

import com.renmeno.eam.Logger;
import com.renmeno.eam.ReverseFileReader;
import com.renmeno.sso.common.Common;
import com.renmeno.sso.configuration.SSOServerConf;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LogAnalyzer {

    /**
     * Returns TokenLife entries for the day containing curr, in the default time zone; growth
     * stops only once the list exceeds max, so up to max+1 entries come back.
     */
    public static ArrayList parseRemoteSess( Connection con, String ssoid, int max, long curr )
        throws SQLException
    {
        ArrayList list = new ArrayList();
        Set ssoids = parse( ssoid );
        // The null check on con runs after parse and throws a NullPointerException carrying
        // formatted message 1200019.
        if ( con == null ) throw new NullPointerException( Common.format( 1200019, null ) );
        try {
            String sql = "SELECT f_sid,f_oper,f_time,f_service,f_id FROM syskeeper_eam_session " +
                    "WHERE f_time >= ? and f_time <= ? and " + "( f_oper=? or f_oper=?) " + "ORDER BY f_time desc";
            PreparedStatement stmt = con.prepareStatement( sql );
            try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis( curr );
            // Truncating to local midnight: curr at 14:30:15.250 gives from at 00:00:00.000 of
            // that day, and to becomes 23:59:59.999.
            c.set( Calendar.HOUR_OF_DAY, 0 );
            c.set( Calendar.MINUTE, 0 );
            c.set( Calendar.SECOND, 0 );
            c.set( Calendar.MILLISECOND, 0 );
            long from = c.getTimeInMillis();
            // last millisecond of the same day
            long to = from + 86400000L - 1;
            stmt.setTimestamp( 1, new Timestamp( from ) );
            stmt.setTimestamp( 2, new Timestamp( to ) );
            // The server's registrations and deletions, as it logs them (Logger.LOGIN, Logger.LOGOUT).
            stmt.setByte( 3, Logger.LOGIN );
            stmt.setByte( 4, Logger.LOGOUT );
            // Rows arrive newest first, so when a sid has several matching rows, later iterations
            // overwrite created or destroyed with older times and the oldest values read are the
            // ones kept.
            ResultSet rs = stmt.executeQuery();
            try {
            while ( rs.next() ) {
                String sid = rs.getString( 1 );
                int action = rs.getInt( 2 );
                long time = rs.getTimestamp( 3 ).getTime();
                String service = rs.getString( 4 );
                String id = rs.getString( 5 );
                if ( ssoids != null && !ssoids.contains( id ) ) continue;
                // indexOf relies on TokenLife's equals to find an earlier entry; the fresh object
                // only serves as a probe when a match exists, and the linear search makes each row
                // cost time proportional to the list size.
                TokenLife tl = new TokenLife( sid );
                int idx = list.indexOf( tl );
                if ( idx < 0 ) list.add( tl );
                else tl = (TokenLife) list.get( idx );
                // userid is set once, from the first row read for that token.
                if ( tl.userid == null ) tl.userid = id;
                if ( Logger.REGIST == action
                        || Logger.LOGIN == action ) {
                    tl.created = time;
                    tl.serviceWhenCreated = service;
                } else if ( Logger.DELETE == action
                        || Logger.LOGOUT == action ) {
                    tl.destroyed = time;
                    tl.serviceWhenDestroyed = service;
                }
                // The check follows the add, so with max 10 the loop ends as soon as an eleventh
                // distinct token appears.
                if ( list.size() > max ) break;
            }
            } finally {
                rs.close();
            }
            return list;
            } finally {
                stmt.close();
            }
        }
        catch ( SQLException ex ) {
            // The new SQLException keeps only the message; SQLState, vendor code and the original
            // cause are dropped.
            throw new SQLException( ex.getMessage() );
        }
    }

    /**
     * Builds a sorted TreeSet of ids; StringTokenizer skips empty tokens, so "a,,b" gives {a, b},
     * but spaces are kept, so "a, b" gives "a" and " b".
     */
    private static Set parse( String ssoid ) {
        if ( ssoid == null || ssoid.length() == 0 ) return null;
        Set hash = new TreeSet();
        StringTokenizer st = new StringTokenizer( ssoid, "," );
        while ( st.hasMoreTokens() ) hash.add( st.nextToken() );
        return hash;
    }

    /**
     * Returns an empty list when the file does not exist; otherwise folds lines in the order
     * ReverseFileReader returns them, with the same max+1 limit as parseRemoteSess.
     */
    public static ArrayList parseFileSess( File file, String ssoid, int max )
        throws IOException
    {
        ArrayList list = new ArrayList();
        Set ssoids = parse( ssoid );
        if ( file.exists() ) {
            try {
                ReverseFileReader br = new ReverseFileReader( file );
                try {
                String line = null;
                while ( ( line = br.readLine() ) != null ) {
                    StringTokenizer st = new StringTokenizer( line, "," );
                    // Lines with fewer than eight fields are skipped; field 1 is the sid, 3 the
                    // action byte, 4 the timestamp, 5 the service, 6 the user id, and fields 2, 7
                    // and 8 are read and ignored.
                    if ( st.countTokens() < 8 ) continue;
                    String sid = st.nextToken();
                    st.nextToken();
                    // A non-numeric action or a timestamp not in yyyy-mm-dd hh:mm:ss[.f] form
                    // throws an unchecked exception that is not caught here; the finally block
                    // still closes the reader.
                    byte action = Byte.parseByte( st.nextToken() );
                    long time = Timestamp.valueOf( st.nextToken() ).getTime();
                    String service = st.nextToken();
                    String id = st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    if ( ssoids != null && !ssoids.contains( id ) ) continue;
                    TokenLife tl = new TokenLife( sid );
                    int idx = list.indexOf( tl );
                    if ( idx < 0 ) list.add( tl );
                    else tl = (TokenLife) list.get( idx );
                    if ( tl.userid == null ) tl.userid = id;
                    // Codes 7 and 1 count as creation, 9 and 2 as ending; any other code only
                    // registers the token and its user id.
                    if ( 7 == action
                            || 1 == action ) {
                        tl.created = time;
                        tl.serviceWhenCreated = service;
                    } else if ( 9 == action
                            || 2 == action ) {
                        tl.destroyed = time;
                        tl.serviceWhenDestroyed = service;
                    }
                    if ( list.size() > max ) break;
                }
                } finally {
                    br.close();
                }
            }
            catch ( IOException ex ) {
                // I/O failures are logged under code 2300055 and rethrown as a new IOException
                // carrying only the message.
                ServerCommon.ssoSystemLogger.error( SSOServerConf.getThisHost(), 2300055,
                        Common.format( 2300055, null ) );
                throw new IOException( ex.getMessage() );
            }
        }
        return list;
    }
}
