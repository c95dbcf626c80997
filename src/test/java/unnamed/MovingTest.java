/*
 * Loads levels on the test thread and steps Level by hand with held and pressed key masks, then
 * checks the player's position and state word after each move. place leaves the player idle on the
 * floor at the given x, facing right.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class MovingTest {

    @Test
    public void holdingADirectionWalksThenRuns() throws Exception {
        Player player = load(1, 0);
        place(player, 3, 300);
        // Walking adds 7 a tick, so 300 + 3 × 7 = 321; five more held ticks turn the walk into
        // running.
        ticks(3, HELD_RIGHT);
        assertEquals(321, player.posX);
        assertEquals(0x20, player.state);
        ticks(5, HELD_RIGHT);
        assertEquals("running", 0x40, player.state);
        tick(0, 0);
        assertEquals(0, player.state);
    }

    @Test
    public void jumpsAndCrouch() throws Exception {
        Player player = load(1, 0);
        place(player, 3, 300);
        // KEY_3 jumps forward and KEY_2 jumps straight up, and each lands back on the floor at y
        // 82.
        press(KEY_3);
        ticks(5, 0);
        assertTrue("in the air", player.posY < 82);
        ticks(6, 0);
        assertEquals("a far jump lands 40 further", 340, player.posX);
        assertEquals(82, player.posY);

        press(KEY_2);
        ticks(2, 0);
        assertTrue("a jump up", player.posY < 82);
        assertEquals(340, player.posX);
        ticks(5, 0);
        assertEquals(82, player.posY);

        press(KEY_DOWN);
        assertEquals("crouching", 0x80, player.state);
        press(KEY_2);
        assertEquals(0, player.state & 0x80);
    }

    @Test
    public void climbsOntoACrateAndFallsOffItsFarSide() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 184);
        press(KEY_2);
        ticks(6, 0);
        assertEquals("on the crate", 56, player.posY);
        ticks(5, HELD_RIGHT);
        tick(0, 0);
        // Walking off the crate's far edge leaves the low five state bits at 14 before the fall to
        // the floor.
        assertEquals(14, player.state & 0x1f);
        ticks(5, 0);
        assertEquals("fell to the floor", 82, player.posY);
    }
}
