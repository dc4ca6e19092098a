package app.game;

public final class Caption extends Entity {
    public String text;
    /**
     * These fields are read elsewhere.
     */
    public int count;
    public int level2;
    public int kind;
}
