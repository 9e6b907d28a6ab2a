/*
 * Checks that rewriting a delete log's description replaces the whole number after the By CR
 * marker with the new one, whatever the length of either, keeps any text after it, and leaves a
 * description without the marker as it was.
 */
package scm.transport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeleteLog_dTest {

	private static String withNewCR(String desc, String cr) {
		return new DeleteLog_d("alice", "2024/01/01", DeleteLog_d.HOW_DELETE_SOFT, desc, null).getDescWithNewCR(cr);
	}

	@Test
	public void newCRReplacesTheWholeOldCR() {
		assertEquals("Deleted a.txt By CR: 1234", withNewCR("Deleted a.txt By CR: 7", "1234"));
		assertEquals("Deleted a.txt By CR: 8", withNewCR("Deleted a.txt By CR: 1234", "8"));
		assertEquals("Deleted a.txt By CR: 8 at noon", withNewCR("Deleted a.txt By CR: 1234 at noon", "8"));
		assertEquals("Deleted a.txt", withNewCR("Deleted a.txt", "8"));
	}
}
