/*
 * Tests the rules of step on hand-placed items. Spawning is turned off before each test, so only
 * those items move. Items are set up at game time 1000, so a step at 1000 judges them where they
 * were placed, and later times check motion, spawning, catches, misses, game over and player
 * movement.
 */
package SyneVel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends RunningGame
{
    @Before
    public void newGameWithoutSpawns()
    {
        game.newGame();
        game.nextSpawn = Long.MAX_VALUE;
    }

    private Actor item(int kind, int x, int y, int vx, int vy)
    {
        Actor a = new Actor(0);
        a.setup(kind, x, y, vx, vy, 0, MainPRG.ITEM_SIZE, MainPRG.ITEM_SIZE, 1000);
        a.setBox(0, 0, MainPRG.ITEM_SIZE - 1, MainPRG.ITEM_SIZE - 1);
        game.addItem(a);
        return a;
    }

    private int playerY()
    {
        return screen.screenHeight - MainPRG.PLAYER_HEIGHT;
    }

    @Test
    public void itemSpawnsAtTheTopOncePerSecond()
    {
        game.nextSpawn = 1000;
        // nextSpawn 1000 has been reached, so one item appears on the top row, falling at
        // FALL_SPEED.
        game.step(1000);
        Actor a = game.items;
        assertEquals(0, a.posY);
        assertTrue(a.posX >= 0 && a.posX <= screen.screenWidth - MainPRG.ITEM_SIZE);
        assertEquals(MainPRG.FALL_SPEED, a.velocityY);
        game.step(1999);
        // At 1999 the next spawn is not due yet, so nothing has been pushed in front of the first
        // item.
        assertNull(a.prev);
        game.step(2000);
        // At 2000 a new item takes the head, and the first one follows it.
        assertSame(a, game.items.next);
    }

    @Test
    public void itemFallsAndBouncesOffTheWall()
    {
        int maxX = screen.screenWidth - MainPRG.ITEM_SIZE;
        Actor a = item(MainPRG.KIND_GOOD, maxX - 2, 10, 50, 40);
        // 400 ms at 50 and 40 px/s: x reaches maxX+18 and is clamped to maxX, and y is 10+16 = 26.
        game.step(1400);
        assertEquals(maxX, a.posX);
        assertEquals(26, a.posY);
        assertEquals(-50, a.velocityX);
        game.step(1600);
        // 200 ms more after the bounce: x is maxX-10 and y is 26+8 = 34.
        assertEquals(maxX - 10, a.posX);
        assertEquals(34, a.posY);
    }

    @Test
    public void caughtGoodItemScoresAndBadOneCostsHealth()
    {
        item(MainPRG.KIND_GOOD, game.playerX, playerY() - 4, 0, 0);
        game.step(1000);
        assertEquals(1, game.score);
        assertNull(game.items);
        assertEquals(MainPRG.SOUND_CATCH, screen.activePlayer);

        // The player's last column and top row still count as a catch.
        item(MainPRG.KIND_BAD, game.playerX + MainPRG.PLAYER_WIDTH - 1, playerY(), 0, 0);
        game.step(1000);
        assertEquals(1, game.score);
        assertEquals(MainPRG.MAX_HEALTH - 1, game.health);
        assertNull(game.items);
    }

    @Test
    public void missedGoodItemCostsHealthAndMissedBadOneDoesNot()
    {
        // Twenty pixels right of the player, so neither item can be caught.
        int x = game.playerX + MainPRG.PLAYER_WIDTH + 20;
        item(MainPRG.KIND_BAD, x, screen.screenHeight + 1, 0, 0);
        Actor good = item(MainPRG.KIND_GOOD, x, screen.screenHeight - 8, 0, 0);
        game.step(1000);
        assertEquals(MainPRG.MAX_HEALTH, game.health);
        // The bad item below the screen was removed at no cost; the good one at screenHeight-8 has
        // not passed the bottom yet.
        assertSame(good, game.items);
        assertNull(good.next);
        // Moving its base past the bottom makes the next step count it as missed.
        good.baseY = screen.screenHeight + 1;
        game.step(1000);
        assertEquals(MainPRG.MAX_HEALTH - 1, game.health);
        assertNull(game.items);
    }

    @Test
    public void gameOverSavesBeatenBestAndFireStartsANewGame()
    {
        game.health = 1;
        game.score = game.best + 3;
        item(MainPRG.KIND_BAD, game.playerX, playerY(), 0, 0);
        // With health at 1, a bad catch ends the game, and the score, 3 above best, is saved.
        game.step(1000);
        assertEquals(MainPRG.strings.getString(MainPRG.STR_GAME_OVER), game.message);
        assertEquals(game.score, game.best);
        assertEquals("" + game.best, screen.readLastRecord(0));

        // the game stands still until FIRE
        Actor a = item(MainPRG.KIND_GOOD, 0, 0, 0, 50);
        // While the message stands, frames do not move items.
        game.frame(3000);
        assertEquals(0, a.posY);
        int fire = screen.getKeyCode(Canvas.FIRE);
        screen.keyPressed(fire);
        game.frame(3000);
        screen.keyReleased(fire);
        // newGame puts back the same empty literal, so the message is that very string.
        assertSame("", game.message);
        assertEquals(MainPRG.MAX_HEALTH, game.health);
        assertEquals(0, game.score);
        assertNull(game.items);
    }

    @Test
    public void leftAndRightMoveThePlayerUpToTheEdges()
    {
        int left = screen.getKeyCode(Canvas.LEFT);
        int right = screen.getKeyCode(Canvas.RIGHT);
        game.playerX = 1;
        screen.keyPressed(left);
        game.step(1000);
        // 1 - 3 = -2, clamped to 0.
        assertEquals(0, game.playerX);
        assertTrue(game.facingLeft);
        screen.keyReleased(left);

        int edge = screen.screenWidth - MainPRG.PLAYER_WIDTH;
        game.playerX = edge - 4;
        screen.keyPressed(right);
        game.step(1000);
        // The first step moves 3 to edge-1; the next would reach edge+2, so it stops at edge.
        assertEquals(edge - 4 + MainPRG.PLAYER_SPEED, game.playerX);
        game.step(1000);
        assertEquals(edge, game.playerX);
        assertFalse(game.facingLeft);
        screen.keyReleased(right);
    }
}
