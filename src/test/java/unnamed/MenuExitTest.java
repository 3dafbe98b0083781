/*
 * Checks the table's menu bar (handMenu), focus moving between bars, the settings form, leaving
 * the table before and during a game, and answering another seat's exit request. Each test seats
 * the player in seat 1, then presses keys or calls handleAction with command 1001 on the event
 * thread. It follows the forms that appear with TablePeer.form, text and last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The menu, settings, leaving the table and watching. */
public class MenuExitTest {
    @Test
    public void theLeftSoftKeyOpensTheMenuWhoseDialogsComeBackToTheTable() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // The left soft key (-6) shows menu buttons 1 to 6 and selects the first; a second press
        // hides them again.
        TablePeer.press(c, -6);
        for (int i = 1; i < 7; i++) {
            assertTrue(c.handButtons[i].visible);
        }
        assertSame(c.handButtons[1], c.handMenu.selected());
        // Three moves right take the selection from button 1 to button 4, and fire (-5) opens the
        // user-info form listing the player's seat name.
        TablePeer.press(c, -4);
        TablePeer.press(c, -4);
        TablePeer.press(c, -4);
        TablePeer.press(c, -5);
        Form info = TablePeer.form();
        assertEquals("用户信息", info.getTitle());
        assertTrue(((StringItem) info.get(0)).getText().indexOf("座位0") > 0);
        TablePeer.choose(info, "返回");
        assertSame(c, TablePeer.shows(c));
        // Key 57 ('9') opens help directly; its back command's label ends with a space, which
        // choose must match exactly.
        TablePeer.press(c, 57);
        assertEquals("帮助", TablePeer.form().getTitle());
        TablePeer.choose(TablePeer.last(), "返回 ");
        assertSame(c, TablePeer.shows(c));
        TablePeer.press(c, -6);
        assertFalse(c.handButtons[1].visible);
    }

    @Test
    public void movingPastTheEndOfABarPassesTheFocusOn() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        assertSame(c.actionMenu, c.tableView.selected());
        // Before a game: right past the action bar goes to the menu bar, left past it comes back.
        TablePeer.press(c, -4);
        assertSame(c.handMenu, c.tableView.selected());
        TablePeer.press(c, -3);
        assertSame(c.actionMenu, c.tableView.selected());
        // Coming back lands on the first action button.
        assertSame(c.actionButtons[0], c.actionMenu.selected());
    }

    @Test
    public void theSettingsFormSendsTheWatchingFlag() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // handButtons[3] opens settings: a three-way choice from which index 2 is picked.
        TablePeer.ui(() -> c.handleAction(c.handButtons[3], 1001));
        Form settings = TablePeer.form();
        ChoiceGroup choice = (ChoiceGroup) settings.get(0);
        assertEquals(3, choice.size());
        TablePeer.ui(() -> choice.setSelectedIndex(2, false));
        TablePeer.choose(settings, "确定");
        // That choice sends 118804 with 1 at 8 and 0 at 12 and clears
        // ImageLoader.settings.observeAllowed.
        Packet p = TablePeer.expect(118804);
        assertEquals(1, p.readInt(8));
        assertEquals(0, p.readInt(12));
        assertFalse(ImageLoader.settings.observeAllowed);
        assertSame(c, TablePeer.shows(c));
    }

    @Test
    public void leavingBeforeAGameAsksAndEndsAtTheStatusScreen() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // handButtons[6] leaves; with no cards dealt a notice asks first, and confirming sends 110
        // with 1 at 8.
        TablePeer.ui(() -> c.handleAction(c.handButtons[6], 1001));
        assertTrue(TablePeer.text().startsWith("游戏正在进行中"));
        TablePeer.choose(TablePeer.last(), "确定");
        assertEquals(1, TablePeer.expect(110).readInt(8));
        assertEquals("您已离开游戏桌。", TablePeer.text());
    }

    @Test
    public void duringAGameARefusedRequestCanForceTheExit() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        GameTable t = TablePeer.world.app.table;
        // With dealt set, leaving goes through the exit-request form instead of the plain notice.
        t.dealt = true;
        TablePeer.ui(() -> c.handleAction(c.handButtons[6], 1001));
        Form form = TablePeer.form();
        assertEquals("退出提示", form.getTitle());
        TablePeer.choose(form, "确定");
        // Confirming sends 118807 with 2 at 12.
        assertEquals(2, TablePeer.expect(118807).readInt(12));
        assertEquals("退出请求已经发送。", TablePeer.text());
        TablePeer.choose(TablePeer.last(), "确定");
        // The server sends the request back: the player agrees to its own request.
        Packet asked = TablePeer.packet(118807, 12);
        asked.writeInt(8, 1);
        TablePeer.receive(asked);
        assertEquals(1, TablePeer.expect(-2147364841).readInt(20));
        // The reply naming seat 2 at 12 brings the refusal notice, and 是 then forces the exit with
        // 529, 0 at 16.
        Packet refused = TablePeer.packet(-2147364841, 24);
        refused.writeInt(12, 2);
        TablePeer.receive(refused);
        assertTrue(TablePeer.text().startsWith("座位2拒绝了您的退出请求"));
        TablePeer.choose(TablePeer.last(), "是");
        assertEquals(0, TablePeer.expect(529).readInt(16));
        assertEquals("您已离开游戏桌。", TablePeer.text());
    }

    @Test
    public void fromTheThirdRequestOnOnlyTheForcedExitIsOffered() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        GameTable t = TablePeer.world.app.table;
        t.dealt = true;
        // With requestCount already 2, the exit form holds one item and its confirm sends 529 with
        // 1 at 8 and no 118807.
        t.requestCount = 2;
        TablePeer.ui(() -> c.handleAction(c.handButtons[6], 1001));
        Form form = TablePeer.form();
        assertEquals(1, form.size());
        TablePeer.choose(form, "确定");
        assertEquals(1, TablePeer.expect(529).readInt(8));
        assertTrue(TablePeer.nothingSent(118807));
    }

    @Test
    public void anotherSeatsRequestIsAnsweredFromItsDialog() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // 118807 naming seat 3 at 8 opens a yes/no notice; 否 answers with 1 at 12 and 0 at 20 and
        // returns to the table.
        Packet asked = TablePeer.packet(118807, 12);
        asked.writeInt(8, 3);
        TablePeer.receive(asked);
        assertEquals("座位3请求退出.\n您同意吗?", TablePeer.text());
        TablePeer.choose(TablePeer.last(), "否");
        Packet answer = TablePeer.expect(-2147364841);
        assertEquals(1, answer.readInt(12));
        assertEquals(0, answer.readInt(20));
        assertSame(c, TablePeer.shows(c));
    }
}
