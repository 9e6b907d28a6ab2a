package scm.utilities;

import java.awt.Point;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

import scm.exceptions.AlreadyExistsException;
import scm.transport.WorkflowArc_d;
import scm.transport.WorkflowPhase_d;
import scm.transport.WorkflowSegment_d;

/**
 * Utility class for building and manipulating a workflow lifecycle's phases and arcs.
 *
 */
public class LifeCycleModel {
	private Vector phases = null;
	private Vector arcs = null;
	private String	name = null;
	
	public static String ELEMENT_NAME = "LifeCycle";
	public static String NAME_ATTRIBUTE = "name";
	
	/**
	 * Constructor - name of lifecycle and init vectors for phases and arcs.
	 * @param name
	 */
	public LifeCycleModel(String name) {
		super();
		this.name = name;
		phases = new Vector();
		arcs = new Vector();
	}
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	
	public void changeName(String newName) {
		this.name = newName;
	}
	
	/**
	 * Determine if a path from startPhase follows arcs to targetPhase. Does not 
	 * allow following arcs back to the startPhase, even if startPhase was also 
	 * targetPhase. This enables use of this method to e.g. check if adding a 
	 * connection from targetPhase to startPhase would create a cycle.
	 * 
	 * @param targetPhase
	 * @param startPhase
	 * @return true if a path exists from startPhase to targetPhase which does
	 * not involve going back to startPhase
	 */
	public boolean pathFormsCycle(WorkflowPhase_d targetPhase, WorkflowPhase_d startPhase) {
		// Grab all outbound arcs from startPhase
		Vector arcs = getArcsForSourcePhase(startPhase);
		// Create a tracker vector which will be modified by each recursive call
		// to hold a list of visited phases. Ensures that we don't step back 
		// to the startPhase and create an infinite loop.
		Vector tracker = new Vector();
		// The tracker is shared by every recursive call. A phase reached in one branch is
		// therefore never expanded again from another branch, which bounds the search by the
		// number of phases.
		tracker.add(startPhase);
		// Iterate over visitable arcs
		for(int i=0;i<arcs.size();i++) {
			// leadsToPhase will add each visited phase into the tracker, thus
			// preventing us from going into an infinite loop. If one of the
			// destination phases matches the targetPhase, return true.
			if(leadsToPhase((WorkflowArc_d)arcs.get(i),targetPhase,tracker)) {
				return true;
			}
		}
		// No cycle found.
		return false;
	}
	
	/**
	 * Resursively traverses arcs from arc.getDest until
	 * either end of line is reached or targetPhase is reached. 
	 */
	public boolean leadsToPhase(WorkflowArc_d arc, WorkflowPhase_d targetPhase, Vector tracker) {
		// If destination is null (runs off into space), return false
		if(arc.getDestPhase() == null ) {
			return false;
		}
		// Add destination phase to tracker list to avoid infinite looping.
		tracker.add(arc.getDestPhase());
		// If destination phase is desired target, return true.
		if(arc.getDestPhase() == targetPhase) {
			return true;
		}
		// Otherwise get arcs leading away from the destination of the current
		// arc and for each arc found, make a recursive call to leadsToPhase
		// with the new arc.
		Vector arcs = getArcsForSourcePhase(arc.getDestPhase());
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d tempArc = (WorkflowArc_d)arcs.get(i);
			// Skip the arc if it leads to a phase that we've already visited
			if(tracker.contains(tempArc.getDestPhase())) {
				continue;
			}
			// If the recursive call returns true, a path to targetPhase exists.
			if(leadsToPhase(tempArc,targetPhase,tracker)) {
				return true;
			}
		}
		// We didn't find a path to the targetPhase - we're at the end of the line
		return false;
	}
	
	/**
	 * Returns all arcs starting at phase, including bidirectional arcs
	 * ending at phase.
	 * @param phase
	 */
	public Vector getArcsForSourcePhase(WorkflowPhase_d phase) {
		Vector result = new Vector();
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)arcs.get(i);
			// Bidirectional arcs ending at phase are returned as they are, so getDestPhase() of a
			// result may be phase itself.
			if(arc.getSourcePhase() == phase) {
				result.add(arc);
			}
			else {
				if(arc.getBidirectional() && arc.getDestPhase() == phase) {
					result.add(arc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Get all arcs that end at phase, including bidirectional arcs starting
	 * at phase - no availability checks done here.
	 */
	public Vector getArcsForDestinationPhase(WorkflowPhase_d phase) {
		Vector result = new Vector();
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)arcs.get(i);
			if(arc.getDestPhase() == phase) {
				result.add(arc);
			}
			else {
				if(arc.getBidirectional() && arc.getSourcePhase() == phase) {
					result.add(arc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Get arc with given source and destination names. Return null if none is found.
	 * @param source
	 * @param dest
	 */
	public WorkflowArc_d getArcBySourceDestName(String source, String dest) {
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d tempArc = (WorkflowArc_d)arcs.get(i);
			if( tempArc.getSourcePhaseName().equals(source) &&
			    tempArc.getDestPhaseName().equals(dest)) return tempArc;
		}
		return null;
	}
	
	/**
	 * Adds a phase with the given name. Throws an exception if phase already
	 * exists - fix it yourself.
	 *  
	 * @param name
	 */
	public void addPhase(String name) throws Exception{
		// If phase already exists, scold user
		for(int i=0;i<phases.size();i++) {
			if( ((WorkflowPhase_d)phases.get(i)).getName().equals(name) ) {
				throw( new Exception("Phase <" + name + "> already exists") );
			}
		}
		phases.add(new WorkflowPhase_d(name));
	}

	/**
	 * Adds a phase at (x, y) with the given name. Shifts the new phase around
	 * until it doesn't overlap with existing phases. Throws an exception if 
	 * phase already exists - fix it yourself.
	 * 
	 * @param name
	 */
	public void addPhase(String name, int x, int y) throws Exception{
		final int offset = 10;
		boolean placed = false;
		int tempX = x;
		int tempY = y;
		// The new phase is shifted diagonally by offset until no existing phase lies within offset
		// on both axes. For example, asking for (50,50) next to a phase at (55,52) tries (60,60),
		// where the gaps are 5 and 8, and is placed at (70,70). The pass that finally places the
		// phase scans every phase, so a duplicate name is always caught before the add.
		while(!placed) {
			boolean looper = false;
			// If phase already exists, scold user
			for(int i=0;i<phases.size();i++) {
				WorkflowPhase_d tempPhase = ((WorkflowPhase_d)phases.get(i));
				if( tempPhase.getName().equals(name)) {
					throw( new Exception("Phase <" + name + "> already exists") );
				}
				// Phase of same size can't overlap existing phase - try again in new spot
				if(	Math.abs(tempPhase.getX() - tempX) < offset &&
					Math.abs(tempPhase.getY() - tempY) < offset) {
					looper = true;
					break;
				}
			}
			if(!looper) {
				placed = true;
				break;
			}
			tempX += offset;
			tempY += offset;
		}
		phases.add(new WorkflowPhase_d(name, tempX, tempY));
	}
	
	/**
	 * Adds a phase as defined in an existing Phase model.
	 * 
	 * @param phase
	 */
	public void addPhase(WorkflowPhase_d phase) {
		phases.add(phase);
	}
	
	/**
	 * Renames the phase called oldName to newName. Throws exception if newName already
	 * exists or oldName doesn't already exist. */
	public void renamePhase(String oldName, String newName) throws Exception {
		WorkflowPhase_d oldPhase = null;
		int index = -1;
		for(int i=0;i<phases.size();i++) {
			WorkflowPhase_d phase = (WorkflowPhase_d)phases.get(i);
			if(phase.getName().equals(oldName)) {
				oldPhase = phase;
				index = i;
			}
			// newName is checked against every phase, including the one being renamed. Renaming a
			// phase to its own name therefore throws "already exists".
			if(phase.getName().equals(newName)) {
				throw (new Exception("Phase <"+newName+"> already exists"));
			}
		}
		if(oldPhase==null) {
			throw (new Exception("Phase <"+oldName+"> not found"));
		}
		oldPhase.rename(newName);
		phases.set(index,oldPhase);
	}

	/**
	 * Clones the phases and arcs from another phase model. Silent fail on copying,
	 * so let's hope endpoints exist.
	 * 
	 * @param source
	 */
	public void cloneFromSource(LifeCycleModel source) {
		Vector phaseList = source.getPhases();
		Vector arcList = source.getArcs();
		for(int i=0;i<phaseList.size();i++) {
			WorkflowPhase_d tempPhase = (WorkflowPhase_d)phaseList.get(i);
			addPhase(new WorkflowPhase_d(tempPhase));
		}
		for(int i=0;i<arcList.size();i++) {
			WorkflowArc_d tempArc = (WorkflowArc_d)arcList.get(i);
			// Arc endpoints are resolved by name against this model's phases, so cloned arcs never
			// point at the source model's phases. When a name is absent, getPhaseByName yields
			// null. When this model already held a same-named phase, the earlier one is found
			// first. Neither addPhase nor addArc checks for duplicates here.
			addArc(new WorkflowArc_d(tempArc,getPhaseByName(tempArc.getSourcePhaseName()),getPhaseByName(tempArc.getDestPhaseName())));
		}
	}

	
	public void removePhase(WorkflowPhase_d phase) {
		// Arcs are collected before removal because removeArc shrinks the arcs vector, which would
		// skip entries if removed while indexing it.
		Vector tempArcs = new Vector();
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d tempArc = (WorkflowArc_d)arcs.get(i);
			if(tempArc.containsPhase(phase)) {
				tempArcs.add(tempArc);
			}
		}
		for(int i=0;i<tempArcs.size();i++) {
			removeArc((WorkflowArc_d)tempArcs.get(i));
		}
		phases.remove(phase);
		// The phase is already out of phases at this point, so the reset clears every
		// last-development and after flag unless some other phase is still flagged.
		if(phase.getLastDevelopmentPhase()) {
			resetLastDevStatus();
		}
	}

	/**
	 * Re-applies the last development phase status from the currently flagged
	 * last development phase, if any.
	 */
	public void resetLastDevStatus() {
		resetLastDevPhase(getLastDevelopmentPhase());
	}
	
	/**
	 * Finds the last development phase - there can only be one. 
	 */
	public WorkflowPhase_d getLastDevelopmentPhase() {
		Vector thaPhases = getPhases();
		for(int i=0;i<thaPhases.size();i++) {
			WorkflowPhase_d phase = (WorkflowPhase_d)thaPhases.get(i);
			if(phase.getLastDevelopmentPhase()) {
				return(phase);
			}
		}
		return(null);
	}
	
	/**
	 * Sets the given phase to the last development phase of the lifecycle and 
	 * updates all other phases to not be the last development phase.
	 * 
	 * @param lastDevPhase
	 */
	public void resetLastDevPhase(WorkflowPhase_d lastDevPhase) {
		Vector thaPhases = getPhases();
		for(int i=0;i<thaPhases.size();i++) {
			WorkflowPhase_d phase = (WorkflowPhase_d)thaPhases.get(i);
			// If the phase isn't the last development phase, make it not be
			if(phase != lastDevPhase) {
				phase.setLastDevelopmentPhase(false);
			}
			// The after flag is cleared on every phase, the new last development phase included.
			// Only phases downstream of it along the primary path get it back.
			phase.setAfterLastDevPhase(false);
		}
		// If null was passed in, it's been taken care of!
		if(lastDevPhase == null) {
			return;
		}
		lastDevPhase.setLastDevelopmentPhase(true);
		WorkflowArc_d firstAfterArc = getPrimaryOutboundArcForPhase(lastDevPhase);
		if(firstAfterArc!=null) {
			cascadeAfterLastDevPhase(firstAfterArc.getDestPhase(),true);
		}
	}
	
	/**
	 * Sets the afterLastDevPhase for the given phase to value. Finds the next 
	 * phase along the primary path and calls this method on that. When it runs
	 * out of nodes of output, the method exits. 
	 * 
	 * @param phase
	 * @param value
	 */
	public void cascadeAfterLastDevPhase(WorkflowPhase_d phase, boolean value) {
		if(phase==null) {
			return;
		}
		// This recursion ends only at a phase with no primary outbound arc, and its depth equals
		// the length of that chain.
		phase.setAfterLastDevPhase(value);
		WorkflowArc_d nextArc = getPrimaryOutboundArcForPhase(phase);
		if(nextArc!=null) {
			cascadeAfterLastDevPhase(nextArc.getDestPhase(),value);
		}
	}
	
	/**
	 * Assuming one has just been set, resets all the implications of having a
	 * LastDev Phase including affected After-phases.
	 */
	public void cascadeLastDevStatus() {
		WorkflowPhase_d lastDev = getLastDevelopmentPhase();
		// If lastDev is not set, clear everything. 
		if(lastDev==null) {
			resetLastDevPhase(null);
			return;
		}
		WorkflowArc_d firstArcIn = getPrimaryInboundArcForPhase(lastDev);
		// Change status for all phases leading into LastDev - they are not 
		// After-phases. 
		while(firstArcIn!=null) {
			WorkflowPhase_d phase = firstArcIn.getSourcePhase();
			phase.setAfterLastDevPhase(false);
			firstArcIn = getPrimaryInboundArcForPhase(phase);
		}
		// Change status for all phases originating from LastDev - they are 
		// After-phases.
		WorkflowArc_d firstArcOut = getPrimaryOutboundArcForPhase(lastDev) ;
		while(firstArcOut!=null) {
			WorkflowPhase_d phase = firstArcOut.getDestPhase();
			phase.setAfterLastDevPhase(true);
			firstArcOut = getPrimaryOutboundArcForPhase(phase);
		}
	}
	
	/**
	 * Find first primary path arc for given phase. A bidirectional arc ending
	 * at phase is not taken, as its destination is phase itself.
	 * @param phase
	 */
	public WorkflowArc_d getPrimaryOutboundArcForPhase(WorkflowPhase_d phase) {
		Vector testArcs = getArcsForSourcePhase(phase);
		for(int i=0;i<testArcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)testArcs.get(i);
			if(arc.onPrimaryPath() && arc.getSourcePhase() == phase) {
				return(arc);
			}
		}
		return(null);
	}
	
	/**
	 * Find first primary path arc with given phase as destination. A
	 * bidirectional arc starting at phase is not taken, as its source is phase
	 * itself.
	 * @param phase
	 */
	public WorkflowArc_d getPrimaryInboundArcForPhase(WorkflowPhase_d phase) {
		Vector testArcs = getArcsForDestinationPhase(phase);
		for(int i=0;i<testArcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)testArcs.get(i);
			if(arc.onPrimaryPath() && arc.getDestPhase() == phase) {
				return(arc);
			}
		}
		return(null);
	}
	
	/**
	 * Returns ordered Vector of the phases along the primary path with the 
	 * longest length. This method does NO checking for the case where
	 * multiple arcs attempt to represent the primary path at same time. 
	 */	
	public Vector getPrimaryPath() {
		return(collectPrimaryPath(false));
	}	

	/**
	 * Returns ordered Vector of the phasenames along the primary path with
	 * longest length. This method does NO checking for the case where
	 * multiple arcs attempt to represent the primary path at same time. 
	 */	
	public Vector getPrimaryPathNames() {
		return(collectPrimaryPath(true));
	}	
	
	private Vector collectPrimaryPath(boolean names) {
		// A null result is only possible when phases is null. No primary arcs gives an empty
		// Vector.
		if(phases==null) {
			return(null);
		}
		Vector result = new Vector();
		// Iterate over all arcs and find the one that's on primary path
		for(java.util.Iterator iter=arcs.iterator();iter.hasNext();) {
			WorkflowArc_d arc = (WorkflowArc_d)iter.next();
			// If arc had been found to be on primary path, build vector starting with 
			// it.
			if ( arc.onPrimaryPath() ) {
				Vector tempResult = new Vector();
				if(names) {
					tempResult.add(arc.getSourcePhaseName());
					tempResult.add(arc.getDestPhaseName());
				}
				else {
					tempResult.add(arc.getSourcePhase());
					tempResult.add(arc.getDestPhase());
				}
				// Find all arcs outward from destination phase - if any of them 
				// is also on primary path, continue following the chain.
				WorkflowArc_d nextArc = getPrimaryOutboundArcForPhase(arc.getDestPhase());
				while(nextArc!=null) {
					WorkflowPhase_d nextPhase = nextArc.getDestPhase();
					if(names) {
						tempResult.add(nextPhase.getName());
					}
					else {
						tempResult.add(nextPhase);
					}
					nextArc = getPrimaryOutboundArcForPhase(nextPhase);
				}
				// Check if this vector is larger than others collected - if so make it the "result"
				if(tempResult.size() > result.size()) {
					result = tempResult;
				}
			}
		}
		return(result);
	}
	
	
	/**
	 * Add an arc between two phases. Makes the arc
	 * on the primary path if requested. */
	public WorkflowArc_d addArc(String name,WorkflowPhase_d sourcePhase, WorkflowPhase_d destPhase, boolean primary,boolean bidirectional, String conditional) throws AlreadyExistsException{ 
		for(int i=0;i< arcs.size();i++) {
		WorkflowArc_d existingArc = (WorkflowArc_d)arcs.get(i);
			// Endpoints are compared by identity. A reversed arc, or the same endpoints with a
			// different conditional, is not a duplicate, and two null conditionals count as equal.
			if( (existingArc.getSourcePhase() == sourcePhase) &&
				(existingArc.getDestPhase() == destPhase ) ) {
				String cond = existingArc.getConditional();
				boolean matched = false;
				if(cond==null) {
					// Both without a conditional - it's a duplicate
					matched = ( conditional == null );
				}
				else {
					// Same conditional - it's a duplicate
					matched = ( conditional!=null && conditional.equals(cond) );
				}
				if(matched) {
					throw new AlreadyExistsException(
					"This arc already exists (" + sourcePhase.getName() + " to " + destPhase.getName() + "). Cannot create a duplicate.\n" +
					"Arcs must differ in their source, destination or conditional fields.");
				}
			}
		}
		WorkflowArc_d theArc = new WorkflowArc_d(name, sourcePhase, destPhase, bidirectional);
		arcs.add(theArc);
		if(primary) {
			// The primary flag must be set before cascadeLastDevStatus, which finds primary arcs
			// by that flag.
			theArc.setPrimaryPath(true);
			cascadeLastDevStatus();
		}
		if(conditional!=null) {
			theArc.setConditional(conditional);
		}
		return(theArc);
	}

	/**
	 * Add an arc that's based on an existing arc.
	 * @param arc
	 */
	public void addArc(WorkflowArc_d arc) {
		arcs.add(arc);
	}
	
	
	/**
	 * @return Returns the phases.
	 */
	public Vector getPhases() {
		return phases;
	}
	
	/**
	 * Get the names of all phases in display order: the primary path, with
	 * the remaining phases placed by their before/after references, plus
	 * "Killed" at the end if it is among them.
	 */
	public Vector getPhasesInOrder() {
		Vector result = new Vector();
		TreeMap beforeAfter = new TreeMap();
		TreeMap afterLastRelease = new TreeMap();
		String lastDevName = null;
		if(phases==null || phases.size()==0) {
			return(result);
		}
		// Each phase lands in exactly one bucket, and the last-development flag takes precedence
		// over the after flag. The TreeMaps order pending phases by name and collapse duplicate
		// names to the last phase seen.
		for(Object o: phases) {
			WorkflowPhase_d phase = (WorkflowPhase_d)o;
			if(phase.getLastDevelopmentPhase()) {
				lastDevName = phase.getName();
			}
			else if(phase.getAfterLastDevPhase()) {
				afterLastRelease.put(phase.getName(),phase);
			}
			else {
				beforeAfter.put(phase.getName(),phase);
			}
		}
		Vector pathNames = getPrimaryPathNames();
		int lastDevLoc = -1;
		int completedLoc = -1;
		for(int i=0;i<pathNames.size();i++) {
			String pathPhaseName = (String)pathNames.elementAt(i);
			// Record where the last development phase and Completed sit on
			// the primary path; other phases already on the path need no
			// further placement.
			if(pathPhaseName.equals(lastDevName)) {
				lastDevLoc = i;
			}
			else {
				beforeAfter.remove(pathPhaseName);
				afterLastRelease.remove(pathPhaseName);
				if(pathPhaseName.equals("Completed")) {
					completedLoc = i;
				}
			}
		}
		boolean killStatusInvolved = false;
		boolean onTheLastCircuit = false;
		int lastDeferredPhaseCount = 0;

		// ===================================================
		// Get rid of all the before/after elements!
		Vector phasesWaitingForPosition = new Vector(beforeAfter.keySet());
		Vector phasesToStartAgainWith = new Vector();
		while(phasesWaitingForPosition.size() > 0 || phasesToStartAgainWith.size() > 0) {
			if(phasesWaitingForPosition.size()==0) {
				phasesWaitingForPosition.addAll(phasesToStartAgainWith);
				// Each pass over the deferred phases is compared with the previous one by count
				// only. If a pass defers as many phases as the pass before, no progress was made,
				// so the next pass forces every unplaced phase into a fallback slot. For example,
				// 3 deferred and then 3 again starts the last circuit, while 3 and then 2 allows
				// another normal pass.
				if(phasesToStartAgainWith.size() == lastDeferredPhaseCount) {
					onTheLastCircuit = true;
				}
				else {
					lastDeferredPhaseCount = phasesToStartAgainWith.size();
				}
				phasesToStartAgainWith.clear();
			}
			String phaseName = (String)phasesWaitingForPosition.remove(0);
			WorkflowPhase_d phase = (WorkflowPhase_d)beforeAfter.get(phaseName);
			
			// Postpone dealing with Killed phase because it often references phases
			// that aren't in beforeAfter or primarypath, making ordering
			// very complicated. 
			if(phaseName.equals("Killed")) {
				killStatusInvolved = true;
				continue;
			}

			int index = 0;
			boolean placed = false;
			String afterPhase = phase.getAfterPhase();
			String beforePhase = phase.getBeforePhase();
			if((afterPhase != null) || (beforePhase!=null)) {
				// The first path entry that matches either the after reference or the before
				// reference wins, scanning from the start. An after match inserts behind that
				// entry and a before match inserts in front of it.
				for(int i=0;i<pathNames.size();i++) {
					String pathPhaseName = (String)pathNames.elementAt(i);
					if((afterPhase!=null) && (pathPhaseName.equals(afterPhase))) {
						pathNames.insertElementAt(phaseName,i+1);
						index = i+1;
						placed = true;
						break;
					}
					if((beforePhase!=null) && (pathPhaseName.equals(beforePhase))) {
						pathNames.insertElementAt(phaseName,i);
						index = i;
						placed = true;
						break;
					}
				}
			}
			
			if(placed) {
				// If a "real" phase (other than Completed) was inserted before
				// the last development phase, increment its location
				if((lastDevLoc !=-1) && (index <= lastDevLoc)) {
					lastDevLoc++;
				}
				// If a "real" phase (other than Completed) was inserted before
				// the Completed phase, increment its location
				if((completedLoc !=-1) && (index <= completedLoc)) {
					completedLoc++;
				}
			}
			else {
				if(onTheLastCircuit) {
					// Just stick it in as close to the end as possible...
					if(lastDevLoc != -1) {
						// This inserts just before the last development phase, and the
						// post-increment moves lastDevLoc onto it again. For example, with lastDev
						// at 2 and Completed at 4, the phase goes to 2, lastDevLoc becomes 3 and
						// completedLoc becomes 5. Completed is only shifted when it sits after the
						// last development phase.
						pathNames.insertElementAt(phaseName,lastDevLoc++);
						if(completedLoc >= lastDevLoc) {
							completedLoc++;
						}
					}
					else {
						if(completedLoc != -1) {
							pathNames.insertElementAt(phaseName,completedLoc++);
						}
						else {
							pathNames.add(phaseName);
						}
					}
				}
				else {
					phasesToStartAgainWith.add(phaseName);
				}
			}
		}

		// ===========================================
		// Needed if the last development phase is 
		// unconnected (for some reason) on the primary
		// path. 
		if((lastDevName!=null) && (lastDevLoc == -1)) {
			if(completedLoc != -1) {
				pathNames.insertElementAt(lastDevName,completedLoc++);
			}
			else {
				pathNames.add(lastDevName);
			}
		}

		// ===========================================
		// Deal with After-phases!
		phasesWaitingForPosition = new Vector(afterLastRelease.keySet());
		onTheLastCircuit = false;
		lastDeferredPhaseCount = 0;
		phasesToStartAgainWith.clear();
		while(phasesWaitingForPosition.size() > 0 || phasesToStartAgainWith.size() > 0) {
			if(phasesWaitingForPosition.size()==0) {
				phasesWaitingForPosition.addAll(phasesToStartAgainWith);
				if(phasesToStartAgainWith.size() == lastDeferredPhaseCount) {
					onTheLastCircuit = true;
				}
				else {
					lastDeferredPhaseCount = phasesToStartAgainWith.size();
				}
				phasesToStartAgainWith.clear();
			}
			String phaseName = (String)phasesWaitingForPosition.remove(0);
			WorkflowPhase_d phase = (WorkflowPhase_d)afterLastRelease.get(phaseName);
			
			int index = 0;
			boolean placed = false;
			String afterPhase = phase.getAfterPhase();
			String beforePhase = phase.getBeforePhase();
			if((afterPhase != null) || (beforePhase!=null)) {
				for(int i=0;i<pathNames.size();i++) {
					String pathPhaseName = (String)pathNames.elementAt(i);
					if((afterPhase!=null) && (pathPhaseName.equals(afterPhase))) {
						pathNames.insertElementAt(phaseName,i+1);
						index = i+1;
						placed = true;
						break;
					}
					if((beforePhase!=null) && (pathPhaseName.equals(beforePhase))) {
						pathNames.insertElementAt(phaseName,i);
						index = i;
						placed = true;
						break;
					}
				}
			}
			if(placed) {
				// If a "real" phase (other than Completed) was inserted before
				// the Completed phase, increment its location
				if((completedLoc !=-1) && (index <= completedLoc)) {
					completedLoc++;
				}
			}
			else {
				if(onTheLastCircuit) {
					// Just stick it in as close to the end as possible...
					if(completedLoc != -1) {
						pathNames.insertElementAt(phaseName,completedLoc++);
					}
					else {
						pathNames.add(phaseName);
					}
				}
				else {
					phasesToStartAgainWith.add(phaseName);
				}
			}
		}

		if(killStatusInvolved) {
			pathNames.add("Killed");
		}
		return(pathNames);
	}
	
	
	/**
	 * Set phases vector
	 */
	public void setPhases(Vector thaPhases) {
		this.phases = thaPhases;
	}
	
	
	/**
	 * Uses an ordered Vector of phases to set the before/after phase 
	 * reference Strings in the non-primary path phases.
	 * @param orderedPhases
	 */
	public void setPhaseOrdering(Vector orderedPhases) {
		if(phases==null || phases.size()==0 || orderedPhases==null || orderedPhases.size()==0) {
			return;
		}
		// Get the path names so that we can
		// omit them from the set up.
		Vector pathNames = getPrimaryPathNames();
		// For each remaining phase name, store its neighbours in the
		// ordering as its before/after phase references.
		for(int i=0;i<orderedPhases.size();i++) {
			String phaseName = (String)orderedPhases.elementAt(i);
			// Phases on the primary path, Completed and Killed get no references. The others take
			// the names directly before and after them in orderedPhases, with null at either end.
			if(pathNames.contains(phaseName) ||
			   phaseName.equals("Completed") ||
			   phaseName.equals("Killed") ) {
				continue;
			}
			String beforePhase = null;
			String afterPhase = null;
			if(i>0) {
				beforePhase = (String)orderedPhases.elementAt(i-1);
			}
			if(i<(orderedPhases.size()-1)) {
				afterPhase = (String)orderedPhases.elementAt(i+1);
			}
			WorkflowPhase_d phase = getPhaseByName(phaseName);
			phase.setBeforeAfterPhases(afterPhase,beforePhase);
		}
	}
	
	
	/**
	 * Returns a list, ordered by phase name, of all unique phase names in the phases
	 * attribute. */
	public Vector getPhaseNames() {
		Vector result = new Vector();
		TreeMap nameCollection = new TreeMap();
		WorkflowPhase_d phase = null;
		// Iterate through list of phases and add them to tree - avoids duplications.
		for(int i=0;i<phases.size();i++) {
			phase = (WorkflowPhase_d)phases.get(i);
			nameCollection.put(phase.getName(),phase.getName());
		}
		for(Object o: nameCollection.keySet()) {
			result.add(o);
		}
		return(result);
	}
	
	/**
	 * Return phase with given name, or null if there is none.
	 * 
	 * @param name
	 */
	public WorkflowPhase_d getPhaseByName(String name) {
		WorkflowPhase_d result = null;
		// Iterate through list of phases and return the first with a matching name.
		for(int i=0;i<phases.size();i++) {
			result = (WorkflowPhase_d)phases.get(i);
			if(result.getName().equals(name)) {
				return(result);
			}
		}
		return(null);
	}
	
	
	/**
	 * @return Returns the arcs.
	 */
	public Vector getArcs() {
		return arcs;
	}
	
	/**
	 * Get right-most phase (by center point, so there might be some overlap)
	 */
	public WorkflowPhase_d getRightMost() {
		WorkflowPhase_d phase = null;
		WorkflowPhase_d rightMost = null;
		for(int i=0;i<phases.size();i++) {
			phase = (WorkflowPhase_d)phases.get(i);
			if(rightMost==null) {
				rightMost = phase;
			}
			else {
				// Ties keep the first phase found, and an empty model returns null.
				if(phase.getX()>rightMost.getX()) {
					rightMost = phase;
				}
			}
		}
		return(rightMost);
	}
	
	/**
	 * Get bottom-most phase (by center point, so there might be some overlap)
	 */
	public WorkflowPhase_d getBottomMost() {
		WorkflowPhase_d phase = null;
		WorkflowPhase_d bottomMost = null;
		for(int i=0;i<phases.size();i++) {
			phase = (WorkflowPhase_d)phases.get(i);
			if(bottomMost==null) {
				bottomMost = phase;
			}
			else {
				if(phase.getY()>bottomMost.getY()) {
					bottomMost = phase;
				}
			}
		}
		return(bottomMost);
	}
	
	
	/**
	 * Get bottom right segment point across all arcs. 
	 */
	public Point getBottomRightSegmentPoint() {
		// With no arcs, or no segments and labels beyond -1, the result is (-1,-1). Segment
		// coordinates are truncated to int.
		int x = -1;
		int y = -1;
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)arcs.get(i);
			WorkflowSegment_d segment = arc.getFirstSegment();
			while(segment!=null) {
				if(segment.getSrcPoint().getX()>x) {
					x=(int)(segment.getSrcPoint().getX());
				}
				if(segment.getSrcPoint().getY()>y) {
					y=(int)(segment.getSrcPoint().getY());
				}
				if(segment.getDstPoint().getX()>x) {
					x=(int)(segment.getDstPoint().getX());
				}
				if(segment.getDstPoint().getY()>y) {
					y=(int)(segment.getDstPoint().getY());
				}
				segment = segment.getDstSegment();
			}
			if(arc.getLabelX() > x) {
				x = arc.getLabelX();
			}
			if(arc.getLabelY() > y) {
				y = arc.getLabelY();
			}
		}
		return(new Point(x,y));
	}
	

	
	/**
	 * Remove from vector. If not on the primary path, clears the after-last-dev
	 * flag along the chain of phases that were only reachable through the
	 * removed arc. Otherwise clears it from the destination phase onward.
	 * 
	 * @param arc
	 */
	public void removeArc(WorkflowArc_d arc) {
		arcs.remove(arc);
		if(!arc.onPrimaryPath()) {
			WorkflowPhase_d checkPhase = arc.getDestPhase();
			Vector arcsToBeReassigned = getArcsForDestinationPhase(checkPhase);
			int expectedInbound = 0;
			// The removed arc's destination must have no inbound arcs left, and each later phase
			// exactly one, the arc from the phase before it. Bidirectional arcs count as inbound
			// on both ends.
			while(arcsToBeReassigned.size() == expectedInbound) {
				// Phase is no longer an After-phase
				checkPhase.setAfterLastDevPhase(false);
				// find arc heading out of node
				Vector exitArcs = getArcsForSourcePhase(checkPhase);
				// If there's more than one (or 0) then the 
				// least we can do is leave these arcs free-hanging.
				if(exitArcs.size()!=1) {
					break;
				}
				checkPhase = ((WorkflowArc_d)exitArcs.elementAt(0)).getDestPhase();
				arcsToBeReassigned = getArcsForDestinationPhase(checkPhase);
				expectedInbound = 1;
			}
		}
		else {
			// If was on primary path, get rid of the toggle....
			WorkflowPhase_d phase = arc.getDestPhase();
			// From the destination onward the primary chain loses its after flag, which
			// cascadeAfterLastDevPhase follows until the chain ends.
			if(phase!=null && phase.getAfterLastDevPhase()) {
				cascadeAfterLastDevPhase(phase,false);
			}
		}
	}
	
	public void writeAsXML(DocumentImpl doc,Element parent) {
		// Create element for lifecycle 
		Element me = doc.createElement(ELEMENT_NAME);
		me.setAttribute(NAME_ATTRIBUTE,getName());
		// Write phase definitions
		for(int i=0;i<phases.size();i++) {
			WorkflowPhase_d phase = (WorkflowPhase_d)phases.get(i);
			phase.writeAsXML(doc,me);
		}
		
		// Write arcs
		for(int i=0;i<arcs.size();i++) {
			WorkflowArc_d arc = (WorkflowArc_d)arcs.get(i);
			arc.writeAsXML(doc,me);
		}

		// Append us to our parent
		parent.appendChild(me);
	}

}
