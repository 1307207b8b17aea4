/*
 * Tests OoConvert.ConvertDocument against a local office. The checks cover PDF/A versus plain
 * output, page ranges, refused ranges, unusual file names, and closing a document whose store
 * failed. The static helpers write a two-page text input, read a PDF, and count its pages;
 * OoConvertRemoteTest reuses them. After all tests, terminateOffice asks the office's Desktop to
 * terminate.
 */
package lorrevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XModel;
import com.sun.star.lang.DisposedException;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/** Conversion through a local office that Bootstrap.bootstrap() starts (no MTP_UNO_URL). */
public class OoConvertTest {

	@TempDir
	Path tmp;

	static String twoPageInput(Path dir) throws Exception {
		return twoPageInput(dir, "in.txt");
	}

	static String twoPageInput(Path dir, String name) throws Exception {
		// The form feed splits the text, so the tests expect exactly two pages from this input.
		return Files.writeString(dir.resolve(name), "Page one\fPage two\n").toString();
	}

	static String pdf(Path file) throws Exception {
		// ISO-8859-1 maps every byte to one char, so binary streams decode without error and the
		// text can be searched.
		String pdf = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		return pdf;
	}

	static long pages(String pdf) {
		// The \b excludes "/Type /Pages" tree nodes, because an s after Page is a word character;
		// each page object counts once.
		return Pattern.compile("/Type\\s*/Page\\b").matcher(pdf).results().count();
	}

	@AfterAll
	static void terminateOffice() throws Exception {
		XComponentContext xContext = new OoConvert().getMTPComponentContext();
		Object oDesktop = xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
		try {
			// Terminating ends the office for the whole class; a DisposedException raised while
			// the office exits mid-reply is ignored.
			UnoRuntime.queryInterface(XDesktop.class, oDesktop).terminate();
		} catch (DisposedException e) {
			// the office went away while answering
		}
	}

	@Test
	public void pdfaOfAllPagesAndPlainPdfOfAPageRange() throws Exception {
		String source = twoPageInput(tmp);
		Path pdfa = tmp.resolve("a.pdf");
		// With these arguments the test expects a PDF/A result (pdfaid present) holding both
		// pages, since 1 to 999999 covers every page.
		new OoConvert().ConvertDocument(source, pdfa.toString(), true, false, 1, 999999, false, false);
		String out = pdf(pdfa);
		assertEquals(2, pages(out));
		assertTrue(out.contains("pdfaid"));

		Path plain = tmp.resolve("b.pdf");
		// Here the first flag is false and the range is 2 to 2, so the test expects one page and
		// no pdfaid.
		new OoConvert().ConvertDocument(source, plain.toString(), false, true, 2, 2, true, true);
		out = pdf(plain);
		assertEquals(1, pages(out));
		assertFalse(out.contains("pdfaid"));
	}

	@Test
	public void startAfterEndIsRefused() throws Exception {
		Path target = tmp.resolve("c.pdf");
		assertThrows(ProcessException.class, () -> new OoConvert().ConvertDocument(
				twoPageInput(tmp), target.toString(), true, true, 3, 2, false, false));
		assertFalse(Files.exists(target));
	}

	@Test
	public void relativePathsAndNamesWithSpaceOrHashConvert() throws Exception {
		String source = twoPageInput(tmp, "in #1.txt");
		Path target = tmp.resolve("out #1.pdf");
		// The target is made relative to the working directory; the space and # in the names must
		// survive the conversion to a URL, where # would otherwise start a fragment.
		String relativeTarget = Path.of("").toAbsolutePath().relativize(target).toString();
		new OoConvert().ConvertDocument(source, relativeTarget, true, false, 1, 999999, false, false);
		assertEquals(2, pages(pdf(target)));
	}

	@Test
	public void failedStoreClosesTheDocument() throws Exception {
		String source = twoPageInput(tmp, "unstored.txt");
		assertThrows(ProcessException.class, () -> new OoConvert().ConvertDocument(
				source, tmp.toString(), true, false, 1, 999999, false, false));
		XComponentContext xContext = new OoConvert().getMTPComponentContext();
		Object oDesktop = xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop", xContext);
		XEnumeration docs = UnoRuntime.queryInterface(XDesktop.class, oDesktop).getComponents().createEnumeration();
		while (docs.hasMoreElements())
			assertFalse(UnoRuntime.queryInterface(XModel.class, docs.nextElement()).getURL().endsWith("unstored.txt"));
	}
}
