/*
 * Starts the emulator and checks seating: the names rotated into relative order, the start button,
 * and two refusals. One comes from a 1×1 shared sheet, the other from a watcher packet whose extra
 * block is too short for the score ints.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** By name, so the broken image comes first, before any table has loaded the images. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void aBrokenImageRefusesTheTable() throws Exception {
        TablePeer.start();
        // A 1×1 sharedSheet makes seating fail; it is set back to null and the status screen is
        // left for the next test.
        TablePeer.world.app.sharedSheet = Image.createImage(1, 1);
        TablePeer.seat(2, 0);
        TablePeer.world.app.sharedSheet = null;
        assertEquals("进入游戏桌失败", TablePeer.text());
        TablePeer.ui(() -> TablePeer.world.showStatus(""));
    }

    @Test
    public void seatingShowsTheTableWithFourNamedSeatsAndTheStartButton() throws Exception {
        Packet login = TablePeer.start();
        assertEquals("玩家", login.readString(8, 20));
        GameCanvas canvas = TablePeer.seat(2, 0);
        assertSame(canvas, TablePeer.shows(canvas));
        GameTable table = TablePeer.world.app.table;
        // Listed from the seat before the player's own, so the player is relative seat 1.
        String[] names = { "座位1", "座位2", "座位3", "座位0" };
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], table.seats[i].name);
        }
        // seats[1] is the player, and its seatNo keeps the actual number 2.
        assertEquals(2, table.seats[1].seatNo);
        assertFalse(table.isObserver);
        assertTrue(canvas.actionButtons[0].visible && canvas.actionButtons[0].enabled);
        assertSame(canvas.actionButtons[0], canvas.actionMenu.selected());
    }

    @Test
    public void aWatcherWithoutTheScoreBlockIsRefusedTheTable() throws Exception {
        // extra 20 is under 44, so TablePeer.seat writes no score ints, and the table is refused.
        TablePeer.seat(5, 1, 20);
        assertEquals("进入游戏桌失败", TablePeer.text());
    }
}
