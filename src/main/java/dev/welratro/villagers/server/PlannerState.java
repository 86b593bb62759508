package dev.welratro.villagers.server;

import java.util.UUID;

/** Remembers the last location the planner evaluated. */
public final class PlannerState {
    /**
     * Null means nothing has been evaluated yet. reset returns to that state.
     */
    public UUID lastLocation;
    public void reset() { lastLocation = null; }
}
