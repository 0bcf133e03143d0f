/*
 * Checks the level rules by continuing at a chosen level, pressing number keys and reading piece
 * positions and cell codes. Some tests rewrite tiles, and cellType once, between loading and the
 * first move to build the layout they need. The last tests use TextRenderer on its own for
 * wrapping, anchored drawing and the language archives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The rules the levels rest on, and the text and data the game reads. */
public class RulesTest {

    private PuzzleCanvas c;

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * Saving progress up to the level before reaching the menu lets the continue picker start on
     * it; the assertion makes sure continueAt landed there.
     */
    private void play(int level) throws Exception {
        c = Phone.start("Game_Speed: 2");
        Phone.reached(level);
        Phone.toMenu();
        Phone.continueAt(level);
        assertEquals(level, c.level);
    }

    @Test
    public void climbingTakesOneStepUpAndWalkingNone() throws Exception {
        play(2);
        Phone.move('1', '5');
        assertEquals("7,3", Phone.at(0));
        Phone.move('3', '3', '3');
        assertEquals("7,5", Phone.at(0));
        Phone.move('5');
        assertEquals("7,6", Phone.at(0));
        assertEquals(112, c.tiles[7][6]);
    }

    @Test
    public void fallingIntoAHoleRestartsTheLevel() throws Exception {
        play(23);
        Phone.move('3', '9');
        assertEquals("Oops! The piece fell.", MenuTest.join(c.textLines));
        // After the fall the level restarts: 20 frames later piece 0 is back at 8,3 and no piece
        // was lost.
        Phone.frames(20);
        assertEquals("8,3", Phone.at(0));
        assertEquals(1, c.pieceCount);
    }

    @Test
    public void waterEndsTheTryAndARaftCarriesOverIt() throws Exception {
        play(13);
        Phone.move('9');
        assertEquals("Oops! The piece fell.", MenuTest.join(c.textLines));
        Phone.frames(20);
        assertEquals("6,2", Phone.at(0));
        Phone.move('3');
        // The piece ends at 6,6 on code 31, with code 21 left at 6,3: the codes
        // aRaftCarriesAThrownPieceOverTheWater writes for raft and water.
        assertEquals("6,6", Phone.at(0));
        assertEquals(31, c.tiles[6][6]);
        assertEquals(21, c.tiles[6][3]);
    }

    @Test
    public void pushingMovesTheBlockOneCell() throws Exception {
        play(9);
        Phone.move('3');
        assertEquals("6,3", Phone.at(0));
        Phone.move('5');
        assertEquals("6,4", Phone.at(0));
        // The piece takes the block's old cell, which now holds 11, and the block code 412 is one
        // cell further on.
        assertEquals(11, c.tiles[6][4]);
        assertEquals(412, c.tiles[6][5]);
    }

    @Test
    public void teleportSendsThePieceBesideItsTwin() throws Exception {
        play(18);
        Phone.move('9', '3');
        assertEquals("9,9", Phone.at(0));
        Phone.press('#');
        Phone.ready();
        Phone.press('*');
        Phone.move('1', '7');
        assertEquals("turned, the teleports send the piece up beside the twin", "4,4", Phone.at(0));
    }

    @Test
    public void buttonsRaiseAndLowerTheirSwitches() throws Exception {
        play(25);
        // The switch cell's last digit goes from 1 to 2 after '1', '5'. It is 2 again at the start
        // of level 26 and goes back to 1 after '9', '9', '5'.
        assertEquals(1, c.tiles[6][4] % 10);
        Phone.move('1', '5');
        assertEquals(2, c.tiles[6][4] % 10);
        Phone.move('3', '5', '3', '5', '3');
        Phone.ready();
        assertEquals(26, c.level);
        assertEquals(2, c.tiles[6][4] % 10);
        Phone.move('9', '9', '5');
        assertEquals(1, c.tiles[6][4] % 10);
    }

    @Test
    public void anArrowCarriesThePieceDown() throws Exception {
        play(21);
        Phone.move('3');
        assertEquals("7,4", Phone.at(0));
    }

    @Test
    public void aPieceWhereTheArrowLeadsHoldsThePieceOnTheArrow() throws Exception {
        play(29);
        // beside the climber: a down arrow two high, a tile as high behind it, and a way below for the thrower
        c.tiles[6][4] = 7712;
        c.cellType[6][4] = 77;
        c.tiles[6][5] = 112;
        c.tiles[7][3] = 11;
        c.tiles[7][4] = 11;
        Phone.move('9', '3', '3');
        assertEquals("7,4", Phone.at(0));
        // '0' switches to piece 1, which is then thrown. After 20 frames it stays on the arrow at
        // 6,4 because piece 0 holds 7,4, where the arrow leads.
        Phone.move('0', '3', '5');
        Phone.frames(20);
        assertEquals("6,4", Phone.at(1));
        assertEquals("7,4", Phone.at(0));
    }

    @Test
    public void piecesBlockEachOtherAndAThrowCarriesOneOverTheHoles() throws Exception {
        play(29);
        Phone.move('3');
        assertEquals("6,2", Phone.at(0));
        assertEquals("6,3", Phone.at(1));
        Phone.move('5');
        assertEquals("6,7", Phone.at(1));
    }

    @Test
    public void aRaftCarriesAThrownPieceOverTheWater() throws Exception {
        play(29);
        // the throw lands the piece on a raft, with water beyond it
        c.tiles[6][7] = 31;
        c.tiles[6][8] = 21;
        Phone.move('3', '5');
        Phone.frames(20);
        assertEquals("6,2", Phone.at(0));
        assertEquals("6,8", Phone.at(1));
        assertEquals(31, c.tiles[6][8]);
    }

    @Test
    public void aLevelLoadsItsPiecesGoalAndTimeLimit() throws Exception {
        play(33);
        // Level 33's head line gives the piece 620 in hex (row 6, column 2, type 0, by the format
        // in TextRenderer) and a time of 60 in decimal. timeLeft then counts down as frames pass.
        assertArrayEquals(new int[] {0x620}, c.pieceKey);
        assertArrayEquals(new int[] {1, 6, 4, 1}, c.goal);
        assertEquals(60, c.timeLimit);
        Phone.frames(30);
        assertTrue(c.timeLeft < 60);
        Phone.move('3', '3');
        assertEquals(0, c.goal[0]);
    }

    @Test
    public void wrappingBreaksAtTheWidthAndAlwaysAtTheSeparator() throws Exception {
        TextRenderer r = new TextRenderer();
        r.setSeparator(';');
        // A width of 54 at 6 per character allows 9. "one two three" is cut at index 9, backed up
        // to the space at 7 for "one two", and the space is skipped to give "three"; the separator
        // then forces "four". computeOffset(2) gives (3 + 1) / 2 = 2 pages.
        byte[][] lines = r.wrapText("one two three;four".getBytes(), 6 * 9, 100, 6, 8, 4);
        assertEquals(3, lines.length);
        assertEquals("one two", new String(lines[0]));
        assertEquals("three", new String(lines[1]));
        assertEquals("four", new String(lines[2]));
        assertEquals(2, r.computeOffset(2));
        assertEquals("abcdef", new String(r.wrapText("abcdefghij".getBytes(), 6 * 6, 100, 6, 8, 4)[0]));
    }

    @Test
    public void textLandsWhereItsAnchorPutsIt() throws Exception {
        Phone.start("Game_Speed: 2");
        TextRenderer r = new TextRenderer();
        r.configure(128, 128, 2, -1000);
        // A sheet 32 glyphs wide and 6 rows high gives cells of 6 by 8.
        r.setFont(Image.createImage("/imgs/languagefont_s.png"), 6);
        assertEquals(6, r.fontWidth);
        assertEquals(8, r.fontHeight);
        assertEquals(20, ink(r, Graphics.TOP | Graphics.LEFT)[0]);
        assertEquals(20, ink(r, Graphics.TOP | Graphics.LEFT)[1]);
        // "AB" is 12 pixels wide: HCENTER moves it left by 6 and VCENTER up by fontHeight / 2 = 4,
        // while RIGHT moves it by the full 12 and BOTTOM by 8.
        assertEquals(20 - 6, ink(r, Graphics.HCENTER | Graphics.VCENTER)[0]);
        assertEquals(20 - 4, ink(r, Graphics.HCENTER | Graphics.VCENTER)[1]);
        assertEquals(20 - 12, ink(r, Graphics.BOTTOM | Graphics.RIGHT)[0]);
        assertEquals(20 - 8, ink(r, Graphics.BOTTOM | Graphics.RIGHT)[1]);
    }

    /** Draws "AB" at 20,20 and gives the top left corner of its cells: where its ink starts, less the cell margin. */
    private static int[] ink(TextRenderer r, int anchor) {
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 64, 64);
        r.drawText(g, "AB".getBytes(), 20, 20, anchor);
        int[] rgb = new int[64 * 64];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        int left = 64, top = 64;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0xffffff) {
                left = Math.min(left, i % 64);
                top = Math.min(top, i / 64);
            }
        }
        return new int[] {left - 1, top - 1};
    }

    @Test
    public void everyLanguageHasTheChunksAndEntriesOfTheEnglishOne() throws Exception {
        int[][] chunks = {{0, 1, 2, 3, 4, 6}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4}, {0}, {0, 1}};
        int[][] english = new int[6][9];
        for (int language = 0; language < 6; language++) {
            TextRenderer r = new TextRenderer();
            for (int block = 0; block < 6; block++) {
                // The buffer is made anew for each block and must hold the largest block, since
                // loadBlock copies the whole block into it.
                r.allocBuffer(1, 4000, 1);
                r.openArchive("/imgs/" + language + "language.mgd");
                r.loadBlock(block, 1);
                // The archive is dropped once the block is copied; chunks are then read from the
                // slot buffer only.
                r.closeArchive();
                for (int chunk : chunks[block]) {
                    r.selectEntry(chunk, 1);
                    int count = r.entryCounts[1][0];
                    // Language 0 runs first and fills the English table that every other language
                    // is compared with.
                    if (language == 0) {
                        english[block][chunk] = count;
                    }
                    assertEquals("language " + language + " block " + block + " chunk " + chunk, english[block][chunk], count);
                    for (int i = 0; i < count; i++) {
                        assertTrue(r.readEntry(1).length > 0);
                    }
                }
            }
        }
        // Fixed English counts, so a chunk lost in every language alike still fails.
        assertEquals(11, english[0][6]);
        assertEquals(4, english[1][4]);
        assertEquals(11, english[4][0]);
        assertEquals(8, english[5][0]);
        assertEquals(5, english[5][1]);
    }
}
