/*
 * Stops the game loop once for the class, then drives GameWorld, Miner and Levels directly on the
 * test thread. Each tick therefore runs in a known order, and the map can be edited between ticks.
 * The map tests build a room or load a level, place objects by cell kind, run a set number of
 * ticks, and check cell kinds, occupancy or the view. The other tests call the text, font, store
 * and image helpers directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the game, driven tick by tick on a started game whose loop has been stopped:
 * text layout, the font, the record store, the image cache, gravity, explosions, monsters and the
 * camera.
 */
public class RulesTest {

    @BeforeClass
    public static void startAndStopTheLoop() throws Exception {
        // Reaching the menu first makes sure the game has loaded. Joining the captured loop thread
        // then ensures no loop tick runs alongside a test.
        Game.toMenu();
        Thread loop = GameCanvas.thread;
        GameCanvas.stop();
        loop.join(5000);
    }

    @Test
    public void shippedTextsAreAllInTheFont() {
        GameCanvas.gameState.loadTexts();
        GameCanvas.gameState.loadFont("f");
        String glyphs = new String(GameWorld.glyphChars);
        assertEquals(GameWorld.glyphCount, glyphs.length());
        for (int i = 0; i < 36; i++) {
            for (char c : GameWorld.texts[i]) {
                // Every character of texts 0 to 35 must be among the glyphs the font defines.
                assertTrue("'" + c + "' of text " + i, glyphs.indexOf(c) >= 0);
            }
        }
        Image font = MinerMIDlet.createImage("/f.png");
        for (short info : GameWorld.glyphInfo) {
            // For each glyph, the low 8 bits plus bits 11 to 15 must fit within the image width.
            // Bits 8 to 10 plus one, times glyphHeight, must fit within its height: row bits of 2
            // need 3 × glyphHeight pixels.
            assertTrue((info & 255) + (info >> 11 & 31) <= font.getWidth());
            assertTrue(((info >> 8 & 7) + 1) * GameWorld.glyphHeight <= font.getHeight());
        }
    }

    @Test
    public void wrapTextBreaksAtBarsCutsLongWordsAndCountsVisibleLines() {
        int[] layout = GameWorld.wrapText("one two|three".toCharArray(), 160, 148);
        // The bar breaks the text into 2 lines. The second line's entry holds its start 8 in the
        // high half and its length 5, "three", in the low half, while the first line's entry is 7,
        // "one two".
        assertEquals(2, layout[0]);
        assertEquals(7, layout[6]);
        assertEquals(8 << 16 | 5, layout[7]);
        char[] word = new char[60];
        java.util.Arrays.fill(word, 'm');
        layout = GameWorld.wrapText(word, 40, 148);
        // A word too long for width 40 is cut: bit 15 marks the cut, the piece is 3 characters
        // long, and the next line starts at 3.
        assertEquals(32768, layout[6] & 32768);
        assertEquals(6 - 3, layout[6] & 32767);
        assertEquals(3, layout[7] >>> 16);
        layout = GameWorld.wrapText("a|b|c|d|e|f|g".toCharArray(), 160, 60);
        // Seven lines at height 60 leave 4 visible.
        assertEquals(7, layout[0]);
        assertEquals(4, layout[1]);
        assertEquals(52, layout[4]);
    }

    @Test
    public void scoresAndNamesGoThroughTheRecordStore() {
        GameWorld.highScores = new int[] {4321, 250, 9};
        GameWorld.saveData[6] = 'q';
        GameWorld.saveScores();
        // The tables are cleared so that initGame can only get the values back from the store that
        // saveScores wrote.
        GameWorld.highScores = new int[3];
        GameWorld.saveData = new byte[19];
        GameWorld.initGame();
        assertArrayEquals(new int[] {4321, 250, 9}, GameWorld.highScores);
        assertEquals('q', GameWorld.saveData[6]);
    }

    @Test
    public void imageCacheKeepsOneImagePerPathAndCachesAFailure() {
        Image shine = MinerMIDlet.createImage("/s.png");
        assertNotNull(shine);
        // The same path must return the same Image. A failing path must return null, and it is
        // still cached in strCache.
        assertSame(shine, MinerMIDlet.createImage("/s.png"));
        assertNull(MinerMIDlet.createImage("/none.png"));
        assertTrue(java.util.Arrays.asList(MinerMIDlet.strCache).contains("/none.png"));
    }

    /** An open room of 12 x 10 cells with walls around and the miner in its top left corner. */
    private static void room() {
        // Loading level 1 first sets the state and the level image, and then the map is
        // overwritten. The edges get floor 0 and the inside floor 4, which are the same limits
        // checkRules applies.
        Levels.load(1, 0);
        GameWorld.mapWidth = 12;
        GameWorld.mapHeight = 10;
        for (int col = 0; col < 12; col++) {
            for (int row = 0; row < 10; row++) {
                boolean edge = col == 0 || row == 0 || col == 11 || row == 9;
                GameWorld.floorTiles[col][row] = (short) (edge ? 0 : 4);
                GameWorld.cellKinds[col][row] = 0;
            }
        }
        Miner.posX = 12;
        Miner.posY = 12;
    }

    @Test
    public void objectsFallRollOffRoundThingsAndRestOnDirt() {
        room();
        // The rock at column 5 falls to row 8. The gem on the rock at column 8 rolls off to column
        // 7, while the gem on kind 1 at column 3 stays where it is.
        GameWorld.cellKinds[5][2] = 72;
        GameWorld.cellKinds[8][8] = 72;
        GameWorld.cellKinds[8][7] = 2;
        GameWorld.cellKinds[3][8] = 1;
        GameWorld.cellKinds[3][7] = 2;
        Levels.ticks(40);
        assertEquals(72, GameWorld.cellKinds[5][8]);
        assertEquals(0, GameWorld.cellKinds[8][7]);
        assertEquals(2, GameWorld.cellKinds[7][8]);
        assertEquals(2, GameWorld.cellKinds[3][7]);
    }

    @Test
    public void aLandingBombExplodesAndSetsOffTheBombBesideIt() {
        room();
        GameWorld.cellKinds[5][5] = 74;
        // The falling bomb lands beside the bomb at column 6. The chain is seen when kind 1 at
        // column 7 turns into a kind from 79 to 83.
        GameWorld.cellKinds[6][8] = 74;
        GameWorld.cellKinds[7][8] = 1;
        boolean chained = false;
        for (int i = 0; i < 40 && !chained; i++) {
            Levels.ticks(1);
            chained = GameWorld.cellKinds[7][8] >= 79 && GameWorld.cellKinds[7][8] <= 83;
        }
        assertTrue(chained);
        assertTrue(GameWorld.cellKinds[5][8] >= 79);
        Levels.ticks(10);
        assertEquals(0, GameWorld.cellKinds[6][8]);
    }

    @Test
    public void aMonsterHitByARockTurnsTheCellsAroundItIntoGems() {
        room();
        // The monster can only go up and down the column the rock falls in.
        for (int row = 1; row < 9; row++) {
            GameWorld.floorTiles[4][row] = 0;
            GameWorld.floorTiles[6][row] = 0;
        }
        GameState monster = GameWorld.monsters[0];
        monster.active = true;
        monster.startX = 5 * 12;
        monster.startY = 8 * 12;
        monster.direction = 4;
        GameWorld.cellKinds[5][2] = 73;
        Levels.ticks(150);
        assertFalse(monster.active);
        int gems = 0;
        for (int col = 0; col < 12; col++) {
            for (int row = 0; row < 10; row++) {
                if (GameWorld.cellKinds[col][row] >= 2 && GameWorld.cellKinds[col][row] <= 10) {
                    gems++;
                }
            }
        }
        assertTrue(gems > 0);
        // gemsLeft must count exactly the gems the explosion made.
        assertEquals(GameWorld.gemsLeft, gems);
    }

    @Test
    public void aQuarterTurnCarriesTheCellAMovingRockHasTaken() {
        room();
        GameWorld.cellKinds[5][2] = 72;
        // After one tick, the cell the rock is moving into, (5,3), is marked occupied.
        Levels.ticks(1);
        assertTrue(GameWorld.occupied[5][3]);
        // The pickup on the miner's cell turns the 12 by 10 map to 10 wide. The mark moves with
        // it, from (5,3) to (3, 11 − 5) = (3,6).
        GameWorld.cellKinds[1][1] = (byte) Tables.pickupFirst[4];
        Levels.ticks(1);
        assertEquals(10, GameWorld.mapWidth);
        assertTrue(GameWorld.occupied[3][6]);
        // Once every rock has settled, no occupied mark may be left.
        Levels.ticks(60);
        for (int col = 0; col < 33; col++) {
            for (int row = 0; row < 33; row++) {
                assertFalse(col + "," + row, GameWorld.occupied[col][row]);
            }
        }
    }

    @Test
    public void cameraFollowsTheMinerOnALargeLevelAndASmallOneIsCentred() {
        Levels.load(19, 0);
        assertTrue(GameWorld.mapWidth > 15 && GameWorld.mapHeight > 17);
        assertEquals(0, GameWorld.viewX);
        Miner.posX = 21 * 12;
        Miner.posY = 17 * 12;
        Levels.ticks(60);
        // With the miner in the far corner, the view stops at the map's far edges.
        assertEquals(GameWorld.mapWidth * 12 - 176, GameWorld.viewX);
        assertEquals(GameWorld.mapHeight * 12 - 196, GameWorld.viewY);
        Levels.load(1, 0);
        // A small map is centred: a width of 10 cells gives (176 − 120) >> 1 = 28.
        assertEquals(176 - GameWorld.mapWidth * 12 >> 1, GameWorld.offsetX);
        assertTrue(GameWorld.offsetY > 0);
    }

    @Test
    public void everyLevelKeepsTheRulesAndCanBeFinishedByBothMiners() {
        for (int level = 1; level <= 25; level++) {
            for (int miner = 0; miner < 2; miner++) {
                // Each level from 1 to 25 is checked with both miners: first the edge and start
                // rules, then a full run to the exit within the time.
                Levels.load(level, miner);
                Levels.checkRules(level);
                assertTrue("level " + level + " miner " + miner, Levels.finish());
            }
        }
    }

}
