/*
 * Tests of what hurts the player or ends the game, run on real level data tick by tick. Most tests
 * load a level, move the player with place, force a guard's or the player's fields, then count
 * ticks until health, lives or a message changes. The full bar is 300, so 285 and 270 are one and
 * two hits of 15. Tests that use enterLevel change game state only inside onEventThread and then
 * wait for a menu state.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class DangerTest {

    @Test
    public void aGuardPatrolsItsBeatThenChasesAndStrikesThePlayerItSees() throws Exception {
        Player player = load(0, 0);
        Guard guard = (Guard) Level.levels[1].objects[9][0];
        ticks(60, 0);
        assertEquals("turned at the end of its beat", 0, guard.state & 16);
        assertTrue(guard.posX >= 300 && guard.posX < 500);

        place(player, 1, guard.posX - 30);
        // With state forced to 1 and the player 30 pixels to its left, four ticks must bring the
        // guard's state bits 2, 4 and 8 to 2 and cost some health.
        guard.state = 1;
        ticks(4, 0);
        assertEquals("chasing or striking", 2, guard.state & 14);
        assertTrue(player.health < 300);
    }

    @Test
    public void theStunGunIsPickedUpAndStunsAGuardThatDropsItsKey() throws Exception {
        Player player = load(1, 0);
        Guard guard = (Guard) Level.levels[2].objects[9][0];
        guard.state = 16;
        place(player, 4, 160);
        assertEquals(0x40, player.inventory & 0x40);
        assertEquals(app.texts[54][0], message());
        place(player, 2, 475);
        press(KEY_1);
        assertEquals("stunned", 4, guard.state & 15);
        // keyIndex -1 means the guard no longer carries an item that Area.moveObjectTo drags 12
        // above it; the key now lies on its own at y 98, and walking right collects it as
        // inventory bit 2.
        assertEquals(-1, guard.keyIndex);
        Pickup key = (Pickup) area().objects[8][0];
        assertEquals(98, key.posY);
        ticks(4, HELD_RIGHT);
        assertEquals(2, player.inventory & 2);
    }

    @Test
    public void aGuardWithAKeyShootsThePlayer() throws Exception {
        Player player = load(1, 0);
        Guard guard = (Guard) Level.levels[2].objects[9][0];
        place(player, 2, 475);
        guard.state = 16;
        player.facingRight = false;
        guard.setState(16 | 2, 0);
        Level.activeLevel = Level.levels[2];
        player.posX = (short) (guard.posX + 40);
        for (int i = 0; i < 300 && player.health == 300; i++) tick(0, 0);
        assertEquals(280, player.health);
    }

    @Test
    public void aGuardBlockedByARedBarrelShootsItAndItExplodes() throws Exception {
        Player player = load(1, 0);
        place(player, 2, 700);
        Guard guard = (Guard) area().objects[9][0];
        Crate barrel = (Crate) area().objects[3][0];
        guard.state = 16 | 2;
        for (int i = 0; i < 60 && barrel.kind == 2; i++) tick(0, 0);
        assertEquals(16, barrel.kind);
        // This is Crate.explode's first tick, with frame 0: it shows texts[59] and plays sound 4
        // if sound is on and that sound's state is 1.
        tick(0, 0);
        assertEquals(app.texts[59][0], message());
        assertEquals("its sound plays", 0, Assets.sounds[4].getState());
        // Frame is 1 after the tick above; five of these ticks raise it to 6, the sixth finds 6
        // and does nothing, and render then draws nothing.
        ticks(6, 0);
        assertEquals("gone", 6, barrel.frame);
        assertNull("out of the guards' way", guard.findDoorAhead());
    }

    @Test
    public void theSwingingGuardOfLevelTwoHitsThePlayerUnderIt() throws Exception {
        Player player = load(2, 0);
        Guard guard = (Guard) Level.levels[1].objects[9][0];
        assertEquals(5, guard.state & 15);
        place(player, 1, 440);
        for (int i = 0; i < 120 && player.health == 300; i++) tick(0, 0);
        assertEquals(285, player.health);
        assertTrue(guard.posX >= 220 && guard.posX <= 440);
    }

    @Test
    public void aFallingObjectAndFireHurt() throws Exception {
        Player player = load(0, 0);
        place(player, 1, 240);
        ticks(8, 0);
        assertEquals(285, player.health);
        place(player, 2, 290);
        assertEquals(270, player.health);
        ticks(5, 0);
        assertEquals("once while in it", 270, player.health);
    }

    @Test
    public void atNoHealthALifeGoesAndThePlayerRisesWithAFullBar() throws Exception {
        Player player = load(1, 0);
        place(player, 3, 300);
        // 300 damage empties the bar. The game goes on because Level.tick stops it only when lives
        // reach 0 or below.
        player.takeDamage(300);
        assertEquals(6, player.state & 0x1f);
        ticks(10, 0);
        assertEquals(2, player.lives);
        assertEquals(7, player.state & 0x1f);
        assertEquals(300, player.health);
        assertFalse(Level.stopped);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        enterLevel(2);
        onEventThread(() -> {
            Level.player.lives = 1;
            Level.player.takeDamage(300);
        });
        waitForState(4);
        assertEquals(0, Level.player.lives);
        assertEquals(app.texts[27][0], canvas.items[0]);
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);
    }

    @Test
    public void levelZerosTimerCountsFifteenMinutesDownNineTicksASecond() throws Exception {
        load(0, 0);
        // 8100 ticks at nine a second are 900 seconds. The first update finds nextTick 0, over
        // 1000 behind, so it ticks at once; ticks then fall 111 ms apart, at 0 to 999 ms, ten in
        // all, leaving 8090; late ticks leave a little more.
        assertEquals(8100, Level.countdown);
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) Level.instance.update(0, 0);
        assertTrue(Level.countdown + " left", Level.countdown >= 8090 && Level.countdown <= 8092);
        load(1, 0);
        assertEquals("no timer", 32767, Level.countdown);
    }

    @Test
    public void timeOutEndsTheGame() throws Exception {
        enterLevel(0);
        onEventThread(() -> Level.countdown = 1);
        waitForState(4);
        assertEquals(app.texts[25][0], canvas.items[0]);
    }

    @Test
    public void theExitRefusesWithoutTheGoalItemAndWithItEndsTheLevel() throws Exception {
        enterLevel(0);
        onEventThread(() -> {
            // Without the goal item the exit shows texts[46] and 5 then 2 do nothing; the item at
            // x 250 of area 3 (texts[43]) lets the same keys end the level.
            place(Level.player, 3, 695);
            assertEquals(app.texts[46][0], message());
            press(KEY_5);
            press(KEY_2);
            assertFalse(Level.stopped);
            place(Level.player, 3, 250);
            assertEquals(app.texts[43][0], message());
            place(Level.player, 3, 695);
            press(KEY_5);
            press(KEY_2);
        });
        waitForState(4);
        assertEquals(app.texts[28][0], canvas.items[0]);
    }

    /** Level n's game, left by its exit in area a at x with the goal items given and chosen. */
    private static void leaveBy(int n, int goal, int a, int x) throws InterruptedException {
        enterLevel(n);
        onEventThread(() -> {
            Level.player.inventory |= goal;
            Level.player.chosenItem = (byte) goal;
            place(Level.player, a, x);
            press(KEY_5);
            press(KEY_2);
        });
    }

    @Test
    public void levelOnesExitShowsItsEndText() throws Exception {
        leaveBy(1, 4, 5, 95);
        waitForState(4);
        assertEquals(app.texts[29][0], canvas.items[0]);
    }

    @Test
    public void theLastLevelsExitShowsTheWinPictureThenItsText() throws Exception {
        // Level 2's exit needs both bits of 0x30, level 1's only bit 4.
        leaveBy(2, 0x30, 4, 595);
        waitForState(10);
        assertSame(Assets.images[29], canvas.backgroundImage);
        key(SOFT_RIGHT);
        assertEquals(app.texts[30][0], canvas.items[0]);
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);
    }
}
