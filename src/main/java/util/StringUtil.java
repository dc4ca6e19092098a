package util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * String helpers: splitting, reading a UTF-8 resource, and wrapping text into lines that fit a width.
 */
public final class StringUtil {

	public static String[] split(String s, String delimiter) {
		Vector parts = new Vector();
		StringSplitter splitter = new StringSplitter(s, delimiter);
		while (splitter.hasMoreTokens()) {
			parts.addElement(splitter.nextToken());
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * The whole resource decoded as UTF-8, or "" when it cannot be read.
	 */
	public static String readText(String path) {
		try {
			InputStream in = StringUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Drops the line breaks, so a data file may be laid out over several lines.
	 */
	public static String normalize(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\r' && c != '\n') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits text into lines no wider than maxWidth in the font. The break mark, where not empty,
	 * also ends a line and is not shown.
	 */
	public static Vector wrap(String text, Font font, int maxWidth, String breakMark) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (breakMark.length() > 0 && text.startsWith(breakMark, i)) {
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
				i += breakMark.length() - 1;
				continue;
			}
			int w = font.charWidth(c);
			if (width + w > maxWidth && line.length() > 0) {
				lines.addElement(line.toString());
				line.setLength(0);
				width = 0;
			}
			line.append(c);
			width += w;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		return lines;
	}
}
