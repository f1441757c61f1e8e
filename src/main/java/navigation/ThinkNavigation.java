package navigation;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;

/**
 * ThinkersNavigation class for retrieving nearest navpoints (ammos, healths), and offering path between points.
 * The Floyd-Warshall algorithm is used for the path finding.
 */
public class ThinkNavigation {
	/**
	 * Pair of point id and the time of locking. Method "toString" displays the time elapsed since the point was locked.
	 */
	protected class TIPair {
		/**
		 * Records the time of locking. reactivate relies on pairs being appended in increasing
		 * timeTaken order.
		 */
		public TIPair(int id) {
			pointId = id;
			timeTaken = System.currentTimeMillis();
		}
		public int pointId;
		public long timeTaken;
		@Override
		public String toString() {
			return pointId + ": is there " + (System.currentTimeMillis() - timeTaken) + "ms";
		}
	}
	
	/**
	 * Updator locks navpoints, which contain missing items. 
	 * Sight of the bot is limited and without updator bots have locked many positions, 
	 * where targeting items were, and then could't find next target. 
	 */
	protected class Updator extends Thread {
		protected ThinkNavigation navigation;
		
		public Updator(ThinkNavigation nav) {
			this.navigation = nav;
		}
		
		/**
		 * Runs every 200 ms. The classification uses substrings of the item's UnrealID. A visible
		 * navpoint whose item is not among the seen items is locked as missing.
		 */
		public void run() {
			while (true) {
				ArrayList<Ammo> seeAmmos = agent.getMemory().getSeeAmmos();
				ArrayList<Health> seeHealths = agent.getMemory().getSeeHealths();
				
				ArrayList<NavPoint> seeNavPoints = agent.getMemory().getSeeNavPoints();
				for (NavPoint p: seeNavPoints) {
					if (p.item == null) continue;
					if (p.item.getUnrealID().toLowerCase().contains("health")) {
						boolean found = false;
						for (Health health: seeHealths) {
							if (p.equals(health.navPoint)) found = true;
						}
						// setHealthMissing and setAmmoMissing are synchronized, so this thread and
						// the bot's queries do not change the lists concurrently.
						if (!found) setHealthMissing(p);
						continue;
					}
					if (p.item.getUnrealID().toLowerCase().contains("ammo")) {
						boolean found = false;
						for (Ammo ammo: seeAmmos) {
							if (p.equals(ammo.navPoint)) found = true;
						}
						if (!found) setAmmoMissing(p);
						continue;
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					agent.getPlatformLog().log(Level.INFO, "Updator was interrupted.");
					return;
				}
			}			
		}
	}
	
	protected Agent agent;
	/**
	 * distances and innerPoints are indexed by the ids in navPoint2Id. The unreachable list and
	 * navPoints use the same order, so all three must grow together.
	 */
	protected double[][] distances;
	protected int[][] innerPoints;
	protected int id = 0;
	protected Map<NavPoint, Integer> navPoint2Id = new HashMap<NavPoint, Integer>();
	protected ArrayList<NavPoint> navPoints;
	protected ArrayList<Long> unreachable = new ArrayList<Long>();
	protected IndexCube indexCube;
	
	//takenAmmos cannot contain points of existing ammo,
	protected LinkedList<Integer> ammos = new LinkedList<Integer>();
	protected LinkedList<Integer> healths = new LinkedList<Integer>();
	//but collection of taken items can contain untaken item;
	//since we try not to get items we have alredy searched for,
	//it is no problem
	protected LinkedList<TIPair> takenAmmos = new LinkedList<TIPair>();
	protected LinkedList<TIPair> takenHealths = new LinkedList<TIPair>();
	protected Updator updator;
	
	/**
	 * Creates new ThinkNavigation with all navpoints from memory of the agent. 
	 * The path is computed immediately - Floyd-Warshall algorithm. This can be 
	 * few seconds time consuming.
	 * 
	 * @param agent
	 */
	public ThinkNavigation(Agent agent) {
		this.agent = agent;
		agent.log.info("Initializing ThinkNavigation...");
		navPoints = agent.getMemory().getKnownNavPoints();
		
		agent.log.info("Filling the indexing cube...");
		double indexCubeSize = 0;
		// The root cube is centered at the origin, with a half-edge equal to the largest absolute
		// coordinate of any navpoint, ammo or health. That way every point falls inside it.
		for (NavPoint p: navPoints) indexCubeSize = absMax(indexCubeSize, p.location);
		for (Ammo ammo: agent.getMemory().getKnownAmmos()) 
			indexCubeSize = absMax(indexCubeSize, ammo.location);
		for (Health health: agent.getMemory().getKnownHealths()) 
			indexCubeSize = absMax(indexCubeSize, health.location);
		indexCube = new IndexCube(new Triple(0,0,0), indexCubeSize);
		for (NavPoint p: navPoints) indexCube.insertNavPoint(p);
		
		// Ids follow list order, starting at 0, and each id gets an entry of 0 in unreachable,
		// meaning never marked.
		for (NavPoint p: navPoints) {
			navPoint2Id.put(p,id);
			unreachable.add(0L);
			id++;
		}
		//preprocess ammos and healths
		for (Ammo ammo: agent.getMemory().getKnownAmmos()) {
			int npId;
			if (ammo.navPoint == null) npId = createNavPoint(ammo.location);
			else npId = navPoint2Id.get(ammo.navPoint);
			ammos.add(npId);
		}
		for (Health health: agent.getMemory().getKnownHealths()) {
			int npId;
			if (health.navPoint == null) npId = createNavPoint(health.location);
			else npId = navPoint2Id.get(health.navPoint);
			healths.add(npId);
		}
		agent.log.info("Indexing cube filled");
		
		agent.log.info("Starting computing Floyd-Warshall...");
		int n = navPoints.size();
		distances = new double[n][n];
		innerPoints = new int[n][n];
		int i = 0,j = 0;
		for (NavPoint p: navPoints) {
			for (j = 0;j<n;j++) {
				// Double.MAX_VALUE marks "no edge". innerPoints -1 means a direct hop with no
				// intermediate point, which fillPath relies on.
				distances[i][j] = Double.MAX_VALUE;
				innerPoints[i][j] = -1;
			}
			for (NeighNav nn: p.neighbours) {
				distances[i][navPoint2Id.get(nn.neighbour)] = Triple.distanceInSpace(p.location, nn.neighbour.location);
			}
			distances[i][i] = 0;
			i++;
		}
		agent.log.info("Array filled...");
		int k = 0;
		for (k = 0;k<n;k++) {
			for (i = 0;i<n;i++) {
				for (j = 0;j<n;j++) {
					// This is the standard Floyd-Warshall relaxation. innerPoints stores the last
					// k that shortened i to j, so the path can be rebuilt recursively.
					if (distances[i][j] > distances[i][k] + distances[k][j]) {
						distances[i][j] = distances[i][k] + distances[k][j];
						innerPoints[i][j] = k;
					}
				}
			}
		}
		agent.log.info("Floyd-Warshall finished.");
		updator = new Updator(this);
		updator.start();
		agent.log.info("ThinkNavigation initialized.");
	}
	
	/**
	 * Returns the nearest ammo from the specified nav point. If no available ammo is found, returns null.
	 * 
	 * @param navPoint near what point we want to find the closest ammo
	 * @param includeSpecifiedPoint 
	 * @return nearest ammo
	 */
	public synchronized NavPoint getNearestAmmo(NavPoint navPoint, boolean includeSpecifiedPoint) {
		// Items locked for at least 27500 ms are returned to the candidate list before searching.
		reactivate(27500l, takenAmmos, ammos);
		return getNearestFrom(navPoint, ammos, includeSpecifiedPoint);
	}
	
	/**
	 * Returns the nearest health from the specified nav point. If no available health is found, returns null.
	 * 
	 * @param navPoint near what point we want to find the closest health
	 * @param includeSpecifiedPoint 
	 * @return nearest health
	 */
	public synchronized NavPoint getNearestHealth(NavPoint navPoint, boolean includeSpecifiedPoint) {
		reactivate(27500l, takenHealths, healths);
		return getNearestFrom(navPoint, healths, includeSpecifiedPoint);
	}
	
	/**
	 * Returns the nearest nav point in the Cube using radius. If no nav point within
	 * 4 times the cube radius exists, returns null.
	 * @param location
	 * @return nearest nav point to destination
	 */
	public NavPoint getNearestNavPoint(Triple location) {
		// The search radius grows from 300 in steps of 200 until it reaches four times the root
		// radius. The first non-empty ring decides the result, and the closest point inside it is
		// returned.
		for (double distance=300;distance<4*indexCube.getRadius();distance=distance+200) {
			ArrayList<NavPoint> nearPoints = indexCube.getNavPointsNear(location, distance);
			if (!nearPoints.isEmpty()) {
				double minDistance = Double.MAX_VALUE;
				NavPoint nearest = null;
				for (NavPoint p: nearPoints) {
					double d = Triple.distanceInSpace(p.location,location);
					if (d < minDistance) {
						nearest =p;
						minDistance = d;
					}
				}
				return nearest;
			}
		}
		return null;
	}
		
	/**
	 * Returns the path between two navigation points. The path is complete, first point is from
	 * and second point is to.
	 * If points are same returns path containing just from.
	 * 
	 * @param p1 from navPoint
	 * @param p2 to navPoint
	 * @return only valid path
	 */
	public ArrayList<NavPoint> getPath(NavPoint p1, NavPoint p2) {
		if ((p1 == null) || (p2 == null)) {
			agent.getPlatformLog().log(Level.WARNING, "Navigation got invalid params (null):\n" + p1 + "\n" + p2);
			return null;
		}
		// Compares by identity, not equals.
		if (p1 == p2) {
			ArrayList<NavPoint> nodes = new ArrayList<NavPoint>();
			nodes.add(p1);
			return nodes;
		}
		int p1id = navPoint2Id.get(p1);
		int p2id = navPoint2Id.get(p2);
		ArrayList<NavPoint> nodes = new ArrayList<NavPoint>();
		nodes.add(p1);
		// fillPath adds only the intermediate points, so both endpoints are added explicitly
		// around it.
		fillPath(p1id,p2id,nodes);
		nodes.add(p2);
		return nodes;
	}
	
	/**
	 * Interrupts the updator thread.
	 */
	public void killUpdator() {
		updator.interrupt();
	}
	
	/**
	 * Sets nav point as containing no ammo, prevents searching ammo on this navigation point until it is reactivated.
	 * @param p
	 */
	public synchronized void setAmmoMissing(NavPoint p) {
		int pId = navPoint2Id.get(p); 
		// Locking happens only if the id was still a candidate. This keeps the same point from
		// being queued twice in takenAmmos.
		if (ammos.remove(new Integer(pId)))
			takenAmmos.add(new TIPair(pId));
	}
	
	/**
	 * Sets nav point as containing no health, prevents searching health on this navigation point until it is reactivated.
	 * @param p
	 */
	public synchronized void setHealthMissing(NavPoint p) {
		int pId = navPoint2Id.get(p);
		if (healths.remove(new Integer(pId)))
			takenHealths.add(new TIPair(pId));
	}
	
	/**
	 * Marks the point as unreachable for 30s; during that time it is skipped when searching the nearest items.
	 * 
	 * @param p point to mark
	 */
	public synchronized void setNavPointUnreachable(NavPoint p) {
		// The time stored here is checked against a 30000 ms window in isUnreachable.
		unreachable.set(navPoint2Id.get(p), System.currentTimeMillis());
	}
	
	private static double absMax(double currMax, Triple location) {
		if (currMax < Math.abs(location.x)) currMax = Math.abs(location.x);
		if (currMax < Math.abs(location.y)) currMax = Math.abs(location.y);
		if (currMax < Math.abs(location.z)) currMax = Math.abs(location.z);
		return currMax;
	}
	
	//---PRIVATE---
	
	/**
	 * When the ammo or health wasn't found, we need to create a new nav point, which we could efficiently search from.
	 * @param location
	 * @return created nav point id.
	 */
	private int createNavPoint(Triple location) {
		// The synthetic point links to the nearby navpoints that were found, as outgoing edges
		// only. The radius grows from 200 to 1900 in steps of 100 until at least two are found. If
		// that never happens, it keeps whatever the last ring held, which may be none.
		NavPoint p = new NavPoint();
		p.ID = 0;
		p.location = location;
		p.neighbours = new ArrayList<NeighNav>();
		ArrayList<NavPoint> close = null;
		for (double dist = 200;dist < 2000;dist+=100) {
			close = indexCube.getNavPointsNear(p.location, dist);
			if (close.size() >= 2) break;
		}
		for (NavPoint neighbour: close) {
			NeighNav nn = new NeighNav();
			nn.neighbour = neighbour;
			p.neighbours.add(nn);
		}
		navPoints.add(p);
		unreachable.add(0L);
		navPoint2Id.put(p, id);
		// The point is added to navPoints, unreachable, navPoint2Id and the cube together, so its
		// id stays consistent across all of them.
		indexCube.insertNavPoint(p);
		return id++;
	}
	
	/**
	 * Result is nearest NavPoint from navPoint with id specified in navPointIds.
	 * If specifiedPoint can be resulted, then include specifiedPoint in results if includeSpecifiedPoint is true.
	 * 
	 * @param navPoint
	 * @param navPointIds specifies set of ids from which we search
	 * @param includeSpecifiedPoint
	 * 
	 * @return nearest navpoint from navPointIds (if one was found), null otherwise
	 */
	private NavPoint getNearestFrom(NavPoint navPoint, LinkedList<Integer> navPointIds, boolean includeSpecifiedPoint) {
		int navPointId = navPoint2Id.get(navPoint);
		double minDistance = Double.MAX_VALUE;
		int nearestId = -1;
		for (Integer i: navPointIds) {
			// Unreachable points and ones not strictly closer are skipped. Ties keep the earlier
			// id, and the start point is skipped unless includeSpecifiedPoint is set.
			if ((isUnreachable(i)) || (!(distances[navPointId][i] < minDistance) || 
					(!includeSpecifiedPoint && i == navPointId))) continue;
			nearestId = i;
			minDistance = distances[navPointId][nearestId];
		}
		if (nearestId == -1) return null;
		return navPoints.get(nearestId);
	}
	
	/**
	 * Recursively finds the path between p1 and p2, and fills ArrayList nodes with navigation points (excluding p1 and p2).
	 * 
	 * @param p1 from id
	 * @param p2 to id
	 * @param nodes
	 */
	private void fillPath(int p1, int p2, ArrayList<NavPoint> nodes) {
		// -1 means p1 and p2 are joined directly, so the recursion stops.
		int inner = innerPoints[p1][p2];
		if (inner != -1) {
			fillPath(p1,inner,nodes);
			nodes.add(navPoints.get(inner));
			fillPath(inner,p2,nodes);			
		}
	}
	
	/**
	 * Checks if point corresponding to id is unreachable, that is, last unreachable mark on this point was
	 * no older than 30s .
	 */
	private boolean isUnreachable(int navPointId) {
		return unreachable.get(navPointId) + 30000 > System.currentTimeMillis();
	}
	
	/**
	 * Reactivates points (moves ids from s to t) with decreasing count of certainity, if it is time to reactivate those points.
	 * 
	 * Source set is no longer known certain, and must not contain points, that are not in target set.
	 * 
	 * @param lockTime how much time must pass to reactivate element
	 * @param s source
	 * @param t target
	 */
	private void reactivate(long lockTime, LinkedList<TIPair> s, LinkedList<Integer> t) {
		int reactivated = 0;
		// The list is in time order, so the first pair that is too recent ends the scan. Removal
		// is counted and done after the loop, so the list is not changed while it is being
		// iterated.
		for (TIPair tip: s) {
			if (tip.timeTaken + lockTime > System.currentTimeMillis()) break;
			t.add(tip.pointId);
			++reactivated;
		}
		while (reactivated-- > 0) s.removeFirst();
	}
	
}
