package scm.utilities;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Assume;
import org.junit.Test;

/**
 * Under the test runner there is no console, so the password is read from System.in by the
 * pre-1.6 reader while its thread masks the echo.
 */
public class CommandLinePwdTest {

	private static String mainWithInput(String typed) throws Exception {
		Assume.assumeTrue(System.console() == null);
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			CommandLinePwd.main(new String[0]);
			Thread.sleep(100); // the masking thread stops within one 25 ms period
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toString().replace("\b*", "").trim(); // drop the masking
	}

	@Test
	public void typedPasswordIsReadTrimmedAndPrinted() throws Exception {
		String out = mainWithInput("  s3cret word \nnext line\n");
		assertTrue(out, out.startsWith("Password: "));
		assertTrue(out, out.endsWith("Password read={s3cret word}"));
	}

	@Test
	public void endOfInputGivesAnEmptyPassword() throws Exception {
		String out = mainWithInput("");
		assertTrue(out, out.endsWith("Password read={}"));
	}
}
