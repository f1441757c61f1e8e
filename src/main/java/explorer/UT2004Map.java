/*
 * Reads the XML written by the explorer into a map from UnrealID to vertex and answers
 * shortest-path queries over it. loadFromXML streams the file through a SAX handler: a NavPoint
 * element starts a vertex, and each NeighbouringNavPoint inside it starts an edge whose end is a
 * separate stub holding only the target's ID and location. Jump elements add positions to the open
 * edge, and closing tags attach the edge to its vertex and the vertex to the map. findWay runs
 * Dijkstra over straight-line distances, following an edge by looking the stub's ID up in the map
 * again. UnreachableNeighbour elements are ignored, so only reached neighbours become edges.
 */
package explorer;

import cz.cuni.pogamut.MessageObjects.Triple;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Data structure holding Weighted Graph of the map of DeathMatch in 
 * Unreal Tournament 2004. Graph is loaded from xml file and is represented by map
 * of vertices (can also be called nodes or navpoints) where the keys are String
 * (UnrealID) and values are objects of class Vertex. Each vertex (navpoint) is
 * connected to or contains list of neighbou/adjoin/connected vertices (edges) that 
 * are represented by class Edge. Edges (or NavPoints Neighbours in terms of UT2004) 
 * may (or not necessarily) have information about jump locations encoded in a List of 
 * Triples. 
 * 
 */
public class UT2004Map {
    /**
     * In the map a vertex carries its edge list; edge-end stubs leave neighbours null, so code
     * walking edges must fetch the map entry by UnrealID.
     */
    static class Vertex {
        public List<Edge> neighbours = null;
        public Triple location = null;
        public String UnrealID = null;
    }
    
    /**
     * jumps is empty rather than null when the neighbour was reached without jumping.
     */
    static class Edge {
        public Vertex edgeEnd = null;
        
        public List<Triple> jumps = null;
    }
    
    /**
     * Keyed by UnrealID; a repeated NavPoint ID replaces the vertex stored earlier.
     */
    private Map<String, Vertex> vertices = null;
    
    /**
     * Private, so instances come only from loadFromXML.
     */
    private UT2004Map () {
        vertices = new HashMap<String, Vertex>();
    }
    
    /**
     * SAX, parser-configuration and I/O errors are only printed, and the map built so far is
     * returned, so a broken or missing file gives a partial or empty map instead of an exception.
     */
    public static UT2004Map loadFromXML(String filename) {
        UT2004Map map = new UT2004Map();
        
        try {
            // First, create a new SAXParserFactory
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // With both entity features off, external entities referenced from a DOCTYPE are not
            // fetched while parsing.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // handler building the vertices from the parsed elements
            class MyHandler extends DefaultHandler {
                /**
                 * The NavPoint element currently open; its edges are added to it as they close.
                 */
                public Vertex workVertex = null;
                /**
                 * The NeighbouringNavPoint element most recently opened; Jump elements are
                 * attached to it.
                 */
                public Edge workEdge = null;
        
                @Override
                // Triggered when the tag is opened
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    if (qName.equals("NavPoint")) {
                        workVertex = new Vertex();
                        workVertex.UnrealID = attributes.getValue("UnrealID");
                        workVertex.location = new Triple();
                        workVertex.location.x = Double.parseDouble(attributes.getValue("LocationX"));
                        workVertex.location.y = Double.parseDouble(attributes.getValue("LocationY"));
                        workVertex.location.z = Double.parseDouble(attributes.getValue("LocationZ"));
                        workVertex.neighbours = new LinkedList<Edge>();
                    }
                    if (qName.equals("NeighbouringNavPoint")) {
                        workEdge = new Edge();
                        workEdge.jumps = new LinkedList<Triple>();
                        // The edge end is a new stub, not the map's vertex, because the target's
                        // own NavPoint element may come later in the file or not at all.
                        workEdge.edgeEnd = new Vertex();
                        workEdge.edgeEnd.UnrealID = attributes.getValue("UnrealID");
                        workEdge.edgeEnd.location = new Triple();
                        workEdge.edgeEnd.location.x = Double.parseDouble(attributes.getValue("LocationX"));
                        workEdge.edgeEnd.location.y = Double.parseDouble(attributes.getValue("LocationY"));
                        workEdge.edgeEnd.location.z = Double.parseDouble(attributes.getValue("LocationZ"));
                        workEdge.edgeEnd.neighbours = null;
                    }
                    if (qName.equals("Jump")) {
                        // A Jump seen before any NeighbouringNavPoint has no edge to join and is
                        // skipped.
                        if (workEdge != null && workEdge.jumps != null) {
                            Triple workTriple = new Triple();
                            workTriple.x = Double.parseDouble(attributes.getValue("LocationX"));
                            workTriple.y = Double.parseDouble(attributes.getValue("LocationY"));
                            workTriple.z = Double.parseDouble(attributes.getValue("LocationZ"));
                            workEdge.jumps.add(workTriple);
                        }
                    }
                }

                @Override
                // Triggered when the tag is closed
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    if (qName.equals("NavPoint")) {
                        // The vertex enters the map only when its element closes, after all its
                        // edges have been attached.
                        map.vertices.put(workVertex.UnrealID, workVertex);
                    }
                    if (qName.equals("NeighbouringNavPoint")) {
                        // An edge closing outside any NavPoint is dropped.
                        if (workVertex != null && workVertex.neighbours != null) {
                            workVertex.neighbours.add(workEdge);
                        }
                    }
                }
            }
            // Parsing drives the handler callbacks above and fills the map as elements open and
            // close.
            factory.newSAXParser().parse(new File(filename), new MyHandler());
        } catch (SAXException e) {
            System.out.println("SAXException");
        } catch (ParserConfigurationException e) {
            System.out.println("ParserConfigurationException");
        } catch (IOException e) {
            System.out.println("IOException");
        }
        
        return map;
    }
    
    /**
     * Demonstration with a fixed file path and two fixed IDs: prints the whole map, then the path
     * between them or a notice that none is known.
     */
    public static void main(String[] args) {
        UT2004Map map = loadFromXML("c:\\Program Files\\NetBeans 6.0.1\\DM-Flux2.xml");
        System.out.println("Loaded map:");
        map.printMap();
        List<Triple> path = map.findWay("DM-Flux2.InventorySpot94", "DM-Flux2.PathNode46");
        if (path != null) {
            System.out.println("PATH from DM-Flux2.InventorySpot94 to DM-Flux2.PathNode46:");
            for (Triple tr : path) {
                System.out.println("\t" + tr.toString());
            }
        } else {
            System.out.println("No known PATH.");
        }
    }
    
    /**
     * Iterates a HashMap, so vertices print in no set order; edges and jumps print in file order.
     */
    public void printMap() {
        
        for (Vertex vr : vertices.values()) {
            System.out.println(vr.UnrealID + " (" + vr.location.toString() + "):");

            for (Edge ed : vr.neighbours) {
                System.out.println("\t" + ed.edgeEnd.UnrealID + " (" + ed.edgeEnd.location.toString() + ")");

                for (Triple tr : ed.jumps) {
                    System.out.println("\t\tJump at " + tr.toString());
                }
            }
        }
    }
    
    // finds shortest path between 2 vertices using Djikstra's algorithm
    public List<Triple> findWay(String source, String target) {
        // Local class holding Dijkstra's state for one query; distances are Euclidean lengths
        // between vertex locations.
        class Dijkstra {   
           Set<String> settledNodes = new HashSet<String>();
           Map<String, String> predecessors = new HashMap<String, String>();
           Map<String, Double> shortestDistances = new HashMap<String, Double>();

           /**
            * Orders IDs by their current tentative distance and breaks ties by ID, so distinct IDs
            * never compare as equal.
            */
           private final Comparator<String> shortestDistanceComparator = new Comparator<String>() {
                @Override
                public int compare(String left, String right) {
                    double shortestDistanceLeft = getShortestDistance(left);
                    double shortestDistanceRight = getShortestDistance(right);
                    
                    if (shortestDistanceLeft > shortestDistanceRight) {
                        return +1;
                    }
                    if (shortestDistanceLeft < shortestDistanceRight) {
                        return -1;
                    }
                    return left.compareTo(right);
                }
           };
           
           private final PriorityQueue<String> unsettledNodes = new PriorityQueue<String>(100, shortestDistanceComparator);

           private void initDijkstra(String start) {
               settledNodes.clear();
               unsettledNodes.clear();
               predecessors.clear();
               // Every vertex in the map starts at Double.MAX_VALUE, standing for not yet reached,
               // and only the start is queued, at distance 0.
               for (Vertex v : vertices.values()) {
                   setShortestDistance(v.UnrealID, Double.MAX_VALUE);
               }
               setShortestDistance (start,0.0);
               unsettledNodes.add(start);
           }

           private void relaxNeighbors(String u) {
               // The ID is looked up in the map because edges point to stubs without edge lists;
               // an ID with no NavPoint element of its own has no edges to relax.
               Vertex v = vertices.get(u);
               if (v != null) {
                    for (Edge e : v.neighbours) {
                        // Trace: u at distance 300 located at (0,0,0) with an edge to a neighbour
                        // at (300,400,0) gives an edge length of 500; a neighbour still at
                        // MAX_VALUE gets 800, predecessor u, and is queued.
                        if (getShortestDistance(e.edgeEnd.UnrealID) > getShortestDistance(v.UnrealID) + Triple.distanceInSpace(v.location, e.edgeEnd.location)) {
                            // A queued ID leaves the queue before its distance drops and is queued
                            // again after, so the queue stays ordered and holds it once.
                            unsettledNodes.remove(e.edgeEnd.UnrealID);
                            setShortestDistance(e.edgeEnd.UnrealID, getShortestDistance(v.UnrealID) + Triple.distanceInSpace(v.location, e.edgeEnd.location));
                            unsettledNodes.add(e.edgeEnd.UnrealID);
                            predecessors.put(e.edgeEnd.UnrealID, v.UnrealID);
                        }
                    }
                }
           }

           private void setShortestDistance(String vertex, double distance) {
               shortestDistances.put(vertex, distance);
           }

           public double getShortestDistance(String vertex) {
               Double d = shortestDistances.get(vertex);
               // IDs never given a distance, such as neighbours absent from the map, count as
               // unreachable.
               return d == null ? Double.MAX_VALUE : d;
           }

           private String extractMin() {
               return unsettledNodes.poll();
           }

           /*
            * This method returns the path from the source to the selected target and
            * NULL if no path exists
            */
           public List<Triple> execute(String start, String destination) {
               initDijkstra(start);

               while (!unsettledNodes.isEmpty()) {
                   String u = extractMin();
                   // The search stops as soon as the destination is taken from the queue.
                   if (u.equals(destination)) {
                       break;
                   }
                   settledNodes.add(u);
                   relaxNeighbors(u);
               }
               // Walks back through predecessors from the destination, prepending locations; for a
               // found path A to B to C the result is [B, C], so the start's location is never
               // included and a start equal to the destination gives an empty list.
               String iter = destination;
               List<Triple> path = new LinkedList<Triple>();
               while (iter != null && !iter.equals(start)) {
                  // A predecessor chain passing through an ID with no NavPoint element of its own
                  // yields null.
                  if (!vertices.containsKey(iter)) {
                      return null;
                  }
                  path.add(0, vertices.get(iter).location);
                  iter = predecessors.get(iter);
               }
               // A null here means the chain ended before reaching the start, i.e. no path to the
               // destination was found.
               if (iter == null) {
                   return null;
               }
               return path;
           }

        }
        // A new instance per call, so no search state carries over between queries.
        Dijkstra dijk = new Dijkstra();
        return dijk.execute(source, target);
    }
    
    
}
