import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements Tables {
    // Stuff we can see

    public Image im;

    /**
     * Paths go through the shared cache, so sprites with the same path share one Image, which may
     * be null.
     */
    public Sprite( String s ) {
        // Load a shared image, can be a common sprite
        im = MinerMIDlet.createImage( s );

    }

    /**
     * Skips cells lying wholly outside the 176x208 screen. x0 and y0 pick a 12-pixel sheet cell,
     * and shifting by 12 per index lands that cell in the clip.
     */
    public final void drawIfVisible( Graphics g, int basex, int basey, int x0, int y0 ) {
        // Just do the drawing at the given coordinates
        if ( basex < 176 && basex > -12 && basey < 208 && basey > -12 ) {
            g.setClip( basex, basey, 12, 12 );
            g.drawImage( im, basex - 12 * x0, basey - 12 * y0, 0 );
            // Restores a clip that leaves out the top 12 rows.
            g.setClip( 0, 12, 176, 208 );

        }

    }

    public final void drawAt( Graphics g, int basex, int basey, int x0 ) {
        // Just do the drawing at the given coordinates
        g.setClip( basex, basey, 12, 12 );
        g.drawImage( im, basex - 12 * x0, basey, 0 );
        g.setClip( 0, 12, 176, 208 );

    }

    public final void drawTall( Graphics g, int basex, int basey, int x0 ) {
        // Just do the drawing at the given coordinates
        g.setClip( basex, basey, 12, 16 );
        g.drawImage( im, basex - 12 * x0, basey, 0 );
        g.setClip( 0, 12, 176, 208 );

    }

    public final void drawRaised( Graphics g, int basex, int basey, int x0 ) {
        // Just do the drawing at the given coordinates
        g.setClip( basex, basey, 12, 12 );
        // The image is drawn 4 pixels up, so sheet rows 4-15 show in the 12-pixel cell.
        g.drawImage( im, basex - 12 * x0, basey-4, 0 );
        g.setClip( 0, 12, 176, 208 );

    }

    public final void drawHalfRaised( Graphics g, int basex, int basey, int x0 ) {
        // Just do the drawing at the given coordinates
        g.setClip( basex, basey, 12, 8 );
        g.drawImage( im, basex - 12 * x0, basey-4, 0 );
        g.setClip( 0, 12, 176, 208 );

    }

    public final void drawLow( Graphics g, int basex, int basey, int x0 ) {
        // Just do the drawing at the given coordinates
        g.setClip( basex, basey, 12, 8 );
        g.drawImage( im, basex - 12 * x0, basey, 0 );
        g.setClip( 0, 12, 176, 208 );

    }

}
