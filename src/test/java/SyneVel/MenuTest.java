/*
 * Drives the running game's menu and sound through key presses, each followed by one frame. The
 * tests check pause state, frozen game time, the sound switch, sounds that still play after their
 * players close, and exit.
 */
package SyneVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// zExit runs last: it ends the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends RunningGame
{
    private void press(int key)
    {
        // The key is held for this one frame only, so consumeKey sees it once.
        screen.keyPressed(key);
        game.frame(screen.getGameTime());
        screen.keyReleased(key);
    }

    private Actor fallingItem()
    {
        Actor a = new Actor(0);
        // A good item at the top left, falling 50 pixels per second from the current game time.
        a.setup(MainPRG.KIND_GOOD, 0, 0, 0, 50, 0, 8, 8, screen.getGameTime());
        game.addItem(a);
        return a;
    }

    @Test
    public void starPausesWithTheFullMenuAndTimeStandsStill() throws Exception
    {
        Actor a = fallingItem();
        press(Canvas.KEY_STAR);
        assertTrue(screen.paused && screen.menuVisible && !screen.compactMenu);
        long gameTime = screen.getGameTime();
        long wallTime = System.currentTimeMillis();
        // The pause freezes game time, so a frame taken 300 ms later leaves the item at 0.
        Thread.sleep(300);
        game.frame(screen.getGameTime());
        assertEquals(0, a.posY);

        press(Canvas.KEY_STAR);
        assertFalse(screen.paused || screen.menuVisible);
        // Game time moved more than 250 ms less than the wall clock, so the paused span is left
        // out of it.
        assertTrue(screen.getGameTime() - gameTime < System.currentTimeMillis() - wallTime - 250);
        game.frame(screen.getGameTime());
        // At 50 px/s only a few milliseconds have passed since the resume, so the item has fallen
        // less than 5 pixels.
        assertTrue(a.posY < 5);
    }

    @Test
    public void pauseFromOutsideShowsThePromptThatOnlyStarAnswers()
    {
        screen.hideNotify();
        // hideNotify pauses the screen without a menu, and the next frame turns that into the
        // compact prompt.
        game.frame(screen.getGameTime());
        assertTrue(screen.paused && screen.menuVisible && screen.compactMenu);
        boolean sound = MainPRG.soundOn;
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_POUND);
        // After 1, 2 and # the game is still paused, the sound setting is unchanged and its
        // players are still held, so none of those keys acted.
        assertTrue(screen.paused && screen.players[MainPRG.SOUND_CATCH] != null);
        assertEquals(sound, MainPRG.soundOn);
        press(Canvas.KEY_STAR);
        assertFalse(screen.paused || screen.menuVisible);
    }

    private void catchItem(int kind)
    {
        Actor a = fallingItem();
        a.kind = kind;
        a.setBox(0, 0, 7, 7);
        // Basing the item on the player's column and top row at its start time puts it in the
        // catch box on this step.
        a.baseX = game.playerX;
        a.baseY = screen.screenHeight - MainPRG.PLAYER_HEIGHT;
        game.step(a.startTime);
    }

    private int catchSoundState()
    {
        return screen.players[MainPRG.SOUND_CATCH].getState();
    }

    private void waitUntilClosed(int channel) throws Exception
    {
        // Polls for at most 10 seconds of wall time.
        long deadline = System.currentTimeMillis() + 10000;
        while (screen.players[channel].getState() != Player.CLOSED)
        {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void twoSwitchesTheSoundOfACatch() throws Exception
    {
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM2);
        assertFalse(MainPRG.soundOn);
        press(Canvas.KEY_STAR);
        // Resetting activePlayer to 0 shows whether the catch starts a sound.
        screen.activePlayer = 0;
        game.score = 0;
        catchItem(MainPRG.KIND_GOOD);
        assertEquals(1, game.score);
        assertEquals(0, screen.activePlayer);
        // With sound off the catch still scores, but no player starts.
        assertTrue(catchSoundState() != Player.STARTED);

        press(Canvas.KEY_STAR);
        press(Canvas.KEY_NUM2);
        assertTrue(MainPRG.soundOn);
        // Key 1 starts a new game and closes the menu, so the score is back to 0.
        press(Canvas.KEY_NUM1);
        assertFalse(screen.paused);
        assertEquals(0, game.score);
        // Spawning is off, so only the placed items are stepped.
        game.nextSpawn = Long.MAX_VALUE;
        catchItem(MainPRG.KIND_GOOD);
        assertEquals(MainPRG.SOUND_CATCH, screen.activePlayer);
        assertEquals(Player.STARTED, catchSoundState());

        // the host closes a player at the end of its media; the sounds still play after that
        catchItem(MainPRG.KIND_BAD);
        // The bad catch plays the miss sound; waiting lets its player reach CLOSED before the next
        // catch.
        waitUntilClosed(MainPRG.SOUND_MISS);
        catchItem(MainPRG.KIND_GOOD);
        assertEquals(Player.STARTED, catchSoundState());
        // Once the catch player itself has closed, playSound loads the channel again, and it
        // starts.
        waitUntilClosed(MainPRG.SOUND_CATCH);
        catchItem(MainPRG.KIND_GOOD);
        assertEquals(Player.STARTED, catchSoundState());

        // a player without a volume control plays at another level too
        screen.volumeControls[MainPRG.SOUND_CATCH] = null;
        screen.playSound(MainPRG.SOUND_CATCH, 1, 50);
        assertEquals(Player.STARTED, catchSoundState());
    }

    @Test
    public void zExitReleasesTheSoundsAndEndsTheMIDlet()
    {
        press(Canvas.KEY_STAR);
        // # in the full menu destroys the app: the players are released, the records closed, and
        // the MIDlet is no longer current.
        press(Canvas.KEY_POUND);
        assertFalse(game.running);
        assertNull(screen.players[MainPRG.SOUND_CATCH]);
        assertNull(screen.players[MainPRG.SOUND_MISS]);
        assertEquals(-1, screen.getRecordCount());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
