/*
 * Runs the game in the emulator through the Game helpers and checks the title, intro, main menu
 * and exit flow. The steps run in name order and share one running game, so steps 2 and 3 rely on
 * the game that step 1 starts. Each wait polls a GameWorld or thread condition with a timeout in
 * milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, main menu and exit, in this order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void step1StartRunsTitleAndIntroToTheMenu() throws Exception {
        Game.start(null);
        Game.waitFor(() -> GameWorld.state == -18, 20000);
        // The text table must hold 36 entries, each one loaded.
        assertEquals(36, GameWorld.texts.length);
        for (char[] text : GameWorld.texts) {
            assertNotNull(text);
        }
        assertTrue(GameWorld.glyphCount > 0);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == -78, 10000);
        assertNotNull(GameWorld.selectorImage);
        // The intro tune goes through SoundManager to the host's MIDI player.
        assertSame(GameWorld.sounds[9], SoundManager.current);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 0, 10000);
        // nameOf maps the loaded image back to the resource path it was cached under.
        assertEquals("/logo.png", nameOf(GameWorld.numberImage));
        assertEquals(0, GameWorld.menuScroll);
        Game.press(Game.LEFT);
        // LEFT scrolls the menu until the offset reaches -65.
        Game.waitFor(() -> GameWorld.menuScroll == -65, 5000);
    }

    @Test
    public void step2UpAndDownMoveTheMenuMarker() throws Exception {
        Game.toMenu();
        assertEquals(1, GameWorld.menuIndex);
        Game.press(Game.DOWN);
        assertEquals(2, GameWorld.menuIndex);
        Game.press(Game.UP);
        assertEquals(1, GameWorld.menuIndex);
        // Continue is hidden while level 1 is stored, so the marker stays on New game.
        Game.press(Game.UP);
        assertEquals(1, GameWorld.menuIndex);
    }

    @Test
    public void step3ExitDestroysTheMidlet() throws Exception {
        Game.toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Menu entry 6 is exit.
        Game.choose(6);
        // The game thread must end before the emulator replaces the MIDlet, so both waits are
        // needed.
        Game.waitFor(() -> GameCanvas.thread == null, 10000);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Searches the parallel imCache and strCache arrays by reference identity, not equals, and
     * returns null for an image that was never cached.
     */
    private static String nameOf(Object image) {
        for (int i = 0; i < MinerMIDlet.CACHE_SIZE; i++) {
            if (MinerMIDlet.imCache[i] == image) {
                return MinerMIDlet.strCache[i];
            }
        }
        return null;
    }

}
