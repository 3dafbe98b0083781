/*
 * Drives a seated player through chat, seat status packets, a server notice, the keep-alive and a
 * dropped socket. Each test seats the player through TablePeer.seat, builds server packets with
 * TablePeer.packet and feeds them in with receive. It reads what the player sends with expect,
 * which skips packets of other codes, and follows the forms that open with TablePeer.form and
 * text.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Chat, seat states, server messages and the connection. */
public class ChatSeatTest {
    /**
     * Layout: a 20-byte sender name at 8, the encoded text length at 28 and the bytes from 32, so
     * the size is 32 plus that length.
     */
    private static Packet chat(String name, String text) {
        byte[] bytes = Packet.encode(text);
        Packet p = TablePeer.packet(106, 32 + bytes.length);
        p.writeString(8, name, 20);
        p.writeInt(28, bytes.length);
        p.load(32, bytes, bytes.length);
        return p;
    }

    @Test
    public void aMessageWrittenInTheChatComesBackAndOneFromABotMakesTheIconBlink() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // 105 with 1 at 8 comes before opening the chat; the second test shows the chat button
        // refusing with a notice when it has not arrived.
        Packet joined = TablePeer.packet(105, 12);
        joined.writeInt(8, 1);
        TablePeer.receive(joined);
        // handButtons[2] with command 1001 opens the chat form: its last item is the input field
        // and the one before it the transcript.
        TablePeer.ui(() -> c.handleAction(c.handButtons[2], 1001));
        Form screen = TablePeer.form();
        TablePeer.ui(() -> ((TextField) screen.get(screen.size() - 1)).setString("你好"));
        TablePeer.choose(screen, "发送");
        // The line typed goes out as 106 and reaches the transcript only once the server sends it
        // back.
        Packet said = TablePeer.expect(106);
        assertEquals("你好", said.readString(32, said.readInt(28)));
        TablePeer.receive(said);
        // Gives the transcript time to update before it is read.
        Thread.sleep(300);
        assertEquals("玩家：你好\n", ((StringItem) screen.get(screen.size() - 2)).getText());
        TablePeer.choose(screen, "返回");
        assertSame(c, TablePeer.shows(c));
        assertFalse(c.chatActive);
        // A message from another seat while the chat form is closed raises chatIconVisible.
        TablePeer.receive(chat("座位2", "快点"));
        assertTrue(c.chatIconVisible);
    }

    @Test
    public void poundSwitchesTheChatOffAndTheChatButtonSaysSo() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // Key 35 ('#') toggles the chat and sends 104, with 0 at 8 for off and 1 for on.
        TablePeer.press(c, 35);
        assertEquals(0, TablePeer.expect(104).readInt(8));
        TablePeer.ui(() -> c.handleAction(c.handButtons[2], 1001));
        assertEquals("聊天功能已被屏蔽，请在游戏设置中开启聊天功能。", TablePeer.text());
        TablePeer.choose(TablePeer.last(), "确定");
        TablePeer.press(c, 35);
        assertEquals(1, TablePeer.expect(104).readInt(8));
        // Not confirmed by the server yet: try later, and the join is asked again.
        TablePeer.ui(() -> c.handleAction(c.handButtons[2], 1001));
        assertEquals("没有进入聊天室，聊天功能无效，请稍候再试。", TablePeer.text());
        // Trying to chat before the confirmation asks for the join again with another 104 of 1.
        assertEquals(1, TablePeer.expect(104).readInt(8));
        TablePeer.choose(TablePeer.last(), "确定");
    }

    @Test
    public void seatStatesAndTheServerPlayingForThePlayerShow() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        GameTable t = TablePeer.world.app.table;
        // 553 and 554 carry a 20-byte seat name at 8; with the player in seat 1 the relative order
        // matches seat numbers, so 座位3 names seats[3].
        Packet off = TablePeer.packet(553, 28);
        off.writeString(8, "座位3", 20);
        TablePeer.receive(off);
        assertEquals(4, t.seats[3].status);
        // The same body under code 554 sets the status back to 1.
        off.writeInt(0, 554);
        TablePeer.receive(off);
        assertEquals(1, t.seats[3].status);
        // One status int per seat from 8: seat 3 gets 32 and the others, the player's seat
        // included, get 64.
        Packet status = TablePeer.packet(118806, 24);
        for (int i = 0; i < 4; i++) {
            status.writeInt(8 + 4 * i, i == 3 ? 32 : 64);
        }
        TablePeer.receive(status);
        assertEquals(64, t.seats[2].status);
        assertEquals(32, t.seats[3].status);
        TablePeer.ui(() -> c.handleAction(c.actionButtons[5], 1001));
        assertEquals("您正在服务器托管状态中, 请先解除托管再进行操作!", TablePeer.text());
        // The refused action sends no 118788.
        assertTrue(TablePeer.nothingSent(118788));
        TablePeer.choose(TablePeer.last(), "确定");
    }

    @Test
    public void aQuietMinuteSendsAKeepAlive() throws Exception {
        TablePeer.seat(1, 0);
        // onTick is given a time a minute ahead, so the keep-alive 109 goes out without waiting.
        TablePeer.ui(() -> TablePeer.world.app.table.onTick(System.currentTimeMillis() + 60000));
        TablePeer.expect(109);
    }

    @Test
    public void aServerMessageIsShownAndEndsAtTheStatusScreen() throws Exception {
        TablePeer.seat(1, 0);
        // 103 carries the text length at 8 and the bytes from 12; the player answers with 110.
        byte[] text = Packet.encode("游戏桌已关闭");
        Packet p = TablePeer.packet(103, 12 + text.length);
        p.writeInt(8, text.length);
        p.load(12, text, text.length);
        TablePeer.receive(p);
        TablePeer.expect(110);
        assertEquals("游戏桌已关闭", ((StringItem) TablePeer.form("提示").get(0)).getText());
        TablePeer.choose(TablePeer.last(), "确定");
        assertEquals("游戏已结束。", TablePeer.text());
    }

    @Test
    public void aLostConnectionIsToldOnTheStatusScreen() throws Exception {
        TablePeer.seat(1, 0);
        // Closing the server's end cuts the player's connection, which the status screen reports.
        TablePeer.socket.close();
        assertEquals("与游戏服务器的连接中断。", TablePeer.text());
    }
}
