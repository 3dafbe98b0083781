/*
 * Drives a watcher's table screen through TablePeer. The seat helper brings the client in as an
 * observer. Key presses and button actions are then checked against the packets sent and the forms
 * shown. A closed server socket must raise a dialog.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * Watching. A table screen that has watched keeps no action bar, so these run in a JVM
 * of their own.
 */
public class WatchTest {
    @Test
    public void aSeatAboveThreeWatchesWithoutActionsAndLeavesWithItsOwnPrompt() throws Exception {
        GameCanvas c = TablePeer.seat(6, 1);
        GameTable t = TablePeer.world.app.table;
        assertTrue(t.isObserver);
        // Scores come from the extra block, by absolute seat: relative 1 is seat 2.
        assertEquals(20, t.scores[1]);
        // As a watcher, pressing key 48 must send no 118785 packet.
        TablePeer.press(c, 48);
        assertTrue(TablePeer.nothingSent(118785));
        // The hand button at index 3 still opens a form whose first item offers two choices;
        // cancelling it must leave the screen usable.
        TablePeer.ui(() -> c.handleAction(c.handButtons[3], 1001));
        assertEquals(2, ((ChoiceGroup) TablePeer.form().get(0)).size());
        TablePeer.choose(TablePeer.last(), "取消");
        // Leaving goes through a confirmation, and confirming sends packet 110 whose int at offset
        // 8 is 2.
        TablePeer.ui(() -> c.handleAction(c.handButtons[6], 1001));
        assertEquals("您真的要退出旁观吗?", TablePeer.text());
        TablePeer.choose(TablePeer.last(), "确定");
        assertEquals(2, TablePeer.expect(110).readInt(8));
    }

    @Test
    public void aWatcherIsToldOfALostConnectionInADialog() throws Exception {
        TablePeer.seat(5, 0);
        TablePeer.socket.close();
        assertEquals("与游戏服务器连接中断,游戏结束!", ((StringItem) TablePeer.form("提示").get(0)).getText());
        TablePeer.choose(TablePeer.last(), "确定");
    }
}
