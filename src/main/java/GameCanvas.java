/*
 * Runs a tile-map game on a full-screen canvas, with its own thread that repaints about every 46
 * ms. paint() sends each frame to drawGame() when gameState is 4 and to drawState() for every
 * other screen: logo, loading, menu, paged text, level setup, the continue prompt, the result,
 * name entry and the ending. Almost all state is static and shared between the key callbacks,
 * which only set held flags, and the drawing code, which reads those flags and sets latch flags so
 * that one press acts once. initGame() must run first, because it sets the screen size, the
 * palette loader and the saved progress before the loop starts.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as the CommandListener for the nickname form, so its OK command comes back through
 * commandAction().
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   /**
    * Slot 0 holds the current in-game dialog line built by loadDialogText(); slots 1 to 15 are
    * filled from the "/loc" resource by initResources(). drawMessage() takes its text id as an
    * index into this array.
    */
   public static final StringBuffer[] locStrings;
   public static Font font;
   /**
    * Resume offset returned by drawMessage() for the screen being shown, or -1 once the whole
    * message has been drawn.
    */
   public int textPos;
   /**
    * Index into locStrings of the message shown in state 5.
    */
   public int textId;
   /**
    * In states 7 to 10 this is the start offset handed to drawMessage(), so setting it to the last
    * textPos turns to the next page.
    */
   public int selectedIndex;
   /**
    * Highlighted menu row, kept between 0 and menuMax by the up and down handling in state 2.
    */
   public int menuIndex;
   public int menuMax;
   static Startup startup;
   static Graphics graphics = null;
   /**
    * Counts the loading steps in state 6, one per frame; state 10 reuses it as a flag that the
    * first fire press after the text has been handled.
    */
   static int loadStep;
   static int loadTotal;
   private static Thread gameThread;
   /**
    * The run() loop checks this before each frame; stopGame() clears it, so the thread ends after
    * the frame in progress.
    */
   public static boolean running = false;
   public static ImageLoader palette;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Most screens redraw only while this is true and clear it afterwards; some states set it again
    * every frame so they redraw continuously.
    */
   public static boolean needRepaint;
   /**
    * Held flags are set in keyPressed() and cleared in keyReleased(); the game code polls them
    * once per frame.
    */
   public static boolean keyLeftHeld = false;
   public static boolean keyRightHeld = false;
   public static boolean keyUpHeld = false;
   public static boolean keyFireHeld = false;
   public static boolean keyDownHeld = false;
   public static boolean softLeftHeld = false;
   public static boolean softRightHeld = false;
   /**
    * Latch flags stop a held key from repeating an action: an action fires only while the key is
    * held and its latch is clear, and then sets the latch.
    */
   public static boolean softLeftLatched = false;
   public static boolean softRightLatched = false;
   public static boolean keyUpLatched = false;
   public static boolean keyDownLatched = false;
   /**
    * One entry per digit key 0 to 9, true while that key is down.
    */
   public static boolean[] keyState = new boolean[10];
   public static boolean[] keyReleasedState = new boolean[10];
   public static boolean fireLatched = false;
   /**
    * frameEndTime also times the logo screen against startTime.
    */
   public static long frameStartTime;
   public static long frameEndTime;
   public static long startTime;
   public static long lastFpsTime;
   public static int fpsCount;
   /**
    * Screen selector: 0 logo, 2 menu, 3 level setup, 4 play, 5 paged text from the menu, 6
    * loading, 7 continue prompt, 8 result, 9 after name entry, 10 ending.
    */
   public static byte gameState;
   /**
    * True once a level has been set up; menu item 0 then resumes play instead of starting a new
    * game.
    */
   public static boolean levelLoaded;
   static Random random;
   static Image title;
   static Image numbers;
   static int animTimer;
   /**
    * Set by the player's paused animation in drawGame(); at the end of that frame nextWorld()
    * advances the level.
    */
   static boolean showEnding;
   /**
    * 32 by 32 grid stored row by row, indexed x + (y << 5). Values 1 to 32 are drawn as tiles and
    * 255 marks an empty cell.
    */
   public static int[] tileMap;
   public static int lineOff;
   /**
    * Offset in locStrings[0] where the next page of the in-game dialog starts, or -1 when the last
    * page is on screen.
    */
   static int dialogNextPage;
   /**
    * Offset in locStrings[0] where the page being drawn starts.
    */
   static int dialogPage;
   /**
    * Number of the "/rpg" entry on screen; chained dialogs increment it to load the next entry.
    */
   static int dialogStep;
   /**
    * Set when the dialog text ends in '?'; the soft keys then close it instead of opening the
    * menu.
    */
   static boolean dialogQuestion;
   /**
    * While true the player gets no input and monsters, particles and missiles are drawn but not
    * updated.
    */
   static boolean dialogOpen;
   /**
    * Set when the dialog text ends in '$'; fire on the last page then loads the following entry
    * instead of closing.
    */
   static boolean dialogChained;
   /**
    * Entries 4 to 7 hold the box's current x, y, width and height. drawDialog()'s animation moves
    * them toward entries 0 and 1.
    */
   public static int[] dialogRect;
   /**
    * Per-frame step of the box animation in drawDialog(); the box counts as settled once both
    * speeds reach zero.
    */
   public static int xSpeed;
   public static int ySpeed;
   public static boolean dialogSettled;
   /**
    * 0 gives a blue gradient box with no tail; values 1 to 4 pick other gradients and add a tail
    * that points at the player.
    */
   public static int dialogStyle;
   /**
    * Colour ramp filled in initResources(): for i from 1 to 100, entries i*3 to i*3+2 hold an RGB
    * triple.
    */
   public static int[] paletteColors;
   public static int colorR;
   public static int colorG;
   public static int colorB;
   public static int mapTileX;
   public static int mapTileY;
   public static int tileValue;
   /**
    * Counts down once per frame in play while above zero.
    */
   public static int blinkTimer;
   /**
    * While above zero, player input is not passed on; it counts down each frame, and on reaching 1
    * the level restarts, or the result screen opens if no lives are left.
    */
   public static int bannerTimer;
   public static Player player;
   public static Enemy boss;
   public static int coinCount;
   public static int highScore;
   /**
    * Six decimal digits of highScore, most significant first, used to pick glyphs from the numbers
    * strip.
    */
   public static int[] scoreDigits;
   /**
    * While above zero, each frame gets a random 0 to 7 pixel shake and the timer counts down.
    */
   public static int shakeTimer;
   /**
    * Tile coordinate of the top-left visible cell, set by updateCamera().
    */
   public static int mapScrollY;
   public static int mapScrollX;
   /**
    * Pixel point that updateCamera() centres the view on; it follows the player unless a dialog
    * holds it.
    */
   public static int cameraTargetX;
   public static int cameraTargetY;
   /**
    * Shake added to the tile origin this frame and removed again from cameraPixelX and
    * cameraPixelY.
    */
   static int shakeOffset;
   /**
    * Sub-tile pixel offset of the tile grid, between -15 and 0 away from the map edges.
    */
   static int offsetX;
   static int offsetY;
   /**
    * Tiles needed to cover the screen plus a spare column and row, worked out in state 3.
    */
   public static int viewTilesW;
   public static int viewTilesH;
   /**
    * World pixel at the screen's top-left; sprites subtract it from their world position to get
    * screen coordinates.
    */
   public static int cameraPixelX;
   public static int cameraPixelY;
   public static int mapPixelW;
   public static int mapPixelH;
   /**
    * Holds tile sheets and sprite sheets; drawing code picks entries by fixed index.
    */
   static Image[] spriteImages;
   static ObjectList missiles = new ObjectList();
   static ObjectList monsters = new ObjectList();
   static ObjectList particles = new ObjectList();
   /**
    * Worlds run 1 to 3 and levels 0 to 15 inside each world.
    */
   static int worldNumber;
   static int levelNumber;
   /**
    * Tells state 3 to reload the world's tile sheet and boss sprite.
    */
   static boolean levelChanged;
   private static NicknameForm nameForm;
   private static Reporter reporter;
   static String playerName = "";
   /**
    * Progress written to and read from the record store by saveProgress() and loadSave().
    */
   public static int savedWorld;
   public static int savedLevel;
   /**
    * Key codes treated as the left and right soft keys; a value of 0 turns off that soft key,
    * together with its star or pound alias.
    */
   public static int softLeftCode;
   public static int softRightCode;

   /**
    * Only resets flags and seeds the random generator with the start time; images, fonts and lists
    * wait for initGame() and initResources().
    */
   public GameCanvas() throws IOException {
      levelLoaded = false;
      gameState = 0;
      needRepaint = true;
      startTime = System.currentTimeMillis();
      random = new Random(startTime);
      dialogRect = new int[8];
      graphics = null;
      gameThread = null;
   }

   /**
    * Stores g in the static graphics field that all drawing helpers use, so they are only valid
    * while paint() is running.
    */
   public final void paint(Graphics g) {
      graphics = g;
      if (gameState == 4) {
         drawGame();
         return;
      }
      drawState();
   }

   /**
    * Must run before any frame, because drawState() uses the screen size and the palette loader
    * set here.
    */
   final synchronized void initGame() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      palette = new ImageLoader("/pal");
      loadSave();
      startThread();
   }

   /**
    * The null check keeps repeated calls from starting a second loop thread.
    */
   private void startThread() {
      if (gameThread == null) {
         gameThread = new Thread(this);
         running = true;
         needRepaint = true;

         gameThread.start();
      }
   }

   /**
    * serviceRepaints() blocks until paint() has finished, so all game logic runs on this thread
    * inside paint.
    */
   public final void run() {
      lastFpsTime = System.currentTimeMillis();
      while (running) {
         frameStartTime = System.currentTimeMillis();
         repaint();
         serviceRepaints();
         frameEndTime = System.currentTimeMillis();
         // fpsCount counts the frames since lastFpsTime and goes back to 0 once more than a second
         // has passed.
         if (frameEndTime - lastFpsTime > 1000L) {
            lastFpsTime = System.currentTimeMillis();
            fpsCount = 0;
         } else {
            ++fpsCount;
         }

         int delay;
         // Pads each frame to about 46 ms: a 10 ms frame sleeps 36 ms, while a frame of 44 ms or
         // more sleeps only 2 ms.
         if (frameEndTime - frameStartTime < 44L) {
            delay = 46 - (int)(frameEndTime - frameStartTime);
         } else {
            delay = 2;
         }

         try {
            Thread.sleep(delay);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * Draws one frame of a non-play screen and then reacts to keys. Many cases redraw only when
    * needRepaint is set.
    */
   private void drawState() {
      int centerX;
      switch(gameState) {
      // The logo image is loaded again on every frame the logo is shown; a load error only leaves
      // it off the screen.
      case 0 : // logo screen
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(0, 0, 0);

         try {
            graphics.drawImage(Image.createImage("/lg"), (screenWidth >> 1) - 36, (screenHeight >> 1) - 22, 0);
         } catch (IOException e) {
         }

         // The logo stays for at least 2 seconds measured from startTime, set at construction.
         if (frameEndTime - startTime > 2000L) {
             // Resources have to be ready before state 6, which draws the title, uses the font and
             // loads sheets through the palette loader.
             initResources();
             gameState = 6;
             return;
         }
         break;
      case 2 : // menu
         // Menu screen with the title, the box, the highlight bar, the high score and three
         // labels.
         centerX = screenWidth >> 1;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (needRepaint) {
            clearScreen();
            graphics.drawImage(title, centerX - 64, 0, 20);
            drawDialog();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The bar sits on row 68 + menuIndex * font height, the same rows where the three
            // labels are drawn below.
            int rowX = (screenWidth >> 1) - 58;
            int rowY = 68 + menuIndex * font.getHeight();
            graphics.setColor(255, 64, 0);
            graphics.fillRect(rowX, rowY, 115, font.getHeight());
            graphics.setColor(255, 255, 255);
            graphics.drawRect(rowX, rowY, 115, font.getHeight());

            rowX = (screenWidth >> 1) - 24;
            rowY = screenHeight - 12;

            // The numbers strip holds 8-pixel glyphs side by side, so moving the image left by
            // digit*8 inside an 8x10 clip shows that digit; digit 3 draws the strip at rowX - 24.
            for (int digit = 0; digit < 6; ++digit) {
               graphics.setClip(rowX, rowY, 8, 10);
               graphics.drawImage(numbers, rowX - (scoreDigits[digit] << 3), rowY, 20);
               rowX += 8;
            }

            graphics.setColor(255, 255, 255);
            int textY = 68;
            lineOff = 8;
            drawText(locStrings[1].toString(), -1, textY);
            lineOff += 8;
            textY += font.getHeight();
            drawText(locStrings[2].toString(), -1, textY);
            lineOff += 8;
            textY += font.getHeight();
            drawText(locStrings[3].toString(), -1, textY);
            lineOff += 8;
            needRepaint = false;
         }

         if (animTimer > 0) {
            --animTimer;
         } else {
            animTimer = 400;
         }

         // Moves the selection one row per press, and clears the latch here once the key is up.
         if (keyUpHeld && !keyUpLatched) {
            keyUpLatched = true;
            --menuIndex;
            if (menuIndex < 0) {
               menuIndex = 0;
            }

             needRepaint = true;
         } else if (!keyUpHeld) {
             keyUpLatched = false;
         }

         if (keyDownHeld && !keyDownLatched) {
            keyDownLatched = true;
            ++menuIndex;
            if (menuIndex > menuMax) {
               menuIndex = menuMax;
            }

             needRepaint = true;
         } else if (!keyDownHeld) {
             keyDownLatched = false;
         }

         // fireLatched is cleared only in keyReleased(), so a held fire key picks at most one
         // item.
         if (keyFireHeld && !fireLatched) {
             fireLatched = true;
            switch(menuIndex) {
            // Starts a new game at world 1, level 0 through state 3; if saved progress is past
            // that start, state 7 asks first whether to continue.
            case 0:
                if (!levelLoaded) {
                    worldNumber = 1;
                    levelNumber = 0;
                    gameState = 3;
                    levelChanged = true;
                    player.resetGame();
                    // Saved progress counts as past the start when savedLevel is above 0 or
                    // savedWorld is above 1.
                    if (savedLevel > 0 || savedWorld > 1) {
                       setDialogBox(0, screenHeight - 64, screenWidth, 48, 0);
                       needRepaint = true;
                        selectedIndex = 0;
                        gameState = 7; }
                } else {
                    // A level is already loaded, so play resumes without reloading.
                    lineOff = 0;
                    gameState = 4;
                }

                needRepaint = true;
                return;
            // Shows locStrings[10] page by page from offset 0 in state 5.
            case 1:
                textPos = 0;
                textId = 10;
                setDialogBox(4, (screenHeight >> 1) - 64, screenWidth - 8, 128, 0);
                gameState = 5;
                needRepaint = true;
                return;
            // Writes progress before asking the MIDlet to exit.
            case 2:
                saveProgress();
                startup.exit();
                break;
            default:
                break;
             }
            return;
        }
         break;
      // Level setup runs for a single frame: it clears the object lists, loads the map and spawns
      // enemies, sizes the view, then switches to play.
      case 3 : // preparing level data
         releaseResources();
         System.gc();
         levelLoaded = true;
         dialogOpen = false;
         // The tile sheet and boss image depend only on the world, so they are reloaded only when
         // the world changes or a new game starts.
         if (levelChanged) {
            spriteImages[0] = palette.load("/t" + worldNumber + "1");
            spriteImages[5] = palette.load("/d" + worldNumber);
         }

         loadLevelMap();
         gameState = 4;
         levelChanged = false;
         mapScrollX = 0;
         mapScrollY = 0;
         // For a 176-pixel-wide screen, (192 >> 4) + 1 gives 13 columns.
         viewTilesW = (screenWidth + 16 >> 4) + 1;
         viewTilesH = (screenHeight + 16 >> 4) + 1;
         // For width 176: 512 - 88 - 0 = 424, and because 176 is a multiple of 16 it then loses
         // 424 & 15 = 8, giving 416.
         mapPixelW = 512 - (screenWidth >> 1) - (screenWidth - (screenWidth >> 4 << 4) << 1);
         if ((screenWidth & 15) == 0) {
             mapPixelW -= 512 - (screenWidth >> 1) & 15;
         }

         mapPixelH = 512 - (screenHeight >> 1) - (screenHeight - (screenHeight >> 4 << 4) << 1);
         if ((screenHeight & 15) == 0) {
             mapPixelH -= 512 - (screenHeight >> 1) & 15;
         }

         blinkTimer = 16;
         bannerTimer = 0;
         // Starts the grid offset at the player's position inside its tile.
         offsetX = -(player.px & 15);
          offsetY = -(player.py & 15);
         coinCount = 0;

         int col;
          // Counts every cell holding tile value 24 across the whole grid.
          for(int row = 32; --row >= 0; ) {
            for(col = 32; --col >= 0; ) {
               if (tileMap[row + (col << 5)] == 24) {
                   ++coinCount;
               }
            }
         }
         needRepaint = true;
         saveProgress();
         cameraTargetX = player.px;
          cameraTargetY = player.py;
         // Each level opens with "/rpg" entry 2, which has the level and world numbers filled in.
         loadDialogText(2);
         showEnding = false;
         return;
      // Paged text opened from the menu.
      case 5:
         if (needRepaint) {
            drawDialog();
            graphics.setColor(255, 255, 255);
             // Each fire press redraws from the returned offset, which is the next page; once the
             // offset is -1, the next press goes back to the menu.
             textPos = drawMessage(dialogRect[4] + 28, dialogRect[5] + 4, textId, dialogRect[6] - 40, dialogRect[7] - 12, textPos, 0);
            drawDialogButtons(textPos >= 0, false);
            needRepaint = false;
         }

         if (keyFireHeld && !fireLatched) {
            fireLatched = true;
             if (textPos >= 0) {
                needRepaint = true;
                return;
            }

             textPos = 0;
             showMenu();
            return;
         }
         break;
      // Loading screen: it draws the progress bar and then loads one group of sheets per frame, so
      // the bar can update between loads.
      case 6: // loading resources
         graphics.setClip(0, 0, screenWidth, screenHeight);
         clearScreen();
         int barX = (screenWidth >> 1) - 32;
         int barY = screenHeight - 18;
         graphics.drawImage(title, (screenWidth >> 1) - 64, 0, 20);
         graphics.setColor(255, 255, 255);
         drawText(locStrings[13].toString(), -1, 100);
         int barWidth = 0;

         try {
            // Integer steps: loadStep 1 of 5 gives 1000/50 = 20, 100/20 = 5, 64/5 = 12 px; step 2
            // gives 32 px; steps 3 to 5 give 64 px. Step 0 divides by zero, which is caught, so
            // the bar stays empty.
            barWidth = 64 / (100 / (loadStep * 1000 / (loadTotal * 10)));
         } catch (Exception e) {
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(255, 128, 0);
         graphics.fillRect(barX, barY + 1, barWidth, 3);
         graphics.setColor(215, 78, 0);
         graphics.fillRect(barX, barY + 3, barWidth, 3);
         graphics.setColor(0, 0, 0);
         graphics.drawRect(barX, barY, 64, 6);
         // Steps 0 to 4 load sheets, step 5 loads none, and after step 5 loadStep passes loadTotal
         // and the menu opens.
         switch(loadStep) {
         case 0:
            spriteImages[4] = palette.load("/player");
            spriteImages[6] = palette.load("/a02");
            break;
         case 1:
            spriteImages[7] = palette.load("/fx");
            spriteImages[8] = palette.load("/bs");
            spriteImages[9] = palette.load("/playerb");
            break;
         case 2:
            spriteImages[10] = palette.load("/wrd");
            spriteImages[11] = palette.load("/fx2");
            spriteImages[12] = palette.load("/a03");
            break;
         case 3:
            spriteImages[15] = palette.load("/playerc");
            break;
         case 4:
            spriteImages[1] = palette.load("/t12");
            spriteImages[2] = palette.load("/t13");
            spriteImages[3] = palette.load("/t14");
            break;
         default:
            break;
         }

         ++loadStep;
         if (loadStep > loadTotal) {
            selectedIndex = 0;
            needRepaint = true;
            // A fire key still held from the logo screen stays latched, so it cannot pick a menu
            // item right away.
            if (keyFireHeld) {
               fireLatched = true;
            } else {
               fireLatched = false;
            }

            showMenu();
            return;
         }
         break;
      // Continue prompt: it pages through locStrings[11], and once the text is done the soft keys
      // choose between resuming saved progress and starting over.
      case 7:
          if (!dialogSettled || needRepaint) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            clearScreen();

            centerX = screenWidth >> 1;
            graphics.drawImage(title, centerX - 64, 0, 20);
            drawDialog();
            if (dialogSettled) {
               graphics.setColor(255, 255, 255);
                textPos = drawMessage(dialogRect[4] + 28, dialogRect[5] + 2, 11, dialogRect[6] - 32, dialogRect[7] - 12, selectedIndex, 8);
            }

            drawDialogButtons(textPos >= 0, textPos < 0);
         }

         // Fire turns the page by moving the drawing start to the offset drawMessage() returned.
         if (keyFireHeld && !fireLatched && textPos >= 0) {
            fireLatched = true;
             selectedIndex = textPos;
             if (selectedIndex >= 0) {
                needRepaint = true;
            }
         }

         // Continues from the saved world and level; a saved world beyond 3 falls back to world 1,
         // level 0.
         if (textPos < 0 && softLeftHeld && !softLeftLatched) {
            levelNumber = savedLevel;
            worldNumber = savedWorld;
            if (worldNumber > 3) {
               worldNumber = 1;
               levelNumber = 0;
            }

            gameState = 3;
            softLeftLatched = true;
         }

         // Starts again at world 1, level 0.
         if (textPos < 0 && softRightHeld && !softRightLatched) {
            worldNumber = 1;
            levelNumber = 0;
            gameState = 3;
            softRightLatched = true;
            return;
         }
         break;
      // Result screen: it pages through locStrings[9] and redraws every frame because needRepaint
      // is set again here.
      case 8:
          if (!dialogSettled || needRepaint) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            clearScreen();

            centerX = screenWidth >> 1;
            graphics.drawImage(title, centerX - 64, 0, 20);
            drawDialog();
            if (dialogSettled) {
               graphics.setColor(255, 255, 255);
                textPos = drawMessage(dialogRect[4] + 28, dialogRect[5] + 4, 9, dialogRect[6] - 32, dialogRect[7] - 12, selectedIndex, 8);
            }

            drawDialogButtons(textPos >= 0, textPos < 0);
            needRepaint = true;
         }

         if (keyFireHeld && !fireLatched && textPos >= 0) {
            fireLatched = true;
             selectedIndex = textPos;
             if (selectedIndex >= 0) {
                needRepaint = true;
            }
         }

         // Hands the display to a nickname form that starts with the current name; commandAction()
         // brings the canvas back.
         if (textPos < 0 && softLeftHeld && !softLeftLatched) {
            softLeftLatched = true;
            nameForm = new NicknameForm(playerName);
            nameForm.setCommandListener(this);
            startup.display.setCurrent(nameForm);
             selectedIndex = 0;
             gameState = 9;
         }

         // Returns to the menu without entering a name.
         if (textPos < 0 && softRightHeld && !softRightLatched) {
            softRightLatched = true;
             showMenu();
            return;
         }
         break;
      // After the name has been sent, this pages through locStrings[14].
      case 9:
         if (needRepaint) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            clearScreen();
            drawDialog();
            graphics.setColor(255, 255, 255);
             textPos = drawMessage(dialogRect[4] + 28, dialogRect[5] + 2, 14, dialogRect[6] - 32, dialogRect[7] - 12, selectedIndex, 8);
             needRepaint = true;
             drawDialogButtons(textPos >= 0, false);
         }

          // Fire is ignored until the reporter reports ready. After the last page, progress
          // including the name is saved and the menu opens.
          if (reporter.ready && keyFireHeld && !fireLatched) {
            fireLatched = true;
             selectedIndex = textPos;
             if (selectedIndex >= 0) {
                needRepaint = true;
                return;
            }

             saveProgress();
             showMenu();
            return;
         }
         break;
      // Ending screen: it shows the image nextWorld() put in spriteImages[0] and pages through
      // locStrings[15] while textPos is not -1.
      case 10:
         if (needRepaint) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(11, 84, 105);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int imageX = (screenWidth >> 1) - 36;
            int imageY = (screenHeight >> 1) - 56;
            graphics.drawImage(spriteImages[0], imageX, imageY, 20);
             if (textPos > -1) {
               drawDialog();
                if (dialogSettled) {
                  graphics.setColor(255, 255, 255);
                   textPos = drawMessage(dialogRect[4] + 28, dialogRect[5] + 2, 15, dialogRect[6] - 32, dialogRect[7] - 12, selectedIndex, 8);
                   drawDialogButtons(textPos >= 0, false);
                }
            }

             needRepaint = false;
         }

         // After the text ends, the first fire press sets loadStep to 1, which hides the box
         // because textPos is -1; the next press opens the result screen.
         if (keyFireHeld && !fireLatched) {
            fireLatched = true;
             selectedIndex = textPos;
             needRepaint = true;
             if (selectedIndex > -1) {
                needRepaint = true;
             } else if (loadStep == 0) {
                loadStep = 1;
            } else { needRepaint = true;
                showResult();
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * One play frame in order: soft keys, input to the player, camera, background, tiles, boss,
    * monsters, the player update and sprite, missiles, particles, dialog, banner, HUD, and the
    * level advance if showEnding is set.
    */
   private void drawGame() {
      ++animTimer;
      if (animTimer > 100) {
         animTimer = 0;
      }

      // While a question dialog is open the soft keys answer it further down instead of opening
      // the menu.
      if (!dialogQuestion) {

         if (softLeftHeld && !softLeftLatched) {
            showMenu();
         }

         if (softRightHeld && !softRightLatched) {
            showMenu();
         }
      }

      // actionHeld is set only on the first frame of a press, because fireLatched stays set until
      // the fire key is released.
      if (!dialogOpen) {
         if (bannerTimer == 0) {
            player.upHeld = keyUpHeld;
            player.downHeld = keyDownHeld;
            player.leftHeld = keyLeftHeld;
            player.rightHeld = keyRightHeld;
             if (keyFireHeld) {
                 if (!fireLatched) {
                    player.actionHeld = true;
                }
                 fireLatched = true;
            }
         }

         // With a dialog open the camera keeps its current target, which loadDialogText() may have
         // set.
         cameraTargetX = player.px;
         cameraTargetY = player.py;
      }

      updateCamera();

      graphics.setClip(0, 0, screenWidth, screenHeight);
      switch(worldNumber) {
      case 1:
         graphics.setColor(13, 17, 15);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         break;
      case 2:
         graphics.setColor(51, 47, 37);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         break;
      case 3:
         graphics.setColor(56, 34, 51);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         break;
      default:
         break;
      }

      try {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         // Tiles are drawn from the bottom-right cell toward the top-left; tileY starts one tile
         // below the last row and drops 16 before each row.
         int tileY = offsetY + (viewTilesH << 4) + shakeOffset;

         int row = viewTilesH;
         while(--row >= 0) {
            mapTileY = row + mapScrollY;
            tileY -= 16;
            int tileX = offsetX + (viewTilesW << 4) + shakeOffset;

            int col = viewTilesW;
            while(--col >= 0) {
               tileX -= 16;

               mapTileX = mapScrollX + col;

               // Cells outside the 32x32 grid are skipped, and so are values 0 and anything from
               // 33 up, such as 255.
               if (mapTileX < 32 && mapTileY < 32 && mapTileX >= 0 && mapTileY >= 0) {
                  tileValue = tileMap[mapTileX + (mapTileY << 5)];
                  if (tileValue != 0 && tileValue < 33) {
                     // Tile v maps to v-1: sheet (v-1) >> 3 and column (v-1) & 7, so for v = 12 it
                     // is sheet 1, column 3, and the image is drawn 48 px to the left.
                     --tileValue;
                     graphics.setClip(tileX, tileY, 16, 16);
                     graphics.drawImage(spriteImages[tileValue >> 3], tileX - ((tileValue & 7) << 4), tileY, 20);
                  }
               }
            }
         }
         if (shakeTimer > 0) {
            --shakeTimer;
         }

         // The boss is cut from spriteImages[5] through a 32x32 clip, with animMin selecting the
         // horizontal frame.
         int bossX = boss.x - cameraPixelX;
         int bossY = boss.y - cameraPixelY;
         graphics.setClip(bossX, bossY, 32, 32);
         graphics.drawImage(spriteImages[5], bossX - boss.animMin, bossY, 20);
         drawSprites();
         if (!dialogOpen) {
            player.update();
         }

         // While the player is paused, 20x20 frames from spriteImages[15] play over the boss,
         // moving 20 px every fourth frame; once animPos passes 60, showEnding is set.
         if (player.paused) {
            int x = boss.x - cameraPixelX + 6;
            int y = boss.y - cameraPixelY + 12;
            graphics.setClip(x, y, 20, 20);
            graphics.drawImage(spriteImages[15], x - player.animPos, y, 20);
            if (player.frameTimer > 0) {
               --player.frameTimer;
            } else {
               player.frameTimer = 3;
               player.animPos += 20;
               player.blinking = true;
               if (player.animPos > 60) {
                   showEnding = true;
               }
            }
         } else if (player.cooldown == 0 && player.stunTimer % 4 == 0) {
            int x = player.px - cameraPixelX;
            int y = player.py - cameraPixelY;
            graphics.setClip(x, y, 21, 21);
            graphics.drawImage(spriteImages[4], x - player.animPos, y - player.frameY, 20);
            player.bouncing = false;
            // The extra-jump overlay comes from spriteImages[9], drawn at a different offset and
            // source row depending on which way the player faces.
            if (player.extraJump) {
               if (player.facing < 0) {
                  y += 4;
                  graphics.setClip(x, y, 18, 11);
                  graphics.drawImage(spriteImages[9], x, y, 20);
               } else {
                  x += 3;
                  y += 4;
                  graphics.setClip(x, y, 18, 11);
                  graphics.drawImage(spriteImages[9], x, y - 11, 20);
               }
            }
            // The flying overlay is drawn 3 px above the player, moved 4 px opposite to facing 1,
            // with animFrame choosing the source row.
            if (player.flying) {
               int flyX = player.px - cameraPixelX;
               int flyY = player.py - cameraPixelY - 3;
               if (player.facing == 1) {
                  flyX -= 4;
               } else {
                  flyX += 4;
               }
               graphics.setClip(flyX, flyY, 21, 4);
               graphics.drawImage(spriteImages[9], flyX - 18, flyY - player.animFrame, 20);
            }
         }

         if (blinkTimer > 0) {
            --blinkTimer;
         }

         drawMissiles();
         drawItems();
      } catch (Exception e) {
         System.out.println(e);
      }

      // Draws the current page of locStrings[0] and handles its keys: fire goes to the next page,
      // loads the next chained entry, or closes the dialog.
      if (dialogOpen) {
         drawDialog();
         if (dialogSettled) {
            graphics.setColor(255, 255, 255);
             dialogNextPage = drawMessage(dialogRect[4] + 28, dialogRect[5] + 4, 0, dialogRect[6] - 40, dialogRect[7] - 12, dialogPage, 8);
         }

         drawDialogButtons(dialogNextPage >= 0, dialogQuestion);
         if (dialogSettled) {
            if (dialogQuestion) {
               if (softLeftHeld && !softLeftLatched) {
                  softLeftLatched = true;
                  dialogQuestion = false;
                  dialogOpen = false;
               }

               if (softRightHeld && !softRightLatched) {
                  softRightLatched = true;
                  dialogQuestion = false;
                  dialogOpen = false;
               }
            } else if (keyFireHeld && !fireLatched) {
               fireLatched = true;
                if (dialogNextPage >= 0) {
                    dialogPage = dialogNextPage;
                } else if (dialogChained) {
                   ++dialogStep;
                   loadDialogText(dialogStep);
                } else {
                    dialogOpen = false;
                }

            }
         }
      }
      // With no lives left, the banner from spriteImages[10] slides down as the timer falls,
      // because its y is 64 minus bannerTimer.
      if (bannerTimer > 0) {
         --bannerTimer;
         if (player.lives == 0) {
            int bannerX = (screenWidth >> 1) - 32;
            int bannerY = 64 - bannerTimer;
            graphics.setClip(bannerX, bannerY, 65, 11);
            graphics.drawImage(spriteImages[10], bannerX, bannerY, 20);
         }

         // If lives remain, state 3 reloads the same level; levelChanged is still false, so the
         // tile sheet is kept.
         if (bannerTimer == 1) {
            if (player.lives == 0) {
                needRepaint = true;
                levelLoaded = false;
                showResult();
            } else {
               gameState = 3;
            }
         }
      }

      // HUD: the lives icon and lives digit at the top left, and six score digits centred, all cut
      // from the numbers strip.
      graphics.setClip(4, 8, 14, 8);
      graphics.drawImage(numbers, -25, -2, 20);
      graphics.setClip(19, 8, 8, 10);
      // Same strip trick as the score digits: lives is used as the glyph index.
      graphics.drawImage(numbers, 19 - (player.lives << 3), 8, 20);
      int hudX = (screenWidth >> 1) - 24;

      for(int digit = 0; digit < 6; ++digit) {
         graphics.setClip(hudX, 8, 8, 10);
         graphics.drawImage(numbers, hudX - (player.scoreDigits[digit] << 3), 8, 20);
         hudX += 8;
      }
      // Advancing here, after the whole frame is drawn, lets the next frame run state 3 or state
      // 10 in drawState().
      if (showEnding) {
         nextWorld();
      }
   }

   /**
    * Clears the object lists and stops the loop; the thread ends after the frame in progress.
    */
   public static void stopGame() {
      releaseResources();
      System.gc();

      running = false;
   }

   /**
    * Only sets held flags; it never changes game state directly. Keys 1, 3, 7 and 9 set two
    * directions for diagonals, 5 is fire, and the device's game actions are mapped as well.
    */
   protected final void keyPressed(int keyCode) {

      // Star and pound act as the left and right soft keys, but only while the soft key codes are
      // nonzero; the defaults set in the static block are -6 and -7.
      if (softLeftCode != 0 && (keyCode == softLeftCode || keyCode == KEY_STAR)) {
         softLeftHeld = true;
      }

      if (softRightCode != 0 && (keyCode == softRightCode || keyCode == KEY_POUND)) {
         softRightHeld = true;
      }

      // keyState records digit keys by number, in addition to the direction flags they set.
      if (keyCode == KEY_NUM0) {
         keyState[0] = true;
      }

      if (keyCode == KEY_NUM1) {
         keyLeftHeld = true;
         keyUpHeld = true;
         keyState[1] = true;
      }

      if (keyCode == KEY_NUM2) {
         keyUpHeld = true;
         keyState[2] = true;
      }

      if (keyCode == KEY_NUM3) {
         keyRightHeld = true;
         keyUpHeld = true;
         keyState[3] = true;
      }

      if (keyCode == KEY_NUM4) {
         keyLeftHeld = true;
         keyState[4] = true;
      }

      if (keyCode == KEY_NUM5) {
         keyFireHeld = true;
         keyState[5] = true;
      }

      if (keyCode == KEY_NUM6) {
         keyRightHeld = true;
         keyState[6] = true;
      }

      if (keyCode == KEY_NUM7) {
         keyLeftHeld = true;
         keyDownHeld = true;
         keyState[7] = true;
      }

      if (keyCode == KEY_NUM8) {
         keyDownHeld = true;
         keyState[8] = true;
      }

      if (keyCode == KEY_NUM9) {
         keyRightHeld = true;
         keyDownHeld = true;
         keyState[9] = true;
      }

      // Reached for every key, so arrow keys and the device fire key work alongside the digit
      // keys.
      switch(this.getGameAction(keyCode)) {
      case UP:
         keyUpHeld = true;
         return;
      case LEFT:
         keyLeftHeld = true;
         return;
      case RIGHT:
         keyRightHeld = true;
         return;
      case DOWN:
         keyDownHeld = true;
         return;
      case FIRE:
         keyFireHeld = true;
      default:
      }
   }

   /**
    * Releasing any key clears both soft-key flags and their latches, whichever key it was.
    */
   protected final void keyReleased(int keyCode) {
      // Releasing star during play opens the menu.
      if (keyCode == KEY_STAR && gameState == 4) {
         showMenu();
      }
      softLeftHeld = false;
      softLeftLatched = false;
      softRightHeld = false;
      softRightLatched = false;
      if (keyCode == KEY_NUM0) {
         keyState[0] = false;
         keyReleasedState[0] = false;
      }

      if (keyCode == KEY_NUM1) {
         keyLeftHeld = false;
         keyUpHeld = false;
         keyReleasedState[1] = false;
         keyState[1] = false;
      }

      if (keyCode == KEY_NUM2) {
         keyUpHeld = false;
         keyReleasedState[2] = false;
         keyState[2] = false;
      }

      if (keyCode == KEY_NUM3) {
         keyRightHeld = false;
         keyUpHeld = false;
         keyReleasedState[3] = false;
         keyState[3] = false;
      }

      if (keyCode == KEY_NUM4) {
         keyLeftHeld = false;
         keyReleasedState[4] = false;
         keyState[4] = false;
      }

      // Clearing fireLatched on release is what allows the next fire press to act.
      if (keyCode == KEY_NUM5) {
         keyFireHeld = false;
         fireLatched = false;
         keyReleasedState[5] = false;
         keyState[5] = false;
      }

      if (keyCode == KEY_NUM6) {
         keyRightHeld = false;
         keyReleasedState[6] = false;
         keyState[6] = false;
      }

      if (keyCode == KEY_NUM7) {
         keyLeftHeld = false;
         keyDownHeld = false;
         keyReleasedState[7] = false;
         keyState[7] = false;
      }

      if (keyCode == KEY_NUM8) {
         keyDownHeld = false;
         keyReleasedState[8] = false;
         keyState[8] = false;
      }

      if (keyCode == KEY_NUM9) {
         keyRightHeld = false;
         keyDownHeld = false;
         keyReleasedState[9] = false;
         keyState[9] = false;
      }

      switch(this.getGameAction(keyCode)) {
      case UP:
         keyUpHeld = false;
         return;
      case LEFT:
         keyLeftHeld = false;
         return;
      case RIGHT:
         keyRightHeld = false;
         return;
      case DOWN:
         keyDownHeld = false;
         return;
      case FIRE:
         keyFireHeld = false;
         fireLatched = false;
      default:
      }
   }

   protected final void hideNotify() {
   }

   protected final void showNotify() {
   }

   /**
    * When play resumes the menu is shown. If fire is still held it is latched, so the menu needs a
    * fresh press.
    */
   public final void resumeGame() {
      needRepaint = true;
      if (gameState == 4) {
         showMenu();
         if (keyFireHeld) {
            fireLatched = true;
         }
      }
   }

   /**
    * Empties the missile, monster and particle lists before a level is set up and when the game
    * stops.
    */
   private static void releaseResources() {
      particles.clear();
      missiles.clear();
      monsters.clear();
      System.gc();
   }

   /**
    * An x of -1 centres the text: a 40-pixel string on a 128-pixel screen starts at 64 - 20 = 44.
    */
   private static void drawText(String text, int x, int y) {
      int width = font.stringWidth(text);
      if (x == -1)
         x = (GameCanvas.screenWidth >> 1) - (width >> 1);

      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT );
   }

   /**
    * Record layout is world int, level int, high score int, then the name in UTF; saveProgress()
    * writes the same order. Any exception is ignored, so the fields keep whatever was set before
    * it.
    */
   private static void loadSave() {
      SaveStore store = new SaveStore("Firby");
      try {
         // When no record exists yet, the defaults below are written so the next load finds one.
         if (store.load()) {
            savedWorld = store.input.readInt();
            savedLevel = store.input.readInt();
            highScore = store.input.readInt();
            playerName = store.input.readUTF();
            return;
         }

         // no stored data yet: write the defaults
         savedWorld = 1;
         savedLevel = 0;
         highScore = 0;
         playerName = "";
         store.output.writeInt(savedWorld);
         store.output.writeInt(savedLevel);
         store.output.writeInt(highScore);
         store.output.writeUTF(playerName);
         store.save();
      } catch (Exception e) {
      }
   }

   /**
    * Rewrites the whole record from the current static fields; any failure is ignored.
    */
   private static void saveProgress() {
      SaveStore store = new SaveStore("Firby");
      try {
         store.output.writeInt(savedWorld);
         store.output.writeInt(savedLevel);
         store.output.writeInt(highScore);
         store.output.writeUTF(playerName);
         store.save();
      } catch (Exception e) {
      }
   }

   /**
    * Splits highScore into six digits. For 4075 the result is [0,0,4,0,7,5], and a score above
    * 999999 keeps only its lowest six digits.
    */
   private static void encodeScore() {
      int score = highScore;

      for(int digit = 5; --digit >= 0; ) {
         scoreDigits[digit] = 0;
      }

      // The loop above clears indices 4 to 0; index 5 is always written here, so a score of 0
      // shows six zeros.
      scoreDigits[5] = score % 10;
      int tens = score / 10;
      if (tens != 0) {
         scoreDigits[4] = tens % 10;
      }

      int hundreds = tens / 10;
      if (hundreds != 0) {
         scoreDigits[3] = hundreds % 10;
      }

      int thousands = hundreds / 10;
      if (thousands != 0) {
         scoreDigits[2] = thousands % 10;
      }

      int tenThousands = thousands / 10;
      if (tenThousands != 0) {
         scoreDigits[1] = tenThousands % 10;
      }

      int hundredThousands = tenThousands / 10;
      if (hundredThousands != 0) {
         scoreDigits[0] = hundredThousands % 10;
      }

   }

   /**
    * Called once the logo has been shown. It builds the player, the sprite table, the fixed
    * images, the score digits, the map, the colour ramp, the key arrays, the font, the object
    * lists and message texts 1 to 15.
    */
   private void initResources() {
      // The reporter is configured only the first time, so calling this again keeps the existing
      // one.
      if (reporter == null) {
         reporter = new Reporter();
         Reporter.setMode(1);
         Reporter.setKey("YOUR_REPORTER_KEY");
         Reporter.setLimit(64);
      }
      loadStep = 0;
      loadTotal = 5;
      player = new Player();
      // Slots 0 and 5 hold the current world's tile set and boss sprite, 1 to 3 further tile
      // sheets, and the rest sprite sheets loaded in steps below.
      spriteImages = new Image[17];
      title = palette.load("/tit");
      numbers = palette.load("/nrs");
      spriteImages[13] = palette.load("/brdr");
      spriteImages[14] = palette.load("/mnu");
      // encodeScore() writes into this array, so it has to exist before that call.
      scoreDigits = new int[6];
      encodeScore();
      tileMap = new int[1024];
      paletteColors = new int[364];

      colorR = 100;
      colorG = 220;
      colorB = 255;

      int i;
      // Entry 100 gets (100, 220, 255), and each lower entry is 3 less per channel, stopping at 0;
      // entry 99 is (97, 217, 252). Entry 0 stays all zero.
      for(i = 100; i > 0; --i) {
         paletteColors[i * 3] = colorR;
         paletteColors[i * 3 + 1] = colorG;
         paletteColors[i * 3 + 2] = colorB;
         if (colorB > 3) {
            colorB -= 3;
         } else {
            colorB = 0;
         }

         if (colorG > 3) {
            colorG -= 3;
         } else {
            colorG = 0;
         }

         if (colorR > 3) {
            colorR -= 3;
         } else {
            colorR = 0;
         }
      }

      keyState = new boolean[10];
      keyReleasedState = new boolean[10];

      // Array elements already start as false; this loop sets them again after the arrays are
      // replaced.
      for(i = 9; i >= 0; --i) {
         keyState[i] = false;
         keyReleasedState[i] = false;
      }

      font = Font.getDefaultFont();
      missiles = new ObjectList();
      monsters = new ObjectList();
      particles = new ObjectList();

      // Slot 0 is left for dialog text; ids 1 to 15 match the 1-based entries read by
      // loadLocalized().
      for(i = 1; i < 16; ++i) {
         locStrings[i] = new StringBuffer(loadLocalized("/loc", i));
      }

   }

   /**
    * Switches to the three-item menu with the first row selected, and sets the box to 124 px wide,
    * centred, at y = 64.
    */
   private void showMenu() {
      System.gc();
      animTimer = 300;
      gameState = 2;
      System.gc();
      menuIndex = 0;
      menuMax = 2;

      int boxHeight;
      // Box height is the font height times 3 plus 8, with a minimum of 64; a 14-pixel font gives
      // 50, which is raised to 64.
      if ((boxHeight = font.getHeight() * (menuMax + 1) + 8) < 64) {
         boxHeight = 64;
      }
      setDialogBox((screenWidth >> 1) - 62, 64, 124, boxHeight, 0);
         needRepaint = true;
   }

   /**
    * Updates each monster unless a dialog is open, removes those flagged for removal, and draws
    * the rest that are near the screen.
    */
   private void drawSprites() {
      for(int index = monsters.size; --index >= 0; ) {
         Enemy monster;
         if ((monster = (Enemy) monsters.get(index)) != null) {
            if (!dialogOpen) {
               monster.update();
            }

            if (monster.removeMe) {
               // When a kind-4 monster is removed, the player is stopped and, for certain world
               // and level pairs, a story entry from "/rpg" opens.
               if (monster.kind == 4) {
                  player.vx = 0;
                  player.rightHeld = false;
                  player.leftHeld = false;
                  switch (worldNumber) {
                  case 1:
                     switch (levelNumber) {
                     case 0:
                        loadDialogText(1);
                        break;
                     case 5:
                        loadDialogText(3);
                        break;
                     case 6:
                        loadDialogText(4);
                     }
                     break;
                  case 2:
                     switch (levelNumber) {
                     case 0:
                        loadDialogText(5);
                     }
                     break;
                  case 3:
                     switch (levelNumber) {
                     case 0:
                        loadDialogText(6);
                     }
                  }
               }

                monsters.remove(index);
               continue;
            }

            int mx = monster.x - cameraPixelX;
            int my = monster.y - cameraPixelY;
            // Monsters more than 24 px beyond the left or top edge, or past the right or bottom
            // edge, are not drawn, and neither are those with variant 0. variant is used directly
            // as the sprite sheet index.
            if (my >= -24 && my < screenHeight && mx >= -24 && mx < screenWidth && monster.variant > 0) {
               // Kind 7 gets two 7x8 trailing pieces at one half and three quarters of its offset
               // from the spawn point; a 40 px offset puts them 20 and 30 px back toward the spawn
               // point.
               if (monster.kind == 7) {
                  int sx = mx - (monster.x - monster.spawnX >> 1);
                  int sy = my - (monster.y - monster.spawnY >> 1);
                  graphics.setClip(sx, sy, 7, 8);
                  graphics.drawImage(spriteImages[8], sx - 32, sy, 20);
                  sx -= monster.x - monster.spawnX >> 2;
                  sy -= monster.y - monster.spawnY >> 2;
                  graphics.setClip(sx, sy, 7, 8);
                  graphics.drawImage(spriteImages[8], sx - 32, sy, 20);
                  mx = monster.x - cameraPixelX;
                  my = monster.y - cameraPixelY;
               }

               graphics.setClip(mx, my, monster.sizeX, monster.sizeY);
               graphics.drawImage(spriteImages[monster.variant], mx - monster.animPos, my - monster.frameY, 20);
            }
         }
      }
    }

   /**
    * Updates particles unless a dialog is open, removes finished ones, and draws each one from its
    * own sheet and source offset.
    */
   private static void drawItems() {
      for(int index = particles.size; --index >= 0; ) {
         Particle item;
         if ((item = (Particle) particles.get(index)) != null) {
            if (!dialogOpen) {
               item.update();
            }

            if (item.done) {
                particles.remove(index);
               continue;
            }

            int ix = item.x - cameraPixelX;
            int iy = item.y - cameraPixelY;
            // Particles are culled only by vertical position.
            if (iy >= -24 && iy < screenHeight) {
               graphics.setClip(ix, iy, item.width, item.height);
               graphics.drawImage(spriteImages[item.imageIndex], ix - item.offsetX, iy - item.offsetY, 20);
            }
         }
      }

   }

   /**
    * Moves each missile, checks it against the player and against every monster, removes the dead
    * ones and draws the rest from spriteImages[8].
    */
   private static void drawMissiles() {
      for(int index = missiles.size; --index >= 0; ) {
         Projectile m;
         if ((m = (Projectile) missiles.get(index)) != null) {
            if (!dialogOpen) {
               m.tick();
            }

            // Checked every frame the missile is alive, against a 24x24 box at the player's
            // position.
            if (m.collidesWith(player.px, player.py, 24, 24, 1)) {
               player.loseLife();
            }

            for(int target = monsters.size; --target >= 0; ) {
               Enemy enemy;
               // A missile that hits a monster dies only if that monster's onHit returns true for
               // the missile's dx.
               if ((enemy = (Enemy) monsters.get(target)) != null && m.collidesWith(enemy.x, enemy.y, enemy.sizeX, enemy.sizeY, 0) && enemy.onHit(m.dx)) {
                   m.dead = true;
               }
            }

            if (m.dead) {
                missiles.remove(index);
               continue;
            }

            int mx = m.x - cameraPixelX;
            int my = m.y - cameraPixelY;
            graphics.setClip(mx, my, m.width, m.height);
            graphics.drawImage(spriteImages[8], mx - m.phase, my - m.frame, 20);
         }
      }

   }

   static {
      // Sixteen slots: slot 0 for dialog text and slots 1 to 15 for the loaded messages.
      locStrings = new StringBuffer[16];
      softLeftCode = -6;
      softRightCode = -7;
      loadStep = 0;
      loadTotal = 0;
   }

   /**
    * On OK from the nickname form, the display goes back to the canvas, the name is stored, a line
    * with the screen size and a score record are sent through the reporter, and state 9 waits for
    * reporter.ready.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == NicknameForm.okCommand) {
         startup.display.setCurrent(this);
         playerName = NicknameForm.nicknameField.getString();
         nameForm = null;
         // The line packs fields as key:value pairs separated by '|'.
         Reporter.addLine("A:2|W:" + GameCanvas.screenWidth + "|H:" + GameCanvas.screenHeight);
         Reporter.record(playerName, player.score, player.scoreText);
         reporter.flush();
         needRepaint = true;
         gameState = 9;
      }

   }

   /**
    * Ends the current run and opens the result screen with a 48 px box centred vertically.
    */
   private void showResult() {
      levelLoaded = false;
      // Only a positive score above the stored best replaces it, and only then are the digits
      // rebuilt and the record saved.
      if (player.score > highScore && player.score > 0) {
         highScore = player.score;
         encodeScore();
         saveProgress();
      }

      needRepaint = true;
      setDialogBox(0, (screenHeight >> 1) - 24, screenWidth, 48, 0);
      selectedIndex = 0;
      gameState = 8;
   }

   // Draws the text of locStrings[textId] word by word from position start; returns where to continue, or -1 when done.
   private static int drawMessage(int x, int y, int textId, int maxWidth, int maxHeight, int start, int menu) {
      // Text markup: spaces split words, ';' starts a new line, '%' ends the page, and a word
      // starting with '#' plus a digit draws that icon from spriteImages[14] instead of text.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int top = y + 4;
      int cx = x;
      int end = locStrings[textId].length() - 1;
      // Each word, with its trailing space, has to fit in these 32 chars.
      char[] chars = new char[32];
      int current = start;
      int index = start;
      boolean done = false;

      // A nonzero menu value draws a 24x24 icon left of the text, at column menu & 3 and row menu
      // >> 2; menu 8 gives column 0, row 2.
      if (menu != 0) {
         graphics.setClip(cx - 24, y + 4, 24, 24);
         graphics.drawImage(spriteImages[14], cx - 24 - (menu & 3) * 24, y + 4 - (menu >> 2) * 24, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      while (!done) {
         // Moves current to the next space, ';' or '%', or to the end of the text.
         while (current < end && locStrings[textId].charAt(current) != ' ' && locStrings[textId].charAt(current) != ';' && locStrings[textId].charAt(current) != '%') {
            ++current;
         }

         // A trailing space stays with its word so the width measured includes it; ';' and '%' are
         // handled below and are not drawn.
         if (locStrings[textId].charAt(current) != ';' && locStrings[textId].charAt(current) != '%' && current <= end) {
            ++current;
         }

         locStrings[textId].getChars(index, current, chars, 0);
         // The digit after '#' selects the icon in the same 4-column grid as the menu icon.
         if (chars[0] == '#') {
            int icon = chars[1] - '0';
            graphics.setClip(cx - 24, y, 24, 24);
            graphics.drawImage(spriteImages[14], cx - 24 - (icon & 3) * 24, y - (icon >> 2) * 24, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         } else {
            // A word that would pass the right edge goes to the next line, even if it is the first
            // word on the line.
            if (cx + font.charsWidth(chars, 0, current - index) > x + maxWidth) {
               y += font.getHeight();
               cx = x;
            }

            // A word is drawn only if a whole line still fits within maxHeight of the box top.
            if (y + font.getHeight() <= top + maxHeight) {
               graphics.drawChars(chars, 0, current - index, cx, y, 20);
               cx += font.charsWidth(chars, 0, current - index);
            } else {
               // A word that does not fit ends the page, and the offset returned points back so
               // the next page can resume there.
               current = index - 1;
               done = true;
            }
         }

         // ';' moves to the start of the next line and is skipped.
         if (current < end && locStrings[textId].charAt(current) == ';') {
            cx = x;
            y += font.getHeight();
            if (current < end) {
               ++current;
            }
         }

         // '%' is skipped and ends the page, so the next call starts right after it.
         if (current < end && locStrings[textId].charAt(current) == '%') {
            if (current < end) {
               ++current;
            }

            done = true;
         }

         // Stops once no further line fits or the end of the text is reached.
         if (y + font.getHeight() > top + maxHeight || current >= end) {
            done = true;
         }

         index = current;
      }

      // -1 tells the caller the text is finished; any other value is where the next page starts.
      if (current >= end)
         return -1;
      return current;
   }

   /**
    * Fills the whole screen with the background colour used by the menu and prompt screens.
    */
   private static void clearScreen() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(96, 87, 137);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Moves to the next level and saves. Level 15 of world 1 becomes level 0 of world 2, and after
    * world 3 the score is computed, the world goes back to 1 and the ending screen opens instead
    * of state 3.
    */
   private void nextWorld() {
      ++levelNumber;
      gameState = 3;
      // Any change of world sets levelChanged so that state 3 reloads the tile sheet and boss
      // image.
      if (levelNumber > 15) {
         levelNumber = 0;
         ++worldNumber;
         if (worldNumber > 3) {
            player.computeScore();
            worldNumber = 1;
            levelLoaded = false;
            gameState = 10;
            spriteImages[0] = palette.load("/end");
            loadStep = 0;
            textPos = 0;
            selectedIndex = 0;
            setDialogBox(4, 4, screenWidth - 8, 64, 0);
         }

          levelChanged = true;
      }

      // The save is written even after the ending, so continuing later starts at world 1, level 0.
      savedLevel = levelNumber;
      savedWorld = worldNumber;
      needRepaint = true;
      saveProgress();
   }

   /**
    * Fills tileMap from the map file, then turns marker codes into objects: the player start,
    * monsters and empty cells. Only tile values 1 to 32 remain in the grid.
    */
   private static void loadLevelMap() {
      readMapFile();

      int y = 32; while(--y >= 0) {
         int x = 32; while(--x >= 0) {
            // Code 0 becomes 255, the empty marker that drawGame() skips.
            if (tileMap[x + (y << 5)] == 0) {
               tileMap[x + (y << 5)] = 255;
            }

            tileValue = tileMap[x + (y << 5)];
            // Code 33 is the player start; the player is placed at this cell and the cell is
            // emptied.
            if (tileValue == 33) {
               player.respawn(x, y);
               tileMap[x + (y << 5)] = 255;
            }

            if (tileValue == 34) {
               monsters.add(new Enemy(x, y, 0, 0, 0, (byte)0, 5));
               tileMap[x + (y << 5)] = 255;
            }

            // Code 4 spawns a monster but also stays as a drawable tile, because it is below 33.
            if (tileValue == 4) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)5, 0)); }
            if (tileValue == 41) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)1, 6)); }
            if (tileValue == 42) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)2, 6)); }
            if (tileValue == 43) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)3, 8)); }
            if (tileValue == 44) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)6, 6)); }
            if (tileValue == 45) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)7, 11)); }
            if (tileValue == 46) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)1, 12)); }
            if (tileValue == 47) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)2, 12)); }
            if (tileValue == 48) { monsters.add(new Enemy(x, y, 0, 0, 0, (byte)8, 1)); }

            // Codes 65 to 68 spawn kind 4 monsters, passing code - 64, that is 1 to 4, as the last
            // argument.
            if (tileValue > 64 && tileValue < 69) {
               monsters.add(new Enemy(x, y, 0, 0, 0, (byte)4, tileValue - 64));
            }

            // Every code above 32, including 255, ends up as 255, so no marker is drawn as a tile.
            if (tileMap[x + (y << 5)] > 32) {
               tileMap[x + (y << 5)] = 255;
            }
         }
      }
      animTimer = 0;
   }

   // Reads the 16 rows of the current level (16 bytes each) from the world's map file into the centre of tileMap.
   private static void readMapFile() {
      // Each 256-byte row of the map file holds 16 levels of 16 bytes side by side; the level's
      // slice of each row goes into columns 8 to 23 of grid rows 8 to 23.
      int mapIndex = 0;
      int y = 8;
      int rowsRead = 0;
      // The slice starts at levelNumber * 16, so level 2 uses bytes 32 to 47 of each row.
      int levelStart = levelNumber << 4;
      int x = 8;

      try {
         InputStream fis = String.class.getResourceAsStream("/m" + worldNumber + ".map");

         int read;
         while((read = fis.read()) >= 0) {
            // Bytes outside this level's slice are read and skipped.
            if(mapIndex >= levelStart && mapIndex < levelStart + 16) {
               tileMap[x + (y << 5)] = read;
               if (tileMap[x + (y << 5)] == 0) {
                  tileMap[x + (y << 5)] = 255;
               }
               // Wraps back to column 8 after the 16th byte of the slice.
               if(++x == 24) x = 8;
            }
            // Each 256 bytes is one map row; the read stops after 16 rows, which is 4096 bytes.
            if(++mapIndex == 256){ mapIndex = 0; y++; rowsRead++; }
            if(rowsRead >= 16) { break; }
         }
         fis.close();
      } catch (IOException e) {
         System.out.println("mapload(): " + e);
      }
   }

   /**
    * Sizes the in-game dialog box from the text length and places it, either centred near the top
    * or above the player. The page offsets are reset to 0 and the camera is updated first, so the
    * player's screen position is current.
    */
   private static void showDialog(int style) {
      dialogPage = 0;
      dialogNextPage = 0;
      updateCamera();

      int boxW;
      int boxH;
      // Fewer than 16 chars gives 72 px and 2 lines, fewer than 32 gives 108 px and 3 lines, and
      // longer text gets nearly the full screen width.
      if (locStrings[0].length() < 16) {
         boxW = 72;
         boxH = font.getHeight() * 2;
      } else if (locStrings[0].length() < 32) {
         boxW = 108;
         boxH = font.getHeight() * 3;
      } else {
         boxW = screenWidth - 8;
         boxH = font.getHeight() * 3 + 8;
      }

      int boxX;
      int boxY;
      // Style 0 centres the box horizontally at y = 14.
      switch(style) {
      case 0:
         boxX = (screenWidth >> 1) - (boxW >> 1);
         boxY = 14;
         break;
      // Other styles put the box above the player, 8 px higher than its own height, and then clamp
      // it on screen; for a player at screen y 100 and a 42 px box, y = 100 - 50 = 50.
      default:
         boxX = player.px - cameraPixelX;
         boxY = player.py - cameraPixelY - (boxH + 8);
         if (boxY < 0) {
            boxY = 0;
         } else if (boxY + boxH > screenHeight) {
            boxY = screenHeight - boxH;
         }

         if (boxX < 0) {
            boxX = 0;
         } else if (boxX + boxW > screenWidth) {
            boxX = screenWidth - boxW;
         }
      }

      setDialogBox(boxX, boxY, boxW, boxH, style);
      dialogOpen = true;
   }

   /**
    * Loads "/rpg" entry number line into locStrings[0], fills in the placeholders, reads the style
    * prefix and end markers, and opens the box.
    */
   private void loadDialogText(int line) {
      dialogStep = line;
      locStrings[0] = new StringBuffer(loadLocalized("/rpg", line));

      // replace %1 with the level number and %2 with the world number
      for(int pos = 0; pos < locStrings[0].length(); ++pos) {
         // '%' and the digit after it are replaced by a number: 1 inserts levelNumber + 1 and 2
         // inserts worldNumber.
         if (locStrings[0].charAt(pos) == '%') {
            locStrings[0].deleteCharAt(pos);
            int code = locStrings[0].charAt(pos) - '0';
            locStrings[0].deleteCharAt(pos);
            switch(code) {
            case 1:
               locStrings[0].insert(pos, levelNumber + 1);
               break;
            case 2:
               locStrings[0].insert(pos, worldNumber);
            }
         }
      }

      int style;
      // A leading '&' plus a digit sets the box style, and both characters are removed; with no
      // prefix the style is 1. Any style above 0 moves the camera target onto the player.
      if (locStrings[0].charAt(0) == '&') {
         locStrings[0].deleteCharAt(0);
         style = locStrings[0].charAt(0) - '0';
         locStrings[0].deleteCharAt(0);
         if (style > 0) {
            cameraTargetX = player.px;
            cameraTargetY = player.py;
         }
      } else {
         style = 1;
      }

      showDialog(style);
      dialogChained = false;
      // A final '?' stays in the text and turns the dialog into a question answered with the soft
      // keys.
      if (locStrings[0].charAt(locStrings[0].length() - 1) == '?') {
         dialogQuestion = true;
      } else {
         dialogQuestion = false;
      }

      // A final '$' is removed and chains the dialog to the next entry.
      if (locStrings[0].charAt(locStrings[0].length() - 1) == '$') {
         dialogChained = true;
         locStrings[0].deleteCharAt(locStrings[0].length() - 1);
      }

   }

   /**
    * Sets the current rectangle and marks it settled at once, so drawDialog() draws it in place
    * without animating.
    */
   private static void setDialogBox(int x, int y, int width, int height, int style) {
      dialogSettled = false;
      dialogRect[4] = x;
      dialogRect[5] = y;
      dialogRect[6] = width;
      dialogRect[7] = height;
      // Because dialogSettled is set here, screens waiting on it draw their text on the first
      // frame.
      dialogSettled = true;
      dialogStyle = style;
   }

   /**
    * Draws the dialog box: it animates the rectangle if it is not settled, then draws the gradient
    * fill, the edges, the corners and, for nonzero styles, a tail toward the player.
    */
   private static void drawDialog() {
      // Each frame x moves by xSpeed while the width shrinks by twice that, keeping the box
      // centred; the speed reverses and shrinks whenever the box passes its target in
      // dialogRect[0] and dialogRect[1].
      if (!dialogSettled) {
         dialogRect[4] += xSpeed;
          dialogRect[6] -= xSpeed << 1;
         if (dialogRect[4] > dialogRect[0] && xSpeed > 0) {
            xSpeed = -xSpeed;
            if (xSpeed < -1) {
               xSpeed >>= 1;
            }
         } else if (dialogRect[4] < dialogRect[0] && xSpeed < 0) {
            xSpeed = -(xSpeed - 2);
            if (xSpeed > 1) {
               xSpeed >>= 1;
            }
         } else if (dialogRect[4] == dialogRect[0] && xSpeed < 2 && xSpeed > -2) {
            xSpeed = 0;
         }

         dialogRect[5] += ySpeed;
          dialogRect[7] -= ySpeed << 1;
         if (dialogRect[5] > dialogRect[1] && ySpeed > 0) {
            ySpeed = -(ySpeed >> 1);
            if (ySpeed < -1) {
               ySpeed >>= 1;
            }
         } else if (dialogRect[5] < dialogRect[1] && ySpeed < 0) {
            ySpeed = -(ySpeed >> 1);
            if (ySpeed > 1) {
               ySpeed >>= 1;
            }
         } else if (dialogRect[5] == dialogRect[1] && ySpeed < 2 && ySpeed > -2) {
            ySpeed = 0;
         }

         if (xSpeed == 0 && ySpeed == 0) {
            dialogSettled = true;
         }
      }

      graphics.setClip(dialogRect[4] + 2, dialogRect[5] + 2, dialogRect[6] - 4, dialogRect[7] - 4);
      int bandY = dialogRect[5] + dialogRect[7] - 10;
      // The fill is drawn in 8-pixel bands from the bottom up; a 48 px box gives (46 >> 3) + 1 = 6
      // bands. Higher bands, nearer the top, get larger colour values.
      int band = (dialogRect[7] - 2 >> 3) + 1;

      while(--band >= 0) {
         switch(dialogStyle) {
            case 0:
               graphics.setColor(16 + (band << 1), 80 + (band << 1), 128 + (band << 3));
               break;
            case 1:
               graphics.setColor(64 + (band << 3), (band << 1), 32 + (band << 1));
               break;
            case 2:
               graphics.setColor(208 + (band << 2), 64 + (band << 3), (band << 2));
               break;
            case 3:
               graphics.setColor(128 + (band << 1), (band << 1), 132 + (band << 3));
               break;
            case 4:
               graphics.setColor((band << 1), 132 + (band << 1), 128 + (band << 3));
         }

         graphics.fillRect(dialogRect[4] + 2, bandY - (band << 3), dialogRect[6] - 4, 8);
      }

      int bottomY = dialogRect[5] + dialogRect[7] - 4;
      int edgeX = dialogRect[4] + 8;
      // Top and bottom edges are laid in 8-pixel pieces starting 8 px in, and the last piece is
      // clipped to the box width.
      int count = (dialogRect[6] >> 3) - 1;

      int size;
      while(--count >= 0) {
         size = 8;
         if (edgeX + 8 > dialogRect[4] + dialogRect[6]) {
            size = dialogRect[4] + dialogRect[6] - edgeX;
         }

         graphics.setClip(edgeX, dialogRect[5], size, 4);
         graphics.drawImage(spriteImages[13], edgeX, dialogRect[5], 20);
         graphics.setClip(edgeX, bottomY, size, 4);
         graphics.drawImage(spriteImages[13], edgeX, bottomY, 20);
         edgeX += 8;
      }

      int rightX = dialogRect[4] + dialogRect[6] - 4;
      int edgeY = dialogRect[5] + 8;
      // Side pieces stop 6 px above the bottom, and the last one is clipped to fit.
      count = (dialogRect[7] >> 3) - 1;

      while(--count >= 0) {
         size = 8;
         if (edgeY + 8 > dialogRect[5] + dialogRect[7] - 6) {
            size = dialogRect[5] + dialogRect[7] - (edgeY + 6);
         }

         graphics.setClip(dialogRect[4], edgeY, 4, size);
         graphics.drawImage(spriteImages[13], dialogRect[4] - 8, edgeY, 20);
         graphics.setClip(rightX, edgeY, 4, size);
         graphics.drawImage(spriteImages[13], rightX - 8, edgeY, 20);
         edgeY += 8;
      }

      // Each corner is an 8x8 cut from a different offset of the border sheet.
      graphics.setClip(dialogRect[4], dialogRect[5], 8, 8);
      graphics.drawImage(spriteImages[13], dialogRect[4] - 12, dialogRect[5], 20);
      graphics.setClip(dialogRect[4] + dialogRect[6] - 8, dialogRect[5], 8, 8);
      graphics.drawImage(spriteImages[13], dialogRect[4] + dialogRect[6] - 28, dialogRect[5], 20);
      graphics.setClip(dialogRect[4], dialogRect[5] + dialogRect[7] - 8, 8, 8);
      graphics.drawImage(spriteImages[13], dialogRect[4] - 28, dialogRect[5] + dialogRect[7] - 8, 20);
      graphics.setClip(dialogRect[4] + dialogRect[6] - 8, dialogRect[5] + dialogRect[7] - 8, 8, 8);
      graphics.drawImage(spriteImages[13], dialogRect[4] + dialogRect[6] - 44, dialogRect[5] + dialogRect[7] - 8, 20);
      // The tail follows the player's screen x, but is kept at least 16 px from the left and moved
      // to 26 px from the right once within 16 px of that edge.
      if (dialogStyle != 0) {
         int tailX = player.px - cameraPixelX;
         if (tailX > dialogRect[4] + dialogRect[6] - 16) {
            tailX = dialogRect[4] + dialogRect[6] - 26;
         }

         if (tailX < dialogRect[4] + 16) {
            tailX = dialogRect[4] + 16;
         }

         int tailY = dialogRect[5] + dialogRect[7] - 1;
         graphics.setClip(tailX, tailY, 6, 5);
         graphics.drawImage(spriteImages[13], tailX, tailY - 4, 20);
      }

   }

   /**
    * Draws the box's key hints: a "more" mark at the bottom-right and two soft-key labels from the
    * numbers strip.
    */
   private static void drawDialogButtons(boolean hasPrompt, boolean hasYesNo) {
      // The "more" mark is two stacked 8x8 glyphs from the border sheet, 14 px inside the
      // bottom-right corner.
      if (hasPrompt) {
         int x = dialogRect[4] + dialogRect[6] - 14;
         int y = dialogRect[5] + dialogRect[7] - 14;
         graphics.setClip(x, y, 8, 8);
         graphics.drawImage(spriteImages[13], x - 44, y, 20);
         y -= 8;
         graphics.setClip(x, y, 8, 8);
         graphics.drawImage(spriteImages[13], x - 52, y, 20);
      }

      // The two labels sit at the bottom-left and bottom-right, where the soft keys that answer
      // the prompt are.
      if (hasYesNo) {
         int y = dialogRect[5] + dialogRect[7] - 14;
         int x = dialogRect[4] + 2;
         graphics.setClip(x + 4, y, 16, 8);
         graphics.drawImage(numbers, x + 4, y - 10, 20);
         x = dialogRect[4] + dialogRect[6] - 16;
         graphics.setClip(x, y, 13, 8);
         graphics.drawImage(numbers, x - 16, y - 10, 20);
      }

   }

   /**
    * Turns the camera target into a tile scroll, a sub-tile offset and the shake, then derives
    * cameraPixelX and cameraPixelY from them.
    */
   private static void updateCamera() {
      // The target tile minus half the view, plus a fixed bias of 2 columns and 1 row. For x = 200
      // with 10 columns: 12 - 5 + 2 = 9, offset -(200 & 15) = -8, cameraPixelX = 144 + 8 = 152, so
      // the target is drawn at x 48.
      mapScrollX = (cameraTargetX >> 4) - (viewTilesW >> 1) + 2;
      mapScrollY = (cameraTargetY >> 4) - (viewTilesH >> 1) + 1;
      if (mapScrollX < 0) {
         mapScrollX = 0;
      } else if (32 - mapScrollX < viewTilesW) {
         mapScrollX = 32 - viewTilesW;
         offsetX = -16 + (screenWidth - (screenWidth >> 4 << 4));
      } else {
         offsetX = -(cameraTargetX & 15);
      }

      if (mapScrollY < 0) {
         mapScrollY = 0;
      } else if (33 - mapScrollY < viewTilesH) {
         mapScrollY = 33 - viewTilesH;
         offsetY = -16 + (screenHeight - (screenHeight >> 4 << 4));
         offsetY = -32 + (screenHeight - (screenHeight >> 4 << 4));
      } else {
         offsetY = -(cameraTargetY & 15);
      }

      // Clearing the sign bit keeps the random value non-negative, so the shake is 0 to 7 px.
      shakeOffset = 0;
      if (shakeTimer > 0) {
         shakeOffset = (random.nextInt() << 1 >>> 1) % 8;
      }

      // Subtracting the offsets and the shake makes sprites line up with the tiles, which are
      // drawn from offsetX plus shakeOffset.
      cameraPixelX = (mapScrollX << 4) - offsetX - shakeOffset;
      cameraPixelY = (mapScrollY << 4) - offsetY - shakeOffset;
   }

   // Returns entry number id (1-based) of a resource whose entries are separated by newlines or '|'.
   private String loadLocalized(String name, int id) {
      // Entries are 1-based and separated by '\n' or '|'; carriage returns and NUL chars are
      // dropped from the text.
      StringBuffer buffer = null;
      boolean reading = false;
      boolean finished = false;
      int line = 1;

      try {
         InputStream stream;
         if ((stream = this.getClass().getResourceAsStream(name)) == null) {
            throw new Exception("File Does Not Exist");
         }

         // Tries several spellings of the UTF-8 name, because the accepted spelling varies between
         // devices, and falls back to the default encoding.
         InputStreamReader reader;
         try {
            reader = new InputStreamReader(stream, "UTF8");
         } catch (Exception e1) {
            try {
               reader = new InputStreamReader(stream, "UTF-8");
            } catch (Exception e2) {
               try {
                  reader = new InputStreamReader(stream, "utf-8");
               } catch (Exception e3) {
                  try {
                     reader = new InputStreamReader(stream, "utf8");
                  } catch (Exception e4) {
                     reader = new InputStreamReader(stream);
                  }
               }
            }
         }

         buffer = new StringBuffer();
         // For id 1, reading starts right away; otherwise it starts after id - 1 separators.
         if (--id == 0) {
            reading = true;
         }

         int read;
         while((read = reader.read()) > -1 && !finished) {
            char ch;
            // Non-separator characters are kept only while the wanted entry is being read.
            if ((ch = (char)read) != '\n' && read != '|') {
               if (reading && ch != '\n' && read != '|' && read != '\r' && read != 0) {
                  buffer.append(ch);
               }
               continue;
            }

            // The first separator after the wanted entry ends the read; for id 3, reading starts
            // after the second separator and ends at the third.
            if (reading) {
               finished = true;
            } else if (line == id) {
               reading = true;
            }

            ++line;
         }

         reader.close();
      } catch (Exception exception) {
         System.out.println(exception);
      }

      return buffer.toString();
   }
}
