// Part of the game-server stand-in (see UTServer): the map read from a plain-text file (format described in
// stubs/maps/DM-Stub.txt): level, arena walls, platforms, nav points with their edges, spawn points and items.
package cz.cuni.pogamut.server;

import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.NeighNavFlag;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StubMap {

    static final class Node {
        int id;
        String unrealID;
        Triple location;
        final List<Edge> edges = new ArrayList<Edge>();
        boolean seen;
    }

    static final class Edge {
        Node to;
        int flags;
    }

    /** An item lying at a nav point; kind is weapon, ammo, health, armor or extra. */
    static final class Spot {
        int id;
        String unrealID;
        String kind;
        ItemType itemType;
        int amount;
        boolean boostable;
        Node node;
        boolean present = true;
        double respawnAt;
        boolean seen;
    }

    String level;
    String gameType;
    double sight;
    final List<double[]> walls = new ArrayList<double[]>();
    final List<double[]> platforms = new ArrayList<double[]>();
    final List<Node> nodes = new ArrayList<Node>();
    final List<Node> spawns = new ArrayList<Node>();
    final List<Spot> spots = new ArrayList<Spot>();
    private final Map<String, Node> byName = new HashMap<String, Node>();

    static StubMap load(String file) throws IOException {
        StubMap map = new StubMap();
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            map.parse(line.split("\\s+"));
        }
        int id = 1;
        for (Node n : map.nodes) {
            n.id = id++;
        }
        for (Spot s : map.spots) {
            s.id = id++;
        }
        return map;
    }

    private void parse(String[] w) {
        switch (w[0]) {
            case "level":
                level = w[1];
                break;
            case "gametype":
                gameType = w[1];
                break;
            case "sight":
                sight = Double.parseDouble(w[1]);
                break;
            case "arena":
                double x1 = num(w[1]), y1 = num(w[2]), x2 = num(w[3]), y2 = num(w[4]);
                walls.add(new double[] {x1, y1, x2, y1});
                walls.add(new double[] {x2, y1, x2, y2});
                walls.add(new double[] {x2, y2, x1, y2});
                walls.add(new double[] {x1, y2, x1, y1});
                break;
            case "wall":
                walls.add(new double[] {num(w[1]), num(w[2]), num(w[3]), num(w[4])});
                break;
            case "platform":
                platforms.add(new double[] {num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5])});
                break;
            case "nav":
                Node n = new Node();
                n.unrealID = level + "." + w[1];
                n.location = new Triple(num(w[2]), num(w[3]), num(w[4]));
                nodes.add(n);
                byName.put(w[1], n);
                break;
            case "edge":
                link(w);
                link(new String[] {w[0], w[2], w[1]});
                break;
            case "link":
                link(w);
                break;
            case "spawn":
                spawns.add(node(w[1]));
                break;
            case "weapon":
            case "ammo":
            case "health":
            case "armor":
            case "extra":
                Spot s = new Spot();
                s.kind = w[0];
                s.unrealID = level + "." + w[1];
                s.node = node(w[2]);
                int next = 3;
                if (w[0].equals("weapon") || w[0].equals("ammo") || w[0].equals("health")) {
                    s.itemType = ItemType.valueOf(w[next++]);
                }
                if (!w[0].equals("weapon") && !w[0].equals("extra")) {
                    s.amount = Integer.parseInt(w[next++]);
                }
                s.boostable = w.length > next && w[next].equals("boostable");
                spots.add(s);
                break;
            default:
                throw new IllegalArgumentException("Unknown map line: " + String.join(" ", w));
        }
    }

    /** link FROM TO [FLAG ...]: an edge from one nav point to another with NeighNavFlag names. */
    private void link(String[] w) {
        Edge e = new Edge();
        e.to = node(w[2]);
        for (int i = 3; i < w.length; i++) {
            e.flags |= NeighNavFlag.valueOf(w[i]).get();
        }
        node(w[1]).edges.add(e);
    }

    private Node node(String name) {
        Node n = byName.get(name);
        if (n == null) {
            throw new IllegalArgumentException("Unknown nav point: " + name);
        }
        return n;
    }

    private static double num(String s) {
        return Double.parseDouble(s);
    }

    /** Height of the floor at a place: the highest platform there, else 0. */
    double ground(double x, double y) {
        // Floors here are flat rectangles at fixed heights over a base floor at 0, with no slopes,
        // steps or ceilings, whereas the floor in a UT2004 level is its 3-D geometry.
        double z = 0;
        for (double[] p : platforms) {
            if (x >= p[0] && x <= p[2] && y >= p[1] && y <= p[3]) {
                z = Math.max(z, p[4]);
            }
        }
        return z;
    }

    /**
     * The first wall that the straight move from a to b crosses: {fraction of the way, wall index}, or null.
     */
    double[] crossing(double ax, double ay, double bx, double by) {
        // Walls here are 2-D segments with no height, so they block a move at any height and no
        // jump clears them, whereas UT2004 walls are solid 3-D geometry of finite height.
        double[] first = null;
        for (int i = 0; i < walls.size(); i++) {
            double[] s = walls.get(i);
            double rx = bx - ax, ry = by - ay, sx = s[2] - s[0], sy = s[3] - s[1];
            double denom = rx * sy - ry * sx;
            if (denom == 0) {
                continue;
            }
            double t = ((s[0] - ax) * sy - (s[1] - ay) * sx) / denom;
            double u = ((s[0] - ax) * ry - (s[1] - ay) * rx) / denom;
            if (t >= 0 && t <= 1 && u >= 0 && u <= 1 && (first == null || t < first[0])) {
                first = new double[] {t, i};
            }
        }
        return first;
    }

    /** Unit normal of a wall, on the side of the given point. */
    Triple normal(int wall, double x, double y) {
        double[] s = walls.get(wall);
        Triple n = new Triple(-(s[3] - s[1]), s[2] - s[0], 0).normalize();
        if (n.x * (x - s[0]) + n.y * (y - s[1]) < 0) {
            n = new Triple(-n.x, -n.y, 0);
        }
        return n;
    }

    Node nearestNode(Triple t) {
        Node best = null;
        for (Node n : nodes) {
            if (best == null || Triple.distanceInSpace(n.location, t) < Triple.distanceInSpace(best.location, t)) {
                best = n;
            }
        }
        return best;
    }
}
