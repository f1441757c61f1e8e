// Stand-in for the bot platform's class ExperimentResult: the result an experiment ends with.
package cz.cuni.pogamut.experiments;

public class ExperimentResult {

    public ExperimentResult() {
    }
}
