/*
 * Plays whole levels on an emulated phone. Phone.solve replays the moves noted for a level in the
 * map file, and Phone.ready pages through a level's intro until it is playable. The tests check
 * piece counts, the level reached, saved progress, pause menu states and where pieces stand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing: clearing levels, the pause menu, and the keys of a level. */
public class PlayTest {

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void walkingAPieceToTheExitClearsTheLevelAndSavesTheNext() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.newGame();
        // Level 1 starts with one piece. Solving it leaves none, then gameState 26 comes before
        // the next level, which is saved at once.
        assertEquals(1, c.pieceCount);
        Phone.solve(1);
        assertEquals(0, c.pieceCount);
        assertTrue(Phone.reach(26, 100));
        Phone.ready();
        assertEquals(2, c.level);
        assertEquals(2, Phone.savedLevel());
    }

    @Test
    public void everyLevelPlaysThroughToTheEndingAndBackToTheMenu() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.newGame();
        for (int level = 1; level <= 53; level++) {
            assertEquals(level, c.level);
            assertEquals(5, c.gameState);
            Phone.solve(level);
            assertEquals("level " + level, 0, c.pieceCount);
            // No ready after level 53: the ending, gameState 7, follows instead, and FIRE on it
            // returns to the main menu.
            if (level < 53) {
                Phone.ready();
            }
        }
        assertTrue(Phone.reach(7, 200));
        assertEquals("Well done! All 53", new String(c.textLines[0]));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(2, 100));
        assertEquals(0, c.subState);
    }

    @Test
    public void pauseMenuResumesOpensOptionsAndHowToPlayAndLeaves() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.newGame();
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(15, c.gameState);
        assertEquals("Resume", new String(c.buttonLabels[0]));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(5, 20));

        // Options reached from the pause menu return to it, gameState 15, with the cursor still on
        // the options entry.
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.reach(2, 20));
        assertEquals(5, c.subState);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.reach(15, 20));
        assertEquals(1, c.menuCursor[1]);

        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.reach(2, 20));
        assertEquals(4, c.subState);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.reach(15, 20));

        // The leave question is gameState 31: SOFT_RIGHT cancels, FIRE on the still selected entry
        // asks again, and SOFT_LEFT confirms, back to the main menu.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(31, c.gameState);
        assertEquals("Leave this level?", MenuTest.join(c.textLines));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.reach(15, 20));
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.reach(2, 20));
        assertEquals(0, c.subState);
    }

    @Test
    public void keysRotateRestartChangePieceAndScroll() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        // Saved progress up to level 5 lets continue pick level 3 here and level 5 below.
        Phone.reached(5);
        Phone.toMenu();
        Phone.continueAt(3);
        assertEquals("4,4", Phone.at(0));
        assertEquals("8,3", Phone.at(1));
        Phone.move('9');
        assertEquals("5,4", Phone.at(0));
        // '#' restarts the level, putting piece 0 back at 4,4.
        Phone.move('#');
        Phone.reach(5, 20);
        assertEquals("4,4", Phone.at(0));

        // '0' switches the active piece to 1, and moves then go to it alone.
        Phone.move('0');
        assertEquals(1, c.activeSprite);
        Phone.move('3');
        assertEquals("8,4", Phone.at(1));
        assertEquals("4,4", Phone.at(0));

        // '*' toggles locked; while it is set, Phone.at gives other coordinates for the same
        // pieces, and toggling back restores them.
        Phone.move('*');
        assertTrue(c.locked);
        assertEquals("9,9", Phone.at(0));
        assertEquals("5,9", Phone.at(1));
        Phone.move('*');
        assertFalse(c.locked);
        assertEquals("4,4", Phone.at(0));

        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.reach(2, 100);
        Phone.continueAt(5);
        int x = c.offsetX;
        // '4' and '6' move offsetX up and down; '2' and '8' move offsetY up and down.
        Phone.press('4');
        assertTrue(c.offsetX > x);
        x = c.offsetX;
        Phone.press('6');
        assertTrue(c.offsetX < x);
        int y = c.offsetY;
        Phone.press('2');
        assertTrue(c.offsetY > y);
        y = c.offsetY;
        Phone.press('8');
        assertTrue(c.offsetY < y);
    }
}
