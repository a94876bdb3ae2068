/*
 * Exercises socket handling with plain local sockets. Stress threads open and close connections in
 * endless loops, and a listener thread on port 9090 keeps only its latest accepted connection. An
 * inspection thread probes port 9090 once a second and replaces the listener when the probe cannot
 * connect. No data is sent or read on any of these sockets.
 */
package com.renmeno.sso.server.clustering;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class receiverTest {

	private void process() {
		
		//stress test
		Receiver receiver = new Receiver();
		Receiver_inspection ins = new Receiver_inspection(receiver);
		Receiver_stress stres = new Receiver_stress();
		try {
			// Six stress threads, each hitting its own port from 9011 to 9023, run until the
			// process is killed, since their loops never end.
			new Receiver_stress(9011).start();
			new Receiver_stress(9012).start();
			new Receiver_stress(9013).start();
			
			new Receiver_stress(9021).start();
			new Receiver_stress(9022).start();
			new Receiver_stress(9023).start();
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}

	public receiverTest() {
		process();
	}
 
	/**
	 * Connects and immediately closes in a tight loop with no pause; a failed connect only prints
	 * a line and retries at once.
	 */
	private class Receiver_stress extends Thread {
		
		String ip = "localhost";
		int port = 9090;
		
		public void run() {
			super.run();
			Socket socket;
			while (true) {
				try {
					socket = new Socket(ip, port);
					socket.close();
					socket = null;
				} catch (UnknownHostException e) {
					System.out.println("stress unkown");
				} catch (IOException e) {
					System.out.println("stress ioException");
				}
			}
		}
		
		public Receiver_stress() {
		}
		/**
		 * Overrides the default target port of 9090.
		 */
		public Receiver_stress(int _port) {
			this.port = _port;
		}
	}
	
	private class Receiver_inspection extends Thread {

		//inspect.
		String ip = "localhost";
		int port = 9090;
		Socket socket;
		Receiver receiver;
		
		public Receiver_inspection(Receiver receiver) {
			this.receiver = receiver;
		}
		
		public void run() {
			super.run();
			while(true) {
				try {
					// The socket options are set and the socket is closed right away, so the probe
					// only checks that something accepts on the port.
					socket = new Socket(ip,port);
					socket.setSoTimeout(120000);
					socket.setSoLinger(true, 0);
					socket.setTcpNoDelay(true);					
					socket.close();
					socket = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
					System.out.println("unkown host");
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("not running");
					// A refused probe tears down the current listener, closing its server socket
					// and streams, and starts a fresh one that binds 9090 again.
					receiver.destroy();
					receiver = null;
					receiver = new Receiver();
					receiver.start();					
				}
			}
		}
	}

	/**
	 * Listens on 9090 and holds only one live connection: each accept closes the previously held
	 * socket before keeping the new one with a 12000 ms read timeout.
	 */
	private class Receiver extends Thread {

		ServerSocket serversocket;
		Socket socket;
		InputStream is;
		OutputStream os;
		
		public void run() {
			System.out.println("Run");
			try {
				serversocket = new ServerSocket(9090);
				Socket accepted;
				while( (accepted = serversocket.accept()) != null ) {
					if (socket != null) {
						socket.close();
					}
					socket = accepted;
					socket.setSoTimeout(12000);

					socket.setTcpNoDelay(true);
					
					is = new BufferedInputStream(socket.getInputStream());
					os = socket.getOutputStream();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Closes the streams, the held socket and the server socket one by one, printing any
		 * error, so a blocked accept in run throws and that thread ends.
		 */
		public void destroy() {
			System.out.println("destroy");
			if ( os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(serversocket != null) {
				try {
					serversocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			os = null;
			is = null;
			socket = null;
			serversocket = null;
			yield();
		}
		
	}
	
	public static void main(String[] args) {
		new receiverTest();
	}
}
