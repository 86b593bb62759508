/*
 * Drives scripted villager scenarios through the example host: each script spawns villagers and
 * blocks, edits places through the compass menus, advances ticks and inspects. The tests then
 * assert on the printed status lines, positions and saved world files. The private helpers build
 * script fragments that chain, because each one ends on the menu the next one starts from. Tests
 * that call run twice depend on the world left by the first run, since the second inspects the
 * villager by the UUID the first printed.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Villager behaviour driven by the server tick (travel, arrival, patrol, failures, beds, doors, danger), through the host. */
class BehaviourJobsTest extends ExampleHostRuns {
    /** Claims villager 1 and draws the rectangle place Home over the floor blocks x1..x2, z1..z2; ends on its settings. */
    private static String home(int x1, int z1, int x2, int z2) {
        // The two corner clicks at x1,z1 and x2,z2 with the RECTANGLE tool span the place; callers
        // append set lines or close right after.
        return "hold compass\nuse villager 1\nclick 1\nclick 6\nclick 3\nclick 1\nset name Home\nset tool RECTANGLE\nclick 1\n"
                + "use block " + x1 + " -61 " + z1 + "\ntick 3\nuse block " + x2 + " -61 " + z2 + "\ntick 3\nuse air\nclick 7\n"
                + "click 1\nclick 3\nclick 3\n";
    }

    /** From the place settings: the waypoint list, adding points (x, z pairs); ends on the list. */
    private static String waypoints(int... xz) {
        StringBuilder s = new StringBuilder("click 3\nclick 1\ntp 6 -60 10\n");
        // Arguments are read as x,z pairs, one floor-block click and three ticks per waypoint, in
        // the order the villager visits them.
        for (int i = 0; i < xz.length; i += 2) s.append("use block ").append(xz[i]).append(" -61 ").append(xz[i + 1]).append("\ntick 3\n");
        return s.append("use air\n").toString();
    }

    /** Claims villager n and gives it the 1×1 place on floor block 8 -61 8 as its default. */
    private static String oneBlock(int n) {
        // Every call targets the same floor block 8,8, so villagers given this place compete for
        // one fixed spot.
        return "use villager " + n + "\nclick 1\nclick 6\nclick 3\nclick 2\nuse block 8 -61 8\ntick 3\nuse air\nclick 7\nclose\n";
    }

    private static String uuid(String out) {
        // Only the first spawned villager's line is matched; its UUID is what /villagerlife
        // inspect takes.
        Matcher m = Pattern.compile("Spawned minecraft:villager #1 (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    private static List<String> lines(String out, String regex) {
        // Returns every match in output order, so index and getLast select earlier or later
        // observations.
        return Pattern.compile(regex).matcher(out).results().map(MatchResult::group).toList();
    }

    private String saved(String file) throws IOException {
        return Files.readString(dir.resolve("world").resolve(file));
    }

    @Test
    void travelsViaWaypointsKeepsProgressAcrossRestartThenWanders() {
        // Waypoints 3,12 then 12,12 lead from the spawn at 3,3 towards Home; after 20 ticks the
        // villager is still heading for the first.
        String out = run("villager 3 -60 3\n" + home(20, 20, 23, 23) + waypoints(3, 12, 12, 12)
                + "click 4\nclose\ntick 20\nuse villager 1\nclose\ntick 75");
        assertTrue(out.contains("Current status: Travelling to Home via waypoint 1/2\n"), out);
        String inspect = "/villagerlife inspect " + uuid(out) + "\n";
        // Inspects before the restart, right after it, and 300 ticks later.
        out = run(inspect + "restart\ntick 10\n" + inspect + "tick 300\n" + inspect + "/villagerlife diagnostics");
        List<String> progress = lines(out, "Saved progress: .*");
        assertEquals(List.of("Saved progress: waypoint=1", "Saved progress: waypoint=1", "Saved progress: waypoint=2"), progress, out);
        // The first inspect reads Vanilla behaviour while progress is saved at waypoint 1; after
        // the restart the villager heads for waypoint 2 and finally wanders in Home.
        assertEquals(List.of("Current status: Vanilla behaviour", "Current status: Travelling to Home via waypoint 2/2",
                "Current status: Wandering in Home"), lines(out, "Current status: .*"), out);
        // Diagnostics must show one saved and one active villager, at least one route search, and
        // timings printed with three decimals.
        assertTrue(Pattern.compile("diagnostics: saved=1 active=1 searches=[1-9]\\d* queued=\\d+ denied=\\d+ peakSearchesPerTick=\\d+ "
                + "searchTotalMs=\\d+\\.\\d{3} longestSearchMs=\\d+\\.\\d{3} averageTickMs=").matcher(out).find(), out);
    }

    @Test
    void patrolNeedsTwoWaypointsThenLoops() {
        // With PATROL and a single waypoint the round cannot start; the second waypoint, 12,12, is
        // added later from the same place settings.
        StringBuilder lines = new StringBuilder("villager 3 -60 3\n" + home(20, 20, 23, 23) + "set arrival PATROL\n"
                + waypoints(3, 12) + "click 3\nclose\ntick 20\nuse villager 1\nclose\n"
                + "use villager 1\nclick 3\nclick 3\n" + waypoints(12, 12) + "click 4\nclose\n");
        for (int i = 0; i < 8; i++) lines.append("tick 30\nuse villager 1\nclose\n");
        String out = run(lines.toString());
        List<String> status = lines(out, "Current status: .*");
        assertEquals("Current status: Walking round needs at least two different waypoints in Home", status.get(2), out);
        int second = status.indexOf("Current status: Walking round: Home via waypoint 2/2");
        // Seeing waypoint 1/2 after 2/2 shows that the round wraps back to its start instead of
        // finishing.
        assertTrue(second > 0 && status.subList(second, status.size()).contains("Current status: Walking round: Home via waypoint 1/2"), out);
    }

    @Test
    void stayFacesThePlaceAndAHeldSingleBlockMakesOthersWait() throws IOException {
        // Villager 1 walks east (yaw -90) into Home; the place's facing is the drawer's yaw, 0.
        String out = run("villager 3 -60 21\nvillager 3 -60 6\nvillager 3 -60 9\n" + home(20, 20, 23, 23)
                + "set arrival STAY\nclose\n" + oneBlock(2) + oneBlock(3) + "tick 60\nuse villager 3\nclose\n"
                + "tick 65\nuse villager 3\nclose\ntick 60\npos 1\ntick 40\npos 1\nuse villager 1\nclose");
        List<String> status = lines(out, "Current status: .*");
        // The third-last status is villager 3's first inspection: villager 2 already holds block
        // 8,8, so 3 waits, and by its second inspection the wait has become a blocked route with
        // an automatic retry.
        assertEquals("Current status: Waiting: place occupied", status.get(status.size() - 3), out);
        assertTrue(status.get(status.size() - 2).startsWith("Current status: Route blocked; retrying automatically in "), out);
        assertEquals("Current status: Staying in Home", status.getLast(), out);
        assertTrue(out.contains("  Can't reach: One block\n  The fixed destination is occupied by another managed villager.\n"), out);
        List<String> pos = lines(out, "(?m)^minecraft:villager #1 .*");
        // Two readings 40 ticks apart are equal, so the staying villager does not move inside
        // Home.
        assertEquals(pos.get(pos.size() - 1), pos.get(pos.size() - 2), out);
        assertTrue(pos.getLast().matches(".* at 2[0-3]\\.\\d\\d -60\\.00 2[0-3]\\.\\d\\d"), out);
        // A saved rotation starting at 0.0 shows that villager 1 turned to the place's facing
        // instead of keeping its walking yaw.
        assertTrue(saved("entities.snbt").matches("(?s).*\"UUID\":\"" + uuid(out) + "\"[^}]*\"Rotation\":\\[0\\.0f.*"), saved("entities.snbt"));
    }

    @Test
    void forbiddenFloorRecordsTheProblemRetriesAndUsesTheFallback() {
        StringBuilder ring = new StringBuilder();
        // Lays a stone ring on the floor at x and z 18 and 25 around Home without placing the
        // corners twice.
        for (int i = 18; i <= 25; i++) {
            ring.append("block stone ").append(i).append(" -61 18\nblock stone ").append(i).append(" -61 25\n");
            if (i > 18 && i < 25) ring.append("block stone 18 -61 ").append(i).append("\nblock stone 25 -61 ").append(i).append('\n');
        }
        // Stone is then painted FORBIDDEN, so no route can cross the ring into Home; the earlier
        // click at 6,3 makes the One block place that is later set as the fallback.
        String out = run(ring + "villager 3 -60 3\n" + home(20, 20, 23, 23)
                + "click 7\nclick 2\nuse block 6 -61 3\ntick 3\nuse air\nclick 7\nclick 1\n"
                + "click 4\nclick 2\nset brush FORBIDDEN\nclick 1\ntp 18 -60 15\nuse block 18 -61 18\ntick 3\nuse air\nclose\n"
                + "tick 80\nuse villager 1\nclick 5\nclick 1\nset fallback One block\nclose\ntick 200\nuse villager 1\nclose");
        assertTrue(out.contains("[chat] Added Stone: Not allowed."), out);
        String problem = "  Can't reach: Home\n  No valid route found with the current floor rules and obstacles.\n"
                + "  Check the live route, passages and allowed floor blocks. No automatic teleport will bypass your rules.\n";
        assertTrue(out.contains("  Current status: Route blocked; retrying automatically in "), out);
        assertTrue(out.contains("  Current status: Waiting in One block; retrying the route automatically\n"), out);
        assertEquals(2, count(out, problem), out);
        String inspect = "/villagerlife inspect " + uuid(out) + "\n";
        out = run(inspect + "tick 400\n" + inspect);
        // Inspect output has no two-space indents, so the expected text is compared with all
        // double spaces removed.
        assertEquals(2, count(out, problem.replace("  ", "")), out);
        List<String> attempts = lines(out, "Last attempt: .*");
        // The two Last attempt lines, 400 ticks apart, must differ, which shows the route keeps
        // being retried while the villager waits.
        assertTrue(attempts.size() == 2 && !attempts.get(0).equals(attempts.get(1)), out);
    }

    @Test
    void sleepsInABedOfItsPlaceAndVanillaSleepStaysRefused() {
        // The bed stands inside Home at 21,21; setting the time to 22:00 and running 300 ticks
        // lets the villager reach it.
        String out = run("block red_bed 21 -60 21 east\nvillager 3 -60 3\n" + home(20, 20, 23, 23)
                + "set sleep yes\nclose\ntime 22:00\ntick 300\npos 1\nuse villager 1\nclick 3\nclick 3\nset sleep no\nclose\n"
                + "tick 60\npos 1\nuse villager 1\nclose");
        assertEquals(List.of("Current status: Sleeping in Home", "Current status: Wandering in Home"),
                lines(out, "Current status: (Sleep|Wander).*"), out);
        // Lying in the bed raises the body; once the place forbids sleep, the vanilla sleep behaviour is refused.
        List<String> pos = lines(out, "(?m)^minecraft:villager #1 .*");
        assertTrue(pos.get(0).contains(" -59.31 ") && pos.get(1).contains(" -60.00 "), out);
    }

    @Test
    void opensAClosedDoorOnTheWayAndClosesItBehind() throws IOException {
        StringBuilder room = new StringBuilder();
        // Builds two-high stone walls at z 19 and 24 for x 17..24, a full east wall at x 24, and a
        // west wall at x 17 with a gap at z 21 for the door.
        for (int y = -60; y <= -59; y++) for (int i = 17; i <= 24; i++) {
            room.append("block stone ").append(i).append(' ').append(y).append(" 19\nblock stone ").append(i).append(' ').append(y).append(" 24\n");
            if (i > 19 && i < 24) room.append("block stone 24 ").append(y).append(' ').append(i).append("\n");
            if (i > 19 && i < 24 && i != 21) room.append("block stone 17 ").append(y).append(' ').append(i).append("\n");
        }
        String out = run(room + "block oak_door 17 -60 21 east\nvillager 3 -60 3\n" + home(20, 20, 23, 23) + "close\ntick 400\npos 1");
        assertTrue(lines(out, "(?m)^minecraft:villager #1 .*").getLast().matches(".* at 2[0-3]\\.\\d\\d -60\\.00 2[0-3]\\.\\d\\d"), out);
        String level = saved("level.snbt");
        assertTrue(level.contains("oak_door[facing=east,open=false,half=lower") && !level.contains("open=true"), level);
    }

    @Test
    void editingFreezesAndDangerClosesTheEditorAndTheVillagerFlees() {
        String inspect = "/villagerlife inspect " + uuid(run("villager 3 -60 3\n" + home(20, 20, 23, 23) + "close\ntick 300")) + "\n";
        // Clearing the name leaves an invalid pending edit, and then a zombie spawned inside Home
        // at 22,22 sets off the danger handling.
        String out = run("hold compass\nuse villager 1\npos 1\ntick 60\npos 1\n" + inspect
                + "click 3\nclick 3\nset name\nmonster zombie 22 -60 22\ntick 20\n" + inspect);
        List<String> pos = lines(out, "(?m)^minecraft:villager #1 .*");
        // With the editor open, positions 60 ticks apart are identical, so movement is frozen
        // during editing.
        assertEquals(pos.get(0), pos.get(1), out);
        assertTrue(out.contains("\nMovement is paused while you edit. Close to continue.\nSaved progress: "), out);
        // The invalid name is reported and dropped when danger closes the editor.
        assertTrue(out.contains("[chat] More Life: Villagers: Pending edit was not saved: Give the location a name of 1 to 48 characters.\n"), out);
        assertTrue(out.contains("[chat] More Life: Villagers: Danger nearby — editing closed so the villager can escape. "
                + "Pending changes are being saved.\n"), out);
        assertTrue(out.contains("inspect: Current status: Fleeing from danger\n"), out);
    }
}
