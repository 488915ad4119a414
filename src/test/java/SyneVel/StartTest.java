/*
 * Checks the loaded game and the screen's helpers: the results of loading, painting without a
 * buffer, packed resource reads and palette copies, the string table, the cosine and random
 * helpers, and actor motion.
 */
package SyneVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends RunningGame
{
    @Test
    public void startLoadsEverythingAndDrawsAFrame()
    {
        // Loading has finished, and each of the four bob images is present.
        assertEquals(-1, MainPRG.loadProgress);
        for (int bob = MainPRG.BOB_PLAYER; bob <= MainPRG.BOB_BAR; bob++)
            assertNotNull(screen.bobImages[bob]);
        assertTrue(GameScreen.soundAvailable);
        assertEquals(0x4080ff, pixel(screen.buffer, game.playerX + 1, screen.screenHeight - 1));

        Thread thread = game.thread;
        // A pause followed by a second startApp keeps the same screen and thread; resume undoes
        // the pause for the tests that follow.
        game.pauseApp();
        game.startApp();
        assertSame(screen, game.screen);
        assertSame(thread, game.thread);
        screen.resume();
    }

    @Test
    public void paintDrawsStraightOntoTheScreenWithoutBuffer()
    {
        Image buffer = screen.buffer;
        Image shown = Image.createImage(screen.screenWidth, screen.screenHeight);
        screen.releaseBuffer();
        // At progress 50 the bar spans centerX-50 to centerX-1, so centerX-1 is white and
        // centerX+1 is still black.
        MainPRG.loadProgress = 50;
        GameScreen.repaintPending = true;
        screen.paint(shown.getGraphics());
        assertFalse(GameScreen.repaintPending);
        assertNull(screen.graphics);
        assertEquals(0xffffff, pixel(shown, screen.centerX - 1, screen.centerY + 2));
        assertEquals(0, pixel(shown, screen.centerX + 1, screen.centerY + 2));

        MainPRG.loadProgress = -1;
        GameScreen.repaintPending = true;
        screen.paint(shown.getGraphics());
        // With progress -1, paint shows the game frame, whose pixel at 3,3 has the colour that the
        // setup waits for.
        assertEquals(0xffc800, pixel(shown, 3, 3));
        // Restores the buffer and its graphics for the other tests.
        screen.buffer = buffer;
        screen.graphics = buffer.getGraphics();
    }

    @Test
    public void packedFileAndPaletteCopy()
    {
        byte[] item = screen.readEntry("/images/item.png");
        // PNG data: its signature has P as the second byte, and its last 8 bytes are the IEND
        // chunk type and that chunk's CRC.
        assertEquals('P', item[1]);
        assertEquals("IEND", new String(item, item.length - 8, 4));
        assertNull(screen.readEntry("missing.png"));
        assertEquals(0x00c800, pixel(screen.bobImages[MainPRG.BOB_ITEM], 0, 0));
        // The bad item image takes its colour from BAD_PALETTE; red 220 is 0xdc.
        assertEquals(0xdc0000, pixel(screen.bobImages[MainPRG.BOB_BAD_ITEM], 0, 0));
        // a truecolour image has no palette to copy and loads as it is
        assertEquals(0x4080ff, pixel(screen.loadPaletteImage("player.png", new byte[] { 1, 2, 3 }), 0, 0));
    }

    @Test
    public void stringTable()
    {
        assertEquals("Pause", MainPRG.strings.getString(13));
        assertEquals("Off", MainPRG.strings.getString(10));
        assertEquals("NULL", MainPRG.strings.getString(4));
        assertEquals("Paused - Press *", MainPRG.strings.getString(43));
    }

    @Test
    public void mathsAndActorMotion()
    {
        // getCos is in hundredths: 100 at 0 degrees, 96 at 11 and -100 at 180.
        assertEquals(100, screen.getCos(0));
        assertEquals(96, screen.getCos(11));
        assertEquals(-100, screen.getCos(180));
        assertEquals(0, screen.getCos(360));
        for (int i = 0; i < 1000; i++)
        {
            long r = screen.randomLong(10);
            // randomLong(10) stays within 0..10.
            assertTrue(r >= 0 && r <= 10);
        }
        assertEquals(-1, screen.sign(-5));
        assertEquals(5, screen.abs(-5));
        assertEquals(2, screen.min(2, 3));
        assertEquals(3, screen.max(2, 3));

        Actor a = new Actor(1000);
        a.setup(0, 10, 20, 50, -100, 0, 8, 8, 1000);
        a.setBox(0, 0, 7, 7);
        a.updatePosition(1400);
        // 400 ms after the setup time: x is 10+50*0.4 = 30 and y is 20-100*0.4 = -20.
        assertEquals(30, a.posX);
        assertEquals(-20, a.posY);
        assertTrue(a.hitTest(40, 20, -15));
        assertFalse(a.hitTest(20, 29, -15));
        assertFalse(a.hitTest(30, 37, -10));
    }
}
