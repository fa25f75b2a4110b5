import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
    // Ensures that only one audio clip ever plays at one time. play and playerUpdate take turns,
    // since a player reports the end of its media on a thread of its own.

    // Indicates a one-shot or looping clip currently playing
    public static SoundClip current;
    // Sound prefetched but not yet playing
    public static SoundClip pending;
    // Indicates the current clip is looping
    public static boolean loop;

    /**
     * Acts only while nothing plays. At most one clip is kept prefetched: a different pending clip
     * is closed and its player dropped.
     */
    public static void preload( SoundClip t ) {
        // Prefetch clip data and cache
        if ( current == null && t != null ) {
	    if ( pending != null && pending != t ) {
            pending.player.close();
            pending.player = null;
            pending = null;
        }
        if ( t.player == null ) {
            t.load();
        }
        if ( t.player != null ) {
		    try {
                t.player.prefetch();
                pending = t;
            }
            catch (Exception e) {
                // Dropping the player makes the next use reload the resource.
                if ( t.player != null ) {
                    t.player.close();
                }
    	        t.player = null;
            }

        }

        }

    }

    /**
     * Any priority other than 1 is ignored.
     */
    public final synchronized void play( int priority, SoundClip t, boolean forcePlay, boolean repeat ) {
        // Run the given clip at requested priority level
        
        if (priority == 1 ) {
            // Only priority 1 is handled
            if ( forcePlay && current != null ) {
                // Forced play stops current
                try {
                    current.player.stop();
                    // A clip stopped in the prefetched state becomes pending, so it can restart
                    // without loading again.
                    if ( current.player.getState() == Player.PREFETCHED ) {
                        pending = current;
                    }
                }
                catch (Exception e) {
                    // Don't care
                }
                current = null;
            }
            if ( current == null && t != null ) {
                // Idle, so play new
                current = t;
		        // Only one prefetched player is kept. A pending clip other than t is closed; if it
		        // is t, its player is reused.
		        if ( pending != null ) {
			        if ( pending != t ) {
                        pending.player.close();
		    	        pending.player = null;
                    }
                    pending = null;
		        }
                if ( current.player == null ) {
                    current.load();
                }
                if (current.player != null) {
                    try {
                        current.player.addPlayerListener(this);
                        current.player.start();
                        // Set only after start succeeds; any failure clears both the clip and
                        // looping.
                        loop = repeat;
                    }
                    catch (Exception e) {
                        if ( current.player != null) {
                            current.player.close();
            		        current.player = null;
        	            }
                        current = null;
                        loop = false;
                    }

                }
                else {
                    // A clip that cannot be loaded is not kept current.
                    current = null;
                }

            }

        }

    }

    public static void stopCurrent() {
        // Stop if running
        if ( current != null ) {
            try{
                current.player.stop();
                if ( current.player.getState() == Player.PREFETCHED ) {
                    pending = current;
                }
            }
            catch (Exception e) {
                // Don't care
            }
            current = null;
        }

    }

    public final synchronized void playerUpdate( Player player, String event, Object data ) {
        if ( event == PlayerListener.END_OF_MEDIA ) {
            // Restart a looping clip, otherwise stop and set current to null
            if ( current != null && current.player == player ) {
                // A looping clip restarts at end of media. If that fails, it stops being current.
                if ( loop ) {
                    try{
                        player.start();
                    }
                    catch (Exception e) {
                        current = null;
                        loop = false;
                    }

                }
                else {
                    // A finished one-shot clip is prefetched again and kept as pending for quick
                    // replay.
                    try {
                        player.stop();
                        player.prefetch();
                        pending = current;
                    }
                    catch (Exception e) {
                        // Don't care
                    }
                    current = null;
                }
            }
            else {
                // A player that is no longer current is stopped and its resources released.
                try {
                    player.stop();
                }
                catch (Exception e) {
                    // Don't care
                }
                player.deallocate();
            }
        }

    }

}
