/*
 * Checks how a change request derives its displayed state, current generic, assigned user and
 * active flag from its current assignment, its state history and its sources-modified flag.
 */
package scm.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ChangeRequest_dTest {

	/**
	 * Builds a request whose assignment carries the given state, generic main and a user, or that
	 * has no assignment at all when state is null; each history argument becomes one history entry
	 * holding only that state.
	 */
	private static ChangeRequest_d cr(String state, String... history) {
		CRAssign_d a = null;
		if (state != null) {
			a = new CRAssign_d();
			a.m_CurrState = state;
			a.m_BelongsToGeneric = "main";
			a.m_CurrUser = "bob";
		}
		Vector h = new Vector();
		for (String s : history) {
			CRHistory_d e = new CRHistory_d();
			e.m_State = s;
			h.add(e);
		}
		return new ChangeRequest_d(7, "hdr", "desc", "carol", "7", h, new CRAttribVector_d(null), "START", a,
				"2024/01/01", "2024/01/02", "main", new Vector(), new Vector());
	}

	@Test
	public void displayStateShowsThePreviousStateOfATBACR() {
		assertEquals("Open", cr("Open", "START").getDisplayState());
		// As these cases show, a TBA request displays the last history state that does not begin
		// with a blank, or None when there is none, and a request with no assignment is displayed
		// as TBA too.
		assertEquals("TBA(Open)", cr("TBA", "START", "Open", " NOTE", " note").getDisplayState());
		assertEquals("TBA(None)", cr("TBA", " Note").getDisplayState());
		assertEquals("TBA(Note)", cr("TBA", "Note").getDisplayState());
		assertEquals("TBA(Review)", cr(null, "Review").getDisplayState());
		assertEquals("TBA(None)", new ChangeRequest_d("h", "d", "c", new CRAttribVector_d(null), null, null)
				.getDisplayState());
	}

	@Test
	public void genericUserAndActivityFollowTheState() {
		ChangeRequest_d open = cr("Open");
		assertEquals("main", open.getCurrGeneric());
		assertEquals("bob", open.getAssignedUser());
		assertTrue(open.isActive());
		ChangeRequest_d tba = cr("TBA");
		// A TBA request reports no generic and no user, yet still counts as active.
		assertEquals("", tba.getCurrGeneric());
		assertEquals("", tba.getAssignedUser());
		assertTrue(tba.isActive());
		// Marking the sources modified brings the assignment's generic back for a TBA request.
		tba.m_SourcesModified = true;
		assertEquals("main", tba.getCurrGeneric());
		ChangeRequest_d killed = cr("Killed");
		assertEquals("", killed.getCurrGeneric());
		assertFalse(killed.isActive());
		// Completed keeps the generic but drops the user, whereas Killed drops the generic; both
		// are inactive.
		ChangeRequest_d done = cr("Completed");
		assertEquals("main", done.getCurrGeneric());
		assertEquals("", done.getAssignedUser());
		assertFalse(done.isActive());
		assertTrue(cr("Released").isActive());
		assertEquals("", cr(null).getCurrGeneric());
	}
}
