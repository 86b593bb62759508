/*
 * Covers the shared library reached from a villager's More menu: publishing and creating shared
 * places, schedule templates and the appointment editor, weighted and conditional choices, groups,
 * temporary plans and recurring events. Most tests start from SETUP, which claims one villager and
 * draws two personal places, then append HUB and more clicks. The transcript is sliced with after
 * and between so that each assertion reads only the output of one step. Several scripts end with
 * close, tick and use villager to check that the edited routine actually moves the villager. One
 * test starts a second host in a separate Java process on the same world.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The shared library (hub, shared places, templates, routines, groups, temporary plans, events) run through the example host. */
class SharedLibraryJobsTest extends ExampleHostRuns {
    /** Claims villager #1 and draws its places Dry (1×1 at 6,6) and Market (6..8 × 9..10); ends on the overview. */
    private static final String SETUP = "villager 3 -60 3\nhold compass\nuse villager 1\nclick 1\nclick 6\n"
            + "click 3\nclick 1\nset name Dry\nset tool SINGLE\nclick 1\nuse block 6 -61 6\nsneak on\nuse block 6 -61 6\nsneak off\nclick 7\nclick 1\n"
            + "click 3\nclick 1\nset name Market\nset tool RECTANGLE\nclick 1\nuse block 6 -61 9\nuse block 8 -61 10\n"
            + "sneak on\nuse block 8 -61 10\nsneak off\nclick 7\nclick 1\n";
    /** From the overview to the library hub. */
    private static final String HUB = "click 5\nclick 4\n";
    /**
     * Prefix of every chat error line the library dialogs print.
     */
    private static final String ERR = "[chat] More Life: Villagers: ";

    /** From the last echo of {@code from} to the next {@code to}. */
    private static String between(String out, String from, String to) {
        // Uses the last echo of from; a later echo of the same line would move the start.
        int start = out.lastIndexOf("> " + from + "\n");
        // Searches for to from just after start, so the first echo of to after from ends the
        // slice; if none follows, indexOf gives -1 and substring throws, failing the test.
        return out.substring(start, out.indexOf("> " + to + "\n", start + 1));
    }

    /**
     * Publishes both personal places, edits Market's shared settings with bad and good values,
     * draws a patrol on the shared place Square, and deletes it.
     */
    @Test
    void hubPublishesPlacesAndEditsSharedSettings() {
        // The tp moves the player back near the places so that the following block clicks are in
        // reach.
        String out = run(SETUP + HUB + "click 1\nclick 1\nclick 1\nclick 4\nclick 2\nclick 2\n"
                + "set capacity abc\nset capacity 20000\nset capacity 2\nset kind FIXED_POINT\nset kind PATROL_ROUTE\nset kind PLACE\nset name\nset name Square\n"
                + "tp 6 -60 6\nclick 2\nclick 1\nuse block 6 -61 9\nuse block 8 -61 10\nsneak on\nuse block 8 -61 10\nsneak off\nclick 4\n"
                + "set kind PATROL_ROUTE\nclick 3\nclick 1");
        // The hub and its five sections, then the publish list showing both personal places.
        has(out, "=== Dialog: Shared library\n  Reuse places, walking rounds and schedules. Shared geometry updates for every villager that uses it."
                + " Changes save automatically.\n  [1] Shared places & routes\n  [2] Schedule templates\n  [3] Groups & bindings\n"
                + "  [4] Temporary plan\n  [5] Recurring events\n  [6] Back",
                "=== Dialog: Shared places & routes\n  Everyone references the same geometry.",
                "=== Dialog: Publish a place\n  Creates a separate shared destination", "  [1] Dry\n  [2] Market\n  [3] Back");
        // A 1×1 place is published as a fixed point, a larger one as a place.
        has(out, "[1] Dry\n  [2] Publish a personal place\n  [3] + Create shared place");
        // Dry covers a single block, so its kind starts as FIXED_POINT; it is used by 0 villagers.
        has(out, "=== Dialog: Dry\n  Used by 0 villagers in 0 active routine entries.", "field kind (Destination type): \"FIXED_POINT\"");
        has(out, "=== Dialog: Market\n", "field kind (Destination type): \"PLACE\"");
        // Rejected in script order: abc is not a number, 20000 is above 10000, FIXED_POINT needs
        // one block, PATROL_ROUTE has no waypoints yet, and the name is blank.
        has(after(out, "set capacity abc"),
                ERR + "Enter a whole number for capacity.\n[action bar] Not saved: Enter a whole number for capacity.",
                ERR + "Capacity: 0 (unlimited) to 10000.", ERR + "A fixed point must cover one block.",
                ERR + "A patrol needs at least two different waypoints.", ERR + "Give the location a name of 1 to 48 characters.");
        // Two waypoints drawn on the shared place make it a valid patrol; deleting it leaves Dry.
        has(after(out, "tp 6 -60 6"), "Point 2 · X 8 Y -60 Z 10 added.", "=== Dialog: Square\n");
        // The last set kind PATROL_ROUTE comes after two waypoints were drawn, so no patrol error
        // follows it.
        assertFalse(after(out, "set kind PATROL_ROUTE").contains("A patrol needs"), out);
        // The final click 3 opens the delete confirmation, and click 1 returns to a list in which
        // only Dry and Publish remain.
        has(after(out, "click 3"), "=== Dialog: Delete shared destination?\n  0 villagers / 0 routine entries refer to it."
                + " Their references remain visible as Missing destination until repaired.",
                "=== Dialog: Shared places & routes\n  Everyone references the same geometry. To create one, draw a personal place"
                + " or walking round, then publish it here.\n  [1] Dry\n  [2] Publish");
    }

    /**
     * Creates the shared place Well from the dashboard, sends a new villager to it, redraws its
     * outline, and checks the villager's position before and after.
     */
    @Test
    void createsASharedPlaceFromTheDashboard() {
        // pos 1 prints villager #1's position after each tick block, once inside the first outline
        // and once after the redraw.
        String out = run("hold compass\n/welratro villagers\nclick 4\nclick 1\nset name\nclick 1\n/welratro villagers\nclick 4\nclick 1\n"
                + "set name Well\nclick 1\nuse block 1 -61 1\nuse block 3 -61 2\nsneak on\nuse block 3 -61 2\nsneak off\nclick 7\nclick 1\n"
                + "set capacity abc\nclick 3\n/welratro villagers\nclick 4\nclose\nvillager 5 -60 5\nuse villager 1\nclick 1\nclick 6\n"
                + "click 2\nclick 2\nclick 1\nset target Well (shared)\nclose\ntick 150\npos 1\n/welratro villagers\nclick 4\nclick 1\nclick 1\n"
                + "sneak on\nuse block 1 -61 1\nsneak off\nclick 2\nuse block 10 -61 10\nuse block 12 -61 11\nsneak on\nuse block 12 -61 11\n"
                + "sneak off\nclick 7\nclose\ntick 300\npos 1");
        // The blank name at the start is refused with a dashboard chat message.
        has(out, "=== Dialog: Create shared place\n  Draw the area with your compass. All villagers using this place share its boundary.\n"
                + "  field name (Name): \"Shared place\"\n  [1] Draw rectangle", "[chat] More Life: Use a name of 1 to 48 characters.\n");
        has(out, "'Well' has been saved.", "[1] Go to Shared Library", "=== Dialog: Well\n  Used by 0 villagers",
                "field kind (Destination type): \"PLACE\"", "[1] Edit shared outline\n  [2] Delete shared destination\n  [3] Back");
        // From the dashboard a mistake ends the session: the stale Back does nothing.
        has(after(out, "set capacity abc"), "[chat] More Life: Enter a whole number for capacity.\n> click 3\n(screen closed)\n> /welratro");
        has(out, "> click 4\n=== Dialog: Shared places & routes\n  Everyone references the same geometry. To create one, draw a"
                + " personal place or walking round, then publish it here.\n  [1] Well\n  [2] + Create shared place\n");
        // A villager sent to the shared place follows its redrawn outline.
        has(out, "=== Dialog: Well\n  Used by 1 villagers in 1 active routine entries.");
        // Keeps only the position lines of villager #1, in order: one after tick 150 and one after
        // tick 300.
        List<String> pos = out.lines().filter(l -> l.startsWith("minecraft:villager #1 ")).toList();
        // The first outline runs from (1,1) to (3,2), so x must read 1.x–3.x and z 1.x–2.x at
        // standing height -60.
        assertTrue(pos.get(0).matches(".* at [1-3]\\.\\d+ -60\\.00 [1-2]\\.\\d+"), out);
        // The redrawn outline runs from (10,10) to (12,11), so x must read 10.x–12.x and z
        // 10.x–11.x.
        assertTrue(pos.get(1).matches(".* at 1[0-2]\\.\\d+ -60\\.00 1[0-1]\\.\\d+"), out);
    }

    /**
     * Builds a personal schedule, saves it as a template, binds Work, deletes and re-creates a
     * template, then checks Bob's read-only view and Player's stale editor.
     */
    @Test
    void templatesAndTheAdvancedRoutineEditor() {
        // Bob claims villager 2 after self-claim is enabled, and then his own set start is
        // followed by Player's set start.
        String out = run(SETUP + "click 2\nclick 2\nset name\nset name Farm day\nclick 2\nset target Market\nclick 3\nclick 2\nclick 4\n"
                + "click 5\nset work Market\nclick 2\nclick 6\nclick 2\nclick 2\nclick 4\nclick 2\nclick 4\nclick 1\nclick 1\nclick 2\nclick 1\n"
                + "/villagerlife selfclaim true\nvillager 3 -60 6\nplayer Bob\nhold compass\nuse villager 2\nclick 1\nclick 6\n" + HUB + "click 2\nclick 1\n"
                + "click 1\nclick 2\nclick 4\nset start 10:00\nplayer Player\nset start 09:00");
        // The personal schedule dialog with its single 00:00 entry, the blank-name rejection, and
        // the appointment fields.
        has(out, "=== Dialog: Personal schedule\n  At each time the villager switches immediately. Add one destination, or several weighted choices."
                + " Weights do not need to add up to 100.\n  field name (Schedule name): \"Personal schedule\"\n  [1] 00:00 · 1 destination(s)\n"
                + "  [2] + Appointment\n  [3] Save as shared template\n  [4] Use template / group\n  [5] Back",
                ERR + "Use a name of 1 to 48 characters.", "=== Dialog: Edit appointment\n", "field start (At what time? (HH:MM)): \"08:00\"");
        // A private place can't go into a template until it is bound as Work.
        has(out, ERR + "Templates cannot contain private places. Bind Home/Work or use shared destinations first.\n"
                + "=== Dialog: Farm day\n  At each time", "Not saved: Templates cannot contain private places.");
        // After Market is bound as Work, the template shows two spans: 00:00–08:00 at Own home and
        // 08:00 to midnight at Own work.
        has(after(out, "set work Market"), "[4] 00:00 - 08:00  |  Own home", "[5] 08:00 - 00:00 next day  |  Own work",
                "=== Dialog: Farm day\n", "[3] + Appointment\n  [4] Delete template\n  [5] Back",
                "=== Dialog: Delete template?\n  0 villagers may inherit it. References are kept and shown as missing until repaired.",
                "=== Dialog: Schedule templates\n  Reusable schedules use shared destinations and Personal Home / Work bindings.",
                "=== Dialog: New template\n", "field target (Go to): \"PERSONAL_HOME\" options {PERSONAL_HOME=Own home, PERSONAL_WORK=Own work}");
        // Without the grant a template opens read-only.
        has(after(out, "player Bob"), "=== Dialog: New template\n  08:00 · Personal Home binding\n  [1] Back");
        // Bob's temporary plan moved the library on, so Player's open template editor is stale.
        has(after(out, "player Player"), "More Life: Villagers: The library changed. Open this menu again.");
    }

    /**
     * Adds a second choice to an appointment with a rain condition and weight 3 for Market, then
     * makes it rain and checks where the villager goes.
     */
    @Test
    void weightedAndConditionalChoicesDriveTheVillager() {
        // The weight and custom condition inputs are tried with invalid values before valid ones
        // are set.
        String out = run(SETUP + "click 2\nclick 2\nclick 1\nclick 1\nclick 2\nclick 1\nset weather clear\nclick 2\nclick 2\n"
                + "set weight abc\nset weight 0\nset weight 3\nset custom Bad!\nset custom\nset destination Personal · Market\n"
                + "set weather rain\nclick 2\nclose\nweather rain\ntick 100\nuse villager 1");
        // Rejected in script order: abc, 0 (outside 1 to 10000), and the identifier Bad!.
        has(out, "=== Dialog: Appointment\n  One destination is direct.", "[1] Personal · Dry · weight 1\n  [2] Personal · Dry · weight 1\n",
                "=== Dialog: Destination choice\n", "field weather (Weather condition): \"always\" options {always=Any weather, clear=Clear,"
                + " rain=Rain, thunder=Thunder}", "field daylight (Time condition): \"always\" options {always=Any time, day=Day, night=Night}",
                ERR + "Enter a whole number for weight.", ERR + "Weight must be 1 to 10000.", ERR + "Invalid condition identifier.",
                "[2] Personal · Market · weight 3\n");
        // In the rain only the wet choice matches its conditions.
        has(after(out, "use villager 1"), "Current status: Wandering in Market", "00:00 → Personal · Dry (1) / Personal · Market (3)");
    }

    /**
     * Saves an appointment with a weighted choice, runs a second host in a new JVM on the same
     * world, and checks that the saved execution entry is unchanged.
     */
    @Test
    void aServerRestartKeepsTheDrawOfTheRunningAppointment() throws IOException, InterruptedException {
        // Adds Market as a second choice beside Dry, then ticks so that an execution entry is
        // saved.
        run(SETUP + "click 2\nclick 2\nclick 1\nclick 1\nclick 2\nclick 1\nclick 2\nclick 2\nset destination Personal · Market\n"
                + "click 2\nclose\ntick 100");
        // Reduces the saved JSON to its "execution":"…" pair; (?s) lets .* cross lines, and the
        // greedy leading .* picks the last occurrence.
        String drawn = settings(dir.resolve("world")).replaceAll("(?s).*(\"execution\":\"[^\"]+\").*", "$1");
        // A restarted server runs in a new JVM.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "example.host.ExampleHost", dir.resolve("world").toString()).redirectErrorStream(true).start();
        // The child reads its script from standard input: 100 more ticks, then quit.
        host.getOutputStream().write("tick 100\nquit\n".getBytes(StandardCharsets.UTF_8));
        // Closing the stream ends the child's input after quit.
        host.getOutputStream().close();
        // All output (errors merged in) is read before waitFor, so a full pipe cannot stall the
        // child.
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit with code 0; its output is shown if it does not.
        assertEquals(0, host.waitFor(), out);
        // The pair captured before the restart must still be in the data the new JVM saved.
        has(settings(dir.resolve("world")), drawn);
    }

    /**
     * Creates the template Market days with a Work binding, creates the group Farmers using it,
     * puts the villager in the group, and checks the routine and the group delete dialog.
     */
    @Test
    void groupsBindingsAndGroupDefaultsDriveTheVillager() {
        // The empty set name before Farmers must be rejected, and the villager must then follow
        // the group template.
        String out = run(SETUP + HUB + "click 2\nclick 1\nclick 2\nset name Market days\nclick 1\nset target PERSONAL_WORK\nclick 3\nclick 3\n"
                + HUB + "click 3\nset work Market\nclick 1\nclick 1\nclick 1\nset name\nset name Farmers\nclick 1\nset group Farmers\n"
                + "set mode shared\nclick 2\nclick 3\nclick 2\nset template Market days\nclose\ntick 100\nuse villager 1\n" + HUB + "click 3\nclick 2\nclick 1");
        // The groups dialog, shared mode, the group defaults dialog, and the blank-name rejection.
        has(out, "=== Dialog: Groups & personal bindings\n  Priority: personal schedule → selected template → group template."
                + " Home and Work always refer to this villager's personal places.", "field mode (Schedule source): \"shared\"",
                "=== Dialog: Group defaults\n  Members inherit this schedule unless they select another template or a personal override.\n"
                + "  field name (Group name): \"New group\"", ERR + "Use a name of 1 to 48 characters.");
        // A new group left unchanged is not stored.
        has(between(out, "set work Market", "set name"), "field group (Group): \"none\" options {none=No group}\n");
        // With Work bound to Market, the group's template sends the villager there; the group then
        // counts 1 member.
        has(after(out, "use villager 1"), "Current status: Wandering in Market", "Schedule: Market days\n  08:00 → Personal Work binding",
                "=== Dialog: Delete group?\n  1 villagers belong to this group.");
    }

    /**
     * Sets a temporary plan from 06:00 to 09:00 and a recurring event named Fair from 06:00 to
     * 12:00, both at Market, and checks the status and next step after each.
     */
    @Test
    void temporaryPlanAndEventsOverrideTheRoutine() {
        // Bad inputs come first in each form (day x, equal times, blank name, interval abc and 0)
        // so that their errors can be checked.
        String out = run(SETUP + "click 2\nclick 3\n" + HUB + "click 4\nclick 2\nclick 6\n" + HUB + "click 4\nset day x\nset day 0\n"
                + "set start 06:00\nset end 06:00\nset end 09:00\nset destination Personal · Market\nclose\ntick 100\nuse villager 1\n"
                + HUB + "click 4\nclick 1\nclick 5\nclick 1\nclick 2\nclick 1\nset name\nset name Fair\nset day x\nset day 0\nset interval abc\n"
                + "set interval 0\nset interval 1\nset start 13:00\nset start 06:00\nset end 12:00\nset destination Personal · Market\n"
                + "click 2\nclose\ntick 100\nuse villager 1");
        // The day x input fails to parse as a number, and 06:00 to 06:00 is rejected as equal.
        has(out, "=== Dialog: Temporary plan\n  Overrides the schedule only during this time window", "field day (Start day (today = 0)): \"0\"",
                ERR + "For input string: \"x\"", ERR + "Choose different start and end times.");
        // Opened and left unchanged, nothing is stored.
        assertFalse(between(out, "click 6", "click 5").contains("Temporary plan configured"), out);
        // During the 06:00–09:00 plan the villager is in Market and resumes its routine at the
        // plan's end, 09:00.
        has(out, "Current status: Wandering in Market\n  Next: Resume current routine at 09:00",
                "Temporary plan configured (see Shared library).");
        // The event form rejects, in order, the blank name, day x, interval abc, and interval 0
        // with the window check.
        has(after(out, "click 5"), "=== Dialog: Recurring events\n  Events override regular appointments during their window.",
                "=== Dialog: Recurring event\n  Use Personal Home / Work for a group event, or a shared destination. End time may cross midnight.",
                "  [1] + Recurring event\n  [2] Back", ERR + "Use a name of 1 to 48 characters.", ERR + "For input string: \"x\"",
                ERR + "Enter a whole number for interval.", ERR + "Choose an audience, interval and time window.", "[1] Fair\n  [2] + Recurring event");
        // Nothing labelled New event is listed before a name is entered.
        assertFalse(between(out, "click 5", "set name").contains("[1] New event"), out);
        // During the 06:00–12:00 event the villager is in Market and resumes its routine at 12:00.
        has(after(out, "use villager 1"), "Current status: Wandering in Market", "Next: Resume current routine at 12:00");
    }
}
