import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MinerMIDlet in MicroEmulator's headless host, as the phone runs it, and presses its keys
 * on MinerMIDlet.canvas. The canvas is static, so one JVM holds one game.
 */
public final class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, STAR = 42;

    /**
     * Starts the host once. A given record is put into the host's record store before the game
     * reads it at its start.
     */
    public static synchronized void start(byte[] storedRecord) throws Exception {
        if (MinerMIDlet.canvas != null) {
            return;
        }
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MinerMIDlet"})).start();
        if (storedRecord != null) {
            waitFor(() -> MIDletBridge.getMicroEmulator() != null && MIDletBridge.getRecordStoreManager() != null, 20000);
            RecordStore store = RecordStore.openRecordStore("CD2108", true);
            store.addRecord(storedRecord, 0, storedRecord.length);
            store.closeRecordStore();
        }
        waitFor(() -> GameCanvas.thread != null && GameCanvas.gameState != null, 20000);
    }

    /** Brings the game to the main menu with its items shown. */
    public static void toMenu() throws Exception {
        start(null);
        long end = System.currentTimeMillis() + 30000;
        while (GameWorld.state != 0 && System.currentTimeMillis() < end) {
            int state = GameWorld.state;
            if (state == -18 || state == -78 || state == -27 || state == -58 || state == 4 || state == 12) {
                press(SELECT);
            }
            Thread.sleep(10);
        }
        assertState(0);
        while (GameWorld.screenMode != 0) {
            press(SELECT);
        }
    }

    /** Moves the marker to the menu item and opens it, sliding the header up first if needed. */
    public static void choose(int item) throws Exception {
        for (int presses = 0; presses < 10; presses++) {
            if (GameWorld.menuScroll > -65) {
                press(LEFT);
                waitFor(() -> GameWorld.menuScroll <= -65, 5000);
            }
            if (GameWorld.menuIndex == item) {
                press(SELECT);
                return;
            }
            press(GameWorld.menuIndex < item ? DOWN : UP);
        }
        throw new AssertionError("menu item " + item + " not reached");
    }

    /** Continue from the menu, with the level and lives as stored, into the running level. */
    public static void continueAt(int level, int lives) throws Exception {
        toMenu();
        GameWorld.saveData[0] = (byte) level;
        GameWorld.saveData[1] = (byte) lives;
        choose(0);
        waitFor(() -> GameWorld.state == 4 && GameWorld.tick > 41, 10000);
    }

    /** A key held for two frames, then let go for two. */
    public static void press(int key) throws Exception {
        MinerMIDlet.canvas.keyPressed(key);
        Thread.sleep(170);
        MinerMIDlet.canvas.keyReleased(key);
        Thread.sleep(170);
    }

    /** Holds the key until the miner stands still on a cell, or the level ends or asks for a name. */
    public static void walk(int key) throws Exception {
        MinerMIDlet.canvas.keyPressed(key);
        int[] last = {-1, -1};
        waitFor(() -> {
            boolean still = Miner.posX == last[0] && Miner.posY == last[1];
            last[0] = Miner.posX;
            last[1] = Miner.posY;
            return GameWorld.state != 4 || GameWorld.pendingHighScore || still && Miner.posX % 12 == 0 && Miner.posY % 12 == 0;
        }, 20000, 250);
        MinerMIDlet.canvas.keyReleased(key);
    }

    public static void assertState(int state) {
        if (GameWorld.state != state) {
            throw new AssertionError("state " + GameWorld.state + " where " + state + " was expected");
        }
    }

    /** Holds the key until the miner comes to the cell, then lets go, so that he stops on it. */
    public static void walkTo(int key, int col, int row) throws Exception {
        MinerMIDlet.canvas.keyPressed(key);
        waitFor(() -> (Miner.posX + 6) / 12 == col && (Miner.posY + 6) / 12 == row, 20000);
        MinerMIDlet.canvas.keyReleased(key);
        waitFor(() -> Miner.posX % 12 == 0 && Miner.posY % 12 == 0, 5000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        waitFor(condition, millis, 10);
    }

    private static void waitFor(BooleanSupplier condition, long millis, long step) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameWorld.state);
            }
            Thread.sleep(step);
        }
    }

}
