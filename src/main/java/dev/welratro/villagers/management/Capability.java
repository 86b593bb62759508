/*
 * Lists the capabilities a player can be granted, each with a readable label.
 */
package dev.welratro.villagers.management;

public enum Capability {
    VIEW_DASHBOARD("View dashboard"),
    MANAGE_OWN_VILLAGERS("Manage owned villagers"),
    MANAGE_ALL_VILLAGERS("Manage all villagers"),
    MANAGE_SHARED_LIBRARY("Manage shared library"),
    MANAGE_GROUPS("Manage groups and templates"),
    MANAGE_GLOBAL_SETTINGS("Change global settings"),
    MANAGE_ACCESS("Manage permissions");

    /**
     * The label is display text; checks compare the enum constants, not this string.
     */
    public final String label;
    Capability(String label) { this.label = label; }
}
