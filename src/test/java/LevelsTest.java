/*
 * Plays whole scenes through key events on the running canvas and checks GameWorld and Miner
 * statics after each step. Every test begins with Game.toMenu, either through newGame or through
 * Game.continueAt, which writes the level and lives into saveData before choosing item 0. These
 * calls are needed because all tests share the one game that Game.start creates in this JVM. The
 * game loop runs on its own thread, so every check that follows a key waits on a condition with a
 * timeout rather than reading the value once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The stage map and the levels, played with the keys. */
public class LevelsTest {

    /** New game, miner chosen with a soft key, through the stage map into level 1. */
    private static void newGame() throws Exception {
        Game.toMenu();
        // Item 1 leads to state -27, where SOFT1 picks the miner as stored and moves on to state
        // -58. SELECT there starts level 1.
        Game.choose(1);
        Game.waitFor(() -> GameWorld.state == -27, 5000);
        Game.press(Game.SOFT1);
        Game.waitFor(() -> GameWorld.state == -58, 10000);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 4 && GameWorld.tick > 41, 10000);
    }

    @Test
    public void stageMapRevealsTheStageDotsAndGoesOn() throws Exception {
        newGame();
        // As if level 3 were the one played, so that its exit leads to the map of stage 1.
        GameWorld.level = 3;
        // These are the same right, down and left walks that
        // level1IsPlayedToItsExitAndLevel2Follows uses to reach level 1's exit.
        Game.walk(Game.RIGHT);
        Game.walk(Game.DOWN);
        Game.walk(Game.LEFT);
        Game.waitFor(() -> GameWorld.state == -59, 10000);
        // Stage 1 has two dots; one step past them the icon blinks.
        for (int shown = 0; shown < 3; shown++) {
            // Each pass copies the loop count into an effectively final local for the lambda. It
            // then waits for revealCount to change and checks that the count rose by exactly one,
            // so the count goes 0, 1, 2, 3.
            int before = shown;
            Game.waitFor(() -> GameWorld.revealCount != before, 5000);
            assertEquals(before + 1, GameWorld.revealCount);
        }
        // The map waits for fire.
        Thread.sleep(500);
        // After half a second with no key, the state is still -58.
        Game.assertState(-58);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 4, 10000);
        // Level 3's exit leads on to level 4, and saveData[0] holds the level that Continue
        // resumes.
        assertEquals(4, GameWorld.level);
        assertEquals(4, GameWorld.saveData[0]);
    }

    @Test
    public void level1IsPlayedToItsExitAndLevel2Follows() throws Exception {
        newGame();
        // The start x and the clock are read before moving, so the walk and the time spent can be
        // checked against them.
        int x = Miner.posX;
        int time = GameWorld.timeLeft;
        Game.walk(Game.RIGHT);
        // The walk right stops seven cells further on, which is 7 × 12 = 84 pixels.
        assertEquals(x + 7 * 12, Miner.posX);
        assertEquals(2, Miner.levelScore);
        Game.walk(Game.DOWN);
        // LEFT is held rather than pressed, so the miner walks past the last gem and into the exit
        // without stopping on a cell.
        MinerMIDlet.canvas.keyPressed(Game.LEFT);
        Game.waitFor(() -> GameWorld.gemsLeft == 0, 10000);
        // The value 71 is the solidLimit that Levels.steer treats as making kinds 67 to 70 a goal,
        // the open exit.
        assertEquals(71, GameWorld.solidLimit);
        assertTrue(GameWorld.hintTimer > 0);
        Game.waitFor(() -> GameWorld.state == 5, 10000);
        MinerMIDlet.canvas.keyReleased(Game.LEFT);
        assertTrue(GameWorld.timeLeft < time);
        // After level 1 ends, saveData holds level 2 with 3 lives for Continue.
        Game.waitFor(() -> GameWorld.level == 2 && GameWorld.state == 4, 10000);
        assertEquals(3, Miner.score);
        assertEquals(2, GameWorld.saveData[0]);
        assertEquals(3, GameWorld.saveData[1]);
    }

    @Test
    public void deathCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        // Start at level 2 with 3 lives, then walk so that the rock can fall on the miner.
        Game.continueAt(2, 3);
        // Digging under the rock and stepping into the pit below lets it fall on the miner.
        Game.walkTo(Game.RIGHT, 3, 2);
        Game.walk(Game.DOWN);
        // SOFT1 is only pressed once the death frames have run to frameIndex 5.
        Game.waitFor(() -> !Miner.alive && Miner.frameIndex == 5, 5000);
        Game.press(Game.SOFT1);
        Game.waitFor(() -> GameWorld.state == 4 && Miner.alive, 10000);
        // One life is lost and the same level starts again.
        assertEquals(2, Miner.lives);
        assertEquals(2, GameWorld.level);
        // With no lives stored, setting timeLeft to 1 runs the clock out at once, and the wait
        // shows that this kills the miner. The next death then returns to the menu, state 0.
        Game.continueAt(2, 0);
        GameWorld.timeLeft = 1;
        Game.waitFor(() -> !Miner.alive && Miner.frameIndex == 5, 5000);
        Game.press(Game.SOFT1);
        Game.waitFor(() -> GameWorld.state == 0, 10000);
    }

    @Test
    public void pickupsAndPadsDoTheirEffects() throws Exception {
        // Each block continues at a level whose first walks reach one pickup or pad, and then
        // checks its effect.
        Game.continueAt(16, 3);
        Game.walk(Game.RIGHT);
        assertEquals(-1, GameWorld.fallDirection);
        // Once gravity turns, the wait sees a loose kind 72 arrive in row 1.
        Game.waitFor(() -> GameWorld.cellKinds[12][1] == 72, 5000);

        Game.continueAt(11, 3);
        Game.walk(Game.RIGHT);
        // Clearing the lowest bit lets kind 72 or 73 pass the check.
        assertEquals(72, GameWorld.cellKinds[8][4] & ~1);

        Game.continueAt(10, 3);
        Game.walk(Game.RIGHT);
        assertEquals(3, Miner.speed);
        Game.walk(Game.DOWN);
        Game.walk(Game.LEFT);
        assertTrue(GameWorld.darkTimer > 0);

        Game.continueAt(12, 3);
        Game.walk(Game.RIGHT);
        for (int i = 0; i < 10; i++) {
            assertFalse(GameWorld.monsters[i].active);
        }
        // A gem stands where each of the two penned monsters was.
        for (int pen = 3; pen <= 7; pen += 4) {
            // The pens are columns 3 to 5 and 7 to 9 on row 3. Gem kinds run from 2 to 10, and
            // exactly one gem must sit in each pen.
            int gems = 0;
            for (int col = pen; col < pen + 3; col++) {
                gems += GameWorld.cellKinds[col][3] >= 2 && GameWorld.cellKinds[col][3] <= 10 ? 1 : 0;
            }
            assertEquals(1, gems);
        }

        Game.continueAt(17, 3);
        Game.walk(Game.DOWN);
        Game.walk(Game.RIGHT);
        assertEquals(9, GameWorld.mapWidth);
        assertEquals(12, GameWorld.mapHeight);

        Game.continueAt(14, 3);
        Game.walk(Game.RIGHT);
        assertEquals(5, GameWorld.floorTiles[3][1]);
        assertEquals(5, GameWorld.floorTiles[4][1]);
        assertEquals(5, GameWorld.floorTiles[3][3]);
        // The miner ends at x 144, which is column 12.
        assertEquals(12 * 12, Miner.posX);

        Game.continueAt(13, 3);
        Game.walk(Game.RIGHT);
        Game.walkTo(Game.LEFT, 2, 1);
        Game.walk(Game.DOWN);
        Game.walk(Game.RIGHT);
        // The miner ends at column 6, row 1, which is 72 and 12 pixels.
        assertEquals(6 * 12, Miner.posX);
        assertEquals(12, Miner.posY);
    }

    @Test
    public void starPausesAndSelectLeaves() throws Exception {
        Game.continueAt(2, 3);
        Game.press(Game.STAR);
        assertTrue(GameWorld.paused);
        // The clock is read while paused, and 1.5 seconds later it must not have moved.
        int time = GameWorld.timeLeft;
        Thread.sleep(1500);
        assertEquals(time, GameWorld.timeLeft);
        Game.press(Game.STAR);
        assertFalse(GameWorld.paused);
        // SELECT during the level leaves to the menu.
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 0, 10000);
    }

    @Test
    public void nameEntryStoresTheLettersWithTheScore() throws Exception {
        // With 0 lives, running out the clock ends the game with a score high enough for name
        // entry.
        Game.continueAt(2, 0);
        Game.walk(Game.RIGHT);
        GameWorld.timeLeft = 1;
        Game.waitFor(() -> GameWorld.pendingHighScore, 5000);
        Thread.sleep(200);
        // RIGHT, UP, RIGHT and DOWN edit the letters, and SOFT1 confirms them. Bytes 11 to 13 are
        // the name of the second table entry, which matches highScores[1].
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.SOFT1);
        assertFalse(GameWorld.pendingHighScore);
        assertEquals(2, GameWorld.highScores[1]);
        assertEquals("ab&", new String(GameWorld.saveData, 11, 3));
        // After the death frames, fire ends the game.
        Game.waitFor(() -> Miner.frameIndex == 5, 5000);
        Game.press(Game.SOFT1);
        Game.waitFor(() -> GameWorld.state == 0, 10000);
        // The high score screen, item 5, must open once the game is over.
        Game.choose(5);
        assertEquals(3, GameWorld.screenMode);
    }

    @Test
    public void continueResumesTheStoredLevelAndLives() throws Exception {
        // Continue must take level and lives from saveData[0] and saveData[1], as continueAt wrote
        // them.
        Game.continueAt(4, 2);
        assertEquals(4, GameWorld.level);
        assertEquals(2, Miner.lives);
        assertEquals(4, GameWorld.saveData[0]);
    }

    @Test
    public void lastLevelInTheDarkLeadsToTheEnding() throws Exception {
        Game.continueAt(25, 3);
        int[] walks = {Game.RIGHT, Game.DOWN, Game.LEFT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.LEFT};
        for (int key : walks) {
            // Each walk must begin with darkTimer at 100, so the level stays dark all the way
            // through.
            assertEquals(100, GameWorld.darkTimer);
            Game.walk(key);
        }
        // If the finish earned a high score, the name entry must be confirmed before the ending,
        // state 12, appears.
        if (GameWorld.pendingHighScore) {
            Thread.sleep(200);
            Game.press(Game.SOFT1);
        }
        Game.waitFor(() -> GameWorld.state == 12, 10000);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameWorld.state == 0, 10000);
    }

    @Test
    public void hiddenCanvasPausesTheGame() throws Exception {
        Game.continueAt(2, 3);
        // Showing another screen hides the canvas and pauses the game. Putting the canvas back
        // does not resume it: more than two ticks pass and the game is still paused until STAR is
        // pressed.
        Display display = Display.getDisplay(GameCanvas.midlet);
        display.setCurrent(new Form("call"));
        Game.waitFor(() -> GameWorld.paused, 5000);
        display.setCurrent(MinerMIDlet.canvas);
        int tick = GameWorld.tick;
        Game.waitFor(() -> GameWorld.tick > tick + 2, 5000);
        assertTrue(GameWorld.paused);
        Game.press(Game.STAR);
        assertFalse(GameWorld.paused);
    }

}
