/*
 * Tests the command-line PDF analyzer by building small PDFs in a temporary folder and checking
 * the report it writes to the output path. A test either runs Main in this JVM with System.out
 * captured, or launches it in a separate JVM to read its exit status. The report is checked as
 * pipe-separated key and value lines joined by CRLF. The write test also reads /proc/self/fd, a
 * Linux path, to confirm the input file is no longer open after the run.
 */
package emc.client.pdfanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A leaf page with no Resources or Contents, so it adds one page and no images; its Parent is
	 * object 3, the Pages node in every test.
	 */
	static final String PAGE = "<</Type/Page/Parent 3 0 R/MediaBox[0 0 100 100]>>";

	/** Writes a PDF of the given objects, numbered from 1 (1 the catalog, 2 the Info dictionary), after the header. */
	File pdf(String header, String... objects) throws Exception {
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n" + header);
		StringBuilder xref = new StringBuilder();
		for (int i = 0; i < objects.length; i++) {
			// Records where object i+1 begins, taken before its text is appended, as a 10-digit
			// offset plus generation and in-use flag in the fixed 20-byte entry form; offsets
			// equal character counts because the text is encoded as ISO-8859-1 below.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// Entry 0 is the free-list head, so Size is objects.length + 1; indexOf is evaluated after
		// the first two appends, so it finds the first "xref" in the text, which in these tests is
		// the keyword just written.
		pdf.append("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n").append(xref).append("trailer\n<</Size "
				+ (objects.length + 1) + "/Root 1 0 R/Info 2 0 R>>\nstartxref\n" + pdf.indexOf("xref") + "\n%%EOF\n");
		File file = folder.newFile();
		Files.write(file.toPath(), pdf.toString().getBytes("ISO-8859-1"));
		return file;
	}

	/** Runs the program on the arguments; gives what it printed. */
	String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush pushes each println into the buffer; the finally block restores the real
		// stream even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** Runs the program in a process of its own; gives its exit status, a space, and what it printed. */
	String exec(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is discarded, so only standard output is read; it is read to the end
		// before waitFor, so the child cannot block on a full pipe.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String printed = new String(process.getInputStream().readAllBytes());
		return process.waitFor() + " " + printed;
	}

	/** Gives the paths of the files this process holds open. */
	String openFiles() throws Exception {
		StringBuilder files = new StringBuilder();
		for (File descriptor : new File("/proc/self/fd").listFiles())
			files.append(descriptor.getCanonicalPath()).append('\n');
		return files.toString();
	}

	File encrypted() throws Exception {
		return new File(getClass().getResource("/encrypted.pdf").toURI());
	}

	String analyze(File pdf) throws Exception {
		File output = new File(folder.getRoot(), "output.txt");
		run(pdf.getPath(), output.getPath());
		return new String(Files.readAllBytes(output.toPath()), "ISO-8859-1");
	}

	@Test
	public void writesTheFactsOfAPdf() throws Exception {
		String xmp = "<x:xmpmeta xmlns:x='adobe:ns:meta/'><rdf:RDF><rdf:Description>"
				+ "<xapMM:DocumentID>uuid:1111-aaaa</xapMM:DocumentID><xapMM:InstanceID>uuid:2222-bbbb</xapMM:InstanceID>"
				+ "</rdf:Description></rdf:RDF></x:xmpmeta>";
		String image = "<</Type/XObject/Subtype/Image/Width 2/Height 2/ColorSpace/DeviceRGB/BitsPerComponent 8"
				+ "/Filter/ASCIIHexDecode/Length 25>>\nstream\nFF000000FF000000FFFFFFFF>\nendstream";
		// Kids lists page 8 first, but object 8 is PAGE, which draws nothing; page 6 draws Im1 and
		// Im2 and page 7 draws Im1 again.
		File pdf = pdf("", "<</Type/Catalog/Pages 3 0 R/Outlines 4 0 R/Metadata 5 0 R>>",
				"<</Title(Quarterly Report)/Author(Jane Doe)/Subject(Finance)/Keywords(q3, revenue)>>",
				"<</Type/Pages/Kids[8 0 R 6 0 R 7 0 R]/Count 3>>", "<</Count 2/Type/Outlines>>",
				"<</Type/Metadata/Subtype/XML/Length " + xmp.length() + ">>\nstream\n" + xmp + "\nendstream",
				"<</Type/Page/Parent 3 0 R/MediaBox[0 0 100 100]/Resources 9 0 R/Contents 10 0 R>>",
				"<</Type/Page/Parent 3 0 R/MediaBox[0 0 100 100]/Resources 9 0 R/Contents 11 0 R>>", PAGE,
				"<</XObject<</Im1 12 0 R/Im2 13 0 R>>>>", "<</Length 30>>\nstream\n9 0 0 9 0 0 cm /Im1 Do /Im2 Do\nendstream",
				"<</Length 22>>\nstream\n9 0 0 9 0 0 cm /Im1 Do\nendstream", image, image);
		// Three images are counted from two image objects, because Im1 is drawn twice; the docid
		// value joins DocumentID and InstanceID with "; ", and no line break follows the last
		// line.
		assertEquals("upass|false\r\nmpass|false\r\npcount|3\r\nbmcount|2\r\nimgcount|3\r\n"
				+ "docid|uuid:1111-aaaa; uuid:2222-bbbb\r\npdftitle|Quarterly Report\r\nauthor|Jane Doe\r\n"
				+ "subject|Finance\r\nkeywords|q3, revenue", analyze(pdf));
		assertFalse(openFiles().contains(pdf.getCanonicalPath()));
	}

	@Test
	public void countsOnlyTheOutlineDictionarysOwnBookmarks() throws Exception {
		String catalog = "<</Type/Catalog/Pages 3 0 R/Outlines 4 0 R>>";
		String pages = "<</Type/Pages/Kids[5 0 R]/Count 1>>";
		// the comment puts "<</Count 4/Type/Outlines>>" at byte 2033, across the first two 2048-byte reads
		String split = analyze(pdf("%" + "x".repeat(1883) + "\n", catalog, "<<>>", pages, "<</Count 4/Type/Outlines>>", PAGE));
		assertTrue(split, split.contains("\r\nbmcount|4\r\n"));
		// An Outlines dictionary without Count gives 0.
		String none = analyze(pdf("", catalog, "<<>>", pages, "<</Type/Outlines>>", PAGE));
		assertTrue(none, none.contains("\r\nbmcount|0\r\n"));
	}

	@Test
	public void opensAnEncryptedPdf() throws Exception {
		String output = analyze(encrypted());
		assertTrue(output, output.startsWith("upass|true\r\nmpass|true\r\npcount|2\r\n"));
	}

	@Test
	public void printsTheUsageLineForASingleArgument() throws Exception {
		assertTrue(run(encrypted().getPath()).startsWith("Not enough arguments passed in! Usage:"));
		// With one argument only the usage line is printed and nothing is created in the temporary
		// folder.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void reportsAnInputItCannotAnalyzeAndAnOutputItCannotWrite() throws Exception {
		File output = new File(folder.getRoot(), "output.txt");
		// Run in a separate process, because the exit status is checked.
		String printed = exec(new File(folder.getRoot(), "missing.pdf").getPath(), output.getPath());
		assertTrue(printed, printed.startsWith("1 Problems during Analyzing PDF file."));
		assertFalse(output.exists());
		// The output path is a directory, so saving fails with status 1.
		printed = exec(encrypted().getPath(), folder.getRoot().getPath());
		assertTrue(printed, printed.startsWith("1 Error during saving"));
	}
}
