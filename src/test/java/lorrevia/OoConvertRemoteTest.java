/*
 * Tests conversion through an office reached over a socket on the port given by the system
 * property remote.office.port. The test first expects NoOpenOfficeException while nothing listens
 * there. It then starts soffice from the test resources, waits in awaitPort until the port
 * accepts, converts, and expects two PDF pages. Finally it destroys the office and its child
 * processes.
 */
package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Conversion through a running office, reached by MTP_UNO_URL (set by the remote-office-test execution). */
public class OoConvertRemoteTest {

	@TempDir
	Path tmp;

	/**
	 * Integer.getInteger returns null when the property is unset, so unboxing it fails while the
	 * class initialises.
	 */
	private static final int PORT = Integer.getInteger("remote.office.port");

	@Test
	public void convertsThroughRunningOfficeAndFailsWithoutOne() throws Exception {
		String source = OoConvertTest.twoPageInput(tmp);
		Path target = tmp.resolve("remote.pdf");
		// Runs before any office is started, so no office listens on PORT yet.
		assertThrows(NoOpenOfficeException.class, () -> new OoConvert().ConvertDocument(
				source, target.toString(), true, false, 1, 999999, false, false));

		String soffice = new File(ClassLoader.getSystemResource("soffice").toURI()).getPath();
		Process office = new ProcessBuilder(soffice, "--headless", "--norestore",
				"-env:UserInstallation=" + tmp.resolve("profile").toUri(),
				"--accept=socket,host=localhost,port=" + PORT + ";urp;")
				.redirectErrorStream(true).redirectOutput(tmp.resolve("office.log").toFile()).start();
		try {
			awaitPort(office);
			new OoConvert().ConvertDocument(source, target.toString(), true, false, 1, 999999, false, false);
			assertEquals(2, OoConvertTest.pages(OoConvertTest.pdf(target)));
		} finally {
			// Children are listed while the office still runs; each process, the office last, is
			// destroyed and then awaited for up to 60 seconds.
			List<ProcessHandle> processes = office.descendants().collect(Collectors.toList());
			processes.add(office.toHandle());
			for (ProcessHandle p : processes) {
				p.destroy();
				p.onExit().get(60, TimeUnit.SECONDS);
			}
		}
	}

	private static void awaitPort(Process office) throws Exception {
		// Up to 240 tries 250 ms apart, about 60 seconds; if the office has exited, the connect
		// error is rethrown at once.
		for (int i = 0; i < 240; i++) {
			try (Socket s = new Socket("localhost", PORT)) {
				return;
			} catch (java.io.IOException e) {
				if (!office.isAlive())
					throw e;
				Thread.sleep(250);
			}
		}
		throw new IllegalStateException("office does not accept on port " + PORT);
	}
}
