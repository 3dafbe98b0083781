/*
 * Keeps its items in a Vector in the order they were added and becomes their owner. focus is an
 * index into that Vector, -1 while nothing is focused, and selected returns null then. Fire
 * reports 1001 only for a focused item that is shown and enabled. select repaints the whole bar
 * through the owner chain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A bar of buttons. Left and right move the focus over the shown buttons, fire presses the
 * focused one when it can be pressed. Moving past either end of a bar that does not loop is
 * reported to the listener.
 */
public final class CommandMenu extends Selectable {
	public boolean looping;
	private Vector items = new Vector();
	private int focus = -1;

	public CommandMenu(Bounds rect) {
		bounds.set(rect.x, rect.y, rect.width, rect.height);
	}

	public final void add(Selectable item) {
		items.addElement(item);
		item.owner = this;
	}

	public final void select(Selectable item) {
		focus = items.indexOf(item);
		if (null != owner) {
			owner.select(this);
		}
		repaintRegion(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public final Selectable selected() {
		return ((focus >= 0) && (focus < items.size())) ? (Selectable) items.elementAt(focus) : null;
	}

	/** Drops the focus. */
	public final void clear() {
		focus = -1;
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			((Selectable) items.elementAt(i)).draw(g);
		}
	}

	public final boolean handleKey(int key) {
		switch (key) {
		case -3:
			move(-1);
			return true;
		case -4:
			move(1);
			return true;
		case -5:
			Selectable item = selected();
			if ((null != item) && item.visible && item.enabled && (null != listener)) {
				listener.handleAction(item, 1001);
			}
			return true;
		}
		return false;
	}

	/**
	 * Steps to the next shown item. Past the end the focus wraps when looping, otherwise stays
	 * and the listener hears CONFIRM_EVENT (start) or CANCEL_EVENT (end).
	 */
	private void move(int step) {
		int n = items.size();
		int i = focus;
		// Tries at most n positions, so a looping bar with no shown item stops instead of
		// spinning. Example: 4 items, focus 3, step 1, looping: i becomes 4 and wraps to 0.
		for (int k = 0; k < n; k++) {
			i += step;
			if ((i < 0) || (i >= n)) {
				if (!looping) {
					break;
				}
				// Adding n first keeps the remainder non-negative, so i of -1 becomes n - 1.
				i = (i + n) % n;
			}
			Selectable item = (Selectable) items.elementAt(i);
			if (item.visible) {
				select(item);
				return;
			}
		}
		if (null != listener) {
			listener.handleAction(this, (step < 0) ? CONFIRM_EVENT : CANCEL_EVENT);
		}
	}
}
