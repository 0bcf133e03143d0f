import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

    private static final int BOARD_SIZE = 14;

    // Marks "no key waiting" in keyCode
    private static final int NO_KEY = 9999;

    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_BACK = -8;

    private static final int TILE_EMPTY = 0;
    private static final int TILE_TRAPPED = 99;

    public GameContext context;
    public boolean helpVisible;
    public byte[] textData = null;
    public byte[][] textLines = null;
    public byte[][] titleLines = null;
    public byte[][] menuLines = null;
    public int entryCount;
    public int linesPerPage;
    public Puzzle puzzle;
    public boolean initialized;
    public Graphics graphics;
    public Image image;
    public int chosenLevel = 0;
    public int scrollOffset = 0;
    public int introFrame = 0;
    public int progress = 0;
    public int nextState;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int actorCount;
    public int lastMove;
    public int[][] cellState = new int[14][14];
    public int[][] tiles = new int[14][14];
    public int[][] cellType;
    public int[] counts;
    public int attempts;
    public int column;
    public int viewRow;
    public int level;
    public int viewCol;
    public int minCol = 30;
    public int maxCol;
    public int maxRow;
    public int minRow = 30;
    public int pendingX;
    public int pendingY;
    public int tickCount;
    public int[] spritesList = new int[4];
    public int[] menuCursor = new int[3];
    public int stepX;
    public int stepY;
    public int offsetX;
    public int offsetY;
    public int frameCounter;
    public int idleFlag;
    public int gameState = 0;
    public int subState = 0;
    public int autoMode = 0;
    public int hintFlag = 0;
    public int animFlag = 0;
    public int confirmStep = 0;
    public int exitFlag = 0;
    public int levelChosen = 0;
    public int[] slideOffsets = new int[7];
    public int menuTimer;
    public int[][] actors = new int[6][14];
    public int difficulty = 2;
    public int optionIndex = 1;
    public int languageId = 0;
    public int activeSprite;
    public int pieceType;
    public int digitLevel = 10;
    public int endingFlag = 0;
    public int helpPage = 0;
    public Image backImage;
    public Image menuImage;
    public boolean countsDown;
    public boolean returnToGame;
    public boolean resumeFlag;
    public boolean bonusFlag;
    public boolean flagB;
    public boolean canMove = true;
    public int bonusCounter;
    public boolean busy;
    public boolean pauseAllowed;
    public boolean announceFlag;
    public int menuTrack = 3;
    public int gameTrack = 12;
    public int keyCode;
    public int keyState;

    // --- input: soft keys, direction and number-key state
    private void processKey() {
        if (this.keyCode == NO_KEY) {
            return;
        }
        if (keyState == 0) {
            return;
        }
        // Step the key state: 1 -> 2, 3 -> 0
        if (keyState == 1) {
            keyState = 2;
        } else if (keyState == 3) {
            keyState = 0;
        }
        int cursorKey = this.keyCode;
        handleMenuKey(cursorKey);

        switch (gameState) {

        case 0:
            menuTimer = 0;
            return;

        case 1:
            if (cursorKey == KEY_NUM5) {
                initMainMenu();
                gameState = 28;
                nextState = 0;
                subState = 0;
                introFrame = 0;
            }
            return;

        case 2:
            switch (cursorKey) {
            case KEY_BACK:
            case KEY_SOFT_RIGHT:
                if (subState == 1) {
                    subState = 0;
                    menuCursor[0] = 0;
                    menuCursor[1] = 0;
                    return;
                }
                if (subState == 6) {
                    subState = 0;
                    clearResources();
                    menuCursor[1] = 0;
                    reloadAssets(0);
                    setupMenu(6);
                    return;
                }
                if (subState == 12) {
                    subState = 18;
                    menuCursor[1] = 0;
                    clearResources();
                    reloadAssets(0);
                    setupMenu(6);
                    return;
                }
                if (subState == 20) {
                    subState = 18;
                    clearResources();
                    reloadAssets(0);
                    setupMenu(6);
                    menuCursor[1] = 1;
                    return;
                }
                if (subState == 19) {
                    subState = 0;
                    menuCursor[1] = 0;
                    return;
                }
                if (subState == 0) {
                    reloadAssets(0);
                    setupPanel(2);
                    return;
                }
                if (subState == 18) {
                    subState = 0;
                    menuCursor[1] = 0;
                    return;
                }
                if (subState == 5) {
                    hintFlag = 2;
                    return;
                }
                if (subState == 4) {
                    if (returnToGame) {
                        gameState = 28;
                        reloadAssets(1);
                        setupPage(4);
                        nextState = 13;
                        scrollOffset = 0;
                        animFlag = 0;
                        return;
                    }
                    scrollOffset = 0;
                    subState = 0;
                    menuCursor[1] = 0;
                    frameCounter = 0;
                    animFlag = 0;
                    closeList();
                    clearResources();
                    reloadAssets(0);
                    setupMenu(6);
                    return;
                }
                if (subState == 17) {
                    subState = 0;
                    menuCursor[0] = 4;
                    clearResources();
                    reloadAssets(0);
                    setupMenu(6);
                    return;
                }
                if (subState != 7 && subState != 8 && subState != 9 && subState != 10) {
                    return;
                }
                helpPage = 0;
                helpVisible = false;
                subState = 6;
                clearResources();
                reloadAssets(0);
                setupMenu(6);
                return;

            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                if (subState == 0) {
                    if (menuCursor[0] == 0) {
                        loadProgress();
                        subState = 18;
                        if (level <= 1) {
                            menuCursor[1] = 0;
                        } else {
                            menuCursor[1] = 1;
                        }
                    } else if (menuCursor[0] == 1) {
                        gameState = 28;
                        nextState = 12;
                        subState = 5;
                        reloadAssets(4);
                        loadMenuButtons();
                    } else if (menuCursor[0] == 2) {
                        gameState = 28;
                        nextState = 12;
                        reloadAssets(2);
                        initMenuLayout();
                        scrollOffset = 0;
                        subState = 4;
                    } else if (menuCursor[0] == 3) {
                        subState = 6;
                    } else if (menuCursor[0] == 4) {
                        reloadAssets(0);
                        setupPanel(2);
                        subState = 17;
                        menuCursor[0] = 0;
                    }
                    for (int i = 0; i < 7; i++) {
                        slideOffsets[i] = 0;
                    }
                    return;
                }
                if (subState == 12) {
                    confirmStep = 1;
                    return;
                }
                if (subState == 18) {
                    if (menuCursor[1] == 0) {
                        if (level <= 1) {
                            nextState = 5;
                            gameState = 28;
                            autoMode = 0;
                            level = 1;
                            resetProgress();
                            startLevel();
                            confirmStep = 0;
                            clearResources();
                            reloadAssets(5);
                            setupLevelList(0);
                            reloadAssets(1);
                            return;
                        }
                        setupPanel(0);
                        subState = 12;
                        reloadAssets(5);
                        setupLevelList(0);
                        return;
                    }
                    if (menuCursor[1] == 1) {
                        setupPanel(1);
                        reloadAssets(5);
                        setupLevelList(0);
                        if (level == 0) {
                            level = 1;
                        }
                        chosenLevel = level;
                        subState = 20;
                        return;
                    }
                    return;
                }
                if (subState == 19) {
                    if (savedGameStatus() == 0) {
                        nextState = 5;
                        gameState = 28;
                        autoMode = 0;
                        level = 1;
                        startLevel();
                    }
                    return;
                }
                if (subState == 20) {
                    levelChosen = 1;
                    return;
                }
                if (subState == 17) {
                    puzzle.destroyApp(true);
                    return;
                }
                if (subState != 4) {
                    if (subState == 1) {
                        if (menuCursor[1] == 0) {
                            attempts = 0;
                            if (savedGameStatus() != 1) {
                                if (menuCursor[1] == 1) {
                                    loadProgress();
                                    progress = 100;
                                    nextState = 5;
                                    gameState = 28;
                                    autoMode = 0;
                                    startLevel();
                                }
                                return;
                            }
                            subState = 12;
                        }
                    } else if (subState == 6) {
                        if (menuCursor[1] == 0) {
                            helpVisible = true;
                            reloadAssets(3);
                            loadHelpPage(0);
                            subState = 7;
                            return;
                        }
                        if (menuCursor[1] == 1) {
                            helpVisible = true;
                            reloadAssets(3);
                            loadHelpPage(1);
                            subState = 8;
                            return;
                        }
                        if (menuCursor[1] == 2) {
                            helpVisible = true;
                            reloadAssets(3);
                            loadHelpPage(2);
                            subState = 9;
                            return;
                        }
                        if (menuCursor[1] == 3) {
                            helpVisible = true;
                            reloadAssets(3);
                            loadHelpPage(3);
                            subState = 10;
                        }
                    }
                }
                return;

            case KEY_RIGHT:
                if (subState == 5) {
                    if (menuCursor[1] == 0) {
                        optionIndex++;
                        if (optionIndex > 1) {
                            optionIndex = 0;
                        }
                        return;
                    }
                    if (menuCursor[1] == 1) {
                        languageId++;
                        if (languageId > 5) {
                            languageId = 0;
                        }
                        return;
                    }
                    if (menuCursor[1] == 2) {
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 0;
                        }
                    }
                    return;
                }
                if (subState == 4) {
                    if (scrollOffset < textLines.length / linesPerPage + 7) {
                        scrollOffset++;
                    }
                    return;
                }
                if (subState != 7 && subState != 8 && subState != 9 && subState != 10) {
                    if (subState == 20 && chosenLevel < level) {
                        chosenLevel++;
                    }
                    return;
                }
                // Last help page index for the text split into pages of linesPerPage lines
                if (helpPage < (textLines.length / linesPerPage > 0
                        ? textLines.length % linesPerPage == 0 ? textLines.length / linesPerPage - 1
                                : textLines.length / linesPerPage
                        : 0)) {
                    helpPage++;
                }
                return;

            case KEY_LEFT:
                if (subState == 5) {
                    if (menuCursor[1] == 0) {
                        optionIndex--;
                        if (optionIndex < 0) {
                            optionIndex = 1;
                        }
                        return;
                    }
                    if (menuCursor[1] == 1) {
                        languageId--;
                        if (languageId < 0) {
                            languageId = 5;
                        }
                        return;
                    }
                    if (menuCursor[1] == 2) {
                        difficulty--;
                        if (difficulty < 0) {
                            difficulty = 2;
                        }
                    }
                    return;
                }
                if (subState == 4) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    return;
                }
                if (subState == 20) {
                    if (chosenLevel > 1) {
                        chosenLevel--;
                    }
                    return;
                }
                if (subState != 7 && subState != 8 && subState != 9 && subState != 10 || helpPage <= 0) {
                    return;
                }
                helpPage--;
                return;

            case KEY_DOWN:
                if (subState == 0) {
                    if (cursorKey == KEY_DOWN) {
                        menuCursor[0]++;
                        if (menuCursor[0] > 4) {
                            menuCursor[0] = 0;
                        }
                    }
                    return;
                }
                if (subState == 1) {
                    if (menuCursor[1] == 0) {
                        if (savedGameStatus() == 1) {
                            menuCursor[1] = 1;
                        }
                    } else if (menuCursor[1] == 1) {
                        menuCursor[1] = 0;
                    }
                    return;
                }
                if (subState == 5) {
                    if (cursorKey == KEY_DOWN) {
                        menuCursor[1]++;
                        if (menuCursor[1] > 2) {
                            menuCursor[1] = 0;
                        }
                    }
                    return;
                }
                if (subState == 6) {
                    menuCursor[1]++;
                    if (menuCursor[1] > 3) {
                        menuCursor[1] = 0;
                    }
                    return;
                }
                if (subState == 4) {
                    if (cursorKey == KEY_LEFT) {
                        frameCounter--;
                        if (frameCounter < 0) {
                            frameCounter = 0;
                        }
                    }
                    return;
                }
                if (subState == 18 && level > 1) {
                    menuCursor[1]--;
                    if (menuCursor[1] < 0) {
                        menuCursor[1] = 1;
                    }
                }
                return;

            case KEY_UP:
                if (subState == 0) {
                    if (cursorKey == KEY_UP) {
                        menuCursor[0]--;
                        if (menuCursor[0] < 0) {
                            menuCursor[0] = 4;
                        }
                    }
                    return;
                }
                if (subState == 1) {
                    if (menuCursor[1] == 0) {
                        if (savedGameStatus() == 1) {
                            menuCursor[1] = 1;
                        }
                        return;
                    }
                    if (menuCursor[1] == 1) {
                        menuCursor[1] = 0;
                    }
                    return;
                }
                if (subState == 5) {
                    if (cursorKey == KEY_UP) {
                        menuCursor[1]--;
                        if (menuCursor[1] < 0) {
                            menuCursor[1] = 2;
                        }
                    }
                    return;
                }
                if (subState == 6) {
                    menuCursor[1]--;
                    if (menuCursor[1] < 0) {
                        menuCursor[1] = 3;
                    }
                    return;
                }
                if (subState == 4) {
                    if (cursorKey == KEY_RIGHT) {
                        frameCounter++;
                        if (frameCounter > 11) {
                            frameCounter = 11;
                        }
                    }
                    return;
                }
                if (subState == 18 && level > 1) {
                    menuCursor[1]--;
                    if (menuCursor[1] < 0) {
                        menuCursor[1] = 1;
                    }
                }
                return;

            case KEY_NUM1:
                return;
            case KEY_NUM2:
                return;
            default:
                break;
            }
            return;

        case 5:
            if (autoMode == 0 && idleFlag != 0) {
                if (busy) {
                    switch (cursorKey) {
                    case KEY_SOFT_LEFT:
                        releaseGame();
                        menuCursor[1] = 0;
                        try {
                            menuImage = null;
                            menuImage = Image.createImage("/imgs/menu.png");
                        } catch (Exception e) {
                        }
                        gameState = 15;
                        setupPage(4);
                        break;

                    case KEY_RIGHT:
                        frameCounter++;
                        if (frameCounter >= (entryCount % 3 == 0 ? entryCount / 3 : entryCount / 3 + 1)) {
                            idleFlag = 3;
                            frameCounter = 0;
                        }
                        break;

                    default:
                        break;
                    }
                }
                return;
            }
            if (actors[0][4] != 15) {
                switch (cursorKey) {
                case KEY_BACK:
                    if (pauseAllowed) {
                        gameState = 27;
                    }
                    break;

                case KEY_SOFT_LEFT:
                    releaseGame();
                    menuCursor[1] = 0;
                    try {
                        menuImage = null;
                        menuImage = Image.createImage("/imgs/menu.png");
                    } catch (Exception e) {
                    }
                    gameState = 15;
                    setupPage(4);
                    return;

                case KEY_FIRE:
                case KEY_NUM5:
                    if (canMove) {
                        int movingX = actors[activeSprite][0];
                        int movingY = actors[activeSprite][1];
                        int groupDir = 0;
                        int obstX = 0;
                        int obstY = 0;
                        int leaveX = 0;
                        int leaveY = 0;
                        int twoX = 0;
                        int twoY = 0;
                        int groupX = 0;
                        int groupY = 0;

                        // Cells ahead of and behind the actor for its facing direction
                        switch (actors[activeSprite][5]) {
                        case 0:
                            obstX = movingX;
                            obstY = movingY - 1;
                            leaveX = movingX;
                            leaveY = movingY + 1;
                            twoX = movingX;
                            twoY = movingY - 2;
                            groupX = movingX;
                            groupY = movingY - 5;
                            groupDir = 2;
                            break;
                        case 1:
                            obstX = movingX - 1;
                            obstY = movingY;
                            leaveX = movingX + 1;
                            leaveY = movingY;
                            twoX = movingX - 2;
                            twoY = movingY;
                            groupX = movingX - 5;
                            groupY = movingY;
                            groupDir = 3;
                            break;
                        case 2:
                            obstX = movingX;
                            obstY = movingY + 1;
                            leaveX = movingX;
                            leaveY = movingY - 1;
                            twoX = movingX;
                            twoY = movingY + 2;
                            groupX = movingX;
                            groupY = movingY + 5;
                            groupDir = 0;
                            break;
                        case 3:
                            obstX = movingX + 1;
                            obstY = movingY;
                            leaveX = movingX - 1;
                            leaveY = movingY;
                            twoX = movingX + 2;
                            twoY = movingY;
                            groupX = movingX + 5;
                            groupY = movingY;
                            groupDir = 1;
                            break;
                        default:
                            break;
                        }
                        if (groupX < 0) {
                            groupX = 0;
                        }
                        if (groupX > BOARD_SIZE - 1) {
                            groupX = BOARD_SIZE - 1;
                        }
                        if (groupY < 0) {
                            groupY = 0;
                        }
                        if (groupY > BOARD_SIZE - 1) {
                            groupY = BOARD_SIZE - 1;
                        }

                        if (cellType[obstX][obstY] / 100 == 9
                                && tiles[obstX][obstY] % 10 - 1 == tiles[movingX][movingY] % 10) {
                            actors[activeSprite][4] = 15;
                            return;
                        }
                        if (cellType[obstX][obstY] == 7
                                && tiles[obstX][obstY] % 10 - 1 == tiles[movingX][movingY] % 10) {
                            actors[activeSprite][4] = 14;
                            if (!bonusFlag) {
                                bonusCounter = (bonusCounter + (level - 4) / 10) % ((level - 4) / 10 + 1);
                            } else if (bonusFlag) {
                                bonusFlag = true;
                                if (optionIndex != 0) {
                                    bonusFlag = false;
                                }
                            }
                            actors[activeSprite][13] = 2;
                            return;
                        }
                        if (cellType[obstX][obstY] == 0
                                && tiles[obstX][obstY] % 10 - 1 == tiles[movingX][movingY] % 10) {
                            actors[activeSprite][4] = 21;
                            if (flagB) {
                                flagB = false;
                                gameState = 9;
                                return;
                            }
                            break;
                        }
                        if (cellType[obstX][obstY] != 14 && cellType[obstX][obstY] != 15
                                && cellType[obstX][obstY] != 16 && cellType[obstX][obstY] != 17) {
                            if (cellType[obstX][obstY] == 18
                                    && tiles[obstX][obstY] % 10 - 1 == tiles[movingX][movingY] % 10) {
                                actors[activeSprite][13] = 2;
                                return;
                            }
                            if (actors[activeSprite][2] == 0) {
                                if (tiles[movingX][movingY] % 10 + 1 == tiles[obstX][obstY] % 10) {
                                    actors[activeSprite][4] = 4;
                                    if (cellState[obstX][obstY] != TILE_TRAPPED) {
                                        actors[activeSprite][4] = 0;
                                    }
                                } else if (tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                        && cellType[movingX][movingY] / 10 == 7) {
                                    actors[activeSprite][4] = 4;
                                    if (cellState[obstX][obstY] != TILE_TRAPPED) {
                                        actors[activeSprite][4] = 0;
                                    }
                                }
                            } else if (actors[activeSprite][2] == 1) {
                                digitLevel *= 10;
                                if (tiles[obstX][obstY] % (digitLevel * 10) / digitLevel == 4
                                        && tiles[movingX][movingY] % 10 >= tiles[twoX][twoY] % 10) {
                                    actors[activeSprite][4] = 5;
                                    spritesList[0] = 2;
                                    spritesList[1] = 0;
                                    spritesList[2] = actors[activeSprite][0];
                                    spritesList[3] = actors[activeSprite][1];
                                    for (int i = 0; i < actorCount; i++) {
                                        if (actors[i][0] == twoX && actors[i][1] == twoY) {
                                            actors[activeSprite][4] = 0;
                                            break;
                                        }
                                    }
                                } else if (tiles[obstX][obstY] % digitLevel / (digitLevel / 10) == 4
                                        && tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                        && cellType[movingX][movingY] / 10 == 7) {
                                    actors[activeSprite][4] = 5;
                                    spritesList[0] = 2;
                                    spritesList[1] = 0;
                                    spritesList[2] = actors[activeSprite][0];
                                    spritesList[3] = actors[activeSprite][1];
                                    for (int i = 0; i < actorCount; i++) {
                                        if (actors[i][0] == twoX && actors[i][1] == twoY) {
                                            actors[activeSprite][4] = 0;
                                            break;
                                        }
                                    }
                                }
                                if (actors[activeSprite][0] + stepX + stepX < BOARD_SIZE
                                        && actors[activeSprite][0] + stepX + stepX > 0
                                        && actors[activeSprite][1] + stepY + stepY < BOARD_SIZE
                                        && actors[activeSprite][1] + stepY + stepY > 0
                                        && (cellType[actors[activeSprite][0] + stepX + stepX][actors[activeSprite][1]
                                                + stepY + stepY] / 100 == 6
                                                || cellType[actors[activeSprite][0] + stepX
                                                        + stepX][actors[activeSprite][1] + stepY + stepY] / 10 == 7)) {
                                    actors[activeSprite][4] = 0;
                                }
                            } else if (actors[activeSprite][2] == 2) {
                                for (int i = 0; i < actorCount; i++) {
                                    if (actors[i][0] == obstX && actors[i][1] == obstY
                                            && tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                            && cellState[groupX][groupY] == TILE_TRAPPED) {
                                        pieceType = tiles[groupX][groupY] % 10;
                                        spritesList[0] = 1;
                                        spritesList[1] = 0;
                                        spritesList[2] = actors[activeSprite][0];
                                        spritesList[3] = actors[activeSprite][1];
                                        actors[activeSprite][4] = 2;
                                        actors[activeSprite][13] = 4;
                                        actors[i][4] = 3;
                                        actors[i][10] = 100;
                                        actors[i][5] = actors[activeSprite][5];
                                        actors[i][13] = 4;
                                        break;
                                    }
                                }
                            }
                            if (tiles[movingX][movingY] % 10 - 1 == tiles[obstX][obstY] % 10
                                    && tiles[movingX][movingY] % 10 >= tiles[leaveX][leaveY] % 10) {
                                for (int i = 0; i < actorCount; i++) {
                                    if (actors[i][0] == obstX && actors[i][1] == obstY
                                            && cellState[leaveX][leaveY] == TILE_TRAPPED) {
                                        spritesList[0] = 3;
                                        spritesList[1] = 0;
                                        spritesList[2] = obstX;
                                        spritesList[3] = obstY;
                                        actors[activeSprite][4] = 6;
                                        actors[activeSprite][13] = 2;
                                        actors[i][4] = 8;
                                        actors[i][13] = 3;
                                        actors[i][12] = 0;
                                        actors[i][5] = groupDir;
                                        return;
                                    }
                                }
                                return;
                            }
                            break;
                        }
                        if (tiles[obstX][obstY] % 10 - 1 == tiles[movingX][movingY] % 10) {
                            actors[activeSprite][4] = 22;
                            actors[activeSprite][13] = 2;
                            return;
                        }
                    }
                    break;

                case KEY_RIGHT:
                case KEY_NUM3:
                    if (canMove == false) {
                        break;
                    }

                    actors[activeSprite][4] = 1;
                    actors[activeSprite][5] = 2;
                    actors[activeSprite][13] = 2;

                    if (cellType[actors[activeSprite][0]][(actors[activeSprite][1]
                            + 1)] == 76
                            && (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                    + 1] % 10) - 1 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]][actors[activeSprite][1]
                                + lastMove] == 76 && (tiles[actors[activeSprite][0]][actors[activeSprite][1] + lastMove
                                        + 1] % 10) - 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                                + lastMove] % 10);
                        if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                + lastMove + 1] % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        + lastMove] % 10) {
                            actors[activeSprite][4] = 10;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]][(actors[activeSprite][1]
                                    + 1 + lastMove)] != TILE_TRAPPED) {
                                lastMove--;
                                actors[activeSprite][4] = 11;
                                actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                            }
                        } else {
                            lastMove--;
                            actors[activeSprite][4] = 11;
                            actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                        }
                    } else if (cellType[actors[activeSprite][0]][actors[activeSprite][1]
                            + 1] == 78
                            && (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                    + 1] % 10) == (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]][actors[activeSprite][1]
                                + lastMove] == 78
                                && (tiles[actors[activeSprite][0]][actors[activeSprite][1] + lastMove + 1] % 10)
                                        + 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1] + lastMove]
                                                % 10);
                        if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                + lastMove + 1] % 10 + 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        + lastMove] % 10) {
                            lastMove--;
                            actors[activeSprite][4] = 12;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]][(actors[activeSprite][1]
                                    + 1 + lastMove)] != TILE_TRAPPED) {
                                actors[activeSprite][4] = 13;
                                actors[activeSprite][13] = 2 * lastMove;
                            }
                        } else {
                            actors[activeSprite][4] = 13;
                            actors[activeSprite][13] = 2 * lastMove;
                        }
                    } else if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                            + 1] % 10 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10)
                            && tiles[actors[activeSprite][0]][actors[activeSprite][1] + 1] % 10 != TILE_EMPTY) {
                        if (((cellType[actors[activeSprite][0]][actors[activeSprite][1]]) / 10) == 7
                                && ((cellType[actors[activeSprite][0]][(actors[activeSprite][1]
                                        + 1)]) / 10) != 7
                                && tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        + 1] % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                                % 10) {
                            actors[activeSprite][4] = 0;
                        }
                    } else {
                        actors[activeSprite][4] = 0;
                    }

                    for (int ll = 0; ll < actorCount; ll++) {
                        if (actors[ll][0] == actors[activeSprite][0]
                                && actors[ll][1] == actors[activeSprite][1] + 1) {
                            actors[activeSprite][4] = 0;
                        }
                    }
                    return;

                case KEY_LEFT:
                case KEY_NUM7:
                    if (canMove == false) {
                        break;
                    }
                    actors[activeSprite][5] = 0;
                    actors[activeSprite][4] = 1;
                    actors[activeSprite][13] = 2;

                    if (cellType[actors[activeSprite][0]][actors[activeSprite][1]
                            - 1] == 78
                            && (tiles[actors[activeSprite][0]][(actors[activeSprite][1]
                                    - 1)] % 10) - 1 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]][(actors[activeSprite][1]
                                - lastMove)] == 78
                                && (tiles[actors[activeSprite][0]][actors[activeSprite][1] - lastMove - 1] % 10)
                                        - 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1] - lastMove]
                                                % 10);
                        if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                - lastMove - 1] % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        - lastMove] % 10) {
                            actors[activeSprite][4] = 10;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]][(actors[activeSprite][1]
                                    - 1 - lastMove)] != TILE_TRAPPED) {
                                lastMove--;
                                actors[activeSprite][4] = 11;
                                actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                            }
                        } else {
                            lastMove--;
                            actors[activeSprite][4] = 11;
                            actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                        }
                        if (lastMove == 0) {
                            actors[activeSprite][13] = 2;
                        }
                    } else if (cellType[actors[activeSprite][0]][actors[activeSprite][1]
                            - 1] == 76
                            && (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                    - 1] % 10) == (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]][(actors[activeSprite][1]
                                - lastMove)] == 76
                                && (tiles[actors[activeSprite][0]][actors[activeSprite][1] - lastMove - 1] % 10)
                                        + 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1] - lastMove]
                                                % 10);
                        if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                - lastMove - 1] % 10 + 1 == tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        - lastMove] % 10) {
                            lastMove--;
                            actors[activeSprite][4] = 12;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]][(actors[activeSprite][1]
                                    - 1 - lastMove)] != TILE_TRAPPED) {
                                actors[activeSprite][4] = 13;
                                actors[activeSprite][13] = 2 * lastMove;
                            }
                        } else {
                            actors[activeSprite][4] = 13;
                            actors[activeSprite][13] = 2 * lastMove;
                        }
                        if (lastMove == 0) {
                            actors[activeSprite][13] = 2;
                        }
                    } else if (tiles[actors[activeSprite][0]][actors[activeSprite][1]
                            - 1] % 10 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10)
                            && tiles[actors[activeSprite][0]][actors[activeSprite][1] - 1] % 10 != TILE_EMPTY) {
                        if (((cellType[actors[activeSprite][0]][(actors[activeSprite][1])]) / 10) == 7
                                && ((cellType[actors[activeSprite][0]][(actors[activeSprite][1]
                                        - 1)]) / 10) != 7
                                && tiles[actors[activeSprite][0]][actors[activeSprite][1]
                                        - 1] % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                                % 10) {
                            actors[activeSprite][4] = 0;
                        }
                    } else {
                        actors[activeSprite][4] = 0;
                    }

                    for (int ll = 0; ll < actorCount; ll++) {
                        if (actors[ll][0] == actors[activeSprite][0]
                                && actors[ll][1] == actors[activeSprite][1] - 1) {
                            actors[activeSprite][4] = 0;
                        }
                    }
                    return;

                case KEY_DOWN:
                case KEY_NUM9:
                    if (canMove == false) {
                        break;
                    }
                    actors[activeSprite][4] = 1;
                    actors[activeSprite][5] = 3;
                    actors[activeSprite][13] = 2;

                    if (cellType[(actors[activeSprite][0] + 1)][actors[activeSprite][1]] == 79
                            && (tiles[actors[activeSprite][0] + 1][actors[activeSprite][1]]
                                    % 10) - 1 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]
                                + lastMove][actors[activeSprite][1]] == 79
                                && (tiles[actors[activeSprite][0] + lastMove + 1][actors[activeSprite][1]]
                                        % 10) - 1 == tiles[actors[activeSprite][0]
                                                + lastMove][actors[activeSprite][1]] % 10);
                        if (tiles[actors[activeSprite][0] + lastMove + 1][actors[activeSprite][1]]
                                % 10 == tiles[actors[activeSprite][0]
                                        + lastMove][actors[activeSprite][1]] % 10) {
                            actors[activeSprite][4] = 10;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0] + 1
                                    + lastMove][actors[activeSprite][1]] != TILE_TRAPPED) {
                                lastMove--;
                                actors[activeSprite][4] = 11;
                                actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                            }
                        } else {
                            lastMove--;
                            actors[activeSprite][4] = 11;
                            actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                        }
                    } else if (cellType[actors[activeSprite][0] + 1][actors[activeSprite][1]] == 77
                            && (tiles[actors[activeSprite][0] + 1][actors[activeSprite][1]]
                                    % 10) == (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[actors[activeSprite][0]
                                + lastMove][actors[activeSprite][1]] == 77
                                && (tiles[actors[activeSprite][0] + lastMove + 1][actors[activeSprite][1]]
                                        % 10) + 1 == tiles[actors[activeSprite][0]
                                                + lastMove][actors[activeSprite][1]] % 10);
                        if (tiles[actors[activeSprite][0] + lastMove + 1][actors[activeSprite][1]]
                                % 10 + 1 == tiles[actors[activeSprite][0]
                                        + lastMove][actors[activeSprite][1]] % 10) {
                            lastMove--;
                            actors[activeSprite][4] = 12;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0] + 1
                                    + lastMove][actors[activeSprite][1]] != TILE_TRAPPED) {
                                actors[activeSprite][4] = 13;
                                actors[activeSprite][13] = 2 * lastMove;
                            }
                        } else {
                            actors[activeSprite][4] = 13;
                            actors[activeSprite][13] = 2 * lastMove;
                        }
                    } else if (tiles[actors[activeSprite][0] + 1][actors[activeSprite][1]]
                            % 10 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10)
                            && tiles[actors[activeSprite][0] + 1][actors[activeSprite][1]]
                                    % 10 != TILE_EMPTY) {
                        if (((cellType[actors[activeSprite][0]][(actors[activeSprite][1])]) / 10) == 7
                                && ((cellType[(actors[activeSprite][0]
                                        + 1)][actors[activeSprite][1]]) / 10) != 7
                                && tiles[actors[activeSprite][0] + 1][actors[activeSprite][1]]
                                        % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                                % 10) {
                            actors[activeSprite][4] = 0;
                        }
                    } else {
                        actors[activeSprite][4] = 0;
                    }

                    for (int ll = 0; ll < actorCount; ll++) {
                        if (actors[ll][0] == actors[activeSprite][0] + 1
                                && actors[ll][1] == actors[activeSprite][1]) {
                            actors[activeSprite][4] = 0;
                        }
                    }
                    return;

                case KEY_UP:
                case KEY_NUM1:
                    if (canMove == false) {
                        break;
                    }

                    actors[activeSprite][4] = 1;
                    actors[activeSprite][5] = 1;
                    actors[activeSprite][13] = 2;

                    if (cellType[actors[activeSprite][0] - 1][actors[activeSprite][1]] == 77
                            && (tiles[actors[activeSprite][0] - 1][actors[activeSprite][1]]
                                    % 10) - 1 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[(actors[activeSprite][0]
                                - lastMove)][actors[activeSprite][1]] == 77
                                && (tiles[actors[activeSprite][0] - lastMove - 1][actors[activeSprite][1]]
                                        % 10) - 1 == tiles[actors[activeSprite][0]
                                                - lastMove][actors[activeSprite][1]] % 10);
                        if (tiles[actors[activeSprite][0] - lastMove - 1][actors[activeSprite][1]]
                                % 10 == tiles[actors[activeSprite][0]
                                        - lastMove][actors[activeSprite][1]] % 10) {
                            actors[activeSprite][4] = 10;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]
                                    - 1 - lastMove][actors[activeSprite][1]] != TILE_TRAPPED) {
                                lastMove--;
                                actors[activeSprite][4] = 11;
                                actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                            }
                        } else {
                            lastMove--;
                            actors[activeSprite][4] = 11;
                            actors[activeSprite][13] = 2 * lastMove + 2 * lastMove;
                        }
                        if (lastMove == 0) {
                            actors[activeSprite][13] = 2;
                        }
                    } else if (cellType[(actors[activeSprite][0]
                            - 1)][actors[activeSprite][1]] == 79
                            && (tiles[(actors[activeSprite][0]
                                    - 1)][actors[activeSprite][1]] % 10) == (tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                            % 10)) {
                        lastMove = 0;
                        do {
                            lastMove++;
                        } while (cellType[(actors[activeSprite][0]
                                - lastMove)][actors[activeSprite][1]] == 79
                                && (tiles[actors[activeSprite][0] - lastMove - 1][actors[activeSprite][1]]
                                        % 10) + 1 == tiles[actors[activeSprite][0]
                                                - lastMove][actors[activeSprite][1]] % 10);
                        if (tiles[actors[activeSprite][0] - lastMove - 1][actors[activeSprite][1]]
                                % 10 + 1 == tiles[actors[activeSprite][0]
                                        - lastMove][actors[activeSprite][1]] % 10) {
                            lastMove--;
                            actors[activeSprite][4] = 12;
                            actors[activeSprite][13] = 2 + 2 * lastMove;
                            if (cellState[actors[activeSprite][0]
                                    - 1 - lastMove][actors[activeSprite][1]] != TILE_TRAPPED) {
                                actors[activeSprite][4] = 13;
                                actors[activeSprite][13] = 2 * lastMove;
                            }
                        } else {
                            actors[activeSprite][4] = 13;
                            actors[activeSprite][13] = 2 * lastMove;
                        }
                        if (lastMove == 0) {
                            actors[activeSprite][13] = 2;
                        }
                    } else if (tiles[actors[activeSprite][0] - 1][actors[activeSprite][1]]
                            % 10 <= (tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10)
                            && tiles[actors[activeSprite][0] - 1][actors[activeSprite][1]]
                                    % 10 != TILE_EMPTY) {
                        if (((cellType[actors[activeSprite][0]][(actors[activeSprite][1])]) / 10) == 7
                                && ((cellType[(actors[activeSprite][0]
                                        - 1)][actors[activeSprite][1]]) / 10) != 7
                                && tiles[actors[activeSprite][0] - 1][actors[activeSprite][1]]
                                        % 10 == tiles[actors[activeSprite][0]][actors[activeSprite][1]]
                                                % 10) {
                            actors[activeSprite][4] = 0;
                        }
                    } else {
                        actors[activeSprite][4] = 0;
                    }

                    for (int ll = 0; ll < actorCount; ll++) {
                        if (actors[ll][0] == actors[activeSprite][0] - 1
                                && actors[ll][1] == actors[activeSprite][1]) {
                            actors[activeSprite][4] = 0;
                        }
                    }
                    return;

                case KEY_POUND:
                    if (gameState == 5) {
                        if (countsDown) {
                            attempts--;
                        }
                        initLevel(level);
                        setupDigits();
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_STAR:
                    mirrorBoard();
                    if (initialized) {
                        initialized = false;
                        return;
                    }
                    break;

                case KEY_NUM0:
                    // Switch control to the next actor
                    if (canMove) {
                        canMove = false;
                        activeSprite++;
                        if (activeSprite >= actorCount) {
                            activeSprite = 0;
                        }
                        if (actorCount != 1) {
                            actors[activeSprite][4] = 9;
                            actors[activeSprite][13] = 1;
                            if (cellState[actors[activeSprite][0]][actors[activeSprite][1]] >= 10
                                    && cellState[actors[activeSprite][0]][actors[activeSprite][1]] < 99) {
                                int temp = cellState[actors[activeSprite][0]][actors[activeSprite][1]] / 10 - 1;
                                cellState[actors[activeSprite][0]][actors[activeSprite][1]] = (cellState[actors[activeSprite][0]][actors[activeSprite][1]]
                                        % 10 + 1) * 10 + temp;
                            }
                        }
                    }
                    break;

                case KEY_NUM2:
                    pendingY = (maxRow - minRow + 2 + column) * 10;
                    if (screenHeight - 20 < pendingY && ((pendingY - screenHeight) / 2 - offsetY) / 10 > 1) {
                        offsetY += 30;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM4:
                    pendingX = (maxCol - minCol + 2) * 14;
                    if (screenWidth < pendingX && ((pendingX - screenWidth) / 2 - offsetX) / 20 > -1) {
                        offsetX += 20;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM6:
                    pendingX = (maxCol - minCol + 2) * 14;
                    if (screenWidth < pendingX && ((pendingX - screenWidth) / 2 + offsetX) / 20 > -1) {
                        offsetX -= 20;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM8:
                    pendingY = (maxRow - minRow + 2 + column) * 10;
                    if (screenHeight - 20 < pendingY && ((pendingY - screenHeight) / 2 + offsetY) / 10 > 1) {
                        offsetY -= 30;
                        gameState = 6;
                        return;
                    }
                    break;

                default:
                    break;
                }
            }
            return;

        case 7:
            gameState = 28;
            nextState = 8;
            bonusFlag = false;
            subState = 0;
            resumeFlag = false;
            returnToGame = false;
            for (int i = 0; i < 7; i++) {
                slideOffsets[i] = -270;
            }
            menuTimer = 0;
            clearResources();
            reloadAssets(0);
            setupMenu(6);
            return;

        case 9:
            switch (level) {
            case 23:
                frameCounter++;
                if (frameCounter >= 6) {
                    frameCounter = 0;
                }
                break;
            case 33:
                frameCounter++;
                if (frameCounter >= 7) {
                    frameCounter = 0;
                }
                break;
            case 43:
                frameCounter++;
                if (frameCounter >= 4) {
                    frameCounter = 0;
                }
                break;
            default:
                break;
            }
            return;

        case 15:
            switch (cursorKey) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                switch (menuCursor[1]) {
                case 0:
                    try {
                        backImage = null;
                        backImage = Image.createImage("/imgs/back.png");
                    } catch (Exception e) {
                    }
                    if (initialized) {
                        initialized = false;
                    }
                    if (optionIndex == 0 && (level >= 4 || announceFlag)) {
                        playSound(gameTrack, true);
                    }
                    gameState = 6;
                    setupPage(3);
                    return;
                case 1:
                    gameState = 28;
                    nextState = 12;
                    clearResources();
                    reloadAssets(4);
                    loadMenuButtons();
                    menuCursor[1] = 0;
                    subState = 5;
                    hintFlag = 0;
                    return;
                case 2:
                    gameState = 28;
                    nextState = 12;
                    clearResources();
                    reloadAssets(4);
                    loadMenuButtons();
                    clearResources();
                    reloadAssets(2);
                    initMenuLayout();
                    subState = 4;
                    animFlag = 0;
                    scrollOffset = 0;
                    return;
                case 3:
                    clearResources();
                    reloadAssets(0);
                    setupPanel(3);
                    gameState = 31;
                    exitFlag = 0;
                    return;
                default:
                    return;
                }
            case KEY_DOWN:
                menuCursor[1]++;
                if (menuCursor[1] > 3) {
                    menuCursor[1] = 0;
                }
                return;
            case KEY_UP:
                menuCursor[1]--;
                if (menuCursor[1] < 0) {
                    menuCursor[1] = 3;
                }
                return;
            default:
                break;
            }
            return;

        case 27:
            return;

        case 31:
            switch (cursorKey) {
            case KEY_BACK:
            case KEY_SOFT_RIGHT:
                exitFlag = 1;
                return;
            case KEY_SOFT_LEFT:
                gameState = 28;
                nextState = 8;
                subState = 0;
                resumeFlag = false;
                returnToGame = false;
                for (int i = 0; i < 7; i++) {
                    slideOffsets[i] = -270;
                }
                menuTimer = 0;
                clearResources();
                reloadAssets(0);
                setupMenu(6);
                idleFlag = 0;
                repaint();
                menuCursor[1] = 0;
                break;
            default:
                break;
            }
            return;

        case 58:
            switch (cursorKey) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                endingFlag = 2;
                saveOptions();
                gameState = 28;
                nextState = 2;
                playSound(menuTrack, false);
                break;
            case KEY_RIGHT:
                optionIndex++;
                if (optionIndex > 1) {
                    optionIndex = 0;
                }
                break;
            case KEY_LEFT:
                optionIndex--;
                if (optionIndex < 0) {
                    optionIndex = 1;
                }
                break;
            default:
                break;
            }
            return;

        case 59:
            switch (cursorKey) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
                startMenuIfAllowed();
                gameState = 58;
                break;
            case KEY_RIGHT:
                languageId++;
                if (languageId > 5) {
                    languageId = 0;
                }
                break;
            case KEY_LEFT:
                languageId--;
                if (languageId < 0) {
                    languageId = 5;
                }
                break;
            default:
                break;
            }
            return;

        default:
            break;
        }
    }
}
