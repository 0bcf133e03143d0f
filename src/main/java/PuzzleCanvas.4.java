import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PuzzleCanvas extends Canvas implements Runnable
{
    public GameState state;
    public boolean dirty;
    public int currentLevel;
    public int cursorY;

    public byte[] saveData = null;
    public byte[] combinedText = null;
    public byte[][] cells = null;
    public int cameraX;
    public int cameraY;

    public TextRenderer renderer;
    public Graphics graphics2;
    public int animTicks = 0; // Tracks ticks during certain animations
    public int cursor2 = 0;
    public int animTick = 0;
    public int screenWidth2 = 0; // Defaulted to 0
    public int screenHeight = 0; // Defaulted to 0
    public int centerX = 0;
    public int centerY = 0;
    public int digitMultiplier = 1;
    public int pieceCount;
    public int lastMove;
    public int[][] cellState = new int[14][14];
    public int[][] tiles = new int[14][14];
    public int[][] cellType;
    public int bestScore;
    public int level;
    public int animFrame2;
    public int targetTile;
    public int[] activeCell = new int[5];
    public int[] effect = new int[10];
    public int[] animFrame3 = new int[4];
    public int dRow;
    public int dCol;
    public int[][] pickups = new int[8][4];
    public int[][] switches = new int[24][5];
    public int[] spriteUsed = new int[24];
    public int pickupCount;
    public int switchCount;
    public int frameCounter;
    public int idleFlag;
    public int gameState = 0;
    public int[][] actors = new int[6][14];
    public int[] cursor = new int[4];
    public int activeSprite;
    public int digitBase = 10;
    public boolean canHighlight = true;
    public Graphics graphics;
    public boolean countsDown;
    public boolean locked;
    public boolean canMove = true;
    public boolean busy;
    public boolean announceFlag;
    public int backLevel = 12;

    private void updateActor(int index) {
        if (cellState[actors[index][0]][actors[index][1]] / 10 == index + 1) {
            cellState[actors[index][0]][actors[index][1]] -= (index + 1) * 10;
        } else {
            cellState[actors[index][0]][actors[index][1]] = 99;
        }

        if (actors[index][3] == 0) {
            actors[index][3] = 1;
        }

        if (actors[index][4] != 0) {
            canMove = false;
        }

        if (actors[index][4] != 1 && actors[index][4] != 4) {
            if (actors[index][4] == 5) {
                if (actors[index][12] == 1) {
                    digitMultiplier = 1;
                    int rowStep = 0;
                    int colStep = 0;
                    switch (actors[activeSprite][5]) {
                        case 0:
                            rowStep = 0;
                            colStep = -2;
                            break;
                        case 1:
                            rowStep = -2;
                            colStep = 0;
                            break;
                        case 2:
                            rowStep = 0;
                            colStep = 2;
                            break;
                        case 3:
                            rowStep = 2;
                            colStep = 0;
                            break;
                    }

                    for (int digit = 0; digit < tiles[actors[index][0] + rowStep][actors[index][1] + colStep] % 10; ++digit) {
                        digitMultiplier *= 10;
                    }

                    animFrame2 = tiles[actors[index][0] + dRow][actors[index][1] + dCol];
                    targetTile = tiles[actors[index][0] + rowStep][actors[index][1] + colStep];
                    if (tiles[actors[index][0] + rowStep][actors[index][1] + colStep] % 100 / 10 == 0) {
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = animFrame2 % (digitBase * 10) - (animFrame2 % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                    } else if (tiles[actors[index][0] + rowStep][actors[index][1] + colStep] / digitMultiplier == 2) {
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = animFrame2 % (digitBase * 10) - (animFrame2 % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                        tiles[actors[index][0] + rowStep][actors[index][1] + colStep] = animFrame2 / (digitBase * 10) * digitMultiplier + targetTile % digitMultiplier + (animFrame2 % 10 - targetTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10 + (targetTile % 10 - 1));
                        gameState = 6;
                        activeCell[0] = actors[index][0] + rowStep;
                        activeCell[1] = actors[index][1] + colStep;
                        activeCell[2] = 200;
                        activeCell[3] = 2;
                    } else {
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = animFrame2 % (digitBase * 10) - (animFrame2 % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                        tiles[actors[index][0] + rowStep][actors[index][1] + colStep] = animFrame2 / (digitBase * 10) * (digitMultiplier * 10) + targetTile + (animFrame2 % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                    }

                    if (cellState[actors[index][0] + dRow][actors[index][1] + dCol] != 99) {
                        int other = cellState[actors[index][0] + dRow][actors[index][1] + dCol];
                        cellState[actors[index][0] + rowStep][actors[index][1] + colStep] = other;
                        actors[other][0] += dRow;
                        actors[other][1] += dCol;
                        cellState[actors[index][0] + dRow][actors[index][1] + dCol] = 99;
                    }

                    actors[index][0] += dRow;
                    actors[index][1] += dCol;
                    if (cellType[actors[index][0] + dRow][actors[index][1] + dCol] == 9) {
                        for (int sw = 0; sw < switchCount; ++sw) {
                            if (actors[index][0] + dRow == switches[sw][2] && actors[index][1] + dCol == switches[sw][3]) {
                                spriteUsed[sw] = animFrame2 % 10 - tiles[actors[index][0]][actors[index][1]] % 10;
                            }
                        }
                    }

                    for (int sw = 0; sw < switchCount; ++sw) {
                        if (actors[index][0] == switches[sw][2] && actors[index][1] == switches[sw][3]) {
                            spriteUsed[sw] = 0;
                        }
                    }
                }
            } else if (actors[index][4] == 3) {
                switch (actors[index][5]) {
                    case 0:
                        actors[index][1]--;
                        break;
                    case 1:
                        actors[index][0]--;
                        break;
                    case 2:
                        actors[index][1]++;
                        break;
                    case 3:
                        actors[index][0]++;
                }

                if (actors[index][0] < 0) {
                    actors[index][0] = 0;
                }

                if (actors[index][0] > 13) {
                    actors[index][0] = 13;
                }

                if (actors[index][1] < 0) {
                    actors[index][1] = 0;
                }

                if (actors[index][1] > 13) {
                    actors[index][1] = 13;
                }
            } else if (actors[index][4] == 6) {
                if (actors[index][12] == 1) {
                    switch (actors[index][5]) {
                        case 0:
                            actors[index][1]++;
                            break;
                        case 1:
                            actors[index][0]++;
                            break;
                        case 2:
                            actors[index][1]--;
                            break;
                        case 3:
                            actors[index][0]--;
                    }
                }
            } else if (actors[index][4] == 8) {
                if (actors[index][12] == 2) {
                    switch (actors[index][5]) {
                        case 0:
                            actors[index][1]--;
                            break;
                        case 1:
                            actors[index][0]--;
                            break;
                        case 2:
                            actors[index][1]++;
                            break;
                        case 3:
                            actors[index][0]++;
                    }
                }
            } else if (actors[index][4] != 10 && actors[index][4] != 11) {
                if (actors[index][4] != 12 && actors[index][4] != 13) {
                    if (actors[index][4] == 18) {
                        switch (actors[index][5]) {
                            case 0:
                                if (tiles[actors[index][0]][actors[index][1] - 1] / digitBase == 2) {
                                    int swap = tiles[actors[index][0]][actors[index][1] - 1];
                                    tiles[actors[index][0]][actors[index][1] - 1] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    --actors[index][1];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                                break;
                            case 1:
                                if (tiles[actors[index][0] - 1][actors[index][1]] / digitBase == 2) {
                                    int swap = tiles[actors[index][0] - 1][actors[index][1]];
                                    tiles[actors[index][0] - 1][actors[index][1]] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    --actors[activeSprite][0];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                                break;
                            case 2:
                                if (tiles[actors[index][0]][actors[index][1] + 1] / digitBase == 2) {
                                    int swap = tiles[actors[index][0]][actors[index][1] + 1];
                                    tiles[actors[index][0]][actors[index][1] + 1] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    ++actors[activeSprite][1];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                                break;
                            case 3:
                                if (tiles[actors[index][0] + 1][actors[index][1]] / digitBase == 2) {
                                    int swap = tiles[actors[index][0] + 1][actors[index][1]];
                                    tiles[actors[index][0] + 1][actors[index][1]] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    ++actors[activeSprite][0];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                        }
                    } else if (actors[index][4] == 19) {
                        boolean teleported = false;
                        if (actors[index][12] == 3) {
                            for (int p = 0; p < pickupCount; ++p) {
                                if (cellType[actors[index][0]][actors[index][1]] / 10 == pickups[p][0] / 10 && (actors[index][0] != pickups[p][1] || actors[index][1] != pickups[p][2])) {
                                    switch (pickups[p][0] % 10) {
                                        case 6:
                                            if (cellState[pickups[p][1] + 1][pickups[p][2]] == 99) {
                                                actors[index][0] = pickups[p][1] + 1;
                                                actors[index][1] = pickups[p][2];
                                                actors[index][5] = 3;
                                                teleported = true;
                                            } else {
                                                switch (actors[activeSprite][5]) {
                                                    case 0:
                                                        ++actors[index][1];
                                                        break;
                                                    case 1:
                                                        ++actors[index][0];
                                                        break;
                                                    case 2:
                                                        --actors[index][1];
                                                        break;
                                                    case 3:
                                                        --actors[index][0];
                                                }
                                            }
                                            break;
                                        case 7:
                                            if (cellState[pickups[p][1]][pickups[p][2] + 1] == 99) {
                                                actors[index][0] = pickups[p][1];
                                                actors[index][1] = pickups[p][2] + 1;
                                                actors[index][5] = 2;
                                                teleported = true;
                                            } else {
                                                switch (actors[activeSprite][5]) {
                                                    case 0:
                                                        ++actors[index][1];
                                                        break;
                                                    case 1:
                                                        ++actors[index][0];
                                                        break;
                                                    case 2:
                                                        --actors[index][1];
                                                        break;
                                                    case 3:
                                                        --actors[index][0];
                                                }
                                            }
                                            break;
                                        case 8:
                                            if (cellState[pickups[p][1] - 1][pickups[p][2]] == 99) {
                                                actors[index][0] = pickups[p][1] - 1;
                                                actors[index][1] = pickups[p][2];
                                                actors[index][5] = 1;
                                                teleported = true;
                                            } else {
                                                switch (actors[activeSprite][5]) {
                                                    case 0:
                                                        ++actors[index][1];
                                                        break;
                                                    case 1:
                                                        ++actors[index][0];
                                                        break;
                                                    case 2:
                                                        --actors[index][1];
                                                        break;
                                                    case 3:
                                                        --actors[index][0];
                                                }
                                            }
                                            break;
                                        case 9:
                                            if (cellState[pickups[p][1]][pickups[p][2] - 1] == 99) {
                                                actors[index][0] = pickups[p][1];
                                                actors[index][1] = pickups[p][2] - 1;
                                                actors[index][5] = 0;
                                                teleported = true;
                                            } else {
                                                switch (actors[activeSprite][5]) {
                                                    case 0:
                                                        ++actors[index][1];
                                                        break;
                                                    case 1:
                                                        ++actors[index][0];
                                                        break;
                                                    case 2:
                                                        --actors[index][1];
                                                        break;
                                                    case 3:
                                                        --actors[index][0];
                                                }
                                            }
                                    }

                                    if (teleported) {
                                        animFrame3[0] = 5;
                                        animFrame3[1] = 0;
                                        animFrame3[2] = actors[index][0];
                                        animFrame3[3] = actors[index][1];
                                        break;
                                    }

                                    actors[index][12] = 5;
                                    break;
                                }
                            }
                        }
                    } else if (actors[index][4] == 15) {
                        for (int sw = 0; sw < switchCount; ++sw) {
                            if (cellType[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % 10 == switches[sw][0]) {
                                actors[activeSprite][13] = switches[sw][4];
                                int value = tiles[switches[sw][2]][switches[sw][3]];
                                int power = 1;

                                for (int d = 0; d < tiles[switches[sw][2]][switches[sw][3]] % 10 - spriteUsed[sw]; ++d) {
                                    power *= 10;
                                }

                                if (switches[sw][1] == 1) {
                                    tiles[switches[sw][2]][switches[sw][3]] = value / power * (power * 10) + 8 * power + value % power + 1;
                                    if (actors[activeSprite][12] == actors[activeSprite][13] - 1) {
                                        switches[sw][1] = 0;
                                    }

                                    if (actors[activeSprite][12] == 1) {
                                        gameState = 6;
                                    }
                                } else {
                                    tiles[switches[sw][2]][switches[sw][3]] = value / power * (power / 10) + value % (power / 10) - 1;
                                    if (actors[activeSprite][12] == actors[activeSprite][13] - 1) {
                                        switches[sw][1] = 1;
                                        gameState = 6;
                                    }
                                }
                            }
                        }

                        if (actors[activeSprite][12] != 0 && actors[activeSprite][12] == 1) {
                            if (tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 100) % 10 == 7) {
                                tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] = tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 1000) * (digitBase * 1000) + 600 * digitBase + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 10) % 10 * (digitBase * 10) + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % (digitBase * 10);
                            } else {
                                tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] = tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 1000) * (digitBase * 1000) + 700 * digitBase + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 10) % 10 * (digitBase * 10) + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % (digitBase * 10);
                            }
                        }
                    }
                } else if (actors[index][12] % 2 == 1 && actors[index][12] + 1 != actors[index][13]) {
                    switch (actors[index][5]) {
                        case 0:
                            actors[index][1]--;
                            break;
                        case 1:
                            actors[index][0]--;
                            break;
                        case 2:
                            actors[index][1]++;
                            break;
                        case 3:
                            actors[index][0]++;
                    }
                }
            } else if (lastMove != 0 && actors[index][12] % 2 == 1) {
                actors[index][0] += dRow;
                actors[index][1] += dCol;
            }
        } else if (actors[index][12] == 0) {
            switch (actors[index][5]) {
                case 0:
                    actors[index][1]--;
                    break;
                case 3:
                    actors[index][0]++;
            }
        } else if (actors[index][12] == 1) {
            switch (actors[index][5]) {
                case 1:
                    actors[index][0]--;
                    break;
                case 2:
                    actors[index][1]++;
            }
        }

        if (cellState[actors[index][0]][actors[index][1]] != 99) {
            cellState[actors[index][0]][actors[index][1]] = cellState[actors[index][0]][actors[index][1]] + 10 * (index + 1);
        } else {
            cellState[actors[index][0]][actors[index][1]] = index;
        }

        ++actors[index][12];
        if (actors[index][12] < actors[index][13]) {
            return;
        }

        if (actors[index][4] == 4) {
            this.activeCell[0] = actors[index][0];
            this.activeCell[1] = actors[index][1];
            this.activeCell[2] = 100;
            this.activeCell[3] = 2;
        } else if (actors[index][4] == 3) {
            this.activeCell[0] = actors[index][0];
            this.activeCell[1] = actors[index][1];
            this.activeCell[2] = 100;
            this.activeCell[3] = 2;
        } else if ((actors[index][4] == 16 || actors[index][4] == 17) && gameState == 5) {
            drawBorder(this.centerX, this.centerY, 140, 40);
            drawList(this.cells, this.frameCounter, this.cameraY, this.cameraX, 0, 0);
            ++animTicks;
            if (animTicks > 10) {
                if (this.countsDown) {
                    --this.bestScore;
                }

                initLevel(this.level);
                setupDigits();
                gameState = 6;
                this.effect[4] = 0;
                animTicks = 0;
            }
        }

        // Place value of the digit selected by the tile's lowest digit
        int power = 1;

        for (int d = 0; d < tiles[actors[index][0]][actors[index][1]] % 10; ++d) {
            power *= 10;
        }

        if (tiles[actors[index][0]][actors[index][1]] / power == 2 && actors[index][4] != 17) {
            setupPage(3);
            actors[index][4] = 17;
            actors[index][13] = 12;
            actors[index][12] = 0;
            this.activeCell[0] = actors[index][0];
            this.activeCell[1] = actors[index][1];
            this.activeCell[2] = 200;
            this.activeCell[3] = 2;
        } else if (tiles[actors[index][0]][actors[index][1]] == 0 && actors[index][4] != 16) {
            setupPage(3);
            actors[index][4] = 16;
            this.effect[0] = actors[index][0];
            this.effect[1] = actors[index][1];
            this.effect[2] = actors[index][3];
            this.effect[3] = actors[index][2];
            this.effect[4] = 100;
            this.effect[5] = 0;
            actors[index][12] = 0;
            actors[index][13] = 12;
        }

        if (actors[index][4] != 7 && actors[index][4] != 16 && actors[index][4] != 17) {
            if (tiles[actors[index][0]][actors[index][1]] / power == 3 && actors[index][4] != 18) {
                actors[index][4] = 18;
                actors[index][12] = 0;
                actors[index][13] = 100;
            } else {
                if (actors[index][4] == 1) {
                    canMove = true;
                }

                actors[index][4] = 0;
                actors[index][6] = 0;
                actors[index][13] = 2;
                actors[index][12] = 0;
            }
        }

        if (actors[index][4] == 7) {
            removeCell(index);
        }
    }

    // Rotates the board by 180 degrees and swaps the direction-dependent tile codes
    private void mirrorBoard() {
        int srcRow = 13;
        int srcCol = 13;
        this.locked = !this.locked;
        int[][] copy = new int[14][14];

        for (int row = 0; row <= 13; ++row) {
            for (int col = 0; col <= 13; ++col) {
                copy[row][col] = this.tiles[row][col];
                this.cellState[row][col] = 99;
            }
        }

        for (int p = 0; p < this.pickupCount; ++p) {
            this.pickups[p][1] = 13 - this.pickups[p][1];
            this.pickups[p][2] = 13 - this.pickups[p][2];
            if (this.pickups[p][0] % 10 != 6 && this.pickups[p][0] % 10 != 7) {
                if (this.pickups[p][0] % 10 == 8 || this.pickups[p][0] % 10 == 9) {
                    this.tiles[this.pickups[p][1]][this.pickups[p][2]] -= 2 * this.pickups[p][3];
                }
            } else {
                this.tiles[this.pickups[p][1]][this.pickups[p][2]] += 2 * this.pickups[p][3];
            }
        }

        for (int row = 0; row <= 13; ++row) {
            for (int col = 0; col <= 13; ++col) {
                int power = 1;
                this.tiles[row][col] = copy[srcRow][srcCol];
                int original = this.tiles[row][col];

                for (int d = 0; d < this.tiles[row][col] % 10; ++d) {
                    power *= 10;
                }

                if (this.tiles[row][col] / power == 76) {
                    this.tiles[row][col] = original % power + 78 * power;
                } else if (this.tiles[row][col] / power == 77) {
                    this.tiles[row][col] = original % power + 79 * power;
                } else if (this.tiles[row][col] / power == 78) {
                    this.tiles[row][col] = original % power + 76 * power;
                } else if (this.tiles[row][col] / power == 79) {
                    this.tiles[row][col] = original % power + 77 * power;
                }

                if (this.tiles[row][col] / power == 14) {
                    this.tiles[row][col] = original % power + 16 * power;
                } else if (this.tiles[row][col] / power == 15) {
                    this.tiles[row][col] = original % power + 17 * power;
                } else if (this.tiles[row][col] / power == 16) {
                    this.tiles[row][col] = original % power + 14 * power;
                } else if (this.tiles[row][col] / power == 17) {
                    this.tiles[row][col] = original % power + 15 * power;
                }

                --srcCol;
            }

            --srcRow;
            srcCol = 13;
        }

        for (int a = 0; a < this.pieceCount; ++a) {
            this.actors[a][0] = 13 - this.actors[a][0];
            this.actors[a][1] = 13 - this.actors[a][1];
            this.cellState[this.actors[a][0]][this.actors[a][1]] = a;
            if (this.actors[a][5] <= 1) {
                this.actors[a][5] = this.actors[a][5] + 2;
            } else {
                this.actors[a][5] = this.actors[a][5] - 2;
            }
        }

        for (int sw = 0; sw < this.switchCount; ++sw) {
            this.switches[sw][2] = 13 - this.switches[sw][2];
            this.switches[sw][3] = 13 - this.switches[sw][3];
        }

        this.cursor[1] = 13 - this.cursor[1];
        this.cursor[2] = 13 - this.cursor[2];
        gameState = 6;
    }

    private void updateMenu() {
        switch (this.idleFlag) {
            case 1:
                this.idleFlag = 2;
                break;
            case 2:
                drawWindow(this.centerX, this.centerY, 114, 70);
                this.graphics.setColor(0, 0, 0);
                drawList(this.cells, this.frameCounter, this.cameraY, this.cameraX, 0, this.screenHeight / 3);
                this.renderer.drawText(this.graphics, ">>".getBytes(), this.screenWidth2 / 2 + 48, this.screenHeight / 2 + 25, 24);
                this.busy = true;
                break;
            case 3:
                this.idleFlag = 0;
                this.busy = false;
                this.announceFlag = true;
                playSound(this.backLevel, true);
                this.canHighlight = true;
        }
    }
}
