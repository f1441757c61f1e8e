"""Reads a plan file (.lap) and builds the plan from it.

A plan file is one parenthesised list of definitions; ';' starts a comment
that runs to the end of the line:

  (AP name (a1 a2 ...))
      an action pattern of actions (or senses);
  (C name (goal (senses)) (elements ((el ...)) ((el ...)) ...))
      a competence: groups of elements in priority order, highest first;
      el = (name (trigger (senses)) target [retries]);
  (DC name (goal (senses)) (drives ((de ...)) ((de ...)) ...))
      the drive collection (exactly one): groups of drives in priority
      order; de = (name (trigger (senses)) target [(hz N)]);

where senses is a list of (s) or (s value predicate), predicate one of
< > = != <= >=, and a target names an action, an action pattern or a
competence. An empty goal is no goal; an empty trigger always holds.
"""

from action import Action
from sense import Sense, Trigger
from action_pattern import ActionPattern
from competence import Competence, CompetencePriorityElement, CompetenceElement
from drive import DriveCollection, DrivePriorityElement, DriveElement


class PlanBuilder:
    """Builds the drive collection of an agent from a plan file. A name that
    is no sense or action of the agent's behaviours raises a NameError
    naming it; a malformed plan raises a ValueError.
    """

    def build(self, agent, plan_file):
        f = open(plan_file, "r")
        text = f.read()
        f.close()
        self._agent = agent
        self._beh_dict = agent.getBehaviourDict()
        self._patterns = {}
        self._competences = {}
        competences = []
        drives = []
        for definition in _parse(text):
            kind = _word(definition, 0, "definition")
            name = _word(definition, 1, kind)
            if kind == "AP":
                self._patterns[name] = self._pattern(name, definition)
            elif kind == "C":
                goal = self._goal(_senses(definition, 2, "goal", name))
                elements = []
                self._competences[name] = Competence(agent, name, goal, elements)
                competences.append((name, elements, definition))
            elif kind == "DC":
                drives.append((name, definition))
            else:
                raise ValueError("unknown definition '%s'" % kind)
        if len(drives) != 1:
            raise ValueError("a plan needs exactly one drive collection (DC), not %d" % len(drives))
        for name, elements, definition in competences:
            elements.extend(self._competenceElements(name, definition))
        name, definition = drives[0]
        goal = self._goal(_senses(definition, 2, "goal", name))
        groups = []
        for group in _clause(definition, 3, "drives", name):
            groups.append(DrivePriorityElement(agent, name, self._drives(group)))
        return DriveCollection(agent, name, goal, groups)

    def _pattern(self, name, definition):
        if len(definition) != 3 or not _isList(definition[2]) or not definition[2]:
            raise ValueError("action pattern '%s' needs a list of actions" % name)
        elements = []
        for element in definition[2]:
            if _isList(element):
                elements.append(self._sense(element))
            elif self._beh_dict.hasAction(element):
                elements.append(Action(self._agent, element))
            elif self._beh_dict.hasSense(element):
                elements.append(Sense(self._agent, element))
            else:
                raise NameError("unknown action or sense '%s' in action pattern '%s'" % (element, name))
        return ActionPattern(self._agent, name, elements)

    def _competenceElements(self, name, definition):
        groups = []
        for group in _clause(definition, 3, "elements", name):
            elements = []
            for element in _groupItems(group, name):
                element_name = _word(element, 0, "competence element")
                trigger = self._trigger(_senses(element, 1, "trigger", element_name))
                target = self._target(_word(element, 2, element_name))
                retries = None
                if len(element) > 3:
                    retries = _number(_word(element, 3, element_name), element_name)
                if len(element) > 4:
                    raise ValueError("too much in competence element '%s'" % element_name)
                elements.append(CompetenceElement(self._agent, element_name, trigger, target, retries))
            groups.append(CompetencePriorityElement(self._agent, name, elements))
        return groups

    def _drives(self, group):
        drives = []
        for drive in _groupItems(group, "drives"):
            drive_name = _word(drive, 0, "drive element")
            trigger = self._trigger(_senses(drive, 1, "trigger", drive_name))
            target = self._target(_word(drive, 2, drive_name))
            frequency = None
            if len(drive) > 3:
                frequency = _number(_word(_clause(drive, 3, "hz", drive_name), 0, drive_name), drive_name)
            if len(drive) > 4:
                raise ValueError("too much in drive element '%s'" % drive_name)
            drives.append(DriveElement(self._agent, drive_name, trigger, target, frequency))
        return drives

    def _target(self, name):
        if self._patterns.has_key(name):
            return self._patterns[name]
        if self._competences.has_key(name):
            return self._competences[name]
        if not self._beh_dict.hasAction(name):
            raise NameError("unknown action, action pattern or competence '%s'" % name)
        return Action(self._agent, name)

    def _goal(self, senses):
        if not senses:
            return None
        return self._trigger(senses)

    def _trigger(self, senses):
        if not _isList(senses):
            raise ValueError("expected a list of senses, found '%s'" % senses)
        result = []
        for sense in senses:
            result.append(self._sense(sense))
        return Trigger(self._agent, result)

    def _sense(self, sense):
        if not _isList(sense) or len(sense) not in (1, 3):
            raise ValueError("a sense is (name) or (name value predicate), not %s" % _show(sense))
        name = _word(sense, 0, "sense")
        if len(sense) == 1:
            return Sense(self._agent, name)
        return Sense(self._agent, name, _value(_word(sense, 1, name)), _word(sense, 2, name))


def _parse(text):
    """Returns the definitions of a plan text: nested lists of words."""
    stack = [[]]
    for line in text.split("\n"):
        comment = line.find(";")
        if comment >= 0:
            line = line[:comment]
        for token in line.replace("(", " ( ").replace(")", " ) ").split():
            if token == "(":
                stack.append([])
            elif token == ")":
                if len(stack) == 1:
                    raise ValueError("unbalanced ')'")
                closed = stack.pop()
                stack[-1].append(closed)
            else:
                stack[-1].append(token)
    if len(stack) > 1:
        raise ValueError("missing ')'")
    if len(stack[0]) != 1 or not _isList(stack[0][0]):
        raise ValueError("a plan is one parenthesised list of definitions")
    return stack[0][0]

def _isList(item):
    return type(item) == type([])

def _show(item):
    if _isList(item):
        words = []
        for i in item:
            words.append(_show(i))
        return "(%s)" % " ".join(words)
    return item

def _word(items, index, where):
    if not _isList(items) or len(items) <= index or _isList(items[index]):
        raise ValueError("expected a name at position %d of %s in '%s'" % (index + 1, _show(items), where))
    return items[index]

def _clause(items, index, keyword, where):
    """Returns what follows the keyword in the clause (keyword ...) at
    items[index].
    """
    if len(items) <= index or not _isList(items[index]) or not items[index] \
            or items[index][0] != keyword:
        raise ValueError("expected (%s ...) in '%s'" % (keyword, where))
    return items[index][1:]

def _senses(items, index, keyword, where):
    """Returns the list of senses in (goal (senses)) or (trigger (senses))."""
    rest = _clause(items, index, keyword, where)
    if len(rest) != 1 or not _isList(rest[0]):
        raise ValueError("expected (%s ((sense) ...)) in '%s'" % (keyword, where))
    return rest[0]

def _groupItems(group, where):
    if not _isList(group) or not group:
        raise ValueError("expected a group of elements in '%s', not %s" % (where, _show(group)))
    for item in group:
        if not _isList(item):
            raise ValueError("expected an element in '%s', not %s" % (where, item))
    return group

def _number(word, where):
    try:
        return _value(word) + 0
    except TypeError:
        raise ValueError("expected a number in '%s', not '%s'" % (where, word))

def _value(word):
    """A plan value: an int, a float, or else the word itself."""
    try:
        return int(word)
    except ValueError:
        pass
    try:
        return float(word)
    except ValueError:
        return word
