/*
 * Tests the MTPOpenOffice command line by launching it in a child JVM and checking its exit codes
 * and output, and also tests indexFile directly. run builds the child command, stores the merged
 * stdout and stderr in the shared field output, and returns the exit code. Each test compares that
 * code with an MTPOpenOffice error constant and then searches output for the expected message.
 */
package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the command line as users run it: a child JVM with the stand-in library on java.library.path. */
public class MTPOpenOfficeTest {

	@TempDir
	Path tmp;

	/**
	 * Made absolute once from the test's working directory and handed to the child through
	 * -Djava.library.path.
	 */
	private static final String STAND_IN = new File("target/native").getAbsolutePath();

	/**
	 * Holds the output of the latest run call; each run overwrites it, so assertions must read it
	 * before the next run.
	 */
	private String output;

	private int run(String libraryPath, String... args) throws Exception {
		// The child reuses this JVM's java executable and class path, so only java.library.path
		// changes between tests; libraryMissing points it at an empty temp folder.
		List<String> cmd = new ArrayList<String>(List.of(
				System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + libraryPath,
				"-cp", System.getProperty("java.class.path"),
				"lorrevia.MTPOpenOffice"));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout so one read gets both; reading everything before waitFor
		// keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	private String input() throws Exception {
		// Each call rewrites the same doc.txt and returns its path; in outputPathIsAFile the
		// second call supplies that existing file as the -p value.
		return Files.writeString(tmp.resolve("doc.txt"), "text").toString();
	}

	@Test
	public void noArgument() throws Exception {
		assertEquals(MTPOpenOffice.eCommandError, run(STAND_IN));
		assertTrue(output.contains("Argument missing!"), output);
	}

	@Test
	public void optionBeforeAnyPath() throws Exception {
		assertEquals(MTPOpenOffice.eCommandError, run(STAND_IN, "-w", input()));
		assertTrue(output.contains("Input file missing!"), output);
	}

	@Test
	public void unknownOptionAndRejectedValue() throws Exception {
		assertEquals(MTPOpenOffice.eCommandError, run(STAND_IN, input(), "-x"));
		assertTrue(output.contains("ERROR Unknown option: -x"), output);
		assertEquals(MTPOpenOffice.eCommandError, run(STAND_IN, input(), "-f", "DOC"));
		// The expected message shows the option and its refused value joined, as -fDOC.
		assertTrue(output.contains("ERROR Unknown option: -fDOC"), output);
	}

	@Test
	public void outputPathIsAFile() throws Exception {
		assertEquals(MTPOpenOffice.eProcessError, run(STAND_IN, input(), "-p", input()));
		assertTrue(output.contains("is already a file!"), output);
	}

	@Test
	public void outputFolderIsCreatedThenActivationRefuses() throws Exception {
		Path out = tmp.resolve("new/out");
		// The test expects the new/out folder to exist even though the run ends with
		// eNotActivatedError, after the library version is printed.
		assertEquals(MTPOpenOffice.eNotActivatedError, run(STAND_IN, input(), "-p", out.toString(), "-1", tmp.toString(),
				"-2", tmp.toString(), "-3", tmp.toString(), "-4", tmp.toString(), "-h"));
		assertTrue(Files.isDirectory(out));
		assertTrue(output.contains("MTP Library Version: "), output);
		assertTrue(output.contains("Library not activated, cancelling"), output);
	}

	@Test
	public void libraryMissing() throws Exception {
		assertEquals(MTPOpenOffice.eLoadLibraryError, run(tmp.toString(), input()));
		assertTrue(output.contains("failed to load native library"), output);
	}

	@Test
	public void indexFileAddsSerialWhenTargetExists() throws Exception {
		String target = tmp.resolve("name.pdf").toString();
		// Traced: name.pdf absent returns it unchanged; once it exists, name0001.pdf; once that
		// exists too, name0002.pdf.
		assertEquals(target, MTPOpenOffice.indexFile(target));
		Files.createFile(tmp.resolve("name.pdf"));
		assertEquals(tmp.resolve("name0001.pdf").toString(), MTPOpenOffice.indexFile(target));
		Files.createFile(tmp.resolve("name0001.pdf"));
		assertEquals(tmp.resolve("name0002.pdf").toString(), MTPOpenOffice.indexFile(target));
	}
}
