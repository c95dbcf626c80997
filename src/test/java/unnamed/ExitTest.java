/*
 * Exit is choose(4): state 11 asks with texts[5], the right soft key returns to state 0, and fire
 * ends the MIDlet, so the emulator's current MIDlet changes.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksFirstBackReturnsAndOkEndsTheMidlet() throws Exception {
        choose(4);
        assertEquals(11, app.menuState);
        assertEquals(app.texts[5][0], canvas.items[0]);
        key(SOFT_RIGHT);
        assertEquals(0, app.menuState);

        Object midlet = MIDletBridge.getCurrentMIDlet();
        choose(4);
        key(FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
