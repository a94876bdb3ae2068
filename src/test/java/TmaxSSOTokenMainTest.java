import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TmaxSSOTokenMainTest {

	/** The token's wire format carries no client IP, so the decoded token prints null. */
	@Test
	public void mainPrintsDecodedClientIp() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			TmaxSSOTokenTest.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("null", out.toString().trim());
	}
}
