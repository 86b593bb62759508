/*
 * Route states of a managed villager, each carrying the user-facing label that StatusFormatter
 * prints on the Route line and that details checks against AVAILABLE.
 */
package dev.welratro.villagers.server;

public enum RouteState {
    IDLE("Not needed"), FLEEING("Fleeing immediate danger"), RECOVERING("Recovering after danger"),
    RECOVERING_TO_ALLOWED_SURFACE("Returning to allowed floor"), EMERGENCY_CROSSING("Emergency crossing"),
    SEARCHING("Searching"), SEARCH_LIMIT("Search limit reached"), AVAILABLE("Available"), BLOCKED("Blocked"),
    UNLOADED("Waiting for loaded terrain"), OTHER_DIMENSION("Destination is in another dimension"),
    BUDGET("Queued for pathfinding"), SETTLING("Waiting for a safe standing position");
    private final String label;
    RouteState(String label) { this.label = label; }
    public String label() { return label; }
}
