/*
 * Tests of starting a level and what surrounds play: the level list and objective screens, the
 * loading worker and its bar, pausing, and the camera. A level is entered either through the
 * menus, until waitForState sees state 6, or by calling Level.requestLoad and Level.instance.run
 * directly on the test thread.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.eldevik.nt.NTApp;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelStartTest {

    @Test
    public void eachLevelGoesFromItsObjectiveIntoTheGameWithThePlayerInItsFirstArea() throws Exception {
        for (int n = 0; n < 3; n++) {
            choose(0);
            assertEquals(8, app.menuState);
            while (canvas.selectedIndex != n) key(DOWN);
            key(FIRE);
            assertEquals(5, app.menuState);
            // State 5 shows the objective from texts[16 + n]; from the list, fire twice reaches
            // the game in state 6.
            assertEquals(app.texts[16 + n][1], canvas.items[1]);
            key(SOFT_RIGHT);
            assertEquals("back from the objective", 8, app.menuState);
            while (canvas.selectedIndex != n) key(DOWN);
            keys(FIRE, FIRE);
            waitForState(6);

            assertEquals(n, Level.loadRequest);
            // Level.load makes one area per name in texts[33 + n], and each level starts the
            // player at y 82.
            assertEquals(app.texts[33 + n].length, Level.levels.length);
            Area area = Level.levels[Level.player.level];
            assertTrue("the player stands in its area", Level.player.posX >= area.posX
                    && Level.player.posX < area.posX + area.width);
            assertEquals(82, Level.player.posY);
            assertEquals("the area's name rises", app.texts[33 + n][Level.player.level], message());
            mainMenu();
        }
    }

    @Test
    public void everyDoorOfEveryLevelLeadsToADoorThatLeadsBack() throws Exception {
        for (int n = 0; n < 3; n++) {
            load(n, 0);
            for (int a = 0; a < Level.levels.length; a++)
                for (int i = 0; i < Level.levels[a].counts[4]; i++) {
                    Passage door = (Passage) Level.levels[a].objects[4][i];
                    if (door.destX < 0) continue;
                    // destX and destY name an area and a door in it; that door must point back at
                    // this one from the same x, so going through and back returns the player where
                    // it left. Exits, with negative destX, are skipped.
                    Passage there = (Passage) Level.levels[door.destX].objects[4][door.destY];
                    String where = "level " + n + " area " + a + " door " + i;
                    assertEquals(where, a, there.destX);
                    assertEquals(where, i, there.destY);
                    assertEquals(where, door.posX, there.posX);
                }
        }
    }

    @Test
    public void theLoadingScreensBarFillsAndThenTheGameStarts() throws Exception {
        mainMenu();
        Level.requestLoad(2, 0);
        onEventThread(() -> app.setState(12, 0));
        assertEquals(app.texts[7][0], canvas.items[0]);
        assertEquals(0, canvas.progress);
        // run is called on the test thread; since the load succeeds while state 12 shows,
        // Level.run sets the bar to 100 before the game state follows.
        Level.instance.run();
        waitForState(6);
        assertEquals(2, Level.loadRequest);
    }

    @Test
    public void aLoadAskedForJustBeforeTheWorkerWaitsStillRuns() throws Exception {
        mainMenu();
        NTApp worker = new NTApp();
        NTApp.instance = app;
        Thread thread = new Thread(worker::runWorker);
        try {
            // Holding the worker's monitor as its thread starts pins it at BLOCKED, so
            // requestUpdate lands in the gap before it waits; Level.loaded turning true shows the
            // request was not lost. stopWorker sits in finally so it runs even if the wait fails,
            // before join.
            synchronized (worker) {
                thread.start();
                // the worker has found nothing pending and now waits for the lock to wait in
                waitFor(() -> thread.getState() == Thread.State.BLOCKED);
                worker.requestUpdate();
            }
            waitFor(() -> Level.loaded);
        } finally {
            worker.stopWorker();
        }
        thread.join();
        assertEquals(1, Level.loadRequest);
    }

    @Test
    public void aLevelFileThatCannotBeReadIsReportedInsteadOfEnteringTheGame() throws Exception {
        mainMenu();
        // Level 3 has no file that can be read here, so run catches the failure, leaving loaded
        // false and loadError set, and the app must stay in state 12 rather than start the game.
        Level.requestLoad(3, 0);
        Level.instance.run();
        assertFalse(Level.loaded);
        assertNotNull(Level.loadError);
        onEventThread(() -> app.setState(12, 0));
        assertEquals(100, canvas.progress);
        onEventThread(() -> screen());
        assertEquals(12, app.menuState);
    }

    @Test
    public void pauseContinuesWhereTheGameWasAndItsMenuLeadsBackToTheMainMenu() throws Exception {
        enterLevel(1);
        key(SOFT_LEFT);
        assertTrue(app.paused);
        assertEquals(0, app.menuState);
        assertEquals(app.texts[1][2], canvas.items[2 + canvas.selectedIndex]);
        short x = Level.player.posX;
        key(FIRE);
        assertEquals(6, app.menuState);
        assertEquals(x, Level.player.posX);

        // From the pause menu, down and fire open state 2, whose right soft key returns to the
        // menu still paused.
        keys(SOFT_LEFT, DOWN, FIRE);
        assertEquals(2, app.menuState);
        key(SOFT_RIGHT);
        assertTrue(app.paused);
        keys(DOWN, DOWN, FIRE);
        assertEquals(app.texts[3 + app.soundSetting[0]][0], canvas.items[4]);
        keys(DOWN, FIRE);
        assertFalse(app.paused);
        assertEquals(app.texts[0][0], canvas.items[0]);
        key(FIRE);
        assertEquals("a new level can start", 8, app.menuState);
    }

    @Test
    public void theViewFollowsThePlayerAndTheBarShowsItsHealth() throws Exception {
        enterLevel(0);
        Player player = Level.player;
        int[] drawn = new int[3];
        onEventThread(() -> {
            player.posX = 600;
            player.health = 150;
            Image screen = screen();
            drawn[0] = Level.cameraX;
            drawn[1] = pixel(screen, 600 + 5 - Level.cameraX, Level.viewY + 100);
            drawn[2] = pixel(screen, canvas.screenWidth * 3 / 4, Level.mapHeight + 25);
            player.posX = 790;
            screen();
        });
        // cameraX = posX + 8 - viewWidth / 2 gives 600 + 8 - 88 = 520 for the 176-wide view; at
        // 790 it would be 710, past the area's end at 800, so it clamps to 800 - 176 = 624.
        assertEquals(520, drawn[0]);
        assertEquals("the player", 0x283CC8, drawn[1]);
        assertEquals("the health bar's lost half", 0xFF0000, drawn[2]);
        assertEquals("the view stops at the area's end", 800 - 176, Level.cameraX);
    }
}
