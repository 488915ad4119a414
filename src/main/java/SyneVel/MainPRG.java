/*
 * Runs a catching game as a MIDlet. startApp builds the string table and the GameScreen once and
 * starts a thread. That thread's run method loads images, sounds and the best score while showing
 * progress, then calls frame about every 40 ms until running goes false. Each frame reads keys for
 * the pause menu, advances play through step, and redraws through renderFrame. Falling items live
 * in a doubly linked list headed by items; spawnItem adds to it and removeItem drops from it. A
 * message other than the empty literal marks game over and halts play until FIRE calls newGame.
 */
package SyneVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the game on its own thread, with the loading screen drawn straight onto the
 * screen, then plays: items fall, the player catches the good ones, and a missed good or a caught
 * bad one costs health.
 */
public class MainPRG extends MIDlet implements Runnable
{
    static int textBaseline = 0;
    static StringTable strings;
    /**
     * Toggled by key 2 in the full pause menu; when false, playSound returns before touching any
     * player.
     */
    static boolean soundOn = true;
    /**
     * Percent shown by the loading bar and also its width in pixels; set to -1 once loading ends.
     */
    static int loadProgress = 0;

    static final int BOB_PLAYER   = 0;
    static final int BOB_ITEM     = 1;
    static final int BOB_BAD_ITEM = 2;
    static final int BOB_BAR      = 3;

    static final int SOUND_CATCH = 1;
    static final int SOUND_MISS  = 2;
    /**
     * Indexed by sound channel, so entry 0 is unused and the channels start at 1.
     */
    static final String[] SOUND_FILES = { null, "/catch.mid", "/miss.mid" };

    static final int STR_LOADING   = 0;
    static final int STR_SCORE     = 1;
    static final int STR_BEST      = 2;
    static final int STR_GAME_OVER = 3;

    static final int KIND_GOOD = 0;
    static final int KIND_BAD  = 1;

    static final String RECORDS = "SyneVelBest";
    // the recoloured palette of the bad items
    static final byte[] BAD_PALETTE = { (byte)220, 0, 0 };

    static final int ITEM_SIZE     = 8;
    /**
     * Fall and drift speeds are pixels per second of game time: an item with vertical speed 40
     * moves 16 pixels in 400 ms.
     */
    static final int FALL_SPEED    = 40;
    static final int DRIFT_SPEED   = 30;
    static final int SPAWN_TIME    = 1000;
    static final int PLAYER_WIDTH  = 16;
    static final int PLAYER_HEIGHT = 16;
    /**
     * Pixels moved on each step while LEFT or RIGHT is held.
     */
    static final int PLAYER_SPEED  = 3;
    static final int MAX_HEALTH    = 5;
    static final int BAR_WIDTH     = 40;
    static final short[][] PLAYER_FRAMES = { { 0, 0, 16, 16 }, { 16, 0, 16, 16 } };

    GameScreen screen;
    Thread thread;
    boolean running;
    String message = "";

    /**
     * Head of the doubly linked list of falling items, newest first; null when there are none.
     */
    Actor items;
    int score, best, health;
    int playerX, playerFrame;
    boolean facingLeft;
    /**
     * Game time at or after which step spawns the next item; newGame sets it to 0, so the first
     * step spawns at once.
     */
    long nextSpawn;

    public void startApp()
    {
        // Setup runs only on the first call, so a resume after pauseApp keeps the same screen and
        // game thread.
        if (screen == null)
        {
            strings = new StringTable("/strings.txt");
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pauseApp()
    {
        screen.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        // Ends the run loop, which checks the flag after the current frame.
        running = false;
        screen.releaseSound(SOUND_CATCH);
        screen.releaseSound(SOUND_MISS);
        screen.closeRecords(RECORDS);
    }

    public void run()
    {
        screen.setup(true, this);
        screen.releaseBuffer();
        showProgress(0);
        screen.initAngleTable();
        screen.loadDataIndex("/data.bin");
        showProgress(20);
        screen.loadBob(BOB_PLAYER, "/player.png");
        screen.loadBob(BOB_ITEM, "/item.png");
        screen.loadBobWithPalette(BOB_BAD_ITEM, "/item.png", BAD_PALETTE);
        screen.loadBob(BOB_BAR, "/bar.png");
        showProgress(50);
        screen.setSound(SOUND_CATCH, SOUND_FILES[SOUND_CATCH]);
        screen.setSound(SOUND_MISS, SOUND_FILES[SOUND_MISS]);
        showProgress(80);
        screen.openRecords(RECORDS);
        // The best score is kept as decimal text, and only the last record is read.
        if (screen.getRecordCount() > 0) best = Integer.parseInt(screen.readLastRecord(0));
        showProgress(100);
        // A negative progress ends the loading screen.
        loadProgress = -1;
        screen.setup(false, this);
        newGame();
        while (running)
        {
            // Game time comes from the screen, so it stands still while the screen is paused.
            frame(screen.getGameTime());
            // after # the MIDlet is gone and its screen is no longer painted
            if (!running) break;
            screen.repaintRegion(0, 0, screen.screenWidth - 1, screen.screenHeight - 1);
            try
            {
                // The 40 ms sleep keeps the loop at or below about 25 frames per second.
                Thread.sleep(40);
            }
            catch (InterruptedException e) { }
        }
    }

    private void showProgress(int progress)
    {
        loadProgress = progress;
        screen.repaintRegion(0, 0, screen.screenWidth - 1, screen.screenHeight - 1);
    }

    /**
     * The loading screen, drawn by paint() straight onto the screen while loadProgress >= 0.
     */
    void drawLoadingScreen()
    {
        screen.clearScreen();
        screen.setGreyColor(255);
        screen.drawTextCentered(0, screen.centerX, screen.centerY - 20, strings.getString(STR_LOADING));
        // The bar starts 50 pixels left of centre and is loadProgress pixels wide: at 50 it ends
        // just left of centerX, and at 100 it reaches 50 pixels right of it.
        screen.fillRectGray(screen.centerX - 50, screen.centerY, loadProgress, 6, 255);
    }

    void newGame()
    {
        health = MAX_HEALTH;
        score = 0;
        items = null;
        nextSpawn = 0;
        // Centres the player: its left edge sits half its width left of centerX.
        playerX = screen.centerX - PLAYER_WIDTH / 2;
        message = "";
    }

    /**
     * One pass of the game loop: the keys, then the game moved to the given game time unless it is
     * paused or over, then the frame drawn into the buffer.
     */
    void frame(long time)
    {
        if (screen.paused)
        {
            // a pause from outside the game gets the one-line prompt
            if (!screen.menuVisible)
            {
                screen.compactMenu = true;
                screen.menuVisible = true;
            }
            // Star is the only key the compact prompt accepts; it closes either menu and resumes.
            if (screen.consumeKey(Canvas.KEY_STAR))
            {
                screen.menuVisible = false;
                screen.resume();
            }
            else if (!screen.compactMenu)
            {
                // Keys 1, 2 and # act only in the full menu that star opens during play.
                if (screen.consumeKey(Canvas.KEY_NUM1))
                {
                    newGame();
                    screen.menuVisible = false;
                    screen.resume();
                }
                else if (GameScreen.soundAvailable && screen.consumeKey(Canvas.KEY_NUM2)) soundOn = !soundOn;
                else if (screen.consumeKey(Canvas.KEY_POUND))
                {
                    destroyApp(true);
                    notifyDestroyed();
                    // Returning skips drawing a frame once the MIDlet has been destroyed.
                    return;
                }
            }
        }
        else if (screen.consumeKey(Canvas.KEY_STAR))
        {
            screen.compactMenu = false;
            screen.menuVisible = true;
            // Pausing also freezes game time, so items keep their positions while the menu is up.
            screen.pause();
        }
        else if (message != "")
        {
            // While the game-over message stands, step is skipped. FIRE is read as held rather
            // than consumed, and it starts a new game.
            if (screen.gameKeys[Canvas.FIRE]) newGame();
        }
        else step(time);
        // A frame is drawn on every pass, even while paused or over.
        renderFrame(0);
    }

    void step(long time)
    {
        int move = 0;
        // If LEFT and RIGHT are both held, RIGHT wins because its check comes second.
        if (screen.gameKeys[Canvas.LEFT]) move = -PLAYER_SPEED;
        if (screen.gameKeys[Canvas.RIGHT]) move = PLAYER_SPEED;
        if (move != 0)
        {
            facingLeft = move < 0;
            // Alternates between the two entries of PLAYER_FRAMES on each step that moves.
            playerFrame ^= 1;
            // Clamps to 0..screenWidth-PLAYER_WIDTH: from x 1, a left step gives -2, which stops
            // at 0.
            playerX = screen.max(0, screen.min(screen.screenWidth - PLAYER_WIDTH, playerX + move));
        }
        if (time >= nextSpawn)
        {
            // Only one item spawns per step, even when game time has jumped past several spawn
            // intervals.
            spawnItem(time);
            nextSpawn = time + SPAWN_TIME;
        }
        int playerY = screen.screenHeight - PLAYER_HEIGHT;
        int maxX = screen.screenWidth - ITEM_SIZE;
        Actor next;
        for (Actor a = items; a != null; a = next)
        {
            // Read before the item may be unlinked below.
            next = a.next;
            a.updatePosition(time);
            if (a.posX < 0 || a.posX > maxX)
            {
                // bounce off the side wall
                a.posX = screen.max(0, screen.min(maxX, a.posX));
                a.velocityX = -a.velocityX;
                // restart rebases the motion on the clamped position and this time. An item at
                // maxX-2 moving 50 px/s is clamped to maxX after 400 ms, and 200 ms later it sits
                // at maxX-10.
                a.restart(time, 0);
            }
            // The catch test gets the player's columns, playerX to playerX+PLAYER_WIDTH-1, and its
            // top row.
            if (a.hitTest(playerX, playerX + PLAYER_WIDTH - 1, playerY))
            {
                if (a.kind == KIND_GOOD)
                {
                    score++;
                    playSound(SOUND_CATCH);
                }
                else loseHealth();
                // A caught item is removed whatever its kind, so it counts only once.
                removeItem(a);
            }
            else if (a.posY > screen.screenHeight)
            {
                if (a.kind == KIND_GOOD) loseHealth();
                removeItem(a);
            }
        }
    }

    private void loseHealth()
    {
        health--;
        playSound(SOUND_MISS);
        // Health above zero keeps play going; at zero the message ends it.
        if (health > 0) return;
        message = strings.getString(STR_GAME_OVER);
        // The best score is saved only when beaten, as the decimal text that run reads back at
        // start.
        if (score > best)
        {
            best = score;
            screen.saveRecord(RECORDS, "" + best);
        }
    }

    private void playSound(int channel)
    {
        if (!soundOn) return;
        // the host closes a MIDI player when its media ends: load the channel again
        if (screen.players[channel] != null && screen.players[channel].getState() == Player.CLOSED)
            screen.setSound(channel, SOUND_FILES[channel]);
        screen.playSound(channel, 1, 100);
    }

    private void spawnItem(long time)
    {
        Actor a = new Actor(time);
        // An item is bad only when randomLong(4) returns 0.
        int kind = screen.randomLong(4) == 0 ? KIND_BAD : KIND_GOOD;
        // getCos gives hundredths, 100 at 0 degrees and -100 at 180, so the sideways speed lies
        // between -30 and 30: angle 0 gives 100*30/100 = 30.
        int drift = screen.getCos((int)screen.randomLong(360)) * DRIFT_SPEED / 100;
        // Starts on the top row at a random x inside the screen, falling at FALL_SPEED from this
        // time.
        a.setup(kind, (int)screen.randomLong(screen.screenWidth - ITEM_SIZE), 0, drift, FALL_SPEED, 0, ITEM_SIZE, ITEM_SIZE, time);
        a.setBox(0, 0, ITEM_SIZE - 1, ITEM_SIZE - 1);
        addItem(a);
    }

    void addItem(Actor a)
    {
        // Pushes at the head, so the newest item comes first in the list and is drawn first.
        a.next = items;
        if (items != null) items.prev = a;
        items = a;
    }

    private void removeItem(Actor a)
    {
        // Unlinks in place, and the head moves when the first item goes. The removed item keeps
        // its own links.
        if (a.prev != null) a.prev.next = a.next;
        else items = a.next;
        if (a.next != null) a.next.prev = a.prev;
    }

    void renderFrame(int flags)
    {
        screen.setFullClip();
        screen.clearScreen();
        for (Actor a = items; a != null; a = a.next)
            screen.drawBob(a.kind == KIND_BAD ? BOB_BAD_ITEM : BOB_ITEM, a.posX, a.posY, flags);
        // The player stands on the bottom row; FLAG_MIRROR is added to the flags when it faces
        // left.
        screen.drawBobFrame(BOB_PLAYER, playerX, screen.screenHeight - PLAYER_HEIGHT, playerFrame, PLAYER_FRAMES,
                facingLeft ? flags | GameScreen.FLAG_MIRROR : flags);
        drawHealthBar();
    }

    /**
     * The health bar cut to the health left, the score and the best score, and the message when it
     * is set.
     */
    void drawHealthBar()
    {
        // The bar width scales with health: at 3 of 5 it is 40*3/5 = 24 pixels, and at 0 the width
        // is 0.
        screen.drawBobStrip(BOB_BAR, 2, 2, 0, BAR_WIDTH * health / MAX_HEALTH, 0);
        screen.setFullClip();
        screen.setGreyColor(255);
        screen.drawTextLeft(0, BAR_WIDTH + 6, 0, strings.getString(STR_SCORE) + " " + score);
        screen.drawTextLeft(0, screen.centerX + 24, 0, strings.getString(STR_BEST) + " " + best);
        if (message != "") screen.drawTextCentered(0, screen.centerX, screen.centerY, message);
    }
}
