import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: holds the session state and draws the isometric board, the actors and the heads-up display.
 */
public final class PuzzleCanvas extends Canvas implements Runnable {
    public GameStore store;
    public boolean active;
    public int ticks;
    public byte[][] labels = null;
    public byte[][] messages = null;
    public byte[][] sheet = null;
    public RawFont renderer;
    public Graphics screenGraphics;
    public int screenWidth = 0;
    public int canvasHeight = 0;
    public int screenWidth2 = 0;
    public int screenHeight = 0;
    public int displayX = 0;
    public int displayY = 0;
    public int scale = 1;
    public int cursorX;
    public int cursorY;
    public int[][] tileOcc = new int[14][14];
    public int[][] board = new int[14][14];
    public int[][] arrows;
    public int finalScore;
    public int nearHeight;
    public int nearRow;
    public int level;
    public int displayedLevel;
    public int minDiagonal = 30;
    public int boardHeight;
    public int farDiagonal;
    public int nearDiagonal = 30;
    public int tileType;
    public int sheetRow;
    public int tileVariant;
    public int spawnX;
    public int spawnY;
    public int[] swipe = new int[5];
    public int[] effect = new int[10];
    public int[] floatText = new int[4];
    public int timeLimit;
    public int timeLeft;
    public int minutesLeft;
    public int timeElapsed;
    public int boardOffsetX;
    public int boardOffsetY;
    // Unique symbol pickups, switches and slots found on the board.
    public int[][] pickups = new int[8][4];
    public int[][] switches = new int[24][5];
    public int[] slots = new int[9];
    public int pickupTotal;
    public int switchTotal;
    public int pickupCount;
    public int switchCount;
    public int[][][][] frameOffsets;
    public int state = 0;
    public int boardMode = 0;
    public int[][] actor = new int[6][14];
    public int[] goal = new int[4];
    public int[] counters = new int[3];
    public int[] playerState = new int[4];
    public int phase;
    public int[] actorX;
    public int playerIndex;
    public int reachHeight;
    public int spacing = 9;
    public int originShift = 130;
    public int tileStepX = 10;
    public int tileStepY = 5;
    public boolean showLegend = true;
    public Image background;
    public Graphics offGraphics;
    public Image[] imgTiles = new Image[62];
    public Image[] markerImages = new Image[3];
    public Image[] edgeArrows = new Image[3];
    public Image[] legendIcons = new Image[7];
    public Image effectImage;
    public Image[] modeIcons = new Image[3];
    public boolean cellHit;
    public boolean blinkTypeSeven;
    public boolean blinkEmpty;
    public boolean actorIdle = true;
    public boolean goalLocked;

    /**
     * Scan the board, record its extent, the pickups, the switches and the spawn point, and draw the base layer of every cell off-screen.
     */
    private void mapGrid() {
        pickupCount = 0;
        switchCount = 0;
        if (boardMode == 0) {
            clearBoard();
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    arrows[row][col] = 0;
                    int x = displayX - originShift + (row + col) * tileStepX;
                    int y = displayY + 20 + (row - col) * tileStepY;
                    if (board[row][col] != 0) {
                        if (row + col < minDiagonal) {
                            minDiagonal = row + col;
                        }
                        if (row + col > boardHeight) {
                            boardHeight = row + col;
                        }
                        if (row + col > farDiagonal) {
                            farDiagonal = row + col;
                        }
                        if (row + col < nearDiagonal) {
                            nearDiagonal = row + col;
                            if (row > nearRow) {
                                nearRow = row;
                                nearHeight = (board[row][col] % 10) - 1;
                            }
                        }
                        int factor = 1;
                        int layers = board[row][col] % 10;
                        for (int n = 0; n < layers; n++) {
                            factor *= 10;
                            if (n == layers - 1) {
                                if ((board[row][col] / factor) / 100 == 6) {
                                    // A type-6 code is recorded with its position and layer factor.
                                    pickups[pickupCount][0] = board[row][col] / factor;
                                    pickups[pickupCount][1] = row;
                                    pickups[pickupCount][2] = col;
                                    pickups[pickupCount][3] = factor;
                                    pickupCount++;
                                    pickupTotal = pickupCount;
                                } else if ((board[row][col] / factor) / 100 == 8) {
                                    // A switch tile: split its code into its fields and store the tile as type 9.
                                    int code = board[row][col] / factor;
                                    switches[switchCount][0] = (code % 100) / 10 / 2;
                                    switches[switchCount][1] = (code % 100) / 10 % 2;
                                    switches[switchCount][2] = row;
                                    switches[switchCount][3] = col;
                                    switches[switchCount][4] = code % 10;
                                    switchCount++;
                                    switchTotal = switchCount;
                                    board[row][col] = (board[row][col] % factor) + 9 * factor;
                                } else if ((board[row][col] / factor) == 6) {
                                    if (boardMode != 0) {
                                        board[row][col] = (board[row][col] % factor) - 1;
                                    }
                                } else if ((board[row][col] / factor) == 0) {
                                    if (boardMode != 0) {
                                        board[row][col] = (board[row][col] % factor) - 1;
                                    }
                                } else if ((board[row][col] / factor) == 5) {
                                    // A spawn marker records where the character starts.
                                    spawnX = row;
                                    spawnY = col;
                                }
                            }
                        }
                        if (layers == 1) {
                            tileType = board[row][col] / 10;
                        } else {
                            tileType = (board[row][col] / 10) % 10;
                        }
                        arrows[row][col] = board[row][col] / 10;
                        chooseSprite(row, col, 1);
                        offGraphics.drawImage(imgTiles[sheetRow], x + boardOffsetX, y + boardOffsetY, 3);
                    }
                }
            }
            state = 5;
        }
    }

    /**
     * Same scan as mapGrid, drawing the base layer directly on the screen graphics.
     */
    private void drawBoard() {
        pickupCount = 0;
        switchCount = 0;
        if (boardMode == 0) {
            clearBoard();
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    arrows[row][col] = 0;
                    int x = displayX - originShift + (row + col) * tileStepX;
                    int y = displayY + 20 + (row - col) * tileStepY;
                    if (board[row][col] != 0) {
                        if (row + col < minDiagonal) {
                            minDiagonal = row + col;
                        }
                        if (row + col > boardHeight) {
                            boardHeight = row + col;
                        }
                        if (row + col > farDiagonal) {
                            farDiagonal = row + col;
                        }
                        if (row + col < nearDiagonal) {
                            nearDiagonal = row + col;
                            if (row > nearRow) {
                                nearRow = row;
                                nearHeight = (board[row][col] % 10) - 1;
                            }
                        }
                        int factor = 1;
                        int layers = board[row][col] % 10;
                        for (int n = 0; n < layers; n++) {
                            factor *= 10;
                            if (n == layers - 1) {
                                if ((board[row][col] / factor) / 100 == 6) {
                                    // A type-6 code is recorded with its position and layer factor.
                                    pickups[pickupCount][0] = board[row][col] / factor;
                                    pickups[pickupCount][1] = row;
                                    pickups[pickupCount][2] = col;
                                    pickups[pickupCount][3] = factor;
                                    pickupCount++;
                                    pickupTotal = pickupCount;
                                } else if ((board[row][col] / factor) / 100 == 8) {
                                    // A switch tile: split its code into its fields and store the tile as type 9.
                                    int code = board[row][col] / factor;
                                    switches[switchCount][0] = (code % 100) / 10 / 2;
                                    switches[switchCount][1] = (code % 100) / 10 % 2;
                                    switches[switchCount][2] = row;
                                    switches[switchCount][3] = col;
                                    switches[switchCount][4] = code % 10;
                                    switchCount++;
                                    switchTotal = switchCount;
                                    board[row][col] = (board[row][col] % factor) + 9 * factor;
                                } else if ((board[row][col] / factor) == 6) {
                                    if (boardMode != 0) {
                                        board[row][col] = (board[row][col] % factor) - 1;
                                    }
                                } else if ((board[row][col] / factor) == 0) {
                                    if (boardMode != 0) {
                                        board[row][col] = (board[row][col] % factor) - 1;
                                    }
                                } else if ((board[row][col] / factor) == 5) {
                                    // A spawn marker records where the character starts.
                                    spawnX = row;
                                    spawnY = col;
                                }
                            }
                        }
                        if (layers == 1) {
                            tileType = board[row][col] / 10;
                        } else {
                            tileType = (board[row][col] / 10) % 10;
                        }
                        arrows[row][col] = board[row][col] / 10;
                        chooseSprite(row, col, 1);
                        screenGraphics.drawImage(imgTiles[sheetRow], x + boardOffsetX, y + boardOffsetY, 3);
                    }
                }
            }
        }
    }

    private void clearBoard() {
        blit();
    }

    /**
     * Move the player's actor on if it is sliding, then draw the backdrop, the upper board layers, the actors and the effects, and finally the heads-up display.
     */
    private void renderFrame() {
        if ((actor[playerIndex][12] == 0) && ((actor[playerIndex][4] == 12) || (actor[playerIndex][4] == 13))) {
            // Take the actor out of the cell it is leaving; a cell may hold two actors.
            int previous;
            if ((previous = tileOcc[actor[playerIndex][0]][actor[playerIndex][1]]) >= 10) {
                tileOcc[actor[playerIndex][0]][actor[playerIndex][1]] = tileOcc[actor[playerIndex][0]][actor[playerIndex][1]] % 10;
                previous = (previous / 10) - 1;
            } else {
                tileOcc[actor[playerIndex][0]][actor[playerIndex][1]] = 99;
            }
            // Advance the actor one cell in its current facing.
            switch (actor[playerIndex][5]) {
                case 0:
                    actor[playerIndex][1]--;
                    break;
                case 1:
                    actor[playerIndex][0]--;
                    break;
                case 2:
                    actor[playerIndex][1]++;
                    break;
                case 3:
                    actor[playerIndex][0]++;
                    break;
                default:
                    break;
            }
            tileOcc[actor[playerIndex][0]][actor[playerIndex][1]] = previous;
        }
        drawBackdrop();
        if ((state == 27) || (state == 26) || (state == 5)) {
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    if (board[row][col] != 0) {
                        int x = displayX - originShift + (row + col) * tileStepX;
                        int y = displayY + 20 + (row - col) * tileStepY;
                        int factor;
                        int layers;
                        if ((layers = board[row][col] % 10) != 1) {
                            factor = 10;
                            for (int n = 1; n < layers; n++) {
                                factor *= 10;
                                if (n == layers - 1) {
                                    tileType = board[row][col] / factor;
                                } else {
                                    tileType = (board[row][col] % (factor * 10)) / factor;
                                }
                                chooseSprite(row, col, n + 1);
                                arrows[row][col] = board[row][col] / factor;
                                if ((sheetRow == 31) || (sheetRow == 32)) {
                                    y -= 4;
                                } else if (sheetRow == 41) {
                                    y -= 8;
                                }
                                if ((arrows[row][col] == 7) && (blinkTypeSeven)) {
                                    offGraphics.drawImage(imgTiles[31 + (phase % 2)], x + boardOffsetX, y - (spacing * n) + boardOffsetY, 3);
                                } else if ((arrows[row][col] == 0) && (blinkEmpty)) {
                                    offGraphics.drawImage(imgTiles[41], x + boardOffsetX, y - (spacing * n) + boardOffsetY, 3);
                                    // The overlay blinks every other frame.
                                    if ((phase % 2) == 0) {
                                        offGraphics.drawImage(imgTiles[42], x + boardOffsetX, y - (spacing * n) + boardOffsetY, 3);
                                    }
                                } else if ((arrows[row][col] / 100) == 6) {
                                    offGraphics.drawImage(imgTiles[sheetRow + (phase % 2)], x + boardOffsetX, y - (spacing * n) + boardOffsetY, 3);
                                } else {
                                    offGraphics.drawImage(imgTiles[sheetRow], x + boardOffsetX, y - (spacing * n) + boardOffsetY, 3);
                                }
                                // Type-3 tiles get an extra bobbing sprite on top.
                                if ((board[row][col] / factor) == 3) {
                                    offGraphics.drawImage(imgTiles[17], x + boardOffsetX, (y - (spacing * n)) - 4 + (phase % 2) + boardOffsetY, 3);
                                }
                            }
                        } else if ((board[row][col] / 10) == 3) {
                            // Same bobbing sprite on a single-layer cell.
                            arrows[row][col] = board[row][col] / 10;
                            offGraphics.drawImage(imgTiles[17], x + boardOffsetX, (y - (spacing * ((board[row][col] % 10) - 1))) - 4 + (phase % 2) + boardOffsetY, 3);
                        }
                    }
                    int x = displayX - originShift + (row + col) * tileStepX;
                    int y = displayY + 20 + (row - col) * tileStepY;
                    if ((counters[2] == 100) && (row == counters[0]) && (col == counters[1]) && (actor[playerIndex][2] == 2)) {
                        // Draw the bump marker above the top layer of the cell.
                        if ((board[row][col] % 10) == 0) {
                            offGraphics.drawImage(markerImages[2], x + boardOffsetX, (y - 9) + 5 + boardOffsetY, 3);
                            offGraphics.drawImage(markerImages[1], x + boardOffsetX, ((y - 9) - 5) - (phase % 2) + boardOffsetY, 3);
                            counters[2] = 0;
                        } else {
                            offGraphics.drawImage(markerImages[2], x + boardOffsetX, (y - (9 * (board[row][col] % 10))) + 5 + boardOffsetY, 3);
                            offGraphics.drawImage(markerImages[1], x + boardOffsetX, ((y - (9 * (board[row][col] % 10))) - 5) - (phase % 2) + boardOffsetY, 3);
                            counters[2] = 0;
                        }
                    }
                    if ((swipe[0] == row) && (swipe[1] == col) && (swipe[2] != 0)) {
                        drawFlash(0, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
                    }
                    if ((swipe[0] == row) && (swipe[1] == (col + 1)) && (swipe[2] != 0)) {
                        drawFlash(1, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
                    }
                    if ((swipe[0] == (row - 1)) && (swipe[1] == (col + 1)) && (swipe[2] != 0)) {
                        drawFlash(2, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
                    }
                    if (tileOcc[row][col] != 99) {
                        int occupants = tileOcc[row][col];
                        int itemNum = 0;
                        int items = 1;
                        // A second actor in the cell is stored in the tens digit, plus one.
                        if (occupants > 10) {
                            items = 2;
                        }
                        for (int i = 0; i < items; i++) {
                            if (i == 0) {
                                itemNum = occupants % 10;
                            } else if (i == 1) {
                                itemNum = (occupants / 10) - 1;
                            }
                            if ((itemNum == playerIndex) && (actor[itemNum][2] == 2)) {
                                playerState[0] = actor[itemNum][0];
                                playerState[1] = actor[itemNum][1];
                                playerState[2] = actor[itemNum][5];
                                playerState[3] = actor[itemNum][3];
                            }
                            if (itemNum != playerIndex) {
                                // Mark a bump when this actor stands right ahead of the player at the same height.
                                switch (playerState[2]) {
                                    case 0:
                                        if ((actor[itemNum][0] == playerState[0]) && (actor[itemNum][1] == (playerState[1] - 1)) && (actor[itemNum][3] == playerState[3])) {
                                            counters[0] = actor[itemNum][0];
                                            counters[1] = actor[itemNum][1] - 4;
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 1:
                                        if ((actor[itemNum][0] == (playerState[0] - 1)) && (actor[itemNum][1] == playerState[1]) && (actor[itemNum][3] == playerState[3])) {
                                            counters[0] = actor[itemNum][0] - 4;
                                            counters[1] = actor[itemNum][1];
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 2:
                                        if ((actor[itemNum][0] == playerState[0]) && (actor[itemNum][1] == (playerState[1] + 1)) && (actor[itemNum][3] == playerState[3])) {
                                            counters[0] = actor[itemNum][0];
                                            counters[1] = actor[itemNum][1] + 4;
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 3:
                                        if ((actor[itemNum][0] == (playerState[0] + 1)) && (actor[itemNum][1] == playerState[1]) && (actor[itemNum][3] == playerState[3])) {
                                            counters[0] = actor[itemNum][0] + 4;
                                            counters[1] = actor[itemNum][1];
                                            counters[2] = 100;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if ((actor[itemNum][0] == goal[1]) && (actor[itemNum][1] == goal[2]) && !cellHit) {
                                    goal[0] = 0;
                                    finalScore++;
                                    if ((displayedLevel >= 31) && (displayedLevel <= 39)) {
                                        slots[(displayedLevel % 10) - 1] = goal[3];
                                    }
                                    cellHit = true;
                                }
                            }
                            actor[itemNum][3] = board[row][col] % 10;
                            if ((actor[itemNum][4] != 17) && (actor[itemNum][4] != 16)) {
                                updateObject(itemNum);
                            }
                            if (actor[itemNum][4] != 0) {
                                actorIdle = false;
                            } else {
                                actorIdle = true;
                            }
                        }
                    }
                    // Reaching the goal cell scores once.
                    if ((boardMode == 0) && (row == goal[1]) && (col == goal[2]) && (goal[0] == 1)) {
                        int goalHeight = board[goal[1]][goal[2]] % 10;
                        if ((goal[3] != 0) && (goal[3] != 1) && (reachHeight < goalHeight)) {
                            goalLocked = false;
                        }
                        if ((actor[playerIndex][0] == goal[1]) && (actor[playerIndex][1] == goal[2]) && !goalLocked && !cellHit) {
                            goal[0] = 0;
                            finalScore++;
                            if ((displayedLevel >= 31) && (displayedLevel <= 39)) {
                                slots[(displayedLevel % 10) - 1] = goal[3];
                            }
                            cellHit = true;
                        }
                    }
                }
            }
            // Short effect animation at the effect cell, shown on two frames.
            if ((effect[4] == 100)) {
                int x = displayX - originShift + (effect[0] + effect[1]) * tileStepX;
                int y = displayY + 20 + (effect[0] - effect[1]) * tileStepY;
                if (effect[5] >= 5) {
                    if (effect[5] < 7) {
                        offGraphics.drawImage(effectImage, x + boardOffsetX - 10, ((y - 30) + (20 * (effect[5] - 5))) + boardOffsetY, 20);
                    }
                }
                effect[5]++;
            }
            if ((swipe[0] != 12) && (swipe[1] == 1) && (swipe[2] != 0)) {
                drawFlash(1, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
                drawFlash(2, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
            } else if ((swipe[1] == 1) && (swipe[2] != 0)) {
                drawFlash(1, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
            }
            if ((swipe[0] == 12) && (swipe[2] != 0)) {
                drawFlash(2, swipe[0], swipe[1], board[swipe[0]][swipe[1]] % 10);
            }
        }
        if (level != 54) {
            paintHud();
        }
    }

    /**
     * Draw the heads-up display: the level number, the mode icon, the timer, floating text, the legend, the edge warning arrows and the start message at the spawn point.
     */
    private void paintHud() {
        displayedLevel = level;
        if (boardMode == 0) {
            offGraphics.drawImage(background, 5, 4, 20);
            renderer.render(offGraphics, sheet[7], 8, 5, 20);
            offGraphics.setClip(15, 5, renderer.glyphs.getWidth() / 32, renderer.glyphs.getHeight() / 6);
            offGraphics.drawImage(renderer.glyphs, (-(renderer.glyphs.getWidth() / 2)) - ((renderer.glyphs.getWidth() / 32) * (displayedLevel / 10)) + 15, 5, 20);
            offGraphics.setClip(renderer.glyphs.getWidth() / 32 + 15, 5, renderer.glyphs.getWidth() / 32, renderer.glyphs.getHeight() / 6);
            offGraphics.drawImage(renderer.glyphs, (-(renderer.glyphs.getWidth() / 2)) - ((renderer.glyphs.getWidth() / 32) * (displayedLevel % 10)) + (renderer.glyphs.getWidth() / 32) + 15, 5, 20);
            offGraphics.setClip(0, 0, screenWidth, canvasHeight);
            offGraphics.drawImage(modeIcons[actor[playerIndex][2]], screenWidth2 - 38, 4, 17);
            timeLeft = timeLimit - timeElapsed;
            minutesLeft = timeLeft / 60;
        }
        if (floatText[0] != 0) {
            floatText[1]++;
            drawItems(floatText[0], floatText[2], floatText[3]);
            if (floatText[1] > 5) {
                floatText[0] = 0;
                floatText[1] = 0;
            }
        }
        if ((state == 27) || (state == 26) || (state == 5)) {
            renderer.render(offGraphics, sheet[0], 6, screenHeight - 5, 36);
            if (showLegend) {
                for (int i = 0; i < 3; i++) {
                    offGraphics.drawImage(legendIcons[i], screenWidth2 - (legendIcons[0].getWidth() + 2), screenHeight - 11 * (2 - i), 36);
                    renderer.render(offGraphics, sheet[1 + i], screenWidth2 - ((sheet[1 + i].length * 6) + 2) - (legendIcons[0].getWidth() + 2), screenHeight - 11 * (2 - i), 36);
                }
            }
        }
        // Warn with a flashing arrow when the player's actor has scrolled off either edge of the view.
        if (actorX.length > 0) {
            if (((actorX[playerIndex] - (frameOffsets[actor[playerIndex][2]][actor[playerIndex][5]][actor[playerIndex][6]][0])) + boardOffsetX + actor[playerIndex][7]) < -5) {
                if (phase % 2 == 0) {
                    offGraphics.drawImage(edgeArrows[0], 3, screenHeight / 2, 36);
                }
            }
            if ((((actorX[playerIndex] - (frameOffsets[actor[playerIndex][2]][actor[playerIndex][5]][actor[playerIndex][6]][0])) + boardOffsetX + actor[playerIndex][7]) > (screenWidth2 - 15)) && (phase % 2 == 0)) {
                offGraphics.drawImage(edgeArrows[1], screenWidth2 - 3, screenHeight / 2, 40);
            }
        }
        if ((boardMode == 0) && (timeLeft > (timeLimit - 3)) && ((arrows[spawnX][spawnY] == 5)) && (phase % 3 != 0)) {
            drawBorder((displayX - originShift + (spawnX + spawnY) * tileStepX) + boardOffsetX, ((displayY + 20 + (spawnX - spawnY) * tileStepY - (9 * (board[spawnX][spawnY] % 10))) - 4 + boardOffsetY) - 20, (sheet[6].length * 6) + 14, 25);
            renderer.render(offGraphics, sheet[6], (displayX - originShift + (spawnX + spawnY) * tileStepX) + boardOffsetX, ((displayY + 20 + (spawnX - spawnY) * tileStepY - (9 * (board[spawnX][spawnY] % 10))) - 4 + boardOffsetY) - 20, 3);
            offGraphics.drawImage(markerImages[1], (displayX - originShift + (spawnX + spawnY) * tileStepX) + boardOffsetX, ((displayY + 20 + (spawnX - spawnY) * tileStepY - (9 * (board[spawnX][spawnY] % 10))) - 4) + boardOffsetY, 3);
        }
    }
}
