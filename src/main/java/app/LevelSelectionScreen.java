/*
 * Shows a scrollable grid of level cells, lets keys and taps move a selection through it, and
 * opens a level only when its index is below the unlocked count kept in SaveData. The constructor
 * works out the grid geometry once from the screen size and font height. drawLevels and
 * handlePointerPressed repeat the same position arithmetic, so drawing and hit-testing must stay
 * in step. The key handler, selectNext, autoScroll and drawing all share selectedIndex and
 * scrollOffset. The screen also stores ad URLs received in alternation and returns to the main
 * canvas on the back action.
 */
package app;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.SaveData;
import unnamed.ScreenListener;

public final class LevelSelectionScreen implements ScreenListener {

    /**
     * Cell size in pixels. Each column is cellWidth plus a 20 px gap, and each row is cellHeight
     * plus fontHeight plus 7.
     */
    private byte cellWidth = 35;
    
    private byte cellHeight = 35;
    
    /**
     * Grid size that fits on screen, set once in the constructor.
     */
    private byte columnCount;
    
    private byte rowCount;
    
     /**
      * Highest scrollOffset that still shows a full page: rowsNeeded minus rowCount, never below
      * 0.
      */
     private byte maxScrollRows;
     
    /**
     * Index of the first visible row. The first visible level is scrollOffset times columnCount.
     */
    private byte scrollOffset;
    
    /**
     * Number of cells on one screen, rowCount times columnCount.
     */
    private byte pageSize;
    
    /**
     * Rows needed for all levels, rounded up for a partial last row.
     */
    private byte rowsNeeded;
    
    private byte fontHeight;
    
    private Font font;
    
    /**
     * Zero-based level index. Indices are bytes, so the grid arithmetic holds only for up to 127
     * levels.
     */
    private byte selectedIndex;
    
    private boolean isReady = false;
    
    private boolean isActive = false;
    
    /**
     * Top y of the first grid row.
     */
    private int originY = 0;
    
    private int screenWidth;
    
    private int screenHeight;
    
    /**
     * Static and loaded by the constructor, which must therefore run before a tap is handled.
     */
    private static Image backImage;
    
    private static String topAdUrl = "";
    
    private static String bottomAdUrl = "";
    
    /**
     * Y of the last tap, read by autoScroll to choose a direction.
     */
    private int pointerY = 0;
    
    private boolean isPointerDown = false;
    
    private int levelCount;
    
    private Image unlockedLevelImage;
    
    private Image lockedLevelImage;
    
    /**
     * Levels with index below this value are unlocked, so 1 means only the first level is
     * playable.
     */
    private int unlockedCount = 1;
    
    private int tickCount = 0;
    
    private int adCount = 1;
    
    private static String unlockedLevelKey = "levelun";

    public LevelSelectionScreen(byte startPage, int width, int height, int levelTotal) {
        screenWidth = width;
        screenHeight = height;
        levelCount = levelTotal;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        fontHeight = (byte)(1 + font.getHeight());
        // Here + binds tighter than <<, so this subtracts (6 + fontHeight) * 2. For example, a
        // height of 320 with fontHeight 14 gives 280.
        short playAreaHeight = (short)(screenHeight - (6 + fontHeight << 1));
        
        originY = fontHeight + 27;
        
        originY = fontHeight +5 + 30;
        if(screenHeight > 600)
        {
        	originY = originY +40;	
        }
		
		// Worked example on a 240x320 screen with fontHeight 14: each row takes 56 px, so 280 / 56
		// gives 5 rows; columns are (240 - 10) / 55, giving 4. With 30 levels, 30 % 4 = 2 adds one
		// partial row to 7 full rows, so rowsNeeded is 8, maxScrollRows is 3 and pageSize is 20.
		rowCount = (byte)(playAreaHeight / (cellHeight + 2 + fontHeight + 5));
		System.out.println("in main screen canvas, bVerticalNumber: " + rowCount);
		columnCount = (byte)((screenWidth - 10) / (cellWidth + 20));
		rowsNeeded = (byte)(levelCount % columnCount);
		if (rowsNeeded != 0) {
		    rowsNeeded = 1;
		}
		rowsNeeded += levelCount / columnCount;
		maxScrollRows = (byte)(rowsNeeded - rowCount);
		if (maxScrollRows < 0) {
		    maxScrollRows = 0;
		}
		pageSize = (byte)(rowCount * columnCount);
		
		unlockedCount = loadUnlockedCount();
		
		while (selectedIndex != 0) {
		    selectNext();
		}
		try {
		    backImage = Image.createImage("/res/game/back.png");
		    unlockedLevelImage = Image.createImage("/res/levelSelection/UnlockLevel.png");
		    lockedLevelImage = Image.createImage("/res/levelSelection/LockedLevel.png");
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}

    public final void drawLevels(Graphics g) {
        int y = originY;
        // Centres the grid horizontally. With 4 columns on 240 px this is (240 - 220) / 2 + 5 =
        // 15.
        int leftMargin = (screenWidth - (cellWidth + 20) * columnCount) / 2 + 5;
        int xPos = leftMargin;
        int rowsToDraw = (byte)Math.min(rowCount, rowsNeeded);
        byte startLevel = (byte)(scrollOffset * columnCount);
        // The scroll bar appears only when not all rows fit on one screen.
        if (maxScrollRows > 0) {
            // scroll bar on the right edge
            int totalHeight = rowsToDraw * (cellHeight + 2 + fontHeight + 5) - 5;
            // The track is split into maxScrollRows + 1 steps, and the thumb gets the remainder.
            // For example, a 275 px track with maxScrollRows 3 gives 68 px steps plus 3; at offset
            // 2 the thumb starts 136 px down and is 71 px tall.
            int smallHeight = totalHeight / (maxScrollRows + 1);
            int smallHeightRemainder = totalHeight % (maxScrollRows + 1);

            g.setColor(255, 255, 255);
            g.fillRect(screenWidth - 4 - 3, y + 3, 4, totalHeight);
            
            g.setColor(210, 210, 210);
            g.drawRect(screenWidth - 4 - 3, y + 3, 4, totalHeight);
            g.setColor(0, 128, 192);
            g.fillRect(screenWidth - 4 - 3, y + 3 + scrollOffset * smallHeight, 4, smallHeight + smallHeightRemainder);
        }
        
        for (byte row = 0; row < rowCount; row++) {
            for(byte l = 0; l < columnCount; l++) {
                // Stops drawing once the last level is placed, so the rest of a partial last row
                // stays empty.
                if (startLevel >= levelCount) {
                    return;
                }
                
                if (startLevel == selectedIndex) {
                    g.setColor(0, 128, 192);
                    g.drawRoundRect(xPos - 2, y - 2, cellWidth + 4, cellHeight + 4, 8, 8);
                    g.drawRoundRect(xPos - 3, y - 1, cellWidth + 6, cellHeight + 2, 10, 10);	
                }
                // Only unlocked cells show their one-based number.
                if (startLevel < unlockedCount) {
                	g.drawImage(unlockedLevelImage, xPos, y, Graphics.TOP | Graphics.LEFT);
                	g.setColor(0);
                	g.drawString("" + (startLevel + 1), xPos+2, y+2, 0);
                } else {
                	g.drawImage(lockedLevelImage, xPos, y, Graphics.TOP | Graphics.LEFT);
                }
                g.setFont(font);
                g.setColor(0);
                xPos += cellWidth + 20;
                startLevel++;
            }
            y += cellHeight + 2 + fontHeight + 5;
            xPos = leftMargin;
        }
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case -6:
                // Locked levels stay shut, as for taps.
                if (selectedIndex < unlockedCount) {
                    openLevel(selectedIndex);
                }
                return;
            case -3:
            	// Step back, wrapping from the first level to the last and scrolling to the bottom
            	// page. The view scrolls up one row when the selection moves above the first
            	// visible row.
            	if (selectedIndex == 0) {
            	    selectedIndex = (byte)(levelCount - 1);
            	    scrollOffset = (byte)(rowsNeeded - rowCount);
            	    if (scrollOffset < 0) {
            		scrollOffset = 0;
            	    }
            	} else {
            	    selectedIndex--;
            	    if (selectedIndex < scrollOffset * columnCount) {
            		scrollOffset--;
            	    }
            	}
                return;
            case -7:
                // Also triggered by a tap on the back image in handlePointerPressed.
                EminiMidlet.midlet.callMainCanvas();
                break;
            case -4:
                selectNext();
                return;
            case -2:
            	// Move one row down. From the last row the move wraps to the same column of the
            	// top row. For example, with 4 columns and 8 rows, index 29 gives 33 % 32 = 1.
            	if (selectedIndex + columnCount >= rowsNeeded * columnCount) {
            	    selectedIndex = (byte)((selectedIndex + columnCount) % (rowsNeeded * columnCount));
            	    scrollOffset = 0;
            	} else {
            	    selectedIndex = (byte)(selectedIndex + columnCount);
            	    if (selectedIndex >= scrollOffset * columnCount + pageSize) {
            		scrollOffset++;
            	    }
            	    // Landing in an empty cell of a partial last row moves to the last level.
            	    if (selectedIndex > levelCount - 1) {
            		// Landing in an empty cell of a partial last row moves to the last level.
            		selectedIndex = (byte)(levelCount-1);
            	    }
            	}
                return;
            case -1:
            	// Move one row up. From the top row the move wraps into the last row and clamps to
            	// the last level. For example, with 4 columns, 8 rows and 30 levels, index 3 gives
            	// 32 - 1 = 31, which becomes 29.
            	int upIndex = selectedIndex - columnCount;
            	if (upIndex < 0) {
            	    selectedIndex = (byte)(rowsNeeded * columnCount + upIndex);
            	    if (selectedIndex > levelCount - 1) {
            		selectedIndex = (byte)(levelCount - 1);
            	    }
            	    scrollOffset = (byte)(rowsNeeded - rowCount);
            	    if (scrollOffset < 0) {
            		scrollOffset = 0;
            	    }
            	} else {
            	    selectedIndex = (byte)(selectedIndex - columnCount);
            	    if (selectedIndex < scrollOffset * columnCount) {
            		scrollOffset--;
            	    }
            	}
            	
                return;
        }
    }

    private void selectNext() {
        // Wraps from the last level to the first. Otherwise the view scrolls one row when the
        // index reaches the first cell below the page; with pageSize 20 at offset 0, index 20
        // moves the offset to 1.
        if (selectedIndex == levelCount - 1) {
            selectedIndex = 0;
            scrollOffset = 0;
        } else {
        	selectedIndex = (byte)(selectedIndex + 1);
            if (selectedIndex >= scrollOffset * columnCount + pageSize) {
            	scrollOffset++;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {
    }

    private static void openLevel(int levelIndex) {
    	EminiMidlet.midlet.gameCanvas.handleMenuSelect(levelIndex);
    }

    /**
     * Hit-tests the tap against the same cell positions drawLevels uses. Taps in the gaps between
     * cells match nothing.
     */
    public final void handlePointerPressed(int dX, int dY) {
        this.pointerY = dY;
        byte levelToOpen = -1;
        int y = originY;
        int leftMargin = (screenWidth - (cellWidth + 20) * columnCount) / 2 + 5;
        int xPos = leftMargin;
        byte currentLevel = (byte)(scrollOffset * columnCount);
        cells:
        	for (byte row = 0; row < rowCount; row++) {
	            for (byte l = 0; l < columnCount; l = (byte)(l + 1)) {
	                if (currentLevel >= levelCount) {
	                    // The labelled break leaves both loops at once, either when levels run out
	                    // or on the first hit.
	                    break cells;
	                }
	                
	                if ((dX >= xPos) && (dX <= xPos + cellWidth)) 
		               {
		            	System.out.println("within range of x");
		            	if((dY >= y) && (dY <= y + cellHeight))
		            	{
			            	System.out.println("within range of y");
			                levelToOpen = currentLevel;	
		                    break cells;
		            	}		                
		                
		               }
	            	
	                xPos += cellWidth + 20;
	                currentLevel = (byte)(currentLevel + 1);
	            }
	    y += cellHeight + 2 + fontHeight + 5;
	    xPos = leftMargin;
		}
       
        // A tap on a locked level leaves the selection unchanged.
        if (levelToOpen != -1) {
            if (levelToOpen < unlockedCount) {
                selectedIndex = levelToOpen;
                openLevel(selectedIndex);
            }
        }
        
        // The back area is the bottom-right corner, as large as the back image.
        if (dX > screenWidth - backImage.getWidth() && dY > screenHeight - backImage.getHeight())
        {
        	System.out.println(" Touch On Back Button ");
        	handleKey(-7);
        }
    }

    /**
     * Called repeatedly and acts only on every third call, starting with the first. It moves one
     * row down when the last tap was below middleY, and one row up otherwise.
     */
    public final void autoScroll(int middleY) {
        if(pointerY > middleY)
        {
        	if (this.tickCount % 3 == 0) 
        	{
                this.handleKey(-2);
            }	
        }
        else
        {
        	if (this.tickCount % 3 == 0) 
        	{
                this.handleKey(-1);
            }	
        }
        
        this.tickCount++;
    }

    public final void onAdsReceived(Vector vector) {
    	try{
    		 System.out.println("adsReceived "+vector);
    		  if(vector!=null){
    		  // adCount starts at 1, so the first call fills bottomAdUrl, the second topAdUrl, and
    		  // so on. The count advances even when the vector is null. A vector with fewer than
    		  // two elements, or a non-String second element, throws inside the try and is
    		  // ignored.
    		  if(adCount%2==0){
    		     vector.elementAt(0);
    		     topAdUrl = (String)vector.elementAt(1);
    		     System.out.println("topAddURL recive "+topAdUrl);
    		  }else{
    		     vector.elementAt(0);
    		     bottomAdUrl = (String)vector.elementAt(1);
    		     System.out.println("bottomAddURL recive "+bottomAdUrl);
    		  }
    		  }
    		  adCount++;
    		  }catch(Exception e)
    		  {
    		   
    		  }
    }

	public static int loadUnlockedCount() {
		String loadValue = SaveData.loadValue(unlockedLevelKey);
	    
	    // An empty stored value means nothing is saved yet, so only the first level is open. A
	    // non-numeric value makes parseInt throw NumberFormatException.
	    if(loadValue.length() > 0) {
	        return Integer.parseInt(loadValue);
	    } else {
	        return 1;
	    }
	}
    
    public final void saveUnlockedCount(int levelUnlockedIndex) {
		// Stores the given value as decimal text, then reads it back so unlockedCount matches what
		// is saved.
		SaveData.saveValue(unlockedLevelKey, levelUnlockedIndex + "");
		unlockedCount = loadUnlockedCount();
	}
}
