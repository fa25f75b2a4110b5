import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Miner implements Tables {

    public static Image image=null;
    public static int frameIndex=0;

    // Facing 0-3 (left, right, up, down), position in pixels
    public static int facing=3, posX=36, posY=36, lives=3;
    // Speed in pixels per step
    public static int imageSet=0, speed=2, score=0, levelScore=0;

    public static boolean alive=true,dead=false;

    // Physical game state
    public static boolean movingLeft=false, movingRight=false, movingUp=false, movingDown=false, cellHandled=false, padUsed=false;

    // Local working coordinates
    public static int nearestCol=0, nearestRow=0, baseCol=0, baseRow=0, remX=0, remY=0;

    public Miner() {
        // Null constructor

    }

    /**
     * Example with posX 41: nearest column is (41+6)/12 = 3, containing column is 3, offset is 5.
     * At posX 42 the nearest column becomes 4.
     */
    public final static void computeTiles() {
        // Set nearest tile, containing tile and offset within the tile
        nearestCol = ( posX + 6 ) / 12;
        nearestRow = ( posY + 6 ) / 12;
        baseCol = posX / 12;
        baseRow = posY / 12;
        remX = posX % 12;
        remY = posY % 12;

    }

    public final static void drawFrame(Graphics g, int x, int y) {
        // Draws facing image
        int y_src = 0;
        // Frame pairs 0-1, 2-3, 4-5 and 6-7 use sheet rows 0, 12, 0 and 24.
        switch ( frameIndex/2 ) {
        case 0:
            y_src = 0;
            break;
        case 1:
            y_src = 12;
            break;
        case 2:
            y_src = 0;
            break;
        case 3:
            y_src = 24;
            break;
        default:
            break;
        }

        // Clip to one tile
        g.setClip( x, y, 12, 12 );
        if ( alive ) {
            g.drawImage( image, x - 12*facing, y - y_src, 0 );

        }
        else {
            if ( frameIndex > 0 ) {
                g.drawImage( image, x - 48, y - 12 * (frameIndex/2), 0 );

            } else {
                // Draw only the lower part of the frame
                g.setClip( x, y + (6+frameIndex)*3, 12, 12 - (6+frameIndex)*3 );
                g.drawImage( image, x - 12*facing, y + (6+frameIndex)*3, 0 );

            }

        }
        // Reset the clip
        g.setClip( 0, 0, 176, 208 );

    }

    public final static void move( int newFacing ) {
        // Moving to a tile or in a corridor
        facing = newFacing;
        // Frames cycle from 0 to 7; a negative value counts back up to 0.
        frameIndex++;
        if ( frameIndex > 7 ) {
            frameIndex = 0;
        }

        // Update coordinates
        switch ( facing ) {
        case 0:
            posX -= speed;
            break;
        case 1:
            posX += speed;
            break;
        case 2:
            posY -= speed;
            break;
        case 3:
            posY += speed;
            break;
        default:
            break;
        }

    }

}
