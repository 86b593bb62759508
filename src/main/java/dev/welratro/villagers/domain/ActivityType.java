package dev.welratro.villagers.domain;

/** What a villager does at its destination; the names are stored. */
public enum ActivityType {
    WANDER("Wander"), STAY("Stay"), LOOK_AROUND("Look around"), PATROL("Repeat waypoints");

    private final String label;

    ActivityType(String label) { this.label = label; }

    public String label() { return label; }
}
