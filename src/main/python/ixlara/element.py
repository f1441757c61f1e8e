"""Base classes of the plan's elements, and the result of firing one.
"""

from java.util.logging import Logger


class Element:
    """An element of an agent's plan, with its own log domain.

    The log domain names a logger below the agent's name, e.g.
    "[AgentName].Action.[action_name]".
    """

    def __init__(self, agent, log_domain):
        self._agent = agent
        self._name = log_domain
        self._logger = Logger.getLogger("%s.%s" % (agent.getName(), log_domain))

    def getName(self):
        """Returns the element's name."""
        return self._name

    def debug(self, message):
        """Logs a message about this element at level FINE."""
        self._logger.fine("%s: %s" % (self._name, message))


class CopiableElement(Element):
    """An element that a drive or competence fires through a copy of it.

    An element with a state (how far it got) returns a fresh copy, so that
    every place that starts it gets its own state; an element without a
    state returns itself.
    """

    def copy(self):
        return self


class PlanElement(CopiableElement):
    """An element that the plan names and that fires for more than one step
    (action pattern, competence): fire() returns a FireResult.
    """
    pass


class ElementCollection(Element):
    """Elements of equal priority. fire() fires the first of them that is
    ready, starting after the one it fired last, so that ready elements
    take turns.
    """

    def __init__(self, agent, log_domain, elements):
        Element.__init__(self, agent, log_domain)
        self._elements = elements
        self._next = 0

    def getElements(self):
        return self._elements

    def fire(self):
        """Returns the fired element's result, or None if none is ready."""
        count = len(self._elements)
        for i in range(count):
            index = (self._next + i) % count
            element = self._elements[index]
            if element.isReady():
                self._next = (index + 1) % count
                return self._agent.fireElement(element)
        return None


class FireResult:
    """What firing a plan element gave.

    continueExecution() is 1 if the element succeeded (or goes on), 0 if it
    failed; nextElement() is the element to fire on the next step in place
    of the drive's own target (an action pattern or competence that is not
    done yet), or None to start again from the drive's target.
    """

    def __init__(self, continue_execution, next_element):
        self._continue = continue_execution
        self._next = next_element

    def continueExecution(self):
        return self._continue

    def nextElement(self):
        return self._next
