"""Timers: the time that the drives' frequencies are measured in.
"""

from java.lang import System


class TimerBase:
    """The time in seconds since the timer was reset."""

    def __init__(self):
        self.reset()

    def reset(self):
        self._start = self._now()

    def time(self):
        return self._now() - self._start

    def loopEnd(self):
        """Called by the agent at the end of each step of its plan."""
        pass

    def _now(self):
        raise NotImplementedError("TimerBase has no clock")


class SteppedTimer(TimerBase):
    """Time that advances by a fixed step length at the end of each step of
    the plan, however long the step took.
    """

    def __init__(self, step_length=1.0):
        self._step_length = step_length
        self._steps = 0
        TimerBase.__init__(self)

    def loopEnd(self):
        self._steps = self._steps + 1

    def _now(self):
        return self._steps * self._step_length


class RealTimeTimer(TimerBase):
    """The wall-clock time."""

    def _now(self):
        return System.currentTimeMillis() / 1000.0
