/*
 * Models one peer that sits in at most one interval at a time; when the flag is set, joining first
 * sends every peer already in the target interval to a random interval with the flag cleared.
 */
package evsafen;

import java.util.ArrayList;

public class Node {

	private Interval current;
	private final boolean evil;

	public boolean isEvil() {
		return evil;
	}
	public Node(boolean evil){
		this.evil = evil;
	}
	
	public void join(Interval interval, boolean useCuckooRule) {
		if (current != null) {
			leave();
		}
		if (useCuckooRule) {
			// The list is copied because each evicted node's leave removes it from the list being
			// walked. The joining node has already left, so it is never evicted itself, but an
			// evicted peer may land back in the same interval.
			for (Node n : new ArrayList<Node>(interval.getPeers())) {
				n.join(interval.getNetwork().getRandomInterval(), false);
			}
		}
		current = interval;
		interval.add(this);
	}
	
	public void leave() {
		if (current == null) {
			throw new IllegalStateException();
		}
		current.remove(this);
		current = null;
	}
}
