package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ui.Main;

/**
 * This class is a CustomItem that draws MessageRecords. It scrolls up and down by using the CustomItems traverse mechanism
 * to play nice with the keyboard. The cursor is never drawn but instead is drawn by MessageRecord.paint() whenever the
 * message record is the selected one
 *
 */
public class MessageListItem extends CustomItem implements Runnable
{


   public boolean selectionChanged = false;

   //Used to remember whether the event was handled
   private boolean keyHandled = false;
   public boolean visible = true;

   //Paint position handed from row to row
   public Point rowCursor = new Point();

   public ChatScreen screen = null;

   //Size of the drawable area, measured once in updateLayout() and shared by all instances
   public static int contentWidth = 0;
   public static int contentHeight = 0;
   //Length of the scrollbar track in pixels
   public static int scrollTrackLength = 0;
   //Number of lines that fit on the display
   public static int visibleRowCount = 0;

   //The index of the top node in the display
   public int topIndex = 0;
   //The offset into the top node in the display (in rows) at which the node should be drawn
   //Always less than the length of the top row
   public int topOffset = 0;
   //Cursor offset reported by the top row at topOffset, -1 when unset
   public int cursorOffset = -1;

   //Line offset reported by the top row at topOffset
   public int lineOffset = 0;

   //The index of the offset into the bottom node in the display (in rows) at which the node should be drawn
   //This is always the last line that can be displayed.
   public int bottomOffset = 0;
   //The array index of the bottom row
   public int bottomIndex = 0;

   //A count of lines, not pixels
   public int totalHeight = 0;
   //Not in pixels, but in lines
   //This is the position on the virtual display where the top of the screen starts
   public int scrollOffset = 0;

   //Vector of MessageRecord's
   private Vector rows = new Vector();
   //Used to traverse rows easily
   //note that this is an index into rows
   public int selectedIndex = 0;
   public static int paddingX = 3;
   public static int cornerRadius = 8;
   public static int textWidth = (UiUtil.scrollbarWidth) + 2;

   //Inset around the messages
   public static int paddingTop = 2;
   public static int paddingBottom = 2;

   public static int spacing = 3;

   public boolean scrolledUp = false;
   public boolean scrolledDown = false;

   //Set when the layout has changed
   public boolean needsLayout = true;

   //Fonts
   private Font normalFont = Font.getFont(Font.getDefaultFont().getFace(), Font.getDefaultFont().getStyle(), Font.getDefaultFont().getSize());
   private Font boldFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.getDefaultFont().getSize());
   private Font footerFont = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.getDefaultFont().getSize());
   public int rowHeight = 20;
   //Colours
   public int backgroundColor =  Settings.colors[6];
   public String statusText = "";
   private String previousStatusText = "";
   private String displayedText = "";

   //The footer shows the status text
   public int footerBackgroundColor = Settings.colors[13];
   public int footerTextColor =Settings.colors[14];


   public boolean fullRedraw = false;

   //Flag for whether a message is selected
   private boolean selectionActive = false;

   //Draw the cursor on the selected message even when no selection is active
   public boolean interactive = true;

   //Cleared on traverseOut; focus is only handed back to the input field while this is set
   private boolean inputArmed;
   //Flag for whether this message list is in rich rendering mode
   public boolean richRendering = true;

   //Last pointer y position while dragging the scrollbar
   public int x;
   public boolean scrollDragging = false;
   /**
    * Copies the state of another list item
    */
   public MessageListItem(MessageListItem source)
   {
      super(null);
      if(source != null)
      {
    	  // The row vector and cursor point are shared with the source, not copied, so both items
    	  // lock and mutate the same rows.
    	  this.rows = source.rows;
    	  this.screen = source.screen;
    	  
    	  this.keyHandled = source.keyHandled;
    	  
    	  this.rowCursor = source.rowCursor;
    	  
    	  // These assignments copy the static fields onto themselves; statics are shared, so the
    	  // copy keeps whatever the last layout measured.
    	  MessageListItem.contentWidth = contentWidth;
    	  MessageListItem.contentHeight = contentHeight;
    	  
    	  
    	  this.topIndex = source.topIndex;
    	  this.topOffset = source.topOffset;

    	  this.cursorOffset = source.cursorOffset;
    	  this.lineOffset = source.lineOffset;
    	  this.bottomOffset = source.bottomOffset;
    	  this.bottomIndex = source.bottomIndex;
    	  this.totalHeight = source.totalHeight;
    	  
    	  this.scrollOffset = source.scrollOffset;
    	  
    	  this.selectedIndex = source.selectedIndex;
    	  
    	  paddingX = MessageListItem.paddingX;
    	  cornerRadius = MessageListItem.cornerRadius;
    	  textWidth = MessageListItem.textWidth;
    	  //Inset around the messages
    	  paddingTop = MessageListItem.paddingTop;
    	  paddingBottom = MessageListItem.paddingBottom;
       
    	  spacing = MessageListItem.spacing;
       
    	      this.scrolledUp = source.scrolledUp;
    	      this.scrolledDown = source.scrolledDown;
      
    	      this.needsLayout = source.needsLayout;
    	       
    	      MessageListItem.visibleRowCount = MessageListItem.visibleRowCount;
    	      MessageListItem.scrollTrackLength = MessageListItem.scrollTrackLength;
       
    	      this.rowHeight = source.rowHeight;
    	      this.statusText = source.statusText;
    	      this.previousStatusText = source.previousStatusText;
    	      this.displayedText = source.displayedText;

    	      this.fullRedraw = source.fullRedraw;
       

    	      this.selectionActive = source.selectionActive; 
    	      this.interactive = source.interactive;
    	      this.richRendering = source.richRendering;
      
      }
   }
   /**
    * Creates a new MessageListItem
    */
   public MessageListItem(ChatScreen owner, Font f)
   {
      super(null);
      
      //Gather the rendering preferences
      this.richRendering = Settings.richTextEnabled
         || Settings.richLayoutEnabled;

      screen = owner;

      //Set up the fonts
      normalFont = f;
      normalFont = Font.getFont(normalFont.getFace(), Font.STYLE_PLAIN, normalFont.getSize());
      boldFont = Font.getFont(normalFont.getFace(), Font.STYLE_BOLD, normalFont.getSize());
      
      rowHeight = normalFont.getHeight() + Settings.getInt("MsgListRowHeightTuner",0);
      int fontSetting=Settings.getInt("LastMessageFont", Settings.getInt("FontSize", 1)); 
      footerFont = Font.getFont(Font.getDefaultFont().getFace(),
                                        Font.STYLE_PLAIN,
                                        (fontSetting == 0)?Font.SIZE_SMALL:
                                        (fontSetting == 1)?Font.SIZE_MEDIUM:
                                        Font.SIZE_LARGE);

      updateLayout();
   }

   private void updateLayout()
   {
        //The sizes are measured only once and shared by all instances
        if (MessageListItem.contentWidth == 0)
        {                        
        	MessageListItem.contentWidth = screen.getWidth()- Settings.getInt("MsgListWidthTuner",0);
        	MessageListItem.contentHeight = screen.getHeight() - screen.inputHeight()- Settings.getInt("MsgListHeightTuner",0);
            // Falls back to the full screen height when the input field takes all of it, and then
            // to the tuner value alone.
            if(MessageListItem.contentHeight <= 0)
            {
            	MessageListItem.contentHeight = screen.getHeight() - Settings.getInt("MsgListHeightTuner",0);
            }
            if(MessageListItem.contentHeight <= 0)
            {
            	MessageListItem.contentHeight = Settings.getInt("MsgListHeightTuner",0);
            }
            // The track leaves room for the top and bottom insets plus one footer line with its
            // own insets; e.g. height 200, padding 2 and rowHeight 20 give 200-2-2-2-20-2 = 172
            // pixels.
            MessageListItem.scrollTrackLength = MessageListItem.contentHeight - paddingTop - paddingBottom - paddingTop - rowHeight - paddingBottom;
            // Whole lines only: 172 / 20 = 8 rows, the remainder stays empty.
            MessageListItem.visibleRowCount = MessageListItem.scrollTrackLength / rowHeight;
        }
    
      needsLayout = true;

    }

    private void computeViewport()
    {
        //Computes scrollOffset, bottomIndex and bottomOffset from topIndex and topOffset
        int tmpOffset = 0;
        scrollOffset = 0;
        bottomOffset = 0;
        bottomIndex = 0;
        for (int i = 0; i < rows.size(); i++)
        {
            // If topIndex is past the end of rows, scrollOffset stays 0.
            if (i == topIndex)
            {
                // scrollOffset is in lines: the lines of all rows above topIndex plus the lines
                // skipped inside the top row.
                scrollOffset = tmpOffset + topOffset;
                break;
            }

            //tmpOffset is always the offset to the top of the row.
            tmpOffset += measureRow((MessageRecord)rows.elementAt(i));
        }

        int bottomOffsetCountTmp = 0;
        //Count lines downwards from the top row until the display is full
        for (int i = topIndex; i < rows.size(); i++)
        {

            if (i == topIndex)
            {
                bottomOffsetCountTmp += measureRow((MessageRecord)rows.elementAt(i)) - topOffset;
            }
            else
            {
                bottomOffsetCountTmp += measureRow((MessageRecord)rows.elementAt(i));
            }
            // Stops at the row where the display fills up, or at the last row when everything
            // fits.
            if (bottomOffsetCountTmp >= visibleRowCount || i == rows.size() - 1)
            {
                bottomIndex = i;
                if(bottomOffsetCountTmp > visibleRowCount)
                {
                	// Only the lines that still fit are shown; e.g. a 5-line row that overshoots
                	// by 2 gives bottomOffset 5-2-1 = 2, the last visible line index.
                	bottomOffset = (measureRow((MessageRecord)rows.elementAt(i)) - bottomOffsetCountTmp + visibleRowCount) - 1;
                }
                else
                {
                	bottomOffset = measureRow((MessageRecord)rows.elementAt(i)) - 1;
                }
                break;
            }
        }
    }

    private void paintRow(Point rowCursor, Graphics g, int i)
    {
        try
        {
        	
            ((MessageRecord) rows.elementAt(i)).paint(rowCursor, g,
                    (i == topIndex) ? topOffset : 0,                                                                               //first line
                    (i == bottomIndex) ? bottomOffset : ((MessageRecord) rows.elementAt(i)).getLineCount() - 1,     //last line
                    //The cursor is drawn when this row is selected
                    (interactive || selectionActive) && i == selectedIndex,
                    paddingTop,
                    rowHeight, scrollTrackLength,
                    paddingX, cornerRadius, textWidth, contentWidth, spacing
                    );
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }

    }

    public void paint(Graphics g, int w, int h)
    {
      visible = true;

      //Clear the background with the background color
      g.setColor(backgroundColor);
      g.fillRect(0, 0, contentWidth, contentHeight);

      //Single pixel in the inverted background colour
      g.setColor(~backgroundColor);
      g.fillRect(0, 0, 1, 1);
      try
      {
         synchronized (rows)
         {
            if (!statusText.equals(previousStatusText))
            {
              needsLayout = true;
              scrolledUp = false;
              scrolledDown = false;
                //The footer appeared or disappeared, so the viewport changes
                if (previousStatusText.equals("") || statusText.equals(""))
                {
                    if (rows.size() > 0)
                    {
                    	// Showing or hiding the footer changes visibleRowCount, so the cursor
                    	// offsets and viewport are recomputed for the new height.
                    	int sp = ((MessageRecord)rows.elementAt(topIndex)).lineOffsetAt(topOffset);
                        
                        lineOffset = sp;
                        
                        
                        cursorOffset = (((MessageRecord)rows.elementAt(topIndex)).cursorOffsetAt(topOffset));

                    	computeViewport();
                    }
                }
            }
            previousStatusText = statusText;

            displayedText = statusText;
            if(displayedText == null || displayedText.equals(""))
            {
            	displayedText = "";
            }

            if(displayedText.equals(""))
            {
                //Without a footer the rows also use the footer's space; undone after drawing
                scrollTrackLength += rowHeight + paddingTop + paddingBottom;
                visibleRowCount+=1;
                UiUtil.drawListFrame(g, paddingTop, contentWidth, contentHeight - paddingTop - paddingBottom);
            }
            else
            {
                UiUtil.drawListFrame(g, paddingTop, contentWidth, contentHeight-(rowHeight + paddingTop + paddingBottom));
            }
            
            //Finally do the draw
            if (rows.size() > 0)
            {
            	//figure out the new cursor offsets, given the new geometry
            	int sp = ((MessageRecord)rows.elementAt(topIndex)).lineOffsetAt(topOffset);
                
                lineOffset = sp;
                
                cursorOffset = (((MessageRecord)rows.elementAt(topIndex)).cursorOffsetAt(topOffset));

            	computeViewport();
            	
            	int i = topIndex;
            	
        		rowCursor.x = 0;
        		rowCursor.y = 0;

                rowCursor.y = paddingTop;
                //Paint the rows from the top to the bottom of the display
                for (i = topIndex; i < ((bottomIndex < rows.size() - 1) ? bottomIndex + 1 : rows.size()); i++)
                {
                	paintRow(rowCursor,g,i);
                }
                
                // The scrollbar gets content size and position in pixels, derived from line counts
                // times rowHeight; the offset is negated.
                UiUtil.drawScrollbar(g, contentWidth - UiUtil.scrollbarWidth, paddingTop, scrollTrackLength, totalHeight * rowHeight, -scrollOffset * rowHeight);
            }
            if(displayedText.equals(""))
            {

            	// Undoes the enlargement made before drawing, keeping the shared sizes
            	// footer-based between paints.
            	scrollTrackLength -= rowHeight + paddingTop + paddingBottom;
            	visibleRowCount-=1;
            }
            if (displayedText != null && displayedText.length() > 0)
            {
               //Draw the footer with the status text
               g.setColor(footerBackgroundColor);

               g.fillRect(0, contentHeight 
                   - paddingBottom 
                   - rowHeight 
                   - paddingTop,
                   contentWidth, paddingBottom + rowHeight + paddingTop
               );

               g.setColor(footerTextColor);
               g.setFont(footerFont);

               UiUtil.drawSubstring(g, displayedText, 0,  displayedText.length(), paddingX, contentHeight - paddingBottom  - rowHeight, Graphics.LEFT | Graphics.TOP);
            }
            needsLayout = false;
         }//sync
            // Focus is handed back to the input field after a repaint that was not caused by
            // moving the selection.
            if (!selectionChanged && ChatScreen.screenActive && screen.isShown())
            {
               scheduleFocusRestore();
            }
         
      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Returns the line count of a row, laying the row out first if it has not been yet
    */
   private int measureRow(MessageRecord r)
   {
      // A line count of -1 marks a row that has not been laid out; layout happens lazily on first
      // measure.
      if (r.getLineCount() == -1)
      {
         r.layout(paddingX, spacing, contentWidth, textWidth, cornerRadius, richRendering);
      }
      return r.getLineCount();
   }

   /**
    * Scrolls the display down by one line if there is more below
    */
   private void advanceCursor()
   {
      // Advances only while lines remain below the bottom of the display; otherwise nothing
      // changes.
      if ((bottomIndex < rows.size() - 1 || bottomOffset < measureRow((MessageRecord)rows.elementAt(bottomIndex)) - 1))
      {
        
         //Case: we've finished consuming the top row
         if (topOffset == measureRow((MessageRecord)rows.elementAt(topIndex)) - 1)
         {
            topIndex += 1;
            topOffset = 0;
         }
         else
         {
            topOffset += 1;
         }
      }
   }

   
   public boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect)
   {
	  // After showNotify the item reports a minimum height of 1, so the list is rebuilt instead of
	  // traversing.
	  if(visible == false)
	  {
		  ChatScreen.instance.rebuildList(true);
		  return false;
	  }
      keyHandled = true;
      selectionChanged = false;
      inputArmed = true;
      // Both conditions can only hold by throwing, so this never returns; the size check below
      // guards the real empty case.
      if (rows == null && rows.size() == 0)
      {
         return false;
      }
      boolean accept = false;

      // Reset here and set from accept after the switch, so a rejected key leaves the layout
      // untouched.
      needsLayout = false;

      if (rows != null && rows.size() > 0)
      {

         synchronized (rows)
         {
            int previousIndex = selectedIndex;
            switch (dir)
            {
               
               case Canvas.UP:
               
                  //The first press only enters selection mode
                  if (!selectionActive)
                  {
                     selectionActive = true;
                     accept = true;
                  }
                  else
                  {
                     //phase 1 - let the selected record scroll within itself
                     if (richRendering)
                     {
                        // The selected record receives only the range of its lines currently on
                        // screen, so it can scroll inside itself first.
                        int currentTopOffset = selectedIndex == topIndex ? topOffset : 0;
                        int currentBottomOffset = selectedIndex == bottomIndex ?
                           bottomOffset
                           : ((MessageRecord) rows.elementAt(selectedIndex)).getLineCount() - 1;

                        if (((MessageRecord) rows.elementAt(selectedIndex)).scrollUp(currentTopOffset, currentBottomOffset))
                        {
                           accept = true;
                           break;
                        }
                     }

                     //phase 2, scroll up in the display
                     {
                        //Case: we're at the very top...
                        if (topIndex == 0 && topOffset == 0 && selectedIndex == 0)
                        {
                           //No scrolling possible
                        }
                        //Case: scroll up in list
                        else
                        {
                           if (topIndex < bottomIndex)
                           {
                              //Move the selection up
                              if (selectedIndex > 0)
                              {
                                 selectedIndex--;
                                 scrolledUp = true;
                              }

                              //The selection is above the display, scroll it into view
                              if (topIndex > selectedIndex || (topIndex == selectedIndex && topOffset > 0 && previousIndex == selectedIndex))
                              {
                                 if (topIndex != selectedIndex)
                                 {
                                    topOffset = 0;
                                 }
                                 topIndex = selectedIndex;
                                 // Jumps up a page of lines when possible, else shows the row's
                                 // last page, else its top.
                                 if (topOffset > visibleRowCount)
                                 {
                                    topOffset -= visibleRowCount;
                                 }
                                 else if (measureRow((MessageRecord) rows.elementAt(topIndex)) >= visibleRowCount)
                                 {
                                    topOffset = measureRow((MessageRecord) rows.elementAt(topIndex)) - visibleRowCount;
                                 }
                                 else
                                 {
                                    topOffset = 0;
                                 }
                                 scrolledUp = false;
                              }
                           }
                           else
                           {
                              //topIndex == bottomIndex 
                              //Case: Can scroll up further in row
                              if (topOffset > visibleRowCount)
                              {
                                 topOffset -= visibleRowCount;
                              }
                              //Case: move on to the previous row
                              else if (topOffset == 0 && topIndex > 0)
                              {
                                 topIndex -= 1;
                                 selectedIndex -= 1;
                                 int top = measureRow((MessageRecord) rows.elementAt(topIndex));
                                 // Enters the previous row at its last page, or at its top when it
                                 // fits.
                                 topOffset = (top > visibleRowCount ? (top - visibleRowCount) : 0);
                              }
                              else
                              {
                                 topOffset = 0;
                              }
                           }
                           accept = true;
                        }
                     }
                  }
                  break;
               case Canvas.DOWN:
            	   accept = true;

                  //phase 1 - let the selected record scroll within itself
                  if (richRendering)
                  {

                     int currentTopOffset = selectedIndex == topIndex ? topOffset : 0;
                     int currentBottomOffset = selectedIndex == bottomIndex ?
                        bottomOffset
                        : ((MessageRecord) rows.elementAt(selectedIndex)).getLineCount() - 1;



                     if (((MessageRecord) rows.elementAt(selectedIndex)).scrollDown(currentTopOffset, currentBottomOffset))
                     {
                        accept = true;
                        break;
                     }
                  }

                  //phase 2, scroll down in the display
                  {
                     //Case: more than one row is shown, move the selection
                     if (topIndex < bottomIndex)
                     {

                        if (selectedIndex < rows.size() - 1)
                        {
                           selectedIndex++;
                           scrolledDown = true;
                           // Moving onto or below the bottom row scrolls until its remaining lines
                           // are visible.
                           if (selectedIndex >= bottomIndex)
                           {
                              int bottomHeight = measureRow((MessageRecord) rows.elementAt(bottomIndex));
                              //Scroll until the rest of the bottom row is shown
                              for (int x = 0; x < bottomHeight - bottomOffset - 1; x++)
                              {
                                 advanceCursor();
                                 //Case: the bottom row has become the top row
                                 if (topIndex == bottomIndex)
                                 {
                                    topOffset = 0;
                                    break;
                                 }
                                 else
                                 {
                                    scrolledDown = false;
                                 }

                              }

                              boolean lf = false;
                              int i = 0;
                              // If the selection lies beyond the old bottom row, scroll by all of
                              // its lines too.
                              if (bottomIndex < selectedIndex)
                              {
                                 //The selection is below the old bottom row, scroll past it
                                 lf = true;
                                 int rowLines = measureRow((MessageRecord) rows.elementAt(selectedIndex));
                                 for (i = 0; i < rowLines; i++)
                                 {
                                    advanceCursor();
                                 }
                              }
                              if (lf)
                              {
                                 scrolledDown = false;
                              }
                           }
                        }
                        else
                        {
                           accept = false;
                           break;
                        }
                     }
                     //Top index == bottom Index - manual scrolling with full height selection
                     else
                     {
                        int top = measureRow((MessageRecord) rows.elementAt(topIndex));
                        //Case: the row is at least as high as the display
                        if (top >= visibleRowCount)
                        {
                           if (bottomOffset == top - 1)
                           {
                              if (bottomIndex == rows.size() - 1)
                              {
                                 accept = false;
                                 break;
                              }
                              else
                              {
                                 topIndex += 1;
                                 selectedIndex += 1;
                                 topOffset = 0;
                              }
                           }
                           else
                           {
                              // The next page starts right after the last visible line.
                              topOffset = bottomOffset + 1;
                           }
                        }
                        //Case: scroll down full row
                        else
                        {
                           {
                              if (selectedIndex >= bottomIndex)
                              {
                                 accept = false;
                                 break;
                              }

                              topIndex += 1;
                              selectedIndex += 1;
                              topOffset = 0;
                           }
                        }
                     }
                  }
                  break;
               case Canvas.FIRE:
                  if (richRendering)
                  {
                     if(screen.menuMode == 1)
                     {
                    	 screen.commandAction(UiUtil.getCommand(631), ChatScreen.instance);
                    	 return true;
                     }
                     else if(screen.menuMode == 2)
                     {
                    	 screen.commandAction(UiUtil.getCommand(89), ChatScreen.instance);
                    	 return true;
                     }
                  }
                  break;
            }

            // Whether the key moved anything decides if the next paint relays out.
            needsLayout = accept;
            //The commands follow the selected record
            if (richRendering)
            {
				// menuMode follows the selected record so FIRE and the command set match it.
				screen.menuMode = ((MessageRecord) rows.elementAt(selectedIndex))
                        .getMenuMode();
            }

			screen.refreshCommands();
         }
      }
      
      // Both branches return true, so the list keeps the focus either way; only the selection
      // state differs.
      if (accept)
      {
    	  selectionActive = true;
    	  selectionChanged = true;
          repaint();
          return true;
      }
      else
      {
    	  selectionActive = false;
    	  selectionChanged = false;
          repaint();
          return true;
      }
   }

   
   public String getSelectedText()
   {
	    return ((MessageRecord)rows.elementAt(selectedIndex)).getText();
   }
   /**
    * Returns whether a row is in this MessageListItem
    */
   public boolean containsRow(MessageRecord r)
   {
       if (rows != null)
       synchronized(rows)
       {
           for (int i = 0; i < rows.size(); i++)
           {
               if (rows.elementAt(i) == r)
               {
                   return true;
               }
           }
           return false;
       }
       return false;
   }

   public void removeRow(MessageRecord r)
   {
      if (rows != null)
      {
         synchronized (rows)
         {
            for (int i = 0; i < rows.size(); i++)
            {
               if (rows.elementAt(i) == r)
               {
                  // totalHeight is a running line sum, kept in step with additions and removals.
                  totalHeight -= measureRow((MessageRecord) rows.elementAt(i));
                  rows.removeElementAt(i);
                  break;
               }
            }

            scrollToBottom();
            needsLayout = true;
         }
      }
      if(needsLayout)repaint();
   }

   //Adds a row at the top or the bottom of the list
   public void addRow(MessageRecord record,boolean right){
		// right inserts at the top, otherwise appends at the bottom.
		synchronized(rows){
			if(right){
				rows.insertElementAt(record,0);
			}else{
				rows.addElement(record);
			}
		}
		totalHeight+=measureRow(record);
	   scrollToBottom();
      needsLayout = true;
      selectionChanged = false;
      // When inserted above a scrolled view, only the scrollbar area is repainted, widened by the
      // smaller inset and one pixel on each side.
      if(right&&topIndex > 0)
      {
    	  //Only the scrollbar changes
    	  int inset = paddingTop < paddingBottom?paddingTop:paddingBottom;
    	  repaint(contentWidth - UiUtil.scrollbarWidth-1,  paddingTop-inset-1,(UiUtil.scrollbarWidth)+2,scrollTrackLength+2*inset+2);
    	  
      }else{
    	  
    	   
          repaint();
      }

	}

   /**
    * Empties out the vector of message records
    */
   public void clearRows()
   {
      synchronized (rows)
      {
         rows.removeAllElements();
         needsLayout = true;

         topIndex = 0;
         topOffset = 0;
         cursorOffset = -1;

         lineOffset = 0;
         bottomOffset = 0;
         bottomIndex = 0;

         totalHeight = 0;
         scrollOffset = 0;
         selectedIndex = 0;

         statusText = "";
         screen.menuMode = 0;
         screen.refreshCommands();
      }
      repaint();
      Main.gc();
   }

   /**
    * Scrolls so that the last rows fill the display and selects the last row
    */
   private void scrollToBottom()
   {
      // Every change to rows jumps to the end and selects the last row.
      if (rows == null)
         return;
      synchronized (rows)
      {
          displayedText = statusText;
          if(displayedText == null || displayedText.equals(""))
          {
          	displayedText = "";
          }

          //Without a footer the rows also use the footer's space; undone before returning
          if(displayedText.equals(""))
          {
        	  scrollTrackLength += rowHeight + paddingTop + paddingBottom;
        	  visibleRowCount+=1;
          }
         int lineSum = 0;

         //Iterate from bottom to top 
         for (int i = rows.size() - 1; i >= 0; i--)
         {
            lineSum += measureRow((MessageRecord) rows.elementAt(i));

            //Enough rows to fill the display
            if (lineSum >= visibleRowCount)
            {
               topIndex = i;
               // The top row is entered partway so the last row ends at the bottom, e.g. 10 lines
               // for 8 slots gives topOffset 2.
               topOffset = lineSum - visibleRowCount;
               
               int sp = ((MessageRecord)rows.elementAt(topIndex)).lineOffsetAt(topOffset);
               
               lineOffset = sp;
               
               cursorOffset = (((MessageRecord)rows.elementAt(topIndex)).cursorOffsetAt(topOffset));
               
               selectedIndex = rows.size() - 1;
         
               computeViewport();
               int currentTopOffset = selectedIndex == topIndex ? topOffset : 0;
               int currentBottomOffset = selectedIndex == bottomIndex ?
                  bottomOffset
                  : ((MessageRecord) rows.elementAt(selectedIndex)).getLineCount() - 1;
               ((MessageRecord) rows.elementAt(selectedIndex)).setVisibleLines(currentTopOffset,currentBottomOffset);

      			screen.menuMode = ((MessageRecord)rows.elementAt(selectedIndex)).getMenuMode();
                if(displayedText.equals(""))
                {
                	scrollTrackLength -= rowHeight + paddingTop + paddingBottom;
                	visibleRowCount-=1;
                }
               return;
            }
         }

                  //All rows fit on the display
                  topIndex = 0;
                  topOffset = 0;
                  cursorOffset = -1;
	               	      int sp = 0;
	                      lineOffset = sp;
	
	                      selectedIndex = rows.size() > 0 ? rows.size() - 1 : 0;

                	  computeViewport();
                      if (rows.size() > 0)
                      {
                      int currentTopOffset = selectedIndex == topIndex ? topOffset : 0;
                      int currentBottomOffset = selectedIndex == bottomIndex ?
                         bottomOffset
                         : ((MessageRecord) rows.elementAt(selectedIndex)).getLineCount() - 1;
                      ((MessageRecord) rows.elementAt(selectedIndex)).setVisibleLines(currentTopOffset,currentBottomOffset);
            			screen.menuMode = ((MessageRecord)rows.elementAt(selectedIndex)).getMenuMode();
                      }
                      if(displayedText.equals(""))
                      {
                      	scrollTrackLength -= rowHeight + paddingTop + paddingBottom;
                      	visibleRowCount-=1;
                      }
      }
   }

   public void showNotify()
   {
      // Hides the item until the next paint, see getMinContentHeight().
      visible = false;
      repaint();
   }

   public void hideNotify()
   {
   }

   public void keyPressed(int p)
   {
   }

   public void keyReleased(int p)
   {
      inputArmed = true;

      //Digit, star and hash keys hand the focus back to the input field
      if (p == '0' || p == '1' || p== '2' || p == '3' || p == '4' || p == '5' || p == '6' || p == '7' || p == '8' || p == '9' || p == '*' || p == '#')
      {
         scheduleFocusRestore();
      }
      else if (!keyHandled)
      {
         int keyCode = getGameAction(p);
         switch (keyCode)
         {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.FIRE:
               traverse(keyCode, 0, 0, new int[4]);
               break;
         }
      }
      // Reset so the next key release is checked again.
      keyHandled = false;
   }

   public int getPrefContentHeight(int width)
   {
      return contentHeight;
   }

   public int getPrefContentWidth(int height)
   {
      return contentWidth;
   }

   /**
    * Returns the full height once the item has been painted and 1 after showNotify until the next paint.
    */
   public int getMinContentHeight()
   {
      int height = 1;
      if (visible)
      {
         height = contentHeight;
      }
      return height;
   }

   public int getMinContentWidth()
   {
      return contentWidth;
   }

   /**
    * Schedules for the focus to be set back to the input field
    */
   public void scheduleFocusRestore()
   {
      // Runs later on the UI thread through run(); skipped after traverseOut until a key or
      // traverse arms it again.
      if(inputArmed)Display.getDisplay(Main.main).callSerially(this);
   }

   /**
    * Focuses the input field if the chat screen is current
    */
   public void run()
   {
      if (Main.getCurrentScreen() == ChatScreen.instance)
      {
         Display.getDisplay(Main.main).setCurrentItem(ChatScreen.inputField);
         return;
      }
   }

   public void pointerReleased(int xx, int yy)
   {
	   if(scrollDragging)
	   {
		   scrollDragging = false;
		   return;
	   }
	   
	   if(rows.size() > 0)
	   {
		   int cmd = UiUtil.hitTestScrollbar(
		           xx,
		           yy,
		           contentWidth - UiUtil.scrollbarWidth,
		           paddingTop,
		           scrollTrackLength,
		           totalHeight * rowHeight,
		           -scrollOffset * rowHeight);

		   if(cmd == 2)
		   {
			   traverse(Canvas.DOWN,0,0,new int[4]);
		   }
		   else if(cmd == 1)
		   {
			   traverse(Canvas.UP,0,0,new int[4]);
		   }
		   else
		   {
           	//determine the row number that was selected
      		int row = 0;
      		int i;
      	    for (i = topIndex; i < ((bottomIndex < rows.size() - 1) ? bottomIndex + 1 : rows.size()); i++)
      	    {
      	       // Each visible row spans its visible lines, each one rowHeight tall.
      	       int first = (i == topIndex) ? topOffset : 0;
      	       int last = (i == bottomIndex) ? bottomOffset : measureRow((MessageRecord) rows.elementAt(i)) - 1;
      	       int lines = last - first + 1;
      	       if(yy >= paddingTop + rowHeight * row && yy <= paddingTop + rowHeight * (row + lines) - 1)
      	       {
      	    	   selectedIndex=i;
      	    	   selectionActive = true;
      	    	   selectionChanged = true;
      	    	   if (richRendering)
      	    	   {
      	    		   screen.menuMode = ((MessageRecord) rows.elementAt(selectedIndex)).getMenuMode();
      	    	   }
      	    	   screen.refreshCommands();
      	           repaint();
      	       }
      	        
    	  	   row += lines;
      	    }
		   }
	   }
   }
   
   public void pointerPressed(int xx, int yy)
   {
	    // Remembers the press y as the drag start.
	    this.x = yy;
        
		   int cmd = UiUtil.hitTestScrollbar(
	               xx,
	               yy,
	               contentWidth - UiUtil.scrollbarWidth,
	               paddingTop,
	               scrollTrackLength,
	               totalHeight * rowHeight,
	               -scrollOffset * rowHeight);

		   if(cmd == 3)
		   {
			   scrollDragging = true;
		   }else{
			   scrollDragging = false;
		   }
	   
   }
   
   public void pointerDragged(int xx, int yy)
   {

	   if(scrollDragging)
	   {   
		   // A drag of half a row or more scrolls one step, then becomes the new reference point.
		   int p = ((this.x - yy) / (rowHeight / 2));
		   if(yy > this.x)
		   {
			   if(p != 0)
			   {
				   traverse(Canvas.DOWN,0,0,new int[4]);
				   this.x = yy;
			   }
		   }
		   else if(yy < this.x &&  p != 0)
		   {
			   traverse(Canvas.UP,0,0,new int[4]);
			   this.x = yy;
		   }
	   }
   }

    public void traverseOut() {
		// Disarms focus restore while focus is elsewhere.
		inputArmed=false;
    	super.traverseOut();
	}

}
