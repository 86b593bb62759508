/*
 * Exercises the compass editor through scripted host sessions: claiming a villager, drawing places
 * by clicking floor blocks, editing points, floors, names and bedtime, waypoints and floor rules.
 * The script prefixes build on each other (CLAIM, then DRAWN, then YARD), so a test can start from
 * a known dialog. run is overridden to give every call its own world folder, so two runs in one
 * test never share saved data; persistence is checked instead with the restart line inside a
 * single script. Assertions mostly use has and after to search only the output that follows a
 * given echoed line.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Compass picks, drawing places and the villager editor's place and walking-rule menus, run through the example host. */
class PlaceEditingJobsTest extends ExampleHostRuns {
    /** Spawns and claims villager #1, skips the guided setup; ends on its overview. */
    private static final String CLAIM = "villager 3 -60 3\nhold compass\nuse villager 1\nclick 1\nclick 6\n";
    /** CLAIM, then the rectangle place Yard over blocks 0..6 drawn; ends on its drawing menu. */
    private static final String DRAWN = CLAIM + "click 3\nclick 1\nset name Yard\nset tool RECTANGLE\nclick 1\n"
            + "use block 0 -61 0\nuse block 6 -61 6\n";
    /** DRAWN, then Done; ends on the overview. */
    private static final String YARD = DRAWN + "click 7\nclick 1\n";

    /**
     * Per-instance counter for world folder names; JUnit's default per-method lifecycle gives each
     * test a new instance, so numbering restarts at world1.
     */
    private int worlds;

    /** Each run starts a new world. */
    @Override
    String run(String lines, String... flags) {
        // The prefix increment makes the first call use world1 and the next world2, and so on.
        return run(dir.resolve("world" + ++worlds), lines, flags);
    }

    /**
     * Checks that holding the compass decides between trading and the editor, and how the claim
     * depends on the self-claim setting.
     */
    @Test
    void compassOnVillagerOpensEditorAndClaims() {
        String out = run("villager 3 -60 3\nhold compass off\nuse villager 1\nhold compass\nuse villager 1\nclick 1");
        // after matches "> hold compass off\n" exactly, and the trailing newline keeps it apart
        // from the later plain "hold compass" line.
        has(after(out, "hold compass off"), "Trading with ");
        assertFalse(after(out, "hold compass").contains("Trading"));
        // With the compass held, the same villager opens the editor and, after Manage, the welcome
        // dialog instead of trading.
        has(after(out, "hold compass"), "=== Dialog: More Life: Villagers\n  This villager uses vanilla behaviour. It waits while you edit"
                + " and continues when you close the menu.\n  [1] Manage villager", "=== Dialog: Welcome to More Life");
        // A player who may not claim sees Status; self-claim turned off after the menu opened refuses the claim.
        out = run("villager 3 -60 3\nplayer Bob\nhold compass\nuse villager 1\nplayer Player\n/villagerlife selfclaim true\n"
                + "player Bob\nuse villager 1\nplayer Player\n/villagerlife selfclaim false\nplayer Bob\nclick 1");
        // after picks the last "use villager 1", which is Bob's click after self-claim was turned
        // on, so Manage is offered.
        has(after(out, "use villager 1"), "[1] Manage villager");
        // Status comes from Bob's first click; the refusal comes from his final click 1, made
        // after self-claim was switched off.
        has(out, "  [1] Status\n", "[Bob] [chat] More Life: Villagers: Self-claim is disabled.");
    }

    /**
     * The guided setup's three clicks lead to drawing Home by two corners, after which the place
     * menu must appear.
     */
    @Test
    void guidedHomeRectangleOpensTheMenuAfterTheSecondCorner() {
        String out = run("villager 3 -60 3\nhold compass\nuse villager 1\nclick 1\nclick 1\nclick 1\nuse block 1 -61 1\n"
                + "use block 5 -61 5\nclick 7\nclick 1\nclick 1\nclick 1");
        // After the first corner, the action bar asks for the opposite one.
        has(after(out, "use block 1 -61 1"), "[action bar] Click the opposite corner FLOOR BLOCK");
        // The corners (1,1) and (5,5) give a rectangle with 4 boundary points; the floor Y is -60,
        // one above the clicked blocks at -61.
        has(after(out, "use block 5 -61 5"), "=== Dialog: Home\n  4 boundary points · Floor Y -60\n  Saved automatically.\n",
                "[7] Done", "'Home' has been saved.", "[1] Home\n  [2] + Draw Home", "[1] 1 · Set a home · Done");
    }

    /**
     * Draws Garden point by point, fails with two points, adds, moves and deletes points, changes
     * the floor range and the name, then checks the name after a restart.
     */
    @Test
    void freeShapeWithPointEditsFloorsAndName() {
        // The tick 3 lines separate air clicks from the preceding block clicks, and the empty set
        // name is expected to be rejected before Patio.
        String out = run(CLAIM + """
                click 3
                click 1
                set name Garden
                click 1
                use block 0 -61 0
                use block 6 -61 0
                tick 3
                use air
                click 7
                click 1
                click 2
                use block 6 -61 5
                click 2
                use block 7 -61 3
                use villager 1
                click 1
                click 2
                use block 0 -61 0
                click 1
                use block -1 -61 -1
                tick 3
                use air
                click 4
                set lowest -59
                set highest -58
                click 1
                use block 0 -60 0 north
                click 1
                use block 2 -61 2
                click 4
                click 5
                set name
                set name Patio
                click 1
                click 7
                restart
                hold compass
                use villager 1
                click 3""");
        // The fragments follow the script: two points are incomplete, point edits, the highest
        // floor below the lowest, a side-face click, a floor range of -60 to -58, a blank name,
        // and then Patio.
        has(out, "2 boundary points · Floor Y -60\n  Drawing incomplete: Click at least three boundary points. The last valid area is kept.",
                "=== Dialog: Not saved yet\n  Your drawing is kept while you fix this.\n  Click at least three boundary points.",
                "=== Dialog: Point 2", "Click the new point after point 3",
                "Use: Success[kind=success]\n=== Dialog: Garden\n  3 boundary points · Floor Y -60\n  Saved automatically.",
                "=== Dialog: Point 1", "[action bar] Click near the boundary point you want to edit",
                "Not saved: The highest floor must not be below the lowest floor.", "  Click the top of the floor block.\n",
                "Floors Y -60 to -58. Changes save automatically.", "[action bar] Not saved: Give this place a name.",
                "'Patio' has been saved.\n  3 boundary points · Floors Y -60 to -58");
        // After the restart, the renamed place is listed as entry 3.
        has(after(out, "restart"), "[3] Patio\n");
    }

    /**
     * Raises the highest floor and then sets it back to the drawn value; the reverted value must
     * still be saved.
     */
    @Test
    void floorTypedBackToItsFormerValueIsSaved() {
        // DRAWN ends on the drawing menu of the rectangle Yard, at floor -60.
        String out = run(DRAWN + "click 4\nset highest -58\nset highest -60\nclick 4");
        // Back at a single floor, the place shows 4 boundary points at Floor Y -60.
        has(after(out, "set highest -60"), "4 boundary points · Floor Y -60\n");
    }

    /**
     * Builds the single-block place "One block" with a waypoint round, checks the reach, face and
     * standing checks, reorders and removes points, and counts the waypoints after a restart.
     */
    @Test
    void waypointsAddMoveReorderRemoveAndCompassInAir() {
        String out = run(CLAIM + """
                click 3
                click 2
                use block 2 -61 2
                sneak on
                use block 2 -61 2
                sneak off
                click 8
                click 3
                click 3
                click 3
                click 1
                use block 1 -61 1
                use block 5 -61 1
                use block 5 -61 5
                use block 20 -61 20
                use block 2 -61 2 north
                block stone 2 -60 2
                block stone 2 -59 2
                use block 2 -61 2
                use air
                tick 3
                use air
                click 2
                click 2
                click 4
                click 3
                click 3
                click 1
                use block 4 -61 4
                restart
                hold compass
                use villager 1
                click 3
                click 3""");
        // The rejections come from the far block (20,20), the side-face click ("north"), and the
        // floor topped by two stone blocks.
        has(out, "[action bar] Click one floor block · Sneak + click: menu", "=== Dialog: One block\n  4 boundary points · Floor Y -60",
                "Staying in One block.", "Click floors in order. Shift + right-click opens the waypoint list.",
                "Point 1 · X 1 Y -60 Z 1 added.", "Point 3 · X 5 Y -60 Z 5 added.", "More Life: Villagers: Click within reach.",
                "Click the top of a floor block or stair.", "The villager cannot stand here. Choose a clear floor position.");
        // The air click in the same tick as the block click is ignored; later it reopens the list.
        String air = out.substring(out.indexOf("> use air"), out.indexOf("> tick 3"));
        assertFalse(air.contains("=== Dialog"), air);
        // The lists show points 1–3 in order, then the first two swapped, then the list after a
        // removal and a re-placed point at (4,4).
        has(after(out, "use air"), "=== Dialog: Waypoints: One block", "[2] Point 1 · X 1 Y -60 Z 1\n  [3] Point 2 · X 5 Y -60 Z 1\n"
                + "  [4] Point 3 · X 5 Y -60 Z 5", "[2] Point 1 · X 5 Y -60 Z 1\n  [3] Point 2 · X 1 Y -60 Z 1\n",
                "[2] Visit earlier\n  [3] Remove point", "[2] Point 1 · X 5 Y -60 Z 1\n  [3] Point 2 · X 4 Y -60 Z 4\n  [4] Back to place");
        // After the restart the round still lists 2 waypoints.
        has(after(out, "restart"), "[3] Waypoints / walking round (2)");
    }

    /**
     * Draws an unnamed rectangle and then names it Yard, renames it to Garden with bedtime and
     * arrival settings, then after a restart checks the defaults and deletes Garden.
     */
    @Test
    void placeSettingsBedtimeDefaultsAndDelete() {
        String out = run(CLAIM + """
                click 3
                click 1
                set name
                set tool RECTANGLE
                click 1
                use block 0 -61 0
                use block 6 -61 6
                click 5
                set name Yard
                click 1
                click 7
                click 1
                click 3
                click 3
                set name
                set name Garden
                set arrival Stay
                click 2
                set wakeAt 20:00
                set wakeAt 25:00
                set wakeAt 6:30
                restart
                hold compass
                use villager 1
                click 3
                click 3
                click 7
                click 4
                click 5
                click 1
                set fallback Garden
                set default Not set
                click 1
                click 3
                click 3
                click 6
                click 1""");
        // Invalid bedtimes: 20:00 to 20:00 is rejected as identical, and 25:00 as out of range;
        // 6:30 is accepted.
        has(out, "No locations yet. Add a location to choose where this villager may stay.",
                "Drawing incomplete: Give the location a name of 1 to 48 characters. The last valid area is kept.", "Staying in Yard.",
                "[action bar] Not saved: Give the location a name of 1 to 48 characters.", "=== Dialog: Bedtime in Garden",
                "[action bar] Not saved: Choose different sleep and wake times between 00:00 and 23:59.",
                "[action bar] Not saved: Enter the time as HH:MM between 00:00 and 23:59, not '25:00'.");
        // Only the output after the restart, so each fragment below was read back from saved data.
        String saved = after(out, "restart");
        // Bedtime shows 20:00–06:30 from the accepted entries; the default is cleared, and the
        // delete dialog counts 0 schedule entries.
        has(saved, "=== Dialog: Garden", "\"STAY\" options", "[2] Bedtime: 20:00–06:30", "No default location set.",
                "Deletes 'Garden' and the 0 schedule entries that refer to it. No world blocks will be removed.");
        // after finds the last click 1 of the script, which confirms the delete.
        has(after(saved, "click 1"), "No default location set.", "[3] Places");
        // Once deleted, Garden must not appear anywhere in the later output.
        assertFalse(after(saved, "click 1").contains("Garden"));
    }

    /**
     * Checks the More menu, the red boundary particles for Yard, and the stale-menu message when
     * two players edit the same villager.
     */
    @Test
    void overviewMoreRedBoundariesAndStaleEdit() {
        String out = run(YARD + """
                click 5
                click 6
                tick 10
                player Bob
                player Player
                use villager 1
                click 5
                click 7
                click 2
                click 1
                click 4
                click 3
                click 3
                player Bob
                hold compass
                use villager 1
                click 3
                click 3
                set name Patio
                player Player
                set name Garden""");
        // The overview of a claimed villager with Yard, followed by the More dialog and its
        // boundary toggle.
        has(out, "Staying in Yard.\n  [1] Refresh status\n  [2] Schedule\n  [3] Places\n  [4] Movement\n  [5] More",
                "=== Dialog: More settings\n  Choose what happens without a schedule, share editing access, or remove custom settings.",
                "[6] Show red boundaries");
        // Yard covers blocks 0..6, so the particles span the block edges from 0.0 to 7.0 on x and
        // z.
        has(after(out, "tick 10"), "[particles] dust ff3030 x132 at x 0.0..7.0 y -59.9..-58.0 z 0.0..7.0");
        // Bob renamed the place to Patio after Player's menu opened, so Player's later edit is
        // refused as stale.
        has(after(out, "set name Garden"),
                "[Player] [chat] More Life: Villagers: Settings have changed since you opened this menu. Select the villager again.");
    }

    /**
     * Adds Not allowed rules to the shared palette and to the villager's own rules, tries a far
     * block, sets and removes a per-place exception, and finally allows Grass Block.
     */
    @Test
    void walkingRulesPaletteAndFloorRules() {
        String out = run(YARD + """
                click 4
                click 3
                click 1
                click 2
                set brush Not allowed
                click 1
                block stone 2 -61 2
                use block 2 -61 2
                use block 1 -61 1
                use block 30 -61 30
                sneak on
                use block 1 -61 1
                sneak off
                click 2
                click 1
                click 3
                click 5
                click 3
                click 3
                click 4
                click 3
                click 8
                click 4
                click 4
                click 5
                click 1
                click 4
                click 1
                use block 1 -61 1
                sneak on
                use block 1 -61 1
                sneak off
                click 3
                click 3""");
        // The clicks on (2,2) after stone is placed there, and on (1,1), add Stone and Grass
        // Block; (30,30) is out of reach.
        has(out, "Using: Shared server palette\n  Places with custom rules: 0.", "=== Dialog: Shared server palette\n  Other safe floor blocks: Allowed\n  No block rules yet.",
                "=== Dialog: This villager's floor rules", "[chat] Added Stone: Not allowed.", "[chat] Added Grass Block: Not allowed.",
                "More Life: Villagers: Click within reach.", "  Stone: Not allowed\n  Grass Block: Not allowed\n",
                "=== Dialog: Remove block rule\n  Other floor block rules will be kept.", "Using: This villager's rules",
                "=== Dialog: Floor rules: Yard", "[5] Use villager's floor rules", "Places with custom rules: 1.",
                "=== Dialog: Remove place exceptions?");
        // Only output after the confirmation of the exception removal is searched, so 0 custom
        // places and Grass Block Allowed are the final state.
        has(out.substring(out.indexOf("=== Dialog: Remove place exceptions?")), "Places with custom rules: 0.",
                "[chat] Added Grass Block: Allowed.", "=== Dialog: Shared server palette\n  Other safe floor blocks: Allowed\n  Grass Block: Allowed");
    }
}
