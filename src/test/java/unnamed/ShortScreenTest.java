/*
 * Starts MicroEmulator's resizable device at 176 by 179 and sets health to 150 of 300. It checks
 * that the lost half of the health bar is drawn red just below the map, and that the view above is
 * not.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShortScreenTest {

    @Test
    public void onAScreenWithLessThanTwentySparePixelsTheHealthBarSitsBelowTheView() throws Exception {
        start("--resizableDevice", "176", "179");
        enterLevel(0);
        int[] drawn = new int[2];
        onEventThread(() -> {
            Level.player.health = 150;
            Image screen = screen();
            drawn[0] = pixel(screen, canvas.screenWidth * 3 / 4, Level.mapHeight + 2);
            drawn[1] = pixel(screen, canvas.screenWidth * 3 / 4, 2);
        });
        assertEquals("the health bar's lost half", 0xFF0000, drawn[0]);
        assertNotEquals("the view", 0xFF0000, drawn[1]);
    }
}
