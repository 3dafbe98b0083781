/*
 * Stores one showAllCards call with its arguments, so that starting the thread runs that work away
 * from the caller's thread.
 */
package unnamed;

/**
 * Runs one piece of table work on its own thread, so the screen keeps repainting meanwhile.
 */
public final class ActionThread extends Thread {
	private GameEventListener listener;
	private int what;
	private Object ev;

	public ActionThread(GameEventListener listener, int what, Object ev) {
		this.listener = listener;
		this.what = what;
		this.ev = ev;
	}

	public final void run() {
		listener.showAllCards(what, ev);
	}
}
