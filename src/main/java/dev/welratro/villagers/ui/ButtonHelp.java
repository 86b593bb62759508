/*
 * Maps an editor button's exact label text to a one-sentence description for players, returning
 * null when the label has no entry. Several labels can share one description, either by being
 * listed in the same case or by separate cases that return the same text.
 */
package dev.welratro.villagers.ui;

/** Short player-facing descriptions for editor buttons. */
final class ButtonHelp {
    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * lookup.
     */
    private ButtonHelp() {
    }

    /**
     * Returns the help text for a label, or null when none exists, so callers must handle null. A
     * null label throws NullPointerException, because a switch on a String dereferences it.
     */
    static String forLabel(String label) {
        // A String switch matches with equals, so case and punctuation must match exactly. "Expand
        // old boundary..." needs its three dots, and "1×1" needs the multiplication sign; "save"
        // in lowercase falls through to default.
        return switch (label) {
            case "+ Create a place", "My places" ->
                    "Draw where this villager may spend time. A roof is not needed.";
            case "Daily schedule" ->
                    "Choose when to visit places or repeat a walking round.";
            case "Walking rules" ->
                    "Use the server's shared floor palette, or create an exception for this villager.";
            case "Use shared palette" ->
                    "Use the shared server floor materials. Existing place exceptions remain until removed.";
            case "Edit shared palette" ->
                    "Administrator: changes apply to all villagers using the shared palette.";
            case "One block (1×1)", "+ One block (1×1)" ->
                    "Right-click one floor block to create a standing place.";
            case "Rectangle: 2 corner blocks" ->
                    "Click two opposite floor blocks. Both entire blocks and the room between them are included.";
            case "Expand old boundary..." ->
                    "Repair an old outline that is too small. Review the expansion before applying it.";
            case "+ Add waypoints" ->
                    "Click floor positions in the order the villager must visit them. Sneak + right-click opens the list.";
            case "Select blocks in the world" ->
                    "Click block types to add them. The selected rule applies to each clicked type.";
            case "Route floor blocks" ->
                    "Choose floor materials for travel between locations. Safe floors inside the destination remain allowed.";
            case "Show live route", "Show route in world" ->
                    "Show the actual route while the villager moves. Updates automatically; yellow marks an incomplete route.";
            case "Hide live route" ->
                    "Hide the route line without changing the villager's movement.";
            case "Status & diagnostics" ->
                    "Show the current activity, next appointment and route failure or retry information.";
            case "Save", "Save properties", "Save bedtime" ->
                    "Apply these changes to this villager and save them in the world.";
            case "Rename" ->
                    "Change the Minecraft name. Saves automatically; Name Tags use the same name.";
            case "Close" ->
                    "Close the editor and let the villager continue its schedule.";
            case "Done" ->
                    "Finish drawing. Valid shapes have already been saved.";
            // "Back" returns the same text as "Back to schedule" and "Back to place" further down,
            // even though it sits in its own case.
            case "Back" ->
                    "Return. Valid changes are saved automatically.";
            case "Cancel" ->
                    "Cancel this action.";
            case "Back to schedule", "Back to place" ->
                    "Return. Valid changes are saved automatically.";
            case "Reset to vanilla" ->
                    "Review and confirm removal of this villager's mod settings. Its trades are kept.";
            // Any unlisted label yields null; for example, forLabel("Delete") returns null.
            default -> null;
        };
    }
}
