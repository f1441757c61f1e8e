"""Action patterns.
"""

from element import PlanElement, FireResult


class ActionPattern(PlanElement):
    """Actions (or senses) fired in order, one per step.

    An element that fails (returns 0) ends the pattern as failed.
    """

    def __init__(self, agent, pattern_name, elements):
        PlanElement.__init__(self, agent, "ActionPattern.%s" % pattern_name)
        self._name = pattern_name
        self._elements = elements
        self._step = 0

    def fire(self):
        """Fires the next element. Returns a FireResult that continues with
        this pattern while elements are left, and one with no next element
        when the pattern has failed (0) or is done (1).
        """
        self.debug("Firing")
        element = self._elements[self._step]
        if not self._agent.fireElement(element):
            self._step = 0
            return FireResult(0, None)
        self._step = self._step + 1
        if self._step < len(self._elements):
            return FireResult(1, self)
        self._step = 0
        return FireResult(1, None)

    def copy(self):
        """Returns a new pattern with the same elements, at its first one."""
        return ActionPattern(self._agent, self._name, self._elements)
