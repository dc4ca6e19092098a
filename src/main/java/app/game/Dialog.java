/*
 * Plain data holder adding kind, text, duration and priority to Item.
 */
package app.game;

public final class Dialog extends Item {
	public int kind;
	public String text;
	public int duration;
	public int priority;
}
