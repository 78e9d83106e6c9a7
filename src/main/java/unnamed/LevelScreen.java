/*
 * Holds the physics world of one level screen, draws it, checks after each step whether the level
 * is won or lost, and turns key and pointer input into body selection. checkObjectives advances
 * the world one step, then compares red and green bodies against GameState.boundaryY and sends
 * pass or fail requests to the shared canvas. The select key and pointer taps both go through
 * getBodyClicked, which uses a point-in-polygon test on each body's world vertices. setWorld must
 * be called before paint or input are handled, and returnToMenu drops the world again.
 */
package unnamed;

import app.EminiMidlet;
import app.MainCanvas;
import app.MarkSelector;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen 
{

    /**
     * Shared world, used both as the body list and as the selection and drawing helper; null after
     * returnToMenu, which makes checkObjectives do nothing.
     */
    private MarkSelector world;

    /**
     * Hit index values, as returned by getShape().getHitIndex(), that mark a body as red or green
     * in the objective checks and in selection.
     */
    private static int redType = 2;
    private static int greenType = 3;
    private static int selectedIndex = 0;          
    public static int levelCount = 25;
    public static int nextScreen = 1;
    /**
     * Classpath resource paths of the level design files, one entry per level.
     */
    public static String[] levelFiles = { "/WorldDesign/level1.phy",                                                
                                       "/WorldDesign/level2.phy",                                                
                                        "/WorldDesign/level3.phy", 
                                        "/WorldDesign/level4.phy",
                                        "/WorldDesign/level5.phy",
                                        "/WorldDesign/level6.phy",
                                        "/WorldDesign/level7.phy",
                                        "/WorldDesign/level8.phy",
                                        "/WorldDesign/level9.phy",
                                        "/WorldDesign/level10.phy",
                                        "/WorldDesign/level11.phy"   ,
                                        "/WorldDesign/level12.phy",
                                        "/WorldDesign/level13.phy",
                                        "/WorldDesign/level14.phy",
                                        "/WorldDesign/level15.phy",
                                        "/WorldDesign/level16.phy",
                                        "/WorldDesign/level17.phy",
                                        "/WorldDesign/level18.phy",
                                        "/WorldDesign/level19.phy",
                                        "/WorldDesign/level20.phy",
                                        "/WorldDesign/level21.phy",
                                        "/WorldDesign/level22.phy",
                                        "/WorldDesign/level23.phy",
                                        "/WorldDesign/level24.phy",
                                        "/WorldDesign/level22.phy"                                       
                                     };

    public LevelScreen() 
    {
    }
    public final void setWorld(MarkSelector world) 
    {
        this.world = world;
    }
    protected final void paint(Graphics g) 
    {
        this.world.drawMarks( g );
    }

    /**
     * Advances the world by one step, then tests the win and lose rules; does nothing while no
     * world is set.
     */
    final void checkObjectives() 
    {	
        if (this.world != null) 
        {
            this.world.step();
            boolean passed = true;
            BodyList list = this.world;
            int i = list.getBodyCount();
            // An empty world never passes, although it cannot fail either. A world with bodies but
            // no red body passes, since nothing clears the flag.
            if( i == 0 )
                passed = false;
            for (int j = 0; j < i; j++) 
            {
                Body b = list.getBodies()[j];
                // Passing needs every red body at or below the boundary; any one above it blocks
                // the request.
                if (b.getShape().getHitIndex() == redType) 
                {
                    if (b.getPosition().getY() < GameState.boundaryY) 
                    {
                        passed = false;
                    }
                }
            }
            if (passed) 
            {
                GameState.canvas.request(1, 3);
            }
            // The fail check runs even after a pass request, so one call can send both requests.
            boolean failed = false;
            list = this.world;
            i = list.getBodyCount();
            for (int j = 0; j < i; j++) 
            {
                Body b = list.getBodies()[j];
                // Any green body past the boundary fails the level, even if it also passed
                // above.
                if (b.getShape().getHitIndex() == greenType) 
                {
                    if (b.getPosition().getY() > GameState.boundaryY) 
                    {
                        failed = true;
                    }
                }
            }
            if (failed) 
            {
                GameState.canvas.request(2, 3);
            }
        }
    }
    /**
     * Every key, the select key included, is also passed to moveSelection after the switch.
     */
    protected final void keyPressed(int aKey) 
    {
        switch (aKey) 
        {
            // Select key: only when no ad element has the focus does it act as a tap at the cursor.
            case -5:
                    int menuSelection = GameState.canvas.adsView.getFocusedItem();
                    if (menuSelection == -1) 
                    {
                        // The cursor is kept relative to the world, so the screen offset is added
                        // here to match pointer coordinates; ptPoly subtracts it again.
                        pointerPressed(world.cursorX + MainCanvas.offsetX, world.cursorY + MainCanvas.offsetY);
                    }
                   break;
            default:
                     break;
        }
        this.world.moveSelection(aKey);
    }
    protected final void pointerPressed(int x, int y) 
    {
        // The id returned for the hit body is passed straight to getBody.
        int i = getBodyClicked( world, x, y);
        if (i != -1) 
        {
            Body b = this.world.getBody(i);
            // Only bodies whose type is not 0, red or green can be selected.
            if (b.getShape().getHitIndex() != 0 && b.getShape().getHitIndex() != redType && b.getShape().getHitIndex() != greenType) 
            {
                this.world.selectBody(b);
            }
        }
    }
    /**
     * Returns the id of the first body, in list order, whose outline contains the screen point, or
     * -1 when none does or when the scan throws.
     */
    private int getBodyClicked(BodyList list, int x, int y) 
    {
        try 
        {
            int bCount = list.getBodyCount();
            Body[] btd = list.getBodies();
            for (int i = 0; i < bCount; i++) 
            {
                // Bodies with fewer than two world vertices have no outline to test and are
                // skipped.
                if (btd[i].worldVertices().length > 1) 
                {   
                    if (ptPoly(btd[i], x, y)) 
                    {
                        return btd[i].getId();
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            // Any exception during the scan is printed and reported as no hit.
            System.out.println(" Exception in GetBodyClicked "+e);
        }
        return -1;
    }
    // Ray-casting point-in-polygon test against the body's vertices, in screen offset coordinates
    private  boolean ptPoly(Body body, int px, int py) 
    {        
        int i, j;    
        boolean c = false;
        px -= MainCanvas.offsetX;
        py -= MainCanvas.offsetY;
        
        Vec2[] p = body.worldVertices();
        int nvert = p.length;
        // j trails i by one vertex, so each pass tests the edge from p[j] to p[i], starting with
        // the closing edge from the last vertex back to the first. Example: square
        // (0,0),(10,0),(10,10),(0,10) and point (5,5): only the right edge, crossing at x 10, lies
        // to the right of px, so c flips once and the result is true.
        for (i = 0, j = nvert - 1; i < nvert; j = i++) 
        {
            // The first test requires the edge to straddle the horizontal line at py, so the two y
            // values differ and the divisor is never zero. The second test requires the crossing
            // point to lie to the right of px.
            if (((p[i].getY() > py) != p[j].getY() > py) && (px < ((p[j].getX() - p[i].getX()) * (py - p[i].getY()) / (p[j].getY() - p[i].getY()) + p[i].getX()))) 
            {
                c = !c;
            }
        }
        return c;
    }
    final void returnToMenu() 
    {
        System.out.println( "current screen " + GameState.canvas.currentScreen );
        // Clearing the world first stops any further objective checks before the next screen is
        // opened.
        world = null;
        EminiMidlet.midlet.callGameCanvas( nextScreen, 0 );
        System.out.println( "current screen " + GameState.canvas.currentScreen );
    }
}
