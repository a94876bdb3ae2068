import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The two programs of the default package, run through their main. */
public class MainProgramsTest {

	static String[] run(Class<?> program) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "utf-8"));
		try {
			program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(old);
		}
		return out.toString("utf-8").split("\r?\n");
	}

	/** The token's wire format carries no client IP, so the decoded token prints null. */
	@Test
	public void tokenTestPrintsDecodedClientIp() throws Exception {
		assertEquals("null", run(TmaxSSOTokenTest.class)[0].trim());
	}

	/** The fixed value, made with another key, stays unreadable; the second line is the hex-decoded URL. */
	@Test
	public void simpleEnkerPrintsBothLines() throws Exception {
		String[] lines = run(SimpleEnker.class);
		assertEquals(2, lines.length);
		assertEquals("http://192.168.56.1:8081/ssoagent/third.jsp?gubun=1", lines[1]);
	}
}
