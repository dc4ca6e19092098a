/*
 * Adds caption and task data fields to Item, with no behavior.
 */
package app.game;

public final class Caption extends Item {
    public String text;
    public int count;
    public int level2;
    public int kind;
    public String reward;
    public int imageIndex;
    public int stars;
    public int requiredMainTask;
}
