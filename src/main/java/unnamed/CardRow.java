/*
 * Keeps a fixed array of Card objects created up front, and only the first count of them are in
 * play. focus indexes that array, and layout clamps it after count changes. select repaints the
 * old and the new focused card and passes the focus up to the owner. draw asks every card in the
 * array to draw its highlight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's hand: up to two rows of cards laid out by GameCanvas.resetCardPositions (the first
 * leftCount cards above, the next rightCount below). Left and right step over the shown cards in
 * hand order, up and down change rows, fire raises or lowers the focused card. Moving past either
 * end is reported to the listener with the focused card.
 */
public final class CardRow extends Selectable {
	public Card[] cards;
	public int count, leftCount, rightCount;
	/** 1: one row, 2: two rows. */
	public int mode;
	public boolean looping;
	private int focus;

	public CardRow(Bounds rect, int capacity) {
		bounds.set(rect.x, rect.y, rect.width, rect.height);
		cards = new Card[capacity];
		for (int i = 0; i < capacity; i++) {
			cards[i] = new Card(null);
		}
	}

	public final void addCard(Card card) {
		card.owner = this;
	}

	public final void select(Selectable item) {
		for (int i = 0; i < cards.length; i++) {
			if (cards[i] == item) {
				cards[focus].repaintCard();
				focus = i;
			}
		}
		if (null != owner) {
			owner.select(this);
		}
		cards[focus].repaintCard();
	}

	public final Selectable selected() {
		return cards[focus];
	}

	/** Keeps the focus on a card of the current count. */
	public final void layout() {
		if (focus >= count) {
			// With count 0 this gives -1, and the next check turns it into 0.
			focus = count - 1;
		}
		if (focus < 0) {
			focus = 0;
		}
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < cards.length; i++) {
			cards[i].drawHighlight(g);
		}
	}

	public final boolean handleKey(int key) {
		switch (key) {
		case -3:
		case -4:
			int step = (key == -3) ? -1 : 1;
			// Skips hidden cards: from focus 2 with count 6 and cards 3 and 4 hidden, right lands
			// on 5. If no shown card lies before index 0 or count, the end is reported instead.
			for (int i = focus + step; (i >= 0) && (i < count); i += step) {
				if (cards[i].visible) {
					select(cards[i]);
					return true;
				}
			}
			if (null != listener) {
				listener.handleAction(cards[focus], (step < 0) ? CONFIRM_EVENT : CANCEL_EVENT);
			}
			return true;
		case -1:
		case -2:
			// Rows only exist in mode 2: the upper holds [0, leftCount), the lower the rest.
			boolean upper = (key == -1);
			if ((mode != 2) || (upper == (focus < leftCount))) {
				return false;
			}
			int from = upper ? 0 : leftCount;
			int to = upper ? leftCount : count;
			int best = -1;
			for (int i = from; i < to; i++) {
				// Keeps the card of the other row whose x is nearest the focused card's x; on a
				// tie the earlier card stays.
				if (cards[i].visible && ((best < 0) || (Math.abs(cards[i].bounds.x - cards[focus].bounds.x)
						< Math.abs(cards[best].bounds.x - cards[focus].bounds.x)))) {
					best = i;
				}
			}
			if (best >= 0) {
				select(cards[best]);
			}
			return true;
		case -5:
			return cards[focus].handleKey(key);
		}
		return false;
	}
}
