/*
 * soundTips is static and shared by every Settings; the other two flags live on the instance
 * ImageLoader.settings holds.
 */
package unnamed;

/**
 * The player's choices on the settings form.
 */
public final class Settings {
	public static boolean soundTips = true;
	public boolean chatEnabled = true;
	public boolean observeAllowed = true;
}
