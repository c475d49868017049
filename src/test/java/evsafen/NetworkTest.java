/*
 * Tests the network model without any UI: intervals made by init, nodes joined one by one, and the
 * rejoin attack stepped round by round. Helpers build a network with a given interval count, join
 * batches of good or evil nodes, and count how often a node appears across all intervals, which
 * proves each node sits in exactly one interval.
 */
package evsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetworkTest {

	private Network network(int intervals) {
		Network net = new Network();
		net.init(intervals);
		return net;
	}

	private List<Node> join(Interval interval, int number, boolean evil) {
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < number; i++) {
			Node n = new Node(evil);
			// false gives a plain join; the cuckoo test passes true.
			n.join(interval, false);
			nodes.add(n);
		}
		return nodes;
	}

	private int occurrences(Network net, Node node) {
		int count = 0;
		for (Interval interval : net.getIntervals()) {
			for (Node n : interval.getPeers()) {
				if (n == node) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void emptyIntervalIsNotCompromisedAndTieIs() {
		Interval interval = network(1).getIntervals().get(0);
		assertFalse(interval.isCompromised());
		join(interval, 2, false);
		join(interval, 1, true);
		// Two good against one evil is not compromised; the next evil peer makes it a tie.
		assertFalse(interval.isCompromised());
		join(interval, 1, true);
		assertTrue(interval.isCompromised());
	}

	// A cascade of cuckoo joins may never end, hence the time bound.
	@Test(timeout = 10000)
	public void cuckooJoinMovesEarlierPeersWithoutCascading() {
		Network net = network(2);
		Interval target = net.getIntervals().get(0);
		Interval other = net.getIntervals().get(1);
		List<Node> earlier = join(target, 20, false);
		List<Node> others = join(other, 5, false);

		Node newcomer = new Node(true);
		newcomer.join(target, true);

		assertTrue(target.getPeers().contains(newcomer));
		// The newcomer's join pushed at least one earlier peer out of the target.
		assertTrue(target.getNumberOfPeers() < 21);
		// The five original peers of the other interval stay first, in their order.
		assertEquals(others, other.getPeers().subList(0, 5));
		// 20 + 5 + 1 = 26, so the moves lost no peer.
		assertEquals(26, target.getNumberOfPeers() + other.getNumberOfPeers());
		earlier.add(newcomer);
		earlier.addAll(others);
		for (Node n : earlier) {
			assertEquals(1, occurrences(net, n));
		}
	}

	@Test(expected = IllegalStateException.class)
	public void leaveOutsideAnyIntervalThrows() {
		Node node = join(network(1).getIntervals().get(0), 1, false).get(0);
		node.leave();
		// A second leave without a new join must throw.
		node.leave();
	}

	@Test
	public void attackCountsOnlyTheFirstIntervals() {
		Network net = network(2);
		join(net.getIntervals().get(1), 3, false);
		Network.Attack attack = net.rejoinAttack(1, 1);
		boolean success = false;
		// The 1000-round bound keeps the loop finite if the attack never succeeds.
		for (int round = 0; round < 1000 && !success; round++) {
			success = attack.attack();
		}
		assertTrue(success);
		// Only interval 0 lacks good peers; interval 1 with three good peers stays clean.
		assertTrue(net.getIntervals().get(0).isCompromised());
		assertFalse(net.getIntervals().get(1).isCompromised());
	}

	@Test
	public void attackStopsItsRoundOnceTheTargetsAreHeld() {
		Network net = network(1);
		assertTrue(net.rejoinAttack(3, 1).attack());
		// The single interval starts empty, so one placed attacker already holds it and the round
		// stops with one peer.
		assertEquals(1, net.getIntervals().get(0).getNumberOfPeers());
	}

	@Test
	public void initDropsEveryJoinedPeer() {
		Network net = network(2);
		net.addPeers(5, false);
		// Re-initialising with 3 rebuilds the intervals without the five peers joined before.
		net.init(3);
		assertEquals(3, net.getIntervals().size());
		for (Interval interval : net.getIntervals()) {
			assertEquals(0, interval.getNumberOfPeers());
		}
	}
}
