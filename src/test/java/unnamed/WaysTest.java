/*
 * Walks the player through the ways between areas and the switches that open or change them, on
 * levels loaded and ticked on the test thread. Objects are reached by area, group and index, as in
 * objects[4][1] for a passage. area() gives the area the player stands in now.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class WaysTest {

    @Test
    public void aDoorLeadsToAnotherAreaWithItsNameAndTheCompass() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 595);
        press(KEY_2);
        assertEquals(1, player.level);
        assertSame(Level.levels[1], Level.activeLevel);
        assertEquals(app.texts[33][1], message());
        assertEquals(3, Level.mode);
        ticks(2, HELD_LEFT);
        assertEquals("the compass goes as the player leaves the door", 1, Level.mode);
    }

    @Test
    public void theFloorSwitchUnlocksItsDoor() throws Exception {
        Player player = load(0, 0);
        place(player, 1, 95);
        // The door at 95 in area 1 refuses the first KEY_2; walking to 700 trips the floor switch,
        // and after that the same key takes the player to area 2.
        press(KEY_2);
        ticks(7, 0);
        assertEquals("locked", 1, player.level);
        place(player, 1, 700);
        assertEquals(app.texts[39][0], message());
        place(player, 1, 95);
        press(KEY_2);
        assertEquals(2, player.level);
    }

    @Test
    public void aFloorSwitchCanRemoveABarrier() throws Exception {
        Player player = load(2, 0);
        place(player, 2, 560);
        // Kind 20 marks the barrier crate here, and thirty left ticks from 560 must end below 380.
        Crate barrier = (Crate) area().objects[3][1];
        assertEquals(20, barrier.kind);
        ticks(30, HELD_LEFT);
        assertTrue("walked through where it stood", player.posX < 380);
    }

    @Test
    public void aOneWayDoorLocksBothEndsOncePassed() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 745);
        press(KEY_2);
        assertEquals(1, player.level);
        // Passing sets bit 0 on both ends, passage 1 in area 0 and passage 2 in area 1, so the
        // second KEY_2 leaves the player in area 1.
        assertEquals(1, ((Passage) Level.levels[0].objects[4][1]).state & 1);
        assertEquals(1, ((Passage) Level.levels[1].objects[4][2]).state & 1);
        press(KEY_2);
        assertEquals(1, player.level);
    }

    @Test
    public void aDuctIsEnteredFromACrateCrawledAndLeft() throws Exception {
        Player player = load(1, 0);
        place(player, 0, 460);
        // KEY_2 and six ticks climb the crate near 460, and a step right settles on it at y 56;
        // KEY_2 again enters the duct, where state 0x8f is crawling.
        press(KEY_2);
        ticks(6, 0);
        tick(HELD_RIGHT, 0);
        tick(0, 0);
        assertEquals(56, player.posY);
        press(KEY_2);
        ticks(9, 0);
        assertEquals("crawling", 0x8f, player.state);
        ticks(30, HELD_LEFT);
        assertTrue("past the barrier", player.posX < 340);
        press(KEY_DOWN);
        ticks(12, 0);
        assertEquals("out onto the crate below", 56, player.posY);
        assertTrue(player.posX < 400);
    }

    @Test
    public void aRopeIsGrabbedFromACrateFollowedAndDroppedFrom() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 184);
        press(KEY_2);
        ticks(6, 0);
        press(KEY_2);
        ticks(5, 0);
        assertEquals("hanging", 17, player.state & 0x1f);
        assertEquals(22, player.posY);
        // Forty held ticks stop at x 354, the rope's end; dropping from there lands at 82 with
        // health still at its full 300.
        ticks(40, HELD_RIGHT);
        assertEquals("to the rope's end", 354, player.posX);
        press(KEY_DOWN);
        ticks(10, 0);
        assertEquals(82, player.posY);
        assertEquals("over the fire unharmed", 300, player.health);
    }

    @Test
    public void aLadderIsClimbedUpToTheWalkwayAndDownAgain() throws Exception {
        Player player = load(2, 0);
        place(player, 1, 205);
        press(KEY_2);
        // KEY_2 is passed as the held mask, so the climb goes on each tick until the player stands
        // idle at y 23.
        ticks(10, KEY_2);
        assertEquals(23, player.posY);
        assertEquals(0, player.state);
        ticks(28, HELD_RIGHT);
        assertEquals("on the walkway", 23, player.posY);
        assertEquals("the crank up there", 0x10, player.inventory & 0x30);
        assertEquals(app.texts[45][0], message());
        // Set by hand so that KEY_DOWN finds the ladder; held for ten ticks, it brings the player
        // down to 82 at x 411.
        player.posX = 405;
        press(KEY_DOWN);
        ticks(10, KEY_DOWN);
        assertEquals(82, player.posY);
        assertEquals(411, player.posX);
    }

    @Test
    public void theLightSwitchDarkensTheTilesUnderItsLightWhereThePlayerHides() throws Exception {
        Player player = load(1, 0);
        place(player, 2, 195);
        press(KEY_2);
        assertEquals(app.texts[37][0], message());
        // The switch darkens tile 10 from 6 to 14, so a guard set at 430 in state 0 cannot see the
        // player hiding at 400; switching again restores 6.
        assertEquals("dark", 14, area().tiles[10]);
        place(player, 2, 400);
        press(KEY_2);
        assertEquals("hiding", 8, player.state & 0x1f);
        Guard guard = (Guard) area().objects[9][0];
        guard.posX = 430;
        guard.state = 0;
        assertFalse(guard.isPlayerInSight());

        place(player, 2, 195);
        press(KEY_2);
        assertEquals(app.texts[38][0], message());
        assertEquals(6, area().tiles[10]);
    }
}
