import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text and resources for the canvas: the bitmap font, text wrapping, image
 * packs, the language archive and the level maps.
 *
 * Image pack (/imgs/NAME.mgd), binary: int count, then for each image an int
 * length and that many bytes of PNG.
 *
 * Language archive (/imgs/Nlanguage.mgd), text: a line "== B" starts block B,
 * a line "-- C" starts chunk C of that block, every other line is one entry
 * of the chunk. Lines starting with "#" are comments.
 *
 * Level maps (/imgs/mapData.mgd), text: a line
 * "level N time T goal G pieces P1 P2 ..." (G and the pieces in hex: row,
 * column, type; goal 0 for none) followed by 14 lines of 14 cell codes.
 * Lines starting with "#" are comments.
 */
public final class TextRenderer {

    public Image glyphs;
    public int fontWidth;
    public int fontHeight;
    public int lineHeight;
    public int[][] entryCounts = new int[2][];

    private int screenWidth;
    private int screenHeight;
    private char separator = ';';
    private int wrappedLines;
    private Image[] images;
    private byte[] archive;
    private byte[][] buffers = new byte[2][];
    private int[] bufferLengths = new int[2];
    private int[] positions = new int[2];
    private byte[] map;

    public void configure(int width, int height, int mode, int unused) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setFont(Image font, int rows) {
        glyphs = font;
        fontWidth = font.getWidth() / 32;
        fontHeight = font.getHeight() / rows;
        lineHeight = fontHeight;
    }

    /** Draws text in the bitmap font; anchor as in Graphics.drawImage. */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        if (glyphs == null || text == null) {
            return;
        }
        int width = text.length * fontWidth;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= fontHeight;
        }
        for (int i = 0; i < text.length; i++) {
            int c = (text[i] & 0xff) - 32;
            if (c <= 0 || c >= 192) {
                continue;
            }
            int cx = x + i * fontWidth;
            g.setClip(cx, y, fontWidth, fontHeight);
            g.drawImage(glyphs, cx - c % 32 * fontWidth, y - c / 32 * fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void setSeparator(char c) {
        separator = c;
    }

    /**
     * Breaks text into lines of at most width / charWidth characters, at
     * spaces, and always at the separator.
     */
    public byte[][] wrapText(byte[] text, int width, int pageHeight, int charWidth, int charHeight, int gap) {
        int max = width / charWidth;
        byte[][] lines = new byte[text.length + 1][];
        int count = 0;
        int start = 0;
        while (start <= text.length) {
            int end = start;
            while (end < text.length && text[end] != separator) {
                end++;
            }
            // one paragraph: start..end
            int from = start;
            do {
                int to = end;
                if (to - from > max) {
                    to = from + max;
                    int space = to;
                    while (space > from && text[space] != ' ') {
                        space--;
                    }
                    if (space > from) {
                        to = space;
                    }
                }
                byte[] line = new byte[to - from];
                System.arraycopy(text, from, line, 0, line.length);
                lines[count++] = line;
                from = to;
                while (from < end && text[from] == ' ') {
                    from++;
                }
            } while (from < end);
            start = end + 1;
        }
        wrappedLines = count;
        byte[][] result = new byte[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /** The number of pages that the last wrapped text fills. */
    public int computeOffset(int linesPerPage) {
        return (wrappedLines + linesPerPage - 1) / linesPerPage;
    }

    public int loadResource(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            images = new Image[in.readInt()];
            for (int i = 0; i < images.length; i++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            in.close();
            return images.length;
        } catch (Exception e) {
            images = null;
            return 0;
        }
    }

    public Image getImage(int i) {
        return images[i];
    }

    public void clear() {
        images = null;
    }

    public void allocBuffer(int slot, int bytes, int counts) {
        buffers[slot] = new byte[bytes];
        entryCounts[slot] = new int[counts];
    }

    public void freeBuffer(int slot) {
        buffers[slot] = null;
        entryCounts[slot] = null;
    }

    public void openArchive(String path) {
        archive = readAll(path);
    }

    /** Copies block number block of the open archive into the buffer of slot. */
    public void loadBlock(int block, int slot) {
        int start = find(archive, 0, archive.length, "== ", block);
        int end = find(archive, start, archive.length, "== ", -1);
        bufferLengths[slot] = end - start;
        System.arraycopy(archive, start, buffers[slot], 0, end - start);
        positions[slot] = 0;
    }

    public void closeArchive() {
        archive = null;
    }

    /** Goes to chunk number chunk of the block in slot and counts its entries. */
    public void selectEntry(int chunk, int slot) {
        byte[] b = buffers[slot];
        int start = find(b, 0, bufferLengths[slot], "-- ", chunk);
        int end = find(b, start, bufferLengths[slot], "-- ", -1);
        int count = 0;
        for (int p = start; p < end; p = lineEnd(b, p, end) + 1) {
            if (b[p] != '#') {
                count++;
            }
        }
        positions[slot] = start;
        entryCounts[slot][0] = count;
    }

    /** The next entry of the selected chunk. */
    public byte[] readEntry(int slot) {
        byte[] b = buffers[slot];
        int p = positions[slot];
        while (b[p] == '#') {
            p = lineEnd(b, p, bufferLengths[slot]) + 1;
        }
        int end = lineEnd(b, p, bufferLengths[slot]);
        positions[slot] = end + 1;
        if (end > p && b[end - 1] == '\r') {
            end--;
        }
        byte[] entry = new byte[end - p];
        System.arraycopy(b, p, entry, 0, entry.length);
        return entry;
    }

    public void openMap(PuzzleCanvas canvas, String path) {
        map = readAll(path);
    }

    /** Loads level stage + 1 of the open map into the canvas. */
    public void readMap(PuzzleCanvas canvas, int stage) {
        String text = new String(map);
        int p = text.indexOf("\nlevel " + (stage + 1) + " ");
        int end = text.indexOf('\n', p + 1);
        String[] head = split(text.substring(p + 1, end));
        canvas.timeLimit = Integer.parseInt(head[3]);
        canvas.cursorStart = Integer.parseInt(head[5], 16);
        canvas.pieceKey = new int[head.length - 7];
        for (int i = 0; i < canvas.pieceKey.length; i++) {
            canvas.pieceKey[i] = Integer.parseInt(head[7 + i], 16);
        }
        for (int row = 0; row < 14; row++) {
            p = end + 1;
            end = text.indexOf('\n', p);
            String[] cells = split(text.substring(p, end));
            for (int col = 0; col < 14; col++) {
                canvas.tiles[row][col] = Integer.parseInt(cells[col]);
            }
        }
    }

    public void closeMap() {
        map = null;
    }

    private byte[] readAll(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                data.write(chunk, 0, n);
            }
            in.close();
            return data.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The position after the line "mark number" in b[from..to), or of the
     * next line starting with mark when number is -1, or to.
     */
    private static int find(byte[] b, int from, int to, String mark, int number) {
        for (int p = from; p < to; p = lineEnd(b, p, to) + 1) {
            if (p + 2 < to && b[p] == mark.charAt(0) && b[p + 1] == mark.charAt(1) && b[p + 2] == ' ') {
                if (number < 0) {
                    return p;
                }
                int end = lineEnd(b, p, to);
                if (new String(b, p + 3, end - p - 3).trim().equals(String.valueOf(number))) {
                    return end + 1;
                }
            }
        }
        return to;
    }

    private static int lineEnd(byte[] b, int p, int to) {
        while (p < to && b[p] != '\n') {
            p++;
        }
        return p;
    }

    private static String[] split(String line) {
        String[] words = new String[line.length()];
        int n = 0;
        int p = 0;
        while (p < line.length()) {
            while (p < line.length() && line.charAt(p) <= ' ') {
                p++;
            }
            int q = p;
            while (q < line.length() && line.charAt(q) > ' ') {
                q++;
            }
            if (q > p) {
                words[n++] = line.substring(p, q);
            }
            p = q;
        }
        String[] result = new String[n];
        System.arraycopy(words, 0, result, 0, n);
        return result;
    }
}
