package util;

/**
 * Walks a string token by token, the tokens being the text between delimiters. Empty tokens count,
 * so positional fields keep their places, and text ending in the delimiter gives a last empty token.
 */
public final class StringSplitter {
	private String text;
	private String delimiter;
	private int position;

	public StringSplitter(String text, String delimiter) {
		this.text = text;
		this.delimiter = delimiter;
	}

	public final boolean hasMoreTokens() {
		return position <= text.length();
	}

	public final String nextToken() {
		int end = text.indexOf(delimiter, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + delimiter.length();
		return token;
	}
}
