/*
 * Explores every known navigation point by respawning the agent on it, reading which navigation
 * points it can see, and running to each of those in turn, writing the results as XML to a file
 * named after the level. postPrepareAgent opens the file, writes the header and takes an iterator
 * over all known points. Each doLogic call then advances one step, keeping its progress in fields:
 * the current point, the current neighbour, the attempt count and the run's start time. A
 * wall-collision listener only sets a flag, which doLogic turns into a jump whose location is
 * recorded for the XML. shutdownAgent closes the root element and the file.
 */
package explorer;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.exceptions.PogamutException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main extends Agent {
    // parametry zkoumacího agenta
    // const
    public static int NUMBER_OF_TRIES = 3;
    /**
     * Caps how many points getNextNavPoint hands out, so on a level with more known points only
     * the first 1000 from the iterator are explored.
     */
    public static int NUMBER_OF_ITERATIONS = 1000;
    /**
     * 5,000,000,000 ns, i.e. five seconds for one run towards a neighbour, measured with
     * System.nanoTime.
     */
    public static long MAX_NANOSEC_PER_TRY = 5000000000L;
    /**
     * Unit vector along X used as the facing for every respawn, so every point is explored from
     * the same orientation.
     */
    public static Triple DEFAULT_ORIENTATION = new Triple(1.0, 0.0, 0.0);
    //vars
    protected NavPoint currentNavPoint = null;
    protected NavPoint currentNeighbour = null;
    /**
     * Filled once in postPrepareAgent; its size is the total shown in the progress log.
     */
    protected List<NavPoint> allNavPoints = null;
    protected ListIterator<NavPoint> allNPIterator = null;
    /**
     * Null means the visible set for the current point has not been read yet; it is set back to
     * null whenever a new point is picked.
     */
    protected List<NavPoint> visibleNavPoints = null;
    protected ListIterator<NavPoint> visibleNPIterator = null;
    /**
     * Jump positions of the current run only: cleared on a new neighbour and on every retry, so
     * the XML lists just the jumps of the run that succeeded.
     */
    protected List<Triple> jumpLocations = new LinkedList<Triple>();
    /**
     * Zero marks a neighbour whose first run has not started; doLogic then records the start time
     * and makes it 1.
     */
    protected int tries = 0;
    protected int iterations = 0;
    protected int navPointsCounter = 0;
    protected int neighboursCounter = 0;
    protected long startTime;
    /**
     * Tells doLogic that a NavPoint element is open and needs its closing tag before the next
     * point is picked.
     */
    protected boolean tagOpened = false;
    PrintWriter outFile = null;
    /**
     * Raised by WALListener when a collision message arrives and cleared by doLogic once it has
     * jumped.
     */
    protected boolean jumpNeeded = false;
    protected boolean logUnreachablePoints = true;
    
    /**
     * Returns null both before any visible list has been read and after all visible points were
     * handed out; doLogic treats either as having no more neighbours.
     */
    protected NavPoint getNextNeighbour() {
        if (visibleNPIterator != null && visibleNPIterator.hasNext()) {
            return visibleNPIterator.next();
        }
        return null;
    }
    /**
     * Each point returned counts towards NUMBER_OF_ITERATIONS, and null ends the exploration;
     * allNPIterator must already be set by postPrepareAgent.
     */
    protected NavPoint getNextNavPoint() {
        if (allNPIterator.hasNext() && iterations < NUMBER_OF_ITERATIONS) {
            iterations++;
            return allNPIterator.next();
        }
        return null;
    }
    
    /////////////////////
    /// LISTENER PART ///
    /////////////////////
    
    // tries to detect that the agent hit a wall and requires jumping
    private WALListener walListener = new WALListener();
    /**
     * Registers itself in its constructor for WALL_COLLISION messages only, and the constructor
     * runs while the enclosing agent's fields are initialised.
     */
    private class WALListener implements RcvMsgListener {
        public WALListener() {
            body.addTypedRcvMsgListener(this, MessageType.WALL_COLLISION);
        }
        public void receiveMessage(RcvMsgEvent e) {
            // Only raises the flag; the jump itself happens in the next doLogic call that is still
            // running towards a neighbour.
            jumpNeeded = true;
        }
    }
  
    ///////////////////////
    ///       LOGIC     ///
    ///////////////////////
    protected void doLogic() {
        // With no current point, the previous point is finished or none was started, so its
        // element is closed and the next point is chosen.
        if (currentNavPoint == null) {
            if (tagOpened) {
                outFile.println("\t</NavPoint>");
            }
            // pick new navpoint
            currentNavPoint = getNextNavPoint();
            if (currentNavPoint != null) {
                // some navpoint to go to
                navPointsCounter++;
                neighboursCounter = 0;
                log.info("New point selected (" + navPointsCounter + "/" + allNavPoints.size() + ") - " + currentNavPoint.UnrealID);
                // stand at the new navpoint
                body.respawn(currentNavPoint.location, DEFAULT_ORIENTATION);
                visibleNavPoints = null;
                // Memory is cleared after the respawn so the visible points read later belong to
                // the new location.
                memory.restartMemory();
                // kill target neighbour
                currentNeighbour = null;
                outFile.println("\t<NavPoint UnrealID=\"" + currentNavPoint.UnrealID + "\" LocationX=\"" + currentNavPoint.location.x + "\" LocationY=\"" + currentNavPoint.location.y + "\" LocationZ=\"" + currentNavPoint.location.z + "\" >");
                tagOpened = true;
                // Returns here so the visible points are read on a later call, after the respawn.
                return;
            } else {
                // nothing to do
                log.info("Nothing to do...");
                // Reached when the list is exhausted or the iteration cap is hit; the root element
                // is closed later in shutdownAgent.
                stopAgentSoft();
                return;
            }
        }
        if (visibleNavPoints == null) {
            // sleep for 2 seconds
            try {
                // Two seconds pass between the respawn and reading what the agent sees from the
                // new point.
                Thread.sleep(2000);
                // get all visible navpoints
                visibleNavPoints = memory.getSeeNavPoints();
                visibleNPIterator = visibleNavPoints.listIterator();
            } catch (InterruptedException ex) {
                log.severe("Sleep interrupted!");
            }
        }
        // have current navpoint
        // pick target neighbour
        if (currentNeighbour == null) {
            currentNeighbour = getNextNeighbour();
            // A fresh neighbour starts with no runs, no recorded jumps and no pending jump, so a
            // collision flagged during the previous run cannot cause a jump here.
            tries = 0;
            jumpLocations.clear();
            jumpNeeded = false;
            if (currentNeighbour == null) {
                log.info("No more neighbours for " + currentNavPoint.UnrealID);
                // kill the navpoint, next time pick a new one
                currentNavPoint = null;
                return;
            } else {
                neighboursCounter++;
                log.info("Neighbour selected (" + neighboursCounter + "/" + visibleNavPoints.size() + ") - " + currentNeighbour.UnrealID);
            }
        }
        // hence the currentNeighbour is not null...
        // should try to get to the neighbour
        if (tries == 0) {
            // this is the first try
            startTime = System.nanoTime();
            // Counts runs started, so the first run is 1.
            tries++;
        }
        // Trace: runs are numbered 1, 2 and 3; only a timeout while tries is already 3 passes the
        // check below, so a neighbour gets three five-second runs, about 15 seconds, before it is
        // written as unreachable.
        if (System.nanoTime() - startTime > MAX_NANOSEC_PER_TRY) {
            // the neighbouring navpoint cannot be reached fast enough, try again...
            log.info("Time exceeded - try " + tries);
            if (tries >= NUMBER_OF_TRIES) {
                log.warning("Unreachable neighbour.");
                // there seems to be some obstacle preventing the agent
                // from reaching the neighouring navpoint
                // note it in the XML
                if (logUnreachablePoints) {
                outFile.println("\t\t<UnreachableNeighbour UnrealID=\"" 
                                + currentNeighbour.UnrealID 
                                + "\" LocationX=\"" + currentNeighbour.location.x + 
                                "\" LocationY=\"" + currentNeighbour.location.y +
                                "\" LocationZ=\"" + currentNeighbour.location.z + "\" />");
                }
                // kill the neighbour
                currentNeighbour = null;
                // Respawns only when another neighbour follows, so the next run starts from the
                // current point.
                if (visibleNPIterator.hasNext()) {
                    // if possible, respawn on the current navpoint
                    // NOTE: we do not need to respawn right now if this
                    // is the last neighbour, because next time doLogic() is called,
                    // the next navpoint will be selected automatically! 
                    body.respawn(currentNavPoint.location, DEFAULT_ORIENTATION);
                }
                return;
            }
            // try again
            body.respawn(currentNavPoint.location, DEFAULT_ORIENTATION);
            // A retry restarts the clock and drops the jumps from the failed run.
            startTime = System.nanoTime();
            jumpLocations.clear();
            tries++;
        }
        // run to the target navpoint
        // check if we are there yet
        if (Triple.distanceInSpace(currentNeighbour.location, memory.getAgentLocation()) < 100) {
            log.info("Neighbour reached!");
            // we have reached the neighbouring navpoint
            // note it in the XML
            if (jumpLocations.isEmpty()) {
                // With no jumps the neighbour is written as a self-closing element.
                outFile.println("\t\t<NeighbouringNavPoint UnrealID=\"" 
                                + currentNeighbour.UnrealID 
                                + "\" LocationX=\"" + currentNeighbour.location.x + 
                                "\" LocationY=\"" + currentNeighbour.location.y +
                                "\" LocationZ=\"" + currentNeighbour.location.z + "\" />");
            } else {
                // With jumps the element stays open and gets one Jump child per recorded location,
                // in the order they happened.
                outFile.println("\t\t<NeighbouringNavPoint UnrealID=\"" 
                                + currentNeighbour.UnrealID 
                                + "\" LocationX=\"" + currentNeighbour.location.x + 
                                "\" LocationY=\"" + currentNeighbour.location.y +
                                "\" LocationZ=\"" + currentNeighbour.location.z + "\" >");
                for (Triple tr : jumpLocations) {
                    outFile.println("\t\t\t<Jump LocationX=\"" + tr.x + "\" LocationY=\"" + tr.y + "\" LocationZ=\"" + tr.z + "\" />");
                }
                outFile.println("\t\t</NeighbouringNavPoint>");
            }
            // kill the neighbour
            currentNeighbour = null;
            // As above, a respawn is needed only if the next neighbour of this point will be
            // tried.
            if (visibleNPIterator.hasNext()) {
                // if possible, respawn on the current navpoint
                // NOTE: we do not need to respawn right now if this
                // is the last neighbour, because next time doLogic() is called,
                // the next navpoint will be selected automatically!  
                body.respawn(currentNavPoint.location, DEFAULT_ORIENTATION);
            }
        } else {
            // have we hit a wall?
            if (jumpNeeded) {
                // Jump first, then record where the agent was, then clear the flag so one
                // collision causes one jump.
                body.jump();
                jumpNeeded = false;
                jumpLocations.add(memory.getAgentLocation());
            }
            // run to the neighbour navpoint
            body.runToNavPoint(currentNeighbour);
        }
    }

    protected void prePrepareAgent() throws PogamutException {
        // nothing
    }

    protected void postPrepareAgent() throws PogamutException {
        // open XML
        try {
            // The file is created in the working directory and named after the level, with .xml
            // appended.
            outFile = new PrintWriter(new FileOutputStream(memory.getGameInfo().level + ".xml"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            throw new PogamutException("Cannot write the map file", ex);
        }
        outFile.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
        // The root element opened here is closed only in shutdownAgent.
        outFile.println("<UT2004Map Level=\"" + memory.getGameInfo().level + "\" GameType=\"" + memory.getGameInfo().gameType + "\">");
        // fetch all known navpoints
        allNavPoints = memory.getKnownNavPoints();
        // This iterator is the one getNextNavPoint advances on every new point.
        allNPIterator = allNavPoints.listIterator();
    }

    protected void shutdownAgent() throws PogamutException {
        // close XML
        outFile.println("</UT2004Map>");
        // The root element is written before closing, which also flushes what the PrintWriter
        // buffered.
        outFile.close();
    }
    
    /**
     * Does nothing.
     */
    public static void main(String[] args) {
        // nothing needed
    }
}
