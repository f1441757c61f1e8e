"""The agent: its behaviours and the plan that it follows.
"""

from behaviour_dict import BehaviourDict
from timer import RealTimeTimer
from planbuilder import PlanBuilder


class Agent:
    """An agent that follows the plan in a plan file with the senses and
    actions of its behaviours, one step of the plan per call of
    followDrive().
    """

    def __init__(self, name, behaviours, plan_file, timer=None):
        """Builds the plan.

        @param name: the agent's name, the root of its elements' log domains
        @param behaviours: the agent's behaviours (L{Behaviour}s)
        @param plan_file: the path of the plan file
        @param timer: the time for the drives' frequencies (default: real time)
        """
        self._name = name
        self._beh_dict = BehaviourDict()
        for behaviour in behaviours:
            self._beh_dict.registerBehaviour(behaviour)
        if timer is None:
            timer = RealTimeTimer()
        self._timer = timer
        self._firing = None
        self._drive = PlanBuilder().build(self, plan_file)

    def getName(self):
        return self._name

    def getBehaviourDict(self):
        return self._beh_dict

    def getTimer(self):
        return self._timer

    def followDrive(self):
        """Fires the plan once (one step of its drive collection). Returns 1
        if a drive fired, and 0 if the goal holds or no drive was ready.
        """
        self._firing = None
        result = self._drive.fire()
        self._timer.loopEnd()
        return result.continueExecution()

    def fireElement(self, element):
        """Fires an element of the plan. While it fires, its name is the
        firing element; if it raises, the name stays, so that the error can
        be told with it.
        """
        outer = self._firing
        self._firing = element.getName()
        result = element.fire()
        self._firing = outer
        return result

    def getFiringElement(self):
        """The name of the element that was firing when the last step raised
        an error (None after a step without error).
        """
        return self._firing
