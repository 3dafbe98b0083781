/*
 * A plain holder that GameApp fills from the 101 packet and passes to GameCanvas.startRound.
 */
package unnamed;

/**
 * What the server says when it seats the player: the seat (above 3 for a watcher) and whether a
 * game is already under way for a watcher.
 */
public final class RoundInfo {
	public int seat;
	public int spectators;
}
