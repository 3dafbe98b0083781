/*
 * GameApp fills one per seat from the 101 packet and stores it in GameApp.seats order.
 */
package unnamed;

/**
 * The user sitting on one seat of the table, as the server lists it.
 */
public final class Surface {
	/** Absolute seat number, 0..3. */
	public short seatNo;
	public String name;
	/** Avatar number; the table draws frame avatar % 2. */
	public int avatar;
}
