/*
 * Standalone program that polls one URL on a timer, using the URL, file and interval given as
 * arguments to main. When the URL contains status.html and a 2xx response body is exactly "alive",
 * it creates the file if needed and updates its modification time, so that time records the last
 * success. When the URL contains aclist.html, it overwrites the file with the response body. main
 * fills the static fields before scheduling, and the timer task only reads them.
 */
package com.renmeno.sso.filter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 주기적으로 SSO 서버의 URL을 확인하여, 살아 있으면 파일의 수정 시각을
 * 갱신하고, aclist의 경우 받은 내용을 파일에 기록한다.
 */
public class SSOChecker
{

	/**
	 * 이 프로그램 내부에서 사용하는 파일.
	 */
	static File					aliveFile;
	/**
	 * 밀리초단위 주기
	 */
	static long					_int;
	/**
	 * 확인할 URL
	 */
	static String				_url;
	/**
	 * debug여부
	 */
	static boolean				debug = false;

	static FileOutputStream fos;

	static class CheckTask
			extends
				TimerTask
	{

		/**
		 * 내부 클래스로 확인을 위한 태스크를 실행한다.
		 */
		public void run()
		{
			try {
				URL url = new URL(_url);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();

				con.setDoInput(true);
				con.setDoOutput(false);
				int code;
				byte[] b = new byte[4096];
				try {
					code = con.getResponseCode();
					InputStream in = (InputStream) con.getContent();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						// The whole body is buffered so that it can be compared as text or written
						// to the file at once.
						for (int n; (n = in.read(b)) != -1;)
							out.write(b, 0, n);
					} finally {
						in.close();
					}
					b = out.toByteArray();
				} finally {
					con.disconnect();
				}

				// new String(b) uses the platform default charset, and the body must equal "alive"
				// exactly, with no trailing newline.
				if (code / 100 == 2 && new String(b).equals("alive")
						&& _url.indexOf("status.html") > -1) {
					if (!aliveFile.exists() && !aliveFile.createNewFile()) {
						System.out
								.println("[SSOServerChecker] can't create alive file.");
					}
					aliveFile.setLastModified(System.currentTimeMillis());
					System.out.println("[SSOServerChecker] alive:"
							+ System.currentTimeMillis());
				} else if(_url.indexOf("aclist.html") > -1){
					// This branch writes the body whatever the response code, replacing the file's
					// previous content.
					fos = new FileOutputStream(aliveFile);
					try {
						fos.write(b);
					} finally {
						fos.close();
					}
				} else if (debug) {
					System.out.println("[SSOServerChecker] dead:"
							+ System.currentTimeMillis());
				}
			} catch (Exception e) {
				// Any failure, such as a refused connection, is caught here, so the timer keeps
				// running and tries again next period.
				if (debug) {
					System.out.println("[SSOServerChecker] dead:"
							+ System.currentTimeMillis());
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * 인수가 잘못되었을 때 사용법을 출력한다.
	 */
	static void printErr()
	{
		System.out.println("Invalid arguement.");
		System.out
				.println("java SSOChecker [-d] [url] [file] [interval]");
	}

	/**
	 * @param args 실행 인수
	 */
	public static void main(String args[])
	{
		if (args == null) {
			printErr();
			return;
		}
		try {
			if (args.length == 3) {
				// The interval argument is in seconds: "30" becomes 30000 ms. A non-numeric value
				// is caught below, and main returns without scheduling anything.
				_int = Long.parseLong(args[2]) * 1000;
				aliveFile = new File(args[1]);
				_url = args[0];
			} else if (args.length == 4
					&& args[0].equalsIgnoreCase("-d")) {
				_int = Long.parseLong(args[3]) * 1000;
				aliveFile = new File(args[2]);
				_url = args[1];
				debug = true;
			} else {
				printErr();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Timer t = new Timer();

		// The first check runs after 100 ms and then every _int ms; the Timer's thread is not a
		// daemon, so the program keeps running after main returns.
		t.schedule(new CheckTask(), 100, _int);
	}
}
