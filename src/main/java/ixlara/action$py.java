/*
 * Defines a Python module through the Jython runtime: the module body imports CopiableElement from
 * module element and builds class Action on it. getMain hands the runtime the module code, and the
 * runtime runs each code object's body through call_function, switching on the index given when
 * that PyCode was made. Action's __init__ looks up an action callable and its behaviour in the
 * agent's behaviour dictionary and stores them as _action and _name. fire logs, calls _action and
 * maps its truth value to 1 or 0, while copy returns the same instance. The single shared self
 * instance is the function table behind every code object here.
 */
package ixlara;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunction;
import org.python.core.PyFunctionTable;
import org.python.core.PyInteger;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.PyTuple;
import org.python.core.imp;

/**
 * Compiled form of the Python module action.py.
 */
public class action$py extends PyFunctionTable implements PyRunnable {
    /**
     * Passed as the function table to every PyCode below, so the runtime calls back into this
     * instance's call_function to run any body.
     */
    static final action$py self = new action$py();
    /**
     * _1, _2, _3, _7 and _11 are the docstrings of the module, the class and its three methods; _4
     * and _5 are the formats for the log domain and the action name; _9 and _10 are fire's
     * results.
     */
    static final PyString _6 = Py.newString("Created");
    static final PyString _1 = Py.newString("Implementation of an Action.\n");
    static final PyString _0 = Py.newString("C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py");
    static final PyString _3 = Py.newString("Picks the given action from the given agent.\n\n        The method uses the agent's behaviour dictionary to get the\n        action method.\n        \n        The log domain is set to \"[AgentName].Action.[action_name]\".\n\n        The action name is set to \"[BehaviourName].[action_name]\".\n        \n        @param agent: The agent that can perform the action.\n        @type agent: L{IXLARA.Agent}\n        @param action_name: The name of the action\n        @type action_name: string\n        ");
    static final PyString _4 = Py.newString("Action.%s");
    static final PyString _7 = Py.newString("Performs the action and returns if it was successful.\n        \n        @return: 1 if the action was successful, and 0 otherwise.\n        @rtype: boolean\n        ");
    static final PyString _11 = Py.newString("Returns itsself.\n\n        This method does NOT return a copy of the action as the action\n        does not have an internal state and therefore doesn't need to\n        be copied.\n        ");
    static final PyString _8 = Py.newString("Firing");
    static final PyString _5 = Py.newString("%s.%s");
    static final PyInteger _9 = Py.newInteger(1);
    static final PyString _2 = Py.newString("An action as a thin wrapper around a behaviour's action method.\n    ");
    static final PyInteger _10 = Py.newInteger(0);
    /**
     * Module code with no arguments and index 0, which call_function maps to f$0.
     */
    static final PyCode f$0 = Py.newCode(0, new String[0],
            "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py", "?", 0, false, false, action$py.self,
            0, null, null, 0, 0);
    /**
     * Class body code with index 1; Py.makeClass runs it to build the class dictionary.
     */
    static final PyCode Action$1 = Py.newCode(0, new String[0],
            "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py", "Action", 7, false, false,
            action$py.self, 1, null, null, 0, 0);
    /**
     * The three method codes are built in the static block because each needs its array of local
     * variable names.
     */
    static final PyCode __init__$2;
    static final PyCode fire$3;
    static final PyCode copy$4;

    static {
        // The first three names are __init__'s parameters (argument count 3); beh_dict and
        // behaviour are plain locals in slots 3 and 4, the slots read by index in __init__$2.
        String[] ss = new String[5];
        ss[0] = "self";
        ss[1] = "agent";
        ss[2] = "action_name";
        ss[3] = "beh_dict";
        ss[4] = "behaviour";
        __init__$2 = Py.newCode(3, ss, "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py", "__init__",
                10, false, false, self, 2, null, null, 0, 1);
        String[] ss1 = new String[1];
        ss1[0] = "self";
        fire$3 = Py.newCode(1, ss1, "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py", "fire", 32,
                false, false, self, 3, null, null, 0, 1);
        String[] ss2 = new String[1];
        ss2[0] = "self";
        copy$4 = Py.newCode(1, ss2, "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\action.py", "copy", 44,
                false, false, self, 4, null, null, 0, 1);
    }

    /**
     * Sets __doc__ and __file__ before anything else, then imports the base class and creates
     * Action with CopiableElement as its only base.
     */
    public PyObject f$0(PyFrame frame) {
        frame.setglobal("__doc__", _1);
        frame.setglobal("__file__", _0);
        frame.setline(1);
        frame.setline(5);
        String[] ss = new String[1];
        ss[0] = "CopiableElement";
        // importFrom returns the imported objects in the order of the requested names, so element
        // 0 is CopiableElement.
        frame.setlocal("CopiableElement", imp.importFrom("element", ss, frame)[0]);
        frame.setline(7);
        PyObject[] objects = new PyObject[1];
        objects[0] = frame.getname("CopiableElement");
        // makeClass runs Action$1 for the class namespace and attaches _2 as the class docstring.
        frame.setlocal("Action", Py.makeClass("Action", objects, Action$1, _2));
        return Py.None;
    }

    /**
     * Binds __init__, fire and copy as functions with no default arguments; the returned locals
     * become the class dictionary.
     */
    public PyObject Action$1(PyFrame frame) {
        frame.setline(8);
        frame.setline(10);
        frame.setlocal("__init__", new PyFunction(frame.f_globals, Py.EmptyObjects, __init__$2, _3));
        frame.setline(32);
        frame.setlocal("fire", new PyFunction(frame.f_globals, Py.EmptyObjects, fire$3, _7));
        frame.setline(44);
        frame.setlocal("copy", new PyFunction(frame.f_globals, Py.EmptyObjects, copy$4, _11));
        return frame.getf_locals();
    }

    public PyObject __init__$2(PyFrame frame) {
        frame.setline(11);
        frame.setline(25);
        PyObject object = frame.getglobal("CopiableElement");
        PyObject[] objects = new PyObject[3];
        objects[0] = frame.getlocal(0);
        objects[1] = frame.getlocal(1);
        // The log domain is built as "Action.%s" % action_name, so action "jump" gives
        // "Action.jump".
        objects[2] = _4._mod(frame.getlocal(2));
        // Calls the base-class __init__ through the class, passing self explicitly as the first
        // argument.
        object.invoke("__init__", objects);
        frame.setline(26);
        frame.setlocal(3, frame.getlocal(1).invoke("getBehaviourDict"));
        frame.setline(27);
        // _action holds whatever getAction returns for this name; fire later calls it with no
        // arguments.
        frame.getlocal(0).__setattr__("_action", frame.getlocal(3).invoke("getAction", frame.getlocal(2)));
        frame.setline(28);
        frame.setlocal(4, frame.getlocal(3).invoke("getActionBehaviour", frame.getlocal(2)));
        frame.setline(29);
        PyObject[] objects1 = new PyObject[2];
        objects1[0] = frame.getlocal(4).invoke("getName");
        objects1[1] = frame.getlocal(2);
        // For a behaviour whose getName returns "Move" and action "jump", _name becomes
        // "Move.jump".
        frame.getlocal(0).__setattr__("_name", _5._mod(new PyTuple(objects1)));
        frame.setline(30);
        frame.getlocal(0).invoke("debug", _6);
        return Py.None;
    }

    /**
     * Logs "Firing" through debug, then calls the stored _action; any truthy result returns 1, and
     * a falsy one such as None or 0 returns 0.
     */
    public PyObject fire$3(PyFrame frame) {
        frame.setline(33);
        frame.setline(38);
        frame.getlocal(0).invoke("debug", _8);
        frame.setline(39);
        if (frame.getlocal(0).invoke("_action").__nonzero__()) {
            frame.setline(40);
            return _9;
        }
        frame.setline(42);
        return _10;
    }

    /**
     * Returns the same object rather than a new one, so every caller of copy shares one Action.
     */
    public PyObject copy$4(PyFrame frame) {
        frame.setline(45);
        frame.setline(51);
        return frame.getlocal(0);
    }

    public PyCode getMain() {
        return f$0;
    }

    // Dispatches a code object's function index to its compiled body
    public PyObject call_function(int i, PyFrame frame) {
        // The case numbers must match the indices given to Py.newCode above; an unknown index
        // yields null.
        switch (i) {
            case 0:
                return f$0(frame);
            case 1:
                return Action$1(frame);
            case 2:
                return __init__$2(frame);
            case 3:
                return fire$3(frame);
            case 4:
                return copy$4(frame);
            default:
                return null;
        }
    }
}
