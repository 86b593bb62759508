/*
 * Runs the Villagers dashboard through the example host with scripted menu clicks and asserts on
 * the printed dialogs and chat lines. The helpers build shared script prefixes for claiming n
 * villagers, for one far and one near villager, and for a group named Farmers. The tests cover
 * listing, paging and filters, remote pause and setup copying, bulk actions and templates, the
 * 100-villager selection cap, access grants, forms made stale by another player, and recovery from
 * damaged saved data.
 */
package dev.welratro.villagers.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The management dashboard (/welratro villagers), run through the example host. */
class DashboardJobsTest extends ExampleHostRuns {
    /** Spawns n villagers at x = 1..n and claims each with the compass. */
    private static String claim(int n) {
        StringBuilder s = new StringBuilder();
        // Spawns every villager first, then claims each in turn and closes the menu before the
        // next.
        for (int i = 1; i <= n; i++) s.append("villager ").append(i).append(" -60 3\n");
        s.append("hold compass\n");
        for (int i = 1; i <= n; i++) s.append("use villager ").append(i).append("\nclick 1\nclose\n");
        return s.toString();
    }

    /** Villager #1 far away (its chunk unloads when the player leaves), #2 near. */
    private static final String FAR_AND_NEAR = "villager 300 -60 300\nvillager 3 -60 3\ntp 298 -60 298\nhold compass\n"
            + "use villager 1\nclick 1\nclose\ntp 0 -60 0\nuse villager 2\nclick 1\nclose\n";
    /** Opens the dashboard and adds the group Farmers; ends on the Groups & Templates page. */
    private static final String GROUP = "/welratro villagers\nclick 3\nclick 2\nset name Farmers\nclick 1\n";

    @Test
    void overviewListPagingFiltersAndProblems() {
        // A player run without operator rights is refused the dashboard.
        assertTrue(run("/welratro villagers", "--not-op").contains("[chat] You do not have access to the Villagers dashboard."));
        // Villager 1's only place is far away in unloaded terrain, so its route fails.
        String out = run(claim(13) + "use villager 1\nclick 6\nclick 3\nclick 2\ntp 300 -60 300\nuse block 300 -61 300\n"
                + "sneak on\nuse block 300 -61 300\nsneak off\nclick 7\nclose\ntp 0 -60 0\ntick 100\n"
                + "/welratro villagers\nclick 1\nclick 13\nclick 3\nset active paused\nclick 1\nclick 1\nset active all\n"
                + "set problems true\nclick 1");
        // All 13 claimed villagers are active, and only villager 1, whose place lies in unloaded
        // terrain, counts as a problem.
        assertTrue(out.contains("=== Dialog: Villagers · Overview\n  Managed villagers: 13\n  Active: 13   Paused: 0\n  Problems: 1\n"), out);
        // Thirteen villagers fill more than one page, so a second page and a Previous page option
        // appear.
        assertTrue(out.contains("13 matching villagers · Page 1"), out);
        assertTrue(out.contains("13 matching villagers · Page 2"), out);
        assertTrue(out.contains("[2] Previous page"), out);
        // Filtering on paused finds none, since no villager has been paused yet.
        assertTrue(out.contains("0 matching villagers · Page 1"), out);
        String problems = out.substring(out.lastIndexOf("=== Dialog: Villagers · Problems"));
        assertTrue(problems.contains("1 matching villagers"), problems);
        // The problem row names the place, One block, together with the AREA_UNAVAILABLE code.
        assertTrue(problems.contains(" → One block · Active\n! AREA_UNAVAILABLE · The search reached terrain that is not loaded."), problems);
    }

    @Test
    void remoteDetailPauseResumeAndCopySetup() {
        String out = run(FAR_AND_NEAR + GROUP + "click 4\nclick 1\nclick 3\nset status vanilla\nclick 1\n"
                // select the near villager and assign it the group
                + "click 3\nclick 1\nclick 4\nclick 5\nclick 1\n"
                // the unloaded one: detail, pause, copy setup from the near one
                + "click 2\nset status unloaded\nclick 1\nclick 3\nclick 1\nclick 2\n"
                + "click 1\nclick 1\nset schedule false\nclick 1\nclick 1\nclick 1\nclick 1\n"
                + "restart\n/welratro villagers\nclick 1\nclick 3\nset status unloaded\nclick 1\nclick 1\nclick 2\nclick 3");
        // The far villager's detail comes from stored data and shows no known destination while it
        // is unloaded.
        assertTrue(out.contains("Unloaded · minecraft:overworld\n  Last known destination: —\n"), out);
        assertTrue(out.contains("[1] Copy setup from villager\n  [2] Resume"), out);
        assertTrue(out.contains("=== Dialog: Copy setup · Choose source"), out);
        // Include Schedule (the default) with a source whose group has no template.
        assertTrue(out.contains("[chat] More Life: The source schedule or template is missing."), out);
        String after = out.substring(out.indexOf("> restart"));
        // After the restart one villager is paused and one active, so the pause made on the
        // unloaded villager was saved.
        assertTrue(after.contains("Active: 1   Paused: 1"), after);
        // The copy gave the target the source's group; the pause was saved.
        assertTrue(after.contains("Farmer · Farmers\nUnloaded → — · Paused"), after);
        // The output after the final click shows that villager active again.
        assertTrue(after.substring(after.lastIndexOf("> click 3")).contains("Farmer · Farmers\nUnloaded → — · Active"), after);
    }

    @Test
    void bulkActionsGroupsAndTemplates() {
        String out = run(claim(2) + GROUP + "click 2\nclick 1\nclose\n"
                + "/welratro villagers\nclick 1\nclick 4\nclick 1\nclick 2\nclick 5\nclick 5\nclick 1\n"
                // Groups & Templates → Farmers → Select members → bulk pause, then reselect and apply the template
                + "click 6\nclick 3\nclick 1\nclick 2\nclick 5\nclick 1\nclick 1\nclick 2\nclick 5\nclick 4\nclick 1\n"
                + "click 4\nclick 1\nclick 6");
        assertTrue(out.contains("=== Dialog: Bulk actions · 2 villagers"), out);
        assertTrue(out.contains("=== Dialog: Choose group\n  Apply to 2 selected villagers.\n  [1] Farmers"), out);
        assertTrue(out.contains("[1] View members\n  [2] Select members for bulk actions\n  [3] Edit group defaults"), out);
        assertTrue(out.contains("Click rows to select. Selected: 2 / 100"), out);
        // Takes the Farmers member list shown after the bulk pause, where the selection has gone
        // back to 0, and cuts it off at the next dialog.
        String paused = out.substring(out.indexOf("Selected: 0 / 100", out.indexOf("=== Dialog: Farmers")));
        assertEquals(2, count(paused.substring(0, paused.indexOf("=== Dialog")), "Farmer · Farmers\nPaused → — · Paused"), paused);
        assertTrue(out.contains("=== Dialog: Choose template\n  Apply to 2 selected villagers.\n  [1] New template"), out);
        assertTrue(out.contains("Schedule: New template"), out);
    }

    @Test
    void selectionStopsAtHundred() {
        // Claims 101 villagers, one more than the selection allows.
        StringBuilder s = new StringBuilder(claim(101)).append("/welratro villagers\nclick 1\nclick 15\n");
        for (int page = 0; page < 9; page++) {
            // Twelve rows on each of eight pages plus five on the ninth makes 101 row clicks; the
            // page-turn option is 13 on the first page and 14 on later pages.
            for (int i = 1; i <= (page < 8 ? 12 : 5); i++) s.append("click ").append(i).append('\n');
            s.append(page == 0 ? "click 13\n" : "click 14\n");
        }
        String out = run(s.toString());
        // Only 100 selections are kept, and the 101st click is refused with a chat message.
        assertTrue(out.contains("[9] Bulk actions (100)\n"), out);
        assertTrue(out.contains("[chat] More Life: Select at most 100 villagers."), out);
    }

    @Test
    void accessGrantsAndStaleForms() {
        // Bob is refused at first; the owner then grants him manage_all_villagers and
        // manage_global_settings, and the grants must survive a restart.
        String out = run(claim(1) + "player Bob\n/welratro villagers\nplayer Player\n/welratro villagers\nclick 6\nclick 2\n"
                + "set manage_all_villagers true\nset manage_global_settings true\nclick 1\nrestart\n"
                + "player Bob\n/welratro villagers\nclick 6\nclick 1\nclick 1\nclick 3\nclick 1\nclick 4\n"
                // Player pauses the villager while Bob's bulk form is open
                + "player Player\n/welratro villagers\nclick 1\nclick 3\nclick 1\nclick 4\nclick 1\nplayer Bob\nclick 1\n"
                // Player turns naming off while Bob's settings form is open
                + "/welratro villagers\nclick 5\nplayer Player\n/welratro villagers\nclick 5\nclick 1\nplayer Bob\nclick 1\n"
                // Player revokes Bob's grants while Bob's overview is open
                + "/welratro villagers\nplayer Player\n/welratro villagers\nclick 6\nclick 1\nset manage_all_villagers false\n"
                + "set manage_global_settings false\nclick 1\nplayer Bob\nclick 1");
        assertTrue(out.contains("[Bob] [chat] You do not have access to the Villagers dashboard."), out);
        assertTrue(out.contains("=== Dialog: Access · Bob"), out);
        assertTrue(out.contains("Your world grants:\n  Change global settings\n  Manage all villagers"), out);
        // Each open form Bob submits after the owner's change is rejected with its own message
        // instead of acting on outdated data.
        assertTrue(out.contains("[Bob] [chat] More Life: Library changed. Reopen bulk actions."), out);
        assertTrue(out.contains("[Bob] [chat] More Life: Settings or permissions changed. Reopen this page."), out);
        assertTrue(out.contains("[Bob] [chat] More Life: This management session expired or your access was revoked."), out);
    }

    /** Edits the JSON held in the villager world data's byte field. */
    private void damage(String from, String to) throws Exception {
        // Reads the settings text of the saved world, applies one literal replacement and writes
        // it back, so the next run loads the altered data.
        Path world = dir.resolve("world");
        settings(world, settings(world).replace(from, to));
    }

    @Test
    void settingsAndStoredDataRecovery() throws Exception {
        // Naming off, self-claim on; then Bob claims a villager of his own and sees only that one.
        String out = run(claim(2) + "villager 5 -60 5\n/welratro villagers\nclick 5\nclick 1\nclick 2\nclose\nplayer Bob\n"
                + "hold compass\nuse villager 3\nclick 1\nclose\ntick 20\n/welratro villagers\nplayer Player\nrestart\n"
                + "/welratro villagers\nclick 5");
        // Before the restart Bob's overview lists only the villager he claimed himself.
        assertTrue(out.contains("=== Dialog: Villagers · Overview\n  Managed villagers: 1\n"), out);
        String after = out.substring(out.indexOf("> restart"));
        // After the restart the owner sees all three: the two claimed at the start and Bob's.
        assertTrue(after.contains("Managed villagers: 3\n"), after);
        assertTrue(after.contains("Automatically name managed villagers: OFF\n"), after);
        assertTrue(after.contains("[1] Turn automatic naming ON\n  [2] Disable self-claim"), after);

        // Inserts an empty record under the key broken at the start of the villagers map.
        damage("\"villagers\":{\"", "\"villagers\":{\"broken\":{},\"");
        out = run("/welratro villagers\nclick 2\nclick 3\nplayer Bob\n/welratro villagers\nclick 2");
        String bob = out.substring(out.indexOf("> player Bob"));
        // Bob sees neither the damaged record nor any problem, while the owner's overview counts
        // it.
        assertTrue(bob.contains("Problems: 0\n") && !bob.contains("Stored data"), bob);
        assertTrue(out.contains("Problems: 1\n"), out);
        assertTrue(out.contains("[3] Stored data needs recovery (1)"), out);
        assertTrue(out.contains("=== Dialog: Stored data recovery"), out);
        assertTrue(out.contains("  broken\n  This record could not be loaded. Original data is preserved for recovery.\n"), out);

        // An unknown schema version puts the whole world data into recovery, not just one record.
        damage("\"schemaVersion\":4", "\"schemaVersion\":9");
        out = run("/welratro villagers\nclick 2\nclick 3\nclick 1\nclick 4\nclick 5\nclick 2");
        assertTrue(out.contains("  World data\n  Stored data requires recovery. Editing is disabled; original data is preserved.\n"), out);
        assertTrue(out.contains("[chat] More Life: The saved data has an unknown or damaged version."), out);
    }
}
