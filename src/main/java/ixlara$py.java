/*
 * Python package initialiser module: when run, it imports named classes from the sibling modules
 * and binds each one under the same name in the frame's local namespace, then returns None. The
 * static block builds the single function table instance and the code object; running that code
 * calls call_function with index 0, which dispatches to runModule. getMain hands out that code
 * object.
 */
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyFrame;
import org.python.core.PyFunctionTable;
import org.python.core.PyObject;
import org.python.core.PyRunnable;
import org.python.core.PyString;
import org.python.core.imp;

/**
 * As a PyRunnable it gives the interpreter its module code through getMain; as a PyFunctionTable
 * it maps function indices to Java methods in call_function.
 */
public class ixlara$py extends PyFunctionTable implements PyRunnable {
    static final ixlara$py module;
    static final PyString fileName;
    static final PyCode moduleCode;

    public PyObject runModule(PyFrame frame) {
        // Sets the module's __file__ global before any import runs.
        frame.setglobal("__file__", fileName);
        // setline records the Python source line being run, so an error in an import is reported
        // at the matching statement.
        frame.setline(1);
        String[] names = new String[1];
        names[0] = "Agent";
        frame.setlocal("Agent", imp.importFrom("agent", names, frame)[0]);
        frame.setline(2);
        String[] names1 = new String[3];
        names1[0] = "TimerBase";
        names1[1] = "SteppedTimer";
        names1[2] = "RealTimeTimer";
        // importFrom returns the imported objects in the order of the names array, so index 0 to 2
        // match the three names stored below.
        PyObject[] oValues1 = imp.importFrom("timer", names1, frame);
        frame.setlocal("TimerBase", oValues1[0]);
        frame.setlocal("SteppedTimer", oValues1[1]);
        frame.setlocal("RealTimeTimer", oValues1[2]);
        frame.setline(3);
        String[] names2 = new String[1];
        names2[0] = "Behaviour";
        frame.setlocal("Behaviour", imp.importFrom("behaviour", names2, frame)[0]);
        frame.setline(4);
        String[] names3 = new String[1];
        names3[0] = "BehaviourDict";
        frame.setlocal("BehaviourDict", imp.importFrom("behaviour_dict", names3, frame)[0]);
        frame.setline(5);
        String[] names4 = new String[1];
        names4[0] = "Action";
        frame.setlocal("Action", imp.importFrom("action", names4, frame)[0]);
        frame.setline(6);
        String[] names5 = new String[2];
        names5[0] = "Sense";
        names5[1] = "Trigger";
        // The result array is reused for each multi-name import; each one is read in full before
        // the next import replaces it.
        oValues1 = imp.importFrom("sense", names5, frame);
        frame.setlocal("Sense", oValues1[0]);
        frame.setlocal("Trigger", oValues1[1]);
        frame.setline(7);
        String[] names6 = new String[4];
        names6[0] = "Element";
        names6[1] = "PlanElement";
        names6[2] = "ElementCollection";
        names6[3] = "FireResult";
        oValues1 = imp.importFrom("element", names6, frame);
        frame.setlocal("Element", oValues1[0]);
        frame.setlocal("PlanElement", oValues1[1]);
        frame.setlocal("ElementCollection", oValues1[2]);
        frame.setlocal("FireResult", oValues1[3]);
        frame.setline(8);
        String[] names7 = new String[1];
        names7[0] = "ActionPattern";
        frame.setlocal("ActionPattern", imp.importFrom("action_pattern", names7, frame)[0]);
        frame.setline(9);
        String[] names8 = new String[3];
        names8[0] = "DriveCollection";
        names8[1] = "DriveElement";
        names8[2] = "DrivePriorityElement";
        oValues1 = imp.importFrom("drive", names8, frame);
        frame.setlocal("DriveCollection", oValues1[0]);
        frame.setlocal("DriveElement", oValues1[1]);
        frame.setlocal("DrivePriorityElement", oValues1[2]);
        frame.setline(10);
        String[] names9 = new String[3];
        names9[0] = "Competence";
        names9[1] = "CompetencePriorityElement";
        names9[2] = "CompetenceElement";
        oValues1 = imp.importFrom("competence", names9, frame);
        frame.setlocal("Competence", oValues1[0]);
        frame.setlocal("CompetencePriorityElement", oValues1[1]);
        frame.setlocal("CompetenceElement", oValues1[2]);
        frame.setline(11);
        String[] names10 = new String[1];
        names10[0] = "PlanBuilder";
        frame.setlocal("PlanBuilder", imp.importFrom("planbuilder", names10, frame)[0]);
        return Py.None;
    }

    public PyCode getMain() {
        return moduleCode;
    }

    /**
     * Only index 0, the module body, exists; any other index returns null.
     */
    public PyObject call_function(int iIndex, PyFrame frame) {
        switch (iIndex) {
            case 0:
                return runModule(frame);
            default:
                return null;
        }
    }

    static {
        // The instance is created first because the code object below takes it as its function
        // table.
        module = new ixlara$py();
        fileName = Py.newString("C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\__init__.py");
        // Zero arguments and function index 0 tie this code object to runModule through
        // call_function.
        moduleCode = Py.newCode(0, new String[0], "C:\\Program Files\\Pogamut 2\\scripting\\python\\sposh\\__init__.py", "?", 0, false, false, module, 0, null, null, 0, 0);
    }
}
