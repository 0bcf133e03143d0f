/*
 * Runs the puzzle game on a simulated phone and checks how it starts, quits and reads its JAD
 * attributes. Each test starts the game with attribute lines such as "Game_Speed: 2", then presses
 * keys or steps frames through Phone. Afterwards it asserts on public PuzzleCanvas fields such as
 * gameState, subState, level and lastSoundId. Every test begins its own run, and stop tears it
 * down afterwards. The hide and show helpers switch the display to a Form and back so the canvas
 * loses and regains the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting the game, leaving it, and what the JAD and the phone decide. */
public class StartTest {

    /**
     * JUnit runs this after every test, even one that failed, so each start begins without an
     * earlier run still active.
     */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void startGoesFromSplashThroughLanguageSoundAndTitleToTheMenu() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        // reach returns a boolean that must be true here: first state 0, then state 59 with the
        // larger limit of 400.
        assertTrue(Phone.reach(0, 50));
        assertTrue(Phone.reach(59, 400));
        assertEquals("Language", new String(c.buttonLabels[8]));
        // One RIGHT press must set languageId to 1, and LEFT followed by FIRE must then give game
        // state 58.
        Phone.press(Phone.RIGHT);
        assertEquals(1, c.languageId);
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(58, c.gameState);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(1, 100));
        assertEquals("Press 5", new String(c.promptLabels[0]));
        // The character '5' is pressed as a key, which matches the "Press 5" prompt checked above.
        Phone.press('5');
        assertTrue(Phone.reach(2, 100));
        assertEquals(0, c.subState);
        assertEquals("Play", new String(c.buttonLabels[0]));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        // From the menu, UP then FIRE opens the quit question as sub state 17, and SOFT_RIGHT
        // returns to sub state 0.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(17, c.subState);
        assertEquals("Quit the game?", new String(c.textLines[0]));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, c.subState);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // Quitting must clear gameThread, and the bridge's current MIDlet must then be a different
        // object from the test's midlet.
        assertNull(c.gameThread);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void chitSupportLetsTheBackKeyClearALevel() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Chit-Support: ON");
        Phone.toMenu();
        Phone.newGame();
        Phone.press(Phone.BACK);
        // With Chit-Support ON, BACK must lead to state 27 within 5 and then to state 5 with level
        // 2, one level past the start.
        assertTrue(Phone.reach(27, 5));
        assertTrue(Phone.reach(5, 300));
        assertEquals(2, c.level);
    }

    @Test
    public void withoutChitSupportTheBackKeyDoesNothing() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Chit-Support: OFF");
        Phone.toMenu();
        Phone.newGame();
        Phone.press(Phone.BACK);
        // Twenty frames give the game time to react; with support OFF it must still be in state 5
        // on level 1.
        Phone.frames(20);
        assertEquals(5, c.gameState);
        assertEquals(1, c.level);
    }

    @Test
    public void gameSpeedPicksTheFrameDelay() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 0");
        // Two warm-up frames come first, so the timed 20 frames at the 50 ms delay for speed 0
        // must take at least 1000 ms.
        Phone.frames(2);
        long start = System.currentTimeMillis();
        Phone.frames(20);
        assertTrue(System.currentTimeMillis() - start >= 20 * 50);
        assertEquals(50, c.frameDelays[c.gameSpeed]);
    }

    @Test
    public void forceLanguagePicksTheLanguageFile() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Force-Language: D");
        assertEquals(2, c.languageId);
        Phone.toMenu();
        assertEquals("Spielen", new String(c.buttonLabels[0]));
    }

    @Test
    public void soundOnPlaysTheLevelMusic() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Sound-Support: ON");
        Phone.toMenu();
        assertEquals(3, c.lastSoundId);
        Phone.newGame();
        assertEquals(12, c.lastSoundId);
        assertFalse(c.soundPending);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Sound-Support: OFF");
        Phone.toMenu();
        Phone.newGame();
        // With sound OFF, lastSoundId stays -1, whereas with sound ON the menu gives 3 and a new
        // game gives 12.
        assertEquals(-1, c.lastSoundId);
    }

    @Test
    public void hidingStopsTheMusicAndSplashClockShowingPausesTheLevel() throws Exception {
        final PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.reach(0, 50);
        hide();
        int tick = c.animTick;
        Phone.frames(10);
        // While hidden, animTick must not change across 10 frames.
        assertEquals(tick, c.animTick);
        show(c);
        Phone.toMenu();
        Phone.newGame();
        Phone.solve(1);
        Phone.ready();
        // back to the menu, then a new game over the saved progress: sub state 12
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.reach(2, 100);
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(12, c.subState);
        Phone.press(Phone.FIRE);
        Phone.ready();
        assertEquals(12, c.lastSoundId);
        hide();
        // Hiding during the level must reset lastSoundId from 12 to -1, and showing again must
        // leave game state 15.
        assertEquals(-1, c.lastSoundId);
        show(c);
        assertEquals(15, c.gameState);
    }

    private static void hide() throws Exception {
        // Making a Form current takes the screen away from the canvas, and the two frames give the
        // game time to react.
        Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
        Phone.frames(2);
    }

    private static void show(PuzzleCanvas c) throws Exception {
        Display.getDisplay(Phone.midlet).setCurrent(c);
        Phone.frames(2);
    }
}
