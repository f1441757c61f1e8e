"""A behaviour: the object whose methods are the plan's senses and actions.
"""


class Behaviour:
    """Wraps a Java behaviour: its public methods without arguments named
    action_[name] are the actions [name], those named sense_[name] the
    senses [name].
    """

    def __init__(self, name, behaviour):
        self._name = name
        self._behaviour = behaviour

    def getName(self):
        return self._name

    def getActions(self):
        """Returns a dictionary: action name -> the method to call."""
        return self._methods("action_")

    def getSenses(self):
        """Returns a dictionary: sense name -> the method to call."""
        return self._methods("sense_")

    def _methods(self, prefix):
        methods = {}
        for method in self._behaviour.getClass().getMethods():
            name = method.getName()
            if name.startswith(prefix) and len(method.getParameterTypes()) == 0:
                methods[name[len(prefix):]] = getattr(self._behaviour, name)
        return methods
