/*
 * Polls an HTTP endpoint on a fixed schedule and refreshes a local file's modification time
 * whenever the endpoint answers alive, so the file's timestamp records the last good reply. main
 * parses the command line into static fields, then starts a Timer whose AliveCheckTask reads those
 * fields on every run.
 */
package com.renmeno.sso.util;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class SSOChecker {
	static File aliveFile;
	static long interval;
	static String serverUrl;
	static boolean debug;
	
	static void printErr(){
		System.out.println("Invalid arguement.");
		
		System.out.println("java SSOChecker [-d] [url] [file] [interval]");
	}
	
	public static void main(String[] args) {
		if(args == null){
			printErr();
			return;
		}
		
		try{
			// interval argument is given in seconds
			if(args.length == 3){
				// For example, 30 becomes 30000 ms; a non-numeric value throws and is caught
				// below.
				interval = Long.parseLong(args[2]) * 1000;
				aliveFile = new File(args[1]);
				serverUrl = args[0];
			}else if(args.length == 4 && args[0].equalsIgnoreCase("-d")){
				interval = Long.parseLong(args[3]) * 1000;
				aliveFile = new File(args[2]);
				serverUrl = args[1];
				debug = true;
			}else{
				printErr();
				return;
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		// The timer thread is not a daemon, so it keeps the process running after main returns.
		Timer timer = new Timer();
		// The first check runs 100 ms after start, then every interval ms.
		timer.schedule(new AliveCheckTask(), 100, interval);
	}
	
	static class AliveCheckTask extends TimerTask{
		public void run(){
			int code;
			HttpURLConnection con = null;
			
			try{
				URL url = new URL(serverUrl);
				
				con = (HttpURLConnection)url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(false);

				code = con.getResponseCode();
				
				InputStream in = (InputStream)con.getContent();
				// Only five bytes are compared; a short read leaves zero bytes, so the text cannot
				// equal "alive".
				byte[] buf = new byte[5];
				in.read(buf);
				con.disconnect();
				
				// server is alive on a 2xx response whose body starts with "alive"; touch the alive file
				if(((code / 100) == 2) && (new String(buf).equals("alive"))){
					if(!aliveFile.exists()){
						if(!aliveFile.createNewFile()){
							System.out.println("[SSOServerChecker] can't create alive file.");
						}
					}
					// Runs for an existing file too, so its timestamp moves forward on each
					// successful check.
					aliveFile.setLastModified(System.currentTimeMillis());
					
					System.out.println("[SSOServerChecker] alive:" + System.currentTimeMillis());
				}else if(debug){
					System.out.println("[SSOServerChecker] dead:" + System.currentTimeMillis());
				}
			}catch(Exception e){
				if(debug){
					System.out.println("[SSOServerChecker] dead:" + System.currentTimeMillis());
				}
				e.printStackTrace();
			}finally{
				if(con != null){
					con.disconnect();
				}
			}
			
		}
	}
}
