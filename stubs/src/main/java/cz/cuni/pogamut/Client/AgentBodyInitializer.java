// Stand-in for the bot platform's bot settings object reached as AgentBody.initializer (its name is a placeholder:
// the sources never name the type). The settings go to the game server, where they set how well the bot aims.
package cz.cuni.pogamut.Client;

public class AgentBodyInitializer {

    private final AgentBody body;

    AgentBodyInitializer(AgentBody body) {
        this.body = body;
    }

    public void setBotSkillLevel(int skill) {
        body.send("SKILL", skill);
    }

    public void setAccuracy(double accuracy) {
        body.send("ACCURACY", accuracy);
    }
}
