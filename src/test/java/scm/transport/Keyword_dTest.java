/*
 * Checks the text each dollar-delimited keyword tag expands to, given one keyword object built
 * from a file's author, date, directories, name, version, CR, state, project and generics.
 */
package scm.transport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;

import org.junit.Test;

public class Keyword_dTest {

	/** Expands every keyword tag in a line, as a file's lines are expanded on extraction. */
	private static String expand(Keyword_d k, String line) {
		for (String kw : k.getExpandableKeywords()) {
			Matcher m = k.getExpandableKeyword(kw).matcher(line);
			if (m.find()) {
				// quoteReplacement keeps a dollar sign or backslash in the expanded text from
				// being read by replaceAll as a group reference.
				line = m.replaceAll(Matcher.quoteReplacement(k.getExpandedKey(kw)));
				k.markFound(kw);
			}
		}
		return line;
	}

	@Test
	public void keywordsInAFilesLinesAreExpanded() {
		Keyword_d k = new Keyword_d("alice", "2024/01/02", new Vector(Arrays.asList("src", "app")), "Foo.java",
				"1.2", "CR-5", "Open", "Proj", new String[] { "main", "dev" });
		String S = File.separator;
		String fields = "1.2 2024/01/02 alice CR-5 Open $";
		assertEquals("// $Id: Foo.java " + fields, expand(k, "// $Id$"));
		// A tag that already carries old text, as Author does here, is matched and rewritten as
		// well.
		assertEquals("$Author: alice $ and $Revision: 1.2 $", expand(k, "$Author: bob $ and $Revision$"));
		// Header joins the directories with the platform separator, FHeader and FPath join them
		// with forward slashes, and Path uses the platform separator again.
		assertEquals("$Header: src" + S + "app" + S + "Foo.java " + fields, expand(k, "$Header$"));
		assertEquals("$FHeader: src/app/Foo.java " + fields + " $FPath: src/app $ $Path: src" + S + "app $",
				expand(k, "$FHeader$ $FPath$ $Path$"));
		assertEquals("$Date: 2024/01/02 $ $Source: Foo.java $ $CR: CR-5 $ $State: Open $",
				expand(k, "$Date$ $Source$ $CR$ $State$"));
		assertEquals("$Project: Proj $ $Generic: main, dev $", expand(k, "$Project$ $Generic$"));
		// tag text outside the allowed characters is left alone
		assertEquals("$Author+x$ $Date=1$", expand(k, "$Author+x$ $Date=1$"));
		// A name that is not a keyword comes back unchanged.
		assertEquals("plain", k.getExpandedKey("plain"));
	}
}
