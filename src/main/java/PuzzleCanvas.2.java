import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

    private static final int SPLASH_DURATION = 30;
    private static final int TITLE_DURATION  = 50;
    private static final int HELP_DURATION   = 70;

    private static final int STATE_TRANSITION_IN  = 26;

    public GameState state;
    public boolean needsUpdate;
    public int cursorX;
    public int cursorY;
    public byte[] combinedText = null;
    public byte[] messageText = null;
    public byte[][] cells         = null;
    public byte[][] buttonLabels  = null;
    public byte[][] fontData      = null;
    public byte[][] backdrops     = null;
    public int listOffset;
    public int cameraX;
    public int cameraY;
    public Puzzle puzzle;
    public TextRenderer renderer;
    public boolean initialized;
    public Image image;
    public int tickCount = 0;
    public Thread gameThread;
    public int animTick = 0;
    public int frameCount = 0;
    public int delay      = 0;
    public int scrollX = 0;
    public int animTicks   = 0;
    public int screenWidth = 0;
    public int canvasHeight = 0;
    public int imageX;
    public int imageY;
    public int scrollY;
    public int nextState;
    public int screenWidth2 = 0;
    public int screenHeight = 0;
    public int centerX = 0;
    public int centerY = 0;
    public int stepSize = 1;
    public int pieceCount;
    public int[][] board = new int[14][14];
    public int[][] tiles = new int[14][14];
    public int[][] path;
    public int score;
    public int spare;
    public int pendingAction;
    public int bonusTimer;
    public int level;
    public int frameDelay = 30;
    public int hintCount;
    public int comboTimer;
    public int comboLimit = 30;
    public int markerX;
    public int markerY;
    public int targetX;
    public int targetY;
    public int[] effect = new int[10];
    public int[] menuSelection = new int[3];
    public int dRow;
    public int dCol;
    public int elapsed;
    public int blink;
    public int frameCounter;
    public int idleFlag;
    public int gameState = 0;
    public int subState = 0;
    public int autoMode = 0;
    public int exitFlag = 0;
    public int animStep;
    public int[][] actors = new int[6][14];
    public int[] cursor = new int[4];
    public int animFrame;
    public int optionIndex = 1;
    public int languageId = 0;
    public int activeSprite;
    public int digitBase = 10;
    public int menuState;
    public int introFrame = 0;
    public Image loadingBarImage;
    public Image loadingBarFrame;
    public boolean canHighlight = true;
    public int endingFlag = 0;
    public boolean splashVisible = true;
    public boolean imagesFreed;
    public boolean overlayVisible;
    public Image background;
    public Graphics graphics;
    public Image[] tileImages = new Image[62];
    public Image[] charImages     = new Image[3];
    public Image[] pointImages    = new Image[3];
    public Image[] effectImages   = new Image[12];
    public Image[] effectImages2  = new Image[32];
    public Image[] edgeArrows     = new Image[3];
    public Image[] buttonImages   = new Image[7];
    /** Game menu frame pieces: corners and edges */
    public Image[] menuImages = new Image[6];
    public Image backImage;
    public Image menuImage;
    public Image charPortrait;
    public Image[] faceImages     = new Image[3];
    public Image titleImage;
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image cornerBottomRight;
    public Image edgeBottom;
    public Image[] images = new Image[3];
    public Image logoImage1;
    public Image helpImage;
    public Image creditsImage;
    public boolean confirmed;
    public boolean pendingSave;
    public boolean blocked;
    public boolean streaming;
    public int backLevel = 12;

    public final void paint(Graphics displayGraphics) {
        processKey();
        graphics = displayGraphics;
        switch (gameState) {
            case 0:
                if (animTick < SPLASH_DURATION) {
                    drawSplash();
                } else if (animTick < TITLE_DURATION) {
                    drawTitle();
                } else if (animTick < HELP_DURATION) {
                    drawHelp();
                } else if (animTick < 90) {
                    splashVisible = false;
                    animStep++;
                    if (animStep == 7) {
                        if (endingFlag == 0) {
                            startMenu();
                            endingFlag = 1;
                            gameState = 59;
                        } else {
                            startMenuIfAllowed();
                            gameState = 58;
                        }
                        animStep = 0;
                    }
                }
                break;
            case 1:
                drawCredits();
                break;
            case 2:
                drawScreen();
                break;
            case 5:
            case 26:
            case 27:
                digitBase = 1;
                for (int k = 0; k < tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10; k++) {
                    digitBase = digitBase * 10;
                }
                if(actors[activeSprite][4]==1||actors[activeSprite][4]==5||actors[activeSprite][4]==4){
                    updateActor(activeSprite);
                }
                paintFrame();
                switch(actors[activeSprite][5]){
                    case 0:
                        dRow=0;
                        dCol=-1;
                        break;
                    case 1:
                        dRow=-1;
                        dCol=0;
                        break;
                    case 2:
                        dRow=0;
                        dCol=1;
                        break;
                    case 3:
                        dRow=1;
                        dCol=0;
                        break;
                    default:
                        break;
                }

                if(autoMode == 0 && idleFlag != 0){
                    switch(level){
                        case 1:
                            setupPage(0);
                            updateMenu();
                            break;
                        case 2:
                            setupPage(1);
                            stepPageIntro();
                            break;
                        case 3:
                            setupPage(2);
                            stepPageOutro();
                            break;
                        case 54:
                            gameState = 7;
                            break;
                        default:
                            if (gameState == 27 && (level==45||level==46||level==47)) {
                                break;
                            }
                            idleFlag = 0;
                            break;
                    }
                }
                digitBase = 1;
                for (int k = 0; k < tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10; k++) {
                    digitBase = digitBase * 10;
                }
                if(actors[activeSprite][4] == 0){
                    triggerTrap();
                    applyDirectional();
                }
                for(int i = 0; i<pieceCount; i++){
                    activateBonus(i);
                    activateKey(i);
                    if(actors[i][4] != 0 && actors[activeSprite][4] != 4){
                        updateActor(i);
                    }
                    if(tiles[actors[i][0]][actors[i][1]] == 0 &&
                            actors[i][4] != 16 && actors[i][4] != 3){
                        actors[i][4] = 16;
                        effect[0] = actors[i][0];
                        effect[1] = actors[i][1];
                        effect[2] = actors[i][3];
                        effect[3] = actors[i][2];
                        effect[4] = 100;
                        effect[5] = 0;
                        actors[i][12] = 0;
                        actors[i][13]= 12;
                        setupPage(3);
                    }
                }
                if(pendingAction != 0){
                    if (pendingAction == 1) {
                        pendingAction=0;
                        break;
                    }
                    if (pendingAction == 2) {
                        gameState=9;
                        pendingAction = 0;
                    }
                    break;
                }
                if(gameState == 26){
                    graphics.setColor(0,0,0);
                    switch(menuState){
                        case 0:
                            if(autoMode == 0){
                                prepareTransition();
                            }
                            graphics.fillRect(0,0,screenWidth2,screenHeight);
                            actors[activeSprite][13] = 6;
                            actors[activeSprite][12] = 6;
                            menuState = 1;
                            elapsed = 0;
                            blink = 0;
                            break;
                        case 1:
                            if(animFrame%2 == 0){
                                drawBorder(centerX,centerY, backdrops[5].length*6+14, 25);
                                renderer.drawText(graphics, backdrops[5], centerX, centerY, 3);
                            }

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth2, (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(0, screenHeight - (centerY - 13)*actors[activeSprite][12]/5, screenWidth2, (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(0, (centerY - 13)*actors[activeSprite][12]/5, (centerX - 13)*actors[activeSprite][12]/5, screenHeight - (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(screenWidth2 - (centerX - 13)*actors[activeSprite][12]/5, (centerY - 13)*actors[activeSprite][12]/5, (centerX - 13)*actors[activeSprite][12]/5, screenHeight - (centerY - 13)*actors[activeSprite][12]/5);
                            if(actors[activeSprite][12] != 0){
                                actors[activeSprite][12]--;
                            }
                            if(actors[activeSprite][12] == 0){
                                menuState=2;
                            }
                            break;
                        case 2:
                            gameState=5;
                            menuState=0;
                            frameCounter=0;
                            actors[activeSprite][13] = 2;
                            actors[activeSprite][12] = 0;
                            if(autoMode == 0){
                                idleFlag = 1;
                                if(cursor[3] == 2){
                                    blocked = true;
                                }
                            }
                            if(level>3 && level < 54) {
                                streaming = true;
                                playSound(backLevel, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if(gameState == 27){
                    streaming = false;
                    if(initialized){
                        initialized = false;
                    }
                    graphics.setColor(0,0,0);

                    switch(menuState){
                        case 0:
                            renderer.clear();
                            menuState=1;
                            actors[activeSprite][13] = 12;
                            actors[activeSprite][12] = 0;
                            break;
                        case 1:
                            stopSound();
                            actors[activeSprite][12]++;
                            if(animFrame%2 == 0){
                                drawBorder(centerX, centerY, backdrops[4].length*6+14, 25);
                                renderer.drawText(graphics, backdrops[4], centerX, centerY, 3);
                            }
                            if(actors[activeSprite][12] >= 5){
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth2, (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(0, screenHeight - (centerY - 13)*(actors[activeSprite][12] - 5)/5,
                                        screenWidth2, (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(0, (centerY - 13)*(actors[activeSprite][12] - 5)/5,
                                        (centerX - 13)*(actors[activeSprite][12] - 5)/5,
                                        screenHeight - (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(screenWidth2 - (centerX - 13)*(actors[activeSprite][12] - 5)/5,
                                        (centerY - 13)*(actors[activeSprite][12] - 5)/5,
                                        (centerX - 13)*(actors[activeSprite][12] - 5)/5,
                                        screenHeight - (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                            }
                            if(actors[activeSprite][13] == actors[activeSprite][12]){
                                if(level!=45&&level!=46&&level!=47) {
                                    menuState = 2;
                                } else {
                                    menuState = 2;
                                }
                            }
                            if(actors[activeSprite][12] > 20){
                                if(level==45) {
                                    stepMessageList();
                                    break;
                                }
                                if(level==46) {
                                    stepMessageBuffer();
                                    break;
                                }
                                if(level==47) {
                                    stepMessageQueue();
                                }
                            }
                            break;
                        case 2:
                            graphics.fillRect(0, 0, screenWidth2, screenHeight);
                            gameState=6;
                            level++;
                            if (level == 13) {
                                loadTileSet();
                            } else if (level == 24) {
                                loadTileSet();
                            } else if (level == 34) {
                                loadTileSet();
                            } else if (level == 43) {
                                loadTileSet();
                                spare = 0;
                            } else if(level == 54) {
                                gameState = 7;
                                releaseAllImages();

                                try{
                                    menuImage = null;
                                    menuImage = Image.createImage("/imgs/menu.png");
                                } catch (Exception e) {
                                }
                                reloadAssets(0);
                                setupTitle(4);
                                loadTileSet();
                                level = 53;
                                loadLoadingBar();
                                break;
                            }
                            menuState=0;
                            hintCount=0;
                            frameDelay =30;
                            comboTimer =0;
                            comboLimit = 30;
                            bonusTimer =0;
                            resetCounters();
                            initLevel(level);
                            actors[activeSprite][13] = 2;
                            actors[activeSprite][12] = 0;
                            pendingSave = false;
                            blocked = false;
                            if (!pendingSave){
                                pendingSave = true;
                                gameState = STATE_TRANSITION_IN;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                if(initialized){
                    initialized = false;
                }
                layoutBoard();
                paintFrame();
                if (!pendingSave){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, canvasHeight);
                    pendingSave = true;
                    gameState = STATE_TRANSITION_IN;
                }
                break;
            case 7:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777129);
                graphics.fillRect(centerX - 82, centerY - 45, 164, 93);
                renderer.drawText(graphics, fontData[1], 0, screenHeight, 36);
                drawList(cells, frameCounter, cameraY, cameraX, 0, 0);
                break;
            case 15:
                stopSound();
                drawTiledBackground();
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, fontData[1], 0, screenHeight, 36);
                graphics.drawImage(menuImages[0], centerX - 50, centerY - 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuImages[2], centerX + 46, centerY - 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuImages[3], centerX - 50, centerY + 45 - menuImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(menuImages[5], centerX + 46, centerY + 45 - menuImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);
                for(int i = 0; i<23; i++){
                    graphics.drawImage(menuImages[1], centerX - 46 + (i * 4), centerY - 45, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(menuImages[4], centerX - 46 + (i * 4), centerY + 45 - menuImages[3].getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(centerX - 48, centerY - 38, 96, 76);
                graphics.setColor(4784298);
                graphics.drawLine(centerX - 50, centerY - 38, centerX - 50, centerY + 38);
                graphics.drawLine(centerX + 49, centerY - 38, centerX + 49, centerY + 38);
                graphics.setColor(50943);
                graphics.drawLine(centerX - 49, centerY - 38, centerX - 49, centerY + 38);
                graphics.drawLine(centerX + 48, centerY - 38, centerX + 48, centerY + 38);
                graphics.setColor(16678413);
                graphics.fillRect(centerX - 48, centerY - 36 + (menuSelection[1] * 20), 96, 12);
                for (int i = 0; i<4; i++) {
                    renderer.drawText(graphics, buttonLabels[i], centerX, centerY - 35 + (i*20), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case 28:
                enterState(nextState);
                break;
            case 30:
                drawMenuSelection();
                break;
            case 31:
                if (exitFlag == 0) {
                    graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16777129);
                    graphics.fillRect(centerX - 57, centerY - 35, 114, 70);
                    drawList(cells, frameCounter, cameraY, cameraX, 0, 0);
                    renderer.drawText(graphics, fontData[3], 0, screenHeight, 36);
                    renderer.drawText(graphics, fontData[4], screenWidth2, screenHeight, 40);
                }
                if (exitFlag == 1) {
                    exitFlag++;
                } else if (exitFlag == 2){
                    if (confirmed) {
                        gameState = 28;
                        if (autoMode == 0) {
                            reloadAssets(1);
                            setupPage(4);
                            nextState = 13;
                        }
                    } else{
                        subState = 0;
                    }
                    menuSelection[1] = 3;
                    exitFlag = 0;
                }
                break;
            case 58:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 51 + 36, 3);
                renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36, 3);
                renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36, 3);
                graphics.setColor(255, 255, 170);
                graphics.fillRect(centerX - 12, centerY - 36 + 36, 22, 12);
                renderer.drawText(graphics, buttonLabels[optionIndex], centerX, centerY - 30 + 36, 3);
                renderer.drawText(graphics, fontData[1], 0, screenHeight, 36);
                break;
            case 59:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 51 + 36, 3);
                renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36, 3);
                renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36, 3);
                graphics.setColor(255, 255, 170);
                graphics.fillRect(centerX - 12, centerY - 36 + 36, 22, 12);
                renderer.drawText(graphics, buttonLabels[languageId+3-1], centerX, centerY - 30 + 36, 3);
                renderer.drawText(graphics, fontData[1], 0, screenHeight, 36);
                break;
            case 67:
                drawTiledBackground();
                graphics.setColor(203, 222, 105);
                graphics.drawString("Description", 10, 10, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777129);
                graphics.fillRect(16, 58, 145, 99);
                break;
            default:
                break;
        }
        if (overlayVisible) {
            drawOverlay();
        }
    }

    private void enterState(int targetState) {
        try {
            switch (targetState) {
                case 0:
                    releaseTitleImage();
                    System.gc();
                    loadLoadingBar();
                    gameState = 2;
                    reloadAssets(0);
                    loadButtons(6);
                    return;
                case 1:
                    loadImageId("logo");
                    logoImage1 = renderer.getImage(0);
                    helpImage = renderer.getImage(1);
                    creditsImage = renderer.getImage(2);
                    renderer.clear();
                    gameState = 0;
                    animTick = 0;
                    return;
                case 2:
                    helpImage = null;
                    logoImage1 = null;
                    creditsImage = null;
                    loadTitleImages();
                    gameState = 1;
                    scrollX = 0;
                    return;
                case 4:
                    clearLabels();
                    loadPhaseAssets();
                    frameCounter = 0;
                    gameState = 6;
                    return;
                case 5:
                    if (introFrame == 0) { releaseImages(); }

                    loadPhaseAssets();
                    introFrame++;

                    if (introFrame > 11) {
                        gameState = 6;
                        introFrame = 0;
                        loadingBarImage  = null;
                        loadingBarFrame = null;
                        return;
                    }
                    break;
                case 6:
                    releaseImages();
                    loadPhaseAssets();
                    loadTileSet();
                    level = 15;
                    gameState = 6;
                    return;
                case 8:
                    releaseAllImages();
                    releaseMenuImages();
                    loadLoadingBar();
                    actors[activeSprite][12] = 0;
                    gameState = 2;
                    repaint();
                    return;
                case 9:
                    releaseAllImages();
                    loadLoadingBar();
                    actors[activeSprite][12] = 0;
                    gameState = 2;
                    return;
                case 10:
                    releaseImages();
                    loadPhaseAssets();
                    paintFrame();
                    gameState = 15;
                    loadMenuImages();
                    return;
                case 11:
                    releaseImages();
                    loadPhaseAssets();
                    paintFrame();
                    gameState = 15;
                    loadMenuImages();
                    return;
                case 12:
                    if (subState != 5 && subState == 4 && !confirmed) {
                        loadTileImages();
                    }
                    actors[activeSprite][12] = 0;
                    gameState = 2;
                    return;
                case 13:
                    drawTiledBackground();
                    gameState = 15;
                    loadMenuImages();
                    repaint();
                    return;
                default:
                    return;
            }
        } catch (Exception err) {
        }
    }

    private void loadTitleImages() {
        try {
            titleImage = Image.createImage("/imgs/title.png");

            loadImageId("tx");
            cornerTopLeft     = renderer.getImage(0);
            cornerTopRight   = renderer.getImage(1);
            cornerBottomLeft  = renderer.getImage(2);
            cornerBottomRight = renderer.getImage(3);
            edgeBottom        = renderer.getImage(4);

            renderer.clear();
        } catch (Exception err) {
            return;
        }
    }

    private void releaseTitleImage() {
        titleImage = null;
    }

    private void releaseTileImages() {
        tileImages[4] = null;
        tileImages[5] = null;
        tileImages[9] = null;
        tileImages[16] = null;
        tileImages[17] = null;
        tileImages[19] = null;
        tileImages[23] = null;
        tileImages[31] = null;
        tileImages[33] = null;
        tileImages[42] = null;
        System.gc();
    }

    private void loadTileImages() {
        loadImageId("tile");
        tileImages[4] = renderer.getImage(4);
        tileImages[5] = renderer.getImage(5);
        tileImages[9] = renderer.getImage(10);
        tileImages[16] = renderer.getImage(17);
        tileImages[17] = renderer.getImage(18);
        tileImages[19] = renderer.getImage(20);
        tileImages[23] = renderer.getImage(24);
        tileImages[31] = renderer.getImage(32);
        tileImages[33] = renderer.getImage(34);
        tileImages[42] = renderer.getImage(54);
        renderer.getImage(9);
        renderer.clear();
    }

    private void loadLoadingBar() {
        try {
            loadImageId("loadingBar");
            loadingBarImage = renderer.getImage(0);
            loadingBarFrame = renderer.getImage(1);
            renderer.clear();

            loadImageId("menu_namebar");
            for (int i = 0; i < 3; i++) {
                images[i] = renderer.getImage(i);
            }
            renderer.clear();
            imagesFreed = false;
        } catch (Exception err) {
            return;
        }
    }

    private void loadPhaseAssets() {
        int[][][] barImageIds = {
                {{9, 32}, {8, 32}},
                {{10, 33}, {13, 34}},
                {{9, 33}, {9, 32}}
        };

        try {
            switch (introFrame) {
                case 1:
                    loadImageId("uiName");
                    for (int i = 0; i < 3; i++) {
                        faceImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 2:
                    loadImageId("tile");
                    for (int i = 0; i < 44; i++) {
                        tileImages[i + 9] = renderer.getImage(i + 10);
                    }
                    renderer.clear();
                    break;
                case 3:
                    loadImageId("point");
                    for (int i = 0; i < 3; i++) {
                        pointImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 4:
                    loadImageId("ui_ex");
                    for (int i = 0; i < 3; i++) {
                        buttonImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 5:
                    loadImageId("char");
                    charPortrait = renderer.getImage(3);
                    for (int i = 0; i < 3; i++) {
                        charImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 6:
                    background = Image.createImage("/imgs/ui_ltop.png");
                    break;
                case 7:
                    backImage = null;
                    backImage = Image.createImage("/imgs/back.png");
                case 8:
                    loadImageId("ui");
                    for (int i = 0; i < 2; i++) {
                        edgeArrows[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 9:
                    loadImageId("eff");
                    for (int i = 0; i < 32; i++) {
                        effectImages2[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 10:
                    loadImageId("munji_water");
                    for (int i = 0; i < 12; i++) {
                        effectImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                default:
                    break;
            }
            drawTitleScreen();
        } catch (Exception err) {
        }

        try {
            if (introFrame == 0) {
                if (level < 13) {
                    loadTileSet();
                } else if (level <= 23) {
                    loadTileSet();
                } else if (level <= 33) {
                    loadTileSet();
                } else if (level <= 43) {
                    loadTileSet();
                } else {
                    loadTileSet();
                }
            }
        } catch (Exception err) {
        }

        if (introFrame == 0) {
            resetBlockFlag();
        }
    }

    private void loadMenuImages() {
        try {
            loadImageId("gmenu");
            for (int i = 0; i < 6; i++) {
                menuImages[i] = renderer.getImage(i);
            }
            renderer.clear();
            renderer.clear();
        } catch (Exception err) {
            return;
        }
    }

    private void releaseMenuImages() {
        for (int i = 0; i < 6; i++) {
            menuImages[i] = null;
        }
        System.gc();
    }

    private void loadTileSet() {
        try {
            loadImageId("tile");
            for (int i = 0; i < 9; i++) {
                tileImages[i] = renderer.getImage(i);
            }
            for (int i = 0; i < 9; i++) {
                tileImages[i + 53] = renderer.getImage(i + 54);
            }
            renderer.clear();
        } catch (Exception err) {
            return;
        }
    }

    private void releaseAllImages() {
        for (int i = 9; i < 61; i++) {
            tileImages[i] = null;
        }

        pointImages[0] = null;
        pointImages[1] = null;
        pointImages[2] = null;

        for (int i = 0; i < 3; i++) {
            faceImages[i] = null;
        }

        for (int i = 0; i < 3; i++) {
            buttonImages[i] = null;
        }

        for (int i = 0; i < 3; i++) {
            charImages[i] = null;
        }
        charPortrait = null;

        for (int i = 0; i < 2; i++) {
            edgeArrows[i] = null;
        }

        for (int i = 0; i < 32; i++) {
            effectImages2[i] = null;
        }

        for (int i = 0; i < 12; i++) {
            effectImages[i] = null;
        }

        for (int i = 0; i < 9; i++){
            tileImages[i] = null;
        }
        background = null;

        System.gc();
    }

    private void resetBlockFlag() {
        try {
            if (level >= 3) { return; }
            canHighlight = false;
        } catch (Exception err) {
        }
    }

}
