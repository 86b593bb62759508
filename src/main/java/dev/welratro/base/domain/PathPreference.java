package dev.welratro.base.domain;

/** What a floor block means for a route; the names are stored. */
public enum PathPreference {
    PREFERRED("Preferred"), ALLOWED("Allowed"), AVOID("Avoid"), FORBIDDEN("Not allowed");

    private final String label;

    PathPreference(String label) { this.label = label; }

    public String label() { return label; }
}
