/*
 * Plain data record for one item; GameState finds, merges and matches items by id alone.
 */
package app.game;

public class Item {

   public int id;
   public int equipType;
   public int price;
   public String name;
   public String description;
   public int icon;
   public int nameIndex;
   public String shape;
   public int value;
}
