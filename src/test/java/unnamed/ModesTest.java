/*
 * Reaches each game mode by typing its code into the code form from the main menu, then follows
 * the menus into the level's loading. It reads each mode's effects from Level's static fields.
 * waitForState(6) both waits for the game state and lets the event thread finish its queued work,
 * so the checks after it see the loaded level.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ModesTest {

    /** The code form from the main menu, with the code of mode n typed and checked. */
    private static void enterCode(int n) throws InterruptedException {
        choose(5);
        assertEquals(3, app.menuState);
        // The code of mode n is entry n - 1 of text 31, and each digit is sent as its character,
        // which is also the MIDP key code of that number key.
        for (char digit : app.texts[31][n - 1].toCharArray()) key(digit);
        key(FIRE);
    }

    /** Codes 1, 4 and 5: the mode's page, then level 1's loading and its game. */
    private static void playMode(int mode) throws InterruptedException {
        enterCode(mode);
        // Modes 1, 4 and 5 open state 5 with text 19 + mode; text 19 itself is the wrong-code
        // page.
        assertEquals(5, app.menuState);
        assertEquals(app.texts[19 + mode][0], canvas.items[0]);
        key(FIRE);
        waitForState(6);
        assertEquals(1, Level.loadRequest);
        assertEquals(mode, Level.loadMode);
    }

    @Test
    public void theCodeFormTakesDigitsDeletesAndRefusesAWrongCode() throws Exception {
        choose(5);
        assertEquals(app.texts[6][0], canvas.items[0]);
        keys('1', '2', '3');
        assertEquals(3, canvas.inputLength);
        // '#' and LEFT each delete one digit, taking three down to one, and the '9' then makes a
        // code the form refuses.
        keys('#', LEFT);
        assertEquals(1, canvas.inputLength);
        keys('9', FIRE);
        assertEquals(4, app.menuState);
        assertEquals(app.texts[19][0], canvas.items[0]);
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);
    }

    @Test
    public void timeModeCountsTheTimeUsedUnderItsLabel() throws Exception {
        playMode(1);
        int used = Level.countdown;
        assertTrue(used < 20);
        Image screen = onScreen();
        boolean label = false; // yellow text over the strip above the view
        // The mask keeps the top three bits of each channel, so 0xFFFF00 gives 0xE0E000, while a
        // blue of 0x20 or more, or a red or green under 0xE0, fails.
        for (int x = 0; x < canvas.screenWidth; x++)
            for (int y = 0; y < Level.viewY; y++)
                label |= (pixel(screen, x, y) & 0xE0E0E0) == 0xE0E000;
        assertTrue("the mode's label", label);
        onEventThread(() -> tick(0, 0));
        assertTrue(Level.countdown > used);
    }

    @Test
    public void beginnerModeOpensEveryDoorWithoutKeyOrSwitch() throws Exception {
        enterCode(2);
        assertEquals(9, app.menuState);
        assertEquals(app.texts[21][0], canvas.items[0]);
        key(FIRE);
        assertEquals("the level select", 8, app.menuState);
        keys(FIRE, FIRE);
        waitForState(6);
        assertEquals(2, Level.loadMode);
        // Bit 0 is the passage state bit that the one-way door test sees set once that door locks;
        // here it is clear, and the exit keeps bit 0 on top of 64.
        assertEquals(0, ((Passage) Level.levels[1].objects[4][0]).state & 1);
        assertEquals(64, ((Passage) Level.levels[2].objects[4][1]).state);
        assertEquals("the exit still wants the goal item", 65, ((Passage) Level.levels[3].objects[4][1]).state);
    }

    @Test
    public void invincibleModeTakesNoHarm() throws Exception {
        enterCode(3);
        keys(FIRE, FIRE, FIRE);
        waitForState(6);
        assertEquals(3, Level.loadMode);
        onEventThread(() -> Level.player.takeDamage(100));
        assertEquals(300, Level.player.health);
    }

    @Test
    public void extremeModeHasOneLife() throws Exception {
        playMode(4);
        assertEquals(1, Level.player.lives);
        // 32767 is the largest value a short holds.
        assertEquals(32767, Level.countdown);
    }

    @Test
    public void finalModeHasOneLifeAndFifteenMinutes() throws Exception {
        playMode(5);
        assertEquals(1, Level.player.lives);
        assertTrue(Level.countdown > 8000 && Level.countdown <= 8100);
    }

    /**
     * Paints on the event thread so the capture does not race the app's own painting; the
     * one-element array carries the image out of the lambda.
     */
    private static Image onScreen() throws InterruptedException {
        Image[] screen = new Image[1];
        onEventThread(() -> screen[0] = screen());
        return screen[0];
    }
}
