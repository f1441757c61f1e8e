"""The agent's dictionary of actions and senses over all its behaviours.
"""


class BehaviourDict:
    """Finds, by name, the method of an action or a sense and the behaviour
    that has it. An unknown name raises a NameError naming it.
    """

    def __init__(self):
        self._actions = {}
        self._senses = {}

    def registerBehaviour(self, behaviour):
        for name, method in behaviour.getActions().items():
            self._actions[name] = (method, behaviour)
        for name, method in behaviour.getSenses().items():
            self._senses[name] = (method, behaviour)

    def hasAction(self, name):
        return self._actions.has_key(name)

    def hasSense(self, name):
        return self._senses.has_key(name)

    def getAction(self, name):
        return self._find(self._actions, "action", name)[0]

    def getActionBehaviour(self, name):
        return self._find(self._actions, "action", name)[1]

    def getSense(self, name):
        return self._find(self._senses, "sense", name)[0]

    def getSenseBehaviour(self, name):
        return self._find(self._senses, "sense", name)[1]

    def _find(self, entries, kind, name):
        if not entries.has_key(name):
            raise NameError("unknown %s '%s'" % (kind, name))
        return entries[name]
