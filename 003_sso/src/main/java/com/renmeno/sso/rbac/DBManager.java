package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.ColMap;
import com.renmeno.sso.rbac.object.TblMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Wraps a single connection with at most one open statement and result set at a time; methods
 * report failure through numeric codes or default values rather than exceptions.
 */
public class DBManager {
	public Connection	conn		= null;
	public PreparedStatement	pstmt		= null;
	public ResultSet	rs			= null;
	public String		sQuery		= null;
	ArrayList			pstmtQueryValues = null;
	public boolean		bLogFlag	= false;
	public Hashtable	hashTblMap		= null;

	/**
	 * <pre>
	 *    DBManager dbConnect(String url, String id, String passwd, String DbDriverClass, boolean bLogFlag)
	 *    Loads the jdbc driver and connects to the database.
	 *    URL, ID, Passwd, DbDriverClass must not be empty.
	 * </pre>
	 * @return DBManager Object, or null on failure.
	 */
	public static DBManager dbConnect(
		String url, 
		String id, 
		String passwd, 
		String DbDriverClass,
		boolean bLogFlag) { 
		// All four connection values must be non-empty; any failure here, in driver loading or in
		// connecting yields null, never a half-built manager.
		if( url == null || url.length() == 0 ||
		    id  == null || id.length() == 0 ||
		    passwd == null || passwd.length() == 0 ||
		    DbDriverClass == null || DbDriverClass.length() == 0 ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] invalid parameter!" );
			return null;
		}
		try {
			Class.forName ( DbDriverClass ) ; 
		} catch( Exception e) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] driver loading error! : [" + e.toString() + "]" );
			return null; 
		}

		DBManager dbMan = new DBManager();
		try {
			dbMan.conn = DriverManager.getConnection ( url, id, passwd );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] connection error! : [" + e.toString() + "]" );
			return null;
		}
		// The flag is stored only on success, so messages above depend on the argument alone.
		dbMan.bLogFlag = bLogFlag;
		return dbMan;
	}

	/**
	 * <pre>
	 * 	  Close database.
	 * </pre>
	 * @return return code. if return code is zero, successfully closed.
	 */
	public int dbClose()  {
		try {
			try {
				if( rs != null ) { rs.close(); rs = null; }
				if( pstmt  != null ) { pstmt.close();  pstmt= null;}
				// Pending work is committed before closing. An exception at any step returns 5101,
				// but the connection is still closed.
				if( conn   != null && !conn.getAutoCommit() ) conn.commit();
			} finally {
				if( conn   != null ) { conn.close(); conn = null; }
			}
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] db connection close error! : [" + e.toString() + "]" );
			return 5101;
		}
		return 0;
	}

	/**
	 * <pre>
	 *    Set query.
	 *    Closes the previous statement and resultset and saves the query string.
	 * </pre>
	 * @param query represents query string to be set.
	 * @return return code. if return code is zero, successfully set query.
	 */
		
	public int setQuery( String query ) {
		if( conn == null ) return 5200;																																														
		try {
			// Opening a new statement closes the previous statement and result set, so earlier
			// results are lost.
			if( pstmt != null ) { pstmt.close(); pstmt = null; }
			if( rs    != null ) { rs.close(); rs = null; }

			pstmt  = conn.prepareStatement( query );	
			sQuery = query;
			int nIndex = 0;
			// One log slot per '?' found after position 0, plus one: "a=? AND b=?" gives three
			// slots.
			pstmtQueryValues = new ArrayList();	
			while( nIndex != -1 ) {
				nIndex = query.indexOf('?', nIndex+1 );	
				pstmtQueryValues.add("");
			}	
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setQuery() error! : [" + e.toString() + "]" );
			return 5201;
		} 
		return 0;
	}

	/**
	 * <pre>
	 *    Get entry count of result set that query return.
	 *    Query is not needed. it will be automatically made. 
	 * </pre>
	 * @param sFrom represents from string of query string.
	 * @param sWhere represents where string of query string.
	 * @return row count of table if success, -1 if fail or execption.
	 */
	public int selectCount( String sFrom, String sWhere )  {
		// Returns -1 on any failure; a real count is never negative, so -1 is unambiguous.
		if( this.conn == null ) return -1;
		if( sFrom == null) return -1;
		if( sFrom.length() == 0 ) return -1;

		/** make query **/
		String sTmpQuery = "SELECT COUNT(1) FROM " + sFrom;
		if( sWhere != null ) {
			if( sWhere.length() != 0 ) {
				sTmpQuery = sTmpQuery + " WHERE " + sWhere;
			}
		}

		int nRet = 0;
		nRet = setQuery( sTmpQuery );
		if( nRet != 0 ) return -1;

		nRet = exeQuery();
		if( nRet != 0 ) return -1;

		nRet = rsNext();
		if( nRet != 0 ) return -1;

		// The count is the first column of the only row.
		nRet = getInt( 1 );
		
		return nRet;
	}


	/**
	 * <pre>
	 *    Execute update of pstmt.
	 * </pre>
	 * @return return code. if return code is zero, successfully executed.
	 */
	public int exeUpdate() {
		if( pstmt == null ) return 5200;
		try {
			// Inside the try, so an exception while building the log text also returns 5201.
			printQuery();
			pstmt.executeUpdate();
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] exeUpdate() error! : [" + e.toString() + "]" );
			return 5201;
		} 
		return 0;
	}

	/**
	 * <pre>
	 *    Set parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param sValue is string parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtString( int nIndex, String sValue ) {
		if( pstmt == null ) return 5210;
		try {
			pstmt.setString( nIndex, sValue );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtString() error! : [" + e.toString() + "]" );
			return 5211;
		}
		// Parameter indexes are 1-based; log slots are 0-based. The slot is recorded only after a
		// successful bind.
		pstmtQueryValues.set( nIndex - 1, "'"+ sValue + "'" );
		return 0;
	}

	/**
	 * <pre>
	 *    Set parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param nValue is int parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtInt( int nIndex, int nValue ) {
		if( pstmt == null ) return 5220;
		try {
			pstmt.setInt( nIndex, nValue );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtInt() error! : [" + e.toString() + "]" );
			return 5221;
		}
		pstmtQueryValues.set( nIndex - 1, new Integer(nValue).toString() );
		return 0;
	}

	/**
	 * <pre>
	 *    Set parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param bValue is boolean parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtBoolean( int nIndex, boolean bValue ) {
		if( pstmt == null ) return 5230;
		String sBoolean;
		try {
			// Booleans are stored as "T"/"F" strings; getBoolean reads them back the same way.
			if( bValue == true ) sBoolean = "T";
			else                 sBoolean = "F";
			pstmt.setString( nIndex, sBoolean );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtBoolean() error! : [" + e.toString() + "]" );
			return 5231;
		}
		pstmtQueryValues.set( nIndex -1, "'" + sBoolean + "'" );
		return 0;
	}

	/**
	 * <pre>
	 *    Set parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param fValue is float parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtFloat( int nIndex, float fValue ) {
		if( pstmt == null ) return 5240;
		try {
			pstmt.setFloat( nIndex, fValue );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtFloat() error! : [" + e.toString() + "]" );
			return 5241;
		}
		pstmtQueryValues.set( nIndex - 1, new Float(fValue).toString() );
		return 0;
	}

	/**
	 * <pre>
	 *    Set parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param bValue is byte parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtBytes( int nIndex, byte[] bValue ) {
		if( pstmt == null ) return 5250;
		try {
			pstmt.setBytes( nIndex, bValue );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtBytes() error! : [" + e.toString() + "]" );
			return 5251;
		}
		if( bValue != null ) {
			pstmtQueryValues.set( nIndex - 1, "[Bytes:size = " + bValue.length + "]" );
		} else {
			pstmtQueryValues.set( nIndex - 1, "[Bytes:null]" );
		}
		return 0;
	}

	/**
	 * <pre>
	 *    Set file parameter value of pstmt.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param sFilePath is file path of parameter value.
	 * @return return code. if return code is zero, try pstmt.executeUpdate().
	 */
	public int setPstmtFile( int nIndex, String sFilePath ) {
		if( pstmt == null ) return 5260;
		byte[] bData = null;
		int fileSize = 0;
		try {
			File dataFile = new File( sFilePath );
			if( dataFile == null || dataFile.exists() == false ) {
				if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtFile() : file is not exist." );
				return 5265;
			}

			/** read file. **/
			FileInputStream fInStream = new FileInputStream( dataFile );
			// The buffer is sized from available() and filled by a single read call.
			fileSize                  = fInStream.available();
			bData                     = new byte[ fileSize ];
			fileSize                  = fInStream.read( bData );
			fInStream.close();

			/** set data. **/
			pstmt.setBytes( nIndex, bData );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] setPstmtFile() error! : [" + e.toString() + "]" );
			return 5261;
		}
		pstmtQueryValues.set( nIndex - 1, "[File:" + sFilePath + "]" );
		return 0;
	}

	/**
	 * <pre>
	 *    Print last query.
	 * </pre>
	 * @return nothing.
	 */
	public void printQuery() {
		// Rebuilds the query for the log by putting slot i in place of the i-th '?'. The text is
		// built even when logging is off.
		String sTemp = "";
		int nIndex1 = 0;
		int nIndex2 = 0;
		for( int i = 0; ; i++ ) {
			nIndex2 = sQuery.indexOf('?', nIndex1+1);
			if( nIndex2 < 0 ) {
				// No '?' at all: the query is logged unchanged.
				if( sTemp == null || sTemp.length() == 0) {
					sTemp = sQuery;
				} else {
					sTemp = sTemp + sQuery.substring( nIndex1+1 );
				}
				break;
			}
			
			// After the first marker, nIndex1 points at a '?', so the copy starts one character
			// later to leave it out.
			if( nIndex1 != 0) { 
				sTemp = sTemp + sQuery.substring( nIndex1+1, nIndex2 );
			} else {
				sTemp = sTemp + sQuery.substring( nIndex1, nIndex2 );
			}
			if( pstmtQueryValues.get(i) != null) {
				sTemp = sTemp + " " + (String)pstmtQueryValues.get(i) + " ";
			}	
			else {
				sTemp = sTemp + " null ";
			}	
			nIndex1 = nIndex2;
		}	
		if( bLogFlag ) System.out.println( "[Tmax.sso] ## Result QueryString: \n" + sTemp );
	}

	/**
	 * <pre>
	 *    Execute query.
	 * </pre>
	 * @return return code. if return code is zero, successfully executed.
	 */
	public int exeQuery() {
		if( pstmt == null ) return 5300;
		try {
			printQuery();
			
			rs = pstmt.executeQuery();
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] execute query error! : [" + e.toString() + "]" );
			// Shares 5201 with setQuery and exeUpdate, so the code alone does not tell which step
			// failed.
			return 5201;
		}
		return 0;
	}

	/**
	 * <pre>
	 *    Check ResultSet's validation.
	 * </pre>
	 * @return return code. if return code is zero, ResultSet is valid.
	 */
	public int rsNext() {
		if( rs == null ) return 5310;

		try {
			// 5301 means no more rows; 5310 means no query was run; 5202 means the driver failed.
			if( rs.next() == false ) return 5301; // end of result
		} catch(Exception e) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] rs next error! : [" + e.toString() + "]" );
			return 5202;
		}
		return 0;
	}

	/**
	 * <pre>
	 *    Get string parameter value of resultset.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @return string parameter value.
	 */
	public String getString( int nIndex ) {
		if( rs == null ) return null;
		String sResult = null;
		try {
			sResult = rs.getString( nIndex );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getString() error! : [" + e.toString() + "]" );
		}
		// SQL NULL and read failures both become "", and the value is trimmed.
		if( sResult == null ) sResult = "";
		return sResult.trim();
	}

	/**
	 * <pre>
	 *    Get int parameter value of resultset.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @return int parameter value.
	 */
	public int getInt( int nIndex ) {
		if( rs == null ) return 0;
		int nResult = 0;
		try {
			// Returns 0 on failure, which cannot be told apart from a stored 0.
			nResult = rs.getInt( nIndex );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getInt() error! : [" + e.toString() + "]" );
		}
		return nResult;
	}

	/**
	 * <pre>
	 *    Get boolean parameter value of resultset.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @return boolean parameter value.
	 */
	public boolean getBoolean( int nIndex ) {
		if( rs == null ) return false;
		String sResult = "";
		boolean bResult  = false;
		try {
			sResult = rs.getString( nIndex );
			// Only "T" gives true; a NULL column throws, is caught, and gives false.
			if( sResult.compareTo("T") == 0 ) bResult = true;
			else							  bResult = false;
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getInt() error! : [" + e.toString() + "]" );
		}
		return bResult;
	}

	/**
	 * <pre>
	 *    Get float parameter value of resultset.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @return float parameter value.
	 */
	public float getFloat( int nIndex ) {
		if( rs == null ) return 0.0f;
		float fResult = 0.0f;
		try {
			fResult = rs.getFloat( nIndex );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getFloat() error! : [" + e.toString() + "]" );
		}
		return fResult;
	}

	/**
	 * <pre>
	 *    Get byte array parameter value of resultset.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @return byte parameter value.
	 */
	public byte[] getBytes( int nIndex ) {
		if( rs == null ) return null;
		byte[] bResult = null;
		try {
			bResult = rs.getBytes( nIndex );
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getBytes() error! : [" + e.toString() + "]" );
		}
		return bResult;
	}

	/**
	 * <pre>
	 *    Get file of resultset and make file with it.
	 * </pre>
	 * @param nIndex is index of parameter.
	 * @param sFilePath is file path of parameter value to be made. 
	 * @param bOverWrite is override flag of a file. 
	 * @return always zero.
	 */
	public int getFile( int nIndex, String sFilePath, boolean bOverWrite ) {
		// Always returns 0, so callers cannot tell whether the file was written.
		if( rs == null ) return 0;
		if( sFilePath == null ) return 0;
		if( sFilePath.length() == 0 ) return 0;

		byte[] bResult = null;
		try {
			bResult = rs.getBytes( nIndex );
			if( bResult == null ) return 0;
			File dataFile = new File( sFilePath );
			if( dataFile == null ) return 0;
			// An existing file is kept unless bOverWrite is set.
			if( dataFile.exists() == true ) {
				if( bOverWrite == false ) return 0;
				dataFile.delete();
			}
			FileOutputStream fOutStream = new FileOutputStream( dataFile );
			try {
				fOutStream.write( bResult );
			} finally {
				fOutStream.close();
			}
		} catch( Exception e ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] getFile() error! : [" + e.toString() + "]" );
		}
		return 0;
	}

	/**
	 * <pre>
	 * 	  set, execute query. 
	 * </pre>
	 * @param query represents query string to be set and executed.
	 * @return return code. if return code is zero, success.
	 */
	public int setNexeQuery(String query) {
		int ret = 0;
		ret = setQuery( query );
		if( ret != 0 ) {
			return ret;
		}
		ret = exeQuery();
		return ret;
	}

	/**
	 * <pre>
	 *    set, execute update. 
	 * </pre>
	 * @param query represents query string to be set and executed.
	 * @return return code. if return code is zero, success.
	 */
	public int setNexeUpdate(String query) {
		int ret = 0;
		ret = setQuery( query );
		if( ret != 0 ) {
			return ret;
		}
		ret = exeUpdate();
		return ret;
	}

	/**
	 * <pre>
	 *    Exchange table, column name of query to another. 
	 * </pre>
	 * @param query represents query string to be exchanged.
	 * @param tblMap is refer to TblMap class.
	 * @return modified query string.
	 */
	public String exchangeQuery(String query, TblMap tblMap ) {
		if( query == null || query.length() == 0 || tblMap == null ) {
			if( bLogFlag ) System.out.println( "[Tmax.sso] exchangeQuery() error! null param" );
			return query;
		}

		// Names are used as regular expressions and replaced wherever they occur.
		query = query.replaceAll( tblMap.org_tblname, tblMap.ref_tblname );
		ColMap colMap = null;
		int    index  = -1;
		for( int i = 0; i < tblMap.aColMap.size(); i++ ) {
			colMap = (ColMap)tblMap.aColMap.get( i );
			// A reference name starting with "defvalue::" (10 characters) turns the column into a
			// literal. "defvalue::Y" becomes 'Y', and a bare "defvalue::" becomes ''.
			index = colMap.ref_colname.indexOf( "defvalue::" );
			if( index == -1 ) {
				// The leading space means only names preceded by a space are replaced.
				query = query.replaceAll( " " + colMap.org_colname + "\\b", " " + colMap.ref_colname );
			} else if( colMap.ref_colname.compareTo("defvalue::") == 0 ) {
				query = query.replaceAll( " " + colMap.org_colname + "\\b", " ''" );
			} else {
				query = query.replaceAll( " " + colMap.org_colname + "\\b", " '" + colMap.ref_colname.substring(10) +"'" );
			}
		}

		// The extra condition is added only to SELECT queries and only when the map defines one.
		if( query.startsWith( "SELECT" ) && tblMap.where_cond.length() != 0 ) {
			if( query.indexOf( "WHERE" ) == -1 ) {
				// Moves to the space after the name following FROM. "SELECT A FROM T ORDER BY A"
				// becomes "SELECT A FROM T WHERE (c)  ORDER BY A".
				int nIndex = query.indexOf( "FROM" );
				nIndex = query.indexOf( ' ', nIndex );
				nIndex = query.indexOf( ' ', nIndex + 1 );
				// With no space after the table name, the condition goes at the end.
				if( nIndex == -1 ) nIndex = query.length();
				query = query.substring( 0, nIndex ) +
						" WHERE ("+ tblMap.where_cond + ") " + 
						query.substring( nIndex, query.length() );
			} else {
				// The existing WHERE is kept, and the condition is joined with AND before any
				// ORDER BY.
				int nWhere = query.indexOf( "WHERE" ) + 5;
				int nIndex = query.indexOf( "ORDER BY" );
				if( nIndex == -1 ) nIndex = query.length();
				query = query.substring( 0, nWhere ) + " (" + query.substring( nWhere, nIndex ) +
						") AND ("+ tblMap.where_cond + ") " + 
						query.substring( nIndex, query.length() );
			}
		}

		return query;
	}


	/**
	 * <pre>
	 *    Get entry count of result set that query return.
	 *    Query is not needed. it will be automatically made. 
	 * </pre>
	 * @param sFrom represents from string of query string.
	 * @param sWhere represents where string of query string.
	 * @param tblMap is refer to TblMap class.
	 * @return row count of table if success, -1 if fail or execption.
	 */
	public int selectCount( String sFrom, String sWhere, TblMap tblMap )  {
		if( this.conn == null ) return -1;
		if( sFrom == null) return -1;
		if( sFrom.length() == 0 ) return -1;

		/** make query **/
		String sTmpQuery = "SELECT COUNT(1) FROM " + sFrom;
		if( sWhere != null ) {
			if( sWhere.length() != 0 ) {
				sTmpQuery = sTmpQuery + " WHERE " + sWhere;
			}
		}
		// The table and column mapping is applied after the WHERE text is added, so it applies to
		// sWhere as well.
		if( tblMap != null ) {
			sTmpQuery = exchangeQuery( sTmpQuery, tblMap );
		}

		int nRet = 0;
		nRet = setQuery( sTmpQuery );
		if( nRet != 0 ) return -1;

		nRet = exeQuery();
		if( nRet != 0 ) return -1;

		nRet = rsNext();
		if( nRet != 0 ) return -1;

		nRet = getInt( 1 );
		return nRet;
	}

	/**
	 * <pre>
	 *    Get connection.
	 * </pre>
	 * @return Conection of database. 
	 */
	public Connection getConnection() {
		return conn;
	}

	/**
	 * <pre>
	 *    Get PreparedStatement of query.
	 * </pre>
	 * @return PreparedStatement of query. 
	 */
	public PreparedStatement getPreparedStatement() {
		return pstmt;
	}

	/**
	 * <pre>
	 *    Get resultset of query.
	 * </pre>
	 * @return ResultSet of query.
	 */
	public ResultSet getResultSet() {
		return rs;
	}

	/**
	 * <pre>
	 *    Set flag of error print.
	 * </pre>
	 * @param bLogFlag is flag of error print.
	 */
	public void setLogFlag( boolean bLogFlag ) {
		this.bLogFlag = bLogFlag;
	}
}
