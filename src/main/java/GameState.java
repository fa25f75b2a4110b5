/**
 * Plain field holder; every field starts at zero or false.
 */
public final class GameState {

    // Game state values
    public int startX=0, startY=0, timer=0;
    public boolean active=false;

    // Game variables
    public int width, height, rows, cols, hits=0;
    public int score=0;
    public boolean paused=false;

    public GameState() {
        // Null constructor

    }

}
