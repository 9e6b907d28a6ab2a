/*
 * Exercises a life-cycle model of named phases joined by arcs. It covers the primary path, the
 * last-development-phase flag and the after flags it sets on later primary phases, duplicate-arc
 * refusal, phase ordering, cycle search, phase placement, removal and XML output. Most tests start
 * from one seven-phase model, so the expected names can be read straight off it.
 */
package scm.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.Test;
import org.w3c.dom.Element;

import scm.exceptions.AlreadyExistsException;
import scm.transport.WorkflowArc_d;
import scm.transport.WorkflowPhase_d;

public class LifeCycleModelTest {

	/** Primary path Dev -> Test -> Prod -> Completed; Review and Hotfix are off the path. */
	private static LifeCycleModel model() throws Exception {
		LifeCycleModel m = new LifeCycleModel("Std");
		for (String p : new String[] { "Dev", "Test", "Prod", "Completed", "Review", "Hotfix", "Killed" })
			m.addPhase(p);
		// The three arcs with true in the fourth argument make up the primary path; the Review arc
		// is not one of them, so Review stays off the path.
		m.addArc("t1", ph(m, "Dev"), ph(m, "Test"), true, false, null);
		m.addArc("t2", ph(m, "Test"), ph(m, "Prod"), true, false, null);
		m.addArc("t3", ph(m, "Prod"), ph(m, "Completed"), true, false, null);
		m.addArc("r", ph(m, "Dev"), ph(m, "Review"), false, true, null);
		return m;
	}

	private static WorkflowPhase_d ph(LifeCycleModel m, String name) {
		return m.getPhaseByName(name);
	}

	@Test
	public void primaryPathAndLastDevelopmentCascade() throws Exception {
		LifeCycleModel m = model();
		assertEquals(Arrays.asList("Dev", "Test", "Prod", "Completed"), m.getPrimaryPathNames());
		// Flagging Test marks the primary phases after it, Prod and Completed, as after-last-dev,
		// but neither Dev, which comes before it, nor Review, which is off the path.
		m.resetLastDevPhase(ph(m, "Test"));
		assertEquals(ph(m, "Test"), m.getLastDevelopmentPhase());
		assertFalse(ph(m, "Test").getAfterLastDevPhase());
		assertTrue(ph(m, "Prod").getAfterLastDevPhase() && ph(m, "Completed").getAfterLastDevPhase());
		assertFalse(ph(m, "Dev").getAfterLastDevPhase() || ph(m, "Review").getAfterLastDevPhase());
		// moving the flag back clears the old after-phases
		m.resetLastDevPhase(ph(m, "Prod"));
		// Test loses its flag, and Prod, now the flagged phase, is not itself an after phase,
		// while Completed still is.
		assertFalse(ph(m, "Test").getLastDevelopmentPhase() || ph(m, "Prod").getAfterLastDevPhase());
		assertTrue(ph(m, "Completed").getAfterLastDevPhase());
		// removing a primary arc clears the after flag from its destination on
		m.removeArc(m.getArcBySourceDestName("Prod", "Completed"));
		assertFalse(ph(m, "Completed").getAfterLastDevPhase());
		assertEquals(Arrays.asList("Dev", "Test", "Prod"), m.getPrimaryPathNames());
	}

	@Test
	public void duplicateArcIsRefused() throws Exception {
		LifeCycleModel m = model();
		try {
			m.addArc("again", ph(m, "Dev"), ph(m, "Test"), false, false, null);
			fail("duplicate arc accepted");
		} catch (AlreadyExistsException expected) {
		}
		// A conditional arc between the same phases and a reverse arc are both accepted. Only a
		// repeat of the same source, destination and condition is refused, so the four model arcs
		// plus these two make six.
		m.addArc("cond", ph(m, "Dev"), ph(m, "Test"), false, false, "urgent");
		m.addArc("back", ph(m, "Test"), ph(m, "Dev"), false, false, null);
		try {
			m.addArc("cond2", ph(m, "Dev"), ph(m, "Test"), false, false, "urgent");
			fail("duplicate conditional arc accepted");
		} catch (AlreadyExistsException expected) {
		}
		assertEquals(6, m.getArcs().size());
	}

	@Test(timeout = 10000)
	public void primaryBidirectionalArcIsFollowedOneWay() throws Exception {
		LifeCycleModel m = new LifeCycleModel("Two");
		m.addPhase("Dev");
		m.addPhase("Test");
		m.resetLastDevPhase(ph(m, "Dev"));
		m.addArc("t", ph(m, "Dev"), ph(m, "Test"), true, true, null);
		assertTrue(ph(m, "Test").getAfterLastDevPhase());
		assertEquals(Arrays.asList("Dev", "Test"), m.getPrimaryPathNames());
	}

	@Test
	public void phaseOrderingComesBackFromGetPhasesInOrder() throws Exception {
		LifeCycleModel m = model();
		Vector order = new Vector(Arrays.asList("Dev", "Review", "Test", "Hotfix", "Prod", "Completed", "Killed"));
		// Review, placed between Dev and Test, gets the phase that follows it as its before phase
		// and the phase that precedes it as its after phase.
		m.setPhaseOrdering(order);
		assertEquals("Test", ph(m, "Review").getBeforePhase());
		assertEquals("Dev", ph(m, "Review").getAfterPhase());
		assertEquals(order, m.getPhasesInOrder());
	}

	@Test
	public void cycleSearchAndPlacementRules() throws Exception {
		LifeCycleModel m = model();
		// An arc from Completed back to Dev would close a loop, because Dev reaches Completed over
		// the primary arcs; an arc from Dev to Test would not, since nothing leads from Test to
		// Dev.
		assertTrue(m.pathFormsCycle(ph(m, "Completed"), ph(m, "Dev")));
		assertFalse(m.pathFormsCycle(ph(m, "Dev"), ph(m, "Test")));
		m.addPhase("A", 55, 52);
		// B, asked for a point near A, is placed at (70,70) instead.
		m.addPhase("B", 50, 50);
		assertEquals(70, ph(m, "B").getX());
		assertEquals(70, ph(m, "B").getY());
		try {
			m.addPhase("A", 500, 500);
			fail("duplicate phase accepted");
		} catch (Exception expected) {
		}
		m.resetLastDevPhase(ph(m, "Test"));
		// Removing Test removes its two arcs, leaving the Prod to Completed arc and the Review
		// arc, and clears the after flag that Test's last-dev flag had put on Prod.
		m.removePhase(ph(m, "Test"));
		assertEquals(2, m.getArcs().size());
		assertFalse(ph(m, "Prod").getAfterLastDevPhase());
	}

	@Test
	public void writeAsXMLWritesPhasesArcsAndSegments() throws Exception {
		LifeCycleModel m = new LifeCycleModel("Small");
		m.addPhase("Dev", 10, 20);
		m.addPhase("Completed", 110, 20);
		m.addArc("done", ph(m, "Dev"), ph(m, "Completed"), true, false, "ok");
		DocumentImpl doc = new DocumentImpl();
		Element root = doc.createElement("Root");
		doc.appendChild(root);
		m.writeAsXML(doc, root);
		Element lc = (Element) root.getElementsByTagName(LifeCycleModel.ELEMENT_NAME).item(0);
		assertNotNull(lc);
		assertEquals("Small", lc.getAttribute(LifeCycleModel.NAME_ATTRIBUTE));
		assertEquals(2, lc.getElementsByTagName(WorkflowPhase_d.ELEMENT_NAME).getLength());
		assertEquals(1, lc.getElementsByTagName(WorkflowArc_d.ELEMENT_NAME).getLength());
		assertEquals(1, lc.getElementsByTagName("Segment").getLength());
	}
}
