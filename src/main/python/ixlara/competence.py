"""Competences.
"""

from element import Element, PlanElement, ElementCollection, FireResult


class Competence(PlanElement):
    """Elements in priority order that work towards a goal.

    Each step: if the goal holds, the competence is done; otherwise the
    highest-priority ready element fires. If no element is ready, the
    competence fails. Done or failed, its elements' retry counts start
    again.
    """

    def __init__(self, agent, competence_name, goal, priority_elements):
        PlanElement.__init__(self, agent, "Competence.%s" % competence_name)
        self._name = competence_name
        self._goal = goal
        self._elements = priority_elements

    def fire(self):
        self.debug("Firing")
        if self._goal is not None and self._agent.fireElement(self._goal):
            self.debug("Goal reached")
            self._reset()
            return FireResult(1, None)
        for priority_element in self._elements:
            result = priority_element.fire()
            if result is not None:
                if result.nextElement() is not None:
                    return result
                return FireResult(1, self)
        self.debug("Failed")
        self._reset()
        return FireResult(0, None)

    def copy(self):
        """Returns itself: the retry counts belong to the competence."""
        return self

    def _reset(self):
        for priority_element in self._elements:
            for element in priority_element.getElements():
                element.reset()


class CompetencePriorityElement(ElementCollection):
    """Competence elements of equal priority."""

    def __init__(self, agent, competence_name, elements):
        ElementCollection.__init__(self, agent,
            "CompetencePriorityElement.%s" % competence_name, elements)


class CompetenceElement(Element):
    """An element of a competence: it is ready when its trigger holds and it
    has fired fewer times than its retries (if given) since the competence
    was last done or failed; then it fires its action, action pattern or
    competence.
    """

    def __init__(self, agent, element_name, trigger, element, retries=None):
        Element.__init__(self, agent, "CompetenceElement.%s" % element_name)
        self._name = element_name
        self._trigger = trigger
        self._element = element
        self._retries = retries
        self._fired = 0

    def isReady(self):
        if self._retries is not None and self._fired >= self._retries:
            return 0
        return self._agent.fireElement(self._trigger)

    def fire(self):
        self.debug("Firing")
        self._fired = self._fired + 1
        result = self._agent.fireElement(self._element.copy())
        if isinstance(result, FireResult):
            return result
        return FireResult(result, None)

    def reset(self):
        self._fired = 0
