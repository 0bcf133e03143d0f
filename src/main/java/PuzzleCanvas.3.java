import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: holds the board, the pieces on it and the per-level state.
public final class PuzzleCanvas extends Canvas implements Runnable {

    private static final int EMPTY = 99;   // no piece at this cell

    public TextRenderer renderer;
    public boolean running;
    public int rounds;
    public int speed;
    public byte[] loadBuffer = null;
    public byte[][] saveData = null;
    public Puzzle puzzle;
    public SoundPlayer sound;
    public boolean busy;
    public Graphics backGraphics;
    public Image backBuffer;
    public int tick = 0;
    public Thread gameThread;
    public int delay = 0;

    // Number of pieces still on the board
    public int pieceCount;
    // Piece index per board cell, EMPTY where there is none
    public int[][] cellState = new int[14][14];
    // Board tiles; the ones digit is the tile's height
    public int[][] tiles = new int[14][14];
    // Special cell codes of the board
    public int[][] cellType;
    // Packed start positions of the pieces of the level
    public int[] pieceKey;
    // Packed start position of the cursor
    public int cursorStart;
    public int level;
    public int counter;
    public int cursorPos;
    public int spriteIndex;
    public int[] animFrame3 = new int[4];
    // Movement step of the active piece
    public int dRow;
    public int dCol;
    public int fanAngle;
    public int pulse;
    // View offsets applied for some levels
    public int offsetX;
    public int offsetY;
    // switches[i] = [type, ?, row, col, ?]
    public int[][] switches = new int[24][5];
    public int[] spriteUsed = new int[24];
    public int pickupCount;
    public int switchCount;
    public String[] labels;
    public int gameState = 0;
    public int autoMode = 0;
    // Per piece: [0] row, [1] column, [2] room, [4] action, [5] direction, ...
    public int[][] actors = new int[6][14];
    public int[] cursor = new int[4];
    public int[] keys = new int[3];
    public int[] powers = new int[4];
    public int[] actorTimes;
    public int[] screenY;
    // Index of the piece being handled
    public int activeSprite;
    // Height of the tile under the cursor
    public int parity;
    // True while the images have been released to save memory
    public boolean imagesFreed;
    public Image[] images = new Image[3];
    public boolean countsDown;
    public boolean confirmed;
    public boolean locked;
    public boolean bonusFlag;
    public boolean firstRun = true;
    public int bonusCounter;

    // Drops the image references so they can be garbage-collected
    private void releaseImages() {
        images[0] = null;
        images[1] = null;
        images[2] = null;
        imagesFreed = true;
        System.gc();
    }

    private void clearLabels() {
        labels = null;
    }

    // Starts a level (level 1 unless delay is 100) and resets the counters
    private void startLevel() {
        if (delay != 100) level = 1;
        initLevel(level);
        resetCounters();
        pulse = 0;
        fanAngle = 0;
        confirmed = true;
        if (autoMode == 0) setupDigits();
    }

    // Unpacks the cursor start position from its hex-digit code
    private void setupDigits() {
        if (cursorStart != 0) {
            cursor[0] = 1;
            cursor[1] = cursorStart / 256 % 16 / 10 * 10 + cursorStart / 256 % 16 % 10;
            cursor[2] = cursorStart / 16 % 16 / 10 * 10 + cursorStart / 16 % 16 % 10;
            cursor[3] = cursorStart % 16 / 10 * 10 + cursorStart % 16 % 10;
        }
    }

    // Loads the map of the given level and resets the pieces and per-level state
    private void initLevel(int levelNumber) {
        loadMap(levelNumber);
        pieceCount = pieceKey.length;

        // Set every cell in the grid to EMPTY first
        for (int rowIdx = 0; rowIdx < 14; rowIdx++) {
            for (int colIdx = 0; colIdx < 14; colIdx++) {
                cellState[rowIdx][colIdx] = EMPTY;
            }
        }

        // Unpack each piece's row, column and room, and clear its state
        for (int pieceIdx = 0; pieceIdx < pieceCount; pieceIdx++) {
            int descriptor = pieceKey[pieceIdx];
            actors[pieceIdx][0] = descriptor / 256 % 16 / 10 * 10 + descriptor / 256 % 16 % 10;
            actors[pieceIdx][1] = descriptor / 16 % 16 / 10 * 10 + descriptor / 16 % 16 % 10;
            actors[pieceIdx][2] = descriptor % 16 / 10 * 10 + descriptor % 16 % 10;
            actors[pieceIdx][4] = 0;
            actors[pieceIdx][5] = 0;
            actors[pieceIdx][6] = 0;
            actors[pieceIdx][12] = 0;
            actors[pieceIdx][13] = 0;
            cellState[actors[pieceIdx][0]][actors[pieceIdx][1]] = pieceIdx;
        }

        for (int i = 0; i < 3; i++) {
            keys[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            powers[i] = 0;
        }
        for (int i = 0; i < switchCount; i++) {
            spriteUsed[i] = 0;
        }
        actorTimes = new int[pieceCount];
        screenY = new int[pieceCount];
        pickupCount     = 0;
        switchCount = 0;

        // Per-level view offsets
        offsetX = 0;
        offsetY = 0;
        if      (levelNumber == 4  || levelNumber == 10 || levelNumber == 29
                  || levelNumber == 38 || levelNumber == 40) offsetX -= 20;
        else if (levelNumber == 7  || levelNumber == 11 || levelNumber == 19
                  || levelNumber == 28 || levelNumber == 33
                  || levelNumber == 43 || levelNumber == 20) offsetX -= 40;
        else if (levelNumber == 6  || levelNumber == 23 || levelNumber == 27) offsetX += 40;
        else offsetX = 0;
        if      (levelNumber == 12 || levelNumber == 16 || levelNumber == 26) offsetY += 20;
        else offsetY = 0;

        // Reset runtime flags for the new level
        activeSprite     = 0;
        bonusFlag        = false;
        countsDown       = false;
        if (autoMode == 0) {
            for (int i = 0; i < 4; i++) {
                cursor[i] = 0;
            }
        }
        locked         = false;

        firstRun          = true;
        bonusCounter              = 0;

        if (autoMode == 0) setupDigits();

        parity = tiles[cursor[1]][cursor[2]] % 10;
    }

    private void resetCounters() {
        if (autoMode == 0) {
            pulse = 0;
            fanAngle = 0;
        } else {
            if (level >= 3 && counter % 10 == 0) {
                pulse = 0;
                fanAngle = 0;
            }
        }
    }

    // Chooses the sprite for a cell from its code and, for plain cells,
    // from which neighbours are lower than the given height
    private void chooseSprite(int row, int col, int limit) {
        switch (cursorPos) {
            case 0:
                spriteIndex = 41;
                break;
            case 1:
                spriteIndex = 0;
                break;
            case 2:
            case 3:
                // Pick the edge variant from the lower neighbours
                if (tiles[row][col - 1] % 10 < limit) {
                    if (tiles[row - 1][col] % 10 < limit) {
                        spriteIndex = 15;
                        if (tiles[row][col + 1] % 10 < limit) spriteIndex = 44;
                        else if (tiles[row + 1][col] % 10 < limit) spriteIndex = 46;
                    } else if (tiles[row + 1][col] % 10 < limit) {
                        if (tiles[row][col + 1] % 10 < limit) spriteIndex = 45;
                        else spriteIndex = 10;
                    } else if (tiles[row][col + 1] % 10 < limit) {
                        spriteIndex = 45;
                    } else spriteIndex = 10;
                } else if (tiles[row + 1][col] % 10 < limit) {
                    if (tiles[row][col + 1] % 10 < limit) {
                        if (tiles[row - 1][col] % 10 < limit) spriteIndex = 44;
                        else spriteIndex = 14;
                    } else if (tiles[row - 1][col] % 10 < limit) {
                        spriteIndex = 46;
                    } else spriteIndex = 10;
                } else if (tiles[row - 1][col] % 10 < limit) {
                    if (tiles[row][col + 1] % 10 < limit) spriteIndex = 13;
                    else spriteIndex = 11;
                } else if (tiles[row][col + 1] % 10 < limit) {
                    spriteIndex = 12;
                } else spriteIndex = 9;
                break;
            case 7:
                spriteIndex = 32;
                break;
            case 17:
                spriteIndex = 52;
                break;
            case 14:
                spriteIndex = 49;
                break;
            case 16:
                spriteIndex = 51;
                break;
            case 15:
                spriteIndex = 50;
                break;
            case 18:
                spriteIndex = 43;
                break;
            case 79:
                spriteIndex = 6;
                break;
            case 78:
                spriteIndex = 7;
                break;
            case 77:
                spriteIndex = 8;
                break;
            case 76:
                spriteIndex = 5;
                break;
            case 4:
                spriteIndex = 4;
                break;
            case 9:   // switch cell: sprite depends on the type of the switch at this cell
                int descriptor = 0;
                for (int k = 0; k < switchCount; k++)
                    if (switches[k][2] == row && switches[k][3] == col) descriptor = k;
                switch (switches[descriptor][0]) {
                    case 0: spriteIndex = 19; break;
                    case 1: spriteIndex = 20; break;
                    case 2: spriteIndex = 21; break;
                    case 3: spriteIndex = 22; break;
                }
                break;
            case 5:
                spriteIndex = 16;
                break;
            case 8:
                spriteIndex = 18;
                break;
            case 666: case 667: case 668: case 669:
                spriteIndex = 33;
                break;
            case 676: case 677: case 678: case 679:
                spriteIndex = 35;
                break;
            case 686: case 687: case 688: case 689:
                spriteIndex = 37;
                break;
            case 696: case 697: case 698: case 699:
                spriteIndex = 39;
                break;
            case 960:
                spriteIndex = 23;
                break;
            case 961:
                spriteIndex = 25;
                break;
            case 962:
                spriteIndex = 27;
                break;
            case 963:
                spriteIndex = 29;
                break;
            case 970:
                spriteIndex = 24;
                break;
            case 971:
                spriteIndex = 26;
                break;
            case 972:
                spriteIndex = 28;
                break;
            case 973:
                spriteIndex = 30;
                break;
        }
    }

    // Starts action 19 for an idle piece standing on a cell of type 6xx
    private void activateBonus(int index) {
        if (cellType[actors[index][0]][actors[index][1]] / 100 == 6 && actors[index][4] == 0) {
            actors[index][4]  = 19;
            actors[index][12] = 0;
            actors[index][13] = 6;
        }
    }

    // Starts action 15 once when the active piece stands on a cell of type 8xx
    private void triggerTrap() {
        if (cellType[actors[activeSprite][0]][actors[activeSprite][1]] / 100 == 8 && actors[activeSprite][4] != 15) {
            actors[activeSprite][4] = 15;
            actors[activeSprite][12] = 0;
        }
    }

    // On a directional cell (code 76-79) the active piece starts moving in the cell's direction
    private void applyDirectional() {
        if (cellType[actors[activeSprite][0]][actors[activeSprite][1]] / 10 == 7) {
            actors[activeSprite][4] = 1;
            actors[activeSprite][8] += 10;

            // Direction from the cell code's ones digit
            switch (cellType[actors[activeSprite][0]][actors[activeSprite][1]] % 10) {
                case 6: actors[activeSprite][5]  = 0; break;
                case 7: actors[activeSprite][5]  = 3; break;
                case 8: actors[activeSprite][5]  = 2; break;
                case 9: actors[activeSprite][5]  = 1; break;
            }

            // No movement onto a tile of the same height or onto another piece
            if (tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10 == tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % 10)
                actors[activeSprite][4] = 0;
            for (int k = 0; k < pieceCount; k++)
                if (actors[k][0] == actors[activeSprite][0]+dRow
                        && actors[k][1] == actors[activeSprite][1]-1) actors[activeSprite][4] = 0;
        }
    }

    // Starts action 7 for an idle piece standing on a cell of type 5
    private void activateKey(int index) {
        if (cellType[actors[index][0]][actors[index][1]] == 5 && actors[index][4] == 0) {
            actors[index][4]  = 7;
            animFrame3[0] = 6; animFrame3[1] = 0;
            animFrame3[2] = actors[index][0]; animFrame3[3] = actors[index][1];
            actors[index][13] = 7;
        }
    }

    // Removes a piece from the board, shifting the later pieces down;
    // sets game state 27 when no pieces are left
    private void removeActor(int index) {
        cellState[actors[index][0]][actors[index][1]] = EMPTY;
        if (index < pieceCount) {
            for (int j = index; j < pieceCount; j++) {
                if (j != pieceCount-1) {
                    for (int q = 0; q < 14; q++) {
                        actors[j][q] = actors[j+1][q];
                    }
                    cellState[actors[j+1][0]][actors[j+1][1]] = EMPTY;
                    cellState[actors[j][0]][actors[j][1]] = j;
                }
            }
        }
        activeSprite = 0;
        pieceCount--;
        for (int j = 0; j < pieceCount; j++) {
            actors[j][4] = 0;
        }
        if (pieceCount==0) gameState = 27;
    }
}
