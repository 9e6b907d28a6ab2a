/*
 * Checks the release, GetCR and time-based bill-of-materials writers. Each writes an HTML report
 * and a plain files list into a directory, under names that share one timestamp. The expected
 * texts fix the HTML escaping of header values and file names, the row order, directory joining
 * and the files list format. A writer returns false for the wrong kind of descriptor or for a
 * missing directory.
 */
package scm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scm.transport.FileDescriptor_d;
import scm.transport.ReleaseFileDescriptor_d;

public class SCMBOMGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String S = File.separator;
	private static final String LN = System.lineSeparator();

	private static Vector dirs(String... d) {
		return new Vector(Arrays.asList(d));
	}

	/**
	 * The files are out of order and their names hold an ampersand and a blank, so sorting,
	 * escaping and blank quoting all show. The report lists each file's fourth, fifth and sixth
	 * constructor arguments.
	 */
	private static LinkedList releaseFiles() {
		LinkedList l = new LinkedList();
		l.add(new ReleaseFileDescriptor_d("B2.java", dirs("now"), "g", "B.java", dirs("src", "my app"), "1.2"));
		l.add(new ReleaseFileDescriptor_d("AB.java", dirs("now"), "g", "A&B.java", dirs("src", "my app"), "1.10"));
		l.add(new ReleaseFileDescriptor_d("README", dirs("doc"), "g", "README", dirs("doc"), "3"));
		return l;
	}

	/** Checks the HTML and files list pair written in dir and returns their contents. */
	private static String[] written(File dir, String bomPrefix, String flPrefix) throws Exception {
		String[] names = dir.list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		// The report must sort first. Cutting its prefix and the five characters of .html leaves
		// the stamp, shaped as year-month-day_hour-minute-second, which the files list's name must
		// share.
		String stamp = names[0].substring(bomPrefix.length(), names[0].length() - 5);
		assertTrue(stamp, stamp.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
		assertEquals(bomPrefix + stamp + ".html", names[0]);
		assertEquals(flPrefix + stamp + ".txt", names[1]);
		return new String[] { Files.readString(new File(dir, names[0]).toPath()),
				Files.readString(new File(dir, names[1]).toPath()) };
	}

	/**
	 * Rows come in path order, doc before src and A&B.java before B.java, with & escaped and
	 * directories joined by the platform separator.
	 */
	private static final String RELEASE_ROWS = "<tr><td>README</td><td>3</td><td>doc</td></tr>\n"
			+ "<tr><td>A&amp;B.java</td><td>1.10</td><td>src" + S + "my app</td></tr>\n"
			+ "<tr><td>B.java</td><td>1.2</td><td>src" + S + "my app</td></tr>\n</table>\n";

	/**
	 * The files list joins directories and name with dots, puts a backslash before a blank, sets
	 * the version after a tab and ends each line with the platform line separator; & stays
	 * unescaped here.
	 */
	private static final String RELEASE_LIST = "doc.README\t3" + LN + "src.my\\ app.A&B.java\t1.10" + LN
			+ "src.my\\ app.B.java\t1.2" + LN;

	@Test
	public void releaseBOMWritesReportAndFilesList() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(SCMBOMGenerator.createReleaseBOM(releaseFiles(), "P'1", "main", "R<1>", dir.getPath()));
		String[] out = written(dir, SCMBOMGenerator.RELEASE_BOM_PREFIX, SCMBOMGenerator.RELEASE_FL_PREFIX);
		assertTrue(out[0].contains("AcmeVC Release Bill of Materials"));
		// Header values are HTML-escaped, the apostrophe as a numeric entity and the angle
		// brackets as named ones.
		assertTrue(out[0].contains("<tr><td><B>Project:</B><td><i>P&#39;1</i><br>\n"
				+ "<tr><td><B>Generic:</B><td><i>main</i><br>\n<tr><td><B>Release:</B><td><i>R&lt;1&gt;</i><br>\n</table>"));
		assertTrue(out[0].contains("<td><b>Directory</b></td></tr>\n" + RELEASE_ROWS));
		assertTrue(out[0].endsWith("End Of Report</font></b></body></html>\n"));
		assertEquals(RELEASE_LIST, out[1]);
	}

	@Test
	public void getCRBOMNamesTheCRAndBeforeFlag() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(SCMBOMGenerator.createGetCRBOM(releaseFiles(), "P", "main", "CR-7", true, dir.getPath()));
		String[] out = written(dir, SCMBOMGenerator.GCR_BOM_PREFIX, SCMBOMGenerator.GCR_FL_PREFIX);
		assertTrue(out[0].contains("AcmeVC GetCR Bill of Materials"));
		assertTrue(out[0].contains("<tr><td><B>CR Id:</B><td><i>CR-7</i><br>\n<tr><td><B>Before:</B><td><i>true</i><br>\n</table>"));
		assertTrue(out[0].contains(RELEASE_ROWS));
		assertEquals(RELEASE_LIST, out[1]);
	}

	@Test
	public void timeBasedBOMHasLabelAndCommentColumn() throws Exception {
		LinkedList l = new LinkedList();
		FileDescriptor_d b = new FileDescriptor_d("b.txt", dirs("x"), "g", "P", "2", 0);
		b.cSearchResult = "fix <a> & b";
		l.add(b);
		l.add(new FileDescriptor_d("a.txt", dirs("x"), "g", "P", "1", 0));
		l.add(new FileDescriptor_d("Z.txt", dirs("x", "y z"), "g", "P", "4", 0));
		File dir = tmp.newFolder();
		// Only b.txt has a search result, which is escaped in the Comment column, while the others
		// show &nbsp; there; the range heads the report and no Release line appears.
		assertTrue(SCMBOMGenerator.createTimeBasedBOM(l, "P", "main", "2024/01/01 - 2024/02/01", dir.getPath()));
		String[] out = written(dir, SCMBOMGenerator.TIME_BOM_PREFIX, SCMBOMGenerator.TIME_FL_PREFIX);
		assertTrue(out[0].contains("AcmeVC Time Based Bill of Materials"));
		assertTrue(out[0].contains("<tr><center><td><B>2024/01/01 - 2024/02/01</B><td></center><br>\n<table>"));
		assertFalse(out[0].contains("Release:"));
		assertTrue(out[0].contains("<td><b>Comment</b></td></tr>\n"
				+ "<tr><td>a.txt</td><td>1</td><td>x</td><td>&nbsp;</td></tr>\n"
				+ "<tr><td>b.txt</td><td>2</td><td>x</td><td>fix &lt;a&gt; &amp; b</td></tr>\n"
				+ "<tr><td>Z.txt</td><td>4</td><td>x" + S + "y z</td><td>&nbsp;</td></tr>\n</table>\n"));
		assertEquals("x.a.txt\t1" + LN + "x.b.txt\t2" + LN + "x.y\\ z.Z.txt\t4" + LN, out[1]);
	}

	@Test
	public void wrongDescriptorsOrMissingDirectoryGiveFalse() throws Exception {
		LinkedList l = new LinkedList();
		l.add(new FileDescriptor_d("a.txt", dirs("x"), "g", "P", "1", 0));
		// A plain file descriptor is refused by the release writer, and release descriptors are
		// refused by the time-based one; an absent output directory fails too.
		assertFalse(SCMBOMGenerator.createReleaseBOM(l, "P", "main", "R1", tmp.newFolder().getPath()));
		assertFalse(SCMBOMGenerator.createTimeBasedBOM(releaseFiles(), "P", "main", "", tmp.newFolder().getPath()));
		assertFalse(SCMBOMGenerator.createReleaseBOM(releaseFiles(), "P", "main", "R1",
				new File(tmp.getRoot(), "missing").getPath()));
	}
}
