/*
 * Mimics a device's MMAPI player by keeping only a state number and a count of starts, with no
 * audio at all. Its state moves follow the phone's rules: a started player is not sent back by
 * prefetch, stop only leaves STARTED, and start fails only once the player is closed. Tests read
 * state and starts directly.
 */
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A Player that keeps the states of a phone's MMAPI player, so that the sound rules can be seen
 * on a machine without an audio line. endOfMedia() plays the end of the clip.
 */
public final class PhonePlayer implements Player {

    public int state = UNREALIZED;
    public int starts;
    private final Vector listeners = new Vector();

    /**
     * Returns to PREFETCHED, as a clip that ran out does, and sends END_OF_MEDIA to each listener
     * in the order they were added.
     */
    public void endOfMedia() {
        state = PREFETCHED;
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, null);
        }
    }

    public void realize() throws MediaException {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        if (state != STARTED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException();
        }
        state = STARTED;
        starts++;
    }

    public void stop() throws MediaException {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public void addPlayerListener(PlayerListener listener) {
        // A listener added twice is kept once, so it hears each event only once.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    /**
     * The requested time is returned unchanged, as if every seek worked.
     */
    public long setMediaTime(long now) {
        return now;
    }

    public long getMediaTime() {
        return 0;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "audio/midi";
    }

    public void setLoopCount(int count) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String type) {
        return null;
    }

}
