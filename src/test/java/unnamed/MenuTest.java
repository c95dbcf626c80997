/*
 * Drives the main menu and its pages through the Phone helpers, which deliver each key as a press
 * and a release on the display's event thread. After each key it checks NTApp's menu state, the
 * canvas's selection and items, and the saved settings store. The MIDlet starts only once, so its
 * state carries from test to test, and each test first returns to the main menu through mainMenu
 * or choose.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.eldevik.app.NTMIDlet;
import com.eldevik.nt.NTApp;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownAndTheTwoAndEightKeysMoveTheSelectionRound() throws Exception {
        mainMenu();
        key(DOWN);
        assertEquals(1, canvas.selectedIndex);
        key('8');
        assertEquals(2, canvas.selectedIndex);
        // From 2, '2' moves up to 1 and UP to 0; the second UP wraps to 5, the last of the six
        // items.
        keys('2', UP, UP);
        assertEquals(5, canvas.selectedIndex);
        key(DOWN);
        assertEquals(0, canvas.selectedIndex);
    }

    @Test
    public void soundFlipsIsSavedAndReadAtTheNextStart() throws Throwable {
        choose(2);
        assertEquals(0, app.soundSetting[0]);
        assertEquals(app.texts[3][0], canvas.items[2]);
        assertEquals(0, savedSound());
        // A second NTApp reads the saved record in init; the finally puts the running app back as
        // NTApp.instance whatever the asserts do, so later keys and tests reach it.
        NTApp restarted = new NTApp();
        try {
            restarted.init(canvas);
            assertEquals(0, restarted.soundSetting[0]);
            assertTrue(NTMIDlet.soundMuted);
        } finally {
            NTApp.instance = app;
        }
        key(FIRE);
        assertEquals(1, app.soundSetting[0]);
        assertEquals(app.texts[4][0], canvas.items[2]);
        assertEquals(1, savedSound());
        assertEquals("the beep plays", 0, Assets.sounds[5].getState());
    }

    private static int savedSound() throws Exception {
        // Opened with false for creating it, so a missing store throws instead of passing as a
        // fresh empty one.
        RecordStore store = RecordStore.openRecordStore("settings", false);
        try {
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void aboutShowsItsPageAndBackReturns() throws Exception {
        choose(3);
        assertEquals(4, app.menuState);
        assertEquals(app.texts[8][0], canvas.items[0]);
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);
    }

    @Test
    public void controlsOpenEachTopicsScrollingPage() throws Exception {
        choose(1);
        assertEquals(2, app.menuState);
        assertEquals(5, canvas.itemCount);
        // The scroll position is private to the canvas, so it is read by reflection as a byte.
        Field scroll = LoadingCanvas.class.getDeclaredField("scrollIndex");
        scroll.setAccessible(true);
        for (int topic = 0; topic < 5; topic++) {
            canvas.setSelected(topic);
            key(FIRE);
            assertEquals(7, app.menuState);
            assertEquals(app.texts[10 + topic][0], canvas.items[0]);
            key(DOWN);
            // DOWN scrolls one line only when the topic has more lines than a page holds: eight
            // lines on a six-line page give 1, four lines stay at 0.
            assertEquals(app.texts[10 + topic].length > canvas.pageSize ? 1 : 0, scroll.getByte(canvas));
            key(UP);
            assertEquals(0, scroll.getByte(canvas));
            key(SOFT_RIGHT);
            assertEquals(2, app.menuState);
        }
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);
    }
}
