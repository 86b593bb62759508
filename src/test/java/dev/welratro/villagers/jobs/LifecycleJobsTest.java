/*
 * Drives the example host through scripted sessions and checks its echoed transcript and the files
 * it leaves in the temporary folder. Each test builds a newline-separated script and runs it on a
 * world under the per-test folder. Several tests run the host more than once on the same world, so
 * that data written by one run is read back by the next; this is how persistence, migration and
 * reloading are checked. One test also redirects standard error and sets a system property around
 * its runs, then restores both in a finally block.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Loading, commands, lifecycle hooks, world data, naming and the client migration, run through the example host. */
class LifecycleJobsTest extends ExampleHostRuns {
    /**
     * Builds a game folder for each loader, holding an old-named client config and options file,
     * then starts the host once per loader flag and checks both the run output and the migrated
     * client files.
     */
    @Test
    void loadersInitRunVerificationTestsAndMigrateClientSettings() throws IOException {
        // Both loader folders start the same way: the old config holds clock = 1 and the options
        // file binds the old toggle_clock key to K.
        for (String loader : List.of("fabric", "neoforge")) {
            Path game = dir.resolve(loader);
            Files.createDirectories(game.resolve("config"));
            Files.writeString(game.resolve("config/villagerlife-client.toml"), "clock = 1\n");
            Files.writeString(game.resolve("options.txt"), "fov:70\nkey_key.villagerlife.toggle_clock:key.keyboard.k\n");
        }
        // An existing new file is kept; an options file already migrated is left alone.
        Files.writeString(dir.resolve("neoforge/config/welratro-base-client.toml"), "clock = 2\n");
        // The neoforge options already carry the new toggle_clock key, bound to J, and the checks
        // at the end expect this file to stay as written.
        Files.writeString(dir.resolve("neoforge/options.txt"), "key_key.villagerlife.toggle_clock:key.keyboard.k\nkey_key.welratro_base.toggle_clock:key.keyboard.j\n");
        // Kept so that it can be restored, because the host's load message is written to standard
        // error and counted from the captured log afterwards.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // With this property set, each run is expected to print a PASS line for three named checks
        // and a pass/fail summary.
        System.setProperty("welratro_villagers.tests", "true");
        try {
            // Autoflush is on, so every line the host prints reaches the log before it is read
            // after the loop.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            for (String loader : List.of("fabric", "neoforge")) {
                // The world sits inside the loader folder, and the assertions below expect the
                // client files next to it in that folder to be migrated.
                String out = run(dir.resolve(loader).resolve("world"), "/villagerlife status", "--" + loader);
                // Every one of the three check ids must report PASS in this loader's run.
                for (String id : List.of("walks_to_default_place", "schedule_past_midnight", "edited_villager_waits")) {
                    assertTrue(out.contains("PASS welratro_villagers:" + id), out);
                }
                // The summary must report all three checks passing and none failing.
                assertTrue(out.contains("3 passed, 0 failed\n"), out);
                // The world is fresh, so the status command reports zero saved villagers.
                assertTrue(out.contains("[chat] Villager Life: 0 saved villagers. Use a compass to configure a villager."), out);
            }
        } finally {
            // Restoring in finally means a failed assertion cannot leave standard error
            // redirected, or the property set, for later tests in the same JVM.
            System.setErr(err);
            System.clearProperty("welratro_villagers.tests");
        }
        // One load message per host run; there are two runs (fabric, neoforge), so the count must
        // be 2.
        assertEquals(2, count(log.toString(StandardCharsets.UTF_8), "welratro_villagers loaded; shared gameplay initialized."), log.toString());
        // Fabric had no file under the new name, so the old contents (clock = 1) are copied
        // across.
        assertEquals("clock = 1\n", Files.readString(dir.resolve("fabric/config/welratro-base-client.toml")));
        // Fabric options keep the old line and gain the new key, which takes over the old binding
        // K.
        assertEquals("fov:70\nkey_key.villagerlife.toggle_clock:key.keyboard.k\nkey_key.welratro_base.toggle_clock:key.keyboard.k\n",
                Files.readString(dir.resolve("fabric/options.txt")));
        // The backup holds the options file exactly as it was before the new line was added.
        assertEquals("fov:70\nkey_key.villagerlife.toggle_clock:key.keyboard.k\n", Files.readString(dir.resolve("fabric/options-before-welratro.txt")));
        // An existing new-named config is kept: it still reads clock = 2 rather than the old clock
        // = 1.
        assertEquals("clock = 2\n", Files.readString(dir.resolve("neoforge/config/welratro-base-client.toml")));
        // The options file that already had the new key still ends with its own J binding.
        assertTrue(Files.readString(dir.resolve("neoforge/options.txt")).endsWith("toggle_clock:key.keyboard.j\n"));
        // Because that options file needed no change, no backup file is written for it.
        assertFalse(Files.exists(dir.resolve("neoforge/options-before-welratro.txt")));
    }

    /**
     * Three runs on the same world: a non-operator, then an operator, then a non-operator again.
     * Each run sees what the previous one saved.
     */
    @Test
    void commandsForOperatorsAndOthers() {
        // As a non-operator, the compass on a villager offers only Status. Diagnostics, inspect
        // and selfclaim are refused, status still answers, and the dashboard is denied.
        String denied = run("villager 3 -60 3\nhold compass\nuse villager 1\n/villagerlife diagnostics\n/villagerlife inspect 1-2-3-4-5\n"
                + "/villagerlife selfclaim true\n/villagerlife status\n/welratro villagers", "--not-op");
        assertTrue(denied.contains("  [1] Status\n"), denied);
        // The three restricted subcommands (diagnostics, inspect and selfclaim) each produce
        // exactly one argument error, so the count is 3.
        assertEquals(3, count(denied, "[chat] Incorrect argument for command"), denied);
        assertTrue(denied.contains("[chat] Villager Life: 0 saved villagers."), denied);
        assertTrue(denied.contains("[chat] You do not have access to the Villagers dashboard."), denied);

        // As operator: claims villager 1 with the compass, then tries the bare command, each
        // subcommand with valid and malformed arguments, and the dashboard.
        String out = run("villagers\nhold compass\nuse villager 1\nclick 1\nclose\n/villagerlife\n/villagerlife diagnostics\n"
                + "/villagerlife inspect 1-2-3-4-5\n/villagerlife inspect 12345678-zz\n/villagerlife selfclaim maybe\n/villagerlife selfclaim true\n"
                + "/welratro villagers\nclick 6\nclick 1\nset view_dashboard true\nclick 1");
        // The bare /villagerlife command, with no subcommand, is reported as incomplete right
        // after its echo.
        assertTrue(out.contains("> /villagerlife\n[chat] Unknown or incomplete command, see below for error\n"), out);
        assertTrue(out.contains("[chat] More Life: Villagers diagnostics: saved=1 active="), out);
        assertTrue(out.contains("[chat] More Life: Villagers inspect: not managed"), out);
        assertTrue(out.contains("[chat] Invalid UUID"), out);
        assertTrue(out.contains("[chat] Invalid bool, expected true or false but found 'maybe'"), out);
        assertTrue(out.contains("[chat] Self-claim setting updated."), out);
        // Takes the villager's UUID from the line "minecraft:villager #1 <id> at". (?s) lets .*
        // span lines, so the whole transcript is replaced by the captured token; the greedy
        // leading .* picks the last such line.
        String id = out.replaceAll("(?s).*minecraft:villager #1 (\\S+) at.*", "$1");

        // Non-operator again: status counts the saved villager and inspect is still refused. A
        // second villager now offers Manage, because self-claim was turned on in the operator run.
        out = run("/villagerlife status\n/villagerlife inspect " + id + "\nvillager 6 -60 3\nhold compass\nuse villager 2\n/welratro villagers", "--not-op");
        assertTrue(out.contains("[chat] Villager Life: 1 saved villagers. Use a compass to configure a villager."), out);
        assertTrue(out.contains("[chat] Incorrect argument for command"), out);
        assertTrue(out.contains("  [1] Manage villager\n"), out);
        // The dashboard that was refused in the first run now opens for the non-operator. In
        // between, the operator run set view_dashboard to true.
        assertTrue(out.contains("=== Dialog: Villagers · Overview\n  Managed villagers: 1"), out);
        // Run as operator, inspect now reports a current status, and no saved progress for the
        // villager.
        out = run("/villagerlife inspect " + id);
        assertTrue(out.contains("[chat] More Life: Villagers inspect: Current status: "), out);
        assertTrue(out.contains("\nSaved progress: none\n"), out);
    }

    /**
     * Bob claims villager 1 and leaves; Player claims villager 2, then the blocks under villager 2
     * are cleared. Saved counts are checked before the blocks are removed, after 80 ticks, and
     * after a restart.
     */
    @Test
    void deathForgetsUnloadKeepsAndDisconnectEndsEditing() {
        // Bob is switched in and out around the leave lines, and the host player's own leave
        // attempt is expected to fail.
        String out = run("/villagerlife selfclaim true\nvillager 3 -60 3\nvillager 6 -60 3\nplayer Bob\nhold compass\nuse villager 1\nclick 1\n"
                + "click 1\nclick 1\nplayer Player\nleave Player\nleave Bob\nplayer Bob\nhold compass\nuse air\nplayer Player\nhold compass\n"
                + "use villager 2\nclick 1\n/villagerlife status\nblock air 6 -61 3\nblock air 6 -62 3\nblock air 6 -63 3\nblock air 6 -64 3\n"
                + "tick 80\n/villagerlife status\nrestart\n/villagerlife status");
        // The host player cannot leave; only another joined player can.
        assertTrue(out.contains("error: Only another joined player (not the host) can leave"), out);
        // After rejoining, Bob's compass click on air just passes, so the session he had open did
        // not survive leaving.
        assertTrue(out.contains("> use air\nUse: Pass[]\n"), out);
        // The message shown when the villager being edited is gone from the loaded area.
        assertTrue(out.contains("[chat] More Life: Villagers: This villager left the loaded area or was removed. Select it again to continue."), out);
        // Checks the order of the counts: 2 saved before the blocks are removed, 1 after tick 80,
        // and still 1 after the restart.
        assertTrue(out.matches("(?s).*2 saved villagers.*1 saved villagers.*restart.*1 saved villagers.*"), out);
    }

    /**
     * Claims two villagers and checks the name each one is given, then flips the naming setting on
     * the dashboard and checks that it survives a restart.
     */
    @Test
    void automaticNamesFollowTheSetting() throws IOException {
        // Villager 2 is given a blank name, which is rejected, and then Bo; the dashboard clicks
        // toggle automatic naming before the restart.
        String out = run("villager 3 -60 3\nvillager 5 -60 3\nhold compass\nuse villager 1\nclick 1\nclick 7\nclick 11\nclick 1\n"
                + "use villager 2\nclick 1\nclick 7\nclick 2\nset name  \nset name Bo\nclick 1\nclick 5\nclick 11\nclick 1\n"
                + "/welratro villagers\nclick 5\nclick 1\nclose\nrestart\nhold compass\nuse villager 1\nclick 1\nclose\nuse villager 2\nclick 1\n"
                + "/welratro villagers\nclick 5");
        // The first greeting names villager 1; that name is captured to check where it came from.
        Matcher given = Pattern.compile("Let's give (.+) a daily life").matcher(out);
        assertTrue(given.find(), out);
        // The automatic name must appear as a quoted entry in the bundled en_us name pool
        // resource.
        try (InputStream pool = getClass().getClassLoader().getResourceAsStream("data/welratro_villagers/names/en_us.json")) {
            assertTrue(new String(pool.readAllBytes(), StandardCharsets.UTF_8).contains("\"" + given.group(1) + "\""), given.group(1));
        }
        // "set name" followed by a single space is rejected by the 1 to 48 character rule.
        assertTrue(out.contains("[chat] More Life: Villagers: A name needs 1 to 48 characters."), out);
        // Both the generic name Villager and the typed name Bo must appear in a greeting.
        assertTrue(out.contains("Let's give Villager a daily life"), out);
        assertTrue(out.contains("Let's give Bo a daily life"), out);
        // Only the output after the restart is searched, so OFF here means the dashboard change
        // was saved.
        assertTrue(out.substring(out.lastIndexOf("restart")).contains("Automatically name managed villagers: OFF"), out);
    }

    /**
     * Writes a schema-1 document straight into the world's villager data file, runs the host twice
     * on it, and then checks that a world with an unknown schema is left untouched.
     */
    @Test
    void versionOneWorldMigratesAndDamagedDataStaysReadOnly() throws IOException {
        Path world = dir.resolve("world");
        // Place template with the name and shape filled in by %s; every place spans x and z 0..10
        // and y -60..-58.
        String place = "{\"name\":\"%s\",\"dimension\":\"minecraft:overworld\",\"facing\":0,\"region\":{\"shape\":\"%s\",\"radius\":3,"
                + "\"minimum\":{\"x\":0,\"y\":-60,\"z\":0},\"maximum\":{\"x\":10,\"y\":-58,\"z\":10}}}";
        // Schedule row template. startMinute counts minutes from midnight, so 480 is 08:00 and
        // 1020 is 17:00.
        String row = "{\"id\":\"00000000-0000-0000-0000-00000000000%d\",\"startMinute\":%d,\"locationId\":\"%s\",\"activity\":\"%s\"}";
        String v = "11111111-1111-1111-1111-111111111111", home = "22222222-2222-2222-2222-222222222222", work = "33333333-3333-3333-3333-333333333333";
        // One villager keyed by v with Home (CIRCLE) and Work (BOX), a schedule of three rows with
        // two of them at minute 480, and an extra entry under the key not-a-uuid.
        settings(world, "{\"schemaVersion\":1,\"allowSelfClaim\":true,\"villagers\":{\"" + v + "\":{\"villagerId\":\"" + v
                + "\",\"ownerId\":\"" + v + "\",\"trustedPlayers\":[],\"revision\":2,\"enabled\":true,\"locations\":{\"" + home + "\":"
                + place.formatted("Home", "CIRCLE") + ",\"" + work + "\":" + place.formatted("Work", "BOX") + "},\"home\":{\"locationId\":\""
                + home + "\"},\"sleep\":{\"policy\":\"BED\"},\"behavior\":{\"mode\":\"SCHEDULE\",\"freeLocationId\":null,\"schedule\":["
                + row.formatted(1, 1020, home, "STAY") + "," + row.formatted(2, 480, work, "WORK") + "," + row.formatted(3, 480, home, "STAY")
                + "]},\"movement\":{\"enabled\":false,\"blocks\":{},\"excludedLocations\":[],\"variation\":true,\"onlyListed\":false,"
                + "\"emergencyCrossing\":false}},\"not-a-uuid\":{}}}");
        // The last command turns self-claim off, and that change must end up in the migrated file.
        String out = run("/villagerlife status\n/villagerlife inspect " + v + "\n/welratro villagers\n/villagerlife selfclaim false");
        assertTrue(out.contains("[chat] Villager Life: 1 saved villagers."), out);
        // Next is the 480-minute Work row, shown as 08:00.
        assertTrue(out.contains("\nNext: Work at 08:00\n"), out);
        assertTrue(out.contains("  Problems: 2\n"), out);
        // Decodes the byte array the host saved back into JSON text.
        String saved = settings(world);
        // The migrated data is saved as schemaVersion 4, with allowSelfClaim false from the last
        // command of the run.
        assertTrue(saved.startsWith("{\"schemaVersion\":4,\"allowSelfClaim\":false,"), saved);
        // The old villager record is kept under a legacy_v1_ key, and the not-a-uuid entry is kept
        // verbatim.
        assertTrue(saved.contains("\"legacy_v1_" + v + "\":{") && saved.contains("\"not-a-uuid\":{}"), saved);
        // A second run reads the migrated file and must report the same count, next step and
        // problems.
        out = run("/villagerlife status\n/villagerlife inspect " + v + "\n/welratro villagers");
        assertTrue(out.contains("[chat] Villager Life: 1 saved villagers.") && out.contains("Next: Work at 08:00"), out);
        assertTrue(out.contains("  Problems: 2\n"), out);

        // Unknown version: read-only and kept as it was; unreadable management data starts fresh.
        Path damaged = dir.resolve("damaged/world");
        // schemaVersion 99 is not a version the host knows.
        settings(damaged, "{\"schemaVersion\":99,\"villagers\":{}}");
        // The exact text is kept so it can be compared byte for byte after the run.
        String original = Files.readString(damaged.resolve("data/villagerlife/villagers.snbt"));
        Files.createDirectories(damaged.resolve("data/welratro_villagers"));
        // Management data whose JSON string holds only a version field, written next to the
        // villager data.
        Files.writeString(damaged.resolve("data/welratro_villagers/management.snbt"), "{\"data\":{\"management\":\"{\\\"version\\\":2}\"}}");
        // Tries to change a setting and claim a villager on the damaged world, then opens the
        // dashboard's problem list.
        out = run(damaged, "/villagerlife selfclaim true\nvillager 3 -60 3\nhold compass\nuse villager 1\nclick 1\n/welratro villagers\nclick 2");
        // The selfclaim command fails inside the command handler instead of saving.
        assertTrue(out.contains("[chat] An unexpected error occurred trying to execute that command"), out);
        assertTrue(out.contains("[chat] More Life: Villagers: The saved data has an unknown or damaged version."), out);
        assertTrue(out.contains("  Problems: 1\n") && out.contains("Stored data needs recovery (1)"), out);
        // The unknown-version file must be unchanged after all the attempted edits.
        assertEquals(original, Files.readString(damaged.resolve("data/villagerlife/villagers.snbt")));
    }
}
