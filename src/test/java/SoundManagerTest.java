/*
 * Checks SoundManager against PhonePlayer test doubles, driving it only through play, stopCurrent
 * and the doubles' endOfMedia, then reading its static current, pending and loop fields. Those
 * statics are shared by every test, so each test starts from a cleared state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** SoundManager's rules over a phone's player. */
public class SoundManagerTest {

    /**
     * JUnit creates a new instance for each test method, so these clips and their players are
     * never shared between tests.
     */
    private final SoundManager manager = new SoundManager();
    private final SoundClip tune = clip("/1.mid");
    private final SoundClip effect = clip("/diamant.amr");

    /**
     * The SoundManager statics outlive each test instance, so they are cleared here or one test's
     * playing clip would block the next.
     */
    @Before
    public void nothingPlays() {
        SoundManager.current = null;
        SoundManager.pending = null;
        SoundManager.loop = false;
    }

    @Test
    public void oneClipAtATimeAndAForcedClipStopsTheCurrent() {
        // A first argument of 0 starts nothing.
        manager.play(0, tune, false, true);
        assertNull(SoundManager.current);
        manager.play(1, tune, false, true);
        // Without the force flag, a second clip is ignored while one is current, so the effect's
        // player is never started.
        manager.play(1, effect, false, false);
        assertSame(tune, SoundManager.current);
        assertEquals(0, player(effect).starts);
        // The tune's player is captured first because the forced play below closes it and clears
        // tune.player.
        PhonePlayer tunePlayer = player(tune);
        manager.play(1, effect, true, false);
        assertSame(effect, SoundManager.current);
        assertEquals(Player.CLOSED, tunePlayer.state);
        assertNull(tune.player);
        // Stopping leaves the stopped clip in pending.
        SoundManager.stopCurrent();
        assertNull(SoundManager.current);
        assertSame(effect, SoundManager.pending);
    }

    @Test
    public void endOfMediaRestartsALoopAndKeepsAOneShotPrefetched() {
        manager.play(1, tune, false, true);
        player(tune).endOfMedia();
        assertSame(tune, SoundManager.current);
        // Two starts: the first play, plus the restart that endOfMedia triggers for a looping
        // clip.
        assertEquals(2, player(tune).starts);
        SoundManager.stopCurrent();
        manager.play(1, effect, false, false);
        player(effect).endOfMedia();
        assertNull(SoundManager.current);
        assertSame(effect, SoundManager.pending);
        assertEquals(Player.PREFETCHED, player(effect).state);
    }

    @Test
    public void aClipThatCannotLoadLeavesTheNextOneFreeToPlay() {
        // This clip has no preset player, so SoundManager must load one; when that fails, current
        // stays null and does not block the tune below.
        manager.play(1, new SoundClip("/none.mid"), false, false);
        assertNull(SoundManager.current);
        manager.play(1, tune, false, true);
        assertSame(tune, SoundManager.current);
    }

    /**
     * Presetting a PhonePlayer keeps these clips from loading anything.
     */
    private static SoundClip clip(String path) {
        SoundClip clip = new SoundClip(path);
        clip.player = new PhonePlayer();
        return clip;
    }

    private static PhonePlayer player(SoundClip clip) {
        return (PhonePlayer) clip.player;
    }

}
