/*
 * Forms the root of the Selectable tree: isSelected is always true, and repaint requests from
 * below go to the canvas's region repaint. current indexes the focused pane. Every focus change
 * goes through focus, which wraps the index into range and repaints the whole canvas. The order
 * set by add decides which pane each named move reaches; for example, resetView takes the last
 * pane.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the action bar, the hand and the menu bar (in that order), draws them, and sends each key
 * to the focused one. Key -8 passes the focus on to the next of them.
 */
public final class TableView extends Selectable {
	private GameCanvas canvas;
	private Vector panes = new Vector();
	private int current;

	public TableView(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void add(Selectable pane) {
		panes.addElement(pane);
		pane.owner = this;
	}

	public final void remove(Selectable pane) {
		panes.removeElement(pane);
		// Any removal puts the focus back on the first pane, whichever pane was removed.
		current = 0;
	}

	public final void draw(Graphics g) {
		for (int i = 0; i < panes.size(); i++) {
			((Selectable) panes.elementAt(i)).draw(g);
		}
	}

	public final boolean handleKey(int key) {
		if (key == -8) {
			focus(current + 1);
			return true;
		}
		Selectable pane = selected();
		return (null != pane) && pane.handleKey(key);
	}

	/** Focuses the given bar or hand. */
	public final void show(Selectable pane) {
		int i = panes.indexOf(pane);
		if (i >= 0) {
			focus(i);
		}
	}

	public final void select(Selectable pane) {
		show(pane);
	}

	public final Selectable selected() {
		return (current < panes.size()) ? (Selectable) panes.elementAt(current) : null;
	}

	public final boolean isSelected() {
		return true;
	}

	/** Focuses the menu bar, the last pane. */
	public final void resetView() {
		focus(panes.size() - 1);
	}

	/** Focuses the first pane, the action bar. */
	public final void selectFirstCard() {
		focus(0);
	}

	/** Focuses the pane before the current one. */
	public final void confirmSelection() {
		focus(current - 1);
	}

	/** Focuses the hand. */
	public final void resetFocus() {
		for (int i = 0; i < panes.size(); i++) {
			// If more than one pane is a CardRow, the last one keeps the focus.
			if (panes.elementAt(i) instanceof CardRow) {
				focus(i);
			}
		}
	}

	private void focus(int i) {
		int n = panes.size();
		// Wraps both ways: with 3 panes, 3 becomes 0 and -1 becomes 2.
		current = (i % n + n) % n;
		canvas.repaint();
	}

	public final void repaintRegion(int x, int y, int width, int height) {
		canvas.repaint(x, y, width, height);
	}
}
