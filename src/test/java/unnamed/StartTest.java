/*
 * Launches the MIDlet directly and takes its first displayable as the canvas, so the splash can be
 * checked before the menu is ready.
 */
package unnamed;

import static org.junit.Assert.*;

import com.eldevik.app.NTMIDlet;
import com.eldevik.nt.NTApp;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theSplashShowsWhileTheMenuLoadsAndAKeyThenShowsTheLoadingText() throws Exception {
        Phone.launch();
        Phone.waitFor(() -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        Phone.canvas = (LoadingCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertFalse(NTMIDlet.introFinished);
        assertEquals(0x282850, Phone.pixel(Phone.screen(), 1, 1));

        // Called on the test thread, so the very next paint already shows the black loading screen
        // without waiting for the event thread.
        Phone.canvas.keyPressed(Phone.FIRE);
        assertEquals(0x000000, Phone.pixel(Phone.screen(), 1, 1));

        Phone.waitFor(() -> NTApp.currentMenu == 0);
        Phone.onEventThread(() -> { });
        assertTrue(NTMIDlet.introFinished);
        assertEquals(NTApp.instance.texts[0][0], Phone.canvas.items[0]);
        assertEquals(6, Phone.canvas.itemCount);
    }
}
