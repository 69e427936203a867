/*
 * Runs the built plug-in inside the server jar as a separate process and checks three results: the
 * console text it prints, the punishment table it leaves in plugins/antiafkfishing/playerData.db,
 * and its saved config.yml. Each test feeds console commands on standard input through run, which
 * blocks until the server exits. editConfig uses one throwaway run to get the default config
 * written, then rewrites it before the test's own run. rows reads the table only after that run
 * has ended, and assertPrinted searches the output with regexes.
 */
package quanenia.spigot.antifish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job played on the stand-in server (stubs/target/server.jar) with the built plug-in in its plugins/ folder.
class MainActivityTest {
    /**
     * JUnit makes a new empty folder for each test and it serves as the server's working
     * directory, so plugins/ and the database start empty every time.
     */
    @TempDir
    Path dir;

    // Starts the server in dir, types the commands at its console and returns all that it printed.
    private String run(String... commands) throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        // Files.copy refuses an existing target, so a second run in the same folder needs the jar
        // removed first.
        Files.copy(Path.of("target/antiafkfishing.jar"), dir.resolve("plugins/antiafkfishing.jar"));
        // Merging the error stream puts the server's stack traces into the text run returns, and
        // so into failure messages.
        Process server = new ProcessBuilder("java", "-jar", Path.of("stubs/target/server.jar").toAbsolutePath().toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All commands go in one write, separated by newlines; one argument may itself hold
        // newlines and so several commands. Closing the stream makes the console's readLine return
        // null, which ends the server loop, disables the plug-in and lets the process exit.
        server.getOutputStream().write(String.join("\n", commands).getBytes());
        server.getOutputStream().close();
        // readAllBytes returns only once the process has closed its output, so the whole run is
        // over before any assertion.
        return new String(server.getInputStream().readAllBytes());
    }

    // Starts the server once so that it saves config.yml, then edits that file: each text, then its replacement.
    private void editConfig(String... replacements) throws Exception {
        run();
        // Without this, the test's own run would fail when it copies the jar again.
        Files.delete(dir.resolve("plugins/antiafkfishing.jar"));
        Path file = dir.resolve("plugins/antiafkfishing/config.yml");
        String config = Files.readString(file);
        for (int i = 0; i < replacements.length; i += 2) {
            // Arguments come in pairs, the text then its replacement, and String.replace changes
            // every occurrence.
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(file, config);
    }

    /**
     * Each row comes back as nickname and pun joined by a space, for example "Steve 0".
     */
    private List<String> rows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/antiafkfishing/playerData.db"));
             ResultSet rs = conn.createStatement().executeQuery("SELECT nickname, pun FROM punishment")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getInt(2));
            }
        }
        return rows;
    }

    private static void assertPrinted(String output, String... regexes) {
        for (String regex : regexes) {
            // find matches anywhere, so a regex need not cover a whole line; the failure message
            // carries the full output.
            assertTrue(Pattern.compile(regex).matcher(output).find(), regex + " not in:\n" + output);
        }
    }

    @Test
    void firstStartCreatesDatabaseTableAndConfig() throws Exception {
        // rows would throw if the punishment table were missing, so an empty list proves it was
        // created with no rows.
        assertFalse(run().contains("SQLITE"));
        assertEquals(List.of(), rows());
        assertTrue(Files.exists(dir.resolve("plugins/antiafkfishing/config.yml")));
    }

    @Test
    void joinAddsOneRowPerPlayer() throws Exception {
        // Steve's rejoin after quitting must not add a second row.
        run("join Steve", "quit Steve", "join Steve", "join Alex");
        assertEquals(List.of("Steve 0", "Alex 0"), rows());
    }

    @Test
    void fishingWithRodStartsOneSessionThatAsksTheSum() throws Exception {
        // The first cast has no rod and must not start a session. The rod then goes in slot 40,
        // the server's off hand, and the two later casts must start only one session, counted by
        // splitting on Activated. wait 30 is 600 ticks, enough for the 25s warning and the 30s
        // question.
        String output = run("join Steve", "fish Steve", "give Steve 40 fishing_rod", "fish Steve", "fish Steve",
                "wait 30");
        assertEquals(1, output.split("Activated").length - 1, output);
        assertPrinted(output, "\\[0s] to Steve: .* - Warning Status : 0/3", "\\[25s] to Steve: .* - 5 Seconds Before",
                "\\[30s] to Steve: sound BLOCK_ANVIL_PLACE", "\\[30s] to Steve: .* - Count : \\d+ \\+ \\d+ = \\?");
    }

    @Test
    void answerEndsSessionAndNoAnswerReachesOthers() throws Exception {
        // random_number 1 makes the question 1 + 1, so 5 is wrong and 2 is right. The answers must
        // not reach the chat, while hi, sent before the question, must reach Alex, and no kick may
        // follow in the last ten seconds.
        editConfig("random_number: 10", "random_number: 1");
        String output = run("join Steve", "join Alex", "give Steve 0 fishing_rod", "fish Steve", "chat Steve hi",
                "wait 30", "chat Steve 5", "chat Steve 2", "wait 10");
        assertPrinted(output, "to Alex: <Steve> hi", "Count : 1 \\+ 1 = \\?", "WRONG ANSWERR, 10 seconds before kicked",
                "to Steve: .* - Correct, Happy Fishing");
        assertFalse(output.contains("<Steve> 5") || output.contains("<Steve> 2") || output.contains("Kicked"), output);
    }

    @Test
    void timeoutWarnsAndKicksThenPunishesPastMaxWarn() throws Exception {
        // Each round gives the rod, casts, waits 40 seconds with no answer so Steve is kicked,
        // then rejoins him.
        String timeout = "give Steve 0 fishing_rod\nfish Steve\nwait 40\njoin Steve";
        // The last session ends with no rod held, so it just ends.
        String output = run("join Steve\nlevel Steve 37\ngive Steve 1 diamond", timeout, timeout, timeout, timeout,
                "give Steve 0 fishing_rod\nfish Steve\ngive Steve 0 air\nwait 40");
        // Four kicks push the warnings to 3/3. A rejoin then shows level 37 cut to 18 (50% from
        // the default exp_set, rounded down) and an empty inventory, and pun is back to 0 in the
        // table.
        assertEquals(4, output.split("broadcast: .* - Steve Kicked by Anti AFK-Fishing").length - 1, output);
        assertPrinted(output, "Warning Status : 3/3", "Steve joined, level 37, items \\[0=FISHING_ROD, 1=DIAMOND]",
                "Steve joined, level 18, items \\[]", "Disabled\\s*$");
        assertEquals(List.of("Steve 0"), rows());
    }

    @Test
    void leavingTheRodEndsSessionUnlessTakenAgain() throws Exception {
        // Both players leave the rod at second 0, but Alex takes it back, so only Steve's session
        // ends, between 5 and 9 seconds. Alex still gets the question at 30 and the kick at 40.
        String output = run("join Steve", "join Alex", "give Steve 0 fishing_rod", "give Alex 0 fishing_rod",
                "fish Steve", "fish Alex", "slot Steve 1", "slot Alex 1", "slot Alex 0", "wait 40");
        assertPrinted(output, "to Steve: .* - You are not holding a fishing rod", "\\[[5-9]s] to Steve: .* - Disabled",
                "\\[30s] to Alex: .* - Count", "\\[40s] broadcast: .* - Alex Kicked");
        assertFalse(output.contains("Steve Kicked"), output);
    }

    @Test
    void quitDuringSessionEndsItWithoutWarning() throws Exception {
        // The quit at 35 seconds falls between the question at 30 and the kick that would come at
        // 40; wait 10 runs past that point.
        assertFalse(run("join Steve", "give Steve 0 fishing_rod", "fish Steve", "wait 35", "quit Steve", "wait 10")
                .contains("Kicked"));
    }

    @Test
    void editedSettingsCountAtNextStart() throws Exception {
        // delay_time 10 and delay_answerr 5 move the warning to 5s, the question to 10s and the
        // kick to 15s. max_warn 0 punishes the first kick, exp_set 25 leaves level 40 at 10, and
        // clearInventory 0 keeps the rod.
        editConfig("delay_time: 30", "delay_time: 10", "delay_answerr: 10", "delay_answerr: 5", "max_warn: 3",
                "max_warn: 0", "clearInventory: 1", "clearInventory: 0", "exp_set: 50", "exp_set: 25",
                "random_number: 10", "random_number: 1");
        String output = run("join Steve", "level Steve 40", "give Steve 0 fishing_rod", "fish Steve", "wait 15",
                "join Steve");
        assertFalse(output.contains("Inventory will be cleared"), output);
        assertPrinted(output, "Level will decreased 25% of your level", "Warning Status : 0/0",
                "\\[5s] to Steve: .* - 5 Seconds Before", "\\[10s] to Steve: .* - Count : 1 \\+ 1 = \\?",
                "\\[15s] broadcast: .* - Steve Kicked", "Steve joined, level 10, items \\[0=FISHING_ROD]");
    }
}
