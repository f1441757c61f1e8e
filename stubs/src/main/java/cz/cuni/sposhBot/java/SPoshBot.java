// Stand-in for the bot platform's class SPoshBot: an agent driven by a plan file whose senses and actions are the
// methods of a JavaBehaviour, run by the plan engine ixlara in Jython.
package cz.cuni.sposhBot.java;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;

import java.io.File;
import java.util.Properties;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyList;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

public abstract class SPoshBot extends Agent {

    /** The module ixlara, loaded once into the JVM's one Jython interpreter. */
    private static PyModule engine;

    /** The behaviour returned by getBehaviour(), set in postPrepareAgent(). */
    protected JavaBehaviour behaviour;

    /** The engine's agent following the plan. */
    private PyObject plan;

    public SPoshBot() throws ScriptedAgentException {
        loadEngine();
    }

    /** The behaviour whose sense_xxx / action_xxx methods are the plan's senses and actions. */
    protected abstract JavaBehaviour getBehaviour();

    /** The path of the plan file. */
    protected abstract String getPlanFile();

    protected void prePrepareAgent() throws PogamutException {
    }

    /** Creates the behaviour and builds the plan from the plan file. */
    protected void postPrepareAgent() throws PogamutException {
        behaviour = getBehaviour();
        String planFile = getPlanFile();
        try {
            PyObject wrapped = engine.__getattr__("Behaviour").__call__(new PyString(behaviour.name),
                    Py.java2py(behaviour));
            plan = engine.__getattr__("Agent").__call__(new PyObject[] {new PyString(log.getName()),
                    new PyList(new PyObject[] {wrapped}), new PyString(planFile)});
        } catch (PyException e) {
            throw new PogamutException("Cannot build the plan " + planFile + ": " + message(e), e);
        }
        log.info("Plan " + planFile + " loaded");
    }

    /** Fires the plan once. */
    protected void doLogic() {
        try {
            plan.invoke("followDrive");
        } catch (PyException e) {
            log.severe("Plan element " + plan.invoke("getFiringElement") + " failed: " + message(e));
        }
    }

    protected void shutdownAgent() throws PogamutException {
    }

    /**
     * Starts Jython (once) and registers the package ixlara from the Python folder (system property
     * {@code pythonPath}, by default {@code src/main/python}): module ixlara.action and the package's init are the
     * compiled classes, the init imports the other modules from the folder.
     */
    private static synchronized void loadEngine() throws ScriptedAgentException {
        if (engine != null) {
            return;
        }
        String folder = System.getProperty("pythonPath", "src/main/python");
        try {
            Properties settings = new Properties();
            settings.setProperty("python.cachedir.skip", "true");
            PythonInterpreter.initialize(System.getProperties(), settings, new String[0]);
            Py.getSystemState().path.append(new PyString(folder));
            PyModule ixlara = imp.addModule("ixlara");
            ixlara.__dict__.__setitem__("__path__",
                    new PyList(new PyObject[] {new PyString(folder + File.separator + "ixlara")}));
            PyModule action = imp.addModule("ixlara.action");
            Py.runCode(new ixlara.action$py().getMain(), action.__dict__, action.__dict__);
            PyRunnable init = (PyRunnable) Class.forName("ixlara$py").getDeclaredConstructor().newInstance();
            Py.runCode(init.getMain(), ixlara.__dict__, ixlara.__dict__);
            engine = ixlara;
        } catch (PyException e) {
            throw new ScriptedAgentException("Cannot load the plan engine from " + folder + ": " + message(e), e);
        } catch (ReflectiveOperationException e) {
            throw new ScriptedAgentException("Cannot load the plan engine: " + e, e);
        }
    }

    /** A Python error in one line: the Java exception raised in a sense or action, or the Python exception. */
    private static String message(PyException e) {
        Object raised = e.value.__tojava__(Throwable.class);
        if (raised instanceof Throwable) {
            return raised.toString();
        }
        return e.type.__findattr__("__name__") + ": " + e.value.__str__();
    }
}
