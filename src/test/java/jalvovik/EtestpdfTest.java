/*
 * Tests for Etestpdf covering four things: the usage message, building one PDF from a folder of
 * .sqa files, parsing entry files, and file-name helpers. Helpers write text in a chosen charset
 * and pass the path to read, which fills qstr, astr and num. The folder test checks the resulting
 * PDF through iText's reader and text extractor.
 */
package jalvovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EtestpdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Files with a plain header are written in this charset, so the tests expect read to decode
	 * them as SJIS.
	 */
	static final Charset SJIS = Charset.forName("SJIS");
	/**
	 * b.sqa starts with this mark and has no U in its header, yet its UTF-8 text must show up in
	 * the PDF.
	 */
	static final String BOM = "\uFEFF";

	File write(File dir, String name, String text, Charset cs) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(cs));
		return f;
	}

	/**
	 * Every call writes the same t.sqa in the temporary root, so later calls in one test overwrite
	 * earlier files.
	 */
	Etestpdf read(String text, Charset cs) throws Exception {
		Etestpdf e = new Etestpdf();
		e.read(write(tmp.getRoot(), "t.sqa", text, cs).getPath());
		return e;
	}

	@Test
	public void noFolderPrintsUsage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// Restoring System.out in finally keeps output captured only while main runs, even when
		// main throws.
		try {
			Etestpdf.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Usage: Etestpdf.jar [folder path (in .sqa files)]", buf.toString().trim());
	}

	@Test
	public void folderBecomesPrintOnlyPdf() throws Exception {
		File dir = tmp.newFolder("Book");
		write(dir, "a.sqa", "Q\nfirst\n犬\nいぬ\n猫\nねこ\n鳥\nとり\n", SJIS);
		write(dir, "b.sqa", BOM + "A\nfirst\nanswer one\nquestion one\nanswer two\nquestion two\n", StandardCharsets.UTF_8);
		write(dir, "c.txt", "Q\nfirst\nnot\nread\n", StandardCharsets.UTF_8);

		Etestpdf.main(new String[] { dir.getPath() });

		// Only Book.pdf, named by the folder, is expected; no Book_n.pdf may be created.
		assertFalse(new File(dir, "Book_n.pdf").exists());
		PdfReader reader = new PdfReader(new File(dir, "Book.pdf").getPath());
		assertTrue(reader.isEncrypted());
		assertTrue((reader.getPermissions() & PdfWriter.ALLOW_PRINTING) != 0);
		assertEquals(0, reader.getPermissions() & PdfWriter.ALLOW_COPY);
		// The seven pages are counted as the five entries from a.sqa (3) and b.sqa (2) plus two
		// more.
		assertEquals(5 + 2, reader.getNumberOfPages());
		String[] pages = new String[reader.getNumberOfPages()];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = PdfTextExtractor.getTextFromPage(reader, i + 1);
		}
		assertTrue(pages[0].contains("Section 1"));
		String[][] entries = { { "犬", "いぬ" }, { "猫", "ねこ" }, { "鳥", "とり" },
				{ "question one", "answer one" }, { "question two", "answer two" } };
		for (String[] qa : entries) {
			// b.sqa has an A header and lists each answer before its question, yet the page must
			// show the question first.
			assertTrue(Arrays.toString(qa), Arrays.stream(pages).anyMatch(
					p -> p.contains(qa[0] + "\n \n" + qa[1] + "\n")));
		}
		// c.txt lacks the .sqa ending, so its word must appear on no page.
		assertFalse(String.join("", pages).contains("not"));
	}

	@Test
	public void headerChoosesOrderAndSkip() throws Exception {
		Etestpdf q = read("Q\nfirst\nq1\na1\n", SJIS);
		assertEquals("q1", q.qstr[0]);
		assertEquals("a1", q.astr[0]);
		Etestpdf a = read("A\nfirst\na1\nq1\n", SJIS);
		assertEquals("q1", a.qstr[0]);
		assertEquals("a1", a.astr[0]);
		// A star after Q makes read keep no entries.
		assertEquals(0, read("Q *\nfirst\nq1\na1\n", SJIS).num);
	}

	@Test
	public void headerUReadsUtf8WithoutBom() throws Exception {
		Etestpdf e = read("Q U\nfirst\n花\nはな\n", StandardCharsets.UTF_8);
		assertEquals(1, e.num);
		assertEquals("花", e.qstr[0]);
		assertEquals("はな", e.astr[0]);
	}

	@Test
	public void blankAndLeadingLinesAreNoEntries() throws Exception {
		// The second line and blank lines give no entries, and the unpaired q3 at the end is
		// dropped, so num is 2.
		Etestpdf e = read("Q\nsecond\n\nq1\na1\n\n\nq2\na2\nq3\n", SJIS);
		assertEquals(2, e.num);
		assertArrayEquals(new String[] { "q1", "q2" }, Arrays.copyOf(e.qstr, 2));
		assertArrayEquals(new String[] { "a1", "a2" }, Arrays.copyOf(e.astr, 2));
	}

	@Test
	public void fileNames() {
		Etestpdf e = new Etestpdf();
		assertTrue(e.IsSqa("a.sqa"));
		assertFalse(e.IsSqa("a.txt"));
		// A bare "sqa" without the dot is rejected.
		assertFalse(e.IsSqa("sqa"));
		assertEquals("Book", e.gettitle("/tmp/x/Book"));
		assertEquals("Book", e.gettitle("C:\\x\\Book"));
		assertEquals("Book", e.gettitle("Book"));
	}
}
