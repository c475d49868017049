/*
 * Owns the list of intervals and one shared random source. New peers join an interval chosen
 * uniformly at random. An Attack keeps rejoining a fixed set of evil nodes until the first
 * intervals in the list are all compromised.
 */
package evsafen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Network {
	private final List<Interval> intervals = new ArrayList<Interval>();
	private final Random rand = new Random();

	public void init(int nrOfIntervals) {
		intervals.clear();
		for (int i = 0; i < nrOfIntervals; i++) {
			intervals.add(new Interval(this));
		}
	}

	public void addPeers(int number, boolean evil) {
		for (int i = 0; i < number; i++) {
			new Node(evil).join(getRandomInterval(), true);
		}
	}

	public Interval getRandomInterval() {
		// Random.nextInt throws IllegalArgumentException when the list is empty, so init with at
		// least one interval must come before any join.
		return intervals.get(rand.nextInt(intervals.size()));
	}

	public List<Interval> getIntervals() {
		return intervals;
	}
	
	public Attack rejoinAttack(int peers, int intervalsToConquer){
		return new Attack(peers, intervalsToConquer, this);
	}
	
	public static class Attack{
		private List<Node> rejoinAttackPeers = new ArrayList<Node>();

		private final int intervalsToConquer;
		
		private final Network net;
		
		private Attack(int peers, int intervals, Network network) {
			net = network;
			intervalsToConquer = intervals;
			for(int i=0; i < peers; i++){
				// These nodes start without an interval, so their first join skips the leave step.
				rejoinAttackPeers.add(new Node(true));
			}
		}
		
		//returns true if rejoin attack was successful
		public boolean attack(){
			// Each node leaves its interval and rejoins a random one with eviction. Success is
			// checked after every single move, so a round can end partway through. With zero
			// nodes, this returns false every time.
			for(Node n : rejoinAttackPeers){
			    n.join(net.getRandomInterval(), true);
			    if(attackSuccess()){
			    	return true;
			    }
		    }
			return false;
		}
		
		private boolean attackSuccess(){
			// Checks intervals 0 to intervalsToConquer - 1 in list order. With 0 it succeeds after
			// the first move. A count above the number of intervals throws
			// IndexOutOfBoundsException once every existing interval is compromised.
			for(int i=0; i < intervalsToConquer; i++){
				if(!net.intervals.get(i).isCompromised()){
					return false;
				}
			}
			return true;
		}
	}
}
