/*
 * Runs W3Boot in a child JVM whose home and working directory are a fresh temporary directory.
 * That directory holds a KeppiProxyOptions file with a non-numeric port, and the test expects exit
 * status 1 and a KeppiProxyError report naming NumberFormatException.
 */
package FI.zentebex.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the program as a user does, in a working directory of its own.
 */
public class W3BootTest {

	@Test
	public void badOptionsEndTheStartWithAReportAndStatusOne() throws Exception {
		File home = Files.createTempDirectory("w3boot").toFile();
		FileOutputStream out = new FileOutputStream(new File(home, "KeppiProxyOptions"));
		out.write("port=none\n".getBytes("8859_1"));
		out.close();
		// Uses the same java binary and class path as the test run, with user.home pointed at the
		// temporary directory.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), W3Boot.class.getName())
			.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "output")).start();
		// Waits at most 60 seconds, so a start that hangs fails instead of blocking.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, process.exitValue());
		String report = new String(Files.readAllBytes(new File(home, "KeppiProxyError").toPath()), "8859_1");
		assertTrue(report, report.contains("NumberFormatException"));
	}
}
