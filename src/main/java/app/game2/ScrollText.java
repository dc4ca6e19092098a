/*
 * Lays out a string with optional [Color:r,g,b] tags into wrapped text runs, and draws them in a
 * two-line window with an intro animation and page scrolling. layoutText must run before paint. It
 * fills three static arrays in step: lineTypes as an instruction list (0 switches colour, 1 draws
 * the next run after the previous one, 2 starts a new row), lineTexts with the runs, and
 * lineColors with one RGB triple per tag. paint replays that list on each frame, while state
 * drives the intro. All state is static, so one text is active at a time.
 */
package app.game2;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
	/**
	 * Shared layout and paint state; paint resets offsetX, offsetY, textIndex and colorIndex on
	 * every call.
	 */
	private static int colorTagPos = -1, tagSearchPos = -1, offsetY = 0,
			offsetX = 0, scrollY = 0, lineCount = 0, textIndex, colorIndex,
			lineWidth, startY, visibleLines;
	private static int[] lineTypes;
	private static String[] lineTexts;
	private static int[][] lineColors;
	private static Font font;
	/**
	 * Row spacing uses this proportional font's height plus 2, while the intro bands in paint use
	 * Fonts.lineHeight.
	 */
	private static int lineHeight = (font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight() + 2;
	public static boolean finished, atEnd;
	private static int revealWidth;
	/**
	 * 0 widens a clip band, 1 sweeps a bar across, and 2 is still; scroll moves it to 2 or back to
	 * 0.
	 */
	public static int state;
	private static int tagLength;

	/**
	 * Example: "AB[Color:255,0,0]CD" fitting on one row yields lineTypes [1,0,1], lineTexts
	 * ["AB","CD"] and lineColors [[255,0,0]], so paint draws AB, turns red and draws CD right
	 * after it.
	 */
	public static void layoutText(int wrapWidth, int y, int lines, int width, String input) {
		int currentWidth = 0, charPos = 0;
		String lineBuffer = "";
		String typeBuffer = "";
		String textBuffer = "";
		String colorBuffer = "";
		startY = y;
		visibleLines = 2;
		lineCount = 0;
		scrollY = 0;
		lineWidth = 206;

		for (int i = 0; i < input.length(); i++) {
			// Each pass handles either the text before the next tag or the tag itself when it sits
			// at index 0. The tag is cut off using the tagLength set by getColor, and i is reset
			// so that scanning restarts on the shortened input.
			if ((colorTagPos = input.indexOf("[Color:", tagSearchPos + 1)) >= 0) {//颜色处理模式
				if (colorTagPos == 0) {
					colorBuffer += ((colorBuffer == null) ? "0,0,0;" : getColor(input) + ";");
					typeBuffer += "0,"; //颜色行type
					input = input.substring(tagLength, input.length());
					i = -1;
				} else {
					String remaining = input.substring(0, colorTagPos);

					for (int j = 0; j < remaining.length(); j++) {
						// Characters are added one at a time until the run plus the width already
						// used on this row reaches lineWidth (206). A full row is emitted as codes
						// 1,2 and resets currentWidth. A partial run is emitted as code 1 and
						// keeps its width, so the next coloured run continues on the same row.
						while (font.stringWidth(lineBuffer) + currentWidth < lineWidth
								&& charPos < remaining.length()) {
							lineBuffer += remaining.substring(charPos, charPos + 1);
							charPos++;
						}

						if (font.stringWidth(lineBuffer) + currentWidth >= lineWidth) {
							remaining = remaining.substring(charPos, remaining.length());
							textBuffer += (lineBuffer + "~");
							typeBuffer += "1,2,";
							lineCount++;
							j = -1;
							lineBuffer = "";
							currentWidth = 0;
						} else if (charPos <= remaining.length()) {
							remaining = remaining.substring(charPos, remaining.length());
							textBuffer += (lineBuffer + "~");
							currentWidth += font.stringWidth(lineBuffer);
							lineBuffer = "";
							typeBuffer += "1,";
							j = -1;
						} else {
							remaining = "";
						}
						charPos = 0;
					}
					input = input.substring(colorTagPos, input.length());
					i = 0;
				}
			} else { // 无颜色标签
				// With no tag left, the rest is wrapped the same way and the outer loop ends.
				for (int j = 0; j < input.length(); j++) {
					while (font.stringWidth(lineBuffer) + currentWidth < lineWidth
							&& charPos < input.length()) {
						lineBuffer += input.substring(charPos, charPos + 1);
						charPos++;
					}

					if (font.stringWidth(lineBuffer) + currentWidth >= lineWidth) {
						input = input.substring(charPos, input.length());
						textBuffer += (lineBuffer + "~");
						typeBuffer += "1,2,";
						lineCount++;
						j = -1;
						lineBuffer = "";
						currentWidth = 0;
					} else if (charPos <= input.length()) {
						input = input.substring(charPos, input.length());
						currentWidth = font.stringWidth(lineBuffer);
						textBuffer += (lineBuffer + "~");
						lineBuffer = "";
						typeBuffer += "1,";
					} else {
						textBuffer += (lineBuffer + "~");
						input = "";
					}
					charPos = 0;
				}
				break;
			}
		}

		String[] parts = split(typeBuffer.substring(0, typeBuffer.length() - 1), ",");
		lineTypes = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			lineTypes[i] = Integer.parseInt(parts[i]);
		lineTexts = split(textBuffer.substring(0, textBuffer.length() - 1), "~");
		if (colorBuffer.length() > 0) {
			String[] colorParts = split(colorBuffer.substring(0, colorBuffer.length() - 1), ";");
			lineColors = new int[colorParts.length][3];
			for (int i = 0; i < colorParts.length; i++) {
				String[] rgb = split(colorParts[i].substring(0, colorParts[i].length()), ",");
				for (int j = 0; j < rgb.length; j++) {
					if (j < 3)
						lineColors[i][j] = Integer.parseInt(rgb[j]);
				}
			}
		}
	}

	/**
	 * While the intro is running, the first call only skips it to state 2. Later calls restart the
	 * intro and move the text up two rows until scrollY reaches -(lineCount - visibleLines + 1) *
	 * lineHeight. With lineCount 5 that limit is -4 rows, reached after two scrolling calls, so
	 * the third sets atEnd.
	 */
	public static void scroll(int direction) {
		atEnd = false;

		if (state < 2) {
			state = 2;
			return;
		} else {
			state = 0;
			revealWidth = 0;
		}

		if (scrollY > -(lineCount - visibleLines + 1) * lineHeight) {
			scrollY -= (lineHeight << 1);
		} else {
			atEnd = true;
		}
	}

	public static void paint(Graphics g) {
		offsetX = (240 - lineWidth) / 2;
		offsetY = 0;
		textIndex = 0;
		colorIndex = 0;
		g.setFont(font);
		g.setColor(0xFFFFFF);

		// In state 0, drawing is clipped to a band that widens by 5 pixels per frame; at 240 wide
		// it moves to state 1.
		if (state == 0) {
			g.setClip(0, 320 - (Fonts.lineHeight << 1) - 10, revealWidth,
					Fonts.lineHeight);
			revealWidth += 5;
			if (revealWidth >= 240) {
				state = 1;
				revealWidth = 0;
			}
		}

		// Replays the codes in order, using textIndex and colorIndex as separate cursors into
		// lineTexts and lineColors.
		for (int i = 0; i < lineTypes.length; i++) {
			if (i < lineTypes.length) {
				switch (lineTypes[i]) {
				case 0:
					g.setColor(lineColors[colorIndex][0],
							lineColors[colorIndex][1],
							lineColors[colorIndex][2]);
					colorIndex++;
					break;
				case 1:
					g.drawString(lineTexts[textIndex], offsetX, startY
							+ offsetY + scrollY, Graphics.TOP | Graphics.LEFT);
					offsetX += (font.stringWidth(lineTexts[textIndex]));
					textIndex++;
					break;
				case 2:
					offsetX = (240 - lineWidth) / 2;
					offsetY += lineHeight;
					break;
				}
			}
		}

		// State 1 paints a bar whose right edge stays at x 225 while its left edge moves right
		// from 15 by 5 per frame. After 210 the text is fully shown and state becomes 2.
		if (state == 1) {
			g.setColor(0x2D2334);
			g.fillRect(15 + revealWidth, 320 - Fonts.lineHeight - 10, 210
					- revealWidth, Fonts.lineHeight);
			revealWidth += 5;
			if (revealWidth >= 210) {
				state = 2;
				revealWidth = 0;
			}
		}
	}

	/**
	 * Example: split("1,0,1", ",") collects "1" and "0" in the loop and the tail "1" after it;
	 * text with no delimiter yields one element.
	 */
	private static String[] split(String src, String delim) {
		int prev = 0;
		int pos = src.indexOf(delim);
		Vector parts = new Vector();

		while (pos < src.length() && pos != -1) {
			parts.addElement(src.substring(prev, pos));
			prev = (pos + delim.length());
			pos = src.indexOf(delim, prev);
		}

		parts.addElement(src.substring(prev + 1 - delim.length()));

		String[] result = new String[parts.size()];
		for (int i = 0; i < parts.size(); i++)
			result[i] = (String) parts.elementAt(i);

		return result;
	}

	/**
	 * Returns the text between the first "[Color:" and the next "]", and stores the whole tag's
	 * length in tagLength. For "[Color:255,0,0]CD" that is "255,0,0" and 15. Without a closing
	 * bracket it returns null.
	 */
	private static String getColor(String str) {
		String color = null;
		int colorStart = -1, colorEnd;

		if (str != "" && str != null && (colorStart = str.indexOf("[Color:")) >= 0) {
			if ((colorEnd = str.indexOf("]", colorStart + 7)) > 0) {
				color = str.substring(colorStart + 7, colorEnd);
				tagLength = colorEnd - colorStart + 1;
			}
		}
		return color;
	}
}
