/*
 * Holds the live list of nodes in one interval of a network and computes the total, evil, good and
 * compromised results from it on each call; Node moves entries in and out through add and remove.
 */
package evsafen;

import java.util.ArrayList;
import java.util.List;

public class Interval {
	private final List<Node> peers = new ArrayList<Node>();
	private final Network network;

	public Interval(Network net) {
		network = net;
	}

	public boolean add(Node e) {
		return peers.add(e);
	}

	public boolean remove(final Object o) {
		return peers.remove(o);
	}

	public List<Node> getPeers() {
		// Returns the live list, not a copy; Node.join copies it before iterating, because
		// evictions remove entries from it.
		return peers;
	}

	public Network getNetwork() {
		return network;
	}

	public int getNumberOfPeers() {
		return peers.size();
	}

	public int getEvilPeers() {
		int i = 0;
		for (Node n : peers) {
			if (n.isEvil()) {
				i++;
			}
		}
		return i;
	}

	public int getGoodPeers() {
		return getNumberOfPeers() - getEvilPeers();
	}

	public boolean isCompromised() {
		// For example, 3 evil and 3 good is compromised, 2 evil and 3 good is not, and an empty
		// interval never is.
		if (getNumberOfPeers() == 0 || getEvilPeers() < getGoodPeers()) {
			return false;
		} else {
			return true;
		}
	}
}
