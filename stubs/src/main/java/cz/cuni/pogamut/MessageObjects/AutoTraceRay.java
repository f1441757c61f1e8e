// Stand-in for the bot platform's class AutoTraceRay: the result of one auto-trace ray; ID and UnrealID hold the ray id.
package cz.cuni.pogamut.MessageObjects;

public class AutoTraceRay extends MessageObject {

    public boolean result;
    public Triple hitLocation;

    public AutoTraceRay() {
        type = MessageType.AUTO_TRACE_RAY;
    }

    @Override
    public String toString() {
        return super.toString() + " result=" + result + " hitLocation=" + hitLocation;
    }
}
