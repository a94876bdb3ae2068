/*
 * Manages display records (table tmaxsso_disp) and display groups (table tmaxsso_disp_group) by
 * building SQL text and running it on a DBManager that the caller passes in. Each read method
 * builds its statement, runs it with setNexeQuery, then steps through rows with rsNext and reads
 * columns by 1-based index. Each write method validates its input, checks existence with
 * selectCount, runs setNexeUpdate and, only on success, records the change through
 * CommonAPI.adminLog. Configuration (JDBC URL, debug flag, escaping settings) and the table-map
 * Hashtable sit in static fields that the constructor sets and all instances share. getDispGroup
 * loads a group and then its member displays through getDisps.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Disp;
import com.renmeno.sso.rbac.object.DispGroup;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Every method takes its DBManager as an argument, so one instance can serve any connection; only
 * the static configuration persists between calls.
 */
public class DispAPI
{
    /**
     * Static, so each constructor call replaces the configuration for all instances and for the
     * static escapeSql. Methods read jdbcUrl and sys_debuglog_flag from it without a null check,
     * so an instance must be constructed first.
     */
    static protected Sysconf sysconf = null;
    /**
     * Maps a tblmap_code to its TblMap. Only getDisps reads it, to add the map's where_cond and to
     * pass the map to DBManager.exchangeQuery. It is shared by all instances, like sysconf.
     */
    static protected Hashtable hashTblMap = null;

    /**
     * Assigns through this to the static fields, so the arguments of the most recently constructed
     * instance apply to every instance.
     */
    public DispAPI(Sysconf sysconf, Hashtable hashTblMap)
    {
        this.sysconf = sysconf;
        this.hashTblMap = hashTblMap;
    }

    /**
     * Every caller-supplied value placed inside quotes in this class's SQL passes through here,
     * with the shared sysconf handed to Utils. It is static, so it needs no instance but still
     * depends on the constructor having run.
     */
    private static String escapeSql(String value)
    {
        return Utils.escapeSql(value, sysconf);
    }

    /**
     * get disp group
     *
     * @param dbMan: DBManager
     * @param dispGroupCode:String  disp group code
     * @return DispGroup   dispGroup information
     */
    public DispGroup getDispGroup(DBManager dbMan, String dispGroupCode)
    {
        // A null or empty code returns null before any query runs. Unlike the other methods, dbMan
        // is not checked here, so the caller must pass a connected one.
        if (dispGroupCode == null || dispGroupCode.length() == 0)
            return null;
        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT disp_grp_name, disp_grp_desc, tblmap_code, system_flag");
        // The code is not selected because the argument fills disp_grp_code. Only the first row is
        // read below, so the code is expected to identify a single group.
        sbQuery.append(" FROM tmaxsso_disp_group").append(" WHERE disp_grp_code = '").append(escapeSql(dispGroupCode)).append("'");

        int nRet = dbMan.setNexeQuery(sbQuery.toString());
        // A failed query returns null, the same result as a code with no row, so the return value
        // alone does not tell the two cases apart.
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.getDispGroup()", nRet);
            return null;
        }

        DispGroup dispGroup = null;
        int i=0;
        if (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
        {
            dispGroup = new DispGroup();
            // Column indexes are 1-based and follow the SELECT order: 1 name, 2 description, 3
            // tblmap_code, 4 system_flag. Reordering the select list requires reordering these
            // reads.
            i = 1;
            dispGroup.disp_grp_code = dispGroupCode;
            dispGroup.disp_grp_name = dbMan.getString(i++);
            dispGroup.disp_grp_desc = dbMan.getString(i++);
            dispGroup.tblmap_code = dbMan.getString(i++);
            dispGroup.system_flag = dbMan.getBoolean(i++);
        }

        if (dispGroup == null)
            return null;

        // Members are loaded with a Disp used only as a filter: an exact disp_grp_code plus the
        // group's tblmap_code, so getDisps also applies that table map. Start 0 and count 0
        // disable paging, because paging needs a count above zero, so every member is returned.
        Disp searchCond = new Disp();
        searchCond.disp_grp_code = dispGroupCode;
        searchCond.tblmap_code = dispGroup.tblmap_code;
        dispGroup.aDisp = getDisps(dbMan, searchCond, 0, 0);

        return dispGroup;
    }

    /**
     * get the number of dispgroup
     *
     * @param dbMan: DBManager
     * @param searchCond:DispGroup		dispgroup search condition
     * @return int
     */
    public int getDispGroupsSize(DBManager dbMan, DispGroup searchCond)
    {
        // Returns either a row count from selectCount or the TMAX_DBCONNECT code in the same int.
        // searchCond must not be null, because its fields are read without a check.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        String where = "";
        // Each filter is a substring LIKE match. The first filter added has no AND and later ones
        // are prefixed with it. For example, code AB and name X give " disp_grp_code LIKE '%AB%'
        // AND disp_grp_name LIKE '%X%'". With no filter, an empty string is passed to selectCount.
        if (searchCond.disp_grp_code!=null && searchCond.disp_grp_code.length()!=0)
        {
            if (where.length() > 0)
                where += " AND";
            where += " disp_grp_code LIKE '%"+escapeSql(searchCond.disp_grp_code)+"%'";
        }

        if (searchCond.disp_grp_name!=null && searchCond.disp_grp_name.length()!=0)
        {
            if (where.length() > 0)
                where += " AND";
            where += " disp_grp_name LIKE '%"+escapeSql(searchCond.disp_grp_name)+"%'";
        }

        return dbMan.selectCount("tmaxsso_disp_group", where);
    }

    /**
     * get disp group list
     *
     * @param dbMan:DBManager
     * @param searchCond:DispGroup		dispgroup search condition
     * @param nStartIndex:int
     * @param nCountIndex:int
     * @return ArrayList
     */
    public ArrayList getDispGroups(DBManager dbMan, DispGroup searchCond, int nStartIndex, int nCountIndex)
    {
        // Returns null when there is no connection or the query fails. An empty list means the
        // query ran but matched nothing.
        if (dbMan == null || dbMan.getConnection() == null)
            return null;

        String query = "SELECT disp_grp_code, disp_grp_name, disp_grp_desc, tblmap_code, system_flag FROM tmaxsso_disp_group";
        // The first filter adds WHERE and any later one adds AND, decided by searching the text
        // built so far. These are the same substring matches as in getDispGroupsSize, so the count
        // and the pages cover the same rows.
        if (searchCond.disp_grp_code!=null && searchCond.disp_grp_code.length()!=0)
        {
            if (query.indexOf("WHERE") == -1)
                query += " WHERE";
            else
                query += " AND";
            query += " disp_grp_code LIKE '%"+escapeSql(searchCond.disp_grp_code)+"%'";
        }

        if (searchCond.disp_grp_name!=null && searchCond.disp_grp_name.length()!=0)
        {
            if (query.indexOf("WHERE") == -1)
                query += " WHERE";
            else
                query += " AND";
            query += " disp_grp_name LIKE '%"+escapeSql(searchCond.disp_grp_name)+"%'";
        }

        // ORDER BY is appended before paging so each page is a fixed slice by code. For Oracle it
        // ends up in the innermost subquery, so rownum is assigned in this order.
        query += " ORDER BY disp_grp_code";

        //paging
        if ( sysconf.jdbcUrl.indexOf("mysql") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
            query += " LIMIT "+nStartIndex+", "+nCountIndex;

        // Oracle paging wraps the query twice. The text before " FROM" (the select list) is
        // reused: SELECT cols, rn FROM (SELECT cols, rownum as rn FROM (query)) WHERE rn BETWEEN
        // start+1 AND start+count. The first "FROM" is the one after the select list, since no
        // column name contains it. BETWEEN includes both ends. Paging applies only when the start
        // is not negative, the count is above zero and the URL names mysql or oracle; otherwise
        // every row is returned. jdbcUrl must not be null here.
        if ( sysconf.jdbcUrl.indexOf("oracle") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
        {
            // index-1 drops the space before FROM, so ", rn" attaches directly to the reused
            // select list. With start 20 and count 10 the outer filter is rn BETWEEN 21 AND 30,
            // the same rows that MySQL's "LIMIT 20, 10" returns.
            int index = query.indexOf("FROM");
            query = query.substring(0, index-1)+", rn FROM " +
                    "("+query.substring(0, index-1)+", rownum as rn FROM ("+query+")) WHERE rn BETWEEN "+(nStartIndex+1)+" AND "+(nStartIndex+nCountIndex);
        }

        int nRet = dbMan.setNexeQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.getDispGroups()", nRet);
            return null;
        }

        ArrayList aDispGroup = new ArrayList();
        DispGroup dispGroup = null;
        int i=0;
        // Columns 1 to 5 are read in SELECT order. aDisp is not filled on these groups, unlike in
        // getDispGroup.
        while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
        {
            dispGroup = new DispGroup();
            i = 1;
            dispGroup.disp_grp_code = dbMan.getString(i++);
            dispGroup.disp_grp_name = dbMan.getString(i++);
            dispGroup.disp_grp_desc = dbMan.getString(i++);
            dispGroup.tblmap_code = dbMan.getString(i++);
            dispGroup.system_flag = dbMan.getBoolean(i++);
            aDispGroup.add(dispGroup);
        }

        return aDispGroup;
    }

    /**
     * add display group information
     *
     * @param dbMan:DBManager
     * @param disp:DispGroup
     * @return int
     */
    public int addDispGroup(DBManager dbMan, DispGroup dispGroup)
    {
        // Checks run in order: connection, null object, required code and name, then a count for
        // an existing code. Each check returns its own error code before anything is written.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (dispGroup == null)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispGroup() : null disp info", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLDISPGRP;
        }

        if (dispGroup.disp_grp_code==null || dispGroup.disp_grp_code.length()==0 ||
                dispGroup.disp_grp_name==null || dispGroup.disp_grp_name.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispGroup() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLPARAM;
        }

        String where = "disp_grp_code = '"+escapeSql(dispGroup.disp_grp_code)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp_group", where);
        // A count above zero means the code is already taken, so the insert is skipped.
        if (cnt > 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispGroup() : disp_grp_code is used", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        // Only code, name and description are written; this insert sets neither tblmap_code nor
        // system_flag. A null description is stored as an empty string rather than SQL NULL.
        sbQuery.append("INSERT INTO tmaxsso_disp_group").append(" (disp_grp_code, disp_grp_name, disp_grp_desc)");
        sbQuery.append(" VALUES (");
        sbQuery.append("'").append(escapeSql(dispGroup.disp_grp_code)).append("'").append(", ");
        sbQuery.append("'").append(escapeSql(dispGroup.disp_grp_name)).append("'").append(", ");
        sbQuery.append("'").append(escapeSql(dispGroup.disp_grp_desc == null ? "" : dispGroup.disp_grp_desc)).append("'");
        sbQuery.append(")");

        // A failed insert returns DBManager's code unchanged and writes no admin log entry; the
        // log is written only after success.
        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispGroup()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISPGRP", "add disp : disp_grp_code = ["+dispGroup.disp_grp_code+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * update disp group information
     *
     * @param dbMan:DBManager
     * @param disp:DispGroup
     * @return int
     */
    public int updateDispGroup(DBManager dbMan, DispGroup dispGroup)
    {
        // The validation order matches addDispGroup, but the count check is inverted: the group
        // must already exist, otherwise NODISPGRP is returned.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (dispGroup == null)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDispGroup() : null disp info", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISPGRP_NULLDISPGRP;
        }

        if (dispGroup.disp_grp_code==null || dispGroup.disp_grp_code.length()==0 ||
                dispGroup.disp_grp_name==null || dispGroup.disp_grp_name.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDispGroup() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISPGRP_NULLPARAM;
        }

        // The where text built for the existence check is reused as the UPDATE's WHERE clause, so
        // both statements target the same escaped code.
        String where = "disp_grp_code = '"+escapeSql(dispGroup.disp_grp_code)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp_group", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDispGroup() : no disp info", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISPGRP_NODISPGRP;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp_group");
        // Name and description are overwritten, and a null description clears it to an empty
        // string. The code, tblmap_code and system_flag are left unchanged.
        sbQuery.append(" SET disp_grp_name = '").append(escapeSql(dispGroup.disp_grp_name)).append("'");
        sbQuery.append(", disp_grp_desc = '").append(escapeSql(dispGroup.disp_grp_desc == null ? "" : dispGroup.disp_grp_desc)).append("'");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDispGroup()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISPGRP", "update disp : disp_grp_code = ["+dispGroup.disp_grp_code+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * delete diplay group
     *
     * @param dbMan:DBManager
     * @param sDispGroupCode:String	display group code
     * @return int
     */
    public int deleteDispGroup(DBManager dbMan, String sDispGroupCode)
    {
        // A group is deleted only if it exists and no row in tmaxsso_disp still carries its code.
        // Members must first be moved out, for example with deleteDispFromGroup.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispGroupCode == null || sDispGroupCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispGroup() : invalid parameter", -1);
            return ErrorCode.TMAXRBAC_DELETEDISPGRP_NULLPARAM;
        }

        String where = "disp_grp_code = '"+escapeSql(sDispGroupCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp_group", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispGroup() : no disp info. ["+sDispGroupCode+"]", -1);
            return ErrorCode.TMAXRBAC_DELETEDISPGRP_NODISPGRP;
        }

        // The same where string works on tmaxsso_disp because both tables name the column
        // disp_grp_code.
        cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt > 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispGroup() : disp group info used.", -1);
            return ErrorCode.TMAXRBAC_DELETEDISPGRP_DISPGRPUSED;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("DELETE FROM tmaxsso_disp_group").append(" WHERE disp_grp_code = '"+escapeSql(sDispGroupCode)+"'");

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispGroup()", nRet);
            return nRet;
        }

        // Logged under the DISPGRP category, which the group and membership changes in this class
        // share.
        CommonAPI.adminLog(dbMan, "DISPGRP", "delete disp : disp_grp_code = ["+sDispGroupCode+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * get disp
     *
     * @param dbMan:DBManager
     * @param sDispCode:String			display code
     * @return Disp
     */
    public Disp getDisp(DBManager dbMan, String sDispCode)
    {
        // Returns null for no connection, a failed query or no row. sDispCode is passed to
        // escapeSql without a null or empty check.
        if (dbMan == null || dbMan.getConnection() == null)
            return null;

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("SELECT disp_name, disp_grp_code, role_code");
        sbQuery.append(" FROM tmaxsso_disp").append(" WHERE disp_code = '").append(escapeSql(sDispCode)).append("'");

        int nRet = dbMan.setNexeQuery(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.getDisp()", nRet);
            return null;
        }

        Disp disp = null;
        int i=0;
        // Only the first row is used. Columns 1 to 3 are name, group code and role code, in SELECT
        // order.
        if (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
        {
            disp = new Disp();
            i = 1;
            disp.disp_code = sDispCode;
            disp.disp_name = dbMan.getString(i++);
            disp.disp_grp_code = dbMan.getString(i++);
            disp.role_code = dbMan.getString(i++);
        }

        return disp;
    }

    /**
     * get the number of disp
     *
     * @param dbMan:DBManager
     * @param searchCond:Disp
     * @return int
     */
    public int getDispsSize(DBManager dbMan, Disp searchCond)
    {
        // A null searchCond is allowed here and counts every disp. Code and name match as
        // substrings, while disp_grp_code must match exactly, so a group's count includes only
        // that group's own members.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        String where = "";
        if (searchCond != null)
        {
            if (searchCond.disp_code!=null && searchCond.disp_code.length()!=0)
            {
                if (where.length() > 0)
                    where += " AND";
                where += " disp_code LIKE '%"+escapeSql(searchCond.disp_code)+"%'";
            }

            if (searchCond.disp_name!=null && searchCond.disp_name.length()!=0)
            {
                if (where.length() > 0)
                    where += " AND";
                where += " disp_name LIKE '%"+escapeSql(searchCond.disp_name)+"%'";
            }

            if (searchCond.disp_grp_code!=null && searchCond.disp_grp_code.length()!=0)
            {
                if (where.length() > 0)
                    where += " AND";
                where += " disp_grp_code = '"+escapeSql(searchCond.disp_grp_code)+"'";
            }
        }

        // Filters on disp code, name and group code; tblmap_code is not used by this count.
        return dbMan.selectCount("tmaxsso_disp", where);
    }

    /**
     * get disp list
     *
     * @param dbMan:DBManager
     * @param searchCond:Disp	search condition
     * @param nStartIndex:int		result start index
     * @param nCountIndex:int		result display count
     * @return ArrayList
     */
    public ArrayList getDisps(DBManager dbMan, Disp searchCond, int nStartIndex, int nCountIndex)
    {
        // Builds the same filters as getDispsSize plus an optional table-map condition. Returns
        // null for no connection or a failed query, and otherwise a list that may be empty.
        if (dbMan == null || dbMan.getConnection() == null)
            return null;

        String query = "SELECT disp_code, disp_name, disp_grp_code, role_code FROM tmaxsso_disp";
        TblMap tblMap = null;

        if (searchCond != null)
        {
            if (searchCond.disp_code!=null && searchCond.disp_code.length()!=0)
            {
                if (query.indexOf("WHERE") == -1)
                    query += " WHERE";
                else
                    query += " AND";
                query += " disp_code LIKE '%"+escapeSql(searchCond.disp_code)+"%'";
            }

            if (searchCond.disp_name!=null && searchCond.disp_name.length()!=0)
            {
                if (query.indexOf("WHERE") == -1)
                    query += " WHERE";
                else
                    query += " AND";
                query += " disp_name LIKE '%"+escapeSql(searchCond.disp_name)+"%'";
            }

            // Group code is an exact match, which is how getDispGroup gets only that group's
            // members.
            if (searchCond.disp_grp_code!=null && searchCond.disp_grp_code.length()!=0)
            {
                if (query.indexOf("WHERE") == -1)
                    query += " WHERE";
                else
                    query += " AND";
                query += " disp_grp_code = '"+escapeSql(searchCond.disp_grp_code)+"'";
            }

            // The table map is looked up by tblmap_code. An unknown code adds nothing, and an
            // empty where_cond adds no condition but the found map still goes to exchangeQuery
            // below. A found map must have a non-null where_cond, because its length is read.
            if (searchCond.tblmap_code!=null && searchCond.tblmap_code.length()!=0)
            {
                tblMap = (TblMap)hashTblMap.get(searchCond.tblmap_code);
                if (tblMap!=null && tblMap.where_cond.length()!= 0)
                {
                    if (query.indexOf("WHERE") == -1)
                        query += " WHERE";
                    else
                        query += " AND";
                    // where_cond is inserted as SQL text without passing through escapeSql.
                    query += " "+tblMap.where_cond;
                }
            }
        }

        // Sorting by group and then by code keeps each group's members together and gives paging a
        // fixed order.
        query += " ORDER BY disp_grp_code, disp_code";

        //paging
        if ( sysconf.jdbcUrl.indexOf("mysql") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
            query += " LIMIT "+nStartIndex+", "+nCountIndex;

        // Oracle paging wraps the query the same way as in getDispGroups. For example, start 0 and
        // count 5 give the outer filter rn BETWEEN 1 AND 5.
        if ( sysconf.jdbcUrl.indexOf("oracle") >= 0 && nStartIndex >= 0 && nCountIndex > 0)
        {
            int index = query.indexOf("FROM");
            query = query.substring(0, index-1)+", rn FROM " +
                    "("+query.substring(0, index-1)+", rownum as rn FROM ("+query+")) WHERE rn BETWEEN "+(nStartIndex+1)+" AND "+(nStartIndex+nCountIndex);
        }

        // Runs after paging, so exchangeQuery receives the full statement, including any LIMIT or
        // rownum wrapper, and its result is what executes.
        if (tblMap != null)
            query = dbMan.exchangeQuery(query, tblMap);

        int nRet = dbMan.setNexeQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.getDisps()", nRet);
            return null;
        }

        ArrayList disps = new ArrayList();
        Disp disp = null;
        int i = 0;
        // Columns 1 to 4 are read in the base SELECT order. The Oracle wrapper keeps that order
        // and adds rn last, so these indexes hold for every database.
        while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS)
        {
            disp = new Disp();
            i=1;

            disp.disp_code = dbMan.getString(i++);
            disp.disp_name = dbMan.getString(i++);
            disp.disp_grp_code = dbMan.getString(i++);
            disp.role_code = dbMan.getString(i++);
            disps.add(disp);
        }

        return disps;
    }

    /**
     * Add information to disp
     *
     * @param dbMan:DBManager
     * @param disp:Disp
     * @return int
     */
    public int addDisp(DBManager dbMan, Disp disp)
    {
        // The validation order mirrors addDispGroup: connection, null object, required code and
        // name, then a duplicate disp_code check against tmaxsso_disp.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (disp == null)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDisp() : null disp info", -1);
            return ErrorCode.TMAXRBAC_ADDDISP_NULLDISP;
        }

        if (disp.disp_code==null || disp.disp_code.length()==0 ||
                disp.disp_name==null || disp.disp_name.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDisp() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_ADDDISP_NULLPARAM;
        }

        String where = "disp_code = '"+escapeSql(disp.disp_code)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt > 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDisp() : disp_code is used", -1);
            return ErrorCode.TMAXRBAC_ADDDISP_USEDDISPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        // Group and role codes are optional; null is stored as an empty string, the value
        // deleteDispFromGroup and deleteRoleToDisp write when unlinking. Unlike addDispToGroup and
        // addRoleToDisp, this method does not check those codes against their tables.
        sbQuery.append("INSERT INTO tmaxsso_disp").append(" (disp_code, disp_name, disp_grp_code, role_code)");
        sbQuery.append(" VALUES (");
        sbQuery.append("'").append(escapeSql(disp.disp_code)).append("'").append(", ");
        sbQuery.append("'").append(escapeSql(disp.disp_name)).append("'").append(", ");
        sbQuery.append("'").append(escapeSql(disp.disp_grp_code == null ? "" : disp.disp_grp_code)).append("'").append(", ");
        sbQuery.append("'").append(escapeSql(disp.role_code == null ? "" : disp.role_code)).append("'");
        sbQuery.append(")");

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDisp()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISP", "add disp : disp_code = ["+disp.disp_code+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * Update disp information
     *
     * @param dbMan:DBManager
     * @param disp:Disp
     * @return int
     */
    public int updateDisp(DBManager dbMan, Disp disp)
    {
        // The disp must already exist; if it is missing, NODISP is returned and nothing is
        // written.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (disp == null)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDisp() : null disp info", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISP_NULLDISP;
        }

        if (disp.disp_code==null || disp.disp_code.length()==0 ||
                disp.disp_name==null || disp.disp_name.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDisp() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISP_NULLPARAM;
        }

        String where = "disp_code = '"+escapeSql(disp.disp_code)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDisp() : no disp info", -1);
            return ErrorCode.TMAXRBAC_UPDATEDISP_NODISP;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp");
        sbQuery.append(" SET disp_name = '").append(escapeSql(disp.disp_name)).append("'");
        // Every non-key column is overwritten, so a null group or role code in the argument clears
        // that link to an empty string. To change only the name, pass the disp's current group and
        // role codes.
        sbQuery.append(", disp_grp_code = '").append(escapeSql(disp.disp_grp_code == null ? "" : disp.disp_grp_code)).append("'");
        sbQuery.append(", role_code = '").append(escapeSql(disp.role_code == null ? "" : disp.role_code)).append("'");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.updateDisp()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISP", "update disp : disp_code = ["+disp.disp_code+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * delete information to disp
     *
     * @param dbMan:DBManager
     * @param sDispCode:String  disp code
     * @return int
     */
    public int deleteDisp(DBManager dbMan, String sDispCode)
    {
        // Only checks that the disp exists; there is no reference check like the one in
        // deleteDispGroup before the row is removed.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispCode == null || sDispCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDisp() : invalid parameter", -1);
            return ErrorCode.TMAXRBAC_DELETEDISP_NULLPARAM;
        }

        String where = "disp_code = '"+escapeSql(sDispCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDisp() : no disp info. ["+sDispCode+"]", -1);
            return ErrorCode.TMAXRBAC_DELETEDISP_NODISP;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("DELETE FROM tmaxsso_disp").append(" WHERE disp_code = '"+escapeSql(sDispCode)+"'");

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDisp()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISP", "delete disp : disp_code = ["+sDispCode+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * add disp to group
     *
     * @param dbMan:DBManager
     * @param sDispGrpCode:String display group code
     * @param sDispCode:String    display code
     * @return int
     */
    public int addDispToGroup(DBManager dbMan, String sDispGrpCode, String sDispCode)
    {
        // Moves a disp into a group by setting its disp_grp_code. A disp holds a single group
        // code, so this replaces any previous group rather than adding a second one.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispGrpCode==null || sDispGrpCode.length()==0 ||
                sDispCode==null || sDispCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispToGroup() : disp info not valid", -1);
            // This method reuses the add-group error codes, returning USEDDISPGRPCODE for a
            // missing group and for a missing disp alike; only the debug log names which one was
            // absent.
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLPARAM;
        }

        // Both the group and the disp must exist, and the group is checked first.
        String where = "disp_grp_code = '"+escapeSql(sDispGrpCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp_group", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispToGroup() : disp_grp_code["+sDispGrpCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        where = "disp_code = '"+escapeSql(sDispCode)+"'";
        // where now holds the disp_code condition, and the UPDATE below reuses it, so this
        // reassignment also selects the row to update.
        cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispToGroup() : disp_code["+sDispCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp").append(" SET");
        sbQuery.append(" disp_grp_code = '").append(escapeSql(sDispGrpCode)).append("'");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addDispToGroup()", nRet);
            return nRet;
        }

        // Records the move as disp -> group, written only after a successful update.
        CommonAPI.adminLog(dbMan, "DISPGRP", "add disp to disp_grp : disp_code = ["+sDispCode+"] -> disp_grp_code = ["+sDispGrpCode+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * delete disp from group
     *
     * @param dbMan
     * @param sDispGrpCode:String	display group code
     * @param sDispCode:String		display code
     * @return int
     */
    public int deleteDispFromGroup(DBManager dbMan, String sDispGrpCode, String sDispCode)
    {
        // Unlinks only when the disp currently belongs to that group, meaning one row must match
        // both codes. Otherwise nothing changes and USEDDISPGRPCODE is returned.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispGrpCode==null || sDispGrpCode.length()==0 ||
                sDispCode==null || sDispCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispFromGroup() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLPARAM;
        }

        // This combined condition serves both the existence count and the UPDATE's WHERE clause.
        String where = "disp_grp_code = '"+escapeSql(sDispGrpCode)+"' AND disp_code = '"+escapeSql(sDispCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispFromGroup() : disp_grp_code["+sDispGrpCode+"] and disp_code = ["+sDispCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp").append(" SET");
        // The group code is cleared to an empty string, the value addDisp stores for a disp
        // without a group; the row itself stays.
        sbQuery.append(" disp_grp_code = ''");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteDispFromGroup()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISPGRP", "delete disp from disp_grp : disp_code = ["+sDispCode+"] <- disp_grp_code = ["+sDispGrpCode+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * add role to disp
     *
     * @param dbMan:DBManager
     * @param sDispCode:String
     * @param sRoleCode:String
     * @return int
     */
    public int addRoleToDisp(DBManager dbMan, String sDispCode, String sRoleCode)
    {
        // Sets a disp's single role_code, replacing any earlier role. The role must exist in
        // tmaxsso_role and the disp in tmaxsso_disp, checked in that order.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispCode==null || sDispCode.length()==0 ||
                sRoleCode==null || sRoleCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addRoleToDisp() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLPARAM;
        }

        String where = "role_code = '"+escapeSql(sRoleCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_role", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addRoleToDisp() : role_code["+sRoleCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        where = "disp_code = '"+escapeSql(sDispCode)+"'";
        // where is reassigned to the disp condition, which the UPDATE then reuses as its target.
        cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addRoleToDisp() : disp_code["+sDispCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp");
        sbQuery.append(" SET role_code = '").append(escapeSql(sRoleCode)).append("'");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.addRoleToDisp()", nRet);
            return nRet;
        }

        // Logged under the DISPGRP category, although the change links a role to a disp.
        CommonAPI.adminLog(dbMan, "DISPGRP", "add role to disp : role_code = ["+sRoleCode+"] -> disp_code = ["+sDispCode+"]");

        return ErrorCode.TMAX_SUCCESS;
    }

    /**
     * delete role to disp
     *
     * @param dbMan:DBManager
     * @param sDispCode:String
     * @param sRoleCode:String
     * @return int
     */
    public int deleteRoleToDisp(DBManager dbMan, String sDispCode, String sRoleCode)
    {
        // Clears the role only if the disp currently has exactly this role. The combined where
        // serves both the count and the UPDATE, so a disp holding a different role is left
        // unchanged.
        if (dbMan == null || dbMan.getConnection() == null)
            return ErrorCode.TMAX_DBCONNECT;

        if (sDispCode==null || sDispCode.length()==0 ||
                sRoleCode==null || sRoleCode.length()==0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteRoleToDisp() : disp info not valid", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_NULLPARAM;
        }

        String where = "role_code = '"+escapeSql(sRoleCode)+"' AND disp_code = '"+escapeSql(sDispCode)+"'";
        int cnt = dbMan.selectCount("tmaxsso_disp", where);
        if (cnt <= 0)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteRoleToDisp() : role_code["+sRoleCode+"] is not exist", -1);
            return ErrorCode.TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE;
        }

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("UPDATE tmaxsso_disp");
        // An empty string, not NULL, marks a disp with no role, matching what addDisp writes for a
        // null role code.
        sbQuery.append(" SET role_code = ''");
        sbQuery.append(" WHERE ").append(where);

        int nRet = dbMan.setNexeUpdate(sbQuery.toString());
        if (nRet != ErrorCode.TMAX_SUCCESS)
        {
            if (sysconf.sys_debuglog_flag)
                Utils.printLog("TmaxRBAC.deleteRoleToDisp()", nRet);
            return nRet;
        }

        CommonAPI.adminLog(dbMan, "DISPGRP", "delete role from disp : role_code = ["+sRoleCode+"] <- disp_code = ["+sDispCode+"]");
        return ErrorCode.TMAX_SUCCESS;
    }
}
