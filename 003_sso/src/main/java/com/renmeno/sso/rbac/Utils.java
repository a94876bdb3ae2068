/*
 * Static helpers for the RBAC code: zero-padding and incrementing numeric codes, building and
 * parsing yyyyMMdd and yyyyMMddHHmmss timestamp strings in the default time zone, formatting them
 * for display, converting string encodings, hashing passwords, printing log lines, labelling user
 * status codes and escaping SQL literals. The timestamp methods share one layout: getTimeString
 * produces it, and getCInfo(String), addTimeString and the display methods cut it at the same
 * fixed offsets. No method keeps state between calls.
 */
package com.renmeno.sso.rbac;

import com.renmeno.sso.rbac.object.Sysconf;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

public class Utils
{
	/**
	 * Left-pads the decimal form with zeros to str_length, so (7, 3) gives "007"; a number already
	 * longer comes back unchanged, and one of exactly that length skips the loop.
	 */
	public static String concatZero(int integer_to_concat,
		int str_length)
	{
		String str = new Integer(integer_to_concat).toString();
		if ( str.length() > str_length ) return str;

		for( int i = str.length(); i < str_length; i++)
			str = new StringBuffer("0").append(str).toString();
		return str;
	}

	/**
	 * Same padding for a ready string; str must not be null because its length is read first.
	 */
	public static String concatZero(String str, int str_length)
	{
		if ( str.length() > str_length ) return str;

		for( int i = str.length(); i < str_length; i++)
			str = new StringBuffer("0").append(str).toString();
		return str;
	}

	/**
	 * Parses str as an int, adds one and pads back to the original width, so "0099" becomes
	 * "0100", while "999" becomes "1000" because a longer result is not cut. Non-numeric text
	 * throws NumberFormatException.
	 */
	public static String increaseStr(String str)
	{
		if(str == null || str.length() == 0) return null;

		return concatZero(new Integer(str).intValue()+1, str.length());
	}

	/**
	 * Keeps the first character as a prefix and increments the digits after it, so "U0009" becomes
	 * "U0010".
	 */
	public static String increaseIdStr(String str)
	{
		if(str == null || str.length() == 0) return null;

		String sTemp = str.substring(1, str.length());
		sTemp = increaseStr(sTemp);
		return new StringBuffer(String.valueOf(str.charAt(0))).append(sTemp).toString();
	}

	/**
	 * Builds a 14-digit yyyyMMddHHmmss string in the default time zone. Months get +1 because
	 * Calendar counts them from zero. The date is summed into one integer and needs no padding for
	 * four-digit years, but the time sum loses leading zeros: 9:05:07 gives 90507, which the loop
	 * pads to "090507".
	 */
	public static String getTimeString(long time)
	{
		String curDate, curTime;
		Date date = new Date(time);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		curDate = Integer.toString(cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH));
		curTime = Integer.toString(cal.get(Calendar.HOUR_OF_DAY)*10000+cal.get(Calendar.MINUTE)*100+cal.get(Calendar.SECOND));
		while (curTime.length() < 6) {
			// 6 자리수로 맞춰주기 위해 0 붙여줌
			curTime = new StringBuffer(String.valueOf('0')).append(curTime).toString();
		}
		
		return new StringBuffer(String.valueOf(curDate)).append(curTime).toString();
	}

	public static String getTimeString()
	{
		return getTimeString(new Date().getTime());
	}

	/**
	 * The first 8 characters of a getTimeString result are its yyyyMMdd part.
	 */
	public static String getCurrentDate()
	{
		return getTimeString().substring(0, 8);
	}

	public static String getCurrentYear()
	{
		return getTimeString().substring(0, 4);
	}

	// return millisecond
	public static long getCInfo()
	{
		return new Date().getTime();
	}

	// return millisecond.  yyyyMMdd or yyyyMMddHHmmss string to millis
	public static long getCInfo(String sTime)
	{
		// Only lengths 8 and 14 are accepted; anything else, null and empty included, returns -1
		// rather than throwing.
		if(sTime == null || sTime.length() == 0 || (sTime.length() != 8 && sTime.length() != 14))
			return -1;
		else{
			Calendar calendar = Calendar.getInstance();
			// Setting the date and time fields leaves the current instant's milliseconds, so they
			// are cleared first to make the result a whole second.
			calendar.set(Calendar.MILLISECOND, 0);
			// An 8-character input is set to midnight. The calendar is lenient by default, so
			// out-of-range fields roll over instead of failing, while non-digits throw
			// NumberFormatException.
			if(sTime.length() <= 8)
				calendar.set(
					new Integer(sTime.substring(0, 4)).intValue(),
					new Integer(sTime.substring(4, 6)).intValue() -1,
					new Integer(sTime.substring(6, 8)).intValue(),
					0, 0, 0);
			else
				calendar.set(
					new Integer(sTime.substring(0, 4)).intValue(),
					new Integer(sTime.substring(4, 6)).intValue() -1,
					new Integer(sTime.substring(6, 8)).intValue(),
					new Integer(sTime.substring(8, 10)).intValue(),
					new Integer(sTime.substring(10, 12)).intValue(),
					new Integer(sTime.substring(12, 14)).intValue());
			return calendar.getTimeInMillis();
		}
	}

	/**
	 * Reformats the first 8 characters as yyyy-MM-dd; null or shorter input yields the
	 * placeholder, and a 14-digit timestamp is cut to its date.
	 */
	public static String getDisplayDate(String sDate)
	{
		String sDisplayDate = "0000-00-00";

		if(sDate == null || sDate.length() < 8)
			return sDisplayDate;

		sDisplayDate =
			new StringBuffer(String.valueOf(sDate.substring(0, 4)))
			.append('-')
			.append(sDate.substring(4, 6))
			.append('-')
			.append(sDate.substring(6, 8)).toString();

		return sDisplayDate;
	}

	/**
	 * Same slicing as getDisplayDate, with the Korean year, month and day suffixes as separators.
	 */
	public static String getKoreanDisplayDate(String sDate)
	{
		String sDisplayDate = "0000년 00월 00일";

		if(sDate == null || sDate.length() < 8)
			return sDisplayDate;

		sDisplayDate =
			new StringBuffer(String.valueOf(sDate.substring(0, 4)))
			.append("년 ")
			.append(sDate.substring(4, 6))
			.append("월 ")
			.append(sDate.substring(6, 8))
			.append("일")
			.toString();

		return sDisplayDate;
	}

	/**
	 * Needs at least 14 characters and renders yyyy-MM-dd HH:mm:ss; shorter input yields the
	 * all-zero placeholder.
	 */
	public static String getDisplayTime(String sTime)
	{
		String sDisplayTime = "0000-00-00 00:00:00";

		if(sTime == null || sTime.length() < 14)
			return sDisplayTime;

		sDisplayTime =
			new StringBuffer(String.valueOf(sTime.substring(0, 4)))
			.append('-')
			.append(sTime.substring(4, 6))
			.append('-')
			.append(sTime.substring(6, 8))
			.append(' ')
			.append(sTime.substring(8, 10))
			.append(':')
			.append(sTime.substring(10, 12))
			.append(':')
			.append(sTime.substring(12, 14)).toString();

		return sDisplayTime;
	}

	// return sTime1 + sTime2
	public static String addTimeString(String sTime1, String sTime2)
	{
		// Both arguments must be exactly 14 characters, otherwise null. sTime2 is read as an
		// offset in the same layout, so "00000001000000" adds one day.
		if(sTime1 == null || sTime1.length() == 0 || (sTime1.length() != 14) ||
			sTime2 == null || sTime2.length() == 0 || (sTime2.length() != 14) )
			return null;
		else{

			Calendar calendar = Calendar.getInstance();
			calendar.set( new Integer(sTime1.substring(0, 4)).intValue(),
				new Integer(sTime1.substring(4, 6)).intValue() - 1,
				new Integer(sTime1.substring(6, 8)).intValue(),
				new Integer(sTime1.substring(8, 10)).intValue(),
				new Integer(sTime1.substring(10, 12)).intValue(),
				new Integer(sTime1.substring(12, 14)).intValue());

			// Fields are added largest first, and months before days matters: a start on day 31
			// plus one month is clamped to the last day of a shorter month before the days are
			// added.
			calendar.add( Calendar.YEAR, new Integer(sTime2.substring(0, 4)));
			calendar.add( Calendar.MONTH, new Integer(sTime2.substring(4, 6)).intValue());
			calendar.add( Calendar.DAY_OF_MONTH, new Integer(sTime2.substring(6, 8)));
			calendar.add( Calendar.HOUR, new Integer(sTime2.substring(8, 10)));
			calendar.add( Calendar.MINUTE, new Integer(sTime2.substring(10, 12)));
			calendar.add( Calendar.SECOND, new Integer(sTime2.substring(12, 14)));
			// The calendar still holds the current instant's milliseconds, but getTimeString drops
			// them.
			return getTimeString(calendar.getTimeInMillis());
		}
	}

	/**
	 * Shifts the current time by nDate days, backward when negative.
	 */
	public static String addDateToCurTime(int nDate)
	{
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, nDate);
		return getTimeString(cal.getTimeInMillis());
	}

	// 각 문자의 하위 바이트만 모아 기본 문자셋의 문자열로 다시 만드는 함수
	public static String iso8859toEucKR(String iso8859) {
		try {
			if (iso8859 == null || iso8859.length() == 0) {
				return new String();
			}
			// The "Unicode" charset writes a two-byte byte-order mark and then big-endian UTF-16,
			// so length/2-1 is the character count and index 3+2i is the low byte of character i:
			// "AB" encodes as FE FF 00 41 00 42 and yields bytes 41 and 42.
			byte[] isoBytes = iso8859.getBytes("Unicode");
			int euclength = isoBytes.length/2 - 1;
			byte[] eucBytes = new byte[euclength];
			for (int i = 0; i < euclength; i++) {
				eucBytes[i] = isoBytes[3+i*2];
			}
			return new String(eucBytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// (변환할 문자열, 원본 문자 타입, 변환할 문자 타입)
	public static String convLang(String str, String sFromType, String sToType)
	{
		String retStr = new String();
		if(str == null) return retStr;

		try{
			// Encodes with the sFromType charset and decodes those bytes as sToType. An unknown
			// charset name lands in the catch, which logs it and returns the input unchanged.
			retStr = new String(str.getBytes(sFromType), sToType);
		}catch(Exception e)
		{
			System.out.println("convLang() : " + e.toString());
			retStr = str;
		}
		return retStr;
	}

	/**
	 * Hashes the platform-default-charset bytes of s with the SHA digest and returns the result of
	 * Base64.encode on it. Null or empty input, or an unavailable algorithm, yields null.
	 */
	public static String passwdEncrypt(String s)
	{
		if(s == null || s.length() == 0)
			return null;

		MessageDigest messagedigest = null;
		try{
			messagedigest = MessageDigest.getInstance("SHA");
		}catch(Exception exception){
			return null;
		}
		messagedigest.update(s.getBytes());
		return Base64.encode(messagedigest.digest());
	}

	/**
	 * Non-negative codes get a tagged line with the code appended, and negative ones print the
	 * message alone. Returning ret lets a caller log and return a result in one statement.
	 */
	public static int printLog (String logMsg, int ret)
	{
		if(ret >= 0)
			System.out.println(new StringBuffer("[-- TmaxRBAC --] ").append(logMsg).append(" : ret = [" ).append(ret).append("]").toString());
		else
			System.out.println(logMsg);

		return ret;
	}

	/**
	 * Maps codes by exact, case-sensitive match: LV to normal, SU to dormant, NA to too many login
	 * failures, DL to discarded. Null, empty or any other code gives the unknown label.
	 */
	public static String getUserStatusValue(String value)
	{
		String status = "";
		if(value == null || value.length() == 0){
			status = "알 수 없음";
			return status;
		}
		if(value.compareTo("LV") == 0)
			status = "정상";
		else if(value.compareTo("SU") == 0)
			status = "휴면";
		else if(value.compareTo("NA") == 0)
			status = "로그인 오류 횟수 초과";
		else if(value.compareTo("DL") == 0)
			status = "폐기";
		else
			status = "알 수 없음";
		return status;
	}

	/**
	 * Escapes a value for a '...' SQL literal: each quote is doubled (O'Brien becomes O''Brien), and
	 * when the JDBC URL of sysconf contains "mysql" each backslash too (a\b becomes a\\b there). Null
	 * passes through. Percent and underscore are left as they are, so in LIKE filters they stay wildcards.
	 */
	static String escapeSql(String value, Sysconf sysconf)
	{
		if(value == null)
			return null;
		// This is a case-sensitive substring test on jdbcUrl, and a null sysconf or URL skips the
		// backslash doubling.
		if(sysconf != null && sysconf.jdbcUrl != null && sysconf.jdbcUrl.indexOf("mysql") >= 0)
			value = value.replace("\\", "\\\\");
		return value.replace("'", "''");
	}
}
