/*
 * Draws one of three images at its bounds' top-left corner, chosen by state: disabled wins over
 * focused, and focused is checked through isSelected, which needs every owner up the chain to be
 * focused. When the chosen image is null, the normal image is used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A button of the two bars: it draws its normal, focused or disabled image.
 */
public final class ButtonSprite extends Selectable {
	private Image normalImage, focusedImage, disabledImage;

	public ButtonSprite() {
	}

	public ButtonSprite(Bounds rect) {
		set(rect);
	}

	public final void set(Bounds rect) {
		// Copies the four values instead of keeping rect, so later changes to rect do not move the
		// button.
		bounds.set(rect.x, rect.y, rect.width, rect.height);
	}

	/**
	 * The pressed image is never shown: a press acts at once.
	 */
	public final void setImages(Image normal, Image focused, Image pressed, Image disabled) {
		normalImage = normal;
		focusedImage = focused;
		disabledImage = disabled;
	}

	public final void draw(Graphics g) {
		if (!visible) {
			return;
		}
		Image image = normalImage;
		if (!enabled && (null != disabledImage)) {
			image = disabledImage;
		} else if (isSelected() && (null != focusedImage)) {
			image = focusedImage;
		}
		if (null != image) {
			g.drawImage(image, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
		}
	}
}
