/*
 * Checks the main menu's screens against a record placed in the store before the game first reads
 * it. This needs a JVM where Game.start has not run yet, because once a game exists, start returns
 * without writing STORED. Each test goes to the menu, opens an item by its index, and reads
 * screenMode, menuItems or saveData. The sound and character tests also read record 1 back from
 * the store, to see that changes were written there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sound, help and about, high scores and character select, from the main menu. */
public class MenuScreensTest {

    /** Sound on, miner 0, scores 1234 bob, 500 ann and 7 zoe. */
    private static final byte[] STORED = {1, 3, 1, 0, 12, 34, 'b', 'o', 'b', 5, 0, 'a', 'n', 'n', 0, 7, 'z', 'o', 'e'};

    /**
     * This runs before any test, so the record is in the store when the game starts. Scores take
     * two bytes each, so 12 and 34 give 12 × 100 + 34 = 1234.
     */
    @BeforeClass
    public static void startWithStoredRecord() throws Exception {
        Game.start(STORED);
    }

    @Test
    public void soundItemSwitchesSoundAndStoresIt() throws Exception {
        Game.toMenu();
        // Sound starts on from STORED, so the first choice turns it off, both in saveData and in
        // byte 2 of the stored record.
        Game.choose(2);
        assertEquals(0, GameWorld.saveData[2]);
        assertEquals(0, storedRecord()[2]);
        assertNull(SoundManager.current);
        // The PhonePlayer replaces the player of sounds[4], so the start and the stop can be read
        // back as MMAPI states.
        PhonePlayer phone = new PhonePlayer();
        GameWorld.sounds[4].player = phone;
        Game.choose(2);
        assertEquals(1, storedRecord()[2]);
        assertSame(GameWorld.sounds[4], SoundManager.current);
        assertEquals(Player.STARTED, phone.state);
        Game.choose(2);
        assertNull(SoundManager.current);
        assertEquals(Player.PREFETCHED, phone.state);
    }

    @Test
    public void helpAndAboutScrollAndReturn() throws Exception {
        Game.toMenu();
        Game.choose(3);
        assertEquals(1, GameWorld.screenMode);
        // The help text must be laid out as wrapText lays it out for 160 by 148. Element 0, the
        // line count, is larger than element 1, so there are more lines than fit.
        assertArrayEquals(GameWorld.wrapText(GameWorld.texts[28], 160, 148), GameWorld.menuItems);
        assertTrue(GameWorld.menuItems[0] > GameWorld.menuItems[1]);
        Game.press(Game.DOWN);
        // DOWN and UP move the scroll position kept in menuItems[5].
        assertEquals(1, GameWorld.menuItems[5]);
        Game.press(Game.UP);
        assertEquals(0, GameWorld.menuItems[5]);
        Game.press(Game.SELECT);
        assertEquals(0, GameWorld.screenMode);
        Game.choose(4);
        assertEquals(2, GameWorld.screenMode);
        assertEquals(GameWorld.wrapText(GameWorld.texts[29], 160, 148)[0], GameWorld.menuItems[0]);
        Game.press(Game.SELECT);
        assertEquals(0, GameWorld.screenMode);
    }

    @Test
    public void highScoresShowTheStoredTable() throws Exception {
        Game.toMenu();
        Game.choose(5);
        assertEquals(3, GameWorld.screenMode);
        assertArrayEquals(new int[] {1234, 500, 7}, GameWorld.highScores);
        // The names sit at bytes 6 and 16, each after its two score bytes.
        assertEquals("bob", new String(GameWorld.saveData, 6, 3));
        assertEquals("zoe", new String(GameWorld.saveData, 16, 3));
        Game.press(Game.SELECT);
        assertEquals(0, GameWorld.screenMode);
    }

    @Test
    public void characterSelectSwitchesStoresAndStarts() throws Exception {
        Game.toMenu();
        Game.choose(1);
        Game.waitFor(() -> GameWorld.state == -27, 5000);
        // RIGHT switches to miner 1 at once in saveData, but the record only changes once SELECT
        // returns to the menu.
        Game.press(Game.RIGHT);
        assertEquals(1, GameWorld.saveData[3]);
        Game.press(Game.DOWN);
        assertEquals(1, GameWorld.menuItems[5]);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 0, 5000);
        assertEquals(1, storedRecord()[3]);
        Game.choose(1);
        Game.waitFor(() -> GameWorld.state == -27, 5000);
        // LEFT goes back to miner 0, and SOFT1 starts a game with 3 lives and stores that choice.
        Game.press(Game.LEFT);
        Game.press(Game.SOFT1);
        Game.waitFor(() -> GameWorld.state == -58, 5000);
        assertEquals(3, Miner.lives);
        assertEquals(0, storedRecord()[3]);
    }

    /**
     * The record that start added to an empty in-memory store is read back as record 1.
     */
    private static byte[] storedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CD2108", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

}
