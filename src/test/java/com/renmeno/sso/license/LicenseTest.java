package com.renmeno.sso.license;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String run(String... cmd) throws Exception {
		File out = tmp.newFile();
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		p.waitFor();
		return new String(Files.readAllBytes(out.toPath()), "UTF-8");
	}

	/** Time comes from a local NTP responder that answers 2001-06-15 12:00 UTC, so the licence's creation date shows it. */
	@Test public void genSignsWithKeytoolKeyAndVerifyRefusesChangedInfo() throws Exception {
		DatagramSocket ntp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread responder = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket req = new DatagramPacket(new byte[48], 48);
					ntp.receive(req);
					NtpV3Packet q = new NtpV3Impl(), r = new NtpV3Impl();
					q.setDatagramPacket(req);
					r.setOriginateTimeStamp(q.getTransmitTimeStamp());
					r.setMode(NtpV3Packet.MODE_SERVER);
					r.setVersion(3);
					r.setStratum(1);
					r.setTransmitTime(new TimeStamp(new Date(992606400000L)));
					DatagramPacket resp = r.getDatagramPacket();
					resp.setSocketAddress(req.getSocketAddress());
					ntp.send(resp);
				}
			} catch (IOException closed) {
			}
		});
		responder.setDaemon(true);
		responder.start();
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		run(bin + "keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "lic", "-dname", "CN=Licence Test", "-validity", "2",
				"-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret1");
		Files.write(new File(tmp.getRoot(), "in.xml").toPath(), ("<license><info><product><name>TMAXEAM</name>"
				+ "<restriction><hostname>host1</hostname><valid_date>30</valid_date></restriction></product></info></license>").getBytes());
		String[] lic = { bin + "java", "-Dcom.renmeno.sso.ntp.servers=127.0.0.1", "-Dcom.renmeno.ntp.port=" + ntp.getLocalPort(),
				"-cp", System.getProperty("java.class.path"), License.class.getName(),
				"-keystore", "ks.p12", "-storetype", "PKCS12", "-storepass", "secret1", "-alias", "lic", "-in" };
		try {
			assertTrue(run(cat(lic, "in.xml", "-gen", "-out", "signed.xml")).contains("license generated successfully"));
			String signed = new String(Files.readAllBytes(new File(tmp.getRoot(), "signed.xml").toPath()), "UTF-8");
			assertTrue(signed, signed.contains("<creation>2001-06-15 "));
			assertTrue(run(cat(lic, "signed.xml", "-verify")).contains("license verified successfully"));
			Files.write(new File(tmp.getRoot(), "changed.xml").toPath(), signed.replace("host1", "host2").getBytes("UTF-8"));
			assertTrue(run(cat(lic, "changed.xml", "-verify")).contains("invalid signature"));
		} finally {
			ntp.close();
		}
	}

	private static String[] cat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
