import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Loads levels and runs the game's ticks directly, as paint() does in state 4, while the loop is
 * stopped; finish() steers the miner to every gem and then the exit.
 */
public final class Levels {

    private static final int[] COL = {-1, 1, 0, 0}, ROW = {0, 0, -1, 1};

    public static void load(int level, int miner) {
        GameWorld.saveData[3] = (byte) miner;
        GameWorld.level = level;
        GameWorld.pendingHighScore = false;
        Miner.lives = 3;
        GameWorld.resetLevel();
        GameCanvas.gameState.buildLevelImage();
        GameWorld.state = 4;
        GameWorld.tick = 41;
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GameWorld.tick++;
            Miner.computeTiles();
            GameWorld.updateGame();
            GameWorld.updateRocks();
            GameWorld.updateMonsters();
        }
    }

    /** Edges are bare wall, the map fits the grids and the miner starts on open floor. */
    public static void checkRules(int level) {
        int width = GameWorld.mapWidth, height = GameWorld.mapHeight;
        assertTrue(width <= 32 && height <= 32);
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                if (col == 0 || row == 0 || col == width - 1 || row == height - 1) {
                    assertTrue("level " + level, GameWorld.floorTiles[col][row] < 3 && GameWorld.cellKinds[col][row] == 0);
                }
            }
        }
        assertEquals(4, GameWorld.floorTiles[Miner.posX / 12][Miner.posY / 12]);
        assertEquals(0, GameWorld.cellKinds[Miner.posX / 12][Miner.posY / 12]);
    }

    /** Plays the loaded level to its exit within its time; false on a death or a dead end. */
    public static boolean finish() {
        int frames = GameWorld.timeLeft * 13;
        for (int i = 0; i < frames; i++) {
            if (Miner.posX % 12 == 0 && Miner.posY % 12 == 0) {
                steer();
            }
            ticks(1);
            if (!Miner.alive) {
                return false;
            }
            if (GameWorld.state != 4 || GameWorld.pendingHighScore) {
                return true;
            }
        }
        return false;
    }

    private static boolean loose(int kind) {
        return kind >= 72 && kind <= 78 || kind >= 2 && kind <= 7 || kind >= 11 && kind <= 66;
    }

    /** Sets the key of the first step on the shortest safe way to a gem, a pickup or the open exit. */
    private static void steer() {
        GameWorld.keyLeft = GameWorld.keyRight = GameWorld.keyUp = GameWorld.keyDown = false;
        for (GameState rock : GameWorld.rocks) {
            if (rock.active) {
                return;
            }
        }
        boolean[][] monsterNear = new boolean[33][33];
        for (GameState monster : GameWorld.monsters) {
            if (monster.active) {
                spread(monsterNear, (monster.startX + 6) / 12, (monster.startY + 6) / 12);
            }
        }
        int fall = GameWorld.fallDirection;
        int startCol = Miner.posX / 12, startRow = Miner.posY / 12;
        int[][] first = new int[33][33];
        for (int[] column : first) {
            Arrays.fill(column, -1);
        }
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        queue.add(new int[] {startCol, startRow});
        first[startCol][startRow] = 4;
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int kind = GameWorld.cellKinds[cell[0]][cell[1]];
            if (first[cell[0]][cell[1]] < 4 && (kind >= 2 && kind <= 66 || GameWorld.solidLimit == 71 && kind >= 67 && kind <= 70)) {
                int way = first[cell[0]][cell[1]];
                GameWorld.keyLeft = way == 0;
                GameWorld.keyRight = way == 1;
                GameWorld.keyUp = way == 2;
                GameWorld.keyDown = way == 3;
                return;
            }
            for (int way = 0; way < 4; way++) {
                int col = cell[0] + COL[way], row = cell[1] + ROW[way];
                // Never walk on from under a loose object the way it falls: it would follow.
                if (!walkable(col, row) || monsterNear[col][row] || ROW[way] == fall && loose(GameWorld.cellKinds[cell[0]][cell[1] - fall])) {
                    continue;
                }
                int[] next = GameWorld.cellKinds[col][row] >= 84 ? padTarget(col, row) : new int[] {col, row};
                if (first[next[0]][next[1]] == -1) {
                    first[next[0]][next[1]] = first[cell[0]][cell[1]] == 4 ? way : first[cell[0]][cell[1]];
                    queue.add(next);
                }
            }
        }
    }

    /** Marks the cells a monster can wander to and their neighbours. */
    private static void spread(boolean[][] near, int startCol, int startRow) {
        boolean[][] seen = new boolean[33][33];
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        queue.add(new int[] {startCol, startRow});
        seen[startCol][startRow] = true;
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            near[cell[0]][cell[1]] = true;
            for (int way = 0; way < 4; way++) {
                int col = cell[0] + COL[way], row = cell[1] + ROW[way];
                near[col][row] = true;
                if (!seen[col][row] && GameWorld.floorTiles[col][row] >= 3 && GameWorld.cellKinds[col][row] == 0) {
                    seen[col][row] = true;
                    queue.add(new int[] {col, row});
                }
            }
        }
    }

    private static boolean walkable(int col, int row) {
        int floor = GameWorld.floorTiles[col][row], kind = GameWorld.cellKinds[col][row];
        return floor >= 3 && !GameWorld.occupied[col][row] && (kind < GameWorld.solidLimit || kind >= 84)
                && (floor != 7 || kind >= 2 && kind <= 10);
    }

    /** The pad the game sends the miner to: the top row first, then the left or, mirrored, the right. */
    private static int[] padTarget(int fromCol, int fromRow) {
        for (int row = 0; row < GameWorld.mapHeight; row++) {
            for (int i = 0; i < GameWorld.mapWidth; i++) {
                int col = GameWorld.saveData[3] == 0 ? i : GameWorld.mapWidth - 1 - i;
                if ((col != fromCol || row != fromRow) && GameWorld.cellKinds[col][row] >= 84) {
                    return new int[] {col, row};
                }
            }
        }
        return new int[] {fromCol, fromRow};
    }

}
