package torbevel;

import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;

import intelligence.Thought;

import java.util.ArrayList;

/**
 * Provides a process of thinking on a mode when a bot should retreat.
 * It does not control any behaviour directly.
 * Only creates high level goals which are then followed by the bot's body.
 */
public class RetreatThought extends Thought {
/// bot's path which he follows.
    private ArrayList<NavPoint> followPath = null;
/// index of the path point which we are about to reach
    private int pathIndex = 0;

    /**
     * Marks the final {@link NavPoint} of the followed path as unreachable.
     */
    public void setGoalUnreachable() {
        /// nothing to set up
        if (followPath == null || followPath.isEmpty())
            return;

       getAgent().getNavigation().setNavPointUnreachable(followPath.get(followPath.size() - 1));     
       agent.log.info("Unreach " + followPath.get(followPath.size() - 1));
    }   
    
	/**
         * Finds a path to the nearest health {@link NavPoint} and
         * sets its points as goals for the Bot.
         **/
    @Override
    public void think() {
        // Resetting makes gotStuck false until doLogic's next 20-tick check sees the bot moving,
        // so an earlier stuck state is not blamed on this path.
        getAgent().resetStuck();
        // Old goals are cleared first, so the body jumps around instead of following stale points
        // while the new path is searched.
        getAgent().setHigherLevelGoals(null, null);

        if (intelligence.fullLogging)
            agent.log.info("Retreat: health " + ((Integer) agent.getMemory().getHealth().getFlag()).intValue() + ", ammo: "
                    + agent.getMemory().getAgentAmmo() + "/" + agent.getMemory().getAgentAlternativeAmmo());

        // With no ammo of either kind no new path is searched, and followPath keeps its earlier
        // value, or null.
        if (agent.getMemory().getAgentAmmo() == 0
                && agent.getMemory().getAgentAlternativeAmmo() == 0) {
            if (intelligence.fullLogging)
                agent.log.info("Searching for ammo...");
            
/// TODO handle such a case
        } else {
            if (intelligence.fullLogging)
                agent.log.info("Searching for health...");
            /// find the nearest NavPoint to the bot
            NavPoint here = getAgent().getNavigation().getNearestNavPoint(getAgent().getMemory().getAgentLocation());
            /// find the nearest health from that NavPoint
            NavPoint there = getAgent().getNavigation().getNearestHealth(here, false);         
                        
            /// has the bot nothing to run to?
            if (there == null) {
                if (intelligence.fullLogging)
                    agent.log.info("No health found.");
                return;
            }
            // getPath may return null; that case is handled right below. A new path is followed
            // from its first point.
            followPath = getAgent().getNavigation().getPath(here, there);
            pathIndex = 0;
        }
                 
        /// lost control :(
        if (followPath == null)
        {
            if (intelligence.fullLogging)
                agent.log.info("No path found");
            return;
        }
        
        /// DEBUG show all path
        String path = "";
        // The path string is built on every run, even when it is not logged.
        for (NavPoint p: followPath)
            path += p.location.toString() + "|";
        if (intelligence.fullLogging)
            agent.log.info("Path length "+ followPath.size() + ": " + path);
        
        // The path holds at least one point here, so size() - 1 is a valid index.
        agent.log.info("Goal " + followPath.get(followPath.size() -1) );
        
        // Walks every point except the last, handing the body the current and the following point.
        // pathIndex is a field, so a later think call on the same path resumes where this one
        // stopped.
        while (pathIndex < followPath.size()-1) {
            try {
                getAgent().setHigherLevelGoals(followPath.get(pathIndex), followPath.get(pathIndex +1));

                checkValidity();

                // An intermediate point counts as reached within 200 units; the final point needs
                // 120.
                if (Triple.distanceInSpace(agent.getMemory().getAgentLocation(),
                        followPath.get(pathIndex).location) < 200.0) {
                    pathIndex++;
                    if (intelligence.fullLogging)
                        agent.log.info("Next point");
                }
                // The loop polls every 80 ms rather than waiting on the body.
                Thread.sleep(80);
            } catch (InterruptedException ex) {
                if (intelligence.fullLogging)
                    agent.log.info("Retreating interrupted: " + ex.getMessage());
                
                // The goal is marked unreachable only when the bot got stuck, so an interrupt for
                // any other reason leaves the path usable.
                if (getAgent().gotStuck())
                    setGoalUnreachable();                
                
                return;
            }
        }
        
        /// go to the direct route, the ultimate goal
        getAgent().setHigherLevelGoals(followPath.get(pathIndex), null);
        /// wait for reaching it

        while (Triple.distanceInSpace(agent.getMemory().getAgentLocation(),
                followPath.get(pathIndex).location) >= 120.0) {
            try {
                            checkValidity();
                Thread.sleep(80);
            } catch (InterruptedException ex) {
                if (intelligence.fullLogging)
                    agent.log.info("Retreating interrupted: " + ex.getMessage());
                
                               if (getAgent().gotStuck())
                    setGoalUnreachable();
                
                return;
            }
        }
        

    }
    
    /**
     * agent is cast to TorbeVel on every call; the thought only works with that agent.
     */
    private TorbeVel getAgent()
    {
        return ((TorbeVel) agent);
    }

        
    /**
     * Checks if the Thought's requirements hold true
     * @return {@code true} if the Bot's location is close enough to
     * the path point it targets and it has not got stuck, see {@link TorbeVel#gotStuck()}.
     */
    @Override
    protected boolean valid() {
        // Valid while the bot stays within 1500 units of its current path point and has not got
        // stuck. Needs followPath to be set.
        return (Triple.distanceInSpace(followPath.get(pathIndex).location, 
                getAgent().getMemory().getAgentLocation()) 
                    < 1500.0) 
                && (!getAgent().gotStuck());
    }
}
