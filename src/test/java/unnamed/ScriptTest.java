package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The scene-script runner's flow control and arithmetic (opcodes 0, 1, 2 and 38),
 * run by the game's own startScript/updateScript on scripts given here. On the title screen
 * no sprite runs scripts, so the test thread takes the game thread's place and calls updateScript
 * itself. Every script ends with a terminator (op 3), which never runs. Variables 100.. are free
 * progress slots; progress[1] = 1 as after a new game, so the story purchase gate stays shut.
 */
public class ScriptTest {

    private static GameHarness toTitle() {
        GameHarness h = GameHarness.toTitle();
        short[] progress = (short[]) h.get("progress");
        progress[1] = 1;
        progress[4] = 0;
        return h;
    }

    /**
     * Calls a static GameCanvas method through a method handle: JDK 17 turns a reflective Method
     * called often into generated code that the MIDlet class loader refuses (GameHarness.call).
     */
    private static void call(GameHarness h, String name, Object... args) {
        // Matches by name and parameter count only, so the first declared overload with that count
        // is taken.
        for (Method m : h.gameClass("unnamed.GameCanvas").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    // setAccessible comes first so that unreflect accepts private methods.
                    // invokeWithArguments unboxes the Integer arguments.
                    MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                    return;
                } catch (Throwable e) {
                    // Wrapped with the method name, so a failure inside the game says which call
                    // failed.
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Starts {@code commands} as script 0 and runs one update: commands that finish at once all run. */
    private static void run(GameHarness h, short[]... commands) {
        // Replaces the whole script table with one script (id 0) whose commands are the given
        // arrays.
        h.set("scripts", new short[][][] {commands});
        h.set("scriptIds", new short[] {0});
        h.set("scriptCount", 1);
        call(h, "startScript", 0, -1);
        call(h, "updateScript");
    }

    private static short[] c(int... v) {
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            // Values are cut to short, so each one has to fit -32768..32767 to reach the runner
            // unchanged.
            s[i] = (short) v[i];
        }
        return s;
    }

    /**
     * The terminator that closes every script. A jump to the last index lands here and ends the
     * script.
     */
    private static final short[] END = {3};

    @Test
    public void variablesConditionsAndJumps() {
        try (GameHarness h = toTitle()) {
            short[] v = (short[]) h.get("progress");

            // Op 0: var, operation, source 0 (number) / 1 (another variable), number, variable.
            run(h, c(0, 100, 0, 0, 7), // = 7
                    c(0, 100, 1, 0, 5), // + 5 -> 12
                    c(0, 100, 2, 0, 2), // - 2 -> 10
                    c(0, 100, 3, 0, 6), // * 6 -> 60
                    c(0, 100, 4, 0, 7), // / 7 -> 8
                    c(0, 100, 5, 0, 5), // % 5 -> 3
                    c(0, 101, 0, 0, 10), // v101 = 10
                    c(0, 101, 2, 1, 0, 100), // v101 -= v100 -> 7
                    c(0, 102, 0, 1, 0, 101), // v102 = v101 -> 7
                    c(0, 103, 0, 0, 1)); // the last command: never runs
            // 7+5=12, 12-2=10, 10*6=60, 60/7=8 (integer division), 8%5=3, and v101 = 10-3 = 7.
            // v103 stays 0 because the last command of a script is never executed, whatever its
            // opcode.
            assertArrayEquals(new short[] {3, 7, 7, 0}, new short[] {v[100], v[101], v[102], v[103]});
            // No command waits, so all of them ran inside the single updateScript call.
            assertFalse("the script ended within the one update", h.getBoolean("scriptRunning"));

            // Op 1: var, comparison, source, number [, variable], target. True goes on with the
            // next command; false goes on after the target.
            int[][] cases = { // comparison, value, bound, holds
                {0, 4, 5, 1}, {0, 5, 5, 0}, {1, 5, 5, 1}, {1, 6, 5, 0}, {2, 6, 5, 1}, {2, 5, 5, 0},
                {3, 5, 5, 1}, {3, 4, 5, 0}, {4, 5, 5, 1}, {4, 4, 5, 0}, {5, 4, 5, 1}, {5, 5, 5, 0}};
            // Each pair of rows pins a comparison with one true and one false case: 0 <, 1 <=, 2
            // >, 3 >=, 4 ==, 5 !=.
            for (int[] k : cases) {
                for (int source = 0; source < 2; source++) {
                    v[110] = (short) k[1];
                    v[112] = (short) k[2];
                    // The markers are reset for every case so that a 1 left by an earlier case
                    // cannot pass this one.
                    v[111] = 0;
                    v[113] = 0;
                    // Source 1 compares against v112, which holds the same bound. Its number field
                    // is then a 0 placeholder, and the target is command 2.
                    short[] test = source == 0 ? c(1, 110, k[0], 0, k[2], 2) : c(1, 110, k[0], 1, 0, 112, 2);
                    run(h, test, c(0, 111, 0, 0, 1), // 1: only when it holds
                            c(0, 113, 0, 0, 1), // 2: the target: only when it holds
                            c(0, 113, 1, 0, 2), // 3: always
                            END);
                    String what = "comparison " + k[0] + " of " + k[1] + " and " + k[2] + " (source " + source + ")";
                    assertEquals(what, k[3], v[111]);
                    // If it holds, v113 = 1 then +2 = 3. If not, the jump goes on after command 2,
                    // so only +2 runs and v113 = 2.
                    assertEquals(what, k[3] == 1 ? 3 : 2, v[113]);
                }
            }

            // Op 2 jumps: it goes on after its target. A loop: v120 counts 1..10, v121 sums them.
            run(h, c(0, 120, 0, 0, 0), // 0
                    c(0, 121, 0, 0, 0), // 1
                    c(0, 120, 1, 0, 1), // 2: v120 += 1
                    c(0, 121, 1, 1, 0, 120), // 3: v121 += v120
                    c(1, 120, 0, 0, 10, 5), // 4: while v120 < 10 ...
                    c(2, 1), // 5: ... go on at 2
                    c(2, 7), // 6: skip 7
                    c(0, 122, 0, 0, 99), // 7: never
                    c(0, 123, 0, 0, 1), // 8
                    END);
            // v120 is raised before the test, so the body runs for 1..10. At 10 the test fails and
            // the runner goes on after command 5.
            assertEquals(10, v[120]);
            // 1+2+...+10 = 55.
            assertEquals(55, v[121]);
            // Command 6 jumps past command 7, so v122 keeps 0.
            assertEquals(0, v[122]);
            assertEquals(1, v[123]);
            assertFalse(h.getBoolean("scriptRunning"));
        }
    }

    @Test
    public void op22WaitsForItsHintEachTimeItIsShown() {
        try (GameHarness h = toTitle()) {
            short[] v = (short[]) h.get("progress");
            // Op 22: image (-1 none), 0 with text, text. The first hint closes by itself.
            run(h, c(22, -1, 0, 1), c(0, 140, 0, 0, 1), END);
            assertTrue(h.getBoolean("hintOn"));
            // The first hint is waited out, not confirmed.
            h.waitUntil("the hint closes by itself", () -> !h.getBoolean("hintOn"), 10000);
            // An extra update is needed after the hint closes before the script moves past op 22.
            call(h, "updateScript");
            assertEquals(1, v[140]);
            // The next hint counts its frames anew: it stays up and ignores an early confirm.
            run(h, c(22, -1, 0, 1), c(0, 141, 0, 0, 1), END);
            // Pressed right after the hint opens, too early for it to close.
            h.tap(GameHarness.FIRE);
            assertTrue("the second hint is still up", h.getBoolean("hintOn"));
            // After 22 frames the same confirm is accepted.
            h.waitFrames(22);
            h.tap(GameHarness.FIRE);
            assertFalse(h.getBoolean("hintOn"));
            call(h, "updateScript");
            assertEquals(1, v[141]);
        }
    }

    @Test
    public void op38ChangesAVariableAndWaitsForItsPopup() {
        try (GameHarness h = toTitle()) {
            short[] v = (short[]) h.get("progress");
            v[130] = 6;
            // 6 * 3 gives the 18 checked below.
            v[131] = 3;
            // Op 38: var, operation, source, number, variable, text; then it waits for the popup.
            run(h, c(38, 130, 3, 1, 0, 131, 1), // v130 *= v131
                    c(0, 132, 0, 0, 1), END);
            assertEquals(18, v[130]);
            assertTrue(h.getBoolean("showPopupB"));
            // The popup shows string 1 of loadString, split over popupLines.
            assertEquals(h.call("loadString", 1), String.join("", (String[]) h.get("popupLines")));
            call(h, "updateScript");
            // Two updates while the popup is open: the script must not pass op 38.
            call(h, "updateScript");
            assertTrue("the script waits for the popup", h.getBoolean("scriptRunning"));
            assertEquals(0, v[132]);
            // The right soft key closes the popup (the game thread reads the keys); the next
            // update goes on.
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("showPopupB"));
            call(h, "updateScript");
            assertEquals(1, v[132]);
            assertFalse(h.getBoolean("scriptRunning"));
        }
    }
}
