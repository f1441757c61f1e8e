// Stand-in for the bot platform's value holder returned by AgentMemory.getHealth()/getLocation() (its name is a
// placeholder: the sources never name the type). It holds the latest value received from the game server.
package cz.cuni.pogamut.Client;

public class Flag {

    private volatile Object flag;

    Flag(Object flag) {
        this.flag = flag;
    }

    void setFlag(Object flag) {
        this.flag = flag;
    }

    public Object getFlag() {
        return flag;
    }
}
