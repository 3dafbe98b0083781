/*
 * Implementers get the acting card, button or bar as source and compare key with these codes to
 * tell the events apart.
 */
package unnamed;

/**
 * The listener of the buttons, bars and cards: a press (1001), a card raised (2001) or lowered
 * (2002), or a bar left past its end (Selectable.CONFIRM_EVENT, Selectable.CANCEL_EVENT).
 */
public interface SelectableListener {
	void handleAction(Object source, int key);

	void onSelectChanged(Object source, boolean selected);
}
