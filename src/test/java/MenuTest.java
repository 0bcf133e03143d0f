/*
 * Drives the main menu of an emulated phone through Phone. Each test starts from the built JAD
 * with Game_Speed set to 2 and ends with the MIDlet destroyed. After each key, the tests check the
 * canvas fields it moves and the record stores the game writes: "gameData" through
 * Phone.savedLevel, and "option_" read directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The main menu: new game, continue, options, how to play, help. */
public class MenuTest {

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void newGameAsksBeforeOverwritingSavedProgress() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.press(Phone.FIRE);
        // With no progress saved, the first FIRE opens subState 18 with menuCursor[1] on its first
        // entry.
        assertEquals(18, c.subState);
        assertEquals(0, c.menuCursor[1]);
        Phone.press(Phone.FIRE);
        Phone.ready();
        assertEquals(1, c.level);
        assertEquals(1, Phone.savedLevel());
        Phone.solve(1);
        Phone.ready();
        assertEquals(2, Phone.savedLevel());
        // Leaves the level through the pause menu: SOFT_LEFT opens it, UP reaches the leave entry,
        // FIRE asks and SOFT_LEFT confirms.
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        assertTrue(Phone.reach(2, 100));
        Phone.press(Phone.FIRE);
        // Now that progress exists, the cursor starts on entry 1, so UP is needed to reach the new
        // game entry.
        assertEquals(1, c.menuCursor[1]);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(12, c.subState);
        assertEquals("Start a new game? The saved progress will be lost.", join(c.textLines));
        // SOFT_RIGHT declines and returns to subState 18; FIRE twice then picks the new game again
        // and confirms it.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(18, c.subState);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.ready();
        assertEquals(1, c.level);
        assertEquals(1, Phone.savedLevel());
    }

    @Test
    public void continuePicksALevelUpToTheOneReached() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.newGame();
        Phone.solve(1);
        Phone.ready();
        Phone.solve(2);
        Phone.ready();
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        Phone.reach(2, 100);
        // The first FIRE opens the game menu on entry 1 and the second opens the level picker,
        // subState 20, on the highest level reached: 3 after solving levels 1 and 2.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(20, c.subState);
        assertEquals(3, c.chosenLevel);
        // The picker stops at both ends: RIGHT stays at 3, and three LEFTs from 3 stop at 1.
        Phone.press(Phone.RIGHT);
        assertEquals(3, c.chosenLevel);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(1, c.chosenLevel);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.ready();
        assertEquals(2, c.level);
        assertEquals(5, c.gameState);
    }

    @Test
    public void optionsAreSavedAndRestoredByTheNextStart() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "Sound-Support: ON");
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.reach(2, 20));
        assertEquals(5, c.subState);
        assertEquals("ON", new String(c.buttonLabels[c.soundSetting]));
        // RIGHT flips the sound, two RIGHTs on the next row move the language to 2, and LEFT on
        // the third row lowers the speed from 2 to 1.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertEquals("OFF", new String(c.buttonLabels[c.soundSetting]));
        assertEquals("Deutsch", new String(c.buttonLabels[c.languageId + 2]));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.frames(3);
        assertEquals(0, c.subState);
        assertEquals("Spielen", new String(c.buttonLabels[0]));
        // Record 1 of "option_" holds three ints: sound, language, speed.
        RecordStore store = RecordStore.openRecordStore("option_", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(1, saved.readInt());
        assertEquals(2, saved.readInt());
        assertEquals(1, saved.readInt());

        Phone.stop();
        // Launching again on the same emulator keeps the in-memory record stores, so the saved
        // options win over the JAD's Sound-Support and Game_Speed lines.
        c = Phone.launch();
        assertEquals(1, c.soundSetting);
        assertEquals(2, c.languageId);
        assertEquals(1, c.gameSpeed);
        Phone.toMenu();
        assertEquals("Spielen", new String(c.buttonLabels[0]));
    }

    @Test
    public void howToPlayTurnsItsPages() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2");
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.reach(2, 20));
        assertEquals(4, c.subState);
        assertTrue(join(c.textLines).startsWith("Bring every piece to the exit."));
        // The expected last scroll offset; the loop presses RIGHT once beyond it to check that the
        // offset stays there. With 5 lines and 4 per page, last is 1 + 7 = 8.
        int last = c.textLines.length / c.linesPerPage + 7;
        for (int page = 1; page <= last + 1; page++) {
            Phone.press(Phone.RIGHT);
            assertEquals(Math.min(page, last), c.scrollOffset);
        }
        assertEquals("Water and holes end the try.", join(c.menuEntries[7]));
        Phone.press(Phone.LEFT);
        assertEquals(last - 1, c.scrollOffset);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, c.subState);
    }

    @Test
    public void helpPagesShowTheVersionAndScroll() throws Exception {
        PuzzleCanvas c = Phone.start("Game_Speed: 2", "MIDlet-Version: 4.5.6");
        Phone.toMenu();
        // UP, UP, FIRE opens the help list, subState 6; its first entry, subState 7, shows the
        // MIDlet-Version value from the JAD.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(6, c.subState);
        Phone.press(Phone.FIRE);
        assertEquals(7, c.subState);
        assertEquals("Puzzle, version 4.5.6. 53 levels of blocks and pieces.", join(c.textLines));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(8, c.subState);
        assertTrue(c.textLines.length > c.linesPerPage);
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, c.helpPage);
        Phone.press(Phone.LEFT);
        assertEquals(0, c.helpPage);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, c.subState);
    }

    /**
     * Puts one space between lines and none before the first, so {"one two", "three"} gives "one
     * two three".
     */
    static String join(byte[][] lines) {
        StringBuilder b = new StringBuilder();
        for (byte[] line : lines) {
            b.append(b.length() > 0 ? " " : "").append(new String(line));
        }
        return b.toString();
    }
}
