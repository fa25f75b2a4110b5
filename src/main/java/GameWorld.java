/*
 * Runs a grid-based digging game on a 176×208 screen, with every piece of state held in static
 * fields that all methods share. Each level lives in three 33×33 grids: floorTiles holds floor
 * values, cellKinds holds objects, and occupied marks cells reserved by moving objects. updateGame
 * moves the miner and starts falls, updateRocks carries falling objects to rest, and
 * updateMonsters walks the monsters; each writes changed cells both to the grids and into
 * levelImage, a cached picture of the map that drawGame blits under live sprites, particles and
 * the HUD. Start-up order matters: loadTexts and loadFont must run before initGame, which measures
 * texts[17], and each level needs resetLevel, which clears the grids and picks tileSheet, before
 * buildLevelImage loads the level file and paints it. Menus, intro and transition screens share
 * the same images and tick counter and report progress by writing the state code, while settings
 * and the three high scores persist in saveData through a record store.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameWorld implements Tables {
   /**
    * Stage icons for the map screen, indexed by stage 0..7. drawLevelIntro clips numberImage to
    * iconWidth by iconHeight at (iconX, iconY) and shifts the sheet left by iconShiftX so that
    * stage's picture lands inside the clip.
    */
   public static final int[] iconX = new int[]{32, 81, 129, 81, 25, 105, 27, 68};
   public static final int[] iconY = new int[]{172, 168, 138, 119, 110, 83, 59, 47};
   public static final int[] iconShiftX = new int[]{0, 32, 65, 95, 131, 163, 207, 241};
   public static final int[] iconWidth = new int[]{32, 33, 30, 36, 32, 44, 34, 35};
   public static final int[] iconHeight = new int[]{35, 28, 35, 35, 35, 35, 35, 35};
   /**
    * Dots of the path leading to each stage, indexed by stage 0..8. Row 0 is empty, and each dotX
    * row has the same length as the matching dotY row. drawLevelIntro draws every dot from a 7×7
    * area of numberImage at (32, 28).
    */
   public static final int[][] dotX = new int[][]{new int[0], {63, 72}, {108, 115, 123, 130}, {125, 119, 112}, {74, 66, 58, 50}, {52, 60, 68, 76, 84, 92, 100}, {98, 90, 82, 74, 66, 58}, {55, 62}, {97, 105, 114}};
   public static final int[][] dotY = new int[][]{new int[0], {183, 182}, {177, 172, 167, 162}, {140, 135, 131}, {127, 125, 124, 124}, {111, 108, 106, 104, 103, 102, 100}, {89, 87, 85, 84, 83, 81}, {67, 65}, {64, 66, 68}};
   /**
    * A slot is in use while its active flag is set: spawnParticle claims it and drawGame draws
    * only those.
    */
   public static Spark[] particles;
   public static Image heartImage;
   /**
    * Shared generator behind randomInt, so every random choice in the game draws from one
    * sequence.
    */
   public static Random random = new Random();
   /**
    * The picture in this field changes between screens: updateMenu swaps in /help.png or /sp.png,
    * and drawMenu, drawBanner and drawTitleScreen paint from whatever it holds at the time.
    */
   public static Image backgroundImage;
   public static Image selectorImage;
   public static Image shineImage;
   public static Image panelImage;
   public static Image numberImage;
   public static Sprite tileSheet;
   public static Sprite gemSheet;
   public static Sprite rockSheet;
   public static Sprite dirtSheet;
   public static Sprite explosionSheet;
   /**
    * True for a cell that a moving object has claimed as its next stop. Sideways moves of the
    * miner, the falling checks and the monster death drops all treat a reserved cell as blocked.
    * The flag is cleared when the object lands, moved forward while it keeps falling, and wiped
    * everywhere by pickup 0.
    */
   public static boolean[][] occupied;
   /**
    * Floor value per cell. Values 0..3 are drawn tall at the cell top and 4..7 are drawn raised 4
    * px lower. Walking needs at least minFloorHeight, falling and rolling need more than 3, and 5,
    * 6 and 7 are the stages of a floor that gives way under the miner.
    */
   public static short[][] floorTiles;
   /**
    * Object kind per cell, stored as a signed byte. Several ranges are animation frames that
    * drawGame and updateGame advance in place, so the stored value of sparkling gems, pads, exits
    * and explosives changes from frame to frame.
    */
   public static byte[][] cellKinds;
   public static int level;
   /**
    * Camera position in map pixels; the screen shows levelImage from (viewX, viewY) below the
    * 12-px HUD strip. On larger maps the follow loops keep it within 0..mapWidth*12-176 across and
    * 2..mapHeight*12-196 down.
    */
   public static int viewX;
   public static int viewY;
   /**
    * Phase code. This class writes values such as 5 and 9 after an exit, 7 and -3 after a death,
    * and -25 and -26 from character selection. Stepping on an exit ends the level only while it is
    * 4, and drawTitleScreen gives the ranges -80..-77 and -20..-16 their own screens.
    */
   public static int state;
   public static int gemsLeft;
   /**
    * Frame counter. updateGame ignores pause and play until it passes 40, drawGame shows the start
    * banner while it is below 50, and several screens reset it to restart a timed phase.
    */
   public static int tick;
   /**
    * Moves the level label at the bottom of drawGame: the label slides in while this is below
    * messageStartY, holds for 60 more steps, then drops out over the next 10. resetLevel sets it
    * to 0.
    */
   public static int messageScroll;
   public static int timeLeft;
   /**
    * Half-height of the seven black bands drawn by fadeIn and fadeOut. At 16 or more the bands
    * cover the whole screen; at -2 they leave it clear. It starts at 18, fully covered.
    */
   public static int transitionOffset = 18;
   public static int darkTimer;
   public static int shakeTimer;
   public static int hintTimer;
   public static int revealCount;
   /**
    * Offsets that centre maps narrower or shorter than the screen, and 0 for maps that fill it.
    * drawGame translates the world by them and paints the surround black.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * Map size in cells, read from the level file. The neighbour checks read col+1 and row+1 of
    * edge cells, so with 33×33 grids both sizes must stay below 33.
    */
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Row step of a falling object: 1 moves it down the grid and -1 moves it up. resetLevel sets it
    * to 1 and pickup 0 sets it to -1; updateRocks multiplies it by 3 to get the speed.
    */
   public static int fallDirection;
   public static int animFrame;
   /**
    * Highlighted main-menu entry, 0..6. It starts at 1 and is kept off 0 while saveData[0] is 1.
    */
   public static int menuIndex = 1;
   /**
    * Edge latch for menu and name input. An action sets it, and it clears only when every relevant
    * key is up, so a held key acts once per press.
    */
   public static boolean inputConsumed = false;
   /**
    * Selects the menu page that updateMenu and drawMainScreen handle: 0 is the main list, 1 and 2
    * are the scrolling texts 28 and 29, and 3 is the high-score table.
    */
   public static int screenMode;
   /**
    * Width of texts[17] plus 20, set by initGame. The level label starts this far left of x 2 when
    * it slides in.
    */
   public static int messageStartY;
   /**
    * Vertical offset of the title picture on the main menu, from 0 (down) to -65 (up). The menu
    * entries are shown only at -65.
    */
   public static int menuScroll;
   /**
    * Cached picture of the whole map, mapWidth*12 by mapHeight*12+4 pixels; the 4 extra rows match
    * the 4-px downward offset of raised tiles. On menu and intro screens the same field holds
    * other pictures, and levelGraphics draws page text into it.
    */
   public static Image levelImage;
   public static Graphics levelGraphics;
   /**
    * 176×12 HUD strip kept between frames. drawGame repaints only the parts hudRedraw asks for and
    * blits the strip at the top of every frame.
    */
   public static Image hudImage;
   public static Graphics hudGraphics;
   /**
    * HUD repaint request: 4 repaints everything, 1 the hearts, 2 the time, 3 the score, and 0
    * nothing. drawGame sets it back to 0 after doing the work.
    */
   public static int hudRedraw;
   public static boolean keyLeft = false;
   public static boolean keyRight = false;
   public static boolean keyUp = false;
   public static boolean keyDown = false;
   public static boolean keyFire1 = false;
   public static boolean keyFire2 = false;
   public static boolean keyFire3 = false;
   public static boolean keyPause = false;
   public static boolean paused = false;
   public static boolean pauseToggled = false;
   public static boolean redrawText = false;
   /**
    * Pool of 25 moving objects. startX and startY are pixel positions, direction is 0..3, and hits
    * holds the carried kind, which is written back to cellKinds when the object comes to rest.
    */
   public static GameState[] rocks;
   /**
    * Pool of 10 monsters reusing the same fields: hits is an animation and death counter, score is
    * the monster type 0..2 from the level file, and paused marks a trapped monster.
    */
   public static GameState[] monsters;
   /**
    * Counts from 8 down to 0 after the level turns. While it is above 0, updateGame and
    * updateMonsters hold play, and drawGame covers the screen with a grey-to-white fill and
    * shineImage.
    */
   public static int flashTimer;
   /**
    * Lowest floor value the miner may step onto; resetLevel puts it back to 3.
    */
   public static int minFloorHeight = 3;
   /**
    * Cell kinds below this value are walkable. It is 67 while gems remain and 71 once they are
    * gone, which opens the exit kinds 67..70. Every caller of countGems recomputes it.
    */
   public static int solidLimit = 67;
   /**
    * Band of levelImage repainted over a sprite's feet in drawGame: an 8-px strip at the top of
    * the row below the sprite, up to three columns wide. It is shared scratch and is reset before
    * each sprite.
    */
   public static int tipX;
   public static int tipY;
   public static int tipWidth;
   /**
    * Lines of /t.t by index, stored as char arrays. drawNameEntry edits texts[18] in place.
    */
   public static char[][] texts;
   /**
    * wrapText layouts for the scrolling texts. menuItems is reused for whichever text the current
    * screen shows, and its index 5 holds the scroll position.
    */
   public static int[] menuItems;
   public static int[] scoreItems;
   public static int[] helpItems;
   public static final char[] caretChar = new char[]{'^'};
   public static final char[] arrowDownChar = new char[]{'V'};
   public static char[] levelLabel;
   public static char[] livesDigit = new char[1];
   /**
    * Digit buffers kept in step with the counters so the HUD never has to format numbers;
    * timeDigits holds three digits and scoreDigits four.
    */
   public static char[] timeDigits = new char[3];
   public static char[] scoreDigits = new char[4];
   public static boolean pendingHighScore;
   /**
    * The three best scores, best first. initGame rebuilds them from saveData.
    */
   public static int[] highScores;
   public static int nameCursor;
   /**
    * Three indices 0..26 into Tables.charCodes, one per name letter; nameCursor picks which one up
    * and down change.
    */
   public static int[] nameLetters;
   /**
    * Persistent settings and scores, stored as record 1. Byte 0 hides main-menu entry 0 when it is
    * 1, byte 2 is sound on (1) or off, and byte 3 is the chosen character (0 or 1). Table entry i
    * keeps its score in bytes 4+5i (hundreds) and 5+5i (remainder) and its three name letters in
    * bytes 6+5i..8+5i.
    */
   public static byte[] saveData;
   public static RecordStore recordStore;
   /**
    * Resource names that initGame loads into sounds in the same order. The code plays index 0 for
    * gems, 1 for pickups and pads, 2 for explosions, 3 for deaths, 4 on the menu and 7 at a level
    * exit.
    */
   public static final String[] soundFiles;
   public static SoundManager soundManager;
   public static SoundClip[] sounds;
   public static int introX;
   public static int introY;
   public static int introType;
   public static int introPhase;
   /**
    * One period of a sine wave in 90 steps, peaking at 254. drawTitleScreen shifts it right by 5,
    * giving a sway of -8..7 px.
    */
   public static int[] sinTable;
   public static final char[] minusChar;
   public static Image fontImage;
   public static int glyphCount;
   public static int glyphHeight;
   /**
    * Extra pixels after each glyph. It is read as a signed byte, so a stored 255 gives -1.
    */
   public static int glyphSpacing;
   /**
    * Character for each glyph, in glyphInfo order. A lookup that finds no match ends on the last
    * glyph.
    */
   public static char[] glyphChars;
   /**
    * Packed metrics per glyph: bits 11..15 are the width, bits 8..10 the row in the font image (in
    * glyphHeight units), and bits 0..7 the x offset in that row. For example, 0x2812 is width 5,
    * row 0, x 18.
    */
   public static short[] glyphInfo;

   /**
    * Loads the glyph image /name.png and the metrics file /name.dat. The .dat holds the glyph
    * count, one ignored byte, the glyph height and the spacing, then two bytes per glyph for
    * glyphInfo, and finally UTF-8 text giving each glyph's character. Any failure leaves the
    * fields as they were, and a missing .dat is skipped.
    */
   public final void loadFont(String name) {
      try {
         fontImage = Image.createImage("/" + name + ".png");
      } catch (Exception e) {
      }

      try {
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream("/" + name + ".dat")) != null) {
            glyphCount = stream.read();
            stream.read();
            glyphHeight = stream.read();
            glyphSpacing = (byte)stream.read();
            glyphInfo = new short[glyphCount];

            for(int glyph = 0; glyph < glyphCount; ++glyph) {
               // Low byte first: the bytes 0x12 and then 0x28 give 0x2812.
               glyphInfo[glyph] = (short)(stream.read() | stream.read() << 8);
            }

            // Everything after the table is the character list. Each byte goes in as one char, and
            // decodeUtf8 rebuilds the multi-byte characters.
            StringBuffer buffer = new StringBuffer();

            int read;
            while((read = stream.read()) != -1) {
               buffer.append((char)read);
            }

            glyphChars = decodeUtf8(buffer.toString()).toCharArray();
            stream.close();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Turns a string whose chars are raw bytes into text by UTF-8 rules, using the high nibble of
    * each lead byte: 0..7 starts a one-byte character, 12..13 a two-byte one, and 14 a three-byte
    * one. Any other byte, such as a stray continuation byte or a four-byte lead, is dropped one
    * byte at a time.
    */
   private static String decodeUtf8(String source) {
      int length = source.length();
      StringBuffer buffer = new StringBuffer(length);
      int pos = 0;
      byte[] bytes = source.getBytes();

      while(pos < length) {
         int lead;
         switch((lead = bytes[pos] & 255) >> 4) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            ++pos;
            buffer.append((char)lead);
            continue;
         case 12:
         case 13:
            pos += 2;
            // Two-byte form: 5 bits come from the lead byte and 6 from the next. The bytes 0xC3
            // 0xA9 give (3 << 6) | 0x29 = 0xE9.
            buffer.append((char)((lead & 31) << 6 | bytes[pos - 1] & 63));
            continue;
         case 14:
            pos += 3;
            // Three-byte form: 4 + 6 + 6 bits, which covers any char value.
            buffer.append((char)((lead & 15) << 12 | (bytes[pos - 2] & 63) << 6 | (bytes[pos - 1] & 63) << 0));
            continue;
         default:
            ++pos;
            continue;
         }
      }

      return buffer.toString();
   }

   // returns the x at which the text is centred on the 176 pixel screen
   private static int measureText(char[] text) {
      int width = 0;

      for(int pos = 0; pos < text.length; ++pos) {
         int glyph;
         // Linear search through glyphChars. An unknown character stops at the last glyph and is
         // measured as that glyph.
         for(glyph = 0; text[pos] != glyphChars[glyph] && glyph < glyphCount - 1; ++glyph) {
         }

         width += (glyphInfo[glyph] >> 11 & 31) + glyphSpacing;
      }

      // The shift binds after the subtractions, so this is (176 - text width) / 2, with the
      // trailing spacing removed first. A running width of 50 with spacing 2 gives a 48-px text
      // and x = 64.
      return 176 - (width - glyphSpacing) >> 1;
   }

   /**
    * Pixel width of count characters from start, including the gaps between them but not the gap
    * after the last. A count of 0 returns -glyphSpacing.
    */
   private static int measureRange(char[] text, int start, int count) {
      int width = 0;

      for(int pos = start; pos < start + count; ++pos) {
         int glyph;
         for(glyph = 0; text[pos] != glyphChars[glyph] && glyph < glyphCount - 1; ++glyph) {
         }

         width += (glyphInfo[glyph] >> 11 & 31) + glyphSpacing;
      }

      return width - glyphSpacing;
   }

   /**
    * Advance for one character: its glyph width plus glyphSpacing, with the same last-glyph
    * fallback as the other lookups.
    */
   private static int charWidth(char ch) {
      int glyph;
      for(glyph = 0; ch != glyphChars[glyph] && glyph < glyphCount - 1; ++glyph) {
      }

      return (glyphInfo[glyph] >> 11 & 31) + glyphSpacing;
   }

   // layout: [0] line count, [1] visible lines, [2] widest line, [4] visible height, [5] scroll, [6..] line start << 16 | length
   public static final int[] wrapText(char[] text, int maxWidth, int targetHeight) {
      int length = text.length;
      int lineCount = 0;
      int widest = 0;
      int[] lines = new int[50];
      // Characters scanned per line: the line width divided by the advance of 'i', and at least 1
      // so every pass moves forward.
      int maxChars = Math.max(maxWidth / charWidth('i'), 1);
      int start = 0;
      int total = text.length;

      // Each pass builds one line. The loop stops when no text is left or after 50 lines, the size
      // of the scratch array.
      for(; length >= 0 && lineCount < 50; ++lineCount) {
         int width = 0;
         length = Math.min(maxChars, total - start);
         int fitting = -1;
         int endMark = -1;
         int breakMark = -1;
         int spaceMark = -1;
         int hyphenate = 0;
         if (length <= 0) {
            break;
         }

         // Scans until a '|' or the end of the text is found. Once the running width has passed
         // maxWidth and a space has been seen, the scan stops at the next character.
         for(int pos = 0; pos < length && endMark == -1 && breakMark == -1; ++pos) {
            // fitting counts the characters that start within maxWidth, since the width is tested
            // before each character is added.
            if (width <= maxWidth) {
               fitting = pos + 1;
            } else if (spaceMark >= 0) {
               break;
            }

            char ch;
            if ((ch = text[start + pos]) == ' ') {
               spaceMark = pos;
            } else if (breakMark == -1 && ch == '|') {
               breakMark = pos;
            } else if (endMark == -1 && pos == length - 1 && start + length == text.length) {
               endMark = pos + 1;
            }

            width += charWidth(ch);
         }

         // A cut at the end of the text wins over a '|', which wins over the last space seen. With
         // none of these, the line is the whole scanned span.
         if (spaceMark > -1) {
            length = spaceMark;
         }

         if (breakMark > -1) {
            length = breakMark;
         }

         if (endMark > -1) {
            length = endMark;
         }

         // Normally one character, the space or '|' at the cut, is skipped before the next line
         // starts.
         int skip = 1;
         // If the cut runs past what fits, the line is cut inside a word and flagged for a hyphen,
         // and nothing is skipped. A chosen cut of 20 with only 14 fitting keeps 11 characters,
         // and the next line starts with the 12th.
         if (fitting < length) {
            length = fitting - 3;
            skip = 0;
            hyphenate = 1;
         }

         int lineWidth;
         if ((lineWidth = measureRange(text, start, length)) > widest) {
            widest = lineWidth;
         }

         // Packs the start into the high 16 bits, the length into the low 15 bits, and the hyphen
         // flag into bit 15. A 15-character line from index 20 packs to 1310735, or 1343503 when
         // hyphenated.
         lines[lineCount] = (start << 16) + length + (hyphenate != 0 ? 32768 : 0);
         start += length + skip;
      }

      int[] layout = new int[lineCount + 6];
      int visible = lineCount;
      layout[4] = visible * 13;

      for(int line = 0; line < lineCount; ++line) {
         if (line * 13 < targetHeight && (line + 1) * 13 >= targetHeight) {
            layout[4] = line * 13;
            visible = line;
         }
      }

      layout[0] = lineCount;
      layout[1] = visible;
      layout[2] = widest;
      // The scroll position starts at the top. Callers keep layout[5] between 0 and layout[0] -
      // layout[1].
      layout[5] = 0;
      System.arraycopy(lines, 0, layout, 6, lineCount);
      return layout;
   }

   /**
    * Draws one line of a wrapText layout at (x, y), aligned within the widest line: align 1
    * centres, 2 aligns right, and any other value aligns left. A widest line of 100 and a line of
    * 60 centre with an offset of 20. A hyphenated line gets a '-' drawn after it.
    */
   private static void drawAlignedLine(Graphics g, int x, int y, int align, char[] text, int[] layout, int line) {
      int offset = 0;
      int start = layout[6 + line] >>> 16;
      int count = layout[6 + line] & 65535;
      int hyphen = 0;
      // Bit 15 is the hyphen flag set by wrapText, and it is removed before the count is used.
      if (count >>> 15 == 1) {
         count &= 32767;
         hyphen = 1;
      }

      int width = measureRange(text, start, count);
      switch(align) {
      case 1:
         offset = layout[2] - width >> 1;
         break;
      case 2:
         offset = layout[2] - width;
         break;
      default:
         break;
      }

      drawGlyphs(x + offset, y, text, start, count, g);
      if (hyphen != 0) {
         drawGlyphs(x + offset + width, y, minusChar, 0, 1, g);
      }

   }

   /**
    * Draws count characters of text from start at (x, y), cutting each glyph out of fontImage with
    * a clip. A '$' followed by a digit draws that tile of dirtSheet as a 12-px inline icon, 2 px
    * higher. The clip is left at the full 176×208 screen, so a caller drawing within a smaller
    * clip must set it again.
    */
   private static void drawGlyphs(int x, int y, char[] text, int start, int count, Graphics g) {
      int offset = 0;

      for(int pos = start; pos < start + count; ++pos) {
         if (text[pos] == '$' && pos < text.length - 1) {
            ++pos;
            dirtSheet.drawAt(g, x + offset, y - 2, text[pos] - 48);
            offset += 12;
         } else {
            int glyph;
            for(glyph = 0; text[pos] != glyphChars[glyph] && glyph < glyphCount - 1; ++glyph) {
            }

            // Space glyphs only advance the position.
            if (glyphChars[glyph] != ' ') {
               g.setClip(x + offset, y, glyphInfo[glyph] >> 11 & 31, glyphHeight);
               // The font image is placed so the glyph's x offset and row line up with the clip at
               // (x + offset, y).
               g.drawImage(fontImage, x + offset - (glyphInfo[glyph] & 255), y - (glyphInfo[glyph] >> 8 & 7) * glyphHeight, 0);
            }

            offset += (glyphInfo[glyph] >> 11 & 31) + glyphSpacing;
         }
      }

      g.setClip(0, 0, 176, 208);
   }

   /**
    * Loads persistent data and allocates everything that lives for the whole run: sounds, the
    * three grids, the object pools, the sprite sheets and the HUD strip. It needs the texts and
    * the font, because it measures texts[17] at the end. Record store errors are ignored, and
    * saveData then keeps its defaults.
    */
   public static void initGame() {
      try {
         recordStore = RecordStore.openRecordStore("CD2108", true);
         // On the first run the defaults are written as record 1; on later runs the stored record
         // replaces saveData.
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(saveData, 0, saveData.length);
         } else {
            saveData = recordStore.getRecord(1);
         }

         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

      // Each score is stored as two base-100 bytes; the bytes 3 and 20 give 320.
      highScores[0] = saveData[4] * 100 + saveData[5];
      highScores[1] = saveData[9] * 100 + saveData[10];
      highScores[2] = saveData[14] * 100 + saveData[15];
      sounds = new SoundClip[10];

      for(int i = 0; i < 10; ++i) {
         sounds[i] = new SoundClip(soundFiles[i]);
         sounds[i].load();
      }

      soundManager = new SoundManager();
      floorTiles = new short[33][33];
      cellKinds = new byte[33][33];
      occupied = new boolean[33][33];
      rocks = new GameState[25];

      for(int i = 0; i < 25; ++i) {
         rocks[i] = new GameState();
      }

      monsters = new GameState[10];

      for(int i = 0; i < 10; ++i) {
         monsters[i] = new GameState();
      }

      shineImage = MinerMIDlet.createImage("/s.png");
      gemSheet = new Sprite("/v2.png");
      rockSheet = new Sprite("/v3.png");
      dirtSheet = new Sprite("/v.png");
      explosionSheet = new Sprite("/pr.png");
      // The level image is dropped and a collection requested before the HUD, panel and particle
      // allocations.
      levelImage = null;
      levelGraphics = null;
      System.gc();
      hudImage = Image.createImage(176, 12);
      hudGraphics = hudImage.getGraphics();
      panelImage = MinerMIDlet.createImage("/panel.png");
      heartImage = MinerMIDlet.createImage("/srdicko.png");
      // The 44 particle slots are made once and reused; resetLevel only clears their active flags.
      particles = new Spark[44];

      for(int i = 0; i < 44; ++i) {
         particles[i] = new Spark();
      }

      messageStartY = 20 + measureRange(texts[17], 0, texts[17].length);
   }

   /**
    * Writes the three scores back into saveData as hundreds and remainder (1234 becomes 12 and 34)
    * and overwrites record 1, which initGame creates on the first run. Errors are ignored.
    */
   public static final void saveScores() {
      saveData[4] = (byte)(highScores[0] / 100);
      saveData[5] = (byte)(highScores[0] - highScores[0] / 100 * 100);
      saveData[9] = (byte)(highScores[1] / 100);
      saveData[10] = (byte)(highScores[1] - highScores[1] / 100 * 100);
      saveData[14] = (byte)(highScores[2] / 100);
      saveData[15] = (byte)(highScores[2] - highScores[2] / 100 * 100);

      try {
         recordStore = RecordStore.openRecordStore("CD2108", true);
         recordStore.setRecord(1, saveData, 0, saveData.length);
         recordStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Clears per-level state before buildLevelImage: camera, timers, keys, pause, walking limits,
    * gravity, the HUD request, the per-level score, the object and particle pools, and all 33×33
    * cells. It also rebuilds the HUD digit buffers and the level label, and loads the tile sheet
    * for the level's stage.
    */
   public static final void resetLevel() {
      viewX = 0;
      viewY = 0;
      tick = 0;
      messageScroll = 0;
      keyLeft = false;
      keyRight = false;
      keyUp = false;
      keyDown = false;
      keyFire1 = false;
      keyFire2 = false;
      keyFire3 = false;
      keyPause = false;
      paused = false;
      minFloorHeight = 3;
      solidLimit = 67;
      fallDirection = 1;
      shakeTimer = 0;
      // Level 25 starts with darkTimer 100, and updateGame counts it down only below level 25, so
      // the level image stays hidden there.
      if (level == 25) {
         darkTimer = 100;
      } else {
         darkTimer = 0;
      }

      hintTimer = 0;
      Miner.speed = 2;
      hudRedraw = 4;
      Miner.levelScore = 0;
      // Lives and score digits are rebuilt from Miner.lives and Miner.score. The score digits
      // then track score plus the per-level count in Miner.levelScore. Score 1234 gives '1', '2',
      // '3', '4'.
      livesDigit[0] = (char)('0' + Miner.lives);
      scoreDigits[0] = (char)('0' + Miner.score / 1000);
      scoreDigits[1] = (char)('0' + Miner.score / 100 - Miner.score / 1000 * 10);
      scoreDigits[2] = (char)('0' + Miner.score / 10 - Miner.score / 100 * 10);
      scoreDigits[3] = (char)('0' + Miner.score - Miner.score / 10 * 10);
      levelLabel = null;
      // The label is texts[17], a space and a two-digit level number, so level 7 ends in " 07" and
      // level 25 in " 25".
      levelLabel = new char[texts[17].length + 3];
      System.arraycopy(texts[17], 0, levelLabel, 0, texts[17].length);
      levelLabel[texts[17].length] = ' ';
      if (level > 9) {
         levelLabel[texts[17].length + 1] = (char)('0' + level / 10);
      } else {
         levelLabel[texts[17].length + 1] = '0';
      }

      levelLabel[texts[17].length + 2] = (char)('0' + level - level / 10 * 10);
      // The old sheet is released and a collection requested before the new one loads.
      tileSheet = null;
      System.gc();
      int stage;
      // Three levels per stage: levels 1..3 use /z1.png, and level 7 gives 9 / 3 = 3 and /z3.png.
      // From level 25 the stage is 9, and a character image is loaded as the tile sheet: ch2 for
      // choice 0 and ch1 for choice 1.
      if ((stage = (level + 2) / 3) > 8) {
         if (saveData[3] == 0) {
            tileSheet = new Sprite("/ch2.png");
         } else {
            tileSheet = new Sprite("/ch1.png");
         }
      } else {
         tileSheet = new Sprite("/z" + String.valueOf(stage) + ".png");
      }

      for(int i = 0; i < 25; ++i) {
         rocks[i].active = false;
      }

      for(int i = 0; i < 10; ++i) {
         monsters[i].active = false;
      }

      for(int col = 0; col < 33; ++col) {
         for(int row = 0; row < 33; ++row) {
            floorTiles[col][row] = 0;
            cellKinds[col][row] = 0;
            occupied[col][row] = false;
         }
      }

      // The miner image is reloaded only when the chosen character differs from the one already
      // loaded.
      if (saveData[3] == 0) {
         if (Miner.imageSet != 1) {
            Miner.image = MinerMIDlet.createImage("/ch1.png");
            Miner.imageSet = 1;
         }
      } else if (Miner.imageSet != 2) {
         Miner.image = MinerMIDlet.createImage("/ch2.png");
         Miner.imageSet = 2;
      }

      for(int i = 0; i < 44; ++i) {
         particles[i].active = false;
      }

   }

   /**
    * Adds one to the per-level count and to the four score digits, carrying from right to left:
    * 0199 becomes 0200.
    */
   private static void incrementScore() {
      ++Miner.levelScore;
      if (++scoreDigits[3] > '9') {
         scoreDigits[3] = '0';
         if (++scoreDigits[2] > '9') {
            scoreDigits[2] = '0';
            if (++scoreDigits[1] > '9') {
               scoreDigits[1] = '0';
               if (++scoreDigits[0] > '9') {
                  scoreDigits[0] = '9';
               }
            }
         }
      }

   }

   /**
    * Takes one from timeLeft and from the three time digits, borrowing from left to right: 100
    * becomes 099.
    */
   public static final void decrementTimer() {
      --timeLeft;
      if (--timeDigits[2] < '0') {
         timeDigits[2] = '9';
         if (--timeDigits[1] < '0') {
            timeDigits[1] = '9';
            if (--timeDigits[0] < '0') {
               timeDigits[0] = '0';
            }
         }
      }

   }

   /**
    * Clears the sign bit before the modulo, so the result is 0..bound-1; bound must be positive.
    */
   public static final int randomInt(int bound) {
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   /**
    * Takes the first inactive of the 25 slots; when all are active, slot 24 is overwritten.
    * direction is 0 left, 1 right, 2 up or 3 along fallDirection, and hits holds the carried cell
    * kind.
    */
   private static void spawnRock(int x, int y, int direction, int kind) {
      int slot;
      for(slot = 0; rocks[slot].active && slot < 24; ++slot) {
      }

      rocks[slot].active = true;
      rocks[slot].startX = x;
      rocks[slot].startY = y;
      rocks[slot].direction = direction;
      rocks[slot].hits = kind;
   }

   /**
    * Emits 7..11 particles, each with the given direction plus a random 0..15.
    */
   private static void spawnParticleBurst(int x, int y, int direction) {
      int count = randomInt(5) + 7;

      for(int i = 0; i < count; ++i) {
         spawnParticle(x, y, direction + randomInt(16));
      }

   }

   /**
    * Takes the first of the 44 slots with active clear; when all are taken, slot 43 is reused.
    */
   private static void spawnParticle(int x, int y, int direction) {
      int slot;
      for(slot = 0; particles[slot].active && slot < 43; ++slot) {
      }

      particles[slot].active = true;
      particles[slot].posX = x;
      particles[slot].posY = y;
      // Size and speed are 1 or 2, and life is 6..19.
      particles[slot].size = randomInt(2) + 1;
      particles[slot].speed = randomInt(2) + 1;
      particles[slot].direction = direction;
      particles[slot].life = randomInt(14) + 6;
   }

   /**
    * Claims the first free monster slot, reusing slot 9 when all are taken. hits starts at a
    * random 0..7 so monsters start at different points of their animation, and score keeps the
    * type 0..2 that drawGame passes to explosionSheet.
    */
   private static void spawnMonster(int x, int y, int direction, int kind) {
      int slot;
      for(slot = 0; monsters[slot].active && slot < 9; ++slot) {
      }

      monsters[slot].active = true;
      monsters[slot].startX = x;
      monsters[slot].startY = y;
      monsters[slot].direction = direction;
      monsters[slot].hits = randomInt(8);
      monsters[slot].score = kind;
      monsters[slot].paused = false;
   }

   /**
    * Counts cells of kinds 2..10 inside the map, every gem animation frame included. Callers then
    * set solidLimit to 71 if none remain.
    */
   private static void countGems() {
      gemsLeft = 0;

      for(int col = 0; col < mapWidth; ++col) {
         for(int row = 0; row < mapHeight; ++row) {
            if (cellKinds[col][row] >= 2 && cellKinds[col][row] <= 10) {
               ++gemsLeft;
            }
         }
      }

   }

   /**
    * Cycles 0..3; drawMainScreen maps 3 back to frame 1 for the menu marker.
    */
   public static final void advanceAnimFrame() {
      ++animFrame;
      if (animFrame > 3) {
         animFrame = 0;
      }

   }

   /**
    * Input for the character-selection screen that drawMenu draws. Up and down scroll the
    * description, left and right switch character, and fire confirms and saves: fire 1 or 2 sets
    * state -25, and fire 3 sets state -26.
    */
   public static final void handleMenuInput() {
      // The latch clears only when all seven keys are up.
      if (!keyLeft && !keyRight && !keyUp && !keyDown && !keyFire1 && !keyFire2 && !keyFire3) {
         inputConsumed = false;
      }

      if (!inputConsumed && keyUp && menuItems[5] > 0) {
         --menuItems[5];
         inputConsumed = true;
      }

      // Scrolling stops when the last line is showing: layout[5] never exceeds the line count
      // minus the visible lines.
      if (!inputConsumed && keyDown && menuItems[5] < menuItems[0] - menuItems[1]) {
         ++menuItems[5];
         inputConsumed = true;
      }

      // Left and right cycle saveData[3] between 0 and 1 and rewrap that character's text from
      // texts[34].
      if (!inputConsumed && keyLeft) {
         --saveData[3];
         if (saveData[3] == -1) {
            saveData[3] = 1;
         }

         // wrapText returns the scroll position at 0, so the new text starts at its top.
         menuItems = wrapText(texts[34 + saveData[3]], 160, 60);
         inputConsumed = true;
      }

      if (!inputConsumed && keyRight) {
         ++saveData[3];
         if (saveData[3] == 2) {
            saveData[3] = 0;
         }

         menuItems = wrapText(texts[34 + saveData[3]], 160, 60);
         inputConsumed = true;
      }

      if (!inputConsumed && (keyFire1 || keyFire2)) {
         inputConsumed = true;
         saveScores();
         state = -25;
      } else if (!inputConsumed && keyFire3) {
         state = -26;
         saveScores();
         inputConsumed = true;
      }

   }

   /**
    * Edits the three-letter name while pendingHighScore is set. Fire inserts the score into the
    * table, shifts the lower entries down with their names, saves, and clears both Miner.score and
    * the flag. Left and right move the cursor within 0..2.
    */
   private static void handleNameInput() {
      if (!keyLeft && !keyRight && !keyUp && !keyDown && !keyFire2 && !keyFire3 && !keyFire1) {
         inputConsumed = false;
      }

      if (!inputConsumed && (keyFire2 || keyFire3 || keyFire1)) {
         pendingHighScore = false;
         int rank = 0;

         // rank ends at the best place the score reaches. With scores 100, 10, 1 and a score of
         // 50, indexes 2 and 1 match and 0 does not, so rank is 1. Name entry starts only when the
         // score reaches highScores[2], so index 2 always matches.
         for(int i = 2; i > -1; --i) {
            if (Miner.score >= highScores[i]) {
               rank = i;
            }
         }

         // Entries below rank move down one place and the old third is dropped. The name bytes
         // move with them because each entry sits 5 bytes after the one above.
         for(int i = 2; i > rank; --i) {
            highScores[i] = highScores[i - 1];
            saveData[6 + i * 5] = saveData[i * 5 + 1];
            saveData[7 + i * 5] = saveData[i * 5 + 2];
            saveData[8 + i * 5] = saveData[i * 5 + 3];
         }

         saveData[6 + rank * 5] = Tables.charCodes[nameLetters[0]];
         saveData[7 + rank * 5] = Tables.charCodes[nameLetters[1]];
         saveData[8 + rank * 5] = Tables.charCodes[nameLetters[2]];
         highScores[rank] = Miner.score;
         Miner.score = 0;
         saveScores();
         nameCursor = 0;
         inputConsumed = true;
      }

      if (!inputConsumed && keyLeft) {
         if (nameCursor > 0) {
            --nameCursor;
         }

         inputConsumed = true;
      }

      if (!inputConsumed && keyRight) {
         if (nameCursor < 2) {
            ++nameCursor;
         }

         inputConsumed = true;
      }

      // Up steps the letter forward and down steps it back, wrapping over the 27 values 0..26.
      if (!inputConsumed && keyUp) {
         ++nameLetters[nameCursor];
         if (nameLetters[nameCursor] >= 27) {
            nameLetters[nameCursor] = 0;
         }

         inputConsumed = true;
      }

      if (!inputConsumed && keyDown) {
         --nameLetters[nameCursor];
         if (nameLetters[nameCursor] < 0) {
            nameLetters[nameCursor] = 26;
         }

         inputConsumed = true;
      }

   }

   /**
    * Main menu logic. In mode 0 the title picture slides up while keys are pressed or fewer than
    * 200 idle ticks have passed, and slides back down after that; once it is fully up, the entries
    * respond. In modes 1..3, up and down scroll and fire returns to mode 0.
    */
   public static final void updateMenu() {
      if (!keyUp && !keyDown && !keyFire1 && !keyFire2 && !keyFire3) {
         inputConsumed = false;
      }

      // menuScroll moves 5 px per call, so 13 calls take it from 0 to -65.
      if (screenMode == 0) {
         if (menuScroll > -65) {
            if (!inputConsumed && (keyFire1 || keyFire2 || keyFire3 || keyLeft || keyRight || keyUp || keyDown)) {
               tick = 0;
            }

            if (tick < 200 && menuScroll > -65) {
               menuScroll -= 5;
            } else if (tick >= 200 && menuScroll < 0) {
               menuScroll += 5;
            }
         } else {
            if (!inputConsumed && keyUp && menuIndex > 0) {
               --menuIndex;
               // Entry 0 is skipped while saveData[0] is 1, matching drawMainScreen, which leaves
               // it out.
               if (saveData[0] == 1 && menuIndex == 0) {
                  menuIndex = 1;
               }

               inputConsumed = true;
               tick = 0;
            }

            if (!inputConsumed && keyDown && menuIndex < 6) {
               ++menuIndex;
               inputConsumed = true;
               tick = 0;
            }

            // Entries 0 and 1 both clear the score and hand over, with state -5 and -30
            // respectively.
            if (!inputConsumed && menuIndex == 0 && (keyFire1 || keyFire2 || keyFire3)) {
               Miner.score = 0;
               Miner.levelScore = 0;
               state = -5;
               inputConsumed = true;
            } else if (!inputConsumed && menuIndex == 1 && (keyFire1 || keyFire2 || keyFire3)) {
               inputConsumed = true;
               Miner.score = 0;
               Miner.levelScore = 0;
               state = -30;
            } else if (!inputConsumed && menuIndex == 2 && (keyFire1 || keyFire2 || keyFire3)) {
               inputConsumed = true;
               // Entry 2 toggles sound: turning it on starts sounds[4], turning it off stops
               // playback, and the choice is saved at once.
               if (saveData[2] == 0) {
                  saveData[2] = 1;
                  soundManager.play(saveData[2], sounds[4], false, true);
               } else {
                  SoundManager.stopCurrent();
                  saveData[2] = 0;
               }

               saveScores();
            } else if (!inputConsumed && menuIndex == 3 && (keyFire1 || keyFire2 || keyFire3)) {
               inputConsumed = true;
               // Entries 3 and 4 wrap text 28 or 29 for a view 160 px wide and 148 px high, and
               // load /help.png. redrawText makes drawMainScreen paint the page once.
               menuItems = wrapText(texts[28], 160, 148);
               backgroundImage = null;
               System.gc();
               backgroundImage = MinerMIDlet.createImage("/help.png");
               redrawText = true;
               screenMode = 1;
            } else if (!inputConsumed && menuIndex == 4 && (keyFire1 || keyFire2 || keyFire3)) {
               inputConsumed = true;
               menuItems = wrapText(texts[29], 160, 148);
               backgroundImage = null;
               System.gc();
               backgroundImage = MinerMIDlet.createImage("/help.png");
               redrawText = true;
               screenMode = 2;
            } else if (!inputConsumed && menuIndex == 5 && (keyFire1 || keyFire2 || keyFire3)) {
               inputConsumed = true;
               backgroundImage = null;
               System.gc();
               backgroundImage = MinerMIDlet.createImage("/help.png");
               redrawText = true;
               screenMode = 3;
            } else if (!inputConsumed && menuIndex == 6 && (keyFire1 || keyFire2 || keyFire3)) {
               state = 99;
            }

            // After more than 200 idle ticks the title starts sliding back, which takes the menu
            // out of this branch.
            if (tick > 200) {
               menuScroll += 5;
            }
         }
      } else {
         // In sub screens, up and down scroll the text by one line and request a redraw.
         if (!inputConsumed && keyUp && menuItems[5] > 0) {
            --menuItems[5];
            inputConsumed = true;
            redrawText = true;
         }

         if (!inputConsumed && keyDown && menuItems[5] < menuItems[0] - menuItems[1]) {
            ++menuItems[5];
            inputConsumed = true;
            redrawText = true;
         }

         if (!inputConsumed && (keyFire1 || keyFire2 || keyFire3)) {
            inputConsumed = true;
            backgroundImage = null;
            System.gc();
            // Leaving a page reloads /sp.png and paints it into levelGraphics, the canvas that
            // drawMainScreen blits.
            backgroundImage = MinerMIDlet.createImage("/sp.png");
            levelGraphics.drawImage(backgroundImage, 0, 0, 0);
            screenMode = 0;
            tick = 0;
         }
      }

   }

   /**
    * Waits on end screens. In state -18, a fire key or 80 ticks moves to -17; in -78, a fire key
    * or 4000 ticks moves to -2; in any other state, a fire key moves to 13.
    */
   public static final void updateGameOver() {
      if (state != -18 && state != -78 && (keyFire1 || keyFire2 || keyFire3)) {
         state = 13;
      }

      if (state == -18 && (keyFire1 || keyFire2 || keyFire3 || tick > 80)) {
         state = -17;
      }

      if (state == -78 && (keyFire1 || keyFire2 || keyFire3 || tick > 4000)) {
         state = -2;
      }

   }

   public static final void checkFirePress() {
      if (keyFire1 || keyFire2 || keyFire3) {
         state = -57;
      }

   }

   /**
    * Repaints one cell into levelImage. First comes its floor: tall for 0..3, raised 4 px lower
    * for 4..7, and nothing for 8 and up. Then comes its object for kinds above 1, and finally tile
    * 3 drawn tall over kind 1.
    */
   private static void drawCell(int col, int row) {
      if (floorTiles[col][row] < 4) {
         tileSheet.drawTall(levelGraphics, col * 12, row * 12, floorTiles[col][row]);
      } else if (floorTiles[col][row] < 8) {
         tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
      }

      if (cellKinds[col][row] > 1) {
         drawObject(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
      }

      if (cellKinds[col][row] == 1) {
         tileSheet.drawTall(levelGraphics, col * 12, row * 12, 3);
      }

   }

   /**
    * Lighter repaint used for the cell below a changed one: only floors 0..3 through drawAt and
    * the kind-1 cover, with no objects.
    */
   private static void drawCellBackground(int col, int row) {
      if (floorTiles[col][row] < 4) {
         tileSheet.drawAt(levelGraphics, col * 12, row * 12, floorTiles[col][row]);
      }

      if (cellKinds[col][row] == 1) {
         tileSheet.drawAt(levelGraphics, col * 12, row * 12, 3);
      }

   }

   /**
    * One game tick. Kinds 2..10 are counted gems and 67..71 the exit. Stepping into 72..83 kills,
    * 74..78 also explode when they fall, 79..83 are the explosion countdown, 84..95 pads, and
    * pickupFirst[k]..pickupLast[k] the seven pickups.
    */
   public static final void updateGame() {
      // Pause toggles once per press: pauseToggled holds until the key is released, and presses
      // during the first 40 ticks are ignored.
      if (!keyPause) {
         pauseToggled = false;
      }

      if (!pauseToggled && keyPause && tick > 40) {
         paused = !paused;
         pauseToggled = true;
      }

      // Fire 3 sets state -3 at any time, the same code set when the last life is gone.
      if (keyFire3) {
         state = -3;
      }

      // During name entry the keys go to handleNameInput, and the play block below is skipped.
      if (pendingHighScore) {
         handleNameInput();
      }

      // Play runs only when the game is unpaused, no name is being entered, tick is past 40 and no
      // flash is running.
      if (!paused && !pendingHighScore && tick > 40 && flashTimer == 0) {
         // Continuing after a death waits for the death animation to settle. A fall through floor
         // 7 starts frameIndex at -6; it climbs to -1, which is pinned at -2. Other deaths start
         // at 0 and stop at 5.
         if (!Miner.alive && (keyFire1 || keyFire2 || keyFire3) && (Miner.frameIndex == -2 || Miner.frameIndex == 5)) {
            if (Miner.lives < 1) {
               state = -3;
            } else {
               state = 7;
            }
         }

         // A half-cell offset of 6 re-arms the once-per-cell handling below.
         if (Miner.remX == 6 || Miner.remY == 6) {
            Miner.cellHandled = false;
         }

         // padUsed clears once the miner stands aligned on a cell that is not a pad, so the next
         // pad can fire.
         if (cellKinds[Miner.nearestCol][Miner.nearestRow] < 84 && Miner.remX == 0 && Miner.remY == 0) {
            Miner.padUsed = false;
         }

         // Runs once per cell entered; cellHandled blocks repeats until the next half cell. Floor 7
         // kills unless a gem lies on it. Floors 5 and 6 step up by one, so a cell can be walked
         // onto twice before it kills.
         if (!Miner.cellHandled && Miner.remX == 0 && Miner.remY == 0) {
            if (floorTiles[Miner.nearestCol][Miner.nearestRow] == 7 && (cellKinds[Miner.nearestCol][Miner.nearestRow] < 2 || cellKinds[Miner.nearestCol][Miner.nearestRow] > 10)) {
               shakeTimer = 6;
               Miner.alive = false;
               Miner.frameIndex = -6;
               soundManager.play(saveData[2], sounds[3], false, false);
            } else if (floorTiles[Miner.nearestCol][Miner.nearestRow] == 5 || floorTiles[Miner.nearestCol][Miner.nearestRow] == 6) {
               ++floorTiles[Miner.nearestCol][Miner.nearestRow];
               if (floorTiles[Miner.nearestCol][Miner.nearestRow + 1] >= 3 && cellKinds[Miner.nearestCol][Miner.nearestRow + 1] != 1) {
                  tileSheet.drawRaised(levelGraphics, Miner.nearestCol * 12, Miner.nearestRow * 12 + 4, floorTiles[Miner.nearestCol][Miner.nearestRow]);
               } else {
                  tileSheet.drawHalfRaised(levelGraphics, Miner.nearestCol * 12, Miner.nearestRow * 12 + 4, floorTiles[Miner.nearestCol][Miner.nearestRow]);
               }
            }

            Miner.cellHandled = true;
         }

         // Effects of the kind under the miner, for kinds 1..66 and pads from 84. Exits and kinds
         // 67..83 are handled further down.
         if (Miner.alive && cellKinds[Miner.nearestCol][Miner.nearestRow] > 0 && (cellKinds[Miner.nearestCol][Miner.nearestRow] < 67 || cellKinds[Miner.nearestCol][Miner.nearestRow] >= 84)) {
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= 2 && cellKinds[Miner.nearestCol][Miner.nearestRow] <= 10) {
               incrementScore();
               hudRedraw = 3;
               --gemsLeft;
               Miner.cellHandled = true;
               // gemsLeft stops at 0. Reaching 0 opens the exit by raising solidLimit and starts a
               // 30-frame hint that drawGame counts down.
               if (gemsLeft < 0) {
                  gemsLeft = 0;
               }

               if (gemsLeft == 0) {
                  solidLimit = 71;
                  if (hintTimer == 0) {
                     hintTimer = 30;
                  }
               }

               soundManager.play(saveData[2], sounds[0], false, false);
            }

            // Pickup 0 reverses gravity and drops every reservation on the map.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[0] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[0]) {
               fallDirection = -1;
               Miner.cellHandled = true;

               for(int col = 0; col < mapWidth; ++col) {
                  for(int row = 0; row < mapHeight; ++row) {
                     occupied[col][row] = false;
                  }
               }
            }

            // Pickup 1 turns every explosive on the map (74..78) into plain kind 72 or 73.
            // drawGame draws explosives live and levelImage leaves them out, so each converted
            // cell is now painted into levelImage.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[1] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[1]) {
               for(int col = 0; col < mapWidth; ++col) {
                  for(int row = 0; row < mapHeight; ++row) {
                     if (cellKinds[col][row] >= 74 && cellKinds[col][row] <= 78) {
                        cellKinds[col][row] = (byte)(72 + randomInt(2));
                        if (floorTiles[col][row + 1] >= 3 && cellKinds[col][row + 1] != 1) {
                           tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        } else {
                           tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        }

                        drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
                     }
                  }
               }

               soundManager.play(saveData[2], sounds[1], false, false);
            }

            // Pickup 2 raises the speed to 3 and snaps the position down to a multiple of 3, so
            // 3-px steps land on the 12-px grid: posX 25 becomes 24.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[2] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[2]) {
               Miner.speed = 3;
               if (Miner.posX % 3 != 0) {
                  Miner.posX -= Miner.posX % 3;
               }

               if (Miner.posY % 3 != 0) {
                  Miner.posY -= Miner.posY % 3;
               }

               soundManager.play(saveData[2], sounds[1], false, false);
            }

            // Pickup 3 removes every monster and leaves kind 8, a gem frame, in each monster's
            // nearest cell. The gems are then recounted, and the exit stays shut until those are
            // collected.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[3] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[3]) {
               for(int i = 0; i < 10; ++i) {
                  if (monsters[i].active) {
                     monsters[i].active = false;
                     cellKinds[(monsters[i].startX + 6) / 12][(monsters[i].startY + 6) / 12] = 8;
                     drawObjectShaded(levelGraphics, (monsters[i].startX + 6) / 12 * 12, (monsters[i].startY + 6) / 12 * 12, 8);
                  }
               }

               solidLimit = 67;
               countGems();
               if (gemsLeft == 0) {
                  solidLimit = 71;
               }

               soundManager.play(saveData[2], sounds[1], false, false);
            }

            // Pickup 4 turns the level a quarter turn: transposing and then flipping the rows
            // moves the top-right corner to the top-left. The pickup cell is emptied first so it
            // does not travel with the grid, and Miner.computeTiles runs after the miner's
            // position has changed.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[4] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[4]) {
               cellKinds[Miner.nearestCol][Miner.nearestRow] = 0;
               transposeLevel();
               flipLevelVertical();
               Miner.computeTiles();
               soundManager.play(saveData[2], sounds[1], false, false);
            }

            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[5] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[5]) {
               // Pickup 5 hides the map for 100 ticks.
               darkTimer = 100;
            }

            // Pickup 6 sets every crumbling floor (6 or 7) back to 5.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= Tables.pickupFirst[6] && cellKinds[Miner.nearestCol][Miner.nearestRow] <= Tables.pickupLast[6]) {
               for(int col = 0; col < mapWidth; ++col) {
                  for(int row = 0; row < mapHeight; ++row) {
                     if (floorTiles[col][row] == 6 || floorTiles[col][row] == 7) {
                        floorTiles[col][row] = 5;
                        if (floorTiles[col][row + 1] >= 3 && cellKinds[col][row + 1] != 1) {
                           tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        } else {
                           tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        }
                     }
                  }
               }

               soundManager.play(saveData[2], sounds[1], false, false);
            }

            // Stepping onto a pad moves the miner to another cell of kind 84 or more. Rows are
            // scanned from the bottom and no loop breaks, so the last match wins. That is the
            // topmost matching row, leftmost for saveData[3] 0 and rightmost otherwise, matching
            // the mirrored level. Movement flags and keys are cleared, and padUsed is set so the
            // destination pad does not fire.
            if (!Miner.padUsed && cellKinds[Miner.nearestCol][Miner.nearestRow] >= 84 && cellKinds[Miner.nearestCol][Miner.nearestRow] <= 95) {
               spawnParticleBurst(Miner.posX + 6, Miner.posY + 6, 16);
               if (saveData[3] == 0) {
                  for(int row = mapHeight - 1; row >= 0; --row) {
                     for(int col = mapWidth - 1; col >= 0; --col) {
                        if ((col != Miner.nearestCol || row != Miner.nearestRow) && cellKinds[col][row] >= 84) {
                           Miner.posX = col * 12;
                           Miner.posY = row * 12;
                           Miner.movingLeft = false;
                           Miner.movingRight = false;
                           Miner.movingUp = false;
                           Miner.movingDown = false;
                           keyLeft = false;
                           keyRight = false;
                           keyUp = false;
                           keyDown = false;
                        }
                     }
                  }
               } else {
                  for(int row = mapHeight - 1; row >= 0; --row) {
                     for(int col = 0; col < mapWidth; ++col) {
                        if ((col != Miner.nearestCol || row != Miner.nearestRow) && cellKinds[col][row] >= 84) {
                           Miner.posX = col * 12;
                           Miner.posY = row * 12;
                           Miner.movingLeft = false;
                           Miner.movingRight = false;
                           Miner.movingUp = false;
                           Miner.movingDown = false;
                           keyLeft = false;
                           keyRight = false;
                           keyUp = false;
                           keyDown = false;
                        }
                     }
                  }
               }

               spawnParticleBurst(Miner.posX + 6, Miner.posY + 6, 16);
               Miner.padUsed = true;
               soundManager.play(saveData[2], sounds[1], false, false);
            }

            // A collected kind is erased: its floor is painted raised, the cell above is repainted
            // in full and the one below as background, and the kind becomes 0. Pads keep their
            // kind.
            if (cellKinds[Miner.nearestCol][Miner.nearestRow] < 67) {
               tileSheet.drawRaised(levelGraphics, Miner.nearestCol * 12, Miner.nearestRow * 12 + 4, floorTiles[Miner.nearestCol][Miner.nearestRow]);
               drawCell(Miner.nearestCol, Miner.nearestRow - 1);
               drawCellBackground(Miner.nearestCol, Miner.nearestRow + 1);
               cellKinds[Miner.nearestCol][Miner.nearestRow] = 0;
            }
         }

         // Exits count only in state 4. On level 25 the level count is banked, and name entry
         // starts if the total reaches the third score; otherwise the state becomes 9. On other
         // levels sounds[7] plays and the state becomes 5 with tick 200, the value fadeIn measures
         // its wait from.
         if (cellKinds[Miner.nearestCol][Miner.nearestRow] >= 67 && cellKinds[Miner.nearestCol][Miner.nearestRow] <= 71 && state == 4) {
            if (level == 25) {
               Miner.score += Miner.levelScore;
               Miner.levelScore = 0;
               if (!pendingHighScore) {
                  if (Miner.score + Miner.levelScore >= highScores[2]) {
                     pendingHighScore = true;
                  } else {
                     state = 9;
                  }
               }
            } else {
               soundManager.play(saveData[2], sounds[7], true, false);
               tick = 200;
               state = 5;
            }
         }

         // Kinds 72..83 kill on contact.
         if (Miner.alive && cellKinds[Miner.nearestCol][Miner.nearestRow] >= 72 && cellKinds[Miner.nearestCol][Miner.nearestRow] <= 83) {
            shakeTimer = 6;
            Miner.alive = false;
            Miner.frameIndex = 0;
            soundManager.play(saveData[2], sounds[3], false, false);
         }

         // Running out of time kills in the same way.
         if (Miner.alive && timeLeft == 0) {
            shakeTimer = 6;
            Miner.alive = false;
            Miner.frameIndex = 0;
            soundManager.play(saveData[2], sounds[3], false, false);
         }

         // Every 64 ticks the gems are recounted, and the exit stays open only while none are
         // left.
         if ((tick & 63) == 0) {
            solidLimit = 67;
            countGems();
            if (gemsLeft == 0) {
               solidLimit = 71;
            }
         }

         // Each direction flag drops once the miner is aligned on that axis, so a move always ends
         // on a cell.
         if (Miner.remX == 0 && Miner.movingLeft) {
            Miner.movingLeft = false;
         }

         if (Miner.remX == 0 && Miner.movingRight) {
            Miner.movingRight = false;
         }

         if (Miner.remY == 0 && Miner.movingUp) {
            Miner.movingUp = false;
         }

         if (Miner.remY == 0 && Miner.movingDown) {
            Miner.movingDown = false;
         }

         // A direction flag can only start while the other axis is idle, and it holds until the
         // miner is back on the grid (rem 0).
         if (keyLeft && !Miner.movingUp && !Miner.movingDown) {
            Miner.movingLeft = true;
         }

         if (keyRight && !Miner.movingUp && !Miner.movingDown) {
            Miner.movingRight = true;
         }

         if (keyUp && !Miner.movingLeft && !Miner.movingRight) {
            Miner.movingUp = true;
         }

         if (keyDown && !Miner.movingLeft && !Miner.movingRight) {
            Miner.movingDown = true;
         }

         if (Miner.alive) {
            if (Miner.movingLeft) {
               // Moving left checks the cell the left edge is entering, in both rows the miner may
               // span: posX 24 checks column 1, and posX 30 checks column 2. Passing needs a floor
               // of at least minFloorHeight, no reservation, and either both kinds walkable or
               // both pads.
               int col = (Miner.posX + 12 - 1) / 12 - 1;
               int row = (Miner.posY + 12 - 1) / 12;
               if (floorTiles[col][Miner.baseRow] >= minFloorHeight && floorTiles[col][row] >= minFloorHeight && !occupied[col][Miner.baseRow] && !occupied[col][row] && (cellKinds[col][Miner.baseRow] < solidLimit && cellKinds[col][row] < solidLimit || cellKinds[col][Miner.baseRow] >= 84 && cellKinds[col][row] >= 84)) {
                  Miner.move(0);
               } else {
                  Miner.movingLeft = false;
                  // When blocked between cells, the miner reverses to get back onto the grid.
                  if (Miner.remX != 0) {
                     Miner.movingRight = true;
                  }
               }
            } else if (Miner.movingRight) {
               // Moving right checks column baseCol + 1 in both rows, under the same rules as
               // moving left.
               int row = (Miner.posY + 12 - 1) / 12;
               if (floorTiles[Miner.baseCol + 1][Miner.baseRow] >= minFloorHeight && floorTiles[Miner.baseCol + 1][row] >= minFloorHeight && !occupied[Miner.baseCol + 1][Miner.baseRow] && !occupied[Miner.baseCol + 1][row] && (cellKinds[Miner.baseCol + 1][Miner.baseRow] < solidLimit && cellKinds[Miner.baseCol + 1][row] < solidLimit || cellKinds[Miner.baseCol + 1][Miner.baseRow] >= 84 && cellKinds[Miner.baseCol + 1][row] >= 84)) {
                  Miner.move(1);
               } else {
                  Miner.movingRight = false;
                  if (Miner.remX != 0) {
                     Miner.movingLeft = true;
                  }
               }
            } else if (Miner.movingUp) {
               // Moving up or down checks the two columns the miner may span against the floor and
               // kind rules.
               int col = (Miner.posX + 12 - 1) / 12;
               int row = (Miner.posY + 12 - 1) / 12 - 1;
               if (floorTiles[Miner.baseCol][row] >= minFloorHeight && floorTiles[col][row] >= minFloorHeight && (cellKinds[Miner.baseCol][row] < solidLimit && cellKinds[col][row] < solidLimit || cellKinds[Miner.baseCol][row] >= 84 && cellKinds[col][row] >= 84)) {
                  Miner.move(2);
               } else {
                  Miner.movingUp = false;
               }
            } else if (Miner.movingDown) {
               int col = (Miner.posX + 12 - 1) / 12;
               if (floorTiles[Miner.baseCol][Miner.baseRow + 1] >= minFloorHeight && floorTiles[col][Miner.baseRow + 1] >= minFloorHeight && (cellKinds[Miner.baseCol][Miner.baseRow + 1] < solidLimit && cellKinds[col][Miner.baseRow + 1] < solidLimit || cellKinds[Miner.baseCol][Miner.baseRow + 1] >= 84 && cellKinds[col][Miner.baseRow + 1] >= 84)) {
                  Miner.move(3);
               } else {
                  Miner.movingDown = false;
               }
            } else {
               Miner.frameIndex = 0;
            }
         } else {
            // While dead, the death animation advances one frame per tick.
            ++Miner.frameIndex;
            if (Miner.frameIndex > 5) {
               Miner.frameIndex = 5;
            }

            if (Miner.frameIndex == -1) {
               Miner.frameIndex = -2;
            }
         }

         // When the last life is lost, the level count is banked into Miner.score, and name entry
         // starts if it reaches the third score.
         if (!Miner.alive && Miner.lives < 1) {
            Miner.score += Miner.levelScore;
            Miner.levelScore = 0;
            if (Miner.score >= highScores[2]) {
               pendingHighScore = true;
            }
         }

         // The camera follows by up to 8 px per tick, because each step tests a threshold 6 px
         // wider than the one before. With the miner 150 px from the view's left edge, steps 0..4
         // pass (thresholds 122..146) and the view moves 5 px. The same applies leftward below 42
         // px, within 0..mapWidth*12-176.
         if (mapWidth > 15) {
            int limit = mapWidth * 12 - 176;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posX - viewX > 122 + step * 6 && viewX < limit) {
                  ++viewX;
               }

               if (Miner.posX - viewX < 42 - step * 6 && viewX > 0) {
                  --viewX;
               }
            }
         }

         // Vertical follow uses 148 and 36 px, stays at 2 or above, and stops at mapHeight*12-196.
         if (mapHeight > 17) {
            int limit = mapHeight * 12 - 208 + 12;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posY - viewY > 148 + step * 6 && viewY < limit) {
                  ++viewY;
               }

               if (Miner.posY - viewY < 36 - step * 6 && viewY > 2) {
                  --viewY;
               }
            }
         }

         // Falling pass over every cell. Kinds 72..78, gems 2..7 and pickups start to fall when
         // the next cell along fallDirection is free; the miner's own cell is skipped. A falling
         // object leaves its cell empty, reserves its target, and is handed to a rocks slot.
         for(int col = 0; col < mapWidth; ++col) {
            for(int row = 0; row < mapHeight; ++row) {
               if ((cellKinds[col][row] >= 72 && cellKinds[col][row] <= 78 || cellKinds[col][row] >= 2 && cellKinds[col][row] <= 7 || cellKinds[col][row] >= Tables.pickupFirst[0] && cellKinds[col][row] <= Tables.pickupLast[6]) && (col != Miner.nearestCol || row != Miner.nearestRow)) {
                  // A cell counts as blocked when it holds a kind 1..95, has a floor of 3 or less,
                  // is reserved, or holds the miner.
                  if (cellKinds[col][row + fallDirection] != 0 && cellKinds[col][row + fallDirection] <= 95 || floorTiles[col][row + fallDirection] <= 3 || occupied[col][row + fallDirection] || col == Miner.nearestCol && row + fallDirection == Miner.nearestRow) {
                     // This branch is taken when the object cannot roll left: the side or diagonal
                     // cell is blocked, the support below is a plain floor or kind, or the miner
                     // is in the way. The exception is a kind 72 or higher object being pushed
                     // left with keyLeft by the miner just to its right on the same row.
                     if (cellKinds[col - 1][row] != 0 && cellKinds[col - 1][row] <= 95 || floorTiles[col - 1][row] <= 3 || occupied[col - 1][row] || (cellKinds[col - 1][row + fallDirection] != 0 && cellKinds[col - 1][row + fallDirection] <= 95 || floorTiles[col - 1][row + fallDirection] <= 3 || occupied[col - 1][row + fallDirection] || cellKinds[col][row + fallDirection] < 72 && (cellKinds[col][row + fallDirection] < 2 || cellKinds[col][row + fallDirection] > Tables.pickupLast[6]) && floorTiles[col][row + fallDirection] >= 3 || col - 1 == Miner.nearestCol && row + fallDirection == Miner.nearestRow || col - 1 == Miner.nearestCol && row == Miner.nearestRow) && (cellKinds[col][row] < 72 || Miner.posY / 12 != row || (Miner.posX - 1) / 12 != col || !keyLeft)) {
                        // Rolls right under the same rules, or when the miner pushes a kind 72 or
                        // higher object right with keyRight from just to its left.
                        if ((cellKinds[col + 1][row] == 0 || cellKinds[col + 1][row] > 95) && floorTiles[col + 1][row] > 3 && !occupied[col + 1][row] && ((cellKinds[col + 1][row + fallDirection] == 0 || cellKinds[col + 1][row + fallDirection] > 95) && floorTiles[col + 1][row + fallDirection] > 3 && !occupied[col + 1][row + fallDirection] && (cellKinds[col][row + fallDirection] >= 72 || cellKinds[col][row + fallDirection] >= 2 && cellKinds[col][row + fallDirection] <= Tables.pickupLast[6] || floorTiles[col][row + fallDirection] < 3) && (col + 1 != Miner.nearestCol || row + fallDirection != Miner.nearestRow) && (col + 1 != Miner.nearestCol || row != Miner.nearestRow) || cellKinds[col][row] >= 72 && Miner.posY / 12 == row && (Miner.posX + 12) / 12 == col && keyRight)) {
                           if (floorTiles[col][row + 1] >= 3 && cellKinds[col][row + 1] != 1) {
                              tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                           } else {
                              tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                           }

                           spawnRock(col * 12, row * 12, 1, cellKinds[col][row]);
                           cellKinds[col][row] = 0;
                           occupied[col + 1][row] = true;
                        }
                     } else {
                        if (floorTiles[col][row + 1] >= 3 && cellKinds[col][row + 1] != 1) {
                           tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        } else {
                           tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                        }

                        spawnRock(col * 12, row * 12, 0, cellKinds[col][row]);
                        cellKinds[col][row] = 0;
                        occupied[col - 1][row] = true;
                     }
                  } else {
                     if (floorTiles[col][row + 1] >= 3 && cellKinds[col][row + 1] != 1) {
                        tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                     } else {
                        tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                     }

                     // With the cell below free, the object becomes a rock moving along
                     // fallDirection (direction 3).
                     spawnRock(col * 12, row * 12, 3, cellKinds[col][row]);
                     cellKinds[col][row] = 0;
                     occupied[col][row + fallDirection] = true;
                  }
               }

               // Explosion frames 79..83 advance once per tick and clear to 0 after 83, five ticks
               // in all. When one ends, the cell and its neighbours are repainted.
               if (cellKinds[col][row] >= 79 && cellKinds[col][row] <= 83) {
                  ++cellKinds[col][row];
                  if (cellKinds[col][row] > 83) {
                     cellKinds[col][row] = 0;
                     tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                     drawCell(col, row - 1);
                     drawCellBackground(col, row + 1);
                  }
               }

               // Gem frames 8..10 run on to kind 2, the resting gem.
               if (cellKinds[col][row] >= 8 && cellKinds[col][row] <= 10) {
                  ++cellKinds[col][row];
                  if (cellKinds[col][row] > 10) {
                     cellKinds[col][row] = 2;
                  }

                  if (cellKinds[col][row] == 2) {
                     drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
                  } else {
                     drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
                  }
               }
            }
         }

         if (darkTimer > 0 && level < 25) {
            --darkTimer;
         }

         if (shakeTimer > 0) {
            --shakeTimer;
         }
      }

      // The flash keeps counting down while play is held, because this runs outside the play
      // block.
      if (flashTimer > 0) {
         --flashTimer;
         // At 3 the fresh level image is painted from the turned grids, while drawGame's fill is
         // still bright (191).
         if (flashTimer == 3) {
            for(int col = 0; col < mapWidth; ++col) {
               for(int row = 0; row < mapHeight; ++row) {
                  if (floorTiles[col][row] < 4) {
                     tileSheet.drawTall(levelGraphics, col * 12, row * 12, floorTiles[col][row]);
                  } else if (floorTiles[col][row] < 8) {
                     tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                  }

                  if (cellKinds[col][row] > 1) {
                     drawObject(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
                  }

                  if (cellKinds[col][row] == 1) {
                     tileSheet.drawTall(levelGraphics, col * 12, row * 12, 3);
                  }
               }
            }
         }
      }

   }

   /**
    * Spreads a detonation. Each of the four neighbours that has a floor above 3 and is not an exit
    * becomes explosion frame 79 and gets a particle burst; this includes the miner's cell, which
    * then kills. Neighbours that were explosives (74..78) spread in turn. The recursion ends
    * because a cell already at 79 is no longer 74..78, and callers set the centre to 79 first.
    */
   private static void explodeNeighbors(int col, int row) {
      shakeTimer = 6;
      if (floorTiles[col - 1][row] > 3 && (cellKinds[col - 1][row] < 67 || cellKinds[col - 1][row] > 71)) {
         if (cellKinds[col - 1][row] >= 74 && cellKinds[col - 1][row] <= 78) {
            cellKinds[col - 1][row] = 79;
            explodeNeighbors(col - 1, row);
         } else {
            cellKinds[col - 1][row] = 79;
         }

         spawnParticleBurst((col - 1) * 12 + 6, row * 12 + 6, 0);
      }

      if (floorTiles[col + 1][row] > 3 && (cellKinds[col + 1][row] < 67 || cellKinds[col + 1][row] > 71)) {
         if (cellKinds[col + 1][row] >= 74 && cellKinds[col + 1][row] <= 78) {
            cellKinds[col + 1][row] = 79;
            explodeNeighbors(col + 1, row);
         } else {
            cellKinds[col + 1][row] = 79;
         }

         spawnParticleBurst((col + 1) * 12 + 6, row * 12 + 6, 0);
      }

      if (floorTiles[col][row - 1] > 3 && (cellKinds[col][row - 1] < 67 || cellKinds[col][row - 1] > 71)) {
         if (cellKinds[col][row - 1] >= 74 && cellKinds[col][row - 1] <= 78) {
            cellKinds[col][row - 1] = 79;
            explodeNeighbors(col, row - 1);
         } else {
            cellKinds[col][row - 1] = 79;
         }

         spawnParticleBurst(col * 12 + 6, (row - 1) * 12 + 6, 0);
      }

      if (floorTiles[col][row + 1] > 3 && (cellKinds[col][row + 1] < 67 || cellKinds[col][row + 1] > 71)) {
         if (cellKinds[col][row + 1] >= 74 && cellKinds[col][row + 1] <= 78) {
            cellKinds[col][row + 1] = 79;
            explodeNeighbors(col, row + 1);
         } else {
            cellKinds[col][row + 1] = 79;
         }

         spawnParticleBurst(col * 12 + 6, (row + 1) * 12 + 6, 0);
      }

   }

   /**
    * Moves each active rock 3 px a tick. col/row hold its top-left cell and nearestCol/nearestRow
    * the nearest cell. Contact kills the miner and pauses a monster.
    */
   public static final void updateRocks() {
      for(int i = 0; i < 25; ++i) {
         if (rocks[i].active) {
            switch(rocks[i].direction) {
            case 0:
               rocks[i].startX -= 3;
               break;
            case 1:
               rocks[i].startX += 3;
               break;
            case 2:
               rocks[i].startY -= 3;
               break;
            case 3:
               // Falling moves 3 px along fallDirection.
               rocks[i].startY = rocks[i].startY + fallDirection + fallDirection + fallDirection;
               break;
            default:
               break;
            }

            // col and row come from the top-left corner, and nearestCol and nearestRow from the
            // centre: startX 30 gives col 2 and nearestCol 3.
            rocks[i].col = rocks[i].startX / 12;
            rocks[i].row = rocks[i].startY / 12;
            rocks[i].nearestCol = (rocks[i].startX + 6) / 12;
            rocks[i].nearestRow = (rocks[i].startY + 6) / 12;
            // Carried explosives keep cycling their frames 74..78 while in flight.
            if (rocks[i].hits >= 74 && rocks[i].hits <= 78) {
               ++rocks[i].hits;
               if (rocks[i].hits > 78) {
                  rocks[i].hits = 74;
               }
            }

            // Pickups carried by a rock keep cycling their animation between pickupFirst[k] and
            // pickupLast[k].
            for(int step = 0; step < 7; ++step) {
               if (rocks[i].hits > Tables.pickupFirst[step] && rocks[i].hits <= Tables.pickupLast[step]) {
                  ++rocks[i].hits;
                  if (rocks[i].hits > Tables.pickupLast[step]) {
                     rocks[i].hits = Tables.pickupFirst[step];
                  }
               }
            }

            // The miner's hit box is ±6 px on both axes, inclusive. The monster test below uses
            // ±5, and a touched monster only stops.
            if (!paused && !pendingHighScore && Miner.alive && rocks[i].startX - Miner.posX <= 6 && rocks[i].startX - Miner.posX >= -6 && rocks[i].startY - Miner.posY <= 6 && rocks[i].startY - Miner.posY >= -6) {
               shakeTimer = 6;
               Miner.alive = false;
               Miner.frameIndex = 0;
               soundManager.play(saveData[2], sounds[3], false, false);
            }

            for(int m = 0; m < 10; ++m) {
               if (monsters[m].active && rocks[i].startX - monsters[m].startX < 6 && rocks[i].startX - monsters[m].startX > -6 && rocks[i].startY - monsters[m].startY < 6 && rocks[i].startY - monsters[m].startY > -6) {
                  monsters[m].paused = true;
               }
            }

            // Decisions happen only on the 12-px grid. At 3 px per tick, a rock that started
            // aligned is on the grid every fourth tick.
            if (rocks[i].startX % 12 == 0 && rocks[i].startY % 12 == 0) {
               if (cellKinds[rocks[i].col][rocks[i].row + fallDirection] != 0 && cellKinds[rocks[i].col][rocks[i].row + fallDirection] <= 95 || floorTiles[rocks[i].col][rocks[i].row + fallDirection] <= 3 || occupied[rocks[i].col][rocks[i].row + fallDirection]) {
                  // A falling explosive that lands detonates in place instead of resting.
                  if (rocks[i].direction == 3 && rocks[i].hits >= 74 && rocks[i].hits <= 78) {
                     cellKinds[rocks[i].col][rocks[i].row] = 79;
                     spawnParticleBurst(rocks[i].startX + 6, rocks[i].startY + 6, 0);
                     soundManager.play(saveData[2], sounds[2], false, false);
                     explodeNeighbors(rocks[i].col, rocks[i].row);
                  } else {
                     // Any other object is written back as its carried kind.
                     cellKinds[rocks[i].col][rocks[i].row] = (byte)rocks[i].hits;
                  }

                  // The reservation for this cell is released, and the resting object is painted
                  // into levelImage.
                  occupied[rocks[i].col][rocks[i].row] = false;
                  rocks[i].active = false;
                  drawObjectShaded(levelGraphics, rocks[i].startX, rocks[i].startY, rocks[i].hits);
                  // A falling object that lands on an explosive sets that one off too.
                  if (rocks[i].direction == 3 && cellKinds[rocks[i].col][rocks[i].row + fallDirection] >= 74 && cellKinds[rocks[i].col][rocks[i].row + fallDirection] <= 78) {
                     cellKinds[rocks[i].col][rocks[i].row + fallDirection] = 79;
                     spawnParticleBurst(rocks[i].startX + 6, rocks[i].startY + 6, 0);
                     soundManager.play(saveData[2], sounds[2], false, false);
                     explodeNeighbors(rocks[i].col, rocks[i].row + fallDirection);
                     drawObject(levelGraphics, rocks[i].startX, rocks[i].startY + 12, cellKinds[rocks[i].col][rocks[i].row + fallDirection]);
                  }
               } else {
                  // With the cell below free, a rolling object turns into a falling one, and its
                  // reservation moves one cell along.
                  rocks[i].direction = 3;
                  occupied[rocks[i].col][rocks[i].row] = false;
                  occupied[rocks[i].col][rocks[i].row + fallDirection] = true;
               }
            }
         }
      }

   }

   /**
    * Moves monsters 2 px a tick and handles their deaths. A monster is paused when its nearest
    * cell holds a kind 2..83 or a rock touches it. A paused monster stops and no longer kills, and
    * once its counter passes 13 it becomes gems in the free cells of its 3×3 area.
    */
   public static final void updateMonsters() {
      if (!paused && !pendingHighScore && flashTimer == 0) {
         for(int i = 0; i < 10; ++i) {
            if (monsters[i].active) {
               // hits wraps after 7 only while the monster is free. A paused monster keeps
               // counting, so it dies 7 to 14 ticks after pausing, and drawGame shows frames 3..5
               // on the way.
               ++monsters[i].hits;
               if (!monsters[i].paused && monsters[i].hits > 7) {
                  monsters[i].hits = 0;
               }

               monsters[i].col = monsters[i].startX / 12;
               monsters[i].row = monsters[i].startY / 12;
               monsters[i].nearestCol = (monsters[i].startX + 6) / 12;
               monsters[i].nearestRow = (monsters[i].startY + 6) / 12;
               if (monsters[i].startX % 12 == 0 && monsters[i].startY % 12 == 0) {
                  // Direction is chosen only on whole cells: one time in eight at random, and
                  // again whenever the way is blocked by a floor below 3 or any kind above 0. With
                  // all four ways blocked, direction 4 makes the monster stand and ends the loop.
                  // It tries again on the next aligned tick.
                  if (randomInt(8) == 0) {
                     monsters[i].direction = randomInt(4);
                  }

                  boolean canMove;
                  do {
                     canMove = true;
                     switch(monsters[i].direction) {
                     case 0:
                        if (floorTiles[monsters[i].col - 1][monsters[i].row] < 3 || cellKinds[monsters[i].col - 1][monsters[i].row] > 0) {
                           canMove = false;
                        }
                        break;
                     case 1:
                        if (floorTiles[monsters[i].col + 1][monsters[i].row] < 3 || cellKinds[monsters[i].col + 1][monsters[i].row] > 0) {
                           canMove = false;
                        }
                        break;
                     case 2:
                        if (floorTiles[monsters[i].col][monsters[i].row - 1] < 3 || cellKinds[monsters[i].col][monsters[i].row - 1] > 0) {
                           canMove = false;
                        }
                        break;
                     case 3:
                        if (floorTiles[monsters[i].col][monsters[i].row + 1] < 3 || cellKinds[monsters[i].col][monsters[i].row + 1] > 0) {
                           canMove = false;
                        }
                        break;
                     case 4:
                        canMove = false;
                        break;
                     default:
                        break;
                     }

                     if (!canMove) {
                        monsters[i].direction = randomInt(4);
                        if ((floorTiles[monsters[i].col - 1][monsters[i].row] < 3 || cellKinds[monsters[i].col - 1][monsters[i].row] > 0) && (floorTiles[monsters[i].col + 1][monsters[i].row] < 3 || cellKinds[monsters[i].col + 1][monsters[i].row] > 0) && (floorTiles[monsters[i].col][monsters[i].row - 1] < 3 || cellKinds[monsters[i].col][monsters[i].row - 1] > 0) && (floorTiles[monsters[i].col][monsters[i].row + 1] < 3 || cellKinds[monsters[i].col][monsters[i].row + 1] > 0)) {
                           canMove = true;
                           monsters[i].direction = 4;
                        }
                     }
                  } while(!canMove);
               }

               // Paused monsters keep their direction but do not move.
               if (!monsters[i].paused) {
                  switch(monsters[i].direction) {
                  case 0:
                     monsters[i].startX -= 2;
                     break;
                  case 1:
                     monsters[i].startX += 2;
                     break;
                  case 2:
                     monsters[i].startY -= 2;
                     break;
                  case 3:
                     monsters[i].startY += 2;
                     break;
                  default:
                     break;
                  }
               }

               if (cellKinds[monsters[i].nearestCol][monsters[i].nearestRow] >= 2 && cellKinds[monsters[i].nearestCol][monsters[i].nearestRow] <= 83) {
                  monsters[i].paused = true;
               }

               // Touching the miner kills only while the monster is free.
               if (!monsters[i].paused && Miner.alive && monsters[i].startX - Miner.posX < 6 && monsters[i].startX - Miner.posX > -6 && monsters[i].startY - Miner.posY < 6 && monsters[i].startY - Miner.posY > -6) {
                  shakeTimer = 6;
                  Miner.alive = false;
                  Miner.frameIndex = 0;
                  soundManager.play(saveData[2], sounds[3], false, false);
               }

               if (monsters[i].paused && monsters[i].hits > 13) {
                  monsters[i].active = false;

                  for(int dx = -1; dx < 2; ++dx) {
                     for(int dy = -1; dy < 2; ++dy) {
                        // A cell gets a gem (kind 8) if its floor is above 3, it holds kind 0 or
                        // 1, and it is not reserved. Each new gem is painted into levelImage
                        // together with its neighbours.
                        if (floorTiles[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy] > 3 && cellKinds[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy] < 2 && !occupied[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy]) {
                           cellKinds[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy] = 8;
                           tileSheet.drawRaised(levelGraphics, (monsters[i].nearestCol + dx) * 12, (monsters[i].nearestRow + dy) * 12 + 4, floorTiles[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy]);
                           drawCell(monsters[i].nearestCol + dx, monsters[i].nearestRow + dy - 1);
                           drawCellBackground(monsters[i].nearestCol + dx, monsters[i].nearestRow + dy + 1);
                           drawObjectShaded(levelGraphics, (monsters[i].nearestCol + dx) * 12, (monsters[i].nearestRow + dy) * 12, cellKinds[monsters[i].nearestCol + dx][monsters[i].nearestRow + dy]);
                        }
                     }
                  }

                  // The new gems close the exit again until they are collected.
                  solidLimit = 67;
                  countGems();
                  if (gemsLeft == 0) {
                     solidLimit = 71;
                  }
               }
            }
         }

      }
   }

   /**
    * Draws frame number frame, 8×7 px, from selectorImage at (x, y). It leaves the clip at the
    * play area below the HUD, and drawMainScreen returns right after the call.
    */
   private static void drawMarker(Graphics g, int x, int y, int frame) {
      g.setClip(x, y, 8, 7);
      g.drawImage(selectorImage, x - 8 * frame, y, 0);
      g.setClip(0, 12, 176, 208);
   }

   /**
    * Draws the tile for kind with its top 4 px below y. Into levelGraphics, explosives 74..78 and
    * explosion frames 79..83 are skipped, because drawGame draws them each frame; on any other
    * Graphics they are drawn. Pickups come from dirtSheet, gems 2..10 and exits 67..71 from
    * gemSheet, and all other kinds from rockSheet at the tileMap index minus 13.
    */
   private static void drawObject(Graphics g, int x, int y, int kind) {
      if ((kind < 79 || kind > 83) && (kind < 74 || kind > 78) || g != levelGraphics) {
         if (kind >= Tables.pickupFirst[0] && kind <= Tables.pickupLast[6]) {
            dirtSheet.drawAt(g, x, y + 4, Tables.tileMap[kind]);
            return;
         }

         if (kind >= 2 && kind <= 10 || kind >= 67 && kind <= 71) {
            gemSheet.drawAt(g, x, y + 4, Tables.tileMap[kind]);
            return;
         }

         rockSheet.drawAt(g, x, y + 4, Tables.tileMap[kind] - 13);
      }
   }

   /**
    * Variant for the level image, where x and y are the map pixels of a cell. It tests the kind
    * stored in that cell rather than the argument, and draws nothing while the cell holds 74..83.
    * drawLow is used when the cell below has a floor under 3 or holds kind 1.
    */
   private static void drawObjectShaded(Graphics g, int x, int y, int kind) {
      int col = x / 12;
      int row = y / 12;
      if ((cellKinds[col][row] < 79 || cellKinds[col][row] > 83) && (cellKinds[col][row] < 74 || cellKinds[col][row] > 78)) {
         boolean low = false;
         if (floorTiles[col][row + 1] < 3 || cellKinds[col][row + 1] == 1) {
            low = true;
         }

         if (kind >= Tables.pickupFirst[0] && kind <= Tables.pickupLast[6]) {
            if (low) {
               dirtSheet.drawLow(g, x, y + 4, Tables.tileMap[kind]);
            } else {
               dirtSheet.drawAt(g, x, y + 4, Tables.tileMap[kind]);
            }

         } else if (kind >= 2 && kind <= 10 || kind >= 67 && kind <= 71) {
            if (low) {
               gemSheet.drawLow(g, x, y + 4, Tables.tileMap[kind]);
            } else {
               gemSheet.drawAt(g, x, y + 4, Tables.tileMap[kind]);
            }

         } else {
            if (low) {
               rockSheet.drawLow(g, x, y + 4, Tables.tileMap[kind] - 13);
            } else {
               rockSheet.drawAt(g, x, y + 4, Tables.tileMap[kind] - 13);
            }

         }
      }
   }

   /**
    * Draws kind on screen from map pixels: the position is made relative to the view and moved 12
    * px down for the HUD. It uses the same sheet choice and drawLow rule as drawObjectShaded.
    * drawGame uses it for kinds 74..83, which levelImage leaves out.
    */
   private static void drawFallingObject(Graphics g, int x, int y, int kind) {
      int col = x / 12;
      int row = y / 12;
      boolean low = false;
      if (floorTiles[col][row + 1] < 3 || cellKinds[col][row + 1] == 1) {
         low = true;
      }

      if (kind >= Tables.pickupFirst[0] && kind <= Tables.pickupLast[6]) {
         if (low) {
            dirtSheet.drawLow(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind]);
         } else {
            dirtSheet.drawAt(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind]);
         }

      } else if (kind >= 2 && kind <= 10 || kind >= 67 && kind <= 71) {
         if (low) {
            gemSheet.drawLow(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind]);
         } else {
            gemSheet.drawAt(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind]);
         }

      } else {
         if (low) {
            rockSheet.drawLow(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind] - 13);
         } else {
            rockSheet.drawAt(g, x - viewX, y + 4 - viewY + 12, Tables.tileMap[kind] - 13);
         }

      }
   }

   /**
    * Draws the character-selection screen: a scrolling backdrop, the title, the chosen character's
    * portrait between '<' and '>', its name, and its wrapped description with scroll marks.
    */
   public static final void drawMenu(Graphics g) {
      for(int row = 0; row < 18; ++row) {
         // The backdrop has 18 rows of 12 px. Each row's copies step 12 px every two ticks, repeat
         // after 6 steps, and run one step behind the row above: at tick 10, row 2 gets (5 - 2) %
         // 6 * 12 = 36.
         int shift = ((tick >> 1) - row) % 6 * 12;
         g.drawImage(backgroundImage, shift - 72, row * 12, 0);
         g.drawImage(backgroundImage, shift, row * 12, 0);
         g.drawImage(backgroundImage, shift + 72, row * 12, 0);
         g.drawImage(backgroundImage, shift + 144, row * 12, 0);
      }

      drawGlyphs(measureText(texts[9]), 20, texts[9], 0, texts[9].length, g);
      g.setClip(68, 68, 39, 42);
      // Portraits sit 39 px apart in selectorImage, and the clip shows only the chosen one.
      g.drawImage(selectorImage, 68 - saveData[3] * 39, 68, 0);
      drawGlyphs(44, 88, "<".toCharArray(), 0, 1, g);
      drawGlyphs(126, 88, ">".toCharArray(), 0, 1, g);
      drawGlyphs(measureText(texts[10 + saveData[3]]), 44, texts[10 + saveData[3]], 0, texts[10 + saveData[3]].length, g);
      int first = menuItems[5];

      for(int line = 0; line < menuItems[1]; ++line) {
         // The shift binds last, so x is (162 - widest) / 2: a widest line of 120 starts at 21.
         drawAlignedLine(g, 2 + (160 - menuItems[2]) >> 1, 134 + line * 13, 1, texts[34 + saveData[3]], menuItems, first + line);
      }

      // Each scroll mark shows steadily in one case (the caret at the top, the arrow at the end)
      // and otherwise drops out for one phase in four.
      if (first == 0 || (tick >> 1) % 4 != 0) {
         drawGlyphs(162, 133, caretChar, 0, 1, g);
      }

      if (first + menuItems[1] == menuItems[0] || (tick >> 1) % 4 != 0) {
         drawGlyphs(162, 134 + menuItems[4] - glyphHeight, arrowDownChar, 0, 1, g);
      }

   }

   /**
    * Blits levelImage, which holds the menu backdrop and any page text drawn into it, then adds
    * whatever changes each frame.
    */
   public static final void drawMainScreen(Graphics g) {
      g.drawImage(levelImage, 0, 0, 0);
      if (screenMode == 0) {
         // The title picture is centred at x 88 and moved by menuScroll.
         g.drawImage(numberImage, 88, 6 + menuScroll, Graphics.HCENTER | Graphics.TOP);
         if (menuScroll <= -65) {
            // Entries are 11 px apart; with entry 0 hidden, everything moves up 11 px.
            int shift = 11;
            if (saveData[0] == 1) {
               shift = 0;
            } else {
               drawGlyphs(28, 22, texts[1], 0, texts[1].length, g);
            }

            drawGlyphs(28, 22 + shift, texts[2], 0, texts[2].length, g);
            if (saveData[2] == 1) {
               drawGlyphs(28, 33 + shift, texts[3], 0, texts[3].length, g);
            } else {
               drawGlyphs(28, 33 + shift, texts[4], 0, texts[4].length, g);
            }

            drawGlyphs(28, 44 + shift, texts[5], 0, texts[5].length, g);
            drawGlyphs(28, 55 + shift, texts[6], 0, texts[6].length, g);
            drawGlyphs(28, 66 + shift, texts[7], 0, texts[7].length, g);
            drawGlyphs(28, 77 + shift, texts[8], 0, texts[8].length, g);
            // Marker frames run 0, 1, 2, 1 as animFrame goes 0..3, and the marker sits 2 px below
            // the entry's text.
            if (animFrame == 3) {
               drawMarker(g, 18, 24 + (menuIndex - 1) * 11 + shift, 1);
            } else {
               drawMarker(g, 18, 24 + (menuIndex - 1) * 11 + shift, animFrame);
            }

            return;
         }
      } else if (screenMode == 3) {
         // High scores are drawn into levelGraphics once per redrawText, each as three name
         // letters, " ... " and the score.
         if (redrawText) {
            levelGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawGlyphs(28, 22, texts[7], 0, texts[7].length, levelGraphics);
            char[] first = (new StringBuffer()).append((char)saveData[6]).append((char)saveData[7]).append((char)saveData[8]).append(" ... ").append(highScores[0]).toString().toCharArray();
            drawGlyphs(28, 44, first, 0, first.length, levelGraphics);
            char[] second = (new StringBuffer()).append((char)saveData[11]).append((char)saveData[12]).append((char)saveData[13]).append(" ... ").append(highScores[1]).toString().toCharArray();
            drawGlyphs(28, 55, second, 0, second.length, levelGraphics);
            char[] third = (new StringBuffer()).append((char)saveData[16]).append((char)saveData[17]).append((char)saveData[18]).append(" ... ").append(highScores[2]).toString().toCharArray();
            drawGlyphs(28, 66, third, 0, third.length, levelGraphics);
            redrawText = false;
            return;
         }
      } else {
         // Pages 1 and 2 draw texts 28 and 29 into levelGraphics only on redrawText. The scroll
         // marks go straight to the screen every frame so they can blink.
         int firstLine = menuItems[5];
         if (redrawText) {
            levelGraphics.drawImage(backgroundImage, 0, 0, 0);

            for(int line = 0; line < menuItems[1]; ++line) {
               drawAlignedLine(levelGraphics, 2 + (160 - menuItems[2]) >> 1, 30 + line * 13, 1, texts[28 + screenMode - 1], menuItems, firstLine + line);
            }

            redrawText = false;
         }

         if (firstLine == 0 || (tick >> 1) % 4 != 0) {
            drawGlyphs(162, 29, caretChar, 0, 1, g);
         }

         if (firstLine + menuItems[1] == menuItems[0] || (tick >> 1) % 4 != 0) {
            drawGlyphs(162, 30 + menuItems[4] - glyphHeight, arrowDownChar, 0, 1, g);
         }
      }

   }

   /**
    * Draws one of three screens depending on state. States -80..-77 scroll texts[33] over
    * levelImage with two sliding pictures and a closing flash, -20..-16 show two pictures centred
    * on white, and any other state scrolls three stacked texts with a drifting sprite.
    */
   public static final void drawTitleScreen(Graphics g) {
      if (state >= -80 && state <= -77) {
         g.drawImage(levelImage, 0, 0, 0);
         int scrolling = 0;
         // States -80 and -79 show only levelImage.
         if (state > -79) {
            for(int line = 0; line < menuItems[0]; ++line) {
               int y;
               // Lines rise 1 px every 2 ticks from y 80 and are drawn only above 80. The area
               // below 80 is then repainted from levelImage, which hides partly drawn lines.
               if ((y = 80 + line * 13 - (tick >> 1)) < 80 && y > -glyphHeight) {
                  drawAlignedLine(g, 176 - menuItems[2] >> 1, y, 1, texts[33], menuItems, line);
                  scrolling = 1;
                  // scrolling becomes 0 once the last line is above y 40, and it stays 0 when no
                  // line is on screen.
                  if (line == menuItems[0] - 1 && y < 40) {
                     scrolling = 0;
                  }
               }
            }

            g.setClip(0, 80, 176, 128);
            g.drawImage(levelImage, 0, 0, 0);
            g.setClip(0, 0, 176, 208);
            // When the text is done, tick jumps to 2000. The screen then flashes white on odd
            // ticks, and state -2 follows after 2008.
            if (scrolling == 0 && tick < 2000 && tick > 100) {
               tick = 2000;
            }
         }

         int rightSlide;
         // selectorImage enters from the right at 2 px per tick, up to 72 px. numberImage is
         // right-anchored at leftSlide = 2*tick - 6, capped at 66, and enters from the left. At
         // tick 20 the two values are 40 and 34.
         if ((rightSlide = tick << 1) > 72) {
            rightSlide = 72;
         }

         int leftSlide;
         if ((leftSlide = (tick << 1) - 72 + 66) > 66) {
            leftSlide = 66;
         }

         if (state > -79) {
            g.drawImage(selectorImage, 176 - rightSlide, 208, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(numberImage, leftSlide, 208, Graphics.BOTTOM | Graphics.RIGHT);
            if (scrolling == 0 && tick > 100) {
               if ((tick & 1) == 1) {
                  g.setColor(255, 255, 255);
                  g.fillRect(0, 0, 176, 208);
               }

               if (tick > 2008) {
                  state = -2;
               }
            }
         }
      } else if (state >= -20 && state <= -16) {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 176, 208);
         // The free height is split into thirds: pictures 60 and 40 px high get y 36 and 132.
         g.drawImage(backgroundImage, 176 - backgroundImage.getWidth() >> 1, (208 - backgroundImage.getHeight() - levelImage.getHeight()) / 3, 0);
         g.drawImage(levelImage, 176 - levelImage.getWidth() >> 1, (208 - backgroundImage.getHeight() - levelImage.getHeight()) * 2 / 3 + backgroundImage.getHeight(), 0);
      } else {
         // Default screen: a 26×19 frame, one of three in levelImage, rises 2 px per frame and
         // sways with sinTable. After passing y -19 it restarts at 80 minus its height (19, 15 or
         // 10), at a random x of 16..133 with a new phase of 100..199. The initial introY of -100
         // forces that restart on the first frame.
         g.drawImage(backgroundImage, 0, 0, 0);
         introY -= 2;
         if (introY < -19) {
            introType = randomInt(3);
            introPhase = 100 + randomInt(100);
            int height = 19;
            if (introType == 1) {
               height = 15;
            } else if (introType == 2) {
               height = 10;
            }

            introY = 80 - height;
            introX = 16 + randomInt(118);
         }

         // The phase keeps the table index positive: (introY + introPhase) * 2 % 90.
         int x = introX + (sinTable[(introY + introPhase << 1) % 90] >> 5);
         g.setClip(x, introY, 26, 19);
         g.drawImage(levelImage, x - 26 * introType, introY, 0);
         g.setClip(0, 0, 176, 208);

         // Three layouts scroll as one column: menuItems (text 30 or 31, by character), then
         // scoreItems (texts[32]), two blank lines, and helpItems (texts[29]).
         for(int line = 0; line < 2 + menuItems[0] + scoreItems[0] + helpItems[0]; ++line) {
            int y = 80 + line * 13 - (tick >> 1);
            if (line < menuItems[0] && y < 80 && y > -glyphHeight) {
               drawAlignedLine(g, 176 - menuItems[2] >> 1, y, 1, texts[30 + saveData[3]], menuItems, line);
            }

            if (line >= menuItems[0] && line < menuItems[0] + scoreItems[0] && y < 80 && y > -glyphHeight) {
               drawAlignedLine(g, 176 - scoreItems[2] >> 1, y, 1, texts[32], scoreItems, line - menuItems[0]);
            }

            if (line >= 2 + menuItems[0] + scoreItems[0] && y < 80 && y > -glyphHeight) {
               drawAlignedLine(g, 176 - helpItems[2] >> 1, y, 1, texts[29], helpItems, line - menuItems[0] - scoreItems[0] - 2);
            }
         }

         // Repaints the area below y 80 to hide lines that have not risen into view yet.
         g.setClip(0, 80, 176, 128);
         g.drawImage(backgroundImage, 0, 0, 0);
      }
   }

   /**
    * Map screen between levels. It draws the icons of finished stages and their path dots, then
    * reveals the current path one dot per 4 ticks once the fade has opened. After the reveal, the
    * next icon blinks and then stays.
    */
   public static final void drawLevelIntro(Graphics g) {
      g.drawImage(levelImage, 0, 0, 0);
      // stage is level / 3, so levels 3..5 give stage 1.
      int stage = level / 3;

      for(int i = 0; i < stage; ++i) {
         g.setClip(iconX[i], iconY[i], iconWidth[i], iconHeight[i]);
         g.drawImage(numberImage, iconX[i] - iconShiftX[i], iconY[i], 0);
      }

      // The icon blinks every 2 ticks until tick 70; only stages 0..7 have an icon.
      if (revealCount == dotX[stage].length + 1 && stage < 8 && ((tick >> 1 & 1) == 0 || tick > 70)) {
         g.setClip(iconX[stage], iconY[stage], iconWidth[stage], iconHeight[stage]);
         g.drawImage(numberImage, iconX[stage] - iconShiftX[stage], iconY[stage], 0);
      }

      for(int i = 0; i < stage; ++i) {
         for(int dot = 0; dot < dotX[i].length; ++dot) {
            g.setClip(dotX[i][dot], dotY[i][dot], 7, 7);
            g.drawImage(numberImage, dotX[i][dot] - 32, dotY[i][dot] - 28, 0);
         }
      }

      // revealCount runs one past the dot count, and that extra step marks the end of the reveal.
      for(int dot = 0; dot < revealCount; ++dot) {
         if (dot < dotX[stage].length) {
            g.setClip(dotX[stage][dot], dotY[stage][dot], 7, 7);
            g.drawImage(numberImage, dotX[stage][dot] - 32, dotY[stage][dot] - 28, 0);
         }
      }

      // A transitionOffset below 1 means the bands have opened. The last step sets tick to 10, so
      // the blink above runs for 60 ticks.
      if (transitionOffset < 1 && (tick & 3) == 0 && revealCount < dotX[stage].length + 1) {
         ++revealCount;
         if (revealCount == dotX[stage].length + 1) {
            tick = 10;
         }
      }

      g.setClip(0, 0, 176, 208);
      drawBanner(g, texts[19 + stage], 1, true);
   }

   /**
    * A banner two rows high at Tables.bannerY[slot], scrolling like the menu backdrop, with
    * black lines above and below. Null text draws the name entry. With the icon, the text moves 10
    * px right and the chosen character is drawn at the left.
    */
   private static void drawBanner(Graphics g, char[] text, int slot, boolean withIcon) {
      for(int row = 0; row < 2; ++row) {
         int shift = ((tick >> 1) - row) % 6 * 12;
         g.drawImage(backgroundImage, shift - 72, Tables.bannerY[slot] + row * 12, 0);
         g.drawImage(backgroundImage, shift, Tables.bannerY[slot] + row * 12, 0);
         g.drawImage(backgroundImage, shift + 72, Tables.bannerY[slot] + row * 12, 0);
         g.drawImage(backgroundImage, shift + 144, Tables.bannerY[slot] + row * 12, 0);
      }

      g.setColor(0, 0, 0);
      g.drawLine(0, Tables.bannerY[slot] - 1, 176, Tables.bannerY[slot] - 1);
      g.drawLine(0, Tables.bannerY[slot] + 24, 176, Tables.bannerY[slot] + 24);
      if (text == null) {
         drawNameEntry(measureText(texts[18]) + 10, Tables.bannerY[slot] + 7, g);
      } else {
         drawGlyphs(measureText(text) + (withIcon ? 10 : 0), Tables.bannerY[slot] + 7, text, 0, text.length, g);
      }

      if (withIcon) {
         g.setClip(-2, Tables.bannerY[slot] - 14, 39, 42);
         g.drawImage(selectorImage, -2 - saveData[3] * 39, Tables.bannerY[slot] - 14, 0);
      }

   }

   /**
    * Draws the play screen in order: the level image or darkness, particles, live animations for
    * visible cells, monsters, the miner and moving objects (each with its feet strip), then the
    * flash, HUD, level label and banner. The map translations wrap only the world part and are
    * undone before the screen-fixed parts.
    */
   public static final void drawGame(Graphics g) {
      // Small maps are centred on black.
      if (offsetX > 0 || offsetY > 0) {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 176, 208);
      }

      if (offsetX > 0) {
         g.translate(offsetX, 0);
      }

      if (offsetY > 0) {
         g.translate(0, offsetY);
      }

      // Shake moves the world 1 px, left on even timer values and right on odd ones: 6 gives -1
      // and 5 gives +1. The same amount is taken back further down.
      if (shakeTimer > 0) {
         g.translate(-1 + ((shakeTimer & 1) << 1), 0);
      }

      // The clip keeps the world below the 12-px HUD strip.
      g.setClip(0, 12, 176, 208);
      // While darkTimer runs, the level is hidden behind black; only sprites and cells drawn on
      // screen show.
      if (darkTimer == 0) {
         g.drawImage(levelImage, -viewX, -viewY + 12, 0);
      } else {
         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 176, 208);
      }

      for(int i = 0; i < 44; ++i) {
         if (particles[i].active) {
            particles[i].draw(g);
         }
      }

      // Visible cells cover 16 columns by 18 rows from the view's top-left cell. The animations
      // here write cellKinds and patch levelImage after it has been blitted this frame, so the
      // patches show on the next frame.
      int firstCol = viewX / 12;
      int firstRow = (viewY - 4) / 12;

      for(int col = firstCol; col <= firstCol + 15; ++col) {
         for(int row = firstRow; row <= firstRow + 17; ++row) {
            // Resting gems: kind 2 starts a sparkle with a chance of 1 in 120 per frame, and
            // frames 3..7 step round back to 2.
            if (cellKinds[col][row] > 2 && cellKinds[col][row] <= 7) {
               ++cellKinds[col][row];
               if (cellKinds[col][row] > 7) {
                  cellKinds[col][row] = 2;
               }

               drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
            }

            if (cellKinds[col][row] == 2 && randomInt(120) == 0) {
               cellKinds[col][row] = 3;
               drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
            }

            // Pickups rest on pickupFirst[k] and, with a chance of 1 in 80 per frame, run once
            // through to pickupLast[k].
            for(int step = 0; step < 7; ++step) {
               if (cellKinds[col][row] > Tables.pickupFirst[step] && cellKinds[col][row] <= Tables.pickupLast[step]) {
                  ++cellKinds[col][row];
                  if (cellKinds[col][row] > Tables.pickupLast[step]) {
                     cellKinds[col][row] = (byte)Tables.pickupFirst[step];
                  }

                  tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                  drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
               }

               if (cellKinds[col][row] == Tables.pickupFirst[step] && randomInt(80) == 0) {
                  cellKinds[col][row] = (byte)(Tables.pickupFirst[step] + 1);
                  tileSheet.drawHalfRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
                  drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
               }
            }

            // Exits start cycling 67..70 once no gems are left. A random 1-in-80 flicker from 67
            // runs once even while the exit is closed. On level 25, tile 3 is drawn on screen over
            // the exit instead.
            if (gemsLeft == 0 && cellKinds[col][row] == 67 || cellKinds[col][row] > 67 && cellKinds[col][row] < 71) {
               ++cellKinds[col][row];
               if (cellKinds[col][row] == 71) {
                  cellKinds[col][row] = 67;
               }

               if (level == 25) {
                  tileSheet.drawAt(g, col * 12 - viewX, row * 12 - viewY + 12 + 2, 3);
               } else {
                  drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
               }
            }

            if (cellKinds[col][row] == 67 && randomInt(80) == 0) {
               cellKinds[col][row] = 68;
               drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
            }

            // Kinds 74..83 are left out of levelImage, so they are drawn here every frame, and
            // explosives also cycle their frames.
            if (cellKinds[col][row] >= 79 && cellKinds[col][row] <= 83) {
               drawFallingObject(g, col * 12, row * 12, cellKinds[col][row]);
            }

            if (cellKinds[col][row] >= 74 && cellKinds[col][row] <= 78) {
               ++cellKinds[col][row];
               if (cellKinds[col][row] > 78) {
                  cellKinds[col][row] = 74;
               }

               drawFallingObject(g, col * 12, row * 12, cellKinds[col][row]);
            }

            // Pads cycle 84..95.
            if (cellKinds[col][row] >= 84 && cellKinds[col][row] <= 95) {
               ++cellKinds[col][row];
               if (cellKinds[col][row] > 95) {
                  cellKinds[col][row] = 84;
               }

               drawObjectShaded(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
            }
         }
      }

      for(int i = 0; i < 10; ++i) {
         // Only monsters within about 12 px of the view are drawn.
         if (monsters[i].active && monsters[i].startX >= viewX - 12 && monsters[i].startX <= viewX + 180 + 12 && monsters[i].startY >= viewY - 12 && monsters[i].startY <= viewY + 204 + 12) {
            tipWidth = 0;
            int frame;
            // Free monsters cycle hits 0..7, which gives frames 0, 1, 2, 1. Paused ones keep
            // counting, and hits 8..13 show frames 3..5.
            if ((frame = monsters[i].hits / 2) < 3) {
               explosionSheet.drawIfVisible(g, monsters[i].startX - viewX, monsters[i].startY - viewY + 12 + 2, frame, monsters[i].score);
            } else if (frame == 3) {
               explosionSheet.drawIfVisible(g, monsters[i].startX - viewX, monsters[i].startY - viewY + 12 + 2, 1, monsters[i].score);
            } else {
               explosionSheet.drawIfVisible(g, monsters[i].startX - viewX, monsters[i].startY - viewY + 12 + 2, frame - 1, monsters[i].score);
            }

            // Feet strip: if the cell below has a floor under 4 or holds kind 1, the 8-px band at
            // its top is redrawn over the sprite. The strip widens by each side cell that passes
            // the same test.
            if (floorTiles[monsters[i].nearestCol][monsters[i].nearestRow + 1] < 4 || cellKinds[monsters[i].nearestCol][monsters[i].nearestRow + 1] == 1) {
               tipX = monsters[i].nearestCol * 12 - viewX;
               tipY = (monsters[i].nearestRow + 1) * 12 - 4 - viewY + 12;
               tipWidth = 12;
            }

            if (tipWidth > 0 && (floorTiles[monsters[i].nearestCol - 1][monsters[i].nearestRow + 1] < 4 || cellKinds[monsters[i].nearestCol - 1][monsters[i].nearestRow + 1] == 1)) {
               tipX -= 12;
               tipWidth += 12;
            }

            if (tipWidth > 0 && (floorTiles[monsters[i].nearestCol + 1][monsters[i].nearestRow + 1] < 4 || cellKinds[monsters[i].nearestCol + 1][monsters[i].nearestRow + 1] == 1)) {
               tipWidth += 12;
            }

            // The strip is skipped in darkness so the hidden map stays black.
            if (darkTimer == 0 && tipWidth > 0) {
               if (tipY < 12) {
                  tipY = 12;
               }

               g.setClip(tipX, tipY + 4, tipWidth, 8);
               g.drawImage(levelImage, -viewX, -viewY + 12, 0);
               g.setClip(0, 0, 176, 208);
            }
         }
      }

      tipWidth = 0;
      Miner.drawFrame(g, Miner.posX - viewX, Miner.posY - viewY + 12 + 2);
      // For the miner, a kind-1 cell below counts only when remY is 0 or above 8.
      if (floorTiles[Miner.nearestCol][Miner.nearestRow + 1] < 4 || (Miner.remY > 8 || Miner.remY == 0) && cellKinds[Miner.nearestCol][Miner.nearestRow + 1] == 1) {
         tipX = Miner.nearestCol * 12 - viewX;
         tipY = (Miner.nearestRow + 1) * 12 - 4 - viewY + 12;
         tipWidth = 12;
      }

      if (tipWidth > 0 && (floorTiles[Miner.nearestCol - 1][Miner.nearestRow + 1] < 4 || (Miner.remY > 8 || Miner.remY == 0) && cellKinds[Miner.nearestCol - 1][Miner.nearestRow + 1] == 1)) {
         tipX -= 12;
         tipWidth += 12;
      }

      if (tipWidth > 0 && (floorTiles[Miner.nearestCol + 1][Miner.nearestRow + 1] < 4 || (Miner.remY > 8 || Miner.remY == 0) && cellKinds[Miner.nearestCol + 1][Miner.nearestRow + 1] == 1)) {
         tipWidth += 12;
      }

      if (darkTimer == 0 && tipWidth > 0) {
         g.setClip(tipX, tipY + 4, tipWidth, 8);
         g.drawImage(levelImage, -viewX, -viewY + 12, 0);
         g.setClip(0, 0, 176, 208);
      }

      // Moving objects are hidden in darkness.
      if (darkTimer == 0) {
         for(int i = 0; i < 25; ++i) {
            if (rocks[i].active) {
               tipWidth = 0;
               drawObject(g, rocks[i].startX - viewX, rocks[i].startY - viewY + 12, rocks[i].hits);
               if (floorTiles[rocks[i].nearestCol][rocks[i].nearestRow + 1] < 4 || cellKinds[rocks[i].nearestCol][rocks[i].nearestRow + 1] == 1) {
                  tipX = rocks[i].nearestCol * 12 - viewX;
                  tipY = (rocks[i].nearestRow + 1) * 12 - 4 - viewY + 12;
                  tipWidth = 12;
               }

               if (tipWidth > 0 && (floorTiles[rocks[i].nearestCol - 1][rocks[i].nearestRow + 1] < 4 || cellKinds[rocks[i].nearestCol - 1][rocks[i].nearestRow + 1] == 1)) {
                  tipX -= 12;
                  tipWidth += 12;
               }

               if (tipWidth > 0 && (floorTiles[rocks[i].nearestCol + 1][rocks[i].nearestRow + 1] < 4 || cellKinds[rocks[i].nearestCol + 1][rocks[i].nearestRow + 1] == 1)) {
                  tipWidth += 12;
               }

               if (tipWidth > 0) {
                  g.setClip(tipX, tipY + 4, tipWidth, 8);
                  g.drawImage(levelImage, -viewX, -viewY + 12, 0);
                  g.setClip(0, 0, 176, 208);
               }
            }
         }
      }

      if (shakeTimer > 0) {
         g.translate(1 - ((shakeTimer & 1) << 1), 0);
      }

      if (offsetX > 0) {
         g.translate(-offsetX, 0);
      }

      if (offsetY > 0) {
         g.translate(0, -offsetY);
      }

      // The flash colour follows the timer: 7 and 1 give grey 63, 6 and 2 give 127, 5 and 3 give
      // 191, and 4 gives white.
      if (flashTimer > 0) {
         switch(flashTimer) {
         case 1:
         case 7:
            g.setColor(63, 63, 63);
            break;
         case 2:
         case 6:
            g.setColor(127, 127, 127);
            break;
         case 3:
         case 5:
            g.setColor(191, 191, 191);
            break;
         case 4:
            g.setColor(255, 255, 255);
            break;
         default:
            break;
         }

         g.setClip(0, 0, 176, 208);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(shineImage, 80, 96, 0);
      }

      // Only the requested part of the HUD is repainted. The panel is redrawn under a clip, then
      // the hearts (10 px apart from x 7), the time at x 83, or the score at x 138.
      if (hudRedraw == 1) {
         hudGraphics.setClip(7, 0, 14, 12);
         hudGraphics.drawImage(panelImage, 0, 0, 0);
         if (Miner.lives > 0) {
            for(int life = 0; life < Miner.lives; ++life) {
               hudGraphics.drawImage(heartImage, 7 + life * 10, 1, 0);
            }
         }

         hudRedraw = 0;
      } else if (hudRedraw == 2) {
         hudGraphics.setClip(83, 0, 21, 12);
         hudGraphics.drawImage(panelImage, 0, 0, 0);
         drawGlyphs(83, 0, timeDigits, 0, timeDigits.length, hudGraphics);
         hudRedraw = 0;
      } else if (hudRedraw == 3) {
         hudGraphics.setClip(138, 0, 28, 12);
         hudGraphics.drawImage(panelImage, 0, 0, 0);
         drawGlyphs(138, 0, scoreDigits, 0, scoreDigits.length, hudGraphics);
         hudRedraw = 0;
      } else if (hudRedraw == 4) {
         hudGraphics.setClip(0, 0, 176, 12);
         hudGraphics.drawImage(panelImage, 0, 0, 0);
         if (Miner.lives > 0) {
            for(int life = 0; life < Miner.lives; ++life) {
               hudGraphics.drawImage(heartImage, 7 + life * 10, 1, 0);
            }
         }

         drawGlyphs(83, 0, timeDigits, 0, timeDigits.length, hudGraphics);
         drawGlyphs(138, 0, scoreDigits, 0, scoreDigits.length, hudGraphics);
         hudRedraw = 0;
      }

      g.setClip(0, 0, 176, 208);
      g.drawImage(hudImage, 0, 0, 0);
      // The label slides in from x 2 - messageStartY, holds at x 2 for 60 steps, then sinks 10 px
      // below y 198. With messageStartY 70 and messageScroll 35 it is at x -33.
      if (messageScroll < messageStartY) {
         drawGlyphs(2 - messageStartY + messageScroll, 198, levelLabel, 0, levelLabel.length, g);
      } else if (messageScroll >= messageStartY && messageScroll < messageStartY + 60) {
         drawGlyphs(2, 198, levelLabel, 0, levelLabel.length, g);
      } else if (messageScroll >= messageStartY + 60 && messageScroll < messageStartY + 70) {
         drawGlyphs(2, 198 + (messageScroll - messageStartY - 60), levelLabel, 0, levelLabel.length, g);
      }

      // Banners go by priority: pause, name entry, no lives left, time out, then the first 50
      // ticks. Otherwise a blinking hint shows while hintTimer runs, except on level 25.
      if (paused) {
         drawBanner(g, texts[14], 0, true);
      } else if (pendingHighScore) {
         drawBanner(g, null, 0, true);
      } else if (!Miner.alive && Miner.lives < 1) {
         drawBanner(g, texts[12], 0, true);
      } else if (!Miner.alive && timeLeft == 0) {
         drawBanner(g, texts[13], 0, true);
      } else if (tick < 50) {
         drawBanner(g, texts[15], 0, true);
      } else if (hintTimer > 0) {
         // The hint shows for 6 ticks in every 8, and hintTimer counts down once per draw.
         if ((tick & 7) < 6 && level < 25) {
            drawGlyphs(measureText(texts[16]), 104, texts[16], 0, texts[16].length, g);
         }

         --hintTimer;
      }

   }

   /**
    * Writes the three name letters into the last three chars of texts[18] and draws the line. In
    * one phase out of three, the letter under the cursor is replaced by '-' so it blinks. The
    * array is changed in place, so texts[18] must end with three chars reserved for the name.
    */
   private static void drawNameEntry(int x, int y, Graphics g) {
      if (nameCursor == 0 && (tick >> 1) % 3 == 0) {
         texts[18][texts[18].length - 3] = '-';
         texts[18][texts[18].length - 2] = (char)Tables.charCodes[nameLetters[1]];
         texts[18][texts[18].length - 1] = (char)Tables.charCodes[nameLetters[2]];
      } else if (nameCursor == 1 && (tick >> 1) % 3 == 0) {
         texts[18][texts[18].length - 3] = (char)Tables.charCodes[nameLetters[0]];
         texts[18][texts[18].length - 2] = '-';
         texts[18][texts[18].length - 1] = (char)Tables.charCodes[nameLetters[2]];
      } else if (nameCursor == 2 && (tick >> 1) % 3 == 0) {
         texts[18][texts[18].length - 3] = (char)Tables.charCodes[nameLetters[0]];
         texts[18][texts[18].length - 2] = (char)Tables.charCodes[nameLetters[1]];
         texts[18][texts[18].length - 1] = '-';
      } else {
         texts[18][texts[18].length - 3] = (char)Tables.charCodes[nameLetters[0]];
         texts[18][texts[18].length - 2] = (char)Tables.charCodes[nameLetters[1]];
         texts[18][texts[18].length - 1] = (char)Tables.charCodes[nameLetters[2]];
      }

      drawGlyphs(x, y, texts[18], 0, texts[18].length, g);
   }

   /**
    * Grows seven black bands by 2 px per call until they cover the screen. It returns true once
    * the offset passes 16, and draws texts[0] at that point if asked.
    */
   public static final boolean fadeIn(Graphics g, boolean showText) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0, 0, 0);

      for(int band = 0; band < 7; ++band) {
         // Band k is centred at y 32k + 8 and is twice the offset tall. At 16, band k covers 32k -
         // 8 to 32k + 24, so neighbouring bands meet and the seven bands cover 0..208.
         g.fillRect(0, band * 32 + 16 - transitionOffset - 8, 176, transitionOffset << 1);
      }

      // In state 5, growth waits until tick passes 210, or 222 with sound on. updateGame sets tick
      // to 200 when it enters that state, so the wait is 10 or 22 ticks.
      if (transitionOffset < 18 && (state != 5 || tick > (saveData[2] == 1 ? 222 : 210))) {
         transitionOffset += 2;
      }

      if (transitionOffset > 16) {
         if (showText) {
            drawGlyphs(measureText(texts[0]), 100, texts[0], 0, texts[0].length, g);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Shrinks the bands by 2 px per call and returns true once the offset reaches -2. Starting from
    * 18, that happens on the tenth call, and it stays true after that.
    */
   public static final boolean fadeOut(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0, 0, 0);

      for(int band = 0; band < 7; ++band) {
         g.fillRect(0, band * 32 + 16 - transitionOffset - 8, 176, transitionOffset << 1);
      }

      if (transitionOffset > -1) {
         transitionOffset -= 2;
      }

      if (transitionOffset == -2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a level: width, height and a time byte, then width×height floor bytes and the same
    * number of kind bytes (both column by column), then the miner's column and row. For character
    * 1 every column is mirrored. The camera is then centred or settled on the miner. An IO error
    * stops the reading silently.
    */
   private static void loadLevel(InputStream stream) {
      try {
         gemsLeft = 0;
         mapWidth = stream.read();
         mapHeight = stream.read();
         // Time is the byte × 10 + 40: a byte of 8 gives 120, shown as '1', '2', '0'.
         timeLeft = stream.read() * 10 + 40;
         timeDigits[0] = (char)('0' + timeLeft / 100);
         timeDigits[1] = (char)('0' + timeLeft / 10 - timeLeft / 100 * 10);
         timeDigits[2] = (char)('0' + timeLeft - timeLeft / 10 * 10);

         for(int col = 0; col < mapWidth; ++col) {
            for(int row = 0; row < mapHeight; ++row) {
               if (saveData[3] == 0) {
                  floorTiles[col][row] = (short)stream.read();
               } else {
                  floorTiles[mapWidth - 1 - col][row] = (short)stream.read();
               }
            }
         }

         for(int col = 0; col < mapWidth; ++col) {
            for(int row = 0; row < mapHeight; ++row) {
               int target = col;
               if (saveData[3] != 0) {
                  target = mapWidth - 1 - col;
               }

               cellKinds[target][row] = (byte)stream.read();
               // Only kind 2 is counted here; later recounts also include 3..10.
               if (cellKinds[target][row] == 2) {
                  ++gemsLeft;
               }

               // Kinds 100..102 mark monster starts: a monster of type 0..2 is spawned and the
               // cell is emptied.
               if (cellKinds[target][row] >= 100 && cellKinds[target][row] <= 102) {
                  spawnMonster(target * 12, row * 12, 0, cellKinds[target][row] - 100);
                  cellKinds[target][row] = 0;
               }
            }
         }

         // A mirrored start moves column c to mapWidth - 1 - c, which is (mapWidth - 1) * 12 - x
         // in pixels.
         Miner.posX = stream.read() * 12;
         if (saveData[3] != 0) {
            Miner.posX = (mapWidth - 1) * 12 - Miner.posX;
         }

         Miner.posY = stream.read() * 12;
         stream.close();
         Miner.facing = 3;
         Miner.alive = true;
         viewX = 0;
         if (mapHeight > 17) {
            viewY = 2;
         } else {
            viewY = 0;
         }

         // The shift binds last: a 10-column map gives (176 - 120) / 2 = 28, and a 12-row map
         // gives (196 - 144 - 4) / 2 = 24.
         offsetX = 176 - mapWidth * 12 >> 1;
         if (offsetX < 0) {
            offsetX = 0;
         }

         offsetY = 196 - mapHeight * 12 - 4 >> 1;
         if (offsetY < 0) {
            offsetY = 0;
         }

         // A 15-column map (180 px) is shown from x 2, and a 17-row map from y 4.
         if (mapWidth == 15) {
            viewX = 2;
         }

         if (mapHeight == 17) {
            viewY = 4;
         }

         // Runs 60 passes of updateGame's follow logic, up to 480 px each way, so the view starts
         // settled on the miner.
         for(int pass = 0; pass < 60; ++pass) {
            if (mapWidth > 15) {
               int limit = mapWidth * 12 - 176;

               for(int step = 0; step < 8; ++step) {
                  if (Miner.posX - viewX > 122 + step * 6 && viewX < limit) {
                     ++viewX;
                  }

                  if (Miner.posX - viewX < 42 - step * 6 && viewX > 0) {
                     --viewX;
                  }
               }
            }

            if (mapHeight > 17) {
               int limit = mapHeight * 12 - 208 + 12;

               for(int step = 0; step < 8; ++step) {
                  if (Miner.posY - viewY > 148 + step * 6 && viewY < limit) {
                     ++viewY;
                  }

                  if (Miner.posY - viewY < 36 - step * 6 && viewY > 2) {
                     --viewY;
                  }
               }
            }
         }

      } catch (IOException e) {
      }
   }

   /**
    * Loads /<level>.bec into the grids if the resource exists, then paints a fresh levelImage from
    * them. resetLevel must run first, to clear the grids and load the stage's tileSheet.
    */
   public final void buildLevelImage() {
      InputStream stream;
      if ((stream = this.getClass().getResourceAsStream("/" + String.valueOf(level) + ".bec")) != null) {
         loadLevel(stream);
      }

      levelGraphics = null;
      levelImage = null;
      System.gc();
      // The image is 4 px taller than the grid, matching the 4-px offset of raised tiles.
      levelImage = Image.createImage(mapWidth * 12, mapHeight * 12 + 4);
      levelGraphics = levelImage.getGraphics();
      levelGraphics.setColor(0);
      levelGraphics.fillRect(0, 0, mapWidth * 12, mapHeight * 12 + 4);

      for(int col = 0; col < mapWidth; ++col) {
         for(int row = 0; row < mapHeight; ++row) {
            if (floorTiles[col][row] < 4) {
               tileSheet.drawTall(levelGraphics, col * 12, row * 12, floorTiles[col][row]);
            } else if (floorTiles[col][row] < 8) {
               tileSheet.drawRaised(levelGraphics, col * 12, row * 12 + 4, floorTiles[col][row]);
            }

            // Explosives and explosions are left out, because drawGame draws them live.
            if (cellKinds[col][row] > 1 && (cellKinds[col][row] < 79 || cellKinds[col][row] > 83) && (cellKinds[col][row] < 74 || cellKinds[col][row] > 78)) {
               drawObject(levelGraphics, col * 12, row * 12, cellKinds[col][row]);
            }

            if (cellKinds[col][row] == 1) {
               tileSheet.drawTall(levelGraphics, col * 12, row * 12, 3);
            }
         }
      }

   }

   /**
    * Reads /t.t into texts, one entry per '\n'-terminated line, each decoded from UTF-8. At most
    * 36 lines are read, and bytes after the final '\n' are not stored.
    */
   public final void loadTexts() {
      texts = new char[36][];

      try {
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream("/t.t")) != null) {
            int line = 0;
            StringBuffer buffer = new StringBuffer();

            int read;
            while((read = stream.read()) != -1) {
               if ((char)read != '\n') {
                  buffer.append((char)read);
               } else {
                  texts[line] = decodeUtf8(buffer.toString()).toCharArray();
                  buffer = new StringBuffer();
                  ++line;
               }
            }
            stream.close();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Mirrors the level across its diagonal. The grids, the map size, the miner, the monsters and
    * the rocks all swap x and y, and their directions follow; a new black levelImage is made for
    * the flash redraw to fill. The camera is then reset as in loadLevel.
    */
   private static void transposeLevel() {
      int swap = mapWidth;
      mapWidth = mapHeight;
      mapHeight = swap;
      swap = Miner.posX;
      Miner.posX = Miner.posY;
      Miner.posY = swap;
      // Miner flags follow the directions: the col + 1 and row + 1 flags swap, and the col - 1
      // flag becomes the row - 1 flag. Any other case, with no flag set included, sets movingLeft.
      if (Miner.movingRight) {
         Miner.movingRight = false;
         Miner.movingDown = true;
      } else if (Miner.movingDown) {
         Miner.movingDown = false;
         Miner.movingRight = true;
      } else if (Miner.movingLeft) {
         Miner.movingLeft = false;
         Miner.movingUp = true;
      } else {
         Miner.movingUp = false;
         Miner.movingLeft = true;
      }

      levelGraphics = null;
      levelImage = null;
      System.gc();
      levelImage = Image.createImage(mapWidth * 12, mapHeight * 12 + 4);
      levelGraphics = levelImage.getGraphics();
      levelGraphics.setColor(0);
      levelGraphics.fillRect(0, 0, mapWidth * 12, mapHeight * 12 + 4);

      // Swaps every pair once across all 33×33 cells, with each diagonal cell swapped with itself.
      // Cells outside the map hold zeros and stay zero.
      for(int col = 0; col < 33; ++col) {
         for(int row = col; row < 33; ++row) {
            short floor = floorTiles[col][row];
            floorTiles[col][row] = floorTiles[row][col];
            floorTiles[row][col] = floor;
            byte kind = cellKinds[col][row];
            cellKinds[col][row] = cellKinds[row][col];
            cellKinds[row][col] = kind;
            boolean reserved = occupied[col][row];
            occupied[col][row] = occupied[row][col];
            occupied[row][col] = reserved;
         }
      }

      for(int i = 0; i < 10; ++i) {
         int x = monsters[i].startX;
         monsters[i].startX = monsters[i].startY;
         monsters[i].startY = x;
         // Directions follow the swap: 1 and 3 trade places, 0 becomes 2, and any other value (2,
         // or a monster's 4) becomes 0. Inactive slots are turned as well.
         if (monsters[i].direction == 1) {
            monsters[i].direction = 3;
         } else if (monsters[i].direction == 3) {
            monsters[i].direction = 1;
         } else if (monsters[i].direction == 0) {
            monsters[i].direction = 2;
         } else {
            monsters[i].direction = 0;
         }
      }

      for(int i = 0; i < 25; ++i) {
         int x = rocks[i].startX;
         rocks[i].startX = rocks[i].startY;
         rocks[i].startY = x;
         if (rocks[i].direction == 1) {
            rocks[i].direction = 3;
         } else if (rocks[i].direction == 3) {
            rocks[i].direction = 1;
         } else if (rocks[i].direction == 0) {
            rocks[i].direction = 2;
         } else {
            rocks[i].direction = 0;
         }
      }

      // flashTimer 8 starts the flash; updateGame redraws the level image from the grids when
      // it reaches 3.
      flashTimer = 8;
      viewX = 0;
      if (mapHeight > 17) {
         viewY = 2;
      } else {
         viewY = 0;
      }

      offsetX = 176 - mapWidth * 12 >> 1;
      if (offsetX < 0) {
         offsetX = 0;
      }

      offsetY = 196 - mapHeight * 12 - 4 >> 1;
      if (offsetY < 0) {
         offsetY = 0;
      }

      if (mapWidth == 15) {
         viewX = 2;
      }

      if (mapHeight == 17) {
         viewY = 4;
      }

      for(int pass = 0; pass < 60; ++pass) {
         if (mapWidth > 15) {
            int limit = mapWidth * 12 - 176;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posX - viewX > 122 + step * 6 && viewX < limit) {
                  ++viewX;
               }

               if (Miner.posX - viewX < 42 - step * 6 && viewX > 0) {
                  --viewX;
               }
            }
         }

         if (mapHeight > 17) {
            int limit = mapHeight * 12 - 208 + 12;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posY - viewY > 148 + step * 6 && viewY < limit) {
                  ++viewY;
               }

               if (Miner.posY - viewY < 36 - step * 6 && viewY > 2) {
                  --viewY;
               }
            }
         }
      }

   }

   /**
    * Reverses the row order of the map and everything on it, clears levelImage to black for the
    * flash redraw, and resets the camera as in loadLevel.
    */
   private static void flipLevelVertical() {
      int half = mapHeight >> 1;
      levelGraphics.setColor(0);
      levelGraphics.setClip(0, 0, mapWidth * 12, mapHeight * 12);
      levelGraphics.fillRect(0, 0, mapWidth * 12, mapHeight * 12);

      for(int col = 0; col < mapWidth; ++col) {
         // Rows r and mapHeight - 1 - r swap; with an odd height, the middle row stays where it
         // is.
         for(int row = 0; row < half; ++row) {
            short floor = floorTiles[col][row];
            floorTiles[col][row] = floorTiles[col][mapHeight - row - 1];
            floorTiles[col][mapHeight - row - 1] = floor;
            byte kind = cellKinds[col][row];
            cellKinds[col][row] = cellKinds[col][mapHeight - row - 1];
            cellKinds[col][mapHeight - row - 1] = kind;
            boolean reserved = occupied[col][row];
            occupied[col][row] = occupied[col][mapHeight - row - 1];
            occupied[col][mapHeight - row - 1] = reserved;
         }
      }

      int pixelHeight;
      // y becomes height - y - 12: on a 10-row map, y 24 (row 2) becomes 84 (row 7).
      Miner.posY = (pixelHeight = mapHeight * 12) - Miner.posY - 12;
      if (Miner.movingUp) {
         Miner.movingUp = false;
         Miner.movingDown = true;
      } else if (Miner.movingDown) {
         Miner.movingDown = false;
         Miner.movingUp = true;
      }

      // Up and down (2 and 3) trade places for every slot, and sideways moves keep their
      // direction.
      for(int i = 0; i < 10; ++i) {
         monsters[i].startY = pixelHeight - monsters[i].startY - 12;
         if (monsters[i].direction == 2) {
            monsters[i].direction = 3;
         } else if (monsters[i].direction == 3) {
            monsters[i].direction = 2;
         }
      }

      for(int i = 0; i < 25; ++i) {
         rocks[i].startY = pixelHeight - rocks[i].startY - 12;
         if (rocks[i].direction == 2) {
            rocks[i].direction = 3;
         } else if (rocks[i].direction == 3) {
            rocks[i].direction = 2;
         }
      }

      flashTimer = 8;
      viewX = 0;
      if (mapHeight > 17) {
         viewY = 2;
      } else {
         viewY = 0;
      }

      offsetX = 176 - mapWidth * 12 >> 1;
      if (offsetX < 0) {
         offsetX = 0;
      }

      offsetY = 196 - mapHeight * 12 - 4 >> 1;
      if (offsetY < 0) {
         offsetY = 0;
      }

      if (mapWidth == 15) {
         viewX = 2;
      }

      if (mapHeight == 17) {
         viewY = 4;
      }

      for(int pass = 0; pass < 60; ++pass) {
         if (mapWidth > 15) {
            int limit = mapWidth * 12 - 176;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posX - viewX > 122 + step * 6 && viewX < limit) {
                  ++viewX;
               }

               if (Miner.posX - viewX < 42 - step * 6 && viewX > 0) {
                  --viewX;
               }
            }
         }

         if (mapHeight > 17) {
            int limit = mapHeight * 12 - 208 + 12;

            for(int step = 0; step < 8; ++step) {
               if (Miner.posY - viewY > 148 + step * 6 && viewY < limit) {
                  ++viewY;
               }

               if (Miner.posY - viewY < 36 - step * 6 && viewY > 2) {
                  --viewY;
               }
            }
         }
      }

   }

   static {
      // These defaults hold until initGame reads or creates the stored record, and initGame then
      // rebuilds highScores from saveData.
      pendingHighScore = false;
      highScores = new int[]{100, 10, 1};
      nameCursor = 0;
      nameLetters = new int[]{0, 0, 0};
      // Default record: entry 0 hidden, sound on, character 0, laid out as initGame and saveScores
      // read and write it.
      saveData = new byte[]{1, 3, 1, 0, 0, 3, 116, 97, 122, 0, 2, 102, 111, 98, 0, 1, 122, 111, 122};
      recordStore = null;
      soundFiles = new String[]{"/diamant.amr", "/vec.amr", "/vybuch.amr", "/death.amr", "/1.mid", "/2.mid", "/start.mid", "/end.mid", "/map.mid", "/intro.mid"};
      introX = -100;
      introY = -100;
      // 90 samples, one full period.
      sinTable = new int[]{0, 17, 35, 53, 70, 87, 103, 119, 135, 149, 163, 177, 189, 200, 211, 220, 229, 236, 242, 247, 251, 253, 254, 254, 253, 251, 247, 242, 236, 229, 220, 211, 200, 189, 177, 163, 149, 135, 119, 103, 87, 70, 53, 35, 17, 0, -17, -35, -53, -70, -87, -103, -119, -135, -149, -163, -177, -189, -200, -211, -220, -229, -236, -242, -247, -251, -253, -254, -254, -253, -251, -247, -242, -236, -229, -220, -211, -200, -189, -177, -163, -149, -135, -119, -103, -87, -70, -53, -35, -17};
      minusChar = "-".toCharArray();
   }
}
