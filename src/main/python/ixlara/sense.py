"""Senses and triggers.
"""

from element import Element


def _less(result, value):
    return result < value

def _greater(result, value):
    return result > value

def _equal(result, value):
    return result == value

def _not_equal(result, value):
    return result != value

def _less_equal(result, value):
    return result <= value

def _greater_equal(result, value):
    return result >= value

_PREDICATES = {"<": _less, ">": _greater, "=": _equal, "!=": _not_equal,
               "<=": _less_equal, ">=": _greater_equal}


class Sense(Element):
    """A sense as a thin wrapper around a behaviour's sense method.

    Without a value it holds when the method's result is true; with a value
    and a predicate (one of < > = != <= >=) it holds when
    "result predicate value" is true, e.g. health_level 50 < holds when
    sense_health_level() returns less than 50.
    """

    def __init__(self, agent, sense_name, value=None, predicate=None):
        Element.__init__(self, agent, "Sense.%s" % sense_name)
        beh_dict = agent.getBehaviourDict()
        self._sense = beh_dict.getSense(sense_name)
        behaviour = beh_dict.getSenseBehaviour(sense_name)
        self._name = "%s.%s" % (behaviour.getName(), sense_name)
        self._value = value
        self._compare = None
        if predicate is not None:
            if not _PREDICATES.has_key(predicate):
                raise ValueError("unknown predicate '%s' of sense '%s'" % (predicate, sense_name))
            self._compare = _PREDICATES[predicate]
        self.debug("Created")

    def fire(self):
        """Returns 1 if the sense holds, and 0 otherwise."""
        self.debug("Firing")
        result = self._sense()
        if self._compare is not None:
            result = self._compare(result, self._value)
        if result:
            return 1
        return 0


class Trigger(Element):
    """Senses that all have to hold."""

    def __init__(self, agent, senses):
        Element.__init__(self, agent, "Trigger")
        self._senses = senses

    def fire(self):
        """Returns 1 if all senses hold (checked in order until one does
        not), and 0 otherwise.
        """
        for sense in self._senses:
            if not self._agent.fireElement(sense):
                return 0
        return 1
