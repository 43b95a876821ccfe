/*
 * Runs the server end to end through the Knot launcher, once per test in a fresh temporary
 * directory. Each test feeds its console commands on standard input, then checks the captured
 * console text and the saved config/lanraria/state.json. The server ticks after each command and
 * stops at the end of input. Some tests call run twice: Knot builds a new class loader per launch,
 * so the second run gets a new scoreboard and new players but keeps the same directory and state
 * file.
 */
package ru.lanraria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Knot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the server as the README does, in a directory of its own, and drives its console. */
class LanraRiaModTest {
    /**
     * Puts a carved pumpkin on Alex's head through the console's item command; PUMPKIN_OFF
     * replaces it with air, which the tests use as taking the pumpkin off.
     */
    private static final String PUMPKIN_ON = "item replace entity Alex armor.head with carved_pumpkin";
    private static final String PUMPKIN_OFF = "item replace entity Alex armor.head with air";

    /**
     * A new empty directory per test, handed to Knot as the server directory, so
     * config/lanraria/state.json never carries over from another test.
     */
    @TempDir
    Path dir;

    /**
     * Launches one server with the given lines as console input and returns all it printed. No
     * trailing newline or stop is needed, since the console ends at end of input. Output and error
     * share one buffer, so log warnings and command replies can be searched together.
     */
    private String run(String... commands) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(console, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(String.join("\n", commands).getBytes(StandardCharsets.UTF_8)));
        System.setOut(capture);
        System.setErr(capture);
        try {
            Knot.main(new String[] {dir.toString()});
        } finally {
            // Restored even when the launch throws, so a failed test leaves JUnit's own streams in
            // place.
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    private String state() throws Exception {
        return Files.readString(dir.resolve("config/lanraria/state.json"));
    }

    @Test
    void startMergesSavedStateAndRegistersHandlers() throws Exception {
        Files.createDirectories(dir.resolve("config/lanraria"));
        // Steve is not online. Once Alex, who is on no team, is hidden, the expected file keeps
        // Steve and adds Alex with an empty team name.
        Files.writeString(dir.resolve("config/lanraria/state.json"), "{\"Steve\":\"red\"}");
        String console = run("join Alex", PUMPKIN_ON);
        assertTrue(console.contains("[LanraRia] INIT START") && console.contains("[LanraRia] INIT DONE"), console);
        assertEquals("{\"Steve\":\"red\",\"Alex\":\"\"}", state());
        // Drops the closing brace: startup must still finish, and the unreadable contents are
        // expected to give way to a file with only the new entry.
        Files.writeString(dir.resolve("config/lanraria/state.json"), "{\"Steve\":\"red\"");
        assertTrue(run("join Alex", PUMPKIN_ON).contains("[LanraRia] INIT DONE"));
        assertEquals("{\"Alex\":\"\"}", state());
    }

    @Test
    void pumpkinMovesPlayerToPumpkinTeamWithOldSettings() throws Exception {
        String console = run("team add red", "team modify red color red", "team modify red prefix [R]",
                "team join red Alex", "join Alex", PUMPKIN_ON, "team list");
        assertTrue(console.contains("red [] nametag=ALWAYS"), console);
        assertTrue(console.contains("pumpkin_Alex [Alex] nametag=NEVER color=red prefix=[R]"), console);
        assertEquals("{\"Alex\":\"red\"}", state());
    }

    @Test
    void pumpkinOffRestoresTeamAndDeletesPumpkinTeam() throws Exception {
        String console = run("team add red", "team join red Alex", "join Alex", PUMPKIN_ON, PUMPKIN_OFF, "team list");
        assertTrue(console.contains("red [Alex]"), console);
        // The bracket matches only a team-list line, so other output naming pumpkin_Alex does not
        // trip this check.
        assertFalse(console.contains("pumpkin_Alex ["), console);
        assertEquals("{}", state());
    }

    @Test
    void othersSeeOriginalTeamWhileItExists() throws Exception {
        String console = run("team add red", "team join red Alex", "join Alex", PUMPKIN_ON, "list", "team remove red", "list");
        assertTrue(console.contains("Alex team=red head=carved_pumpkin\n"), console);
        assertTrue(console.contains("Alex team=pumpkin_Alex head=carved_pumpkin\n"), console);
    }

    @Test
    void teamCommandsWhileHiddenAreRecordedForLater() throws Exception {
        String console = run("team add red", "team add blue", "team join red Alex", "team join red Bob", "join Alex",
                "join Bob", PUMPKIN_ON, "item replace entity Bob armor.head with carved_pumpkin",
                "team join blue Alex", "team leave Bob", "list",
                PUMPKIN_OFF, "item replace entity Bob armor.head with air", "list");
        // Moving a hidden player to another team is refused at once, yet the last list expects
        // both changes to land on restore: Alex ends on blue, and Bob, who left his team while
        // hidden, ends with no team.
        assertTrue(console.contains("Could not add Alex to team blue"), console);
        assertTrue(console.contains("Bob team=pumpkin_Bob head=carved_pumpkin"), console);
        assertTrue(console.contains("Alex team=blue head=air\nBob team=none head=air"), console);
    }

    @Test
    void rejoinWithPumpkinIsTrackedAgain() throws Exception {
        String console = run("team add red", "team join red Alex", "join Alex", PUMPKIN_ON, "leave Alex", "join Alex",
                PUMPKIN_OFF, "team list");
        assertTrue(console.contains("Alex already on pumpkin team"), console);
        assertTrue(console.contains("red [Alex]"), console);
        assertFalse(console.contains("pumpkin_Alex ["), console);
    }

    @Test
    void restartRestoresPlayerLeftOnPumpkinTeam() throws Exception {
        run("team add red", "team join red Alex", "join Alex", PUMPKIN_ON);
        // A second launch on the same directory puts Alex back on pumpkin_Alex, as the first run
        // left him. Joining with no pumpkin must then move him to red from the saved state and
        // delete that team.
        String console = run("team add red", "team add pumpkin_Alex", "team join pumpkin_Alex Alex", "join Alex", "team list");
        assertTrue(console.contains("red [Alex]"), console);
        assertFalse(console.contains("pumpkin_Alex ["), console);
    }

    @Test
    void playerWithNoTeamGoesBackToNoTeam() throws Exception {
        String console = run("join Alex", PUMPKIN_ON, "list", PUMPKIN_OFF, "list", "team list");
        assertTrue(console.contains("Alex team=pumpkin_Alex head=carved_pumpkin"), console);
        assertTrue(console.endsWith("Alex team=none head=air\nTeams:\n"), console);
    }

    @Test
    void missingTeamsAreWarnedAndRestoreGoesOn() throws Exception {
        String console = run("team add red", "team add blue", "team join red Alex", "team join blue Bob", "join Alex",
                "join Bob", PUMPKIN_ON, "item replace entity Bob armor.head with carved_pumpkin", "team remove red",
                "team remove pumpkin_Bob", PUMPKIN_OFF, "item replace entity Bob armor.head with air", "list");
        assertTrue(console.contains("WARN ru.lanraria.LanraRiaMod - Original team 'red' not found for Alex"), console);
        assertTrue(console.contains("WARN ru.lanraria.LanraRiaMod - Pumpkin team pumpkin_Bob not found"), console);
        assertTrue(console.contains("Alex team=none head=air\nBob team=blue head=air"), console);
        assertFalse(console.contains("pumpkin_Alex ["), console);
    }

    @Test
    void twoPlayersWithOtherCharactersAreHiddenAtOnce() throws Exception {
        String console = run("team add red", "team add blue", "team join red Alex", "team join blue Bob-2.", "join Alex",
                "join Bob-2.", PUMPKIN_ON, "item replace entity Bob-2. armor.head with carved_pumpkin", "team list",
                PUMPKIN_OFF, "list");
        assertTrue(console.contains("pumpkin_Alex [Alex] nametag=NEVER"), console);
        // The name 'Bob-2.' is expected to give the team pumpkin_Bob2, with the hyphen and dot
        // dropped. Only Alex takes the pumpkin off, so Bob-2. still shows blue while blue exists.
        assertTrue(console.contains("pumpkin_Bob2 [Bob-2.] nametag=NEVER"), console);
        assertTrue(console.contains("Alex team=red head=air\nBob-2. team=blue head=carved_pumpkin"), console);
    }
}
