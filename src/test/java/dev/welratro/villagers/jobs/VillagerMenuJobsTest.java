/*
 * Drives the villager menus end to end: each test passes one newline-separated script of world,
 * player and click commands to run and checks the returned transcript. CLAIM, PLACES and DAY build
 * on one another, so a test can start from a claimed villager, from one with Home and Work places,
 * or from one that already has an 08:00 Work appointment. Most checks go through seen, which
 * accepts the expected texts only in the given order, so a line listed after a screen title must
 * be printed after that screen opened.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The villager editor's schedule, More menu, access, copy and guided-setup jobs, and the client schedule screen, through the host. */
class VillagerMenuJobsTest extends ExampleHostRuns {
    /** Claims villager 1 (at 3 -60 3); ends on the guided setup. */
    private static final String CLAIM = "villager 3 -60 3\nhold compass\nuse villager 1\nclick 1\n";
    /** CLAIM, then the guided setup draws Home (x1..4, z1..4) and Work (x8..10, z1..3) and binds both; ends on the guided setup. */
    private static final String PLACES = CLAIM + "click 1\nclick 1\nuse block 1 -61 1\nuse block 4 -61 4\nuse villager 1\nclick 7\nclick 1\n"
            + "click 1\nclick 1\nclick 2\nclick 2\nuse block 8 -61 1\nuse block 10 -61 3\nuse villager 1\nclick 7\nclick 1\nclick 2\nclick 2\n";
    /** PLACES, then the schedule gets 08:00 → Work next to the migrated 00:00 → Home; ends on the schedule screen. */
    private static final String DAY = PLACES + "click 3\nclick 1\nset target Work\nclick 1\n";

    /** Asserts that the parts appear in this order. */
    private static void seen(String out, String... parts) {
        // Each search starts where the previous match ended, so a text listed twice must appear
        // twice. For example, if "A" is found at index 10, then "B" is searched from index 11.
        int at = 0;
        for (String part : parts) {
            int i = out.indexOf(part, at);
            // The message carries the search start and the whole transcript so the missing text
            // can be found.
            assertTrue(i >= 0, "missing after " + at + ": " + part + "\n" + out);
            at = i + part.length();
        }
    }

    /**
     * The first save keeps the default 08:00 with no place and is refused for the place. Then
     * 25:00 fails the range check, abc fails the format check, and 00:00 collides with the
     * migrated Home entry before 08:00 saves. The second add opens on 17:00 and splits its target
     * by weather.
     */
    @Test
    void guidedSetupCreatesTheScheduleAndAppointmentsAreChecked() {
        String out = run(PLACES + "click 3\nclick 1\nclick 1\nset target Work\nset start 25:00\nclick 1\nset start abc\nclick 1\n"
                + "set start 00:00\nclick 1\nset start 08:00\nclick 1\nclick 1\nset target Home\nset weather dry\nset wet Work\nclick 1\n"
                + "click 3\nclick 5\nrestart\nhold compass\nuse villager 1");
        seen(out, "1 · Set a home · Done", "2 · Set another place, such as Work · Done", "> click 3", "=== Screen: Daily schedule",
                "00:00 - 00:00 next day  |  Home", "=== Dialog: Add appointment", "\"08:00\"", "Choose a place...",
                "Not saved: Choose an existing place.", "Not saved: Use a time from 00:00 to 23:59.",
                "Not saved: Enter a time such as 08:00 or 17:30.", "Not saved: Each appointment needs its own time.",
                "\"Appointment added\"", "00:00 - 08:00  |  Home", "08:00 - 00:00 next day  |  Work", "\"17:00\"",
                "17:00 - 00:00 next day  |  Dry: Home / Rain: Work", "=== Dialog: Welcome to More Life", "> restart", "> use villager 1",
                "Current status:", "Schedule: Personal schedule\n  00:00 → Personal · Home\n  08:00 → Personal · Work\n"
                        + "  17:00 → Personal · Home (1) / Personal · Work (1) / Personal · Work (1)");
        // Only the text after restart is searched, so the welcome dialog shown before restart must
        // not come back when the villager is selected again.
        assertFalse(out.substring(out.indexOf("> restart")).contains("Welcome to More Life"), out);
    }

    /**
     * Drags start at 100, 160. Dropped at 293, 70 the appointment moves to 17:00, dropped at 24,
     * 70 it hits a taken time, and dropped at 100, 200, off the clock, nothing changes. Clicking
     * the same point edits it: 99 is refused and 09:45 saves. After a Home entry is added and the
     * list scrolls, the Work entry is deleted, leaving only Home.
     */
    @Test
    void scheduleScreenDragsClicksScrollsAndDeletes() {
        String out = run(DAY + "drag 100 160 293 70\ndrag 100 160 24 70\nshow\ndrag 100 160 100 200\nshow\nclick 100 160\n"
                + "set start 99\nset start 09:45\nclick 3\nclick 1\nset target Home\nclick 1\nscroll 100 150 -1\nshow\nclick 100 160\n"
                + "click 2\nclick 1\nkey esc");
        seen(out, "> drag 100 160 293 70", "\"Saved - 17:00\"", "00:00 - 17:00  |  Home", "17:00 - 00:00 next day  |  Work",
                "\"That time is already used. Choose another time.\"", "\"Drop onto the clock above. Nothing changed.\"",
                "=== Dialog: Edit appointment", "\"17:00\"", "[action bar] Not saved: Enter a time such as 08:00 or 17:30.",
                "> click 3", "09:45 - 00:00 next day  |  Work", "> scroll", "[6] 08:00 - 09:45  |  Home", "[7] 09:45 - 00:00 next day  |  Work",
                "=== Dialog: Edit appointment", "\"09:45\"", "=== Dialog: Delete appointment?",
                "Only this appointment will be removed. Your places stay.", "00:00 - 08:00  |  Home", "08:00 - 00:00 next day  |  Home",
                "> key esc", "(screen closed)");
    }

    /**
     * The schedule refuses an appointment while no place exists, and status reports the empty
     * routine. An empty name is refused. Button 9 flips both the status and its own label on each
     * use. Reset to vanilla ends with the command listing no managed villagers.
     */
    @Test
    void emptyRoutineRenamePauseGuidedSetupAndReset() {
        String out = run(CLAIM + "click 6\nclick 2\nclick 1\nkey esc\ntick 30\nuse villager 1\nclick 5\nclick 2\nset name \n"
                + "set name Bob the Farmer\nclick 1\nclick 5\nclick 9\nclose\ntick 2\nuse villager 1\nclick 5\nclick 9\nclose\ntick 2\n"
                + "use villager 1\nclick 5\nclick 10\nclick 7\nclick 11\nclick 1\n/welratro villagers");
        seen(out, "No appointments yet", "Not saved: Create a place in My places first.", "> use villager 1",
                "Current status: Routine is empty: add an appointment.", "=== Dialog: Rename ",
                "[action bar] Not saved: A name needs 1 to 48 characters.", "=== Dialog: Bob the Farmer",
                "> use villager 1", "Current status: Custom behaviour paused", "[9] Resume custom behaviour", "> use villager 1",
                "Current status: Routine is empty: add an appointment.", "[9] Pause custom behaviour", "=== Dialog: Welcome to More Life",
                "=== Dialog: More settings",
                "=== Dialog: Reset to vanilla?", "[1] Clear settings", "This villager uses vanilla behaviour.", "Managed villagers: 0");
    }

    @Test
    void statusAndLiveRoute() {
        // From 07:59, the 45 ticks cross 08:00, so the live route shows travel to Work.
        String out = run(DAY + "click 3\nclick 5\nclick 5\nclick 3\nclick 2\ntime 07:59\ntick 45\nuse air\nclick 2\nclose\ntick 20\nuse air");
        // After Hide live route, the last compass use ends in Use: Pass instead of reopening the
        // Live route dialog.
        seen(out, "=== Dialog: Status: ", "No current route failure.",
                "The villager waits while this menu is open. Choose Show live route to watch it move in the world.", "[2] Show live route",
                "Live route enabled. Red: route. Green: route target. Yellow: incomplete route. Right-click compass: menu.", "> tick 45",
                "Live route: Travelling to Work · ", " · Right-click compass: menu", "> use air", "=== Dialog: Live route",
                "[2] Hide live route", "> click 2", "> use air", "Use: Pass");
        // The slice runs from the tick to the first compass use after it, the span in which the
        // live route is shown. It must contain both the red route dust and the green target dust
        // named in the legend.
        String live = out.substring(out.indexOf("> tick 45"), out.indexOf("> use air"));
        assertTrue(live.contains("[particles] dust ff3030") && live.contains("[particles] dust 30ff50"), live);
    }

    /**
     * Two players take turns through player. Player trusts Alex, and Alex adds an appointment
     * while Player's schedule screen is still open. Player's later drag is then refused as stale,
     * and 200 ticks bring no reply. After Alex's turn in the More menu, Player's next click there
     * is refused because settings changed. Ownership finally passes to Alex.
     */
    @Test
    void ownerTrustedTransferAndStaleEdits() {
        String out = run(DAY + "player Alex\nplayer Player\nclick 3\nclick 5\nclick 5\nclick 7\nclick 2\nclick 1\nclick 4\nclick 2\n"
                + "player Alex\nhold compass\nuse villager 1\nclick 2\nclick 1\nset target Home\nclick 1\nplayer Player\n"
                + "drag 100 160 293 70\ntick 200\nshow\nkey esc\nuse villager 1\nclick 5\nclick 7\nplayer Alex\nkey esc\nuse villager 1\n"
                + "click 5\nclick 2\nset name Alexs friend\nplayer Player\nclick 2\nuse villager 1\nclick 5\nclick 7\nset owner Alex\n"
                + "click 1\nclick 5\nclick 7");
        seen(out, "=== Dialog: Owner & access", "Owner: Player", "=== Dialog: Add trusted player", "[1] Alex",
                "[2] Remove trusted: Alex", "Playing as Alex", "\"Appointment added\"", "> drag",
                "The library changed. Open this menu again.", "No reply yet. Press Esc and reopen the villager menu.",
                "Playing as Player", "> click 2", "Settings have changed since you opened this menu. Select the villager again.",
                "> set owner Alex", "Owner: Alex");
    }

    /**
     * Villager 1 gains a single-block place, One block, used at 17:00. Copying to the new villager
     * 2 with schedule only is refused because the schedule names that private place. Copying again
     * with places included succeeds, and the copy's status later reports a missing destination.
     */
    @Test
    void copySetupFromAnotherVillager() {
        String out = run(DAY + "click 3\nclick 5\nclick 3\nclick 2\nuse block 12 -61 12\nuse villager 1\nclick 7\nclick 1\n"
                + "click 2\nclick 1\nset target One block\nclick 1\nkey esc\nvillager 6 -60 8\nuse villager 2\nclick 1\nclick 6\nclick 5\n"
                + "click 8\nclick 1\nclick 1\nuse villager 2\nclick 5\nclick 8\nclick 1\nset places Include\nclick 1\nclick 3\nclose\n"
                + "tick 40\nuse villager 2");
        seen(out, "=== Dialog: Copy setup · Choose source", "[1] ", "=== Dialog: Copy setup\n", "(Schedule): \"true\"",
                "(Personal locations): \"false\"", "(Home coordinates): \"false\"",
                "More Life: Schedule uses private place 'One block'. Include personal locations or use Home/Work bindings first.",
                "> set places Include", "  00:00 → Personal Home binding\n  08:00 → Personal Work binding\n  17:00 → Personal · One block",
                "=== Dialog: Your locations", "[3] One block\n  [4] Back", "> use villager 2",
                "Current status: Destination missing: update this appointment.");
    }

    /**
     * Starts from an empty template instead of a personal schedule and adds 08:00 at Own work, a
     * single entry that spans the whole day. After the villager is bound to a new template, its
     * schedule offers a personal override that opens on that same entry.
     */
    @Test
    void templateScheduleGetsAPersonalOverride() {
        String out = run(CLAIM + "click 6\nclick 5\nclick 4\nclick 2\nclick 1\nclick 1\nset target Own work\nclick 1\nclick 3\n"
                + "click 5\nclick 4\nclick 3\nset template New template\nclick 2\nclick 6\nclick 2\nclick 1");
        seen(out, "[1] + Empty template", "Own work", "\"Appointment added\"", "08:00 - 08:00 next day  |  Own work",
                "=== Dialog: Groups & personal bindings", "Schedule: New template\n  08:00 → Personal Work binding",
                "=== Dialog: Daily schedule", "Using New template. Template changes apply automatically.", "[1] Create personal override",
                "> click 1", "=== Screen: Daily schedule", "08:00 - 08:00 next day  |  Own work");
    }
}
