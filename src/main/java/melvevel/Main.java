/*
 * Drives the bot with a single stored network and no evolution. The network's weights are read
 * from a fixed file at startup; if that fails the error is printed and the freshly constructed
 * network is used. Each tick it feeds the same ray, stuck and fed-back inputs as the evolving
 * agent, turns or moves from the outputs, and respawns after more than 15 ticks without movement.
 */
package melvevel;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.exceptions.PogamutException;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Main extends Agent {

	/**
	 * Reset whenever the bot moves; above 3 it sets the stuck input, above 15 it triggers a
	 * respawn.
	 */
	private int roundsNotMoving = 0; // pocet kol, kdy se agent nehybe
	NeuralNetwork net = null;
	GeneticAlgorithm gA;
	final double alpha = 0.25;

	public enum Ray {

		STRAIGHT_AHEAD_300(1, new Triple(1d, 0d, 0d), 300d),
		STRAIGHT_AHEAD_200(3, new Triple(1d, 0d, 0d), 200d),
		LEFT45_200(2, new Triple(1d, 1.25d, 0d), 225d),
		RIGHT45_200(4, new Triple(1d, -1.25d, 0d), 225d);

		private int id;
		private Triple vector;
		private double length;

		Ray(int id, Triple vector, double length) {
			this.id = id;
			this.vector = vector;
			this.length = length;
		}

		public int getId() {
			return id;
		}

		public Triple getVector() {
			return vector;
		}

		public double getLength() {
			return length;
		}
	}

	/**
	 * Same ray bookkeeping as the evolving agent: placeholder entries per ray id, then updates
	 * keyed by the parsed UnrealID.
	 */
	private class RayTraces implements RcvMsgListener {

		private Map<Integer, AutoTraceRay> traces = new HashMap<Integer, AutoTraceRay>();

		public RayTraces() {
		}

		public void botInit() {
			log.info("RayTraces.botInit(): called");
			body.startAutoTrace();
			body.removeAllRaysFromAutoTrace();
			for (Ray ray : Ray.values()) {
				body.addRayToAutoTrace(ray.getId(), ray.getVector(), ray.getLength(),
						false, false);
				traces.put(ray.getId(), new AutoTraceRay());
			}

			// rays definitions are made only once after game start

			body.addTypedRcvMsgListener(this, MessageType.AUTO_TRACE_RAY);

			// Force AutoTrace to start firing: MoveInch once and then
			// toggle AutoTrace off and on.
			body.moveInch();
			body.configureAutoTrace(false);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			body.configureAutoTrace(true);
		}

		public void receiveMessage(RcvMsgEvent e) {
			AutoTraceRay ray = e.getMessage();
			try {
				synchronized (traces) {
					traces.put(Integer.parseInt(ray.UnrealID), ray);
				}
			} catch (Exception ex) {
				log.severe(ex.getMessage());
			}
		}

		public AutoTraceRay getTrace(Ray ray) {
			synchronized (traces) {
				return traces.get(ray.getId());
			}
		}

		public Map<Integer, AutoTraceRay> getTraceSnapshot() {
			synchronized (traces) {
				return new HashMap<Integer, AutoTraceRay>(traces);
			}
		}
	}
	private RayTraces traces = new RayTraces();
	private boolean init = true;

	private void init() {
		traces.botInit();
	}

	private class LongTimeMemory extends LinkedList<Double> {

		public LongTimeMemory(int horizont) {
			for (int i = 0; i < horizont; i++) {
				add(0.0);
			}
		}
	}
	/**
	 * Three zero slots, so the value appended from output 4 is read back as input 5 three ticks
	 * later.
	 */
	LongTimeMemory longTimeMemory = new LongTimeMemory(3);

	protected void doLogic() {
		if (init) {
			init();
			init = false;
		}

		// get map of rays
		Map<Integer, AutoTraceRay> rays = traces.getTraceSnapshot();
		for (AutoTraceRay ray : rays.values()) {
			log.info(ray.toString());
		}

		// set net input knowledge based on rays
		if (rays.get(Ray.LEFT45_200.getId()).result) {
			net.setInput(0, 1);
		} else {
			net.setInput(0, -1);
		}
		if (rays.get(Ray.RIGHT45_200.getId()).result) {
			net.setInput(1, 1);
		} else {
			net.setInput(1, -1);
		}
		if (rays.get(Ray.STRAIGHT_AHEAD_300.getId()).result) {
			net.setInput(2, 1);
		} else {
			net.setInput(2, -1);
		}


		if (!memory.getAgentIsMoving()) {
			roundsNotMoving++;
		} else {
			roundsNotMoving = 0;
		}
		net.setInput(3, roundsNotMoving > 3 ? 1.0 : -1.0);
		// The previous output 3 is fed back rescaled by 2x - 1; before the first compute it is
		// whatever the network holds initially.
		net.setInput(4, 2 * net.getOutput(3) - 1);
		net.setInput(5, longTimeMemory.pop());
		net.compute();
		longTimeMemory.add(2 * net.getOutput(4) - 1);
		double angle = net.getOutput(0) - net.getOutput(1); // angle to turn
		// Turns by 60 times the output difference when it exceeds 0.08, for example 0.2 gives 12;
		// otherwise moves with output 2.
		if (Math.abs(angle) > 0.08) {
			body.turnHorizontal((int) (angle * 60));
		} else {
			body.contMove((float) net.getOutput(2));
		}
		// Respawning also clears the counter, so the stuck input drops back to -1 for the next
		// ticks.
		if (roundsNotMoving > 15) {
			roundsNotMoving = 0;
			body.respawn();
		}
	}
	File botFile = new File("d:\\bestNet1.out");

	protected void prePrepareAgent() throws PogamutException {
		int[] layers = {6, 12, 5};
		net = new NeuralNetwork(layers);
		// Reads the weights into the network built above, so its layer sizes must match those of
		// the saved network.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(botFile))) {
			net.deserialize(ois);
		} catch (Exception ex) {
			System.err.println("Error:" + ex.getMessage());
		}
	}

	protected void postPrepareAgent() throws PogamutException {
	}

	protected void shutdownAgent() throws PogamutException {
	}

	public static void main(String[] args) {
	}
}
