import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends Canvas implements Runnable {

    public GameState state;
    public boolean dirty;
    public int rowCount;
    public int colCount;
    public byte saveData[] = null;
    public byte combinedText[] = null;
    public byte mapData[][] = null;
    public byte buttonLabels[][] = null;
    public byte fontData[][] = null;
    public byte backdrops[][] = null;
    public int entryCount;
    public int currentLevel;
    public int levelCount;
    public Puzzle puzzle;
    public TextRenderer renderer;
    public boolean initialized;
    public Graphics bufferGraphics;
    public Image bufferImage;
    public int animTicks = 0;
    public Thread gameThread;
    public int scrollOffset = 0;
    public int animTick = 0;
    public int scrollX = 0;
    public int delay = 0;
    public int frameCount = 0;
    public int cursor2 = 0;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    public int cameraX;
    public int cameraY;
    public int bannerX;
    public int hintCount;
    public int screenWidth2 = 0;
    public int screenHeight = 0;
    public int centerX = 0;
    public int centerY = 0;
    public int digitMultiplier = 1;
    public int offsetX;
    public int offsetY;
    public int cellState[][] = new int[14][14];
    public int cellType[][] = new int[14][14];
    public int tiles[][];
    public int rowValues[];
    public int markerRow;
    public int markerCol;
    public int pulse;
    public int targetTile;
    public int bestScore;
    public int startTime;
    public int elapsedTime;
    public int comboLimit = 30;
    public int comboTimer;
    public int bonusTimer;
    public int bonusLimit = 30;
    public int dRow;
    public int dCol;
    public int stackHeight;
    public int speedBoost;
    public int speedBoostTime;
    public int pickupCount;
    public int switchCount;
    public int foundPickups;
    public int activeCell[] = new int[5];
    public int effect[] = new int[10];
    public int animFrames[] = new int[4];
    public int menuCursor[] = new int[3];
    public int foundSwitches;
    public int parity;
    public int combo;
    public int elapsed;
    public int pendingX;
    public int blink;
    public int pendingY;
    public int frameDelay;
    public int switches[][] = new int[8][4];
    public int pickups[][] = new int[24][5];
    public int pickupStates[] = new int[24];
    public int itemCounts[] = new int[9];
    public int spriteIndex;
    public int animFrame2;
    public int markerPhase;
    public int targetCount;
    public int moveCount;
    public int idleFlag;
    public int frameTable[][][][];
    public int missionTexts[][][];
    public String labels[];
    public int gameState = 0;
    public int subState = 0;
    public int autoMode = 0;
    public int dialogStep = 0;
    public int exitFlag = 0;
    public int confirmStep = 0;
    public int hintFlag = 0;
    public int animFlag = 0;
    public int menuOffsets[] = new int[7];
    public int menuIndex;
    public int actors[][] = new int[6][14];
    public int cursor[] = new int[4];
    public int counters[] = new int[3];
    public int facing[] = new int[4];
    public int animFrame;
    public int frameDelays[];
    public int difficulty = 2;
    public int optionIndex = 1;
    public int languageId = 0;
    public int levelScores[];
    public int bestTimes[];
    public int levelIndex;
    public int stageIndex;
    public int scrollSpeed = 10;
    public int itemCount;
    public int itemIndex;
    public int listPage = 0;
    public Image background;
    public Image overlayImage;
    public int stackStep = 9;
    public int originOffsetX = 130;
    public int cellWidth = 10;
    public int cellHeight = 5;
    public boolean canHighlight = true;
    public int endingFlag = 0;
    public boolean splashVisible = true;
    public byte stageData[] = null;
    public byte menuEntries[][][] = new byte[8][][];
    public String greetingText;
    public int keyLeft = -20;
    public int keyRight = -21;
    public int keyStart = -22;
    public int keyUp = -1;
    public int keySoftLeft = -6;
    public int keyDown = -2;
    public int keyFire = -5;
    public byte nameBytes[] = null;
    public byte suffixBytes[] = null;
    public boolean bonusFlag;
    public int introFrame = 0;
    public boolean soundPending;
    public Image image;
    public Graphics graphics;
    public Image tileImages[] = new Image[62];
    public Image charImages[] = new Image[3];
    public Image pointImages[] = new Image[3];
    public Image effectImages[] = new Image[12];
    public Image effectImages2[] = new Image[32];
    public Image edgeArrows[] = new Image[3];
    public Image buttonImages[] = new Image[7];
    public Image menuImages[] = new Image[6];
    public Image loadingBarImage;
    public Image loadingBarFrame;
    public Image backImage;
    public Image faceImages[] = new Image[3];
    public Image menuImage;
    public Image charPortrait;
    public Image titleImage;
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image rockImages[] = new Image[3];
    public Image logoImage1;
    public Image helpImage;
    public Image creditsImage;
    public boolean showHelp;
    public boolean showCredits;
    public boolean needsUpdate;
    public boolean imagesFreed;
    public boolean locked;
    public boolean pendingSave;
    public boolean canMove = true;
    public boolean firstRun = true;
    public int counter;
    public boolean confirmed;
    public boolean busy;
    public boolean hasNextLevel;
    public boolean blocked = false;
    public boolean splashVisible2 = false;
    public int maxLevel = 99;
    public int lastMove = -1;
    public boolean soundLoop;
    public int levelLimit = 3;
    public int backLevel = 12;
    public int keyCode;
    public int soundId;

    public PuzzleCanvas(Puzzle puzzle_g) {
        this.puzzle = puzzle_g;
        this.setFullScreenMode(true);
        this.renderer = new TextRenderer();
        this.state = new GameState();
        this.dirty = false;
        this.initialized = false;
        this.hasNextLevel = false;
        this.readSettings();
        this.canvasWidth = 128;
        this.canvasHeight = 128;
        this.screenWidth2 = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        this.centerX = this.screenWidth2 / 2;
        this.centerY = this.screenHeight / 2;
        this.cameraX = 0;
        this.cameraY = 0;
        this.soundLoop = false;
        // off-screen buffer the size of the canvas
        this.bufferImage = Image.createImage(this.canvasWidth, this.canvasHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.frameDelays = new int[] {
            50, 30, 10
        };
        this.renderer.configure(this.canvasWidth, this.canvasHeight, 2, -1000);
        try {
            this.renderer.setFont(Image.createImage("/imgs/languagefont_s.png"), 6);
        } catch (Exception e) {
        }
        this.animTick = 0;
        this.frameTable = new int[][][][] {
            {
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}}
            }, {
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}}
            }, {
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}},
                {{9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}, {9, 23}}
            }
        };
        // encoded mission texts, six per language
        this.missionTexts = new int[][][] {
            {
                {4, 10, 19, 0, 6, 7, 5, 6, 20, 0},
                {14, 18, 16, 6, 20},
                {17, 6, 1, 12, 9, 0, 19, 13, 18, 20},
                {2, 6, 3, 3, 15, 0, 18, 14, 20, 0},
                {4, 1, 12, 17, 1, 16, 17, 7, 2, 20},
                {8, 18, 11, 14, 20}
            }, {
                {24, 13, 10, 3, 28, 20},
                {14, 13, 18, 16, 16, 3, 28, 20},
                {11, 3, 15, 2, 7, 20},
                {16, 13, 18, 15, 7, 3, 28, 20},
                {16, 18, 14, 3, 15, 21, 3, 20},
                {16, 1, 18, 17, 3, 28, 20}
            }, {
                {4, 10, 7, 3, 5, 3, 0, 6, 13, 2, 6, 20},
                {1, 18, 4, 20},
                {22, 1, 12, 9, 3, 20},
                {9, 13, 14, 4, 0, 6, 13, 2, 6, 20},
                {4, 1, 12, 17, 1, 16, 17, 7, 16, 2, 6, 20},
                {16, 14, 15, 7, 12, 5, 20}
            }, {
                {31, 24, 18, 3, 10, 1, 0, 1, 10, 17, 13, 20},
                {1, 15, 15, 7, 21, 1, 20},
                {31, 5, 15, 1, 2, 7, 1, 16, 20},
                {31, 32, 12, 7, 11, 13, 20},
                {4, 1, 12, 17, 32, 16, 17, 7, 2, 13, 20},
                {16, 1, 10, 17, 1, 20}
            }, {
                {24, 13, 10, 1, 0, 1, 10, 17, 20},
                {16, 14, 7, 12, 5, 7, 20},
                {5, 15, 1, 28, 7, 3, 20},
                {4, 13, 15, 28, 1, 20},
                {4, 1, 12, 17, 1, 16, 17, 7, 2, 13, 20},
                {16, 1, 10, 17, 1, 20}
            }, {
                {24, 13, 1, 15, 0, 11, 1, 7, 16, 0, 1, 10, 17, 13, 20},
                {3, 11, 14, 18, 15, 15, 1, 20},
                {13, 21, 15, 7, 5, 1, 22, 13, 20},
                {1, 12, 7, 11, 1, 29, 17, 3, 20},
                {7, 12, 2, 15, 30, 24, 3, 10, 20},
                {16, 1, 10, 17, 1, 20}
            }
        };
        this.tiles = new int[14][14];
        this.gameState = 28;
        this.hintCount = 1;
        this.keyCode = 9999;
        this.soundId = 0;
        for (int i = 0; i < 7; i++) {
            this.menuOffsets[i] = -270;
        }
        this.readSettings();
    }

    /**
     * Reads app properties: cheats, sound, game speed, language, version and vendor key.
     */
    private void readSettings() {
        if (puzzle.getAppProperty("Chit-Support").equals("OFF")) {
            this.hasNextLevel = false;
        } else {
            this.hasNextLevel = true;
        }

        if (puzzle.getAppProperty("Sound-Support").equals("OFF")) {
            this.optionIndex = 0;
        } else if (puzzle.getAppProperty("Sound-Support").equals("ON")) {
            this.optionIndex = 1;
        } else {
            this.optionIndex = 1;
        }

        if (puzzle.getAppProperty("Game_Speed").equals("0")) {
            this.difficulty = 0; // game speed
        } else if (puzzle.getAppProperty("Game_Speed").equals("1")) {
            this.difficulty = 1;
        } else if (puzzle.getAppProperty("Game_Speed").equals("2")) {
            this.difficulty = 2;
        }

        switch (puzzle.getAppProperty("Force-Language").charAt(0)) {
            case 69: // 'E' English
                this.languageId = 0;
                break;

            case 68: // 'D' German
                this.languageId = 2;
                break;

            case 73: // 'I' Italian
                this.languageId = 4;
                break;

            case 70: // 'F' French
                this.languageId = 1;
                break;

            case 83: // 'S' Spanish
                this.languageId = 3;
                break;

            case 79: // 'O'
                this.languageId = 0;
                break;

            case 80: // 'P' Portuguese
                this.languageId = 5;
                break;

            default:
                break;
        }
        this.greetingText = puzzle.getAppProperty("MIDlet-Version");
        this.setKeyMapping(puzzle.getAppProperty("Vendor-Key"));
        this.applySettings();
    }

    private void drawMemoryInfo() {
        graphics.setColor(240);
        graphics.fillRect(0, canvasHeight - 40, canvasWidth, 40);
        graphics.setColor(0xffffff);
        graphics.drawString(new StringBuffer("total :").append(Runtime.getRuntime().totalMemory()).toString(), 0, canvasHeight - 20, 0x14);
        graphics.drawString(new StringBuffer("free :").append(Runtime.getRuntime().freeMemory()).toString(), 0, canvasHeight - 30, 0x14);
        long l = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        graphics.drawString(new StringBuffer("use :").append(l).toString(), 0, canvasHeight - 40, 0x14);
        System.gc();
    }

    public final void run() {

        while (gameThread != null) {

            frameCount++;
            if (splashVisible) {
                animTick++;
            }

            animFrame++;
            if (animFrame > 100000) {
                animFrame = 0;
            }

            bannerX++;

            // every 7 frames adjust the blink counter while in state 5
            if (bannerX == 7) {
                if (gameState == 5 && idleFlag == 0) {
                    blink++;
                }

                if (gameState == 5 && elapsed == 0 && autoMode == 0) {
                    blink--;
                }
                bannerX = 0;
            }
            flushSound();

            repaint(0, 0, canvasWidth, canvasHeight);

            try {
                Thread.sleep(frameDelays[difficulty]);
            } catch (Exception e) {
            }

        }
    }

}
