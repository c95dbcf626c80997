/*
 * Tests of picking up and using items in loaded levels: walking onto items, choosing with keys 7
 * and 9, and the crowbar and key on crates and doors. A use is a KEY_5 press followed by a few
 * ticks, and going through a door a KEY_2 press.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

public class ItemsTest {

    @Test
    public void walkingOverItemsPicksThemUpWithTheirMessagesAndSevenAndNineChoose() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 410);
        assertEquals(1, player.inventory & 1);
        assertEquals(1, player.chosenItem);
        assertEquals(app.texts[42][0], message());
        Pickup crowbar = (Pickup) area().objects[8][1];
        assertEquals("taken", 0, crowbar.kind);

        player.inventory |= 2;
        press(KEY_9);
        assertEquals(2, player.chosenItem);
        press(KEY_7);
        assertEquals(1, player.chosenItem);
    }

    @Test
    public void repeatedCrowbarBlowsOpenACrateAndFreeTheKeyInIt() throws Exception {
        Player player = load(0, 0);
        place(player, 0, 410);
        place(player, 0, 480);
        // Walking on from 410 toward 480, the barrel holds the player at posX 480.
        assertEquals("the barrel stops the player", 484, player.posX + 4);
        Crate barrel = (Crate) area().objects[3][1];
        for (int blow = 0; blow < 3; blow++) {
            assertEquals(0, barrel.kind & 16);
            press(KEY_5);
            ticks(4, 0);
        }
        // Crate.tick counts blows only for kind bit 1; the third sets bit 16, so kind 1 becomes 17
        // and the key inside can be walked onto.
        assertEquals("open", 17, barrel.kind);
        ticks(3, HELD_RIGHT);
        assertEquals(2, player.inventory & 2);
        assertEquals(app.texts[41][0], message());
    }

    @Test
    public void theCrowbarPriesAnElevatorOpenAndItCarriesThePlayerUp() throws Exception {
        Player player = load(1, 0);
        place(player, 4, 120);
        place(player, 4, 295);
        Passage elevator = (Passage) area().objects[4][0];
        assertEquals(app.texts[56][0], message());
        press(KEY_5);
        ticks(4, 0);
        // Two blows step the elevator from 21, closed, to 17 and then 16, open.
        assertEquals(17, elevator.state);
        press(KEY_5);
        ticks(4, 0);
        assertEquals(16, elevator.state);
        press(KEY_2);
        assertEquals("2 first ends the crowbar's pose", 0, player.state);
        press(KEY_2);
        // Eighteen ticks are two seconds of ride, ending in area 2 at x 305 with that area's name
        // shown.
        ticks(18, 0);
        assertEquals(2, player.level);
        assertSame(Level.levels[2], Level.activeLevel);
        assertEquals(305, player.posX);
        assertEquals(app.texts[34][2], message());
        assertEquals("closed behind", 21, elevator.state);
    }

    @Test
    public void theKeyOpensItsDoor() throws Exception {
        Player player = load(0, 0);
        place(player, 2, 495);
        assertEquals("the locked door", app.texts[40][0], message());
        press(KEY_2);
        ticks(7, 0);
        assertEquals(2, player.level);
        player.inventory |= 2;
        player.chosenItem = 2;
        press(KEY_5);
        // State 64 keeps bit 0x40 with the lock bit cleared, and the key's inventory bit 2 is
        // spent.
        assertEquals(64, ((Passage) area().objects[4][1]).state);
        assertEquals("the key is used up", 0, player.inventory & 2);
        press(KEY_2);
        assertEquals(3, player.level);
    }
}
