/*
 * Holds a list of TileLayer items with one selected index, plus a separate model TileLayer, and
 * paints the list inside the owner's focused layer. Selection moves only over items whose
 * isAvailable(owner) is true, wrapping at both ends. paint either draws the owner's menu (header
 * mode) or draws one page of items, choosing the first drawn item so the selection stays on the
 * page and placing rows by the focused layer's alignment flags. The static fields are shared by
 * every instance; itemGap is set by updateItemGap and read by paint and countVisiblePerPage.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView {
   /**
    * Supplies the availability checks, the focused layer that paint lays out into, the string
    * renderer, the text table and the flag array.
    */
   private Game owner;
   /**
    * Starts at 0 by field default; -1 means no selection and makes the collect and size methods
    * ignore the item list.
    */
   private short selectedIndex;
   private Vector items;
   /**
    * Its entries for a layer are appended after the selected item's entries in collectItems and
    * added in getTotalSize.
    */
   private TileLayer model;
   private byte leftIcon = -1;
   private byte rightIcon = -1;
   /**
    * Set to 1 by showHeader; 1 switches paint to drawing the owner's menu instead of the item
    * rows.
    */
   private byte headerShown = 0;
   private byte footerShown = 0;
   /**
    * Horizontal pixel shift of the selected row's text when that text is wider than the clip
    * width; lowered on each paint and reset to 0 by refreshSelection.
    */
   private int scrollOffset = 0;
   /**
    * Vertical pixels between rows, kept in 0..12 by updateItemGap; shared by all instances.
    */
   private static int itemGap = 0;
   private static boolean inputArmed = true;
   private static int accumulated = 0;
   /**
    * Widest text width drawn by drawItem during the last paint; reset to -1 before the rows are
    * drawn.
    */
   private int maxWidth;

   public ListView(Game owner) {
      this.owner = owner;
      this.items = new Vector();
      this.model = new TileLayer();
   }

   public static void armInput() {
      inputArmed = true;
   }

   public static void disarmInput() {
      inputArmed = false;
   }

   public static boolean isInputArmed() {
      return inputArmed;
   }

   public static void resetAccumulated() {
      accumulated = 0;
   }

   public static void accumulate(int amount) {
      accumulated += amount;
   }

   public static int getAccumulated() {
      return accumulated;
   }

   /**
    * Model entry count plus the selected item's count for the same layer, e.g. model 3 and
    * selected item 2 gives 5; with no selection or no items only the model count is returned.
    */
   public final int getTotalSize(int layer) {
      int total = this.model.getEntryCount(layer);
      if (this.selectedIndex > -1
         && this.items.size() > 0) {
         total += ((TileLayer)this.items.elementAt(this.selectedIndex)).getEntryCount(layer);
      }

      return total;
   }

   /**
    * Counts layer 7 of the selected item whatever the argument; 0 when nothing is selected or the
    * list is empty.
    */
   public final int getSelectedSize(int layer) {
      int size = 0;
      if (this.selectedIndex > -1
         && this.items.size() > 0) {
         size = ((TileLayer)this.items.elementAt(this.selectedIndex)).getEntryCount(7);
      }

      return size;
   }

   public final int getModelCount(int layer) {
      return this.model.getEntryCount(7);
   }

   /**
    * The selected item's copy of the layer comes first, then every model entry is appended to that
    * same vector; with no selection a new empty vector receives the model entries.
    */
   public final Vector collectItems(int layer) {
      Vector result;
      if (this.items.size() > 0 && this.selectedIndex >= 0) {
         result = ((TileLayer)this.items.elementAt(this.selectedIndex)).copyLayer(layer);
      } else {
         result = new Vector();
      }

      for (int index = 0; index < this.model.getEntryCount(layer); index++) {
         result.addElement(this.model.getEntry(layer, index));
      }

      return result;
   }

   public final Vector collectModelItems(int layer) {
      Vector result = new Vector();

      for (int index = 0; index < this.model.getEntryCount(layer); index++) {
         result.addElement(this.model.getEntry(layer, index));
      }

      return result;
   }

   /**
    * Only the selected item's entries, without the model's; an empty vector when nothing is
    * selected.
    */
   public final Vector getSelectedItems(int layer) {
      return this.items.size() > 0 && this.selectedIndex >= 0
         ? ((TileLayer)this.items.elementAt(this.selectedIndex)).copyLayer(layer)
         : new Vector();
   }

   public final void setOwner(Game owner) {
      this.owner = owner;
   }

   public final void setModel(TileLayer model) {
      this.model = model;
   }

   /**
    * Returns the new item count; selecting index 0 when the selection is -1 means the first item
    * added after clear becomes selected.
    */
   public final int addItem(TileLayer item) {
      this.items.addElement(item);
      if (this.selectedIndex == -1) {
         this.selectedIndex = 0;
      }

      return this.items.size();
   }

   /**
    * Gives null past the end; the callers here loop only below the item count.
    */
   private TileLayer itemAt(int index) {
      return index < this.items.size() ? (TileLayer)this.items.elementAt(index) : null;
   }

   public final int getItemCount() {
      return this.items.size();
   }

   /**
    * Empties the list and sets the selection to -1, so the selection methods return false until an
    * item is added.
    */
   public final void clear() {
      this.items.removeAllElements();
      this.selectedIndex = -1;
   }

   /**
    * Moves forward to the next available item, wrapping to 0. Returns false and keeps the old
    * selection when a full lap finds no other available item.
    */
   public final boolean selectNext() {
      // The loop stops when the candidate comes back to the start, so if only the current item is
      // available nothing changes. Example: 3 items, selection 1, item 2 unavailable, item 0
      // available: candidate 2 is skipped, then 0 is selected.
      if (this.selectedIndex >= 0 && this.items.size() != 0) {
         short candidate = this.selectedIndex;

         do {
            if (++candidate >= this.items.size()) {
               candidate = 0;
            }

            if (candidate == this.selectedIndex) {
               return false;
            }
         } while(!((TileLayer)this.items.elementAt(candidate)).isAvailable(this.owner));

         this.selectedIndex = candidate;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Mirror of selectNext: moves backward, wrapping from 0 to the last index. Example: 4 items,
    * selection 0, item 3 unavailable: candidate 3 is skipped and 2 is selected if available.
    */
   public final boolean selectPrevious() {
      if (this.selectedIndex >= 0 && this.items.size() != 0) {
         short candidate = this.selectedIndex;

         do {
            if (--candidate < 0) {
               candidate = (short)(this.items.size() - 1);
            }

            if (candidate == this.selectedIndex) {
               return false;
            }
         } while(!((TileLayer)this.items.elementAt(candidate)).isAvailable(this.owner));

         this.selectedIndex = candidate;
         return true;
      } else {
         return false;
      }
   }

   /**
    * The candidate starts at 0 so the first decrement wraps it to the last index, then the search
    * goes backward to the last available item. It returns false when it reaches the current
    * selection first, e.g. 5 items, selection 2, items 3 and 4 unavailable.
    */
   public final boolean selectLast() {
      if (this.selectedIndex >= 0 && this.items.size() != 0) {
         short candidate = 0;

         do {
            if (--candidate < 0) {
               candidate = (short)(this.items.size() - 1);
            }

            if (candidate == this.selectedIndex) {
               return false;
            }
         } while(!((TileLayer)this.items.elementAt(candidate)).isAvailable(this.owner));

         this.selectedIndex = candidate;
         return true;
      } else {
         return false;
      }
   }

   /**
    * This resets the text scroll and turns a negative index into 0. It then gives -1 if the index
    * is out of range, or if the item is not available and no other available item exists.
    */
   public final void refreshSelection() {
      this.scrollOffset = 0;
      if (this.selectedIndex < 0) {
         this.selectedIndex = 0;
      }

      // selectNext runs here only when the index is in range; if it finds no other available item
      // the selection becomes -1.
      if (this.selectedIndex >= this.items.size()) {
         this.selectedIndex = -1;
      } else if (!((TileLayer)this.items.elementAt(this.selectedIndex)).isAvailable(this.owner)
         && !this.selectNext()) {
         this.selectedIndex = -1;
      }
   }

   /**
    * Stores the index as given; refreshSelection brings a negative or too large value back to 0 or
    * -1.
    */
   public final void setSelectedIndex(short index) {
      this.selectedIndex = index;
   }

   public final int getLeftIcon() {
      return this.leftIcon;
   }

   public final void setLeftIcon(byte leftIcon) {
      this.leftIcon = leftIcon;
   }

   public final int getRightIcon() {
      return this.rightIcon;
   }

   public final void setRightIcon(byte rightIcon) {
      this.rightIcon = rightIcon;
   }

   /**
    * The argument is not stored; the flag always becomes 1.
    */
   public final void showHeader(byte value) {
      this.headerShown = 1;
   }

   public final int getHeaderFlag() {
      return this.headerShown;
   }

   /**
    * As showHeader: the flag always becomes 1 whatever the argument.
    */
   public final void showFooter(byte value) {
      this.footerShown = 1;
   }

   public final int getFooterFlag() {
      return this.footerShown;
   }

   /**
    * Header mode sizes the owner's menu to the focused layer's inner area (top plus padTop, height
    * minus both pads) before drawing it; the menu is drawn even when no layer is focused. List
    * mode reads the focused layer without a null check.
    */
   public final void paint(Graphics graphics) {
      int itemHeight;
      if (this.headerShown == 1) {
         if (this.owner.getFocused() != null) {
            this.owner.getFocused().layout(this.owner.menu.getTextHeight(), 1);
            this.owner.getFocused().paint(graphics);
            this.owner.getFocused().paintLayout(graphics);
            this.owner.menu.setY(this.owner.getFocused().getDrawY() + this.owner.getFocused().getPadTop());
            this.owner
               .menu
               .setHeight(
                  this.owner.getFocused().getDrawH()
                     - this.owner.getFocused().getPadTop()
                     - this.owner.getFocused().getPadBottom()
               );
         }

         this.owner.menu.draw(graphics, 0, 0);
      } else {
         itemHeight = this.owner.getFocused().getItemHeight();
         int left = this.owner.getFocused().getDrawX();
         // Count of available items; it sizes the layer's layout and later decides whether the
         // scroll indicators are drawn.
         int visibleCount = this.countVisible();
         this.owner.getFocused().layout(visibleCount, 0);
         this.owner.getFocused().paint(graphics);
         this.owner.getFocused().paintLayout(graphics);
         int anchorX;
         // Flag 1 centres horizontally, flag 8 right-aligns, anything else left-aligns. Example:
         // left 10, marginLeft 4, width 100, marginRight 6 gives 10 + 4 + (90 >> 1) = 59.
         if ((this.owner.getFocused().getFlags() & 1) != 0) {
            anchorX = left
               + (
                  this.owner.getFocused().getMarginLeft()
                     + (
                        (
                              this.owner.getFocused().getDrawW()
                                 - this.owner.getFocused().getMarginLeft()
                                 - this.owner.getFocused().getMarginRight()
                           )
                           >> 1
                     )
               );
         } else if ((this.owner.getFocused().getFlags() & 8) != 0) {
            anchorX = left + (
               this.owner.getFocused().getDrawW() - this.owner.getFocused().getMarginRight()
            );
         } else {
            anchorX = left + this.owner.getFocused().getMarginLeft();
         }

         // Starts at the layer's inner top; flag 2 centres the row block vertically and flag 32
         // puts it at the inner bottom. Example: drawH 120, pads 10 and 10, block 92: y moves by
         // 50 - 46 = 4.
         int y = this.owner.getFocused().getDrawY() + this.owner.getFocused().getPadTop();
         int perPage = this.countVisiblePerPage();
         // Rows plus gaps between them, e.g. item height 20, 4 rows, gap 4 gives 80 + 12 = 92.
         int blockHeight = this.owner.getFocused().getItemHeight() * perPage + itemGap * (perPage - 1);
         if ((this.owner.getFocused().getFlags() & 2) != 0) {
            y += (
                  this.owner.getFocused().getDrawH()
                     - this.owner.getFocused().getPadTop()
                     - this.owner.getFocused().getPadBottom()
                  >> 1
               )
               - (blockHeight >> 1);
         } else if ((this.owner.getFocused().getFlags() & 32) != 0) {
            y += this.owner.getFocused().getDrawH()
               - this.owner.getFocused().getPadTop()
               - this.owner.getFocused().getPadBottom()
               - blockHeight;
         }

         // Text is drawn at the row top plus this, just below the row's middle: item height 20
         // gives 11.
         int textOffset = (this.owner.getFocused().getItemHeight() >> 1) + 1;
         int drawn = 0;
         int firstIndex = 0;
         int flags = this.owner.getFocused().getFlags();
         int textAnchor;
         // 48 clears bits 16 and 32 and bit 2 is forced on; these match Graphics TOP, BOTTOM and
         // VCENTER, while bits 1 and 8 (HCENTER, RIGHT) pass through from the layer flags.
         textAnchor = 2 | flags & ~48;
         int pageSize = this.countVisiblePerPage();

         // advance the first drawn item until the selection fits on the page
         while (true) {
            short selected = this.selectedIndex;
            int availableBefore = 0;

            // Counts available items before the selection; the count does not change between
            // passes, only firstIndex grows until the test below breaks out.
            for (int index = 0; index < selected && index < this.items.size(); index++) {
               if (this.itemAt(index).isAvailable(this.owner)) {
                  availableBefore++;
               }
            }

            // Stops once the count of available items before the selection is below pageSize +
            // firstIndex. Example: page of 4 with 5 available items before the selection gives
            // firstIndex 2.
            if (availableBefore < pageSize + firstIndex) {
               break;
            }

            firstIndex++;
         }

         this.maxWidth = -1;

         // Drawing stops once drawn reaches pageSize, so at most one page of rows is counted.
         for (int index = firstIndex; index < this.items.size(); index++) {
            int textId = ((TileLayer)this.items.elementAt(index)).getTextId();
            int textWidth;
            // Items that use the text table draw a text from the owner's table; others draw the
            // line addressed by their text id.
            if (((TileLayer)this.items.elementAt(index)).usesTextTable) {
               textWidth = this.owner.strings.measureWidth(this.owner.texts[textId]);
            } else {
               textWidth = this.owner.strings.measureLine(textId);
            }

            // Centred rows start half the text width left of anchorX, right-aligned rows a full
            // width left; a positive clip width caps the width used. Example: anchorX 59, text 40
            // gives 39; with clip width 30 it gives 44.
            int itemX;
            if ((this.owner.getFocused().getFlags() & 1) != 0) {
               if (this.owner.getFocused().getTextClipWidth() > 0
                  && textWidth > this.owner.getFocused().getTextClipWidth()) {
                  itemX = anchorX - (this.owner.getFocused().getTextClipWidth() >> 1);
               } else {
                  itemX = anchorX - (textWidth >> 1);
               }
            } else if ((this.owner.getFocused().getFlags() & 8) != 0) {
               if (this.owner.getFocused().getTextClipWidth() > 0
                  && textWidth > this.owner.getFocused().getTextClipWidth()) {
                  itemX = anchorX - this.owner.getFocused().getTextClipWidth();
               } else {
                  itemX = anchorX - textWidth;
               }
            } else {
               itemX = anchorX;
            }

            // Flagged items that are dirty always draw; others are skipped when the owner's flag
            // at their flag index is false.
            if (((TileLayer)this.items.elementAt(index)).hasFlag) {
               if (((TileLayer)this.items.elementAt(index)).dirty) {
                  this.owner
                     .getFocused()
                     .paintClipped(graphics, itemX, y, textWidth, index == this.selectedIndex);
                  int textY = y + textOffset;
                  TileLayer item = (TileLayer)this.items.elementAt(index);
                  this.drawItem(graphics, anchorX, textY, item, textAnchor, index == this.selectedIndex, textWidth);
               } else if (!this.owner.flags[((TileLayer)this.items.elementAt(index)).getFlagIndex()]) {
                  // Stepping y and drawn back cancels the increments after this branch, so a
                  // hidden item leaves no gap and does not count toward the page.
                  y -= itemHeight + itemGap;
                  drawn--;
               } else {
                  // While the engine is paused only the selected row gets the controller's
                  // selection bar and other rows get no background; otherwise each row's
                  // background is painted clipped to its text width.
                  if (GameEngine.isPaused()) {
                     if (index == this.selectedIndex) {
                        GameEngine.getController().paintSelectionBar(graphics, y, itemHeight);
                     }
                  } else {
                     this.owner
                        .getFocused()
                        .paintClipped(graphics, itemX, y, textWidth, index == this.selectedIndex);
                  }
                  int textY = y + textOffset;
                  TileLayer item = (TileLayer)this.items.elementAt(index);
                  this.drawItem(graphics, anchorX, textY, item, textAnchor, index == this.selectedIndex, textWidth);
               }
            } else {
               if (GameEngine.isPaused()) {
                  if (index == this.selectedIndex) {
                     GameEngine.getController().paintSelectionBar(graphics, y, itemHeight);
                  }
               } else {
                  this.owner
                     .getFocused()
                     .paintClipped(graphics, itemX, y, textWidth, index == this.selectedIndex);
               }
               int textY = y + textOffset;
               TileLayer item = (TileLayer)this.items.elementAt(index);
               this.drawItem(graphics, anchorX, textY, item, textAnchor, index == this.selectedIndex, textWidth);
            }

            y += itemHeight + itemGap;
            drawn++;
            if (drawn == pageSize) {
               break;
            }
         }

         // More available items than fit on the page: in state 3 two indicator sprites are drawn
         // above and below the list, offset by the bob offset; otherwise the controller draws
         // its scroll arrows.
         if (drawn < visibleCount) {
            if (GameEngine.getState() == 3) {
               Layer layer = this.owner.getFocused();
               GameEngine.overlay
                  .drawAnimated(
                     graphics,
                     12,
                     0,
                     88,
                     layer.getBaseY() + layer.getPadTop() - GameEngine.getBobOffset(),
                     0
                  );
               // The bob offset is subtracted for the upper sprite and added for the lower one, so
               // the two move in opposite directions.
               GameEngine.overlay
                  .drawAnimated(
                     graphics,
                     13,
                     0,
                     88,
                     layer.getBaseY()
                        + 208
                        - layer.getPadBottom()
                        + GameEngine.getBobOffset(),
                     0
                  );
            } else {
               GameEngine.getController().paintScrollArrows(graphics);
            }
         }
      }
   }

   /**
    * When the text is wider than a positive clip width, drawing is clipped to a full-height column
    * at the layer's clip left, starts from that edge and loses the HCENTER bit (anchor &= -2
    * clears bit 1); the earlier clip is put back at the end under the same test.
    */
   private void drawItem(Graphics graphics, int x, int y, TileLayer item, int anchor, boolean selected, int textWidth) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int drawX = x;
      if (this.owner.getFocused().getTextClipWidth() > 0 && textWidth > this.owner.getFocused().getTextClipWidth()) {
         graphics.setClip(this.owner.getFocused().getClipLeft(), 0, this.owner.getFocused().getTextClipWidth(), Constants.SCREEN_HEIGHT);
         drawX = this.owner.getFocused().getClipLeft();
         if ((anchor & 1) != 0) {
            anchor &= -2;
         }

         // scroll text that is wider than the clip area
         if (selected) {
            // Step in pixels from the frame delta: 100 or more gives 2; 0 or less gives 1;
            // otherwise 2 * delta / 100 with a floor of 1, so a delta of 60 gives 1.
            int step = 0;
            if (GameEngine.getFrameDelta() >= 100) {
               step = 2;
            } else if (GameEngine.getFrameDelta() <= 0 || (step = 2 * GameEngine.getFrameDelta() / 100) < 1) {
               step = 1;
            }

            this.scrollOffset -= step;
            // Once the text has moved fully past the left edge it restarts at the clip width,
            // entering from the right. Example: text 80, clip 50: the offset falls to -81 and then
            // becomes 50.
            if (-this.scrollOffset > textWidth) {
               this.scrollOffset = this.owner.getFocused().getTextClipWidth();
            }

            drawX += this.scrollOffset;
         }
      }

      // Both branches set frame 0 on the item source's image bank.
      if (selected) {
         ImageBank images = this.owner.getFocused().getItemSource().getSheet().bank;
         this.owner.getFocused();
         images.setFrame(0);
      } else {
         ImageBank images = this.owner.getFocused().getItemSource().getSheet().bank;
         this.owner.getFocused();
         images.setFrame(0);
      }

      int width;
      // Table items draw the owner's text at their text id; others draw the line for that id. The
      // measured width feeds maxWidth.
      if (item.usesTextTable) {
         this.owner
            .strings
            .drawChars(graphics, this.owner.texts[item.getTextId()], drawX, y, anchor);
         width = this.owner.strings.measureWidth(this.owner.texts[item.getTextId()]);
      } else {
         this.owner.strings.drawLine(graphics, item.getTextId(), drawX, y, anchor);
         width = this.owner.strings.measureLine(item.getTextId());
      }

      if (width > this.maxWidth) {
         this.maxWidth = width;
      }

      if (this.owner.getFocused().getTextClipWidth() > 0 && textWidth > this.owner.getFocused().getTextClipWidth()) {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * Number of items available to the owner, i.e. the ones that can be selected.
    */
   private int countVisible() {
      // Used by paint to decide whether scroll indicators are needed and by updateItemGap as the
      // divisor.
      int count = 0;

      for (int index = 0; index < this.items.size(); index++) {
         if (this.itemAt(index).isAvailable(this.owner)) {
            count++;
         }
      }

      return count;
   }

   /**
    * Largest n with n * itemHeight + (n - 1) * gap below the inner height, capped at the available
    * count. Example: inner height 100, item 20, gap 4 gives 4 (92 < 100, while 5 needs 116).
    */
   private int countVisiblePerPage() {
      int count = 0;

      // Counts available items first so the page size below is capped by it.
      for (int index = 0; index < this.items.size(); index++) {
         if (this.itemAt(index).isAvailable(this.owner)) {
            count++;
         }
      }

      int itemHeight = this.owner.getFocused().getItemHeight();

      int fitting;
      for (fitting = 0;
         (fitting + 1) * itemHeight + fitting * itemGap < this.owner.getFocused().getDrawH()
            - this.owner.getFocused().getPadTop()
            - this.owner.getFocused().getPadBottom();
         fitting++
      ) {
      }

      if (fitting > count) {
         fitting = count;
      }

      return fitting;
   }

   /**
    * The gap is 0 when the device is not ready, when the owner's current scene shows its header,
    * or in engine state 4. Otherwise the hint widget's inner base height is shared among this
    * view's available items and kept in 0..12.
    */
   public final void updateItemGap() {
      if (!Device.isReady()) {
         itemGap = 0;
      } else {
         ListView scene;
         if ((scene = this.owner.getCurrentScene()).headerShown != 0 || GameEngine.getState() == 4) {
            itemGap = 0;
         } else {
            Layer hint = this.owner.getWidget(GameEngine.hintIndex);
            if (hint != null) {
               int itemHeight;
               if ((itemHeight = hint.getItemHeight()) > 0) {
                  int visible;
                  // Returning early here avoids dividing by zero when no item is available.
                  if ((visible = this.countVisible()) == 0) {
                     itemGap = 0;
                     return;
                  }

                  // Example: base height 200, pads 10 and 10, item height 30, 4 available items
                  // gives (180 - 120) / 4 = 15, then capped to 12.
                  itemGap = (
                        hint.getBaseH()
                           - hint.getPadTop()
                           - hint.getPadBottom()
                           - itemHeight * visible
                     )
                     / visible;
                  if (itemGap > 12) {
                     itemGap = 12;
                  }

                  if (itemGap < 0) {
                     itemGap = 0;
                  }
               }
            }
         }
      }
   }
}
