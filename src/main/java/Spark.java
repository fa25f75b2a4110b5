/*
 * A short-lived particle thrown off while mining. Each draw call ages it, moves it one step and
 * paints it.
 */
import javax.microedition.lcdui.Graphics;

public final class Spark implements Tables {

    // Coordinates and size
    public int posX=0,posY=0, size=2, speed=2;
    // Lifetime counter
    // (influences size and color)
    public int life=0;
    // Direction 0-15 from left round clockwise, values above 15 change the color
    public int direction=0;
    public boolean active=false;

    public Spark() {
        // Null constructor

    }

    /**
     * Call this once per frame while the spark is active. The frame that clears active is still
     * painted.
     */
    public final void draw( Graphics g ) {
        // Draws a mining spark
        if ( life>0 ) {
            life--;
        }
        else {
            active = false;
        }

        // Shrinks to one pixel when life counts down to 5.
        if ( life==5 ) {
            size = 1;
        }

        // Only the low four bits choose among 16 headings, clockwise from left. Odd headings lie
        // between an axis and a diagonal: they move speed pixels on one axis and 1 on the other.
        // For example, heading 1 with speed 2 moves 2 left and 1 up.
        switch (direction & 0xF) {
        case 0:
            posX -= speed;
            break;
        case 1:
            posX -= speed;
            posY--;
            break;
        case 2:
            posX -= speed;
            posY -= speed;
            break;
        case 3:
            posX--;
            posY -= speed;
            break;
        case 4:
            posY -= speed;
            break;
        case 5:
            posX++;
            posY -= speed;
            break;
        case 6:
            posX += speed;
            posY -= speed;
            break;
        case 7:
            posX += speed;
            posY--;
            break;
        case 8:
            posX += speed;
            break;
        case 9:
            posX += speed;
            posY++;
            break;
        case 10:
            posX += speed;
            posY += speed;
            break;
        case 11:
            posX++;
            posY += speed;
            break;
        case 12:
            posY += speed;
            break;
        case 13:
            posX--;
            posY += speed;
            break;
        case 14:
            posX -= speed;
            posY += speed;
            break;
        case 15:
            posX -= speed;
            posY++;
            break;
        default:
            break;
        }

        // Directions above 15 draw in cyan, with red rising with life. Others fade from orange to
        // red: life 10 gives green 130.
        if ( direction>15 ) {
            g.setColor( 64+life*4, 255, 255 );
        }
        else {
            g.setColor( 255, life*13, 0 );
        }
        // Converts level pixels to screen pixels by subtracting the view origin and shifting 12
        // pixels down.
        g.fillRect( posX - GameWorld.viewX, posY - GameWorld.viewY+ 12, size, size );

    }

}
