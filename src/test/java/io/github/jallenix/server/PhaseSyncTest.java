/*
 * Checks automatic phase alignment with Alice at x=0 and Bob at x=3, using loop.json (21 ticks per
 * cycle) and the one-shot once.json. Each test compares the tick each viewer is told an emote
 * starts at.
 */
package io.github.jallenix.server;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PhaseSyncTest extends ServerTestBase {

    @BeforeEach
    void emotes() throws Exception {
        start();
        // Loop de endTick 20 a partir do 0: 21 ticks por volta.
        write("loop.json", emote("Dança", true, 20));
        write("once.json", emote("Aceno", false, 40));
        run("join Alice 0 0", "join Bob 3 0");
    }

    @Test
    void lateStarterGetsTheNeighbourPhaseWrappedInsideTheLoop() {
        // Alice starts, 30 ticks pass, then Bob starts: 30 mod 21 = 9, so Bob starts at tick 9,
        // and even Carol 100 blocks away is sent that tick.
        run("join Carol 100 0", "Alice emote loop.json", "tick 30");
        String out = run("Bob emote loop.json");
        assertHas(out, "Bob <- [emote] Bob toca Dança no tick 9");
        assertHas(out, "Alice <- [emote] Bob toca Dança no tick 9");
        assertHas(out, "Carol <- [emote] Bob toca Dança no tick 9");
    }

    @Test
    void newTrackerGetsTheRegisteredPhaseInsteadOfEmotecraftsOwn() {
        run("Alice emote loop.json", "tick 30", "Bob emote loop.json", "tick 5");
        String out = run("join Dave 5 0");
        // Bob was aligned to Alice 5 ticks ago, so both are at (30 + 5) mod 21 = 14 when Dave
        // starts watching.
        assertHas(out, "Dave <- [emote] Bob toca Dança no tick 14");
        assertHas(out, "Dave <- [emote] Alice toca Dança no tick 14");
    }

    @Test
    void stoppedEmoteLeavesTheRegistry() {
        run("Alice emote loop.json", "tick 5", "Alice stop", "tick 5");
        String out = run("Bob emote loop.json");
        // A stopped emote leaves the registry, so Bob starts at tick 0 and is not sent his own
        // emote again.
        assertHas(out, "Alice <- [emote] Bob toca Dança no tick 0");
        assertLacks(out, "Bob <- [emote] Bob");
    }

    @Test
    void noAlignmentBeyondTheRadiusWhenDisabledOrForOneShots() {
        run("join Eve 30 0", "Alice emote loop.json", "tick 5");
        // Eve at x=30 is beyond the search radius of 16, so she is not aligned.
        String out = run("Eve emote loop.json");
        assertHas(out, "Alice <- [emote] Eve toca Dança no tick 0");
        assertLacks(out, "Eve <- [emote] Eve");

        SyncConfig.PHASE_SYNC_ENABLED.set(false);
        out = run("Bob emote loop.json");
        assertHas(out, "Alice <- [emote] Bob toca Dança no tick 0");
        assertLacks(out, "Bob <- [emote] Bob");
        SyncConfig.PHASE_SYNC_ENABLED.set(true);

        // A one-shot emote is never aligned, even next to the same emote.
        out = run("Alice emote once.json", "tick 5", "Bob emote once.json");
        assertHas(out, "Alice <- [emote] Bob toca Aceno no tick 0");
        assertLacks(out, "Bob <- [emote] Bob");
    }

    @Test
    void compensateLatencyAddsHalfOfEachReceiversPing() {
        SyncConfig.COMPENSATE_LATENCY.set(true);
        // Carol joins with a ping of 200 ms; half is 100 ms, i.e. 2 ticks, so she sees her start
        // at 5 + 2 = 7 while Alice is sent 5.
        run("join Carol 4 0 200", "Alice emote loop.json", "tick 5");
        String out = run("Carol emote loop.json");
        assertHas(out, "Carol <- [emote] Carol toca Dança no tick 7");
        assertHas(out, "Alice <- [emote] Carol toca Dança no tick 5");
    }
}
