/*
 * Holds public fields only, with the default constructor; nothing in it checks seatNo or the
 * counts, and owner refers to a Surface.
 */
package unnamed;

public final class Seat {
   public String name;
   public short seatNo;
   public int avatar;
   public int value;
   public int cardCount;
   public int status;
   public Surface owner;
   public int level;
   
   /**
    * Sets no field and returns nothing, so calling it leaves the item unchanged.
    */
   public final void formatValue() {
      Integer.toString(value);
   }
}
