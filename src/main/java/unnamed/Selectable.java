/*
 * Forms a tree through owner links: a plain item only reports to its owner, while a container
 * overrides select, selected, draw and handleKey. select() on an item calls owner.select(this),
 * and each container then selects itself in its own owner, so focusing a leaf focuses the whole
 * path above it. Repaint requests climb the same links to the root, which alone reaches the
 * canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything the table screen draws and focuses: cards, buttons and the bars that hold
 * them. A container is the owner of its items and keeps one of them focused; the focus counts
 * only while every container above it is focused too.
 */
public abstract class Selectable {
	/** Reported to the listener when the focus moves past the start of a bar. */
	public static final int CONFIRM_EVENT = 1;
	/** Reported to the listener when the focus moves past the end of a bar. */
	public static final int CANCEL_EVENT = 2;

	public Bounds bounds = new Bounds(0, 0);
	/** Shown on the screen. */
	public boolean visible = true;
	/** Can be pressed or picked. */
	public boolean enabled = true;
	public SelectableListener listener;
	public Selectable owner;

	public final void setListener(SelectableListener listener) {
		this.listener = listener;
	}

	public final void setPosition(int x, int y) {
		bounds.x = x;
		bounds.y = y;
	}

	public boolean isSelected() {
		// Walks up to the root; TableView ends the walk by returning true, and an item with no
		// owner is never selected.
		return (null != owner) && (owner.selected() == this) && owner.isSelected();
	}

	/**
	 * Focuses this item in its container, and the container in its own.
	 */
	public final void select() {
		if (null != owner) {
			owner.select(this);
		}
	}

	/** Focuses one item of a container; plain items hold none. */
	public void select(Selectable item) {
	}

	/** The focused item of a container, or null. */
	public Selectable selected() {
		return null;
	}

	public boolean handleKey(int key) {
		return false;
	}

	public void draw(Graphics g) {
	}

	public void repaintRegion(int x, int y, int width, int height) {
		if (null != owner) {
			owner.repaintRegion(x, y, width, height);
		}
	}
}
