/*
 * Draws a playing card from a shared sprite sheet and tracks its raised, selected and animating
 * state. Each card index, taken modulo 54, maps to a sprite cell, a rank and a suit, and 52 and 53
 * are special values whose rank and suit are the value itself. The first constructor call loads
 * the sheet and an off-screen buffer that all cards share. Drawing copies one sheet cell into that
 * buffer and then onto the target graphics. Raising or lowering shifts the bounds, repaints the
 * covered region through the canvas or the owner, and reports the change to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Representation of playing cards.
 */
public final class Card extends Selectable {
	  /**
	   * Shared by every card, loaded once by initBuffer and cleared together with buffer and
	   * bufferGraphics if loading fails.
	   */
	  private static Image sheet = null;
	  private static Image buffer = null;
	  private static Graphics bufferGraphics = null;
	  /**
	   * Set only on the first successful initialisation, so later calls with other sizes keep
	   * these values.
	   */
	  private static int cardWidth, cardHeight;
	
	  public boolean raised;
	  public int rank;
	  public int suit;
	  public int card;
	  private int sprite;
	  private int raiseStep;
	  public boolean selected;
	  /** Set while sorting: a 5, 10 or K of the suit being ranked. */
	  public boolean marked;
	  private Canvas canvas;
	  /**
	   * Only ever assigned false here, so setRaised takes the branch that moves the bounds.
	   */
	  private boolean instant = false;
	  public int outerColor = 0xFF;
	  public int innerColor = 0xFFFFFF;
	  public int weight; 
	  public boolean animating;
	  /**
	   * Holds the real sprite while drawCardImage swaps in cell 46 for an animating card.
	   */
	  private int savedSprite;
	  
      public Card(Canvas canvas) {
    	 initBuffer("/cards.png", GameCanvas.cardWidth, GameCanvas.cardHeight);
    	 enabled = true;
    	 raiseStep = 6;
    	 this.canvas = canvas;
      }
      
      public final boolean initBuffer(String name, int width, int height) {
    	  // Runs only while the shared sheet or graphics is missing, so later cards reuse the
    	  // first load. A failure resets all three and returns false, which lets the next card
    	  // retry.
    	  if ((null == sheet) || (null == bufferGraphics)) {
    		  try {
    			  cardWidth  = width;
    			  cardHeight = height;
    			  sheet  = ImageLoader.loadSheet(this.getClass().getResourceAsStream("/gameres.png"))[1];
    		      buffer = Image.createImage(width, height);
    		      bufferGraphics = buffer.getGraphics();
    		      // The green fill shows through any transparent parts of the sheet cell drawn
    		      // over it.
    		      bufferGraphics.setColor(0x66C473);
    		      bufferGraphics.fillRect(0, 0, cardWidth, cardHeight);
    		  } catch (Exception e) {
    			  sheet = null;
    			  buffer = null;
    			  bufferGraphics = null;
    			  return false;
    		  }
    	  }
    	  
    	  return true;
      }
      
      public final void setCard(int index, Bounds pos, boolean isVisible) {
    	  bounds.set(pos.x, pos.y, pos.width, pos.height);
	      visible = isVisible;
	      card   = index;
	      sprite = toSpriteIndex(index);
	      rank = rankOf(index);
	      suit = suitOf(index);
      }
      
      public final void setCardIndex(int index) {     
	      // Both branches store the index. For -2 the sprite becomes 46, rankOf gives -2 and
	      // suitOf gives 0.
	      if (-2 == index) {
	    	  card = -2;
	      } else {
    	      card = index;
	      }
	      
	      sprite = toSpriteIndex(card);
	      rank = rankOf(card);
	      suit = suitOf(card);
      }
      
      /**
       * Asking for the current state returns at once, with no repaint and no event. An animated
       * raise moves the card up by raiseStep, and lowering moves it back down.
       */
      public final void setRaised(boolean newRaised) {
    	  if (raised == newRaised) { return; }
    	  if (instant) {
    	     raised = newRaised;
    	  } else { 
    		 int x = bounds.x;
    		 int y = bounds.y;
    		 int w = bounds.width;
    		 int h = bounds.height;
    		 
    		 // Raising moves the card up by raiseStep and also resets the width to cardWidth,
    		 // while lowering keeps the current width.
    		 if (raised) {
    			 y += raiseStep;
    			 raised = false;
    		 } else {
    			 y -= raiseStep;
    			 w = cardWidth;
    			 raised = true;
    		 }
    		 
    		 bounds.set(x, y, w, h);
    	  }
    	  
          if (visible) {
        	  repaintCard();
          }
          
          if (null != listener) {
    	      // 2001 reports raised, 2002 lowered.
    	      listener.handleAction(this, newRaised ? 2001 : 2002);
    	  }
      }
      
      public final void drawHighlight(Graphics graphics) {
    	  if (!visible) {
    		  return;
    	  }
    	  
          drawCardImage(graphics);
          if (isSelected()) {
             // A height of 60 gives corner arcs of 12. The outer colour is drawn just inside the
             // bounds and the inner colour one pixel outside them.
             final int radius = bounds.height / 5;
             graphics.setColor(outerColor);
             graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1,
                                    radius, radius);
             
             graphics.setColor(innerColor);
             graphics.drawRoundRect(bounds.x - 1, bounds.y - 1, bounds.width + 1, bounds.height + 1,
                                    radius, radius);
          }
      }
      
      private final int drawCardImage(Graphics graphics) {
    	  int i, j;
    	  
    	  if (animating) {
             savedSprite = sprite;
    		 sprite = 46;
    	  }
    	  
    	  // A sprite packs the sheet row as a multiple of 16 and the column as 1 to 14. Sprite 49
    	  // is column 1 of row 4, so the sheet is shifted left by 0 and up by three card heights,
    	  // which puts that cell at the buffer origin. Sprites out of range draw nothing and
    	  // return -1.
    	  if (((i = sprite % 16) >= 1) && (i <= 14)) {
    	      if ((( j = (sprite + 16) / 16) >= 1) && (j <= 4)) {
    		      final int sourceX = -cardWidth * (i - 1);
    		      final int sourceY = -cardHeight * (j - 1);
    		      bufferGraphics.fillRect(0, 0, cardWidth, cardHeight);
    		      bufferGraphics.drawImage(sheet, sourceX, sourceY, Graphics.LEFT | Graphics.TOP);
    		      graphics.drawImage(buffer, bounds.x, bounds.y, Graphics.LEFT | Graphics.TOP);
    		      if (animating) {
    		         sprite =  savedSprite;
    		      }
    		      return 0;
    		  }
    	  }
       
          return -1;
      }
      
      private final int toSpriteIndex(final int card) {
    	  int index;
    	  
    	  if (card == -2) {
    		  return 46;
    	  } else {
    		  index = card % 54;
    	  }
    	
    	  // Indices 53 and 52 map to column 14 of the first two rows.
    	  if (index >= 52) {
    		  if (index == 53) {
    			  return 14;
    		  } else if (index == 52) {
    			  return 30;
    		  }
    	  }
    	  
          // Suit rows are reordered: suit 0 goes to row 2, 1 to row 3, 2 to row 1 and 3 to row 0.
          int spade = index / 13;
          if (0 == spade) {
          	spade = 2;
          } else if (1 == spade) {
          	spade = 3;
          } else if (2 == spade) {
          	spade = 1;
          } else if (3 == spade) {
          	spade = 0;
          }
          
          // Rank r becomes column r + 2, with rank 12 wrapping to column 1. Card 25 is suit 1,
          // rank 12, giving sprite 3 * 16 + 1 = 49.
          int val = index % 13;
          
          val += 2;
          if (val > 13) {
          	val -= 13;
          }
          
          return (spade * 16) + val;
      }
      
      public static final int rankOf(int value) {
    	  // Values of 54 or more wrap, so card 67 has the same rank and suit as card 13.
    	  value = value % 54;
    	  if (value >= 52) {
    		  return value;
    	  } else {
    	      return (value % 13);
    	  }
      }
      
      public static final int suitOf(int value) {
    	  value = value % 54;
    	  if (value >= 52) {
    		  return value;
    	  } else {
    	      return (value / 13);
    	  }
      }
      
      public final boolean handleKey(int key) {
    	  // Key code -5 toggles the raised state, and any other key returns false so the caller
    	  // can handle it.
    	  if (key == -5) {
    		  setRaised(!raised);
    		  return true;
    	  }
    	  
    	  return false;
      }
      
      public final void repaintCard() {
          if (visible) {
        	  // The canvas, when set, takes precedence over the owner.
        	  if (null != canvas) {
                 // Height includes raiseStep so the region covers both the raised and the lowered
                 // position, with 2 pixels of margin.
                 canvas.repaint(bounds.x - 2, raised ? (bounds.y - 2) : (bounds.y - 2 - raiseStep),
                                cardWidth + 4, cardHeight + raiseStep + 4);
        	  } else if (null != owner) {
        		 owner.repaintRegion(bounds.x - 2, 
        				                raised ? (bounds.y - 2) : (bounds.y - 2 - raiseStep),
                                        cardWidth + 4, cardHeight + raiseStep + 4); 
        	  }
          }
      }
}
