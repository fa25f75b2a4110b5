/*
 * Runs a MIDP game on a full-screen canvas. One worker thread ticks the shared GameWorld about
 * every 80 ms and repaints, and paint advances a state machine keyed by gameState.state. start
 * creates the world in state -51, makes this canvas current and starts the thread. Each frame, run
 * calls updateGame for timers, then repaint and serviceRepaints so paint runs the current state's
 * step. Key callbacks set boolean flags on gameState that the game code reads. stop clears the
 * thread field so the loop ends, and state 101 makes the loop ask the midlet to exit.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, Tables {
    /**
     * Set by the constructor; run uses it to look up the current Display and to request exit.
     */
    public static MinerMIDlet midlet;
    public static Display display;
    /**
     * The worker loop keeps running only while this equals its own thread. Nulling it in stop, or
     * replacing it, ends the old loop at its next check, and volatile makes that write visible to
     * the worker.
     */
    public static volatile Thread thread = null;
    /**
     * Guards paint against overlapping calls: a paint that starts while another is in progress
     * returns at once without drawing.
     */
    public static boolean painting = false;
    /**
     * Shared by the worker thread (updateGame), paint and the key callbacks; start replaces it
     * with a fresh world.
     */
    public static GameWorld gameState;
    /**
     * Set when a frame took more than 140 ms. For exactly one following frame it causes a second
     * updateGame, and in state 4 a second game step, to catch up.
     */
    public static boolean slowFrame = false;

    /**
     * Both values go into static fields, so every use reads the arguments of the most recently
     * built canvas.
     */
    public GameCanvas(MinerMIDlet midlet, Display display) {
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
    }

    /**
     * Acts only when no worker thread exists, so repeated calls do not start a second loop or
     * reset the world. setCurrent is repeated until getCurrent reports this canvas, before the
     * loop starts.
     */
    public final synchronized void start() {
        if (GameCanvas.thread == null) {
            gameState = new GameWorld();
            gameState.state = -51;
            
            while (GameCanvas.display.getCurrent() != this) {
                GameCanvas.display.setCurrent(this);
            }
            
            GameCanvas.thread = new Thread(this);
            GameCanvas.thread.start();
        }
    }

    /**
     * Does not interrupt a pending wait, so the loop ends only after its current wait of up to 500
     * ms returns and it rechecks the thread field.
     */
    public static final synchronized void stop() {
        GameCanvas.thread = null;
        System.gc();
    }

    public final void run() {
        Thread current = Thread.currentThread();

        while (current == GameCanvas.thread) {
            long frameStart = System.currentTimeMillis();
            
            Displayable activeScreen;
            // The game advances only while this canvas is current and shown. Otherwise paused is
            // set, and the loop waits 500 ms per pass without updating or painting; nothing in
            // this loop clears paused again.
            if ((activeScreen = Display.getDisplay(GameCanvas.midlet).getCurrent()) == this && activeScreen.isShown()) {
                updateGame();
                
                if (slowFrame) {
                    updateGame();
                }
                
                // Case 100 of paint sets state 101 after releasing resources, so exit is requested
                // on the frame after that cleanup.
                if (gameState.state == 101) {
                    GameCanvas.midlet.exitRequested();
                }
                
                // serviceRepaints blocks until the pending paint finishes, so update and paint
                // alternate within one frame instead of overlapping.
                this.repaint();
                this.serviceRepaints();
            } else {
                gameState.paused = true;
                
                try {
                    synchronized (this) {
                        this.wait(500L);
                    }
                } catch (InterruptedException e) {
                }
            }
            
            // Worked timing: 30 ms of work waits 50 ms more for an 80 ms frame and skips the
            // yield. 100 ms only yields. 150 ms yields and sets slowFrame for the next frame. A
            // paused pass, at 500 ms or more, also sets slowFrame.
            long elapsed = System.currentTimeMillis() - frameStart;
            slowFrame = false;
            
            if (elapsed < 80) {
                try {
                    synchronized (this) {
                        this.wait(80 - elapsed);
                    }
                } catch (InterruptedException e) {
                }
                
                continue;
            }
            
            if (elapsed > 140) {
                slowFrame = true;
            }
            
            Thread.yield();
        }
    }

    /**
     * Called once per frame by run, and twice on a slow frame, so the timer and scroll advance
     * faster then too.
     */
    private static void updateGame() {
        gameState.tick++;
        
        // Wraps back to 1000, not 0: 3899 steps to 3900, which becomes 1000. Values below 1000,
        // such as 0, 200 or -6 set in paint, arise only from those explicit sets.
        if (gameState.tick >= 3900) {
            gameState.tick = 1000;
        }
        
        // Play time drops by one every 13 ticks, about once per 1.04 s at 80 ms per frame. It
        // drops only in states 3 and 4, with Miner.alive set, not paused, no pending high
        // score and time left above zero.
        if ((gameState.state == 3 || gameState.state == 4) && Miner.alive 
            && !gameState.paused && !gameState.pendingHighScore 
            && gameState.timeLeft > 0 && (gameState.tick % 13) == 0) {
            gameState.decrementTimer();
            gameState.hudRedraw = 2;
        }
        
        // Grows by 2 per tick until it reaches 3000, then stays put.
        if (gameState.messageScroll < 3000) {
            gameState.messageScroll += 2;
        }
    }

    /**
     * Only sets flags; keyReleased clears them. Several flags can be set together when several
     * keys are pressed.
     */
    public final void keyPressed(int kc) {
        int ga;
        
        try {
            // getGameAction can throw for a key code with no mapping; that case becomes 0 and
            // falls through to the raw key code checks.
            ga = this.getGameAction(kc);
        } catch (Exception e) {
            ga = 0;
        }
        
        // Results -4 to -1 map straight to directions. Any other result falls through to the raw
        // key code switch, so codes with no listed case set nothing.
        switch (ga) {
            case -4: gameState.keyRight = true; break;
            case -3: gameState.keyLeft = true; break;
            case -2: gameState.keyDown = true; break;
            case -1: gameState.keyUp = true; break;
            default: {
                // Raw key codes: soft keys, arrow keys, star and the numeric keypad
                switch (kc) {
                    case -7: gameState.keyFire2 = true; break;
                    case -6: gameState.keyFire1 = true; break;
                    case -5: gameState.keyFire3 = true; break;
                    case -4: gameState.keyRight = true; break;
                    case -3: gameState.keyLeft = true; break;
                    case -2: gameState.keyDown = true; break;
                    case -1: gameState.keyUp = true; break;
                    case KEY_STAR: gameState.keyPause = true; break;
                    case KEY_NUM2: gameState.keyUp = true; break;
                    case KEY_NUM4: gameState.keyLeft = true; break;
                    case KEY_NUM5: gameState.keyFire3 = true; break;
                    case KEY_NUM6: gameState.keyRight = true; break;
                    case KEY_NUM8: gameState.keyDown = true; break;
                }
            }
        }
    }

    /**
     * Clears every flag whichever key was released, so letting go of one key also drops any other
     * key still held.
     */
    public final void keyReleased(int kc) {
        gameState.keyFire1 = false;
        gameState.keyFire2 = false;
        gameState.keyFire3 = false;
        gameState.keyLeft = false;
        gameState.keyRight = false;
        gameState.keyUp = false;
        gameState.keyDown = false;
        gameState.keyPause = false;
    }

    /**
     * Each call performs one step of the current state. Loading states drop image references and
     * call System.gc before creating new images, so old and new sets are not held at once. Fade
     * states draw and call fadeIn or fadeOut each frame until it returns true, then move on. Boot
     * runs -51, -50, -49, -20, -19, -18; the main menu runs -2, -1, 0.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        
        painting = true;

        switch (gameState.state) {
            // Builds an off-screen 176x208 buffer by tiling the background every 4 pixels across:
            // m = 0, 4 … 172, 44 draws. It then wraps text 33, preloads sound 9 and moves on in
            // one frame.
            case -80: {
                gameState.backgroundImage = null;
                gameState.levelImage = null;
                gameState.selectorImage = null;
                gameState.numberImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/inb.png");
                gameState.selectorImage = MinerMIDlet.createImage("/in1.png");
                gameState.numberImage = MinerMIDlet.createImage("/in2.png");
                gameState.levelImage = Image.createImage(176, 208);
                gameState.levelGraphics = gameState.levelImage.getGraphics();
                
                for (int m = 0; m < 176; m += 4) {
                    gameState.levelGraphics.drawImage(gameState.backgroundImage, m, 0, 0);
                }
                
                gameState.menuItems = GameWorld.wrapText(GameWorld.texts[33], 160, 148);
                SoundManager.preload(GameWorld.sounds[9]);
                gameState.state = -79;
                break;
            }
            case -79: {
                GameWorld.drawTitleScreen(g);
                
                // When the fade-out finishes, the tick restarts at 0 and sound 9 starts, then
                // state -78 keeps drawing and calls updateGameOver.
                if (GameWorld.fadeOut(g)) {
                    gameState.state = -78;
                    gameState.tick = 0;
                    GameWorld.soundManager.play(GameWorld.saveData[2], GameWorld.sounds[9], false, true);
                }
                
                break;
            }
            case -78: {
                GameWorld.drawTitleScreen(g);
                GameWorld.updateGameOver();
                break;
            }
            // Loads the level intro images, resets revealCount and tick, starts sound 8 and goes
            // to -59 to fade out. Then -58 waits on checkFirePress.
            case -60: {
                GameWorld.fadeIn(g, true);
                gameState.levelGraphics = null;
                gameState.levelImage = null;
                gameState.numberImage = null;
                System.gc();
                gameState.levelImage = MinerMIDlet.createImage("/map.png");
                gameState.numberImage = MinerMIDlet.createImage("/b.png");
                gameState.revealCount = 0;
                gameState.tick = 0;
                GameWorld.soundManager.play(GameWorld.saveData[2], GameWorld.sounds[8], true, true);
                gameState.state = -59;
                break;
            }
            case -59: {
                GameWorld.drawLevelIntro(g);
                
                if (GameWorld.fadeOut(g)) {
                    gameState.state = -58;
                }
                
                break;
            }
            case -58: {
                GameWorld.drawLevelIntro(g);
                GameWorld.checkFirePress();
                break;
            }
            // After the intro fades in, state 6 advances the level, so both paths out of a
            // completed level go through 6.
            case -57: {
                GameWorld.drawLevelIntro(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.numberImage = null;
                    gameState.state = 6;
                }
                
                break;
            }
            // Clears the screen to black once before the first loading state.
            case -51: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 208);
                gameState.state = -50;
                break;
            }
            // Calls loadFont and loadTexts on every frame of this state until the fade-in
            // completes.
            case -50: {
                gameState.loadFont("f");
                gameState.loadTexts();
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -49;
                }
                
                break;
            }
            // Runs initGame once, then goes to -20 to load the title images.
            case -49: {
                GameWorld.fadeIn(g, true);
                GameWorld.initGame();
                gameState.state = -20;
                break;
            }
            case -30: {
                GameWorld.advanceAnimFrame();
                GameWorld.drawMainScreen(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -29;
                }
                
                break;
            }
            // The background name is built from randomInt(3) + 1. The wrapped text index is 34
            // plus saveData[3].
            case -29: {
                GameWorld.fadeIn(g, true);
                gameState.numberImage = null;
                gameState.backgroundImage = null;
                gameState.selectorImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/poz" + (GameWorld.randomInt(3) + 1) + ".png");
                gameState.selectorImage = MinerMIDlet.createImage("/gen.png");
                gameState.menuItems = GameWorld.wrapText(GameWorld.texts[34 + GameWorld.saveData[3]], 160, 60);
                gameState.state = -28;
                SoundManager.stopCurrent();
                break;
            }
            // Handles menu input while the screen fades out, then -27 keeps handling input without
            // a fade.
            case -28: {
                GameWorld.handleMenuInput();
                GameWorld.drawMenu(g);
                
                if (GameWorld.fadeOut(g)) {
                    gameState.state = -27;
                }
                
                break;
            }
            case -27: {
                GameWorld.handleMenuInput();
                GameWorld.drawMenu(g);
                break;
            }
            case -26: {
                GameWorld.drawMenu(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -2;
                }
                
                break;
            }
            case -25: {
                GameWorld.drawMenu(g);
                
                // Trace: level 0 goes to -60, the intro, then -57, then case 6, which raises it to
                // 1 before play starts.
                if (GameWorld.fadeIn(g, true)) {
                    // A new game starts from level 0 with 3 lives and then goes through the
                    // level intro.
                    gameState.level = 0;
                    Miner.lives = 3;
                    SoundManager.stopCurrent();
                    gameState.state = -60;
                }
                
                break;
            }
            case -20: {
                gameState.tick = 0;
                gameState.backgroundImage = null;
                gameState.levelImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/l.png");
                gameState.levelImage = MinerMIDlet.createImage("/l2.png");
                gameState.state = -19;
                break;
            }
            case -19: {
                GameWorld.drawTitleScreen(g);
                
                if (GameWorld.fadeOut(g)) {
                    gameState.state = -18;
                }
                
                break;
            }
            case -18: {
                GameWorld.drawTitleScreen(g);
                GameWorld.updateGameOver();
                break;
            }
            case -17: {
                GameWorld.drawTitleScreen(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -80;
                }
                
                break;
            }
            case -5: {
                GameWorld.advanceAnimFrame();
                GameWorld.drawMainScreen(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -4;
                }
                
                break;
            }
            // Continues a saved game: level and lives come from saveData[0] and saveData[1], the
            // level is rebuilt, and play resumes in state 3.
            case -4: {
                GameWorld.fadeIn(g, true);
                gameState.numberImage = null;
                gameState.backgroundImage = null;
                gameState.selectorImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/poz" + (GameWorld.randomInt(3) + 1) + ".png");
                gameState.selectorImage = MinerMIDlet.createImage("/gen.png");
                gameState.level = GameWorld.saveData[0];
                Miner.lives = GameWorld.saveData[1];
                GameWorld.resetLevel();
                gameState.buildLevelImage();
                gameState.state = 3;
                SoundManager.stopCurrent();
                break;
            }
            // Keeps the game simulating and drawing while it fades out, then goes back to the menu
            // load in -2.
            case -3: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                GameWorld.drawGame(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -2;
                }
                
                break;
            }
            // Frees every image, including Miner.image and the level buffer, calls System.gc four
            // times, and then loads the menu images. It builds a fresh 176x208 buffer with the
            // background drawn once, sets tick to 200, resets menuScroll, and starts sound 4.
            case -2: {
                gameState.scoreItems = null;
                gameState.helpItems = null;
                GameWorld.fadeIn(g, true);
                gameState.selectorImage = null;
                gameState.backgroundImage = null;
                gameState.numberImage = null;
                Miner.image = null;
                gameState.levelGraphics = null;
                gameState.levelImage = null;
                Miner.imageSet = 0;
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                gameState.selectorImage = MinerMIDlet.createImage("/vy.png");
                gameState.backgroundImage = MinerMIDlet.createImage("/sp.png");
                gameState.numberImage = MinerMIDlet.createImage("/logo.png");
                gameState.levelImage = Image.createImage(176, 208);
                gameState.levelGraphics = gameState.levelImage.getGraphics();
                gameState.levelGraphics.drawImage(gameState.backgroundImage, 0, 0, 0);
                gameState.state = -1;
                gameState.tick = 200;
                gameState.menuScroll = 0;
                SoundManager.stopCurrent();
                GameWorld.soundManager.play(GameWorld.saveData[2], GameWorld.sounds[4], false, true);
                break;
            }
            case -1: {
                GameWorld.advanceAnimFrame();
                GameWorld.drawMainScreen(g);
                
                if (GameWorld.fadeOut(g)) {
                    gameState.state = 0;
                }
                
                break;
            }
            case 0: {
                GameWorld.updateMenu();
                GameWorld.advanceAnimFrame();
                GameWorld.drawMainScreen(g);
                break;
            }
            // Play runs during the fade-out. When it completes, sound 6 starts and state 4 takes
            // over.
            case 3: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                GameWorld.drawGame(g);
                
                if (GameWorld.fadeOut(g)) {
                    GameWorld.soundManager.play(GameWorld.saveData[2], GameWorld.sounds[6], true, false);
                    gameState.state = 4;
                }
                
                break;
            }
            // Main play state. On a slow frame the full game step runs twice, so movement keeps
            // pace with wall-clock time.
            case 4: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                
                if (slowFrame) {
                    Miner.computeTiles();
                    GameWorld.updateGame();
                    GameWorld.updateRocks();
                    GameWorld.updateMonsters();
                }
                
                GameWorld.drawGame(g);
                break;
            }
            // After the fade-in, a level divisible by 3 goes through the intro (-60) before case
            // 6. Level 3 takes the intro, level 4 goes straight to 6.
            case 5: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                GameWorld.drawGame(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    if ((gameState.level % 3) == 0) {
                        gameState.state = -60;
                    } else {
                        gameState.state = 6;
                    }
                }
                
                break;
            }
            // Advances to the next level and writes level and lives into saveData as bytes before
            // saveScores. Bytes are enough here because level stops at 25 and lives only fall from
            // where they were set.
            case 6: {
                GameWorld.fadeIn(g, true);
                gameState.backgroundImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/poz" + (GameWorld.randomInt(3) + 1) + ".png");
                
                // Level 25 is the cap: once reached, case 6 leaves it at 25 and rebuilds that
                // level again.
                if (gameState.level < 25) {
                    gameState.level++;
                }
                
                // Adds the finished level's levelScore to the total before the level is reset.
                Miner.score += Miner.levelScore;
                GameWorld.saveData[0] = (byte)gameState.level;
                GameWorld.saveData[1] = (byte)Miner.lives;
                GameWorld.saveScores();
                GameWorld.resetLevel();
                gameState.buildLevelImage();
                SoundManager.stopCurrent();
                gameState.state = 3;
                break;
            }
            // Simulation keeps running while fading in; state 8 then restarts the current level.
            case 7: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                GameWorld.drawGame(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = 8;
                }
                
                break;
            }
            case 8: {
                GameWorld.fadeIn(g, true);
                
                // lives falls by one on each pass through state 8 and never goes below 0.
                if (Miner.lives > 0) {
                    Miner.lives--;
                }
                
                // Rebuilds the same level, since level is not changed here, and returns to play
                // through the fade-out of state 3.
                GameWorld.resetLevel();
                gameState.buildLevelImage();
                gameState.backgroundImage = null;
                gameState.backgroundImage = MinerMIDlet.createImage("/poz" + (GameWorld.randomInt(3) + 1) + ".png");
                gameState.state = 3;
                break;
            }
            // Keeps the game running under the fade-in, then state 10 loads the ending screens.
            case 9: {
                Miner.computeTiles();
                GameWorld.updateGame();
                GameWorld.updateRocks();
                GameWorld.updateMonsters();
                GameWorld.drawGame(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = 10;
                }
                
                break;
            }
            // Loads the end images and three wrapped texts: 30 plus saveData[3], 32 and 29. It
            // sets tick to -6 and starts sound 5.
            case 10: {
                GameWorld.fadeIn(g, true);
                SoundManager.stopCurrent();
                gameState.levelGraphics = null;
                gameState.levelImage = null;
                gameState.backgroundImage = null;
                System.gc();
                gameState.backgroundImage = MinerMIDlet.createImage("/end.png");
                gameState.levelImage = MinerMIDlet.createImage("/en.png");
                gameState.menuItems = GameWorld.wrapText(GameWorld.texts[30 + GameWorld.saveData[3]], 160, 148);
                gameState.scoreItems = GameWorld.wrapText(GameWorld.texts[32], 160, 148);
                gameState.helpItems = GameWorld.wrapText(GameWorld.texts[29], 160, 148);
                gameState.state = 11;
                gameState.tick = -6;
                GameWorld.soundManager.play(GameWorld.saveData[2], GameWorld.sounds[5], false, true);
                break;
            }
            case 11: {
                GameWorld.drawTitleScreen(g);
                // Holds tick at -6 for as long as the fade-out runs, so state 12 starts counting
                // from -6.
                gameState.tick = -6;
                
                if (GameWorld.fadeOut(g)) {
                    gameState.state = 12;
                }
                
                break;
            }
            case 12: {
                GameWorld.drawTitleScreen(g);
                GameWorld.updateGameOver();
                break;
            }
            // Fades the ending out and returns to the main menu load in -2.
            case 13: {
                GameWorld.drawTitleScreen(g);
                
                if (GameWorld.fadeIn(g, true)) {
                    gameState.state = -2;
                }
                
                break;
            }
            case 99: {
                GameWorld.advanceAnimFrame();
                GameWorld.drawMainScreen(g);
                
                // Passes false to fadeIn, unlike the other fade-ins, then moves to the cleanup
                // state 100.
                if (GameWorld.fadeIn(g, false)) {
                    gameState.state = 100;
                }
                
                break;
            }
            // Stops sound and frees every image, then sets 101, which run turns into exitRequested
            // on its next frame.
            case 100: {
                SoundManager.stopCurrent();
                gameState.selectorImage = null;
                gameState.backgroundImage = null;
                gameState.numberImage = null;
                Miner.image = null;
                gameState.levelGraphics = null;
                gameState.levelImage = null;
                System.gc();
                System.gc();
                System.gc();
                System.gc();
                gameState.state = 101;
                break;
            }
        }

        // Cleared once the step completes, so the next repaint is drawn again.
        painting = false;
    }

}
