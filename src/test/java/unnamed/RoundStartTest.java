/*
 * Covers the start of a round: the ready key, the deal revealed card by card, calling trump with
 * level cards and jokers, and the banker burying eight cards, also when the countdown runs out.
 * The tests share HAND and dealToBanker, and each sets level 0 through TablePeer.levels before the
 * deal. The hand's order and which call buttons are live follow from that level.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Ready, the deal, calling trump and the bottom. */
public class RoundStartTest {
    /** Level cards (rank 0): 0, 26 and 39; jokers 52 and 53; no 5, 10 or K. */
    static final int[] HAND = { 1, 53, 2, 26, 4, 0, 5, 51, 6, 14, 12, 15, 17, 52, 18, 19, 20, 27, 28, 30, 31,
            39, 40, 41, 43 };

    @Test
    public void keyZeroSendsReadyAndTheReadyBadgesShow() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        // Key 48 sends 118785 with 1; once all four seats send it back, every status is 2 and the
        // start button hides.
        TablePeer.press(c, 48);
        assertEquals(1, TablePeer.expect(118785).readInt(8));
        for (int s = 0; s < 4; s++) {
            TablePeer.receiveSeat(118785, s, new int[0]);
        }
        GameTable t = TablePeer.world.app.table;
        for (int i = 0; i < 4; i++) {
            assertEquals(2, t.seats[i].status);
        }
        assertFalse(c.actionButtons[0].visible);
        // The single press sent exactly one ready.
        assertTrue(TablePeer.nothingSent(118785));
    }

    @Test
    public void theDealShowsCardsOneByOneSortedByLevelAndSuit() throws Exception {
        TablePeer.seat(1, 0);
        GameTable t = TablePeer.world.app.table;
        TablePeer.levels(1, 0);
        // Built by hand rather than through TablePeer.deal so the table can be looked at before
        // the reveal finishes.
        Packet p = TablePeer.packet(118786, 36 + 25);
        p.writeInt(12, 25);
        for (int j = 0; j < 25; j++) {
            p.writeByte(36 + j, (byte) HAND[j]);
        }
        TablePeer.receive(p);
        // While a handler holds the table, no card is revealed under it.
        synchronized (t) {
            int shown = t.seats[3].cardCount;
            Thread.sleep(600);
            assertEquals(shown, t.seats[3].cardCount);
        }
        assertTrue(t.seats[3].cardCount < 25);
        // 118794 goes out once the last card is shown, and then all 25 are counted.
        TablePeer.expect(118794);
        assertEquals(25, t.seats[3].cardCount);
        // Jokers, the level cards by suit (3, 2, 0), then suit 3 from the ace down.
        assertArrayEquals(new int[] { 53, 52, 39, 26, 0, 51, 43, 41, 40 }, TablePeer.values(t.hand, 0, 9));
    }

    @Test
    public void aLevelCardMakesItsSuitButtonLiveAndCallingShowsTheCard() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        GameTable t = TablePeer.world.app.table;
        TablePeer.levels(1, 0);
        TablePeer.deal(HAND);
        // The level cards 0, 26 and 39 make buttons 3, 5 and 6 live; button 4 stays dead.
        assertTrue(c.actionButtons[3].enabled && c.actionButtons[5].enabled && c.actionButtons[6].enabled);
        assertFalse(c.actionButtons[4].enabled);
        // One joker of each kind is no pair.
        assertFalse(c.actionButtons[7].enabled);
        // Selection starts on button 6; one move left reaches button 5, and fire calls it as
        // 118788 with 2 at 12 and 1 at 16.
        assertSame(c.actionButtons[6], c.actionMenu.selected());
        TablePeer.press(c, -3);
        TablePeer.press(c, -5);
        Packet call = TablePeer.expect(118788);
        assertEquals(2, call.readInt(12));
        assertEquals(1, call.readInt(16));
        // The echo for seat 1 shows card 26 as its played card and puts suit 2's level card first.
        TablePeer.receiveSeat(118788, 1, new int[] { 2, 1 });
        assertEquals(26, t.playedCards[1][0].card);
        // Suit 2 is trump now: its level card leads the level cards.
        assertArrayEquals(new int[] { 53, 52, 26, 39, 0 }, TablePeer.values(t.hand, 0, 5));
        // Another seat calls over with a pair: the pass button comes alive and key 1 passes.
        TablePeer.receiveSeat(118788, 2, new int[] { 3, 2 });
        assertTrue(c.actionButtons[2].enabled);
        TablePeer.press(c, 49);
        // Key 49 ('1') passes with 118789, 1 at 8.
        assertEquals(1, TablePeer.expect(118789).readInt(8));
    }

    @Test
    public void aPairOfCard29LetsButton8NameAnySuit() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        TablePeer.levels(1, 0);
        // A copy keeps HAND intact for the other tests; two 29s replace cards 1 and 2.
        int[] hand = (int[]) HAND.clone();
        hand[0] = 29;
        hand[2] = 29;
        TablePeer.deal(hand);
        // Suit 1 has no level card: its button is shown but ignores fire.
        TablePeer.ui(() -> c.actionMenu.select(c.actionButtons[4]));
        TablePeer.press(c, -5);
        assertTrue(TablePeer.nothingSent(118788));
        assertTrue(c.actionButtons[8].enabled);
        // Once button 8 is fired, button 4 is accepted and sends 118788 with 55 at 12 and 2 at 16.
        TablePeer.ui(() -> c.actionMenu.select(c.actionButtons[8]));
        TablePeer.press(c, -5);
        TablePeer.ui(() -> c.actionMenu.select(c.actionButtons[4]));
        TablePeer.press(c, -5);
        Packet call = TablePeer.expect(118788);
        assertEquals(55, call.readInt(12));
        assertEquals(2, call.readInt(16));
    }

    @Test
    public void theBankerRaisesEightCardsAndBuriesThem() throws Exception {
        // dealToBanker adds eight cards: 33 in hand, and the bury button, actionButtons[9], shows.
        GameCanvas c = dealToBanker();
        GameTable t = TablePeer.world.app.table;
        assertEquals(33, t.seats[3].cardCount);
        assertTrue(c.actionButtons[9].visible);
        TablePeer.ui(() -> c.tableView.resetFocus());
        TablePeer.ui(() -> t.hand[0].select());
        // The first eight values are recorded before any is raised; each fire raises one card and
        // right moves to the next.
        int[] raised = TablePeer.values(t.hand, 0, 8);
        for (int i = 0; i < 8; i++) {
            TablePeer.press(c, -5);
            TablePeer.press(c, -4);
        }
        TablePeer.ui(() -> c.actionMenu.select(c.actionButtons[9]));
        TablePeer.press(c, -5);
        // The bury packet holds the raised cards as bytes from 12 in hand order; the same bytes
        // sent back with 1 at 8 remove them, leaving 25.
        Packet bury = TablePeer.expect(118791);
        Packet back = TablePeer.packet(118791, 20);
        back.writeByte(8, (byte) 1);
        for (int i = 0; i < 8; i++) {
            assertEquals(raised[i], bury.readByte(12 + i));
            back.writeByte(12 + i, bury.readByte(12 + i));
        }
        TablePeer.receive(back);
        assertEquals(25, t.seats[3].cardCount);
        assertFalse(c.actionButtons[9].visible);
    }

    @Test
    public void whenTheCountdownRunsOutAtTheBuryTheLastEightAreBuried() throws Exception {
        GameCanvas c = dealToBanker();
        GameTable t = TablePeer.world.app.table;
        // The last eight of the 33 cards are the ones buried when time runs out.
        int[] last = TablePeer.values(t.hand, 25, 8);
        // The clock runs the last second of the countdown.
        TablePeer.ui(() -> { c.resetCountdown(); c.countdown = 1; });
        Packet bury = TablePeer.expect(118791);
        for (int i = 0; i < 8; i++) {
            assertEquals(last[i], bury.readByte(12 + i));
        }
    }

    /** Deals HAND, then 118792: the player is banker and gets eight cards. */
    private static GameCanvas dealToBanker() throws Exception {
        GameCanvas c = TablePeer.seat(1, 0);
        TablePeer.levels(1, 0);
        TablePeer.deal(HAND);
        // Byte 8 is 1, byte 10 is the count 8, and cards 32 to 39 follow from 12.
        Packet p = TablePeer.packet(118792, 20);
        p.writeByte(8, (byte) 1);
        p.writeByte(10, (byte) 8);
        for (int i = 0; i < 8; i++) {
            p.writeByte(12 + i, (byte) (32 + i));
        }
        TablePeer.receive(p);
        return c;
    }
}
