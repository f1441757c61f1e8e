package navigation;

import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;

/**
 * This class is for indexing navpoints in cube. Makes efficient searching for nearest nav point better than linear search.
 */
public class IndexCube {
	//ratio of the space diagonal of a cube to its edge
	private static final double DIAGONAL_CONST = Math.sqrt(3);
	
	/**
	 * A node is either a leaf holding one navPoint with cubes null, or an inner node with cubes
	 * set and navPoint null. An empty root has both null.
	 */
	private IndexCube[] cubes = null;
	private NavPoint navPoint = null;
	private Triple center;
	private double radius;
	
	/**
	 * Creates new cube with center in "center" and with "radius" of size. 
	 * @param center
	 * @param radius
	 */
	public IndexCube(Triple center, double radius) {
		this.center = center;
		this.radius = radius;
	}
	
	/**
	 * Returns the radius of cube
	 * @return radius (edge) of cube.
	 */
	public double getRadius() {
		return radius;
	}
	
	/**
	 * Returns all points in radius "distance" spacewise from point "location". 
	 * @param location
	 * @param distance
	 * @return list of all points in "distance" spacewise radius from "location" point.
	 */
	public ArrayList<NavPoint> getNavPointsNear(Triple location, double distance) {
		ArrayList<NavPoint> navPoints = new ArrayList<NavPoint>();
		fillPointsNear(location, distance, navPoints);
		return navPoints;
	}
	
	/**
	 * Inserts new navPoint into cube.
	 * @param p
	 */
	public void insertNavPoint(NavPoint p) {
		// A leaf that gets a second point turns into an inner node. Both points are pushed into
		// child octants whose half-size is radius/2.
		if (navPoint == null && cubes == null) navPoint = p;
		else if (cubes == null) {
			cubes = new IndexCube[8];
			
			//insert new point
			int cn = getCubeNumber(p.location);
			cubes[cn] = new IndexCube(p, getCenter(cn), radius/2);
						
			//split this point
			cn = getCubeNumber(navPoint.location);
			if (cubes[cn] == null) cubes[cn] = new IndexCube(navPoint, getCenter(cn), radius/2);
			else cubes[cn].insertNavPoint(navPoint);
			navPoint = null;
		} else {
			//insert new point
			int cn = getCubeNumber(p.location);
			
			if (cubes[cn] == null) {
				cubes[cn] = new IndexCube(p, getCenter(cn), radius/2);
			} else {
				cubes[cn].insertNavPoint(p);
			}
		}
	}
	
	private IndexCube(NavPoint p, Triple center, double radius) {
		this.navPoint = p;
		this.center = center;
		this.radius = radius;
	}
	
	private void fillPointsNear(Triple location, double distance, ArrayList<NavPoint> navPoints) {
		if (navPoint != null) {
			if (Triple.distanceInSpace(navPoint.location, location) <= distance) navPoints.add(navPoint);
			return;
		}
		if (cubes == null) return; //should never happen ;)
		for (IndexCube c: cubes) {
			// A child's contents lie within (radius/2)*sqrt3 of its center, so this bound with the
			// parent radius is looser and never skips a point. For example, with radius 100 and
			// distance 50, a child whose center is 200 away is skipped, because 200 >= 50 + 173.2.
			if (c != null) if (Triple.distanceInSpace(c.center, location) < distance + radius*DIAGONAL_CONST) 
				c.fillPointsNear(location, distance, navPoints);
		}
	}
	
	/**
	 * Octant offsets follow the bits of cn: 4 means +x, 2 means +y, 1 means +z, and a cleared bit
	 * means minus. Any other cn gives null.
	 */
	private Triple getCenter(int cn) {
		switch (cn) {
		case 0:
			return new Triple(center.x-radius/2, center.y-radius/2, center.z-radius/2);
		case 1:
			return new Triple(center.x-radius/2, center.y-radius/2, center.z+radius/2);
		case 2:
			return new Triple(center.x-radius/2, center.y+radius/2, center.z-radius/2);
		case 3:
			return new Triple(center.x-radius/2, center.y+radius/2, center.z+radius/2);
		case 4:
			return new Triple(center.x+radius/2, center.y-radius/2, center.z-radius/2);
		case 5:
			return new Triple(center.x+radius/2, center.y-radius/2, center.z+radius/2);
		case 6:
			return new Triple(center.x+radius/2, center.y+radius/2, center.z-radius/2);
		case 7:
			return new Triple(center.x+radius/2, center.y+radius/2, center.z+radius/2);
		}
		return null;
	}
	
	/**
	 * A coordinate equal to the center goes to the upper half on that axis, which matches the bit
	 * layout in getCenter.
	 */
	private int getCubeNumber(Triple location) {
		if (location.x < center.x) {
			if (location.y < center.y) {
				if (location.z < center.z) return 0;
				else return 1;
			} else {
				if (location.z < center.z) return 2;
				else return 3;
			}
		} else {
			if (location.y < center.y) {
				if (location.z < center.z) return 4;
				else return 5;
			} else {
				if (location.z < center.z) return 6;
				else return 7;
			}
		}
	}
	
}
