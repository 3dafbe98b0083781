/*
 * Its one method receives the two arguments an ActionThread was built with.
 */
package unnamed;

/**
 * The work that an ActionThread runs off the event thread.
 */
public interface GameEventListener {
	void showAllCards(int what, Object ev);
}
