/*
 * Checks conversion of HTML reports to fixed-width text and to CSV, both through main with a file
 * path plus a width or the -csv flag, and through the static converters. The cases cover borders
 * and padding, column shrinking and cell wrapping, skipped tags, rows across read chunks and word
 * folding.
 */
package scm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScmRptHTMLConverterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String REPORT = "<html><body>\n<div align=right>2024/05/01</div>\n"
			+ "<center><b>Files</b></center>\n<table border>\n"
			+ "<tr><th>Name</th><th>Version</th></tr>\n"
			+ "<tr><td>A&lt;1&gt;.java</td><td>1.2</td></tr>\n</table>\nEnd</body></html>\n";

	/**
	 * Captures what main prints, restores System.out even if main throws, and turns CR LF into LF
	 * so the expectations can use \n.
	 */
	private static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ScmRptHTMLConverter.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString().replace("\r\n", "\n");
	}

	private static String sp(int n) {
		return " ".repeat(n);
	}

	@Test
	public void convertsAReportFileToTextAndCsv() throws Exception {
		File f = dir.newFile("report.html");
		Files.writeString(f.toPath(), REPORT);
		String rule = "-".repeat(24);
		// At width 40 the date gets 30 leading blanks and the centred heading gets 18, over a dash
		// underline. Each column is its widest cell plus one blank, so the rule is 3 bars + 13 + 8
		// = 24 dashes.
		assertEquals(sp(30) + "2024/05/01\n" + sp(18) + "Files\n" + sp(18) + "-----\n\n\n"
				+ rule + "\n|Name" + sp(9) + "|Version |\n" + rule + "\n|A<1&gt;.java |1.2     |\n"
				+ rule + "\n\nEnd\n", run(f.getPath(), "40"));
		// CSV quotes every cell, separates cells with commas and leaves a blank line before the
		// table rows.
		assertEquals("\"2024/05/01\"\n\"Files\"\n\n\"Name\",\"Version\"\n\"A<1&gt;.java\",\"1.2\"\n\nEnd\n",
				run("-csv", f.getPath()));
	}

	@Test
	public void wideTableIsShrunkToTheWidthAndCellsWrap() throws Exception {
		// Widths 16 and 5 (the <br> counts) make 26 > 20: each column gets 50% (8), the
		// narrower keeps 5 and the other takes the rest, 20-(10+7)-1+8 = 10.
		String html = "<table><tr><td>abcdefghijklmnop</td><td>x<br>yyy</td></tr></table>";
		assertEquals("\n\n" + "-".repeat(20) + "\n|abcdefghij |x     |\n|klmnop     |yyy   |\n"
				+ "-".repeat(20) + "\n", ScmRptHTMLConverter.convertHTMLToTextReport(html, 20,
						ScmRptHTMLConverter.stateMain));
	}

	@Test(timeout = 5000)
	public void aWidthOnALaterCellIsKeptForItsColumn() throws Exception {
		// Only the second column has a width: the first gets none, so both get an equal share.
		String html = "<table><tr><td>abcdefghijklmnop</td><td twidth=\"50%\">x<br>yyy</td></tr></table>";
		assertEquals("\n\n" + "-".repeat(20) + "\n|abcdefghij |x     |\n|klmnop     |yyy   |\n"
				+ "-".repeat(20) + "\n", ScmRptHTMLConverter.convertHTMLToTextReport(html, 20,
						ScmRptHTMLConverter.stateMain));
	}

	@Test
	public void theWidthIsReadFromItsOwnAttribute() throws Exception {
		// The width must come from the twidth attribute itself, not from the class attribute set
		// before it.
		String html = "<table><tr><td class=\"c\" twidth=\"50%\">abcdefghijklmnop</td>"
				+ "<td twidth=\"50%\">x<br>yyy</td></tr></table>";
		assertEquals("\n\n" + "-".repeat(20) + "\n|abcdefghij |x     |\n|klmnop     |yyy   |\n"
				+ "-".repeat(20) + "\n", ScmRptHTMLConverter.convertHTMLToTextReport(html, 20,
						ScmRptHTMLConverter.stateMain));
	}

	@Test
	public void aPreCellEndingInALineBreakIsConverted() throws Exception {
		String html = "<table><tr><td><pre>a<br></pre></td><td>b</td></tr></table>";
		// The <br> that closes the pre cell gives the row a second, empty line in both columns.
		assertEquals("\n\n--------\n|a  |b |\n|   |  |\n--------\n",
				ScmRptHTMLConverter.convertHTMLToTextReport(html, 80, ScmRptHTMLConverter.stateMain));
	}

	@Test(timeout = 5000)
	public void otherTagsInTablesAndIndentedRowsAreSkipped() throws Exception {
		// The tbody and tt tags are dropped, and the blanks indenting the tbody line are not read
		// as a cell.
		String html = "<table border>\n  <tbody><tr><td><tt>a</tt></td><td>b</td></tr></tbody>\n</table>";
		assertEquals("\n\n-------\n|a |b |\n-------\n",
				ScmRptHTMLConverter.convertHTMLToTextReport(html, 80, ScmRptHTMLConverter.stateMain));
		String csv = ScmRptHTMLConverter.convertHTMLToCSVReport(
				"<div align=right>d</div><center>h</center>" + html);
		assertEquals("\"d\"\n\"h\"\n\n\"a\",\"b\"\n", csv.replace("\r\n", "\n"));
	}

	@Test
	public void rowsAcrossReadChunksAreAllKept() throws Exception {
		StringBuilder html = new StringBuilder("<div align=right>d</div><center>h</center><table>");
		// Sixty rows make the input long enough to cross read chunks, and each row must appear in
		// both outputs.
		for (int i = 10; i < 70; i++)
			html.append("<tr><td>file").append(i).append(".java</td><td>1.").append(i).append("</td></tr>\n");
		html.append("</table>\n");
		String text = ScmRptHTMLConverter.convertHTMLToTextReport(html.toString());
		String csv = ScmRptHTMLConverter.convertHTMLToCSVReport(html.toString());
		for (int i = 10; i < 70; i++) {
			assertTrue(text.contains("|file" + i + ".java |1." + i + " |\n"));
			assertTrue(csv.contains("\"file" + i + ".java\",\"1." + i + "\""));
		}
	}

	@Test
	public void foldTextBreaksAtTheLastBlankAndKeepsEveryCharacter() {
		// Folding breaks at the last blank that fits and turns that blank into the newline. A word
		// with no blank is cut after width minus one characters, and an existing newline starts
		// the count again.
		assertEquals("aaaa bbbb\ncccc", ScmRptHTMLConverter.foldText("aaaa bbbb cccc", 10));
		assertEquals("abcd\nefgh\nijkl", ScmRptHTMLConverter.foldText("abcdefghijkl", 5));
		assertEquals("aaaa\nbbbbbbbbb\nbbbbb", ScmRptHTMLConverter.foldText("aaaa bbbbbbbbbbbbbb", 10));
		assertEquals("ab\ncdef\ngh", ScmRptHTMLConverter.foldText("ab\ncdefgh", 5));
	}
}
