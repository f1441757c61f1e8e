/*
 * Plans and holds the bot's current route to an item, location, player or navpoint, and tracks per
 * path type whether that route is ready. checkPath must be called before preparePath: a change of
 * type or target raises the restart flag, so the next preparePath clears the old route first.
 * preparePath uses A* on the game map for navpoints when asked, or otherwise sends a path request
 * whose reply arrives later through newGBPathReceived. The ready route sits in pathToRunAlong and
 * is walked by index.
 */
package allero;

import cz.cuni.astar.AStarResult;
import cz.cuni.pogamut.Client.GameMap;
import cz.cuni.pogamut.Client.PathManager;
import cz.cuni.pogamut.Client.PathTypes;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MyPathManager extends PathManager {
	/**
	 * Replies to path requests, keyed by the request id that comes back with each reply.
	 */
	protected HashMap<Integer, ArrayList<NavPoint>> collectedPaths = new HashMap<Integer, ArrayList<NavPoint>>(); 
	public boolean isUpOnTheLift = false;
	public ArrayList<NavPoint> pathToRunAlong = null;
	protected boolean restart = false;

	//pathReadiness
	protected HashMap<PathTypes, Boolean> pathReady = new HashMap<PathTypes, Boolean>();
	protected HashMap<PathTypes, Object> targets = new HashMap<PathTypes, Object>();
	protected PathTypes actualPathType = null;
	protected GameMap gameMap = null;
	
	public boolean checkPath(PathTypes type, Object target){
		if(!type.equals(actualPathType)){
			pathReady.put(type, false);
			// On the first call actualPathType is null, which HashMap accepts as a key.
			pathReady.put(actualPathType, false);
			actualPathType = type;
			restart = true;
		}
		if(!target.equals(targets.get(type))){
			pathReady.put(type, false);
			targets.put(type,target);
			restart = true;
		}
		return pathReady.get(type);
	}
	
	public void restartPathReady(){
		Set<PathTypes> keySet = pathReady.keySet();
		for(PathTypes pathType : keySet){
			this.pathReady.put(pathType,false);
		}
	}
	
	protected void restartPathVariables(){
		restart = false;
		pathToRunAlong = null;
		isUpOnTheLift = false;
		pathRequestSent = false;
		collectedPaths = new HashMap<Integer, ArrayList<NavPoint>>();
		nextNavPointIndex = 0;
		walking = 0;
		isUpOnTheLift = false;
	}
	
	public void preparePath(PathTypes type, Object target, boolean useAStar) {		
		
		// Clearing the state resets pathRequestSent, so the new target gets a fresh request rather
		// than the reply to the old one.
		if(restart) restartPathVariables();
		
		boolean result = false;
		switch (type){
		case ITEM:
			if (useAStar && ((Item)target).navPoint != null && ((Item)target).navPoint.UnrealID != null)
				result = obtainPathAStar(((Item)target).navPoint);
			else 
				result = obtainPathGB(((Item)target).location);
			break;

		case LOCATION:
			result = obtainPathGB((Triple)target);
			break;

		case PLAYER:
			result = obtainPathGB(((Player)target).location);
			break;

		case NAVPOINT:
			if (useAStar) result = obtainPathAStar((NavPoint)target);
			else result = obtainPathGB(((NavPoint)target).location);
			break;

		default:
			result = obtainPathGB((Triple)target);
			break;
		}
		// A false result leaves the readiness flag unchanged, so callers keep calling until the
		// reply has been stored.
		if(result == true)
			pathReady.put(type,true);
	}

	protected int counterPathID = 10000;
	protected int pathID = 0;
	protected boolean pathRequestSent = false;
	
	protected ArrayList<NavPoint> getPathToLocation(Triple location) {
		if (pathRequestSent){
			if (collectedPaths.get(pathID) == null) return null;
			else return collectedPaths.get(pathID);
		} else {
			// The first request gets id 10001; the counter goes back to 10000 before it can
			// overflow.
			this.counterPathID++;
			if (this.counterPathID == Integer.MAX_VALUE) this.counterPathID = 10000;
			this.pathID = counterPathID;
			this.gameMap.sendGetPathToLocation(pathID, location);
			// The flag stays set until the path state is reset, so later calls only poll
			// collectedPaths and send nothing.
			this.pathRequestSent = true;
			return null;
		}
	}

	protected boolean obtainPathGB(Triple location) {
		this.pathToRunAlong = getPathToLocation(location);
		if (this.pathToRunAlong == null) return false;
		return true;
	}

	protected boolean obtainPathAStar(NavPoint target) {
		AStarResult result = this.gameMap.getPathAStar(target);
		if (result.success) {
			this.pathToRunAlong = this.gameMap.getNavPointsAStar(result);
			return true;
		} else {
			// When A* fails, the code falls back to requesting a path to the navpoint's location.
			if (!obtainPathGB(target.location)) return false;
			else return true;
		}
	}
		
	public MyPathManager(GameMap gameMap) {
		super(gameMap);
		this.gameMap = gameMap;
	}
	
	public int walking = 0;
	public int nextNavPointIndex = 0;
	
	public NavPoint getCurrentNavPointOfPath() {
		// pathToRunAlong must be set; an index at or past its size returns null, which marks the
		// end of the route.
		if (nextNavPointIndex < pathToRunAlong.size()) return pathToRunAlong.get(nextNavPointIndex);
		return null;
	}
	
	public NavPoint getNextNavPointOfPath()
	{
		if (nextNavPointIndex+1 < pathToRunAlong.size()) return pathToRunAlong.get(nextNavPointIndex+1);
		return null;
	}
	
	public void newGBPathReceived(Path path) {
		// The reply is stored under its pongID, so getPathToLocation finds it once that matches
		// the pending pathID.
		collectedPaths.put(path.pongID, path.nodes);
	}
	
	void initializeRunAlongPathManually(ArrayList<NavPoint> path) {
		pathToRunAlong = path;
		walking = 0;
		isUpOnTheLift = false;
		pathRequestSent = false;
		nextNavPointIndex = 0;
	}

}
