/*
 * Holds the integer status codes that database, RBAC and configuration-file calls return, so a
 * caller compares the returned int with these fields. Zero means success and the other two general
 * codes are negative. Every specific code is a positive hex value: the top byte names the
 * subsystem (0x10, 0x20 or 0xa0), the middle byte the operation and the low byte the failure case.
 * Several RBAC operations reuse the same values, so a code only has meaning together with the call
 * that returned it.
 */
package com.renmeno.sso.rbac;

/**
 * Every field is public static but not final, so none is a compile-time constant: they cannot be
 * used as switch case labels, and each comparison reads the field's current value at run time.
 */
public class ErrorCode{

	/**
	 * TMAX_SUCCESS is the only zero code, and every specific code below is positive, so a negative
	 * result can only be one of the two general errors.
	 */
	public static int TMAX_SUCCESS = 0;
	public static int TMAX_ERROR = -1;
	public static int TMAX_DBCONNECT = -2;
	
	/*
	 * DBMan class error code
	 */
	public static int DBMAN_DBCONNECT_DRIVERNAME         = 0x100001;
	/**
	 * In the DBMan range the middle byte picks the operation, from 0x1000 for connecting up to
	 * 0x100c for advancing a result set, and the low byte counts cases from 01. For example
	 * 0x100002 splits into subsystem 0x10, operation 0x00 and case 02, the case after the
	 * driver-name one.
	 */
	public static int DBMAN_DBCONNECT_GETCONNECTION      = 0x100002;
	public static int DBMAN_DBCLOSE_EXCEPTION            = 0x100101;
	public static int DBMAN_SETQUERY_NULLCONNECTION      = 0x100201;
	public static int DBMAN_SETQUERY_EXCEPTION           = 0x100202;
	/**
	 * The selectCount group 0x1003 has cases 01 to 05; its later cases share names with the
	 * separate setQuery, exeQuery and rsNext groups but have their own values, so the caller can
	 * still tell which entry point failed.
	 */
	public static int DBMAN_SELECTCOUNT_NULLCONNECTION   = 0x100301;
	public static int DBMAN_SELECTCOUNT_FROMPARAM        = 0x100302;
	public static int DBMAN_SELECTCOUNT_SETQUERY         = 0x100303;
	public static int DBMAN_SELECTCOUNT_EXEQUERY         = 0x100304;
	public static int DBMAN_SELECTCOUNT_RSNEXT           = 0x100305;
	/**
	 * Most statement groups from 0x1004 to 0x100b use 01 for a null statement and 02 for an
	 * exception, so the low byte alone separates a missing statement from a failed call.
	 */
	public static int DBMAN_EXEUPDATE_NULLPSTMT          = 0x100401;
	public static int DBMAN_EXEUPDATE_EXCEPTION          = 0x100402;
	public static int DBMAN_SETPSTMTSTRING_NULLPSTMT     = 0x100501;
	public static int DBMAN_SETPSTMTSTRING_EXCEPTION     = 0x100502;
	public static int DBMAN_SETPSTMTINT_NULLPSTMT        = 0x100601;
	public static int DBMAN_SETPSTMTINT_EXCEPTION        = 0x100602;
	public static int DBMAN_SETPSTMTBOOLEAN_NULLPSTMT    = 0x100701;
	public static int DBMAN_SETPSTMTBOOLEAN_EXCEPTION    = 0x100702;
	public static int DBMAN_SETPSTMTFLOAT_NULLPSTMT      = 0x100801;
	public static int DBMAN_SETPSTMTFLOAT_EXCEPTION      = 0x100802;
	public static int DBMAN_SETPSTMTBYTES_NULLPSTMT      = 0x100901;
	public static int DBMAN_SETPSTMTBYTES_EXCEPTION      = 0x100902;
	/**
	 * The file group 0x100a has an extra case at 02, so its exception code is 03; a check that
	 * reads low byte 02 as an exception would misread 0x100a02.
	 */
	public static int DBMAN_SETPSTMTFILE_NULLPSTMT       = 0x100a01;
	public static int DBMAN_SETPSTMTFILE_FIELEXIST       = 0x100a02;
	public static int DBMAN_SETPSTMTFILE_EXCEPTION       = 0x100a03;
	public static int DBMAN_EXEQUERY_NULLPSTMT           = 0x100b01;
	public static int DBMAN_EXEQUERY_EXCEPTION           = 0x100b02;
	public static int DBMAN_RSNEXT_NULLRS                = 0x100c01;
	public static int DBMAN_RSNEXT_NEXTFAIL              = 0x100c02;
	public static int DBMAN_RSNEXT_EXCEPTION             = 0x100c03;
	
	/*
	 * TmaxRBAC class error code
	 */
	public static int TMAXRBAC_ADMINLOGIN_PARAM                 = 0x200001;
	/**
	 * The RBAC range starts at 0x2000 for admin login, then goes through 0x2001 login, 0x2002
	 * logout and 0x2003 password change before it jumps to 0x2011 for the entity groups.
	 */
	public static int TMAXRBAC_ADMINLOGIN_LOGINERROR            = 0x200002;
	
	/**
	 * Login has the most cases of any group, 01 through 0x0c, so the next free value in this group
	 * is 0x20010d.
	 */
	public static int TMAXRBAC_LOGIN_PARAM                      = 0x200101;
	public static int TMAXRBAC_LOGIN_LOGINERROR                 = 0x200102;
	public static int TMAXRBAC_LOGIN_STATUSINVALID              = 0x200103;
	public static int TMAXRBAC_LOGIN_SUSPENDEDUSER              = 0x200104;
	public static int TMAXRBAC_LOGIN_PASSWORDFAILEDUSER         = 0x200105;
	public static int TMAXRBAC_LOGIN_DELETEDUSER                = 0x200106;
	public static int TMAXRBAC_LOGIN_PASSWDFAILCNT              = 0x200107;
	public static int TMAXRBAC_LOGIN_PASSWD                     = 0x200108;
	public static int TMAXRBAC_LOGIN_ACCESSIP                   = 0x200109;
	public static int TMAXRBAC_LOGIN_MULTILOGIN                 = 0x20010a;
	public static int TMAXRBAC_LOGIN_SUSPENDED                  = 0x20010b;
	public static int TMAXRBAC_LOGIN_PASSWDSETTIME              = 0x20010c;
	
	public static int TMAXRBAC_LOGOUT_PARAM                     = 0x200201;
	public static int TMAXRBAC_LOGOUT_LOGOUTERROR               = 0x200202;

	public static int TMAXRBAC_CHANGEPASSWD_PARAM               = 0x200301;
	public static int TMAXRBAC_CHANGEPASSWD_OLDPASSWD           = 0x200302;
	
	/**
	 * The domain codes set a pattern shared by several entities: add uses operation byte 0x11,
	 * update 0x12 and delete 0x13, with 01 for the null object, 02 for a null parameter and 03 for
	 * a used code or a missing entry.
	 */
	public static int TMAXRBAC_ADDDOMAIN_NULLDOMAIN             = 0x201101;
	public static int TMAXRBAC_ADDDOMAIN_NULLPARAM              = 0x201102;
	public static int TMAXRBAC_ADDDOMAIN_USEDDOMAINCODE         = 0x201103;
	
	public static int TMAXRBAC_UPDATEDOMAIN_NULLDOMAIN          = 0x201201;
	public static int TMAXRBAC_UPDATEDOMAIN_NULLPARAM           = 0x201202;
	public static int TMAXRBAC_UPDATEDOMAIN_NODOMAIN            = 0x201203;
	
	public static int TMAXRBAC_DELETEDOMAIN_NULLPARAM           = 0x201301;
	public static int TMAXRBAC_DELETEDOMAIN_NODOMAIN            = 0x201302;
	public static int TMAXRBAC_DELETEDOMAIN_ORGUSED             = 0x201303;
	public static int TMAXRBAC_DELETEDOMAIN_DOMAINROLEUSED      = 0x201304;
	
	/**
	 * Org, duty, prop, display group and display codes repeat the domain values exactly, so
	 * TMAXRBAC_ADDORG_NULLORG equals TMAXRBAC_ADDDOMAIN_NULLDOMAIN (both 0x201101), and an == test
	 * against either one matches both.
	 */
	public static int TMAXRBAC_ADDORG_NULLORG                   = 0x201101;
	public static int TMAXRBAC_ADDORG_NULLPARAM                 = 0x201102;
	public static int TMAXRBAC_ADDORG_USEDORGCODE               = 0x201103;
	
	public static int TMAXRBAC_UPDATEORG_NULLORG                = 0x201201;
	public static int TMAXRBAC_UPDATEORG_NULLPARAM              = 0x201202;
	public static int TMAXRBAC_UPDATEORG_NOORG                  = 0x201203;
	
	public static int TMAXRBAC_DELETEORG_NULLPARAM              = 0x201301;
	public static int TMAXRBAC_DELETEORG_NOORG                  = 0x201302;
	public static int TMAXRBAC_DELETEORG_ORGUSED                = 0x201303;
	/**
	 * This and P_ORGUSED below have the same value, 0x201303, as ORGUSED, so a caller of org
	 * deletion gets one number for all three cases.
	 */
	public static int TMAXRBAC_DELETEORG_DUTYUSED               = 0x201303;
	public static int TMAXRBAC_DELETEORG_ORGROLEUSED            = 0x201304;
	
	public static int TMAXRBAC_DELETEORG_P_ORGUSED              = 0x201303;
	
	public static int TMAXRBAC_ADDDUTY_NULLDUTY                 = 0x201101;
	public static int TMAXRBAC_ADDDUTY_NULLPARAM                = 0x201102;
	public static int TMAXRBAC_ADDDUTY_USEDDUTYCODE             = 0x201103;
	
	public static int TMAXRBAC_UPDATEDUTY_NULLDUTY              = 0x201201;
	public static int TMAXRBAC_UPDATEDUTY_NULLPARAM             = 0x201202;
	public static int TMAXRBAC_UPDATEDUTY_NODUTY                = 0x201203;
	
	public static int TMAXRBAC_DELETEDUTY_NULLPARAM             = 0x201301;
	public static int TMAXRBAC_DELETEDUTY_NODUTY                = 0x201302;
	public static int TMAXRBAC_DELETEDUTY_DUTYUSED              = 0x201303;
	public static int TMAXRBAC_DELETEDUTY_DUTYROLEUSED          = 0x201304;

	/**
	 * As with org deletion, DUTYUSED and this code are both 0x201303, so they cannot be told apart
	 * by value.
	 */
	public static int TMAXRBAC_DELETEDUTY_P_DUTYUSED            = 0x201303;
	
	/**
	 * User codes break the shared pattern with their own operation bytes, 0x2014, 0x2015 and
	 * 0x2016, so they collide neither with each other nor with the entity codes above.
	 */
	public static int TMAXRBAC_ADDUSER_NULLUSER                 = 0x201401;
	public static int TMAXRBAC_ADDUSER_NULLPARAM                = 0x201402;
	public static int TMAXRBAC_ADDUSER_USEDLOGINID              = 0x201403;
	
	public static int TMAXRBAC_UPDATEUSER_NULLUSER              = 0x201501;
	public static int TMAXRBAC_UPDATEUSER_NULLPARAM             = 0x201502;
	public static int TMAXRBAC_UPDATEUSER_NOUSER                = 0x201503;
	
	public static int TMAXRBAC_DELETEUSER_NULLPARAM             = 0x201601;
	public static int TMAXRBAC_DELETEUSER_ADMINUSER             = 0x201602;
	public static int TMAXRBAC_DELETEUSER_NOUSER                = 0x201603;
	public static int TMAXRBAC_DELETEUSER_ORGUSED               = 0x201604;
	public static int TMAXRBAC_DELETEUSER_ROLEUSED              = 0x201605;
	
	/**
	 * This code sits in the delete-user group 0x2016 as case 07. Case 06 is left unused, and the
	 * value differs from every delete-user code.
	 */
	public static int TMAXRBAC_SETUSERSTATUS_PARAM              = 0x201607;
	
	public static int TMAXRBAC_ADDPROP_NULLPROP                 = 0x201101;
	public static int TMAXRBAC_ADDPROP_NULLPARAM                = 0x201102;
	public static int TMAXRBAC_ADDPROP_USEDPROPCODE             = 0x201103;
	/**
	 * UNKNOWNDISPGRP uses 0x201703, outside the 0x2011 add group. The same value belongs to
	 * TMAXRBAC_ADDROLE_USEDROLECODE and TMAXRBAC_ADDRES_USEDRESCODE, and the update-prop variant
	 * below has it too.
	 */
	public static int TMAXRBAC_ADDPROP_UNKNOWNDISPGRP           = 0x201703;
	
	public static int TMAXRBAC_UPDATEPROP_NULLPROP              = 0x201201;
	public static int TMAXRBAC_UPDATEPROP_NULLPARAM             = 0x201202;
	public static int TMAXRBAC_UPDATEPROP_NOPROP                = 0x201203;
	public static int TMAXRBAC_UPDATEPROP_UNKNOWNDISPGRP        = 0x201703;
	
	public static int TMAXRBAC_DELETEPROP_NULLPARAM             = 0x201301;
	public static int TMAXRBAC_DELETEPROP_NOPROP                = 0x201302;
	public static int TMAXRBAC_DELETEPROP_PROPUSED              = 0x201303;
	public static int TMAXRBAC_DELETEPROP_DUTYUSED              = 0x201303;
	public static int TMAXRBAC_DELETEPROP_PROPROLEUSED          = 0x201304;

	public static int TMAXRBAC_DELETEPROP_P_PROPUSED            = 0x201303;
	
	/**
	 * The sequence-number codes reuse the delete group 0x2013, so 0x201303 means over the maximum
	 * sequence number here but an entity still in use when a delete call returns it.
	 */
	public static int TMAXRBAC_CHANGEPROPSEQNO_NULLPARAM        = 0x201301;
	public static int TMAXRBAC_CHANGEPROPSEQNO_NOPROP           = 0x201302;
	public static int TMAXRBAC_CHANGEPROPSEQNO_OVERMAXSEQNO     = 0x201303;
	
	public static int TMAXRBAC_ADDDISPGRP_NULLDISPGRP           = 0x201101;
	public static int TMAXRBAC_ADDDISPGRP_NULLPARAM             = 0x201102;
	public static int TMAXRBAC_ADDDISPGRP_USEDDISPGRPCODE       = 0x201103;
	
	public static int TMAXRBAC_UPDATEDISPGRP_NULLDISPGRP        = 0x201201;
	public static int TMAXRBAC_UPDATEDISPGRP_NULLPARAM          = 0x201202;
	public static int TMAXRBAC_UPDATEDISPGRP_NODISPGRP          = 0x201203;
	
	public static int TMAXRBAC_DELETEDISPGRP_NULLPARAM          = 0x201301;
	public static int TMAXRBAC_DELETEDISPGRP_NODISPGRP          = 0x201302;
	public static int TMAXRBAC_DELETEDISPGRP_DISPGRPUSED        = 0x201303;
	
	public static int TMAXRBAC_ADDDISP_NULLDISP                 = 0x201101;
	public static int TMAXRBAC_ADDDISP_NULLPARAM                = 0x201102;
	public static int TMAXRBAC_ADDDISP_USEDDISPCODE             = 0x201103;
	
	public static int TMAXRBAC_UPDATEDISP_NULLDISP              = 0x201201;
	public static int TMAXRBAC_UPDATEDISP_NULLPARAM             = 0x201202;
	public static int TMAXRBAC_UPDATEDISP_NODISP                = 0x201203;
	
	public static int TMAXRBAC_DELETEDISP_NULLPARAM             = 0x201301;
	public static int TMAXRBAC_DELETEDISP_NODISP                = 0x201302;
	
	/**
	 * Role and resource codes share a second pattern: add 0x2017, update 0x2018 and delete 0x2019.
	 * So TMAXRBAC_ADDRES_NULLRES equals TMAXRBAC_ADDROLE_NULLROLE (0x201701), and 0x201903 means a
	 * domain in use for role deletion but a parent resource in use for resource deletion.
	 */
	public static int TMAXRBAC_ADDROLE_NULLROLE                 = 0x201701;
	public static int TMAXRBAC_ADDROLE_NULLPARAM                = 0x201702;
	public static int TMAXRBAC_ADDROLE_USEDROLECODE             = 0x201703;
	
	public static int TMAXRBAC_UPDATEROLE_NULLROLE              = 0x201801;
	public static int TMAXRBAC_UPDATEROLE_NULLPARAM             = 0x201802;
	public static int TMAXRBAC_UPDATEROLE_NOROLE                = 0x201803;
	
	public static int TMAXRBAC_DELETEROLE_NULLPARAM             = 0x201901;
	public static int TMAXRBAC_DELETEROLE_NOROLE                = 0x201902;
	public static int TMAXRBAC_DELETEROLE_DOMAINUSED            = 0x201903;
	public static int TMAXRBAC_DELETEROLE_ORGUSED               = 0x201904;
	public static int TMAXRBAC_DELETEROLE_USERROLEUSED          = 0x201905;
	
	public static int TMAXRBAC_ADDRES_NULLRES                   = 0x201701;
	public static int TMAXRBAC_ADDRES_NULLPARAM                 = 0x201702;
	public static int TMAXRBAC_ADDRES_USEDRESCODE               = 0x201703;
	
	public static int TMAXRBAC_UPDATERES_NULLRES                = 0x201801;
	public static int TMAXRBAC_UPDATERES_NULLPARAM              = 0x201802;
	public static int TMAXRBAC_UPDATERES_NORES                  = 0x201803;
	
	public static int TMAXRBAC_DELETERES_NULLPARAM              = 0x201901;
	public static int TMAXRBAC_DELETERES_NORES                  = 0x201902;
	public static int TMAXRBAC_DELETERES_PARENTRESUSED          = 0x201903;
	public static int TMAXRBAC_DELETERES_RESROLEUSED            = 0x201904;
	
	/**
	 * The mapping groups for role-resource, role-user and role-org get their own operation bytes,
	 * 0x201a to 0x201e and 0x2020 to 0x2023, so their codes are unique in the RBAC range. In each
	 * add group, case 04 is the already-inserted case.
	 */
	public static int TMAXRBAC_ADDRESTOROLE_NULLPARAM           = 0x201a01;
	public static int TMAXRBAC_ADDRESTOROLE_NOROLE              = 0x201a02;
	public static int TMAXRBAC_ADDRESTOROLE_NORES               = 0x201a03;
	public static int TMAXRBAC_ADDRESTOROLE_INSERTED            = 0x201a04;
	
	public static int TMAXRBAC_UPDATERESTOROLE_NULLPARAM        = 0x201b01;
	public static int TMAXRBAC_UPDATERESTOROLE_NOROLE           = 0x201b02;
	public static int TMAXRBAC_UPDATERESTOROLE_NORES            = 0x201b03;
	public static int TMAXRBAC_UPDATERESTOROLE_NODATA           = 0x201b04;
	
	public static int TMAXRBAC_DELETERESFROMROLE_NULLPARAM      = 0x201c01;
	public static int TMAXRBAC_DELETERESFROMROLE_NODATA         = 0x201c02;
	
	public static int TMAXRBAC_ADDROLETOUSER_NULLPARAM          = 0x201d01;	
	/**
	 * Its value 0x201d02 makes it case 02 of the 0x201d group, between that group's null-parameter
	 * and no-role codes.
	 */
	public static int TMAXRBAC_ADDRESTOROLE_NOUSER              = 0x201d02;	
	public static int TMAXRBAC_ADDROLETOUSER_NOROLE             = 0x201d03;	
	public static int TMAXRBAC_ADDROLETOUSER_INSERTED           = 0x201d04;	
	
	public static int TMAXRBAC_DELETEROLEFROMUSER_NULLPARAM     = 0x201e01;
	public static int TMAXRBAC_DELETEROLEFROMUSER_NODATA        = 0x201e02;
	
	/**
	 * Operation byte 0x1f is never used, so the groups go from 0x201e straight to 0x2020, and this
	 * group has only its null-parameter case.
	 */
	public static int TMAXRBAC_UPDATEUSERACL_NULLPARAM          = 0x202001;
	
	public static int TMAXRBAC_ADDROLETOORG_NULLPARAM           = 0x202101;
	/**
	 * Its value 0x202102 makes it case 02 of the 0x2021 group, next to that group's null-parameter
	 * and no-role codes.
	 */
	public static int TMAXRBAC_ADDRESTOROLE_NOORG               = 0x202102;
	public static int TMAXRBAC_ADDROLETOORG_NOROLE              = 0x202103;
	public static int TMAXRBAC_ADDROLETOORG_INSERTED            = 0x202104;
	
	public static int TMAXRBAC_DELETEROLEFROMORG_NULLPARAM      = 0x202201;
	public static int TMAXRBAC_DELETEROLEFROMORG_NODATA         = 0x202202;
	
	public static int TMAXRBAC_UPDATEORGACL_NULLPARAM           = 0x202301;
	
	/*
	 * SysConfMan class error code
	 */
	public static int TMAXRBAC_READSYSCONFFILE_IOERROR          = 0xa00101;
	/**
	 * The configuration-file codes carry the TMAXRBAC prefix but sit in the 0xa0 range: read is
	 * 0xa00101 and write 0xa00102, two cases of one group.
	 */
	public static int TMAXRBAC_WRITESYSCONFFILE_IOERROR         = 0xa00102;
	
}
