/*
 * Declares the RBAC operations for applications: login, logout and admin login; lookup, count,
 * paged listing, add, update and delete for domains, orgs, duties, users, user properties, display
 * groups, displays, roles and resources; linking roles to domains, orgs, duties, users and
 * displays, and resources to roles; and reading or updating a sysconf file. No method here takes a
 * DBManager, while the matching RoleAPI methods need one on every call. Every list method returns
 * a raw ArrayList, and every count method returns an int.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Disp;
import com.renmeno.sso.rbac.object.DispGroup;
import com.renmeno.sso.rbac.object.Domain;
import com.renmeno.sso.rbac.object.Duty;
import com.renmeno.sso.rbac.object.Org;
import com.renmeno.sso.rbac.object.Prop;
import com.renmeno.sso.rbac.object.Res;
import com.renmeno.sso.rbac.object.ResRole;
import com.renmeno.sso.rbac.object.Role;
import com.renmeno.sso.rbac.object.Sysconf;
import com.renmeno.sso.rbac.object.User;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

/**
 *
 * TmaxRBAC application용 API interface
 *
 */
public interface TmaxRBACInterface {
	public int login(String csUserId, String csPwd, String csDomain);

	public int login(HttpSession csSession, String csUserId, String csPwd, String csDomain);

	public int logout(String csUserId);

	public int adminLogin(String csAdminID, String csAdminPwd);

	/* Domain */

	public Domain getDomain(String csDomainCode);

	public int getDomainSize(String csDomainCode, String csDomainName);

	/**
	 * nStartIndex and nCountIndex select a page. RoleAPI.getRoles pages only when the start is not
	 * negative and the count above zero.
	 */
	public ArrayList getDomains(String csDomainCode, String csDomainName, int nStartIndex, int nCountIndex);

	public int addDomain(Domain csDomain);

	public int updateDomain(Domain csDomain);

	public int deleteDomain(String csDomainCode);

	public ArrayList getDomainRole(String csDomain);

	public int addRoleToDomain(String csDomain, String csRoleCode);

	public int deleteRoleFromDomain(String csDomain, String csRoleCode);

	/* org */

	public Org getOrg(String csOrgCode);

	public int getOrgSize(String csOrgCode, String csOrgName);

	public ArrayList getOrgs(String csOrgCode, String csOrgName, int nStartIndex, int nCountIndex);

	public int addOrg(Org csOrg);

	public int updateOrg(Org csOrg);

	public int deleteOrg(String csOrgCode);

	public ArrayList getOrgRole(String csOrg);

	public int addRoleToOrg(String csOrg, String csRoleCode);

	public int deleteRoleFromOrg(String csOrg, String csRoleCode);

	/* duty */

	public Duty getDuty(String csDutyCode);

	public int getDutySize(String csDutyCode, String csDutyName);

	/**
	 * Takes the search condition as a Duty object rather than code and name strings, the way
	 * RoleAPI.getRoleSize takes a Role as its condition.
	 */
	public int getDutySize(Duty duty);

	public ArrayList getDutys(String csDutyCode, String csDutyName, int nStartIndex, int nCountIndex);

	public ArrayList getDutys(Duty duty, int nStartIndex, int nCountIndex);

	public int addDuty(Duty csDuty);

	public int updateDuty(Duty csDuty);

	public int deleteDuty(String csDutyCode);

	public ArrayList getDutyRole(String csDuty);

	public int addRoleToDuty(String csDuty, String csRoleCode);

	public int deleteRoleFromDuty(String csDuty, String csRoleCode);

	/* user */

	public User getUser(String csUserId);

	public int getUserSize(String csUserId, String csUserName);

	public int getUserSize(User csUser);

	public ArrayList getUsers(String csUserId, String csUserName, int nStartIndex, int nCountIndex);

	public ArrayList getUsers(User csUser, int nStartIndex, int nCountIndex);

	public int addUser(User csUser);

	public int updateUser(User csUser);

	public int deleteUser(String csUserId);

	public int changePasswd(String csUserId, String csOldPasswd, String csNewPasswd);

	public int resetPasswd(String csUserId, String csNewPasswd);

	public int resetUserStatus(ArrayList aUserId);

	public ArrayList getUserRole(String csUserId);

	public int addRoleToUser(String csUserId, String csRoleCode);

	public int deleteRoleFromUser(String csUserId, String csRoleCode);

	public String getUserACL(String csUserId, String csAppCode);

	public String getUserRoleCode(String csUserId, String csAppCode);

	/* user property */

	public Prop getUserProp(String csPropCode);

	public int getUserPropsSize(String csUserID, String csPropCode);

	public ArrayList getUserProps(String csUserID, String csPropCode, int nStartIndex, int nCountIndex);

	public int addUserProp(Prop csProp);

	public int updateUserProp(Prop csProp);

	public int deleteUserProp(String csPropCode);

	public int changePropSeqno(String csPropCode, int nSeqno);

	/* displaygroup */

	public DispGroup getDispGroup(String csDispGroupCode);

	public int getDispGroupsSize(String csDispGroupCode, String csDispGroupName);

	public ArrayList getDispGroups(String csDispGroupCode, String csDispGroupName, int nStartIndex, int nCountIndex);

	public int addDispGroup(DispGroup csDispGroup);

	public int updateDispGroup(DispGroup csDispGroup);

	public int deleteDispGroup(String csDispGroupCode);

	/* display */

	public Disp getDisp(String csDispCode);

	public int getDispsSize(String csDispCode, String csDispName);

	/**
	 * Takes a role code besides code and name, while getDispsSize takes only code and name, so a
	 * count and a list can be asked with different filters.
	 */
	public ArrayList getDisps(String csDispCode, String csDispName, String csRoleCode, int nStartIndex, int nCountIndex);

	public int addDisp(Disp csDisp);

	public int updateDisp(Disp csDisp);

	public int deleteDisp(String csDispCode);

	public int addDispToGroup(String csDispCode, String csDispGroupCode);

	public int deleteDispFromGroup(String csDispCode, String csDispGroupCode);

	public int addRoleToDisp(String csDispCode, String csRoleCode);

	public int deleteRoleToDisp(String csDispCode, String csRoleCode);

	/* role */

	public Role getRole(String csRoleCode);

	/**
	 * RoleAPI.getRoleSize adds a LIKE '%term%' condition on role_code and on role_name, joined by
	 * AND, and adds no condition for a term that is null or empty.
	 */
	public int getRoleSize(String csRoleCode, String csRoleName);

	/**
	 * RoleAPI.getRoles sorts by role_code and returns null when the query fails but an empty list
	 * when no row matches.
	 */
	public ArrayList getRoles(String csRoleCode, String csRoleName, int nStartIndex, int nCountIndex);

	/**
	 * RoleAPI.addRole needs both role_code and role_name, rejects a role_code already in
	 * tmaxsso_role with TMAXRBAC_ADDROLE_USEDROLECODE, and stores a null role_desc or disp_code as
	 * SQL NULL.
	 */
	public int addRole(Role csRole);

	/**
	 * RoleAPI.updateRole needs the role to exist and always rewrites role_desc and disp_code, so a
	 * null in either field clears that column.
	 */
	public int updateRole(Role csRole);

	/**
	 * RoleAPI.deleteRole refuses while the role is linked in tmaxsso_domain_role, tmaxsso_org_role
	 * or tmaxsso_user_role. It then deletes the role row and only afterwards the tmaxsso_res_role
	 * rows, so if the second delete fails, the role row is already gone.
	 */
	public int deleteRole(String csRoleCode);

	/* resource */

	public Res getRes(String csResCode);

	public int getResSize(String csResCode, String csResName);

	public ArrayList getRess(String csResCode, String csResName, int nStartIndex, int nCountIndex);

	public int addRes(Res csRes);

	public int updateRes(Res csRes);

	public int deleteRes(String csResCode);

	public int addResToRole(ResRole csResRole);

	public int updateResToRole(ResRole csResRole);

	public int deleteResFromRole(ResRole csResRole);

	public Sysconf readSysconfFile(String csPath);

	public int updateSysconfFile(String csPath, Sysconf csSysconf);

}
