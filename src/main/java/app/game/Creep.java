/*
 * Final subclass of Item that adds no members of its own.
 */
package app.game;

public final class Creep extends Item {

}
