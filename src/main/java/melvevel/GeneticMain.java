/*
 * Evolves a neural-network driver for a game bot. Each network in turn steers the bot for a number
 * of ticks, from four auto-trace ray hits, a stuck flag and two fed-back outputs. doLogic scores
 * each run by the navigation points it reaches, weighted by how often it found open space or
 * turned. On timeout, being stuck or death, that score is blended into the network's fitness. When
 * the population is used up the algorithm steps; the population and fitness logs are written, and
 * the best network and the whole population are saved to files so a later start can resume.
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
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class GeneticMain extends Agent {

	NeuralNetwork net;
	GeneticAlgorithm gA;
	final double alpha = 0.25;
	File popfile = new File("popfile");
	File fitfile = new File("./fitfile.txt");
	File lastSerializedPop = new File("lastSerializedPop.out");
	File bestNetFile;
	FileWriter popwriter;
	FileWriter fitwriter;
	/**
	 * Reset to 0 when each network starts; above 3 it sets the stuck input, above 25 it ends the
	 * run.
	 */
	private int roundsNotMoving; // pocet kol, kdy se agent nehybe

	/**
	 * Each ray id is the key used both when registering the trace and when the bot reports hits
	 * back through UnrealID.
	 */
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
	 * Keeps the latest trace result per ray id, written by the message thread and read by doLogic
	 * under the map's lock.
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
				// Placeholder entries make sure every ray id has a key before the first report
				// arrives, so doLogic's lookups find an object.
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
					// The reported UnrealID is parsed as the ray id; a non-numeric id throws, and
					// the report is only logged.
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

		/**
		 * doLogic works on this copy, so reports arriving mid-tick do not change the values it
		 * reads.
		 */
		public Map<Integer, AutoTraceRay> getTraceSnapshot() {
			synchronized (traces) {
				return new HashMap<Integer, AutoTraceRay>(traces);
			}
		}
	}
	private RayTraces traces = new RayTraces();
	private boolean init = true;

	///////////////////////////////////////////////////////////////////
	//VECTOR ALGEBRA
	private class VectorAlgebra {

		/**
		 * Zeroes z and normalizes both arguments in place, then returns the unsigned angle between
		 * them in the range 0 to pi.
		 */
		public double computeInnerAngle(Triple u, Triple v) {
			u.z = 0;
			v.z = 0;
			normalize(u);
			normalize(v);
			return Math.acos((u.x * v.x + u.y * v.y) / (Math.sqrt(u.x * u.x + u.y * u.y) * Math.sqrt(v.x * v.x + v.y * v.y)));
		}

		public Triple getTripleFromAngle(double angle) {
			return new Triple(Math.cos(angle), Math.sin(angle), 0);
		}

		public boolean compareTriples(Triple u, Triple v) {
			// Equality within a sum of absolute differences below 1e-5.
			return Math.abs(u.x - v.x) + Math.abs(u.y - v.y) + Math.abs(u.z - v.z) < 0.00001;
		}

		public Triple addTriples(Triple u, Triple v) {
			return new Triple(u.x + v.x, u.y + v.y, u.z + v.z);
		}

		/**
		 * Full-turn angle from 0 to 2 pi; for (0, -1) acos gives pi/2 and the negative y turns it
		 * into 3 pi/2. Also flattens and normalizes the argument in place.
		 */
		public double computeCycleAngle(Triple u) {
			u.z = 0;
			normalize(u);
			return u.y >= 0 ? Math.acos(u.x) : 2*Math.PI-(Math.acos(u.x));
		}

		/**
		 * A zero vector is left unchanged instead of dividing by zero.
		 */
		public void normalize(Triple u) {
			double size = u.x * u.x + u.y * u.y + u.z * u.z;
			size = Math.sqrt(size);
			if (size > 0) {
				u.x /= size;
				u.y /= size;
				u.z /= size;
			}
		}
	}
	private VectorAlgebra vectorAlgebra = new VectorAlgebra();

	/**
	 * Returns a signed angle between the direction from "from" to "to" and the bisector of that
	 * direction with the normal. The sign is positive when rotating the direction counterclockwise
	 * by the inner angle lands on the bisector. For direction (1,0) and normal (0,1) the bisector
	 * is (0.707,0.707), giving +pi/4. The normal argument is altered in place.
	 */
	public double getInputAngle(Triple from, Triple to, Triple normal) {
		Triple ray = new Triple(to.x - from.x, to.y - from.y, 0);
		vectorAlgebra.normalize(ray);
		log.info("RAY:" + ray.x + "," + ray.y + "," + ray.z);
		normal.z = 0;
		vectorAlgebra.normalize(normal);
		log.info("NORMAL:" + normal);
		Triple sum = vectorAlgebra.addTriples(ray, normal);
		vectorAlgebra.normalize(sum);
		log.info("SUM:" + sum);
		double rayAngle = vectorAlgebra.computeCycleAngle(ray);
		vectorAlgebra.computeCycleAngle(sum);
		double innerAngle = vectorAlgebra.computeInnerAngle(ray, sum);
		double angle = vectorAlgebra.compareTriples(sum, vectorAlgebra.getTripleFromAngle(rayAngle + innerAngle)) ? innerAngle : -innerAngle;
		log.info("ANGLE:" + angle);
		return angle;
	}

	/**
	 * Filled with horizont zeros and used as a queue. doLogic pops the head as input 5 and appends
	 * output 4, so with 3 slots an output comes back three ticks later.
	 */
	private class LongTimeMemory extends LinkedList<Double> {

		public LongTimeMemory(int horizont) {
			for (int i = 0; i < horizont; i++) {
				add(0.0);
			}
		}
	}
	LongTimeMemory longTimeMemory = null;

	private class DeadListener implements RcvMsgListener {

		public DeadListener() {
			body.addTypedRcvMsgListener(this, MessageType.BOT_KILLED);
		}

		public void receiveMessage(RcvMsgEvent e) {
			// On death the run's score is divided by 5 before the same 0.25 moving average, so
			// dying is penalized. The logic holds the same lock, so no tick sees half of it.
			synchronized (GeneticMain.this) {
				net.geneticFitness = alpha * newFitness / 5 + (1 - alpha) * net.geneticFitness;
				// Setting iteration to 0 makes the next doLogic tick start the next network, with
				// the score and counters reset there.
				iteration = 0;
				freeCounter = 0;
			}
			body.sendGlobalMessage("DIEEEEEEED!!!");
		}
	}
	private DeadListener deadListener = new DeadListener();

	/**
	 * Ticks spent on the current network; the value 0 marks the start of the next one.
	 */
	int iteration = 0; // pocet hodnotici iterace jedincu
	/**
	 * Tick limit per run; it grows by 2 each generation, so later generations are watched longer.
	 */
	int itcount = 40; // pocet iteraci do dalsi evaluace
	int generation = 0;
	Set<String> visitedNavPoints = new HashSet<String>(); // mnozina navigacnich bodu, ktere utika
	/**
	 * Counted on ticks where the 200-length straight ray is clear or the bot turns. Each new
	 * navigation point adds freeCounter / 20 to the score, so 40 such ticks add a bonus of 2.
	 */
	int freeCounter; // pokud je pocet iteraci s volnym prostranstvem velke, pak zvetsime fitness
	int botCount;
	double newFitness;
	double randomInput = 1.0;

	private void init() {
		traces.botInit();
	}

	/**
	 * synchronized on the agent, the same lock DeadListener takes, so a death never interleaves
	 * with a tick.
	 */
	protected synchronized void doLogic() {
		if (init) {
			init();
			init = false;
		}
		// LOGIC --------------
		if (iteration++ == 0) {// zacatek hodnoceni dalsiho jedince
			net = (NeuralNetwork) gA.getNext();
			roundsNotMoving = 0;
			visitedNavPoints.clear();
			botCount++;
			newFitness = 0;
			longTimeMemory = new LongTimeMemory(3);
			// A null means every network of this generation has run; botCount is reset to 0, so
			// the first network of a new generation reports 0.
			if (net == null) { // pokud jsou vsichni ptacci vyhodnoceni, vytvorime novou generaci
				botCount = 0;
				gA.step(); // vymysleti a mixovani syn 
				net = (NeuralNetwork) gA.getNext();
				// Clears the fed-back inputs for the first network of the new generation.
				net.setInput(4, 0.0);
				net.setInput(5, 0.0);

				generation++;
				itcount += 2;
				try {
					popwriter.write("Population " + generation + "\n");
					popwriter.write(gA.populationToString() + "\n\n");
					body.sendGlobalMessage("GENERATION: " + generation);
					fitwriter.write(gA.getPopulationBestFitness() + " " + gA.getPopulationAverageFitness() + "\n");
					fitwriter.flush();
					bestNetFile = new File("bestNet" + generation + ".out");
					bestNetFile.createNewFile();
					try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(bestNetFile))) {
						gA.getBestIndividual().serialize(oos);
					}
					// The population just written is read straight back into the same individuals,
					// so the running population matches the file a later start loads. Any error
					// here is only printed and evolution continues.
					try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(lastSerializedPop))) {
						gA.serializePopulation(oos);
					}
					try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(lastSerializedPop))) {
						gA.deserializePopulation(ois);
					}
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}

			}
		}
		System.out.println("NH:" + net.hashCode());
		int size = visitedNavPoints.size();
		visitedNavPoints.add(this.getMap().nearestNavPoint(memory.getAgentLocation()).UnrealID);
		if (visitedNavPoints.size() > size) {
			// A new point extends the run by 30 ticks; the clamp below keeps iteration at least 1,
			// because 0 would switch to the next network on the next tick.
			iteration -= 30; // novy navigacni bod: prodlouzime hodnoceni a zvetsime fitness
			newFitness += 1.0 + (double) freeCounter / 20;
		}
		if (iteration <= 0) {
			iteration = 1;
		}
		log.warning("LOGIC ITERATION");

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

		if (!rays.get(Ray.STRAIGHT_AHEAD_200.getId()).result) {
			freeCounter++;
		}
		if (!memory.getAgentIsMoving()) {
			roundsNotMoving++;
		} else {
			roundsNotMoving = 0;
		}
		// The stuck input turns on after more than 3 ticks without movement.
		net.setInput(3, roundsNotMoving > 3 ? 1.0 : -1.0);
		// Output 3 of the previous compute is rescaled by 2x - 1, so 0.75 becomes 0.5.
		net.setInput(4, 2 * net.getOutput(3) - 1);
		net.setInput(5, longTimeMemory.pop());
		log.info("LongTimeMemory=" + longTimeMemory.toString());
		net.compute();
		longTimeMemory.add(2 * net.getOutput(4) - 1);

		// A difference above 0.08 in either direction turns by 60 times it, truncated to an int,
		// so 0.5 turns by 30; otherwise the bot moves with output 2.
		double angle = net.getOutput(0) - net.getOutput(1); // angle to turn
		if (Math.abs(angle) > 0.08) {
			body.turnHorizontal((int) (angle * 60));
			freeCounter++;
		} else {
			body.contMove((float) net.getOutput(2));
		}
		body.sendGlobalMessage("[" + generation + "," + botCount + "] IT:" + iteration + (net.isElite() ? " *" : "") + " Fitness = " + newFitness);
		// The run's score is blended into fitness as 0.25 new plus 0.75 old: old 4 and new 8 give
		// 1 + 3 = 5.
		if (iteration >= itcount || roundsNotMoving > 25) {
			iteration = 0;
			net.geneticFitness = alpha * newFitness + (1 - alpha) * net.geneticFitness;
			freeCounter = 0;
			body.respawn();
		}
	}

	protected void prePrepareAgent() throws PogamutException {
		// The layer sizes match the six inputs 0 to 5 and the five outputs 0 to 4 used in doLogic.
		int[] layers = {6, 12, 5};
		net = new NeuralNetwork(layers);
		net.mutStrength = 0.75;
		gA = new GeneticAlgorithm(12, net);
		gA.mutRate = 0.15;
		gA.crossRate = 0.25;
		// Resumes from the last saved population when it can be read; any failure falls back to
		// random initialization of the twelve clones.
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(lastSerializedPop))) {
			gA.deserializePopulation(ois);
		} catch (Exception ex) {
			System.err.println("Error:" + ex.getMessage());
			gA.initializePopulationRandomly();
		}

		try {
			popfile.createNewFile();
			fitfile.createNewFile();
			System.out.println(popfile.getAbsolutePath());
			// FileWriter without append starts both logs empty on each launch.
			popwriter = new FileWriter(popfile);
			popwriter.write("Population 0:\n");
			popwriter.write(gA.populationToString() + "\n\n");
			popwriter.flush();
			fitwriter = new FileWriter(fitfile);
		} catch (IOException ex) {
			// A file that cannot be written stops the start: later calls use both writers.
			popwriter = null;
			throw new PogamutException("Cannot write " + popfile + " or " + fitfile, ex);
		}
		System.out.println("Initialization done");

	}

	protected void postPrepareAgent() throws PogamutException {
		try {
			popwriter.flush();
			fitwriter.flush();
		} catch (IOException ex) {
		}
	}

	protected void shutdownAgent() throws PogamutException {
		try {
			popwriter.close();
			fitwriter.close();
		} catch (IOException ex) {
		}
	}

	public static void main(String[] args) {
	}
}
