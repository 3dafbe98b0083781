package unnamed;

public final class Item2 {
   public String label;
   public short weight;
   public int priority;
   public int value;
   public int depth;
   public int offset;
   public Surface owner;
   public int total;
   
   /**
    * Sets no field and returns nothing, so calling it leaves the item unchanged.
    */
   public final void formatValue() {
      Integer.toString(value);
   }
}
