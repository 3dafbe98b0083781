/*
 * Plays out tricks, the countdown and the round's end after startPlay has made the player in seat
 * 1 banker at level 0, dealt RoundStartTest.HAND and sent 118795 for seat 1. The trick helper
 * builds the server's per-play packet. The tests press keys on the canvas and check the hand, the
 * played cards, the score fields, the timers and the packets the player sends back.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Tricks, the countdown and the round's end. */
public class PlayTest {
    /** The player (seat 1) is banker and leads. */
    private static GameCanvas startPlay() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        TablePeer.levels(1, 0);
        TablePeer.deal(RoundStartTest.HAND);
        // After this packet the play button, actionButtons[1], shows.
        TablePeer.receiveSeat(118795, 1, new int[0]);
        return c;
    }

    /** 118796: seat played these cards; next acts next; over ends the trick with the score. */
    private static void trick(int seat, int[] cards, int next, int over, int score) throws InterruptedException {
        // Each card takes a 32-byte record from 44, with a 1 byte at 20 and the card int at 28;
        // one card makes a 76-byte packet with the card at 72.
        Packet p = TablePeer.packet(118796, 44 + 32 * cards.length);
        p.writeInt(8, seat);
        p.writeInt(12, cards.length);
        // next is a single byte at 24, while seat, count, over and score are ints.
        p.writeByte(24, (byte) next);
        p.writeInt(28, over);
        p.writeInt(32, score);
        for (int j = 0; j < cards.length; j++) {
            p.writeByte(44 + 32 * j + 20, (byte) 1);
            p.writeInt(44 + 32 * j + 28, cards[j]);
        }
        TablePeer.receive(p);
    }

    @Test
    public void aPickedCardIsPlayedAndTheTrickAndScoreShow() throws Exception {
        GameCanvas c = startPlay();
        GameTable t = TablePeer.world.app.table;
        assertTrue(c.actionButtons[1].visible);
        // resetFocus then select puts the cursor on hand[5] in the card row.
        TablePeer.ui(() -> c.tableView.resetFocus());
        TablePeer.ui(() -> t.hand[5].select());
        // 25 cards lie in rows of 8 and 17: down and up move to the nearest card of the other row.
        TablePeer.press(c, -2);
        assertSame(t.hand[17], c.cardRow.selected());
        TablePeer.press(c, -1);
        assertSame(t.hand[5], c.cardRow.selected());
        // Fire raises hand[5], and key 50 ('2') plays the raised cards as 118796 with the count 1
        // at 12 and the card at 72.
        TablePeer.press(c, -5);
        int card = t.hand[5].card;
        TablePeer.press(c, 50);
        Packet play = TablePeer.expect(118796);
        assertEquals(1, play.readInt(12));
        assertEquals(card, play.readInt(44 + 28));
        // The echo puts the card in playedCards[1], lowers the count kept in seats[3] from 25 to
        // 24 and hides the play button.
        trick(1, new int[] { card }, 2, 0, 0);
        assertEquals(24, t.seats[3].cardCount);
        assertEquals(card, t.playedCards[1][0].card);
        assertFalse(c.actionButtons[1].visible);
        // Out of turn a raised card drops again, wherever it lies in the hand.
        TablePeer.ui(() -> t.hand[20].select());
        TablePeer.press(c, -5);
        assertFalse(t.hand[20].raised);
        // The other seats follow; the fourth packet closes the trick with score 15, which lands in
        // bestScore, and pointCount becomes 2.
        trick(2, new int[] { 3 }, 3, 0, 0);
        trick(3, new int[] { 21 }, 0, 0, 0);
        trick(0, new int[] { 7 }, 0, 1, 15);
        assertEquals(15, t.bestScore);
        assertEquals(2, t.pointCount);
        // The menu bar's last button shows the trick just taken.
        TablePeer.press(c, -7);
        TablePeer.press(c, -4);
        TablePeer.press(c, -5);
        // Shown for three ticks of the clock.
        assertTrue(c.messageTimer >= 2);
        assertEquals(card, t.historyCards[1][0].card);
        // The 5 of suit 0 shows as the first collected card in the top bar.
        Image screen = Image.createImage(128, 160);
        c.paint(screen.getGraphics());
        int[] pixel = new int[1];
        Card five = t.specialCards[0];
        screen.getRGB(pixel, 0, 1, five.bounds.x + 2, five.bounds.y + 2, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aPlayOfTheWrongCountIsExplainedAndTheTableComesBack() throws Exception {
        GameCanvas c = startPlay();
        // 118797 with 5 at 8 brings the wrong-count notice.
        Packet p = TablePeer.packet(118797, 12);
        p.writeInt(8, 5);
        TablePeer.receive(p);
        assertEquals("出牌数必须和首家一至。", TablePeer.text());
        TablePeer.choose(TablePeer.last(), "确定");
        assertSame(c, TablePeer.shows(c));
    }

    @Test
    public void theCountdownRunningOutOnTheTurnLetsTheServerPlay() throws Exception {
        GameCanvas c = startPlay();
        // resetCountdown then countdown 1 leaves one second; running it out on the player's turn
        // sends 118800 with 1 at 8.
        TablePeer.ui(() -> { c.resetCountdown(); c.countdown = 1; });
        assertEquals(1, TablePeer.expect(118800).readInt(8));
        // A clock tick two seconds late still passes 0.
        TablePeer.ui(() -> { c.countdown = 1; c.updateTime(System.currentTimeMillis() + 2000); });
        assertEquals(1, TablePeer.expect(118800).readInt(8));
    }

    @Test
    public void theRoundEndShowsTheBottomAndLevelsAndKeyZeroStartsTheNext() throws Exception {
        GameCanvas c = startPlay();
        GameTable t = TablePeer.world.app.table;
        // The player buried, so the bottom can be viewed: the right soft key and fire.
        t.lastSeat = 1;
        TablePeer.press(c, -7);
        TablePeer.press(c, -5);
        assertTrue(c.bannerTimer >= 2);
        // 118799 carries bytes at 8 to 11, a byte at 16, an int at 20 and the eight bottom cards
        // from 44, the first being 8.
        Packet p = TablePeer.packet(118799, 52);
        p.writeByte(8, (byte) 2);
        p.writeByte(9, (byte) 1);
        p.writeByte(10, (byte) 0);
        p.writeByte(11, (byte) 1);
        p.writeByte(16, (byte) 40);
        p.writeInt(20, 1);
        for (int i = 0; i < 8; i++) {
            p.writeByte(44 + i, (byte) (i == 0 ? 8 : 30 + i));
        }
        TablePeer.receive(p);
        assertEquals(8, t.bottomCards[0].card);
        // The player's team (odd seats) now plays level 1 and keeps the bank.
        assertEquals(1, t.levelRank);
        assertEquals(1, t.seats[1].level);
        assertEquals(0, t.seats[0].level);
        assertTrue(c.actionButtons[0].visible);
        // Key 48 ('0') sends ready, 118785 with 1, for the next round.
        TablePeer.press(c, 48);
        assertEquals(1, TablePeer.expect(118785).readInt(8));
    }
}
