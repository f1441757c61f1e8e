"""The drive collection: the root of a plan.
"""

from element import Element, ElementCollection, FireResult


class DriveCollection(Element):
    """Drives in priority order. Each step: if the goal holds, nothing
    fires; otherwise the highest-priority ready drive fires one step.
    """

    def __init__(self, agent, collection_name, goal, priority_elements):
        Element.__init__(self, agent, "DriveCollection.%s" % collection_name)
        self._name = collection_name
        self._goal = goal
        self._elements = priority_elements

    def fire(self):
        """Returns a FireResult that continues (1) if a drive fired."""
        self.debug("Firing")
        if self._goal is not None and self._agent.fireElement(self._goal):
            self.debug("Goal reached")
            return FireResult(0, None)
        for priority_element in self._elements:
            if priority_element.fire() is not None:
                return FireResult(1, None)
        self.debug("No drive ready")
        return FireResult(0, None)


class DrivePriorityElement(ElementCollection):
    """Drives of equal priority."""

    def __init__(self, agent, collection_name, elements):
        ElementCollection.__init__(self, agent,
            "DrivePriorityElement.%s" % collection_name, elements)


class DriveElement(Element):
    """A drive: it is ready when its trigger holds and, if it has a
    frequency, when at least 1/frequency seconds of the agent's timer have
    passed since it last fired. It fires its target (action, action
    pattern or competence), or, while an action pattern or competence it
    started is not done, that one.
    """

    def __init__(self, agent, drive_name, trigger, element, frequency=None):
        Element.__init__(self, agent, "DriveElement.%s" % drive_name)
        self._name = drive_name
        self._trigger = trigger
        self._root = element
        self._element = element.copy()
        self._interval = None
        if frequency is not None:
            self._interval = 1.0 / frequency
        self._last_fired = None

    def isReady(self):
        if self._interval is not None and self._last_fired is not None \
                and self._agent.getTimer().time() - self._last_fired < self._interval:
            return 0
        return self._agent.fireElement(self._trigger)

    def fire(self):
        self.debug("Firing")
        self._last_fired = self._agent.getTimer().time()
        result = self._agent.fireElement(self._element)
        if isinstance(result, FireResult) and result.nextElement() is not None:
            self._element = result.nextElement()
        else:
            self._element = self._root.copy()
        return result
