/*
 * Both static fields stay null or 0 until attach runs, which also sets the canvas's full-screen
 * mode; userName lives on the instance that ImageLoader.config holds.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The screen set-up shared by the table: the font, the size of the countdown mark (one line of
 * that font), and the player's login name.
 */
public final class GameConfig {
	public static Font font;
	public static int markSize;
	public String userName;

	public static void attach(Canvas canvas, boolean fullScreen) {
		canvas.setFullScreenMode(fullScreen);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		markSize = font.getHeight();
	}
}
