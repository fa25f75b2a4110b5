/*
 * Starts the game as a MIDlet and keeps a small image cache shared by the game. The constructor
 * builds one static GameCanvas bound to the display. startApp starts it, and destroyApp stops it
 * through a static call; exitRequested runs destroyApp and then notifyDestroyed. createImage maps
 * resource names to loaded images across up to 25 slots.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MinerMIDlet extends MIDlet {
    
    public static GameCanvas canvas;

    // Image cache
    public static final int CACHE_SIZE = 25;
    public static Image[] imCache = new Image[ CACHE_SIZE ];
    public static String[] strCache = new String[ CACHE_SIZE ];
 
    public MinerMIDlet() {
        // Create the canvas once

        if (canvas == null) {

            canvas = new GameCanvas(this, Display.getDisplay(this));

        }
        else {
            // Once a canvas exists, a further instance shuts itself down at once.
            exitRequested();

        }

    }
    
    public void startApp() {
        canvas.start();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        GameCanvas.stop();
    }

    public void exitRequested() {
        destroyApp( true );
        notifyDestroyed();

    }

    public static final Image createImage( String sRes ) {
        // does loading from cache
        int i = 0;
        // The search is linear by exact name, and empty slots are skipped.
        while ( i < CACHE_SIZE && (strCache[ i ] == null || strCache[ i ].compareTo( sRes ) != 0 ) )
            i++;
        if ( i < CACHE_SIZE ) {
            // Already loaded
            return imCache[ i ];
        }
        else {
            // Not in cache, so load
            Image im = null;
            try {
                im = Image.createImage( sRes );
            }
            catch (IOException e) {
            }

            // On a miss, the image goes into the first empty slot. When all 25 slots are filled,
            // it is returned uncached and loaded again on every call.
            i = 0;
            while ( i < CACHE_SIZE && strCache[ i ] != null )
                i++;
            if ( i<CACHE_SIZE ) {
                imCache[ i ] = im;
                strCache[ i ] = sRes;
            }
            return im;

        }

    }

}
