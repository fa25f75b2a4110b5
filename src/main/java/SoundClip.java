/*
 * Holds an audio resource path and builds a Media player for it on demand. load reads the whole
 * resource into memory and picks a content type from the file extension. It then creates the
 * player over a byte stream and reports whether a player was made.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundClip {

    // Music player
    public Player player;
    
    public String resourcePath;

    public SoundClip( String s ) {
        resourcePath = s;
    }

    public final boolean load() {
        // Package an audio resource for playback
        player = null;
        try {
            // Read resource 
            InputStream is = getClass().getResourceAsStream( resourcePath );
    
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Copies one byte at a time until read returns -1 at end of stream.
            int b = is.read();
            while ( b >= 0) {
                out.write( b );
                b = is.read();
            }
            byte[] b_array = out.toByteArray();
            is.close();
    
            // Determine format from file extension
            String sType = null;
            // The extension checks are case-sensitive. Any name not ending in .wav, .amr or .mix
            // is given audio/midi.
            if ( resourcePath.endsWith( ".wav" ) ) {
                sType = "audio/X-wav";
            }
            else if ( resourcePath.endsWith( ".amr" ) ) {
                sType = "audio/amr";
            }
            else if ( resourcePath.endsWith( ".mix" ) ) {
                sType = "audio/x-mid";
            }
            else {
                sType = "audio/midi";
            }
    
            // Construct the player
            player = Manager.createPlayer( new ByteArrayInputStream( b_array ), sType );

        }
        catch ( Exception e ) {
            // Something didn't fit!
        }
        // Any failure leaves player null, so load returns false. This includes a missing resource,
        // whose null stream throws on read.
        if ( player != null ) {
            return true;
        }
        return false;

    }

}
