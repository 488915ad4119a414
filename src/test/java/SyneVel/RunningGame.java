package SyneVel;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in the emulator, waits until it has loaded and drawn a frame of play, then
 * stops its game thread so that a test drives the game's own steps.
 */
public abstract class RunningGame
{
    static MainPRG game;
    static GameScreen screen;

    @BeforeClass
    public static void startAndHold() throws Exception
    {
        // The system class loader gives the MIDlet the same classes and statics the tests read.
        Headless.main(new String[] { "--usesystemclassloader", "SyneVel.MainPRG" });
        long deadline = System.currentTimeMillis() + 30000;
        while (game == null || game.screen == null || game.screen.buffer == null
                || pixel(game.screen.buffer, 3, 3) != 0xffc800)
        {
            assertTrue("the game starts and draws a frame", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            if (MIDletBridge.getCurrentMIDlet() instanceof MainPRG) game = (MainPRG)MIDletBridge.getCurrentMIDlet();
        }
        // Stopping and joining the loop leaves no second thread to change the game under a test.
        game.running = false;
        game.thread.join();
        screen = game.screen;
        game.nextSpawn = Long.MAX_VALUE;
    }

    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha dropped.
        return rgb[0] & 0xffffff;
    }
}
