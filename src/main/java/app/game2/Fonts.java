package app.game2;

import javax.microedition.lcdui.Font;

/**
 * Default font and its line height.
 */
public final class Fonts {
	/**
	 * Shared small system font; lineHeight is the font height with no added spacing.
	 */
	public static final Font font;
	public static int lineHeight;

	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL); // Small font
		lineHeight = font.getHeight(); // Calculate line height
	}
}
