package torbevel;

import intelligence.Thought;

/**
 * Thought for pushing the bot to hide from an enemy.
 * 
 * For now it only clears the higher level goals of the Bot.
 */
class HideThought extends Thought {

    /**
     * Clearing both goals makes followIntelligence fall back to doCrazyJumps until another thought
     * sets new goals.
     */
    @Override
    public void think() {
        ((TorbeVel) agent).setHigherLevelGoals(null, null);
        /** Here, the previous goal is removed. */
    }

    @Override
    protected boolean valid() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
