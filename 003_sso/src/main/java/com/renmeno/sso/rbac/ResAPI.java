/*
 * Reads and changes rows of the tmaxsso_res table and the tmaxsso_res_role link table through a
 * DBManager the caller supplies. Reads return null when a query fails, and writes return an
 * ErrorCode value. Statements on tmaxsso_res get the TblMap stored under RESTBLMAP:
 * dbMan.exchangeQuery rewrites the SQL when a map is present, or the map is handed to selectCount.
 * Statements on tmaxsso_res_role and tmaxsso_role run as written. Each write checks required
 * fields, then runs selectCount checks for existence, duplicates or dependents, and only then runs
 * one INSERT, UPDATE or DELETE; a CommonAPI.adminLog entry follows only when that statement
 * succeeds. Configuration and the table map sit in static fields that the constructor sets.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Res;
import com.renmeno.sso.rbac.object.ResRole;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.TblMap;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps no per-instance state. Each method works on the DBManager passed in, which holds the
 * current statement and result set between calls such as setQuery, the setPstmt binds and
 * exeUpdate, or rsNext and the getters.
 */
public class ResAPI {
    /**
     * Shared by every instance and read by the static escapeSql. sys_debuglog_flag decides whether
     * failures are logged, and jdbcUrl picks the paging syntax in getRess.
     */
    protected static Sysconf sysconf = null;
    /**
     * Only the key "RESTBLMAP" is read here, and its value is cast to TblMap, so storing any other
     * type under that key would throw ClassCastException at the cast.
     */
    protected static Hashtable hashTblMap = null;
    
    /**
     * Assigns the static fields, so building a second instance replaces the configuration seen by
     * every existing instance. An instance must be built before any method runs, because every
     * method reads these fields.
     */
    public ResAPI(Sysconf conf, Hashtable hash) {
        sysconf = conf;
        hashTblMap = hash;
    }
    
    /**
     * Static, so it can use the static sysconf. Each string value spliced into SQL text in this
     * class goes through here; values bound to ? placeholders are passed as they are.
     */
    private static String escapeSql(String value) {
        return Utils.escapeSql(value, sysconf);
    }
    
    /**
     * Returns null for an empty code, a failed query or no matching row. Otherwise it returns the
     * resource together with its direct children in aChildRes.
     */
    public Res getRes(DBManager dbMan, String sResCode) {
        if (sResCode == null || sResCode.length() == 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.getRes() : null parameter error.", -1);
            }
            return null;
        }
        
        // Matches the code exactly, unlike the substring LIKE filters in getRess and getResSize.
        String query = "SELECT res_code, res_type, p_res_code, res_name, "
            + "res_desc, system_flag "
            + "FROM tmaxsso_res WHERE res_code = '" + escapeSql(sResCode) + "'";
        
        TblMap tblMap; 
        // When a mapping is stored, exchangeQuery rewrites the SQL before it runs; with no
        // mapping, the literal table and column names are used.
        tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        if (tblMap != null) {
            query = dbMan.exchangeQuery(query, tblMap);
        }  
        
        // get res data
        int nRet = dbMan.setNexeQuery(query);
        // Any status other than TMAX_SUCCESS ends the call with null; the status is printed only
        // when debug logging is on.
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.getRes()", nRet);
            }
            return null;
        }
        
        Res res = null;
        // rsNext is called once, so if several rows shared the code, only the first would be
        // returned.
        if (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
            res = new Res();
            // Column indexes start at 1 and follow the SELECT list: code, type, parent code, name,
            // description, flag.
            int i = 1;
            res.res_code = dbMan.getString(i++);
            res.res_type = dbMan.getString(i++);
            res.p_res_code = dbMan.getString(i++); 
            res.res_name = dbMan.getString(i++);
            res.res_desc = dbMan.getString(i++);
            res.system_flag = dbMan.getBoolean(i++);
        } else {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.getRes() no res data. res_code = " 
                    + sResCode, -1);
            }
            return null;            
        }
        // Child rows are read only when the fetched resource has a non-empty res_code. They are
        // the rows whose p_res_code equals sResCode. The parent row is fully read before this
        // second query runs on the same dbMan.
        if (res.res_code != null && res.res_code.length() > 0) {
            // get children
            query = "SELECT res_code, res_type, p_res_code, res_name, "
                + "res_desc, system_flag "
                + "FROM tmaxsso_res WHERE p_res_code = '" + escapeSql(sResCode) + "'";
            
            tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
            if (tblMap != null) {
                query = dbMan.exchangeQuery(query, tblMap);
            }  
            
            // A failure here throws away the parent row already read and returns null, so the
            // caller sees the same result as for a missing resource.
            nRet = dbMan.setNexeQuery(query);
            if (nRet != ErrorCode.TMAX_SUCCESS) {
                if (sysconf.sys_debuglog_flag) {
                    Utils.printLog("TmaxRBAC.getRes()", nRet);
                }
                return null;
            }            
            
            Res childRes = null;
            // With no child rows, aChildRes is left as it was after construction. Each child is a
            // flat Res; grandchildren are not loaded.
            while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
                childRes = new Res();
                int i = 1;
                childRes.res_code = dbMan.getString(i++);
                childRes.res_type = dbMan.getString(i++);
                childRes.p_res_code = dbMan.getString(i++); 
                childRes.res_name = dbMan.getString(i++);
                childRes.res_desc = dbMan.getString(i++);
                childRes.system_flag = dbMan.getBoolean(i++);
                // Children are added in result order, which this query leaves unspecified because
                // it has no ORDER BY.
                res.aChildRes.add(childRes);
            }
        }
        
        return res;
    }
    
    /**
     * Counts the rows that match the same substring filters as getRess, without paging, so a
     * caller can size pages. where holds only the condition, without the WHERE keyword. It stays
     * empty when res is null or both fields are empty, and then every row is counted.
     */
    public int getResSize(DBManager dbMan, Res res) {
        String where = "";
        
        if (res != null) {
            // Example: res_code "AB" and res_name "Menu" build " res_code LIKE '%AB%' AND res_name
            // LIKE '%Menu%'", matching any row that contains both strings.
            if (res.res_code != null && res.res_code.length() != 0) {
                if (where.length() > 0) {
                    where += " AND";
                }
                where += " res_code LIKE '%" + escapeSql(res.res_code) + "%'";
            }
            if (res.res_name != null && res.res_name.length() != 0) {
                if (where.length() > 0) {
                    where += " AND";
                }
                where += " res_name LIKE '%" + escapeSql(res.res_name) + "%'";
            }
        }
        
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        // The map is passed whether or not one is stored, unlike the queries that call
        // exchangeQuery only when it is present.
        return dbMan.selectCount("tmaxsso_res", where, tblMap);
    }
    
    /**
     * Filters by substring on res_code and res_name and sorts by res_code. Paging applies only to
     * MySQL or Oracle URLs and only when nStartIndex is not negative and nCountIndex positive.
     * Otherwise every row is returned.
     */
    public ArrayList getRess(
        DBManager dbMan, Res res, int nStartIndex, int nCountIndex) 
    {
        // This column order fixes the getString and getBoolean indexes read in the loop below.
        String query = "SELECT res_code, res_type, p_res_code, res_name, "
            + "res_desc, system_flag FROM tmaxsso_res";
        if (res != null) {
            if (res.res_code != null && res.res_code.length() != 0) {
                // The base text has no WHERE, so the first filter that applies adds WHERE and the
                // second adds AND.
                if (query.indexOf("WHERE") == -1) {
                    query += " WHERE";
                } else {
                    query += " AND";
                }
                query += " res_code LIKE '%" + escapeSql(res.res_code) + "%'";
            }
            if (res.res_name != null && res.res_name.length() != 0) {
                if (query.indexOf("WHERE") == -1) {
                    query += " WHERE";
                } else {
                    query += " AND";
                }
                query += " res_name LIKE '%" + escapeSql(res.res_name) + "%'";
            }            
        }
        // Sorting is added before the map rewrite and the paging wrappers, so in the Oracle form
        // it ends up in the innermost query.
        query += " ORDER BY res_code";
        
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        if (tblMap != null) {
            query = dbMan.exchangeQuery(query, tblMap);
        }         

        // jdbcUrl is matched as a case-sensitive substring. Example: start 20 and count 10 append
        // " LIMIT 20, 10", which gives rows 21 to 30 in res_code order.
        if (sysconf.jdbcUrl.indexOf("mysql") >= 0 
            && nStartIndex >= 0 && nCountIndex > 0) 
        {
            query += " LIMIT " + nStartIndex + ", " + nCountIndex;
        } 
        // The MySQL branch only appends text, while this branch wraps the whole query after the
        // map rewrite, so the rewritten text must still contain FROM.
        if (sysconf.jdbcUrl.indexOf("oracle") >= 0 
            && nStartIndex >= 0 && nCountIndex > 0) 
        {
            // Oracle paging: wrap the query in a rownum subquery
            int index = query.indexOf("FROM");
            // This takes everything before the first FROM, minus the space before it, as the
            // select list. Example with start 11 and count 10: SELECT cols, rn FROM (SELECT cols,
            // rownum as rn FROM (inner ORDER BY res_code)) WHERE rn BETWEEN 12 AND 21. rownum is
            // assigned inside the outer SELECT, after the inner sort, so the numbers follow
            // res_code order.
            query =  query.substring(0, index - 1) + ", rn"
                + " FROM (" 
                + query.substring(0, index - 1) + ", rownum as rn"
                + " FROM (" + query + "))"
                + " WHERE rn BETWEEN " + (nStartIndex + 1)
                + " AND " + (nStartIndex + nCountIndex);
        } 
        
        // With no paging this runs the unlimited query, which for a large table loads every row
        // into the returned list.
        int nRet = dbMan.setNexeQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.getRess()", nRet);
            }
            return null;
        }
        
        // An empty list, not null, means the query ran but matched nothing.
        ArrayList aRes = new ArrayList();
        while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
            Res rec = new Res();
            int i = 1;
            rec.res_code = dbMan.getString(i++);
            rec.res_type = dbMan.getString(i++);
            rec.p_res_code = dbMan.getString(i++);
            rec.res_name = dbMan.getString(i++);
            rec.res_desc = dbMan.getString(i++);
            rec.system_flag = dbMan.getBoolean(i++);
            aRes.add(rec);
        }
        
        return aRes;
    }
    
    /**
     * Returns TMAX_SUCCESS, or the ErrorCode of the first check that fails; the database changes
     * only through the final INSERT. Code, name and type are required, while the parent code and
     * description are not checked and are bound as given, null included.
     */
    public int addRes(DBManager dbMan, Res res) {
        if (res == null) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addRes() : null res info", -1);
            }
            return ErrorCode.TMAXRBAC_ADDRES_NULLRES;
        }
        
        if (res.res_code == null || res.res_code.length() == 0
            || res.res_name == null || res.res_name.length() == 0
            || res.res_type == null || res.res_type.length() == 0) 
        {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addRes() : res info not valid", -1);
            }
            return ErrorCode.TMAXRBAC_ADDRES_NULLPARAM;
        }
        
        // The duplicate check is a separate count run before the insert, with the code escaped and
        // matched exactly.
        String where = "res_code = '" + escapeSql(res.res_code) + "'";
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        int cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        if (cnt > 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.updateRes() : res code is used", -1);
            }            
            return ErrorCode.TMAXRBAC_ADDRES_USEDRESCODE;
        }
        
        // Values are bound to placeholders instead of spliced in, so they do not go through
        // escapeSql. The order of the setPstmt calls below must match this column list.
        String query = "INSERT INTO tmaxsso_res " 
            + "(res_code, res_type, p_res_code, res_name, res_desc, "
            + "system_flag) VALUES (?, ?, ?, ?, ?, ?)";
        
        tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        if (tblMap != null) {
            query = dbMan.exchangeQuery(query, tblMap);
        }   
        // setQuery must succeed before any setPstmt call, because the binds apply to the statement
        // it prepares.
        int nRet = dbMan.setQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : nRet = ", nRet);
            }
            return nRet;
        }
        
        int i = 1;
        dbMan.setPstmtString(i++, res.res_code);
        dbMan.setPstmtString(i++, res.res_type);
        dbMan.setPstmtString(i++, res.p_res_code);
        dbMan.setPstmtString(i++, res.res_name);
        dbMan.setPstmtString(i++, res.res_desc);
        dbMan.setPstmtBoolean(i++, res.system_flag);
        
        // When the insert fails, the status is returned and nothing is written to the admin log.
        nRet = dbMan.exeUpdate();
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addRes()", nRet);
            }
            return nRet;         
        }
        
        // Runs after the change is made; its result is not checked and does not change the
        // returned code.
        CommonAPI.adminLog(dbMan, "RES", 
            "add res : res_code = [" + res.res_code + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }
    
    /**
     * Uses the same validation as addRes but requires the row to exist already. res_code is the
     * key and never changes; every other column is overwritten, so a null parent code or
     * description replaces the stored value.
     */
    public int updateRes(DBManager dbMan, Res res) {
        if (res == null) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateRes() : null res info", -1);
            }
            return ErrorCode.TMAXRBAC_UPDATERES_NULLRES;
        }
        
        if (res.res_code == null || res.res_code.length() == 0
            || res.res_name == null || res.res_name.length() == 0
            || res.res_type == null || res.res_type.length() == 0) 
        {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.updateRes() : res info not valid", -1);
            }        
            return ErrorCode.TMAXRBAC_UPDATERES_NULLPARAM;
        }
        
        // where is reused as the UPDATE condition, so the count and the update target the same
        // escaped code.
        String where = "res_code = '" + escapeSql(res.res_code) + "'";
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        int cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        // Any count not above zero, a negative one included, is treated as a missing resource.
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateRes() : no res info", -1);
            }
            return ErrorCode.TMAXRBAC_UPDATERES_NORES;
        }        

        // Five placeholders; res_code is in the spliced where clause, not bound.
        String query = "UPDATE tmaxsso_res SET res_type = ?, p_res_code = ?, "
            + "res_name = ?, res_desc = ?, system_flag = ? WHERE " + where;
        tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        if (tblMap != null) {
            query = dbMan.exchangeQuery(query, tblMap);
        }       
        int nRet = dbMan.setQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : nRet = ", nRet);
            }
            return nRet;
        }
        
        // The bind order type, parent, name, description, flag follows the SET list.
        int i = 1;
        dbMan.setPstmtString(i++, res.res_type);
        dbMan.setPstmtString(i++, res.p_res_code);
        dbMan.setPstmtString(i++, res.res_name);
        dbMan.setPstmtString(i++, res.res_desc);
        dbMan.setPstmtBoolean(i++, res.system_flag);
        nRet = dbMan.exeUpdate();
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateRes()", nRet);
            }
            return nRet;
        }
        
        CommonAPI.adminLog(dbMan, "RES", 
            "update res : res_code = [" + res.res_code + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }
    
    /**
     * Refuses to delete while anything still refers to the resource. The checks run in order
     * (existence, child resources, role links), and the first one that fails decides the returned
     * code.
     */
    public int deleteRes(DBManager dbMan, String sResCode) {
        if (sResCode == null || sResCode.length() == 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.deleteRes() : invalid parameter", -1);
            }        
            return ErrorCode.TMAXRBAC_DELETERES_NULLPARAM; 
        }
        
        String where = "res_code = '" + escapeSql(sResCode) + "'";
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        int cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.deleteRes() : no res info", -1);
            }
            return ErrorCode.TMAXRBAC_DELETERES_NORES;
        }    
        
        where = "p_res_code = '" + escapeSql(sResCode) + "'";
        // The tblMap fetched above is reused for this count and for the DELETE.
        cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        if (cnt > 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.deleteRes() : "
                    + "res info used in p_res_code", -1);
            }
            return ErrorCode.TMAXRBAC_DELETERES_PARENTRESUSED;
        }         

        where = "res_code = '" + escapeSql(sResCode) + "'";
        // The link table is counted without the table map, as in the role methods below.
        cnt = dbMan.selectCount("tmaxsso_res_role", where);
        if (cnt > 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.deleteRes() : "
                    + "res info used in domain", -1);
            }
            return ErrorCode.TMAXRBAC_DELETERES_RESROLEUSED;
        }

        // The code is spliced in as an escaped literal, so setNexeUpdate runs the statement with
        // no bind step.
        String query = "DELETE FROM tmaxsso_res WHERE res_code = '" 
            + escapeSql(sResCode) + "'";
        if (tblMap != null) {
            query = dbMan.exchangeQuery(query, tblMap);
        }
        int nRet = dbMan.setNexeUpdate(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.deleteRes() : nRet = ", nRet);
            }
            return nRet;
        }
        
        CommonAPI.adminLog(dbMan, "RES", 
            "delete res : res_code = [" + sResCode + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }    
    
    // role -> res
    public int addResToRole(DBManager dbMan, ResRole resRole) {
        // Links a resource to a role with an ACL string. Both codes are required; the role must
        // exist in tmaxsso_role, the resource in tmaxsso_res, and the pair must not be linked yet.
        // acl and p_res_code are not checked and may be null.
        if (resRole == null 
            || resRole.role_code == null || resRole.role_code.length() == 0
            || resRole.res_code == null || resRole.res_code.length() == 0) 
        {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.addResToRole() : invalid parameter", -1);
            }            
            return ErrorCode.TMAXRBAC_ADDRESTOROLE_NULLPARAM;
        }
        
        String where = "role_code = '" + escapeSql(resRole.role_code) + "'"; 
        int cnt = dbMan.selectCount("tmaxsso_role", where);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.addResToRole() : no role info", -1);
            }
            return ErrorCode.TMAXRBAC_ADDRESTOROLE_NOROLE;
        }
        
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        where = "res_code = '" + escapeSql(resRole.res_code) + "'"; 
        cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : no res info", -1);
            }
            return ErrorCode.TMAXRBAC_ADDRESTOROLE_NORES;
        }
        
        // Both start at -1 and are overwritten before use.
        int nRet = -1;
        int i = -1;
        
        where = "role_code = '" + escapeSql(resRole.role_code) + "'" 
                + " AND res_code = '" + escapeSql(resRole.res_code) + "'";
        // Linking the same role and resource twice is refused here with INSERTED, so each pair has
        // at most one row through this method.
        cnt = dbMan.selectCount("tmaxsso_res_role", where);
        if (cnt > 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.addResToRole() : already inserted info", -1);
            }
            return ErrorCode.TMAXRBAC_ADDRESTOROLE_INSERTED;         
        }
        
        // exchangeQuery is not called, so the link table and its columns are used as written.
        String query = "INSERT INTO tmaxsso_res_role (role_code, res_code, "
                + "p_res_code, acl, system_flag) VALUES (?, ?, ?, ?, ?)";
        nRet = dbMan.setQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : nRet = ", nRet);
            }
            return nRet;
        }
        
        i = 1;
        dbMan.setPstmtString(i++, resRole.role_code);
        dbMan.setPstmtString(i++, resRole.res_code);
        dbMan.setPstmtString(i++, resRole.p_res_code);
        dbMan.setPstmtString(i++, resRole.acl);
        dbMan.setPstmtBoolean(i++, resRole.system_flag);
        
        nRet = dbMan.exeUpdate();
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : nRet = ", nRet);
            }
            return nRet;            
        }
        
        CommonAPI.adminLog(dbMan, "ROLE", 
            "add res to role : res_code = [" + resRole.res_code + "] "
            + "-> role_code = [" + resRole.role_code + "], "
            + "ACL = [" + resRole.acl + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }
    
    /**
     * Changes acl, p_res_code and system_flag of an existing link. The role, the resource and the
     * link must all exist, or NOROLE, NORES or NODATA is returned, in that order of checking.
     */
    public int updateResToRole(DBManager dbMan, ResRole resRole) {
        if (resRole == null 
            || resRole.role_code == null || resRole.role_code.length() == 0
            || resRole.res_code == null || resRole.res_code.length() == 0) 
        {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.updateResToRole() : invalid parameter", -1);
            }            
            return ErrorCode.TMAXRBAC_UPDATERESTOROLE_NULLPARAM;
        }
        
        String where = "role_code = '" + escapeSql(resRole.role_code) + "'"; 
        int cnt = dbMan.selectCount("tmaxsso_role", where);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateResToRole() : no role info", -1);
            }
            return ErrorCode.TMAXRBAC_UPDATERESTOROLE_NOROLE;
        }
        
        TblMap tblMap = (TblMap)hashTblMap.get("RESTBLMAP");
        where = "res_code = '" + escapeSql(resRole.res_code) + "'"; 
        cnt = dbMan.selectCount("tmaxsso_res", where, tblMap);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateResToRole() : no res info", -1);
            }
            return ErrorCode.TMAXRBAC_UPDATERESTOROLE_NORES;
        }
        
        int nRet = -1;
        int i = -1;
        
        where = "role_code = '" + escapeSql(resRole.role_code) + "'" 
                + " AND res_code = '" + escapeSql(resRole.res_code) + "'";
        cnt = dbMan.selectCount("tmaxsso_res_role", where);
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.updateResToRole() : no role info", -1);
            }
            return ErrorCode.TMAXRBAC_UPDATERESTOROLE_NODATA;
        }   
        
        // Unlike updateRes, the key values are bound too, so all five values go through
        // placeholders.
        String query = "UPDATE tmaxsso_res_role SET acl = ?, p_res_code = ?, "
            + "system_flag = ? WHERE role_code = ? AND res_code = ?";
        nRet = dbMan.setQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.addResToRole() : nRet = ", nRet);
            }
            return nRet;
        }
        
        // The bind order acl, parent, flag, role, resource must match the placeholders: first the
        // SET list, then the WHERE pair.
        i = 1;
        dbMan.setPstmtString(i++, resRole.acl);
        dbMan.setPstmtString(i++, resRole.p_res_code);
        dbMan.setPstmtBoolean(i++, resRole.system_flag);
        dbMan.setPstmtString(i++, resRole.role_code);
        dbMan.setPstmtString(i++, resRole.res_code);
        
        nRet = dbMan.exeUpdate();
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.updateRole() : nRet = ", nRet);
            }
            return nRet;            
        }        
        
        CommonAPI.adminLog(dbMan, "ROLE", 
            "update res to role : res_code = [" + resRole.res_code + "] "
            + ",role_code = [" + resRole.role_code + "], "
            + "ACL = [" + resRole.acl + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }    
    
    /**
     * Removes one role-to-resource link and returns NODATA when the pair is absent; the rows in
     * tmaxsso_res and tmaxsso_role stay as they are.
     */
    public int deleteResFromRole(DBManager dbMan, ResRole resRole) {
        if (resRole == null 
            || resRole.role_code == null || resRole.role_code.length() == 0
            || resRole.res_code == null || resRole.res_code.length() == 0) 
        {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.deleteResFromRole() : invalid parameter", -1);
            }            
            return ErrorCode.TMAXRBAC_DELETERESFROMROLE_NULLPARAM;
        }
        
        String where = "role_code = '" + escapeSql(resRole.role_code) + "'" 
                + " AND res_code = '" + escapeSql(resRole.res_code) + "'";
        int cnt = dbMan.selectCount("tmaxsso_res_role", where);        
        if (cnt <= 0) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.deleteResFromRole() : invalid parameter", -1);
            }
            return ErrorCode.TMAXRBAC_DELETERESFROMROLE_NODATA;
        }        
        
        // Reuses the escaped where from the count, so the delete targets the same pair that was
        // found.
        String query = "DELETE FROM tmaxsso_res_role WHERE " + where;
        
        int nRet = dbMan.setNexeUpdate(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog(
                    "TmaxRBAC.deleteResFromRole() : nRet = ", nRet);
            }
            return nRet;
        }         
        
        CommonAPI.adminLog(dbMan, "ROLE", 
            "delete res from role : res_code = [" + resRole.res_code + "] "
            + "<- role_code = [" + resRole.role_code + "]");
        
        return ErrorCode.TMAX_SUCCESS;
    }
    
    /**
     * Lists every link of one role. An unknown role gives an empty list, and a failed query gives
     * null.
     */
    public ArrayList getResFromRole(DBManager dbMan, String sRoleCode) {
        String query = "SELECT res_code, acl, p_res_code, system_flag "
                + "FROM tmaxsso_res_role WHERE role_code = '" + escapeSql(sRoleCode) + "'";
                
        int nRet = dbMan.setNexeQuery(query);
        if (nRet != ErrorCode.TMAX_SUCCESS) {
            if (sysconf.sys_debuglog_flag) {
                Utils.printLog("TmaxRBAC.getRole() nRet = ", nRet);
            }
            return null;
        }
        
        ArrayList aResRole = new ArrayList();
        ResRole resRole = null;
        while (dbMan.rsNext() == ErrorCode.TMAX_SUCCESS) {
            resRole = new ResRole();
            int i = 1;
            // role_code is not selected; it is copied from the argument, which every returned row
            // matches because of the WHERE clause.
            resRole.role_code = sRoleCode;
            // Indexes follow this SELECT (res_code, acl, p_res_code, system_flag), which differs
            // from the column order used by the INSERT.
            resRole.res_code = dbMan.getString(i++);
            resRole.acl = dbMan.getString(i++);
            resRole.p_res_code = dbMan.getString(i++);
            resRole.system_flag = dbMan.getBoolean(i++);
            aResRole.add(resRole);
        }
        
        return aResRole;
    }
}
