/*
 * Holds static helpers only. The pack readers decode PNGs with Image.createImage, and the split
 * methods copy tiles by drawing the sheet offset into new mutable images. The shared Settings and
 * GameConfig instances live here as static fields. loadImage reaches one entry by skipping the
 * byte length of each entry before it, so it never decodes the others. Both pack readers close the
 * stream they were given.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Image packs and their cutting, key codes, the player's settings and login, user info texts,
 * notices and sound tips. An image pack is an int count followed, for each image, by an int
 * length and that many bytes of PNG.
 */
public final class ImageLoader {
	public static Settings settings = new Settings();
	public static GameConfig config = new GameConfig();

	public static Image[] loadSheet(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		Image[] images = new Image[data.readInt()];
		for (int i = 0; i < images.length; i++) {
			images[i] = readImage(data);
		}
		data.close();
		return images;
	}

	/** Reads only image index of the pack. */
	public static Image loadImage(InputStream in, int index) throws IOException {
		DataInputStream data = new DataInputStream(in);
		data.readInt();
		for (int i = 0; i < index; i++) {
			// Example: index 2 reads and skips the first two entries, which leaves the stream at
			// the third entry's length.
			data.skipBytes(data.readInt());
		}
		Image image = readImage(data);
		data.close();
		return image;
	}

	private static Image readImage(DataInputStream data) throws IOException {
		byte[] png = new byte[data.readInt()];
		data.readFully(png);
		return Image.createImage(png, 0, png.length);
	}

	/** Cuts count tiles of width x height from the given row of a sheet. */
	public static Image[] splitRow(Image sheet, int width, int height, int count, int row) {
		Image[] tiles = new Image[count];
		for (int i = 0; i < count; i++) {
			// Tile i starts at x = i * width on the row's y; for example, with width 20, height 30
			// and row 1, tile 3 starts at (60, 30).
			tiles[i] = cut(sheet, i * width, row * height, width, height);
		}
		return tiles;
	}

	/** Cuts a sheet into tiles, indexed [column][row]. */
	public static Image[][] splitGrid(Image sheet, int width, int height, int columns, int rows) {
		Image[][] tiles = new Image[columns][];
		for (int i = 0; i < columns; i++) {
			tiles[i] = new Image[rows];
			for (int j = 0; j < rows; j++) {
				// Columns come first in the index, so tiles[2][1] is the tile at x = 2 * width, y
				// = height.
				tiles[i][j] = cut(sheet, i * width, j * height, width, height);
			}
		}
		return tiles;
	}

	/**
	 * Draws the sheet shifted into a tile-sized image on the table colour, so a tile outside the
	 * sheet comes out as a plain tile.
	 */
	private static Image cut(Image sheet, int x, int y, int width, int height) {
		Image tile = Image.createImage(width, height);
		Graphics g = tile.getGraphics();
		g.setColor(0x66C473);
		g.fillRect(0, 0, width, height);
		g.drawImage(sheet, -x, -y, Graphics.LEFT | Graphics.TOP);
		return tile;
	}

	/**
	 * The emulator already sends the codes the table switches on: soft keys -6 and -7, arrows -1
	 * to -4, fire -5, and the characters of the digits, * and #.
	 */
	public static int mapKey(int keyCode) {
		return keyCode;
	}

	public static String describe(Surface user, boolean self) {
		String text = "昵称：" + user.name + "\n座号：" + user.seatNo;
		if (self) {
			text += "\n(本人)";
		}
		return text;
	}

	public static void showInfo(String title, String text) {
		new AlertDialog().showMessage(title, text);
	}

	/** A short tone while sound tips are on. */
	public static void signal(int kind) {
		if (Settings.soundTips) {
			try {
				// Manager.playTone takes a MIDI note, a duration in milliseconds and a volume from
				// 0 to 100; for example, kind 2 plays note 74 for 120 ms at volume 60.
				Manager.playTone(72 + kind, 120, 60);
			} catch (MediaException e) {
			}
		}
	}
}
