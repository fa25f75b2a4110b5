/**
 * A rock or a monster in its pool. Plain field holder; every field starts at zero or false.
 */
public final class GameState {

    // Position in level pixels and direction
    public int startX=0, startY=0, direction=0;
    public boolean active=false;

    // Top-left and nearest cell. hits is a rock's kind or a monster's animation, score a
    // monster's kind
    public int col, row, nearestCol, nearestRow, hits=0;
    public int score=0;
    public boolean paused=false;

    public GameState() {
        // Null constructor

    }

}
