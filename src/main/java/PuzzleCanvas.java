/*
 * Runs a MIDP full-screen puzzle game on a Canvas laid out for a fixed 128x128 area. The run loop
 * advances frame counters, starts queued sound and requests repaints; paint first applies any
 * pending key through processKey, then dispatches on gameState to draw logos, title, menus,
 * loading screens or the isometric board. State 28 is a hand-off: callers set nextState and
 * gameState 28, and the next paint runs enterState to load or free images and pick the real state.
 * The board is tiles, a 14x14 grid of packed decimal cell codes, with cellState naming the actor
 * on each cell and actors holding every piece's position, facing, action and tick counters.
 * Options and progress persist in two RecordStores, and all text comes from per-language archive
 * blocks read through the renderer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends Canvas implements Runnable {

    /**
     * Thresholds on animTick for the splash sequence in paint state 0: the first logo shows for
     * ticks 0 to 29, the second for 30 to 49 and the third for 50 to 69. From tick 70 paint clears
     * splashVisible and counts animStep up to 7 before leaving for the first-run choices.
     */
    private static final int FIRST_LOGO_END = 30;
    private static final int SECOND_LOGO_END  = 50;
    private static final int THIRD_LOGO_END   = 70;
    /**
     * The gameState value that plays the opening shutter over a freshly built level before handing
     * control to play state 5; level changes and the board rebuild in state 6 both route through
     * it while pendingSave is still false.
     */
    private static final int STATE_TRANSITION_IN  = 26;
    private static final int EMPTY = 99;   // no piece at this cell
    /**
     * The grid is 14 by 14, but the scans and drawing loops only visit rows and columns 1 to 12,
     * so the lookups at row or column plus or minus one in chooseSprite and in the move rules stay
     * inside the arrays.
     */
    private static final int BOARD_SIZE = 14;
    // Marks "no key waiting" in keyCode
    private static final int NO_KEY = 9999;
    /**
     * Raw key codes compared against keyCode in keyPressed and processKey; the negative values are
     * device codes for the direction pad, fire, soft and back keys, while digits, star and pound
     * use the Canvas KEY_NUM, KEY_STAR and KEY_POUND constants.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    private static final int KEY_BACK = -8;
    /**
     * A height (the ones digit of a tile code) of zero means the cell has no floor; the walk rules
     * refuse to step onto such a cell.
     */
    private static final int TILE_EMPTY = 0;

    /**
     * Receives play and stop requests; play is only called from flushSound on the loop thread, and
     * stop only from stopSound.
     */
    public GameState music;
    /**
     * Set while one of the four help pages (subStates 7 to 10) is open, so drawScreen hands
     * drawing to drawSubmenu; the back key clears it again.
     */
    public boolean helpVisible;
    public Puzzle puzzle;
    public TextRenderer renderer;
    /**
     * Flag that the off-screen base layer is current: drawBackdrop rebuilds the layer when it is
     * false, and code that changes tiles, offsets or the pause state clears it so the next frame
     * redraws.
     */
    public boolean initialized;
    /**
     * Graphics of the off-screen image; drawBoard and drawTiledBackground paint the static board
     * layer into it, and drawBackdrop and the pause menu copy it to the screen.
     */
    public Graphics bufferGraphics;
    public Image image;
    public Thread gameThread;
    /**
     * Counts frames only while splashVisible is true, so it drives the logo timing and stops both
     * when the app is hidden and when the logo phase ends.
     */
    public int animTick = 0;
    /**
     * Counts every frame; the menus test frameCount % 4 to draw the selection arrows one step
     * further out on one frame in four.
     */
    public int frameCount = 0;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    /**
     * Top-left position at which menuImage is drawn on every menu screen; set to 0 in the
     * constructor.
     */
    public int imageX;
    public int imageY;
    /**
     * Divider for the run loop: it counts frames 0 to 6 and resets at 7, so the play clock changes
     * once per seven frames.
     */
    public int bannerX;
    /**
     * Screen that enterState switches to when gameState is 28; most hand-offs set it together with
     * gameState 28.
     */
    public int nextState;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int centerX = 0;
    public int centerY = 0;
    /**
     * Per-cell kind code: mapGrid and drawBoard store tiles / 10, and renderFrame then overwrites
     * it layer by layer so it ends as the top code of a stacked cell. Move rules test its hundreds
     * digit (6, 8 or 9), its tens (7 for 76 to 79) or its whole value (0, 3, 5, 7, 14 to 18).
     */
    public int[][] cellType;
    /**
     * Remaining time as timeLimit - blink, recomputed in paintHud each frame; the run loop stops
     * the clock once this reaches 0.
     */
    public int timeLeft;
    /**
     * Elapsed-time counter advanced once per seven frames in play while no dialog is open; reset
     * to 0 when a level starts.
     */
    public int blink;
    /**
     * Step of the level intro and message dialogs: 0 none, 1 just opened, 2 showing with input
     * routed to paging, 3 closing. The play clock only counts while it is 0.
     */
    public int idleFlag;
    /**
     * Anchor offsets indexed [actor kind][facing][frame][x or y]; drawActor subtracts them from
     * the projected cell point to place a sprite frame.
     */
    public int[][][][] spriteOffsets;
    /**
     * Glyph rows for floating labels, indexed [languageId][label kind - 1]; drawItems draws
     * glyphImages[entry - 1] for each non-zero entry and leaves a 6-pixel gap for each zero.
     */
    public int[][][] itemRows;
    /**
     * Top-level screen selector used by paint and processKey: for example 0 logos, 1 title, 2 main
     * menu, 5 play, 6 board rebuild, 7 ending text, 15 pause menu, 26 and 27 level enter and exit
     * shutters, 28 asset hand-off, 30 and 31 quit dialogs, 58 and 59 the first-run sound and
     * language choices.
     */
    public int gameState = 0;
    /**
     * Only the value 0 lets mapGrid and drawBoard scan the board, lets initLevel clear the goal,
     * opens intro dialogs and draws the level, face and timer in paintHud.
     */
    public int autoMode = 0;
    public int[] menuOffsets = new int[7];
    /**
     * Free-running frame counter wrapped past 100000; its parity and small moduli drive every
     * blink, bob and two-frame animation.
     */
    public int phase;
    /**
     * Sleep between frames in milliseconds, indexed by gameSpeed: speed 0 waits 50, speed 1 waits
     * 30 and speed 2 waits 10.
     */
    public int[] frameDelays;
    /**
     * Index into frameDelays, kept within 0 to 2 by the option keys and shown to the player as
     * gameSpeed + 1.
     */
    public int gameSpeed = 2;
    /**
     * 0 means sound on and 1 means off: playSound returns at once when it is 1. The value also
     * indexes buttonLabels to show the current choice on the option screens.
     */
    public int soundSetting = 1;
    /**
     * 0 to 5; picks the language archive in openLanguageBlock, the row of itemRows and, plus 2,
     * the language name label on the option screens.
     */
    public int languageId = 0;
    /**
     * True while the canvas is on screen; hideNotify clears it and showNotify sets it, which
     * pauses animTick in between.
     */
    public boolean splashVisible = true;
    public String versionText;
    public Graphics graphics;
    /**
     * Allows the back key during play to jump straight to the level-exit state 27.
     */
    public boolean cheatsEnabled;
    /**
     * Set when level music is started from an intro dialog or the opening shutter; resuming from
     * the pause menu replays the music when it is set, even below level 4.
     */
    public boolean announceFlag;
    /**
     * Last pressed key, or NO_KEY. keyState tracks its handling: 1 pressed but not handled, 2
     * handled and still held, 3 handle once then clear, 0 idle.
     */
    public int keyCode;
    public int keyState;
    public byte[][] textLines;
    public byte[][] buttonLabels;
    public byte[][] promptLabels;
    public byte[][] gameLabels;
    /**
     * Number of pages the last wrapped text fills, as returned by the renderer for linesPerPage
     * lines per page.
     */
    public int pageCount;
    public int linesPerPage;
    /**
     * Number of live rows in actors; removeActor shifts later rows down and decrements it, and
     * reaching 0 ends the level.
     */
    public int pieceCount;
    /**
     * Packed cell codes: the ones digit is the height h, the next h - 1 digits hold the lower
     * layer codes from the bottom up, and the digits from 10 to the h upward form the top layer's
     * code. For example 76313 has height 3, lower layers 1 and 3, and top code 76.
     */
    public int[][] tiles = new int[BOARD_SIZE][BOARD_SIZE];
    public int spare;
    /**
     * Checked after the actor loop in play: 1 ends the frame's logic early and 2 moves to state 9.
     */
    public int pendingAction;
    public int nearRow;
    /**
     * Current stage number, 1-based; reaching 54 shows the ending text.
     */
    public int level;
    /**
     * minDiagonal, boardHeight, farDiagonal, nearDiagonal, nearRow and nearHeight record the
     * board's extent along row + col while scanning; the number keys use them to decide whether
     * the view can still scroll.
     */
    public int minDiagonal = 30;
    public int boardHeight;
    public int farDiagonal;
    public int nearDiagonal = 30;
    /**
     * Fall effect: [0] row, [1] column, [2] height, [3] actor kind, [4] 100 while active, [5]
     * frames shown; renderFrame draws the portrait on frames 5 and 6.
     */
    public int[] effect = new int[10];
    /**
     * [0] is the main menu row 0 to 4; [1] is the row in submenus, the pause menu and dialogs.
     */
    public int[] menuCursor = new int[3];
    /**
     * Unit step for the active actor's facing, set every play frame: facing 0 is column - 1, 1 is
     * row - 1, 2 is column + 1 and 3 is row + 1.
     */
    public int dRow;
    public int dCol;
    /**
     * Page index for dialogs, the ending text and the level messages, and a small cycle counter in
     * state 9.
     */
    public int frameCounter;
    /**
     * Which main-menu page state 2 shows, for example 0 the list, 1 a two-row panel, 4 how to
     * play, 5 options, 6 help list, 7 to 10 help pages, 12 new-game confirm, 17 quit confirm, 18
     * new or continue, 20 stage select.
     */
    public int subState = 0;
    public int exitFlag = 0;
    public int animStep;
    /**
     * Up to six pieces of 14 ints: [0] row, [1] column, [2] kind, [3] height, [4] action code (0
     * idle), [5] facing 0 to 3, [6] frame column, [7] and [8] pixel nudges, [10] set to 100 when
     * thrown, [12] tick count, [13] tick at which the action ends.
     */
    public int[][] actors = new int[6][14];
    /**
     * [0] 1 while the goal is live, [1] row, [2] column, [3] a value stored into slots; filled by
     * setupDigits from cursorStart and cleared by initLevel.
     */
    public int[] goal = new int[4];
    /**
     * Index of the actor the player controls; NUM0 cycles it and removeActor resets it to 0.
     */
    public int activeSprite;
    /**
     * 10 raised to the height of the active actor's cell, recomputed each play frame, so a tile
     * value / digitBase is its top code: height 2 gives 100, and 7632 / 100 is 76.
     */
    public int digitBase = 10;
    /**
     * Step of the level enter and exit shutters in states 26 and 27, and of nothing else.
     */
    public int menuState;
    /**
     * Loading step during enterState(5); each step loads one asset group and drawLoadingBar
     * reveals introFrame tenths of the bar.
     */
    public int introFrame = 0;
    public Image loadingBarImage;
    public Image loadingBarFrame;
    /**
     * When true paintHud shows the key legend; levels 1 and 2 start with it off until their intro
     * dialog closes.
     */
    public boolean canHighlight = true;
    /**
     * 0 before the first-run choices, 1 once the language choice has been shown, 2 after the sound
     * choice is confirmed; saved with the options so later runs skip the language choice.
     */
    public int endingFlag = 0;
    /**
     * True after releaseImages dropped the name-bar images, false after loadLoadingBar reloads
     * them.
     */
    public boolean imagesFreed;
    /**
     * Shows the heap usage band at the bottom of every screen.
     */
    public boolean overlayVisible;
    public Image background;
    /**
     * Tile sprites indexed by the spriteIndex chosen in chooseSprite; filled in parts by
     * loadTileSet, loadPhaseAssets and loadTileImages.
     */
    public Image[] tileImages = new Image[62];
    public Image[] charImages = new Image[3];
    public Image[] markerImages = new Image[3];
    public Image[] effectImages = new Image[12];
    public Image[] glyphImages = new Image[32];
    public Image[] edgeArrows = new Image[3];
    public Image[] legendIcons = new Image[7];
    public Image[] menuImages = new Image[6];
    public Image backImage;
    public Image menuImage;
    public Image charPortrait;
    public Image[] faceImages = new Image[3];
    public Image titleImage;
    public Image cornerTopLeft;
    public Image cornerTopRight;
    public Image cornerBottomLeft;
    public Image cornerBottomRight;
    public Image edgeBottom;
    public Image[] nameBarImages = new Image[3];
    public Image secondLogoImage;
    public Image thirdLogoImage;
    public Image firstLogoImage;
    /**
     * True once a game has been started; option, how-to-play and quit screens opened during a game
     * use it to return to the pause menu instead of the main menu.
     */
    public boolean confirmed;
    /**
     * Cleared before a level is built; the first rebuild that finds it false sets it and starts
     * the opening shutter.
     */
    public boolean pendingSave;
    public boolean blocked;
    /**
     * Sound id for the level music passed to playSound.
     */
    public int backLevel = 12;
    /**
     * 100 tells startLevel to keep the chosen level instead of resetting to level 1.
     */
    public int delay = 0;
    /**
     * Actor index per cell, or EMPTY; a second actor on the same cell is packed as (index + 1) *
     * 10 plus the first, so 20 means actor 0 with actor 1 also on the cell.
     */
    public int[][] cellState = new int[BOARD_SIZE][BOARD_SIZE];
    /**
     * Piece descriptors for the loaded level; initLevel takes the piece count from its length and
     * reads row, column and kind from three hex digits of each entry.
     */
    public int[] pieceKey;
    /**
     * Packed goal position in the same three-hex-digit form as pieceKey; 0 leaves the goal unset.
     */
    public int cursorStart;
    public int displayedLevel;
    /**
     * Code handed to chooseSprite; the scan and layer loops set it before each call.
     */
    public int tileType;
    /**
     * Result of chooseSprite: index into tileImages.
     */
    public int spriteIndex;
    /**
     * Floating label request: [0] label kind (0 none), [1] frames shown, [2] row, [3] column;
     * paintHud draws it for six frames.
     */
    public int[] spritesList = new int[4];
    /**
     * Per-level pixel shift applied to everything drawn on the board; initLevel sets it and the
     * number keys scroll it.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Up to 24 switches found by the scan: [0] group, [1] 1 to raise next or 0 to lower, [2] row,
     * [3] column, [4] ticks the switch action lasts.
     */
    public int[][] switches = new int[24][5];
    /**
     * Per switch, a layer count subtracted from the switch cell's height when locating the digit
     * to raise or lower.
     */
    public int[] spriteUsed = new int[24];
    public int teleportCount;
    public int switchCount;
    /**
     * Message lines drawn by the level 45 to 47 message steps.
     */
    public String[] labels;
    /**
     * Bump marker: [0] and [1] the cell to mark, [2] 100 while a marker is pending.
     */
    public int[] counters = new int[3];
    /**
     * Snapshot of the active kind-2 actor taken while drawing: row, column, facing, height.
     */
    public int[] playerState = new int[4];
    /**
     * Projected screen points of each actor from its last draw; paintHud uses them to warn when
     * the active actor is off screen.
     */
    public int[] actorX;
    public int[] actorY;
    /**
     * Height of the goal cell when the level starts.
     */
    public int parity;
    /**
     * When true, restarting a level costs one from bestScore.
     */
    public boolean countsDown;
    public boolean locked;
    /**
     * Makes code-7 cells alternate between two sprites.
     */
    public boolean bonusFlag;
    public boolean firstRun = true;
    public int bonusCounter;
    /**
     * Stage shown in the stage selector; during play it also counts ends of fall and goal actions
     * before the level restarts.
     */
    public int chosenLevel = 0;
    public int digitMultiplier = 1;
    /**
     * Length of a directional run computed by the arrow keys; the slide actions use it to time
     * their turn and steps.
     */
    public int lastMove;
    /**
     * Stored with the level in the progress record.
     */
    public int bestScore;
    /**
     * Values of the cell in front and the cell two ahead when a block is pushed.
     */
    public int frontTile;
    public int targetTile;
    /**
     * Dust or splash effect: [0] row, [1] column, [2] 100 or 200 to pick an effect set, [3] stage
     * 2 then 1; [2] returns to 0 after the last piece.
     */
    public int[] swipe = new int[5];
    /**
     * Up to 8 type-6 cells found by the scan: [0] top code, [1] row, [2] column, [3] place value
     * of the top code.
     */
    public int[][] teleports = new int[8][4];
    /**
     * Cleared while any actor is acting, so movement keys are ignored until the current action
     * finishes.
     */
    public boolean canMove = true;
    /**
     * True while a dialog page waits for input; routes the right and soft keys to paging.
     */
    public boolean busy;
    /**
     * Y of the first text line for the how-to-play pages.
     */
    public int textTop;
    /**
     * Line count of the last wrapped text.
     */
    public int entryCount;
    public int scrollOffset = 0;
    public int scrollX = 0;
    /**
     * Options-page exit handshake: the back key sets 2 and the next options draw saves and leaves.
     */
    public int hintFlag = 0;
    public int animFlag = 0;
    public int dialogStep = 0;
    public int confirmStep = 0;
    /**
     * Wrapped lines for the how-to-play heading and picture captions, one array per text chunk.
     */
    public byte[][][] menuEntries = new byte[8][][];
    public int helpPage = 0;
    public int finalScore;
    public int nearHeight;
    public int spawnX;
    public int spawnY;
    public int timeLimit;
    public int minutesLeft;
    /**
     * Per stage 31 to 39, the goal value recorded when that stage's goal was reached.
     */
    public int[] slots = new int[9];
    /**
     * Counts found by the last scan; switchTotal bounds every loop over switches.
     */
    public int teleportTotal;
    public int switchTotal;
    public int reachHeight;
    /**
     * Pixels each stack layer rises on screen.
     */
    public int levelHeight = 9;
    /**
     * Isometric projection: x = centerX - originShift + (row + col) * tileStepX and y = centerY +
     * 20 + (row - col) * tileStepY. Row 6, column 6 on the 128 area gives x = 64 - 130 + 120 = 54
     * and y = 84.
     */
    public int originShift = 130;
    public int tileStepX = 10;
    public int tileStepY = 5;
    /**
     * Set once the goal has been scored so it counts only once.
     */
    public boolean cellHit;
    /**
     * Makes code-0 cells show a blinking overlay; the fire key on such a cell then leads to state
     * 9.
     */
    public boolean flagB;
    public boolean goalLocked;
    /**
     * Height of the landing cell for a throw; drawActor uses it to raise the thrown actor's arc.
     */
    public int pieceValue;
    /**
     * Board extent in pixels computed by the scroll keys.
     */
    public int pendingX;
    public int pendingY;
    /**
     * Sound id played when the first-run choices finish.
     */
    public int menuTrack = 3;
    /**
     * Buffers for text being wrapped; clearResources and loadLanguageBlock drop them.
     */
    public byte[] chunkText;
    public byte[] combinedText;
    public int cursorY;
    public byte[] pageText;
    /**
     * Key codes chosen by setKeyMapping from the Vendor-Key property.
     */
    public int keyLeft = -20;
    public int keyRight = -21;
    public int keyStart = -22;
    public int keyUp = -1;
    public int keySoftLeft = -6;
    public int keyDown = -2;
    public int keyFire = -5;
    public byte[] versionBytes;
    public byte[] suffixBytes;
    /**
     * Sound request queued by playSound and started by flushSound on the next loop pass;
     * lastSoundId suppresses a repeated looping request.
     */
    public boolean soundPending = false;
    public boolean soundLoop = false;
    public int soundId = 99;
    public int lastSoundId = -1;

    /**
     * Builds the canvas state; the first paint sees gameState 28 with nextState 1 and loads the
     * logos.
     */
    public PuzzleCanvas(Puzzle puzzle) {
        this.puzzle = puzzle;
        this.setFullScreenMode(true);
        this.renderer = new TextRenderer();
        this.music = new GameState();
        this.helpVisible = false;
        this.initialized = false;
        this.cheatsEnabled = false;
        // Reads properties and stored options before any layout; it needs the parent's app
        // properties and the record store.
        this.readSettings();
        // The layout uses a fixed 128x128 area whatever the real canvas size; every screen
        // position derives from these sizes and the centres (64, 64).
        this.canvasWidth = 128;
        this.canvasHeight = 128;
        this.screenWidth = this.canvasWidth;
        this.screenHeight = this.canvasHeight;
        this.centerX = this.screenWidth / 2;
        this.centerY = this.screenHeight / 2;
        this.imageX = 0;
        this.imageY = 0;
        this.announceFlag = false;
        // off-screen buffer the size of the canvas
        this.image = Image.createImage(this.canvasWidth, this.canvasHeight);
        // Everything drawn through bufferGraphics lands in image, which drawBackdrop and the pause
        // menu copy to the screen.
        this.bufferGraphics = this.image.getGraphics();
        this.frameDelays = new int[] {
            50, 30, 10
        };
        this.renderer.configure(this.canvasWidth, this.canvasHeight, 2, -1000);
        try {
            // Any exception while loading the font image is ignored.
            this.renderer.setFont(Image.createImage("/imgs/languagefont_s.png"), 6);
        } catch (Exception e) {
        }
        this.animTick = 0;
        // Three kinds by four facings by ten frames, every entry (9, 23): each sprite frame is
        // drawn 9 pixels left and 23 pixels up from its cell point.
        this.spriteOffsets = new int[][][][] {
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
        this.itemRows = new int[][][] {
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
        // cellType starts all zero; the board scans fill it.
        this.cellType = new int[BOARD_SIZE][BOARD_SIZE];
        // The first paint runs enterState(1), which loads the logos and switches to state 0.
        this.gameState = 28;
        this.nextState = 1;
        this.keyCode = NO_KEY;
        this.keyState = 0;
        // Menu offsets start at -270 and are zeroed when a main-menu entry is chosen.
        for (int i = 0; i < 7; i++) {
            this.menuOffsets[i] = -270;
        }
        // Reading settings again runs loadOptions last, so saved sound, language and speed win
        // over the property values.
        this.readSettings();
    }

    /**
     * Reads app properties: cheats, sound, game speed, language, version and vendor key.
     */
    private void readSettings() {
        // Every property must be declared: getAppProperty returns null for a missing key and the
        // equals call would then throw. Any Chit-Support value other than OFF enables the back-key
        // shortcut during play.
        if (puzzle.getAppProperty("Chit-Support").equals("OFF")) {
            this.cheatsEnabled = false;
        } else {
            this.cheatsEnabled = true;
        }

        // Only ON turns sound on (0); OFF and any other value leave it off (1).
        if (puzzle.getAppProperty("Sound-Support").equals("OFF")) {
            this.soundSetting = 1;
        } else if (puzzle.getAppProperty("Sound-Support").equals("ON")) {
            this.soundSetting = 0;
        } else {
            this.soundSetting = 1;
        }

        // Values other than 0, 1 or 2 keep the current speed.
        if (puzzle.getAppProperty("Game_Speed").equals("0")) {
            this.gameSpeed = 0;
        } else if (puzzle.getAppProperty("Game_Speed").equals("1")) {
            this.gameSpeed = 1;
        } else if (puzzle.getAppProperty("Game_Speed").equals("2")) {
            this.gameSpeed = 2;
        }

        switch (puzzle.getAppProperty("Force-Language").charAt(0)) {
            case 'E': // English
                this.languageId = 0;
                break;

            case 'D': // German
                this.languageId = 2;
                break;

            case 'I': // Italian
                this.languageId = 4;
                break;

            case 'F': // French
                this.languageId = 1;
                break;

            case 'S': // Spanish
                this.languageId = 3;
                break;

            case 'O':
                this.languageId = 0;
                break;

            case 'P': // Portuguese
                this.languageId = 5;
                break;

            default:
                break;
        }
        // Appended into the first help page text by setupHelpPage.
        this.versionText = puzzle.getAppProperty("MIDlet-Version");
        // Picks one of the key code sets from this property.
        this.setKeyMapping(puzzle.getAppProperty("Vendor-Key"));
        // Stored options override the property values because they are read last.
        this.loadOptions();
    }

    /**
     * Debug band over the bottom 40 pixels showing total, free and used heap, then a garbage
     * collection request; paint calls it only when overlayVisible is set.
     */
    private void drawMemoryInfo() {
        graphics.setColor(240);
        graphics.fillRect(0, canvasHeight - 40, canvasWidth, 40);
        graphics.setColor(0xffffff);
        // Anchor 0x14 is TOP | LEFT.
        graphics.drawString(new StringBuffer("total :").append(Runtime.getRuntime().totalMemory()).toString(), 0, canvasHeight - 20, 0x14);
        graphics.drawString(new StringBuffer("free :").append(Runtime.getRuntime().freeMemory()).toString(), 0, canvasHeight - 30, 0x14);
        long l = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        graphics.drawString(new StringBuffer("use :").append(l).toString(), 0, canvasHeight - 40, 0x14);
        System.gc();
    }

    /**
     * Game loop: one pass per frame until gameThread is set to null, sleeping
     * frameDelays[gameSpeed] milliseconds between passes.
     */
    public final void run() {

        while (gameThread != null) {

            frameCount++;
            // Splash time only advances while the canvas is visible, so the logos do not run on
            // while hidden.
            if (splashVisible) {
                animTick++;
            }

            // Wrapping keeps phase from overflowing.
            phase++;
            if (phase > 100000) {
                phase = 0;
            }

            // With this divider the play clock changes once every seven frames.
            bannerX++;

            // every 7 frames adjust the blink counter while in state 5
            if (bannerX == 7) {
                if (gameState == 5 && idleFlag == 0) {
                    blink++;
                }

                // Once the clock reads 0 with no dialog open, this decrement cancels the increment
                // above, so blink holds and the clock stays at 0; with a dialog open only the
                // decrement applies.
                if (gameState == 5 && timeLeft == 0 && autoMode == 0) {
                    blink--;
                }
                bannerX = 0;
            }
            // Starts any queued sound here rather than inside paint.
            flushSound();

            // Only requests a repaint; paint runs later on the display thread.
            repaint(0, 0, canvasWidth, canvasHeight);

            try {
                // Interrupted sleeps are ignored so the loop keeps going.
                Thread.sleep(frameDelays[gameSpeed]);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Draws one frame for the current gameState; many states also advance their own logic here, so
     * each paint is one game tick.
     */
    public final void paint(Graphics displayGraphics) {
        // A key that keyPressed left pending is applied here on every frame until release, so in
        // play the number keys 4, 6 and 8 repeat while held, while the keys listed in keyPressed
        // act once.
        processKey();
        // The draw helpers all use the graphics field, so they may only run inside paint.
        graphics = displayGraphics;
        switch (gameState) {
            // After tick 70 splashVisible is cleared, which stops animTick, so this branch runs
            // every frame until animStep reaches 7; any key resets animStep through processKey and
            // restarts the wait.
            case 0:
                if (animTick < FIRST_LOGO_END) {
                    drawFirstLogo();
                } else if (animTick < SECOND_LOGO_END) {
                    drawSecondLogo();
                } else if (animTick < THIRD_LOGO_END) {
                    drawThirdLogo();
                } else if (animTick < 90) {
                    splashVisible = false;
                    animStep++;
                    if (animStep == 7) {
                        // The first run shows the language choice (59); later runs go to the sound
                        // choice (58), loading the menu texts unless endingFlag is 1.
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
                drawTitleScreen();
                break;
            case 2:
                drawScreen();
                break;
            // Play and the two shutters share the board logic: the active actor moves, the frame
            // is drawn, then dialogs, special cells and every actor's action advance.
            case 5:
            case 26:
            case 27:
                // 10 to the height of the active actor's cell: height 2 gives 100, so a tile value
                // divided by digitBase yields its top code.
                digitBase = 1;
                for (int k = 0; k < tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10; k++) {
                    digitBase = digitBase * 10;
                }
                // Walks, climbs and pushes of the active actor advance before renderFrame so the
                // frame shows their new position.
                if(actors[activeSprite][4]==1||actors[activeSprite][4]==5||actors[activeSprite][4]==4){
                    updateActor(activeSprite);
                }
                renderFrame();
                // Step for the current facing; any other value keeps the previous step.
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

                // A fresh level opens its intro dialog: levels 1 to 3 page through text, 54 goes
                // to the ending, and any other level just clears the flag unless the exit shutter
                // of levels 45 to 47 is using it for its message.
                if(autoMode == 0 && idleFlag != 0){
                    switch(level){
                        case 1:
                            setupPage(0);
                            stepLevel1Intro();
                            break;
                        case 2:
                            setupPage(1);
                            stepLevel2Intro();
                            break;
                        case 3:
                            setupPage(2);
                            stepLevel3Intro();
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
                // Recomputed because the active actor may have moved this frame.
                digitBase = 1;
                for (int k = 0; k < tiles[actors[activeSprite][0]][actors[activeSprite][1]] % 10; k++) {
                    digitBase = digitBase * 10;
                }
                // Switch and directional cells only act on an idle active actor.
                if(actors[activeSprite][4] == 0){
                    startSwitch();
                    applyDirectional();
                }
                // Every idle actor may start a type-6 jump or an exit; acting actors advance one
                // tick unless the active actor is climbing (action 4).
                for(int i = 0; i<pieceCount; i++){
                    startTeleport(i);
                    startExit(i);
                    if(actors[i][4] != 0 && actors[activeSprite][4] != 4){
                        updateActor(i);
                    }
                    // A whole tile value of 0 is a hole: the actor starts falling (action 16) for
                    // 12 ticks, the fall effect records its cell, height and kind, and the fall
                    // message page is loaded. Actors already falling or in action 3 are left
                    // alone.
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
                // 1 ends this frame's logic and 2 moves to state 9.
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
                // Opening shutter: a black frame, then bars closing in from all four edges shrink
                // one step per frame, then play starts.
                if(gameState == 26){
                    graphics.setColor(0,0,0);
                    switch(menuState){
                        case 0:
                            if(autoMode == 0){
                                // Entering a level records it as progress when it is not below the
                                // saved level.
                                saveStageIfReached();
                            }
                            graphics.fillRect(0,0,screenWidth,screenHeight);
                            // Tick 6 drives the bars: their thickness is (centerY - 13) * tick /
                            // 5, so 61 pixels at tick 6 and 0 at tick 0, after which play begins.
                            actors[activeSprite][13] = 6;
                            actors[activeSprite][12] = 6;
                            menuState = 1;
                            timeLeft = 0;
                            blink = 0;
                            break;
                        case 1:
                            // The message box blinks on even phases.
                            if(phase%2 == 0){
                                drawBorder(centerX,centerY, gameLabels[5].length*6+14, 25);
                                renderer.drawText(graphics, gameLabels[5], centerX, centerY, 3);
                            }

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(0, screenHeight - (centerY - 13)*actors[activeSprite][12]/5, screenWidth, (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(0, (centerY - 13)*actors[activeSprite][12]/5, (centerX - 13)*actors[activeSprite][12]/5, screenHeight - (centerY - 13)*actors[activeSprite][12]/5);
                            graphics.fillRect(screenWidth - (centerX - 13)*actors[activeSprite][12]/5, (centerY - 13)*actors[activeSprite][12]/5, (centerX - 13)*actors[activeSprite][12]/5, screenHeight - (centerY - 13)*actors[activeSprite][12]/5);
                            if(actors[activeSprite][12] != 0){
                                actors[activeSprite][12]--;
                            }
                            if(actors[activeSprite][12] == 0){
                                menuState=2;
                            }
                            break;
                        // Shutter done: play starts with a fresh tick counter. Outside auto mode
                        // idleFlag 1 opens the intro dialog, goal value 2 sets blocked, and levels
                        // 4 to 53 start the level music.
                        case 2:
                            gameState=5;
                            menuState=0;
                            frameCounter=0;
                            actors[activeSprite][13] = 2;
                            actors[activeSprite][12] = 0;
                            if(autoMode == 0){
                                idleFlag = 1;
                                if(goal[3] == 2){
                                    blocked = true;
                                }
                            }
                            if(level>3 && level < 54) {
                                announceFlag = true;
                                playSound(backLevel, true);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Exit shutter: the message blinks, bars grow in from the edges after five ticks,
                // and when the tick reaches 12 the next level is built.
                if(gameState == 27){
                    announceFlag = false;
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
                            // The bars use tick - 5, so at tick 12 they are 51 * 7 / 5 = 71 pixels
                            // thick and overlap.
                            actors[activeSprite][12]++;
                            if(phase%2 == 0){
                                drawBorder(centerX, centerY, gameLabels[4].length*6+14, 25);
                                renderer.drawText(graphics, gameLabels[4], centerX, centerY, 3);
                            }
                            if(actors[activeSprite][12] >= 5){
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(0, screenHeight - (centerY - 13)*(actors[activeSprite][12] - 5)/5,
                                        screenWidth, (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(0, (centerY - 13)*(actors[activeSprite][12] - 5)/5,
                                        (centerX - 13)*(actors[activeSprite][12] - 5)/5,
                                        screenHeight - (centerY - 13)*(actors[activeSprite][12] - 5)/5);
                                graphics.fillRect(screenWidth - (centerX - 13)*(actors[activeSprite][12] - 5)/5,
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
                                    stepLevel45Message();
                                    break;
                                }
                                if(level==46) {
                                    stepLevel46Message();
                                    break;
                                }
                                if(level==47) {
                                    stepLevel47Message();
                                }
                            }
                            break;
                        // Advance to the next level; levels 13, 24, 34 and 43 reload the tile set,
                        // and level 54 switches to the ending text instead of building a board.
                        case 2:
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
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
                                loadLanguageBlock(0);
                                setupEndingText(4);
                                loadTileSet();
                                // Level is set back to 53 after the ending text is set up.
                                level = 53;
                                loadLoadingBar();
                                break;
                            }
                            // Extents restart from their seed values so the next scan measures the
                            // new board.
                            menuState=0;
                            boardHeight=0;
                            minDiagonal =30;
                            farDiagonal =0;
                            nearDiagonal = 30;
                            nearRow =0;
                            resetCounters();
                            initLevel(level);
                            actors[activeSprite][13] = 2;
                            actors[activeSprite][12] = 0;
                            // Clearing and then setting pendingSave sends every level change made
                            // here into the opening shutter.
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
            // Board rebuild: initialized is cleared so drawBackdrop re-renders the off-screen base
            // layer, mapGrid rescans the codes and switches back to state 5, and renderFrame draws
            // the result. Code that changes tiles requests this state.
            case 6:
                if(initialized){
                    initialized = false;
                }
                mapGrid();
                renderFrame();
                if (!pendingSave){
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    pendingSave = true;
                    gameState = STATE_TRANSITION_IN;
                }
                break;
            // Ending text on a pale panel; any key returns to the main menu.
            case 7:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777129);
                graphics.fillRect(centerX - 82, centerY - 45, 164, 93);
                renderer.drawText(graphics, promptLabels[1], 0, screenHeight, 36);
                drawList(textLines, frameCounter, linesPerPage, pageCount, 0, 0);
                break;
            // Pause menu: four rows 20 pixels apart inside a frame built from the six gmenu
            // pieces, the top and bottom edges repeated 23 times at 4-pixel steps; the highlight
            // bar follows menuCursor[1].
            case 15:
                stopSound();
                drawTiledBackground();
                graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, promptLabels[1], 0, screenHeight, 36);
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
                graphics.fillRect(centerX - 48, centerY - 36 + (menuCursor[1] * 20), 96, 12);
                for (int i = 0; i<4; i++) {
                    renderer.drawText(graphics, buttonLabels[i], centerX, centerY - 35 + (i*20), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            // Asset hand-off; enterState sets the next real state.
            case 28:
                enterState(nextState);
                break;
            case 30:
                drawMenuSelection();
                break;
            // Quit dialog opened from the pause menu; after the back key sets exitFlag 1 it waits
            // one frame, then either hands off to the pause menu when a game is in progress or
            // resets subState.
            case 31:
                if (exitFlag == 0) {
                    graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16777129);
                    graphics.fillRect(centerX - 57, centerY - 35, 114, 70);
                    drawList(textLines, frameCounter, linesPerPage, pageCount, 0, 0);
                    renderer.drawText(graphics, promptLabels[3], 0, screenHeight, 36);
                    renderer.drawText(graphics, promptLabels[4], screenWidth, screenHeight, 40);
                }
                if (exitFlag == 1) {
                    exitFlag++;
                } else if (exitFlag == 2){
                    if (confirmed) {
                        gameState = 28;
                        if (autoMode == 0) {
                            loadLanguageBlock(1);
                            setupPage(4);
                            nextState = 13;
                        }
                    } else{
                        subState = 0;
                    }
                    menuCursor[1] = 3;
                    exitFlag = 0;
                }
                break;
            // First-run sound choice, laid out like the language choice below.
            case 58:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 51 + 36, 3);
                renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36, 3);
                renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36, 3);
                graphics.setColor(255, 255, 170);
                graphics.fillRect(centerX - 12, centerY - 36 + 36, 22, 12);
                // The label index equals soundSetting.
                renderer.drawText(graphics, buttonLabels[soundSetting], centerX, centerY - 30 + 36, 3);
                renderer.drawText(graphics, promptLabels[1], 0, screenHeight, 36);
                break;
            case 59:
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 51 + 36, 3);
                renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36, 3);
                renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36, 3);
                graphics.setColor(255, 255, 170);
                graphics.fillRect(centerX - 12, centerY - 36 + 36, 22, 12);
                // Language names start at label 2, so language id n shows label n + 2.
                renderer.drawText(graphics, buttonLabels[languageId+3-1], centerX, centerY - 30 + 36, 3);
                renderer.drawText(graphics, promptLabels[1], 0, screenHeight, 36);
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
        // The heap overlay is drawn over any screen.
        if (overlayVisible) {
            drawMemoryInfo();
        }
    }

    /**
     * Performs the hand-off for state 28: frees and loads what the target screen needs, then sets
     * gameState. An exception before that assignment leaves gameState at 28, so the same step is
     * retried on the next paint.
     */
    private void enterState(int targetState) {
        try {
            switch (targetState) {
                // Title to main menu: drop the title image, load the bar and name-bar pieces, then
                // the first text block and the button labels.
                case 0:
                    releaseTitleImage();
                    System.gc();
                    loadLoadingBar();
                    gameState = 2;
                    loadLanguageBlock(0);
                    loadButtons(6);
                    return;
                // The logo pack holds the second, third and first logo in that order.
                case 1:
                    loadImagePack("logo");
                    secondLogoImage = renderer.getImage(0);
                    thirdLogoImage = renderer.getImage(1);
                    firstLogoImage = renderer.getImage(2);
                    renderer.clear();
                    gameState = 0;
                    animTick = 0;
                    return;
                // After the logos: free them and show the title.
                case 2:
                    thirdLogoImage = null;
                    secondLogoImage = null;
                    firstLogoImage = null;
                    loadTitleImages();
                    gameState = 1;
                    frameCount = 0;
                    return;
                case 4:
                    clearLabels();
                    loadPhaseAssets();
                    frameCounter = 0;
                    gameState = 6;
                    return;
                // Loading a level in steps: each paint loads one asset group and draws the bar,
                // and break keeps gameState at 28 so the next paint continues. introFrame runs 0
                // to 11 over twelve paints, then the board rebuild state 6 takes over.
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
                // Loads everything at once and jumps to level 15.
                case 6:
                    releaseImages();
                    loadPhaseAssets();
                    loadTileSet();
                    level = 15;
                    gameState = 6;
                    return;
                // Back to the main menu from a game: game and pause images are freed before the
                // menu pieces load.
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
                // Reloads game assets and returns to the pause menu.
                case 10:
                    releaseImages();
                    loadPhaseAssets();
                    renderFrame();
                    gameState = 15;
                    loadMenuImages();
                    return;
                case 11:
                    releaseImages();
                    loadPhaseAssets();
                    renderFrame();
                    gameState = 15;
                    loadMenuImages();
                    return;
                // Entering how-to-play from the main menu (subState 4, no game in progress) loads
                // the ten tile pictures its pages show; the back key frees them again.
                case 12:
                    if (subState != 5 && subState == 4 && !confirmed) {
                        loadTileImages();
                    }
                    actors[activeSprite][12] = 0;
                    gameState = 2;
                    return;
                // Returns to the pause menu with a freshly tiled background.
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

    /**
     * Title image plus the five window pieces drawWindow uses for dialogs.
     */
    private void loadTitleImages() {
        try {
            titleImage = Image.createImage("/imgs/title.png");

            loadImagePack("tx");
            cornerTopLeft     = renderer.getImage(0);
            cornerTopRight   = renderer.getImage(1);
            cornerBottomLeft  = renderer.getImage(2);
            cornerBottomRight = renderer.getImage(3);
            edgeBottom        = renderer.getImage(4);

            // The pack is cleared once the needed images are held in fields.
            renderer.clear();
        } catch (Exception err) {
            return;
        }
    }

    private void releaseTitleImage() {
        titleImage = null;
    }

    /**
     * Frees exactly the ten entries loadTileImages fills.
     */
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

    /**
     * Loads the ten tile sprites the how-to-play pictures use; most take pack image index + 1, as
     * in loadPhaseAssets, while entries 4 and 5 keep their index and entry 42 takes image 54.
     */
    private void loadTileImages() {
        loadImagePack("tile");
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

    /**
     * Loading-screen bar and frame, then the three name-bar pieces: the plain bar, the highlighted
     * bar and the arrow image split into halves by drawScreen.
     */
    private void loadLoadingBar() {
        try {
            loadImagePack("loadingBar");
            loadingBarImage = renderer.getImage(0);
            loadingBarFrame = renderer.getImage(1);
            renderer.clear();

            loadImagePack("menu_namebar");
            for (int i = 0; i < 3; i++) {
                nameBarImages[i] = renderer.getImage(i);
            }
            renderer.clear();
            imagesFreed = false;
        } catch (Exception err) {
            return;
        }
    }

    /**
     * Loads the asset group for the current introFrame and draws the loading bar; frame 0 instead
     * loads the base tile set and sets the legend flag for the level.
     */
    private void loadPhaseAssets() {
        int[][][] barImageIds = {
                {{9, 32}, {8, 32}},
                {{10, 33}, {13, 34}},
                {{9, 33}, {9, 32}}
        };

        try {
            switch (introFrame) {
                case 1:
                    loadImagePack("uiName");
                    for (int i = 0; i < 3; i++) {
                        faceImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                // Tile sprites 9 to 52 come from pack images 10 to 53.
                case 2:
                    loadImagePack("tile");
                    for (int i = 0; i < 44; i++) {
                        tileImages[i + 9] = renderer.getImage(i + 10);
                    }
                    renderer.clear();
                    break;
                case 3:
                    loadImagePack("point");
                    for (int i = 0; i < 3; i++) {
                        markerImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 4:
                    loadImagePack("ui_ex");
                    for (int i = 0; i < 3; i++) {
                        legendIcons[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 5:
                    loadImagePack("char");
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
                    loadImagePack("ui");
                    for (int i = 0; i < 2; i++) {
                        edgeArrows[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 9:
                    loadImagePack("eff");
                    for (int i = 0; i < 32; i++) {
                        glyphImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                case 10:
                    loadImagePack("munji_water");
                    for (int i = 0; i < 12; i++) {
                        effectImages[i] = renderer.getImage(i);
                    }
                    renderer.clear();
                    break;
                default:
                    break;
            }
            // Drawn after every step so the bar grows with introFrame.
            drawLoadingBar();
        } catch (Exception err) {
        }

        try {
            // Every level range loads the same tile set.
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

    /**
     * Six pause-menu frame pieces: corners at 0, 2, 3 and 5, edges at 1 and 4.
     */
    private void loadMenuImages() {
        try {
            loadImagePack("gmenu");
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

    /**
     * Base tile sprites 0 to 8 and 53 to 61, from pack images 0 to 8 and 54 to 62.
     */
    private void loadTileSet() {
        try {
            loadImagePack("tile");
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

    /**
     * Frees the game sprites before the menu or ending loads; the bar images are handled by
     * callers.
     */
    private void releaseAllImages() {
        for (int i = 9; i < 61; i++) {
            tileImages[i] = null;
        }

        markerImages[0] = null;
        markerImages[1] = null;
        markerImages[2] = null;

        for (int i = 0; i < 3; i++) {
            faceImages[i] = null;
        }

        for (int i = 0; i < 3; i++) {
            legendIcons[i] = null;
        }

        for (int i = 0; i < 3; i++) {
            charImages[i] = null;
        }
        charPortrait = null;

        for (int i = 0; i < 2; i++) {
            edgeArrows[i] = null;
        }

        for (int i = 0; i < 32; i++) {
            glyphImages[i] = null;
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

    /**
     * Levels 1 and 2 hide the legend; the intro dialog's closing step shows it again.
     */
    private void resetBlockFlag() {
        try {
            if (level >= 3) { return; }
            canHighlight = false;
        } catch (Exception err) {
        }
    }

    // Drops the image references so they can be garbage-collected
    private void releaseImages() {
        nameBarImages[0] = null;
        nameBarImages[1] = null;
        nameBarImages[2] = null;
        // drawScreen's options page reads this flag.
        imagesFreed = true;
        System.gc();
    }

    private void clearLabels() {
        labels = null;
    }

    // Starts a level (level 1 unless delay is 100) and resets the counters
    private void startLevel() {
        // Start from level 1 unless the stage selector set delay to 100 to keep the chosen level.
        if (delay != 100) level = 1;
        initLevel(level);
        resetCounters();
        blink = 0;
        timeLeft = 0;
        // Marks a game as in progress so menus opened later return to the pause menu.
        confirmed = true;
        if (autoMode == 0) setupDigits();
    }

    // Unpacks the goal start position from its hex-digit code
    private void setupDigits() {
        // Each field is one hex digit, and d / 10 * 10 + d % 10 equals d for 0 to 15. cursorStart
        // 0x3A1 gives goal row 3, column 10 and value 1; a zero cursorStart leaves the goal as
        // initLevel cleared it.
        if (cursorStart != 0) {
            goal[0] = 1;
            goal[1] = cursorStart / 256 % 16 / 10 * 10 + cursorStart / 256 % 16 % 10;
            goal[2] = cursorStart / 16 % 16 / 10 * 10 + cursorStart / 16 % 16 % 10;
            goal[3] = cursorStart % 16 / 10 * 10 + cursorStart % 16 % 10;
        }
    }

    // Loads the map of the given level and resets the pieces and per-level state
    private void initLevel(int levelNumber) {
        // loadMap receives the 1-based level and reads the map through the renderer.
        loadMap(levelNumber);
        // The actors table has room for six pieces, so a map may list at most six.
        pieceCount = pieceKey.length;

        // Set every cell in the grid to EMPTY first
        for (int rowIdx = 0; rowIdx < BOARD_SIZE; rowIdx++) {
            for (int colIdx = 0; colIdx < BOARD_SIZE; colIdx++) {
                cellState[rowIdx][colIdx] = EMPTY;
            }
        }

        // Unpack each piece's row, column and room, and clear its state
        for (int pieceIdx = 0; pieceIdx < pieceCount; pieceIdx++) {
            int descriptor = pieceKey[pieceIdx];
            // Same hex-digit unpacking as setupDigits: descriptor 0x5A2 puts the piece at row 5,
            // column 10 with kind 2.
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
            counters[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            playerState[i] = 0;
        }
        for (int i = 0; i < switchTotal; i++) {
            spriteUsed[i] = 0;
        }
        // Per-piece screen point arrays sized for this level.
        actorX = new int[pieceCount];
        actorY = new int[pieceCount];
        teleportCount     = 0;
        switchCount = switchTotal = 0;

        // Per-level view offsets
        offsetX = 0;
        offsetY = 0;
        // Level 6 starts shifted 40 pixels right, level 4 20 pixels left and level 12 20 pixels
        // down; other levels start unshifted.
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
        // Flags of the previous level are cleared.
        bonusFlag        = false;
        countsDown       = false;
        if (autoMode == 0) {
            for (int i = 0; i < 4; i++) {
                goal[i] = 0;
            }
        }
        locked         = false;

        firstRun          = true;
        bonusCounter              = 0;

        // Goal unpacked after the reset above, outside auto mode.
        if (autoMode == 0) setupDigits();

        // Recorded from tiles as loaded, before any scan rewrites codes.
        parity = tiles[goal[1]][goal[2]] % 10;
    }

    /**
     * Resets the clock on a new level outside auto mode; in auto mode only on levels 3 and up
     * whose number ends in 0.
     */
    private void resetCounters() {
        if (autoMode == 0) {
            blink = 0;
            timeLeft = 0;
        } else {
            if (level >= 3 && displayedLevel % 10 == 0) {
                blink = 0;
                timeLeft = 0;
            }
        }
    }

    // Chooses the sprite for a cell from its code and, for plain cells,
    // from which neighbours are lower than the given height
    private void chooseSprite(int row, int col, int limit) {
        // Maps the code in tileType to a sprite index. Plain floor codes 2 and 3 pick an edge
        // variant from which neighbours are lower than limit: only the right one lower gives 12,
        // only the upper one 11, none gives 9, and left plus upper gives 15 or a three-sided
        // variant.
        switch (tileType) {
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
                // If several switches share the cell the last match wins; with no match switch 0's
                // type is used.
                for (int k = 0; k < switchTotal; k++)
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
            // Codes 666 to 699 are grouped by their tens digit; renderFrame adds phase % 2 to
            // these indices, so the next sprite is each group's second frame.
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
            // Codes 960 to 963 and 970 to 973 each have their own sprite.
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
    private void startTeleport(int index) {
        if (cellType[actors[index][0]][actors[index][1]] / 100 == 6 && actors[index][4] == 0) {
            actors[index][4]  = 19;
            actors[index][12] = 0;
            // Six ticks: updateActor tries the jump at tick 3.
            actors[index][13] = 6;
        }
    }

    // Starts action 15 once when the active piece stands on a cell of type 8xx
    private void startSwitch() {
        // The guard on action 15 keeps the switch from restarting every frame while the actor
        // stands there.
        if (cellType[actors[activeSprite][0]][actors[activeSprite][1]] / 100 == 8 && actors[activeSprite][4] != 15) {
            actors[activeSprite][4] = 15;
            actors[activeSprite][12] = 0;
        }
    }

    // On a directional cell (code 76-79) the active piece starts moving in the cell's direction
    private void applyDirectional() {
        // Tens digit 7 marks a directional cell (76 to 79); an idle active actor standing on one
        // starts walking.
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
                        && actors[k][1] == actors[activeSprite][1]+dCol) actors[activeSprite][4] = 0;
        }
    }

    // Starts action 7 for an idle piece standing on a cell of type 5
    private void startExit(int index) {
        // The exit shows label 6 above the cell and ends after seven ticks, when updateActor
        // removes the piece.
        if (cellType[actors[index][0]][actors[index][1]] == 5 && actors[index][4] == 0) {
            actors[index][4]  = 7;
            spritesList[0] = 6; spritesList[1] = 0;
            spritesList[2] = actors[index][0]; spritesList[3] = actors[index][1];
            actors[index][13] = 7;
        }
    }

    // Removes a piece from the board, shifting the later pieces down;
    // sets game state 27 when no pieces are left
    private void removeActor(int index) {
        // The removed piece's cell is freed first.
        cellState[actors[index][0]][actors[index][1]] = EMPTY;
        if (index < pieceCount) {
            // Each later piece moves up one slot and its cell is re-registered under its new
            // index: removing piece 1 of 3 copies piece 2 into slot 1 and writes 1 on its cell.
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
        // All remaining pieces go idle and control returns to piece 0.
        for (int j = 0; j < pieceCount; j++) {
            actors[j][4] = 0;
        }
        if (pieceCount==0) gameState = 27;
    }

    /**
     * Advances actor index by one tick: it lifts the actor out of cellState, applies this tick's
     * effect of its action, writes it back and increments the tick. Once the tick reaches the end
     * value in [13] it finishes the action by checking the landing cell for a goal, a hole or code
     * 3, and returns the actor to idle or removes it after an exit.
     */
    private void updateActor(int index) {
        // Undo the packing: when the tens part names this actor as the second occupant only its
        // share is removed, so 20 for actor 1 leaves 0; otherwise the cell is cleared.
        if (cellState[actors[index][0]][actors[index][1]] / 10 == index + 1) {
            cellState[actors[index][0]][actors[index][1]] -= (index + 1) * 10;
        } else {
            cellState[actors[index][0]][actors[index][1]] = EMPTY;
        }

        // Height is floored at 1 for drawing.
        if (actors[index][3] == 0) {
            actors[index][3] = 1;
        }

        // Any action blocks new moves until it ends.
        if (actors[index][4] != 0) {
            canMove = false;
        }

        // Walk (1) and climb (4) only move at tick 0 or 1, at the bottom of this chain; every
        // other action is handled here.
        if (actors[index][4] != 1 && actors[index][4] != 4) {
            if (actors[index][4] == 5) {
                // The block push (action 5) happens on tick 1: the top layer of the cell in front
                // moves onto the cell two ahead in the active actor's facing.
                if (actors[index][12] == 1) {
                    // digitMultiplier becomes 10 to the height of the cell two ahead.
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

                    frontTile = tiles[actors[index][0] + dRow][actors[index][1] + dCol];
                    targetTile = tiles[actors[index][0] + rowStep][actors[index][1] + colStep];
                    // Three outcomes by the cell two ahead: a zero tens digit only cuts the front
                    // cell down; top code 2 also rebuilds that cell, redraws the board and plays
                    // effect 200 there; otherwise the block is stacked onto it. The front cell is
                    // cut to the actor's height h by keeping its low digits and lowering its
                    // count.
                    if (tiles[actors[index][0] + rowStep][actors[index][1] + colStep] % 100 / 10 == 0) {
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = frontTile % (digitBase * 10) - (frontTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                    } else if (tiles[actors[index][0] + rowStep][actors[index][1] + colStep] / digitMultiplier == 2) {
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = frontTile % (digitBase * 10) - (frontTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                        tiles[actors[index][0] + rowStep][actors[index][1] + colStep] = frontTile / (digitBase * 10) * digitMultiplier + targetTile % digitMultiplier + (frontTile % 10 - targetTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10 + (targetTile % 10 - 1));
                        gameState = 6;
                        swipe[0] = actors[index][0] + rowStep;
                        swipe[1] = actors[index][1] + colStep;
                        swipe[2] = 200;
                        swipe[3] = 2;
                    } else {
                        // With h 1 (digitBase 10), front 412 and target 11: front becomes 412 %
                        // 100 - (2 - 1) = 11 and target 412 / 100 * 100 + 11 + 1 = 412, so the
                        // code-4 layer moved two cells on.
                        tiles[actors[index][0] + dRow][actors[index][1] + dCol] = frontTile % (digitBase * 10) - (frontTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                        tiles[actors[index][0] + rowStep][actors[index][1] + colStep] = frontTile / (digitBase * 10) * (digitMultiplier * 10) + targetTile + (frontTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10);
                    }

                    // An actor standing in front is carried to the cell two ahead with the block.
                    if (cellState[actors[index][0] + dRow][actors[index][1] + dCol] != EMPTY) {
                        int other = cellState[actors[index][0] + dRow][actors[index][1] + dCol];
                        cellState[actors[index][0] + rowStep][actors[index][1] + colStep] = other;
                        actors[other][0] += dRow;
                        actors[other][1] += dCol;
                        cellState[actors[index][0] + dRow][actors[index][1] + dCol] = EMPTY;
                    }

                    // Then the pusher steps into the front cell.
                    actors[index][0] += dRow;
                    actors[index][1] += dCol;
                    // If the block landed on a switch cell, the switch records how many layers
                    // were added, so its raise and lower arithmetic skips them.
                    if (cellType[actors[index][0] + dRow][actors[index][1] + dCol] == 9) {
                        for (int sw = 0; sw < switchTotal; ++sw) {
                            if (actors[index][0] + dRow == switches[sw][2] && actors[index][1] + dCol == switches[sw][3]) {
                                spriteUsed[sw] = frontTile % 10 - tiles[actors[index][0]][actors[index][1]] % 10;
                            }
                        }
                    }

                    // A switch under the pusher's new cell has no extra layers.
                    for (int sw = 0; sw < switchTotal; ++sw) {
                        if (actors[index][0] == switches[sw][2] && actors[index][1] == switches[sw][3]) {
                            spriteUsed[sw] = 0;
                        }
                    }
                }
            } else if (actors[index][4] == 3) {
                // Action 3 moves one cell per tick along the facing, clamped to the grid edges 0
                // to 13.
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
                // Action 6 steps back against the facing at tick 1.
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
                // Action 8 steps forward at tick 2.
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
                    // Action 18 swaps the actor's tile with the neighbour in its facing whose
                    // value / digitBase is 2, carrying the actor along; with no such neighbour the
                    // action ends on the next tick.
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
                                    --actors[index][0];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                                break;
                            case 2:
                                if (tiles[actors[index][0]][actors[index][1] + 1] / digitBase == 2) {
                                    int swap = tiles[actors[index][0]][actors[index][1] + 1];
                                    tiles[actors[index][0]][actors[index][1] + 1] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    ++actors[index][1];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                                break;
                            case 3:
                                if (tiles[actors[index][0] + 1][actors[index][1]] / digitBase == 2) {
                                    int swap = tiles[actors[index][0] + 1][actors[index][1]];
                                    tiles[actors[index][0] + 1][actors[index][1]] = tiles[actors[index][0]][actors[index][1]];
                                    tiles[actors[index][0]][actors[index][1]] = swap;
                                    ++actors[index][0];
                                } else {
                                    actors[index][13] = actors[index][12] + 1;
                                }
                        }
                    } else if (actors[index][4] == 19) {
                        // Action 19 jumps at tick 3 to another listed cell with the same code /
                        // 10, leaving on the side named by that cell's ones digit: 6 row + 1, 7
                        // column + 1, 8 row - 1, 9 column - 1, facing away from it.
                        boolean teleported = false;
                        if (actors[index][12] == 3) {
                            for (int p = 0; p < teleportCount; ++p) {
                                if (cellType[actors[index][0]][actors[index][1]] / 10 == teleports[p][0] / 10 && (actors[index][0] != teleports[p][1] || actors[index][1] != teleports[p][2])) {
                                    switch (teleports[p][0] % 10) {
                                        case 6:
                                            // If the exit cell is occupied the actor is nudged
                                            // back against the active actor's facing instead.
                                            if (cellState[teleports[p][1] + 1][teleports[p][2]] == EMPTY) {
                                                actors[index][0] = teleports[p][1] + 1;
                                                actors[index][1] = teleports[p][2];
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
                                            if (cellState[teleports[p][1]][teleports[p][2] + 1] == EMPTY) {
                                                actors[index][0] = teleports[p][1];
                                                actors[index][1] = teleports[p][2] + 1;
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
                                            if (cellState[teleports[p][1] - 1][teleports[p][2]] == EMPTY) {
                                                actors[index][0] = teleports[p][1] - 1;
                                                actors[index][1] = teleports[p][2];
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
                                            if (cellState[teleports[p][1]][teleports[p][2] - 1] == EMPTY) {
                                                actors[index][0] = teleports[p][1];
                                                actors[index][1] = teleports[p][2] - 1;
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

                                    // A successful jump shows label 5 at the exit and stops the
                                    // search.
                                    if (teleported) {
                                        spritesList[0] = 5;
                                        spritesList[1] = 0;
                                        spritesList[2] = actors[index][0];
                                        spritesList[3] = actors[index][1];
                                        break;
                                    }

                                    // Without a jump the tick skips ahead to 5.
                                    actors[index][12] = 5;
                                    break;
                                }
                            }
                        }
                    } else if (actors[index][4] == 15) {
                        // Action 15 acts on every switch whose group equals the last digit of the
                        // code ahead: it raises or lowers that switch's cell by one layer per tick
                        // for switches[sw][4] ticks, then flips the direction for next time.
                        for (int sw = 0; sw < switchTotal; ++sw) {
                            if (cellType[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % 10 == switches[sw][0]) {
                                actors[activeSprite][13] = switches[sw][4];
                                int value = tiles[switches[sw][2]][switches[sw][3]];
                                int power = 1;

                                // power is 10 to (height - spriteUsed), the place of the digit to
                                // insert or remove.
                                for (int d = 0; d < tiles[switches[sw][2]][switches[sw][3]] % 10 - spriteUsed[sw]; ++d) {
                                    power *= 10;
                                }

                                if (switches[sw][1] == 1) {
                                    // Inserts a code-8 layer below power and adds one to the
                                    // height: value 21 with power 10 becomes 2 * 100 + 80 + 1 + 1
                                    // = 282, the old code 2 now on top.
                                    tiles[switches[sw][2]][switches[sw][3]] = value / power * (power * 10) + 8 * power + value % power + 1;
                                    if (actors[activeSprite][12] == actors[activeSprite][13] - 1) {
                                        switches[sw][1] = 0;
                                    }

                                    if (actors[activeSprite][12] == 1) {
                                        gameState = 6;
                                    }
                                } else {
                                    // Removes the layer digit just below power and lowers the
                                    // height: 282 with power 100 becomes 2 * 10 + 2 - 1 = 21.
                                    tiles[switches[sw][2]][switches[sw][3]] = value / power * (power / 10) + value % (power / 10) - 1;
                                    if (actors[activeSprite][12] == actors[activeSprite][13] - 1) {
                                        switches[sw][1] = 1;
                                        gameState = 6;
                                    }
                                }
                            }
                        }

                        // On tick 1 the digit at place digitBase * 100 of the cell ahead flips: 7
                        // becomes 6 and anything else becomes 7, all other digits kept.
                        if (actors[activeSprite][12] != 0 && actors[activeSprite][12] == 1) {
                            if (tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 100) % 10 == 7) {
                                tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] = tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 1000) * (digitBase * 1000) + 600 * digitBase + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 10) % 10 * (digitBase * 10) + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % (digitBase * 10);
                            } else {
                                tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] = tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 1000) * (digitBase * 1000) + 700 * digitBase + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] / (digitBase * 10) % 10 * (digitBase * 10) + tiles[actors[activeSprite][0] + dRow][actors[activeSprite][1] + dCol] % (digitBase * 10);
                            }
                        }
                    }
                } else if (actors[index][12] % 2 == 1 && actors[index][12] + 1 != actors[index][13]) {
                    // Actions 12 and 13 step along the facing on odd ticks, except the tick just
                    // before the end.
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
                // Actions 10 and 11 step by the current facing step on odd ticks when a run length
                // is set.
                actors[index][0] += dRow;
                actors[index][1] += dCol;
            }
        } else if (actors[index][12] == 0) {
            // Walk and climb move at tick 0 for facings 0 and 3 and at tick 1 for facings 1 and 2.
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

        // Register again, packing as the second occupant when the cell is taken: actor 1 onto a
        // cell holding 0 makes 20.
        if (cellState[actors[index][0]][actors[index][1]] != EMPTY) {
            cellState[actors[index][0]][actors[index][1]] = cellState[actors[index][0]][actors[index][1]] + 10 * (index + 1);
        } else {
            cellState[actors[index][0]][actors[index][1]] = index;
        }

        // Most calls end here until the tick reaches the end value.
        ++actors[index][12];
        if (actors[index][12] < actors[index][13]) {
            return;
        }

        // Climb and throw landings play dust effect 100 on the landing cell.
        if (actors[index][4] == 4) {
            this.swipe[0] = actors[index][0];
            this.swipe[1] = actors[index][1];
            this.swipe[2] = 100;
            this.swipe[3] = 2;
        } else if (actors[index][4] == 3) {
            this.swipe[0] = actors[index][0];
            this.swipe[1] = actors[index][1];
            this.swipe[2] = 100;
            this.swipe[3] = 2;
        } else if ((actors[index][4] == 16 || actors[index][4] == 17) && gameState == 5) {
            // When a fall or goal action ends in play, a message box is drawn and chosenLevel
            // counts the ends; after 10 the level restarts, taking one from bestScore when
            // countsDown is set.
            drawBorder(this.centerX, this.centerY, 140, 40);
            drawList(this.textLines, this.frameCounter, this.linesPerPage, this.pageCount, 0, 0);
            ++chosenLevel;
            if (chosenLevel > 10) {
                if (this.countsDown) {
                    --this.bestScore;
                }

                initLevel(this.level);
                setupDigits();
                gameState = 6;
                this.effect[4] = 0;
                chosenLevel = 0;
            }
        }

        // Place value of the digit selected by the tile's lowest digit
        int power = 1;

        for (int d = 0; d < tiles[actors[index][0]][actors[index][1]] % 10; ++d) {
            power *= 10;
        }

        // Landing on top code 2 starts action 17 for 12 ticks with effect 200 and the message
        // page.
        if (tiles[actors[index][0]][actors[index][1]] / power == 2 && actors[index][4] != 17) {
            setupPage(3);
            actors[index][4] = 17;
            actors[index][13] = 12;
            actors[index][12] = 0;
            this.swipe[0] = actors[index][0];
            this.swipe[1] = actors[index][1];
            this.swipe[2] = 200;
            this.swipe[3] = 2;
        } else if (tiles[actors[index][0]][actors[index][1]] == 0 && actors[index][4] != 16) {
            // A whole value of 0 is a hole: fall action 16 with the fall effect.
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
            // Top code 3 starts action 18 with a 100-tick budget; otherwise the actor goes idle
            // with the default end of 2 ticks, and a finished walk re-enables moves.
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

        // A finished exit takes the piece off the board.
        if (actors[index][4] == 7) {
            removeActor(index);
        }
    }

    // Rotates the board by 180 degrees and swaps the direction-dependent tile codes
    private void mirrorBoard() {
        // The source is read from (13, 13) backwards, so cell (r, c) takes (13 - r, 13 - c).
        int srcRow = 13;
        int srcCol = 13;
        // locked tracks whether the board is currently turned.
        this.locked = !this.locked;
        int[][] copy = new int[BOARD_SIZE][BOARD_SIZE];

        // A copy is needed because the rotation reads cells it has already written; occupancy is
        // rebuilt from the actors below.
        for (int row = 0; row <= 13; ++row) {
            for (int col = 0; col <= 13; ++col) {
                copy[row][col] = this.tiles[row][col];
                this.cellState[row][col] = EMPTY;
            }
        }

        for (int row = 0; row <= 13; ++row) {
            for (int col = 0; col <= 13; ++col) {
                int power = 1;
                this.tiles[row][col] = copy[srcRow][srcCol];
                int original = this.tiles[row][col];

                // power is 10 to the height, so value / power is the top code.
                for (int d = 0; d < this.tiles[row][col] % 10; ++d) {
                    power *= 10;
                }

                // Directional tops swap 76 with 78 and 77 with 79, and codes 14 to 17 swap in
                // pairs two apart: 761 becomes 781.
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

        // Type-6 cells keep their list entry with a mirrored position; those exiting on sides 6 or
        // 7 gain 2 in their top code and those on 8 or 9 lose 2, so the exit side turns too. The
        // state 6 rescan rebuilds the list from the new tiles.
        for (int p = 0; p < this.teleportCount; ++p) {
            this.teleports[p][1] = 13 - this.teleports[p][1];
            this.teleports[p][2] = 13 - this.teleports[p][2];
            if (this.teleports[p][0] % 10 != 6 && this.teleports[p][0] % 10 != 7) {
                if (this.teleports[p][0] % 10 == 8 || this.teleports[p][0] % 10 == 9) {
                    this.tiles[this.teleports[p][1]][this.teleports[p][2]] -= 2 * this.teleports[p][3];
                }
            } else {
                this.tiles[this.teleports[p][1]][this.teleports[p][2]] += 2 * this.teleports[p][3];
            }
        }

        // Pieces move to the mirrored cell and turn by two facings: 0 and 2 swap, 1 and 3 swap.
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

        for (int sw = 0; sw < this.switchTotal; ++sw) {
            this.switches[sw][2] = 13 - this.switches[sw][2];
            this.switches[sw][3] = 13 - this.switches[sw][3];
        }

        this.goal[1] = 13 - this.goal[1];
        this.goal[2] = 13 - this.goal[2];
        // The board is rebuilt on the next frame.
        gameState = 6;
    }

    /**
     * Intro dialog for level 1: step 1 waits a frame, step 2 draws the text page with a >> prompt
     * every frame while busy routes the right key to paging, and step 3 closes it, starts the
     * level music and shows the legend.
     */
    private void stepLevel1Intro() {
        switch (this.idleFlag) {
            case 1:
                this.idleFlag = 2;
                break;
            case 2:
                drawWindow(this.centerX, this.centerY, 114, 70);
                this.graphics.setColor(0, 0, 0);
                drawList(this.textLines, this.frameCounter, this.linesPerPage, this.pageCount, 0, this.screenHeight / 3);
                this.renderer.drawText(this.graphics, ">>".getBytes(), this.screenWidth / 2 + 48, this.screenHeight / 2 + 25, 24);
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

    /**
     * Same three steps for level 2, in a wider window.
     */
    private void stepLevel2Intro() {
        switch (idleFlag) {
            case 1:
                idleFlag++;
                break;
            case 2:
                drawWindow(centerX, centerY, 124, 70);
                graphics.setColor(0,0,0);
                drawList(textLines, frameCounter, linesPerPage, pageCount, 0, screenHeight / 3);
                renderer.drawText(graphics, ">>".getBytes(), screenWidth / 2 + 48, screenHeight / 2 + 25, Graphics.TOP | Graphics.RIGHT);
                busy = true;
                break;
            case 3:
                idleFlag = 0;
                busy = false;
                announceFlag = true;
                playSound(backLevel, true);
                canHighlight = true;
                break;
        }
    }

    /**
     * Same three steps for level 3.
     */
    private void stepLevel3Intro() {
        switch (idleFlag) {
            case 1:
                idleFlag++;
                break;
            case 2:
                drawWindow(centerX, centerY, 124, 70);
                graphics.setColor(0,0,0);
                drawList(textLines, frameCounter, linesPerPage, pageCount, 0, screenHeight / 3);
                renderer.drawText(graphics, ">>".getBytes(), screenWidth / 2 + 48, screenHeight / 2 + 25, Graphics.TOP | Graphics.RIGHT);
                busy = true;
                break;
            case 3:
                idleFlag = 0;
                busy = false;
                announceFlag = true;
                playSound(backLevel, true);
                canHighlight = true;
                break;
        }
    }

    private void stepLevel45Message() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                // menuState 2 lets the exit shutter build the next level.
                menuState = 2;
                break;
        }
    }

    /**
     * Same message steps as level 45, for level 46.
     */
    private void stepLevel46Message() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                menuState = 2;
                break;
        }
    }

    /**
     * Same message steps as level 45, for level 47.
     */
    private void stepLevel47Message() {
        switch (idleFlag) {
            case 0:
                labels = new String[0];
                idleFlag++;
                frameCounter = 0;
                break;
            case 1: {
                int i = 0;
                int j = 0;
                drawWindow(centerX, centerY + 26, 124, 70);
                graphics.setColor(0,0,0);
                for (int k = 0; k < 5; k++) {
                    graphics.drawString(labels[frameCounter * 5 + i], centerX - scrollX, centerY - 2 + j, Graphics.TOP | Graphics.HCENTER);
                    j += 13;
                    i++;
                }
                busy = true;
                break;
            }
            case 2:
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = null;
                }
                idleFlag = 0;
                busy = false;
                menuState = 2;
                break;
        }
    }

    /**
     * Blits the static board layer, rebuilding it off screen first when initialized was cleared,
     * so the base layer is drawn once per change rather than once per frame.
     */
    private void drawBackdrop() {
        if (!initialized) {
            drawBoard();
            initialized = true;
        }
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Packs live under /imgs with the .mgd extension; images are then taken by index with
     * renderer.getImage.
     */
    private int loadImagePack(String name) {
        return renderer.loadResource("/imgs/" + name + ".mgd");
    }

    /**
     * Draws one cell of a sprite sheet: the clip is set to the destination rectangle and the sheet
     * is shifted so that source (alignX, originY) lands at (imgX, imgY); frame column 2 of
     * 22-pixel frames shifts the sheet 44 pixels left.
     */
    private void drawClipped(Graphics g, Image image, int alignX, int originY, int imgX, int imgY, int imgWidth, int imgHeight) {
        // A missing sheet is skipped.
        if (image == null) return;
        g.setClip(imgX, imgY, imgWidth, imgHeight);
        g.drawImage(image, imgX -alignX, imgY - originY, Graphics.TOP | Graphics.LEFT);
        // The clip goes back to the full 128 area.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * All three logo screens clear to white and centre their image.
     */
    private void drawSecondLogo() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(secondLogoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawThirdLogo() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(thirdLogoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawFirstLogo() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(firstLogoImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    private void drawTitleScreen() {
        graphics.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // the "press 5" prompt blinks
        if (((phase / 3) % 3) == 0) {
            renderer.drawText(graphics, promptLabels[0], centerX, screenHeight - 20, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * How-to-play: text pages first, then seven picture pages, each a tile sprite with its wrapped
     * caption from menuEntries.
     */
    private void drawPageList() {
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        drawBorder(centerX, centerY, 128, 108);
        renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        // The >> marker shows while pages remain; the right key stops at the same bound.
        if (scrollOffset < textLines.length / linesPerPage + 7) {
            renderer.drawText(graphics, ">>".getBytes(), screenWidth / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
        }
        if (scrollOffset > 0) {
            renderer.drawText(graphics, "<<".getBytes(), screenWidth / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
        }
        // Text pages rounded up: 10 lines at 7 per page make 2.
        if (scrollOffset < (textLines.length % linesPerPage == 0 ? textLines.length / linesPerPage : textLines.length / linesPerPage + 1)) {
            for (int i = 0; i < (scrollOffset != pageCount - 1 ? linesPerPage : entryCount % linesPerPage == 0 ? linesPerPage : entryCount % linesPerPage); i++) {
                renderer.drawText(graphics, textLines[scrollOffset * linesPerPage + i], centerX, textTop + (i * (renderer.lineHeight + 2)), Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            int k = scrollOffset < textLines.length / linesPerPage ? scrollOffset - textLines.length / linesPerPage : scrollOffset - textLines.length / linesPerPage - 1;
            switch (k) {
                case 0:
                    for (int i = 0; i < menuEntries[0].length; i++) {
                        renderer.drawText(graphics, menuEntries[0][i], centerX, centerY - 50, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.drawImage(tileImages[23], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[1].length; i++) {
                        renderer.drawText(graphics, menuEntries[1][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 1:
                    graphics.drawImage(tileImages[19],centerX,  centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[2].length; i++) {
                        renderer.drawText(graphics, menuEntries[2][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 2:
                    graphics.drawImage(tileImages[5], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[3].length; i++) {
                        renderer.drawText(graphics, menuEntries[3][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 3:
                    graphics.drawImage(tileImages[4], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[4].length; i++) {
                        renderer.drawText(graphics, menuEntries[4][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 4:
                    graphics.drawImage(tileImages[17], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[5].length; i++) {
                        renderer.drawText(graphics, menuEntries[5][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 5:
                    graphics.drawImage(tileImages[33], centerX, centerY - 45, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[6].length; i++) {
                        renderer.drawText(graphics, menuEntries[6][i], centerX, centerY - 20 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 6:
                    graphics.drawImage(tileImages[16], centerX, centerY - 35, Graphics.TOP | Graphics.HCENTER);
                    for (int i = 0; i < menuEntries[7].length; i++) {
                        renderer.drawText(graphics, menuEntries[7][i], centerX, centerY - 10 + ((renderer.lineHeight + 2) * i), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
            }
        }
    }

    private void drawMenu() {
        nameBarImages[2].getWidth();
        nameBarImages[2].getWidth();
        nameBarImages[2].getHeight();
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(nameBarImages[0], centerX - 62, centerY - 50 + (i * 25), Graphics.TOP | Graphics.LEFT);
            renderer.drawText(graphics, buttonLabels[7 + i], centerX, centerY - 47 + (i * 25), Graphics.TOP | Graphics.HCENTER);
        }
        renderer.drawText(graphics, promptLabels[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

        switch (menuCursor[1]) {
            case 0:
                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[7], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 50 + (menuCursor[1] * 25), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[10], centerX, centerY - 47 + (menuCursor[1] * 25), Graphics.TOP | Graphics.HCENTER);
                break;

        }

    }

    private void drawSubmenu() {
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        drawBorder(centerX, centerY, 128, 108);
        renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        switch (subState) {
            case 7:
            case 8:
            case 9:
            case 10:
                drawList(textLines, helpPage, linesPerPage, pageCount, 0, 17);
                if (textLines.length / linesPerPage > 0) {
                    if (helpPage < (textLines.length / linesPerPage > 0 ? (textLines.length % linesPerPage == 0 ? (textLines.length / linesPerPage - 1) : textLines.length / linesPerPage) : 0)) {
                        renderer.drawText(graphics, ">>".getBytes(), screenWidth / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (helpPage > 0) {
                        renderer.drawText(graphics, "<<".getBytes(), screenWidth / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
        }
    }

    // the main menu and its submenus
    private void drawScreen() {
        int leftArrowX, rightArrowX, arrowY;
        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        if (subState != 4 && subState != 5 && subState != 6 && subState != 7 && subState != 8 && subState != 9 && subState != 10) {
            leftArrowX = centerX - 2 - (buttonLabels[menuCursor[0]].length * 8) / 2 - nameBarImages[2].getWidth() / 2;
            rightArrowX = centerX + 2 + (buttonLabels[menuCursor[0]].length * 8) / 2 - nameBarImages[2].getWidth() / 2;
            arrowY = centerY - 60 + (nameBarImages[2].getHeight() >> 1) + menuCursor[0] * 23;
            renderer.drawText(graphics, promptLabels[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            for (int row = 0; row < 5; row++) {
                graphics.drawImage(nameBarImages[0], centerX - 62, centerY - 60 + (row * 23), Graphics.TOP | Graphics.LEFT);
                renderer.drawText(graphics, buttonLabels[row], centerX, centerY - 57 + (23 * row), Graphics.TOP | Graphics.HCENTER);
            }
            switch (menuCursor[0]) {
                case 0:
                    graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[0], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[1], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[2], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 3:
                    graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[3], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 60 + (menuCursor[0] * 23), Graphics.TOP | Graphics.LEFT);
                    renderer.drawText(graphics, buttonLabels[4], centerX, centerY - 57 + (menuCursor[0] * 23), Graphics.TOP | Graphics.HCENTER);
                    break;
            }
            // 选中项两侧的箭头，每四帧向外抖动
            if (frameCount % 4 == 0) {
                graphics.setClip(leftArrowX, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                graphics.drawImage(nameBarImages[2], leftArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(rightArrowX + (nameBarImages[2].getWidth() >> 1), arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                graphics.drawImage(nameBarImages[2], rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(leftArrowX - 2, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                graphics.drawImage(nameBarImages[2], leftArrowX - 2, arrowY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(rightArrowX + (nameBarImages[2].getWidth() >> 1) + 2, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                graphics.drawImage(nameBarImages[2], rightArrowX + 2, arrowY, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
        if (subState == 1) {
            drawPanel(centerX, centerY, 80, 60);
        } else {
            if (subState == 12) {
                graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                drawBorder(centerX, centerY, 128, 108);
                drawList(textLines, frameCounter, linesPerPage, pageCount, 0, 0);
                renderer.drawText(graphics, promptLabels[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                renderer.drawText(graphics, promptLabels[4], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                if (dialogStep == 1) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(loadingBarImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    renderer.drawText(graphics, gameLabels[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    dialogStep++;
                } else if (dialogStep == 2) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(loadingBarImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    renderer.drawText(graphics, gameLabels[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    nextState = 5;
                    gameState = 28;
                    autoMode = 0;
                    level = 1;
                    saveStage();
                    startLevel();
                    dialogStep = 0;
                    clearResources();
                    loadLanguageBlock(1);
                }
            } else {
                if (subState == 4) {
                    if (animFlag == 0) {
                        drawPageList();
                        return;
                    } else {
                        if (animFlag == 1) {
                            animFlag++;
                            return;
                        }
                        if (animFlag == 2) {
                            if (confirmed) {
                                gameState = 28;
                                loadLanguageBlock(1);
                                setupPage(4);
                                nextState = 13;
                                scrollOffset = animFlag = 0;
                                ((Canvas)this).repaint();
                            } else {
                                scrollOffset = animFlag = subState = frameCounter = menuCursor[1] = 0;
                                releaseTileImages();
                                clearResources();
                                loadLanguageBlock(0);
                                loadButtons(6);
                                ((Canvas)this).repaint();
                            }
                        }
                    }
                } else {
                    if (subState == 5) {
                        int[] pairs = new int[] { 0, 36, 72};
                        if (imagesFreed) {
                            renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        renderer.drawText(graphics, buttonLabels[9], centerX, centerY - 51 + pairs[0], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, buttonLabels[8], centerX, centerY - 51 + pairs[1], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, buttonLabels[10], centerX, centerY - 51 + pairs[2], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        renderer.drawText(graphics, "<<".getBytes(), centerX - 30, centerY - 30 + 36 * menuCursor[1], Graphics.VCENTER | Graphics.HCENTER);
                        renderer.drawText(graphics, ">>".getBytes(), centerX + 30, centerY - 30 + 36 * menuCursor[1], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(255, 255, 170);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[0], 22, 12);
                        renderer.drawText(graphics, buttonLabels[soundSetting], centerX, centerY - 30 + pairs[0], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(255, 255, 170);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[1], 22, 12);
                        renderer.drawText(graphics, buttonLabels[languageId + 3 - 1], centerX, centerY - 30 + pairs[1], Graphics.VCENTER | Graphics.HCENTER);
                        graphics.setColor(0xffffaa);
                        graphics.fillRect(centerX - 12, centerY - 36 + pairs[2], 22, 12);
                        String levelStr = (gameSpeed + 1) + "";
                        renderer.drawText(graphics, levelStr.getBytes(), centerX, centerY - 30 + pairs[2], Graphics.VCENTER | Graphics.HCENTER);
                        if (hintFlag == 1) {
                            hintFlag++;
                            return;
                        } else {
                            if (hintFlag == 2) {
                                saveOptions();
                                if (confirmed) {
                                    resetMenu();
                                    gameState = 28;
                                    clearResources();
                                    loadLanguageBlock(1);
                                    setupPage(4);
                                    nextState = 13;
                                    menuCursor[1] = 1;
                                    hintFlag = 0;
                                } else {
                                    resetMenu();
                                    subState = menuCursor[1] = hintFlag = 0;
                                    clearResources();
                                    loadLanguageBlock(0);
                                    loadButtons(6);
                                }
                            }
                        }

                    } else {
                        if ((subState == 18) || (subState == 19) || subState == 17 || subState == 6 || subState == 7 || subState == 8 || subState == 9 || subState == 10 || subState == 20) {
                            if (subState == 6) {
                                drawMenu();
                                return;
                            }
                            if (subState == 7 || subState == 8 || subState == 9 || subState == 10) {
                                if (helpVisible) {
                                    drawSubmenu();
                                    return;
                                }
                            } else {
                                if (subState == 17) {
                                    graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                    drawBorder(centerX, centerY, 124, 70);
                                    drawList(textLines, frameCounter, linesPerPage, pageCount, 0, 0);
                                    renderer.drawText(graphics, promptLabels[3], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                    renderer.drawText(graphics, promptLabels[4], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                } else {
                                    if (subState == 18) {
                                        leftArrowX = centerX - 2 - (buttonLabels[menuCursor[1] + 5].length * 8) / 2 - nameBarImages[2].getWidth() / 2;
                                        rightArrowX = centerX + 2 + (buttonLabels[menuCursor[1] + 5].length * 8) / 2 - nameBarImages[2].getWidth() / 2;
                                        arrowY = centerY - 25 + (nameBarImages[2].getHeight() >> 1) + menuCursor[1] * 30;
                                        graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                        for (int row = 0; row < (level > 1 ? 2 : 1); row++) {
                                            graphics.drawImage(nameBarImages[0], centerX - 62, centerY - 25 + (row * 30), Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, buttonLabels[row + 5], centerX, centerY - 22 + (row * 30), Graphics.TOP | Graphics.HCENTER);
                                        }
                                        renderer.drawText(graphics, promptLabels[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                        renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

                                        switch (menuCursor[1]) {
                                            case 0:
                                                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 25 + (menuCursor[1] * 30), Graphics.TOP | Graphics.LEFT);
                                                renderer.drawText(graphics, buttonLabels[5], centerX, centerY - 22 + (menuCursor[1] * 30), Graphics.TOP | Graphics.HCENTER);
                                                break;
                                            case 1:
                                                graphics.drawImage(nameBarImages[1], centerX - 62, centerY - 25 + (menuCursor[1] * 30), Graphics.TOP | Graphics.LEFT);
                                                renderer.drawText(graphics, buttonLabels[6], centerX, centerY - 22 + (menuCursor[1] * 30), Graphics.TOP | Graphics.HCENTER);
                                                break;
                                        }
                                        if (frameCount % 4 == 0) {
                                            graphics.setClip(leftArrowX, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                                            graphics.drawImage(nameBarImages[2], leftArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(rightArrowX + (nameBarImages[2].getWidth() >> 1), arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                                            graphics.drawImage(nameBarImages[2], rightArrowX, arrowY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.setClip(leftArrowX - 2, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                                            graphics.drawImage(nameBarImages[2], leftArrowX - 2, arrowY, Graphics.TOP | Graphics.LEFT);
                                            graphics.setClip(rightArrowX + (nameBarImages[2].getWidth() >> 1) + 2, arrowY, nameBarImages[2].getWidth() >> 1, nameBarImages[2].getHeight());
                                            graphics.drawImage(nameBarImages[2], rightArrowX + 2, arrowY, Graphics.TOP | Graphics.LEFT);
                                        }
                                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                    } else {
                                        if (subState == 20) {
                                            graphics.drawImage(menuImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
                                            drawBorder(centerX, centerY, 128, 108);
                                            renderer.drawText(graphics, promptLabels[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                            renderer.drawText(graphics, promptLabels[2], screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                                            if (chosenLevel < level) {
                                                renderer.drawText(graphics, ">>".getBytes(), screenWidth / 2 + 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.RIGHT);
                                            }
                                            if (chosenLevel > 1) {
                                                renderer.drawText(graphics, "<<".getBytes(), screenWidth / 2 - 60, screenHeight / 2 + 40, Graphics.TOP | Graphics.LEFT);
                                            }
                                            drawList(textLines, scrollOffset, linesPerPage, pageCount, 0, 0);
                                            renderer.drawText(graphics, (chosenLevel + "").getBytes(), centerX - 3, centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, "<".getBytes(), centerX - 11, centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            renderer.drawText(graphics, ">".getBytes(), chosenLevel < 10 ? (centerX + 5) : (centerX + 10), centerY + 10, Graphics.TOP | Graphics.LEFT);
                                            if (confirmStep == 1) {
                                                graphics.setColor(0xffffff);
                                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                                graphics.drawImage(loadingBarImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                                                renderer.drawText(graphics, gameLabels[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                                confirmStep++;
                                            } else {
                                                if (confirmStep == 2) {
                                                    graphics.setColor(0xffffff);
                                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                                    graphics.drawImage(loadingBarImage, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                                                    renderer.drawText(graphics, gameLabels[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                                                    delay = 100;
                                                    level = chosenLevel;
                                                    nextState = 5;
                                                    gameState = 28;
                                                    autoMode = 0;
                                                    startLevel();
                                                    confirmStep = 0;
                                                    clearResources();
                                                    loadLanguageBlock(1);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scan the tiles, record its extent, the teleports, the switches and the spawn point, and draw the base layer of every cell off-screen.
     */
    private void mapGrid() {
        teleportCount = 0;
        switchCount = 0;
        if (autoMode == 0) {
            clearBoard();
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    cellType[row][col] = 0;
                    int x = centerX - originShift + (row + col) * tileStepX;
                    int y = centerY + 20 + (row - col) * tileStepY;
                    if (tiles[row][col] != 0) {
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
                                nearHeight = (tiles[row][col] % 10) - 1;
                            }
                        }
                        int factor = 1;
                        int layers = tiles[row][col] % 10;
                        for (int n = 0; n < layers; n++) {
                            factor *= 10;
                            if (n == layers - 1) {
                                if ((tiles[row][col] / factor) / 100 == 6) {
                                    // A type-6 code is recorded with its position and layer factor.
                                    teleports[teleportCount][0] = tiles[row][col] / factor;
                                    teleports[teleportCount][1] = row;
                                    teleports[teleportCount][2] = col;
                                    teleports[teleportCount][3] = factor;
                                    teleportCount++;
                                    teleportTotal = teleportCount;
                                } else if ((tiles[row][col] / factor) / 100 == 8) {
                                    // A switch tile: split its code into its fields and store the tile as type 9.
                                    int code = tiles[row][col] / factor;
                                    switches[switchCount][0] = (code % 100) / 10 / 2;
                                    switches[switchCount][1] = (code % 100) / 10 % 2;
                                    switches[switchCount][2] = row;
                                    switches[switchCount][3] = col;
                                    switches[switchCount][4] = code % 10;
                                    switchCount++;
                                    switchTotal = switchCount;
                                    tiles[row][col] = (tiles[row][col] % factor) + 9 * factor;
                                } else if ((tiles[row][col] / factor) == 6) {
                                    if (autoMode != 0) {
                                        tiles[row][col] = (tiles[row][col] % factor) - 1;
                                    }
                                } else if ((tiles[row][col] / factor) == 0) {
                                    if (autoMode != 0) {
                                        tiles[row][col] = (tiles[row][col] % factor) - 1;
                                    }
                                } else if ((tiles[row][col] / factor) == 5) {
                                    // A spawn marker records where the character starts.
                                    spawnX = row;
                                    spawnY = col;
                                }
                            }
                        }
                        if (layers == 1) {
                            tileType = tiles[row][col] / 10;
                        } else {
                            tileType = (tiles[row][col] / 10) % 10;
                        }
                        cellType[row][col] = tiles[row][col] / 10;
                        chooseSprite(row, col, 1);
                        graphics.drawImage(tileImages[spriteIndex], x + offsetX, y + offsetY, 3);
                    }
                }
            }
            gameState = 5;
        }
    }

    /**
     * Same scan as mapGrid, drawing the base layer directly on the screen graphics.
     */
    private void drawBoard() {
        teleportCount = 0;
        switchCount = 0;
        if (autoMode == 0) {
            clearBoard();
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    cellType[row][col] = 0;
                    int x = centerX - originShift + (row + col) * tileStepX;
                    int y = centerY + 20 + (row - col) * tileStepY;
                    if (tiles[row][col] != 0) {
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
                                nearHeight = (tiles[row][col] % 10) - 1;
                            }
                        }
                        int factor = 1;
                        int layers = tiles[row][col] % 10;
                        for (int n = 0; n < layers; n++) {
                            factor *= 10;
                            if (n == layers - 1) {
                                if ((tiles[row][col] / factor) / 100 == 6) {
                                    // A type-6 code is recorded with its position and layer factor.
                                    teleports[teleportCount][0] = tiles[row][col] / factor;
                                    teleports[teleportCount][1] = row;
                                    teleports[teleportCount][2] = col;
                                    teleports[teleportCount][3] = factor;
                                    teleportCount++;
                                    teleportTotal = teleportCount;
                                } else if ((tiles[row][col] / factor) / 100 == 8) {
                                    // A switch tile: split its code into its fields and store the tile as type 9.
                                    int code = tiles[row][col] / factor;
                                    switches[switchCount][0] = (code % 100) / 10 / 2;
                                    switches[switchCount][1] = (code % 100) / 10 % 2;
                                    switches[switchCount][2] = row;
                                    switches[switchCount][3] = col;
                                    switches[switchCount][4] = code % 10;
                                    switchCount++;
                                    switchTotal = switchCount;
                                    tiles[row][col] = (tiles[row][col] % factor) + 9 * factor;
                                } else if ((tiles[row][col] / factor) == 6) {
                                    if (autoMode != 0) {
                                        tiles[row][col] = (tiles[row][col] % factor) - 1;
                                    }
                                } else if ((tiles[row][col] / factor) == 0) {
                                    if (autoMode != 0) {
                                        tiles[row][col] = (tiles[row][col] % factor) - 1;
                                    }
                                } else if ((tiles[row][col] / factor) == 5) {
                                    // A spawn marker records where the character starts.
                                    spawnX = row;
                                    spawnY = col;
                                }
                            }
                        }
                        if (layers == 1) {
                            tileType = tiles[row][col] / 10;
                        } else {
                            tileType = (tiles[row][col] / 10) % 10;
                        }
                        cellType[row][col] = tiles[row][col] / 10;
                        chooseSprite(row, col, 1);
                        bufferGraphics.drawImage(tileImages[spriteIndex], x + offsetX, y + offsetY, 3);
                    }
                }
            }
        }
    }

    private void clearBoard() {
        drawTiledBackground();
    }

    /**
     * Move the player's actors on if it is sliding, then draw the backdrop, the upper tiles layers, the actors and the effects, and finally the heads-up display.
     */
    private void renderFrame() {
        if ((actors[activeSprite][12] == 0) && ((actors[activeSprite][4] == 12) || (actors[activeSprite][4] == 13))) {
            // Take the actors out of the cell it is leaving; a cell may hold two actors.
            int previous;
            if ((previous = cellState[actors[activeSprite][0]][actors[activeSprite][1]]) >= 10) {
                cellState[actors[activeSprite][0]][actors[activeSprite][1]] = cellState[actors[activeSprite][0]][actors[activeSprite][1]] % 10;
                previous = (previous / 10) - 1;
            } else {
                cellState[actors[activeSprite][0]][actors[activeSprite][1]] = EMPTY;
            }
            // Advance the actors one cell in its current facing.
            switch (actors[activeSprite][5]) {
                case 0:
                    actors[activeSprite][1]--;
                    break;
                case 1:
                    actors[activeSprite][0]--;
                    break;
                case 2:
                    actors[activeSprite][1]++;
                    break;
                case 3:
                    actors[activeSprite][0]++;
                    break;
                default:
                    break;
            }
            cellState[actors[activeSprite][0]][actors[activeSprite][1]] = previous;
        }
        drawBackdrop();
        if ((gameState == 27) || (gameState == 26) || (gameState == 5)) {
            for (int row = 1; row <= 12; row++) {
                for (int col = 12; col >= 1; col--) {
                    if (tiles[row][col] != 0) {
                        int x = centerX - originShift + (row + col) * tileStepX;
                        int y = centerY + 20 + (row - col) * tileStepY;
                        int factor;
                        int layers;
                        if ((layers = tiles[row][col] % 10) != 1) {
                            factor = 10;
                            for (int n = 1; n < layers; n++) {
                                factor *= 10;
                                if (n == layers - 1) {
                                    tileType = tiles[row][col] / factor;
                                } else {
                                    tileType = (tiles[row][col] % (factor * 10)) / factor;
                                }
                                chooseSprite(row, col, n + 1);
                                cellType[row][col] = tiles[row][col] / factor;
                                if ((spriteIndex == 31) || (spriteIndex == 32)) {
                                    y -= 4;
                                } else if (spriteIndex == 41) {
                                    y -= 8;
                                }
                                if ((cellType[row][col] == 7) && (bonusFlag)) {
                                    graphics.drawImage(tileImages[31 + (phase % 2)], x + offsetX, y - (levelHeight * n) + offsetY, 3);
                                } else if ((cellType[row][col] == 0) && (flagB)) {
                                    graphics.drawImage(tileImages[41], x + offsetX, y - (levelHeight * n) + offsetY, 3);
                                    // The overlay blinks every other frame.
                                    if ((phase % 2) == 0) {
                                        graphics.drawImage(tileImages[42], x + offsetX, y - (levelHeight * n) + offsetY, 3);
                                    }
                                } else if ((cellType[row][col] / 100) == 6) {
                                    graphics.drawImage(tileImages[spriteIndex + (phase % 2)], x + offsetX, y - (levelHeight * n) + offsetY, 3);
                                } else {
                                    graphics.drawImage(tileImages[spriteIndex], x + offsetX, y - (levelHeight * n) + offsetY, 3);
                                }
                                // Type-3 tiles get an extra bobbing sprite on top.
                                if ((tiles[row][col] / factor) == 3) {
                                    graphics.drawImage(tileImages[17], x + offsetX, (y - (levelHeight * n)) - 4 + (phase % 2) + offsetY, 3);
                                }
                            }
                        } else if ((tiles[row][col] / 10) == 3) {
                            // Same bobbing sprite on a single-layer cell.
                            cellType[row][col] = tiles[row][col] / 10;
                            graphics.drawImage(tileImages[17], x + offsetX, (y - (levelHeight * ((tiles[row][col] % 10) - 1))) - 4 + (phase % 2) + offsetY, 3);
                        }
                    }
                    int x = centerX - originShift + (row + col) * tileStepX;
                    int y = centerY + 20 + (row - col) * tileStepY;
                    if ((counters[2] == 100) && (row == counters[0]) && (col == counters[1]) && (actors[activeSprite][2] == 2)) {
                        // Draw the bump marker above the top layer of the cell.
                        if ((tiles[row][col] % 10) == 0) {
                            graphics.drawImage(markerImages[2], x + offsetX, (y - 9) + 5 + offsetY, 3);
                            graphics.drawImage(markerImages[1], x + offsetX, ((y - 9) - 5) - (phase % 2) + offsetY, 3);
                            counters[2] = 0;
                        } else {
                            graphics.drawImage(markerImages[2], x + offsetX, (y - (9 * (tiles[row][col] % 10))) + 5 + offsetY, 3);
                            graphics.drawImage(markerImages[1], x + offsetX, ((y - (9 * (tiles[row][col] % 10))) - 5) - (phase % 2) + offsetY, 3);
                            counters[2] = 0;
                        }
                    }
                    if ((swipe[0] == row) && (swipe[1] == col) && (swipe[2] != 0)) {
                        drawSwipe(0, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
                    }
                    if ((swipe[0] == row) && (swipe[1] == (col + 1)) && (swipe[2] != 0)) {
                        drawSwipe(1, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
                    }
                    if ((swipe[0] == (row - 1)) && (swipe[1] == (col + 1)) && (swipe[2] != 0)) {
                        drawSwipe(2, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
                    }
                    if (cellState[row][col] != EMPTY) {
                        int occupants = cellState[row][col];
                        int itemNum = 0;
                        int items = 1;
                        // A second actors in the cell is stored in the tens digit, plus one.
                        if (occupants > 10) {
                            items = 2;
                        }
                        for (int i = 0; i < items; i++) {
                            if (i == 0) {
                                itemNum = occupants % 10;
                            } else if (i == 1) {
                                itemNum = (occupants / 10) - 1;
                            }
                            if ((itemNum == activeSprite) && (actors[itemNum][2] == 2)) {
                                playerState[0] = actors[itemNum][0];
                                playerState[1] = actors[itemNum][1];
                                playerState[2] = actors[itemNum][5];
                                playerState[3] = actors[itemNum][3];
                            }
                            if (itemNum != activeSprite) {
                                // Mark a bump when this actors stands right ahead of the player at the same height.
                                switch (playerState[2]) {
                                    case 0:
                                        if ((actors[itemNum][0] == playerState[0]) && (actors[itemNum][1] == (playerState[1] - 1)) && (actors[itemNum][3] == playerState[3])) {
                                            counters[0] = actors[itemNum][0];
                                            counters[1] = actors[itemNum][1] - 4;
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 1:
                                        if ((actors[itemNum][0] == (playerState[0] - 1)) && (actors[itemNum][1] == playerState[1]) && (actors[itemNum][3] == playerState[3])) {
                                            counters[0] = actors[itemNum][0] - 4;
                                            counters[1] = actors[itemNum][1];
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 2:
                                        if ((actors[itemNum][0] == playerState[0]) && (actors[itemNum][1] == (playerState[1] + 1)) && (actors[itemNum][3] == playerState[3])) {
                                            counters[0] = actors[itemNum][0];
                                            counters[1] = actors[itemNum][1] + 4;
                                            counters[2] = 100;
                                        }
                                        break;
                                    case 3:
                                        if ((actors[itemNum][0] == (playerState[0] + 1)) && (actors[itemNum][1] == playerState[1]) && (actors[itemNum][3] == playerState[3])) {
                                            counters[0] = actors[itemNum][0] + 4;
                                            counters[1] = actors[itemNum][1];
                                            counters[2] = 100;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if ((actors[itemNum][0] == goal[1]) && (actors[itemNum][1] == goal[2]) && !cellHit) {
                                    goal[0] = 0;
                                    finalScore++;
                                    if ((displayedLevel >= 31) && (displayedLevel <= 39)) {
                                        slots[(displayedLevel % 10) - 1] = goal[3];
                                    }
                                    cellHit = true;
                                }
                            }
                            actors[itemNum][3] = tiles[row][col] % 10;
                            if ((actors[itemNum][4] != 17) && (actors[itemNum][4] != 16)) {
                                drawActor(itemNum);
                            }
                            if (actors[itemNum][4] != 0) {
                                canMove = false;
                            } else {
                                canMove = true;
                            }
                        }
                    }
                    // Reaching the goal cell scores once.
                    if ((autoMode == 0) && (row == goal[1]) && (col == goal[2]) && (goal[0] == 1)) {
                        int goalHeight = tiles[goal[1]][goal[2]] % 10;
                        if ((goal[3] != 0) && (goal[3] != 1) && (reachHeight < goalHeight)) {
                            goalLocked = false;
                        }
                        if ((actors[activeSprite][0] == goal[1]) && (actors[activeSprite][1] == goal[2]) && !goalLocked && !cellHit) {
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
                int x = centerX - originShift + (effect[0] + effect[1]) * tileStepX;
                int y = centerY + 20 + (effect[0] - effect[1]) * tileStepY;
                if (effect[5] >= 5) {
                    if (effect[5] < 7) {
                        graphics.drawImage(charPortrait, x + offsetX - 10, ((y - 30) + (20 * (effect[5] - 5))) + offsetY, 20);
                    }
                }
                effect[5]++;
            }
            if ((swipe[0] != 12) && (swipe[1] == 1) && (swipe[2] != 0)) {
                drawSwipe(1, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
                drawSwipe(2, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
            } else if ((swipe[1] == 1) && (swipe[2] != 0)) {
                drawSwipe(1, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
            }
            if ((swipe[0] == 12) && (swipe[2] != 0)) {
                drawSwipe(2, swipe[0], swipe[1], tiles[swipe[0]][swipe[1]] % 10);
            }
        }
        if (level != 54) {
            paintHud();
        }
    }

    /**
     * Draw the heads-up display: the level number, the mode icon, the timer, floating text, the legend, the edge warning cellType and the start message at the spawn point.
     */
    private void paintHud() {
        displayedLevel = level;
        if (autoMode == 0) {
            graphics.drawImage(background, 5, 4, 20);
            renderer.drawText(graphics, gameLabels[7], 8, 5, 20);
            graphics.setClip(15, 5, renderer.glyphs.getWidth() / 32, renderer.glyphs.getHeight() / 6);
            graphics.drawImage(renderer.glyphs, (-(renderer.glyphs.getWidth() / 2)) - ((renderer.glyphs.getWidth() / 32) * (displayedLevel / 10)) + 15, 5, 20);
            graphics.setClip(renderer.glyphs.getWidth() / 32 + 15, 5, renderer.glyphs.getWidth() / 32, renderer.glyphs.getHeight() / 6);
            graphics.drawImage(renderer.glyphs, (-(renderer.glyphs.getWidth() / 2)) - ((renderer.glyphs.getWidth() / 32) * (displayedLevel % 10)) + (renderer.glyphs.getWidth() / 32) + 15, 5, 20);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            graphics.drawImage(faceImages[actors[activeSprite][2]], screenWidth - 38, 4, 17);
            timeLeft = timeLimit - blink;
            minutesLeft = timeLeft / 60;
        }
        if (spritesList[0] != 0) {
            spritesList[1]++;
            drawItems(spritesList[0], spritesList[2], spritesList[3]);
            if (spritesList[1] > 5) {
                spritesList[0] = 0;
                spritesList[1] = 0;
            }
        }
        if ((gameState == 27) || (gameState == 26) || (gameState == 5)) {
            renderer.drawText(graphics, gameLabels[0], 6, screenHeight - 5, 36);
            if (canHighlight) {
                for (int i = 0; i < 3; i++) {
                    graphics.drawImage(legendIcons[i], screenWidth - (legendIcons[0].getWidth() + 2), screenHeight - 11 * (2 - i), 36);
                    renderer.drawText(graphics, gameLabels[1 + i], screenWidth - ((gameLabels[1 + i].length * 6) + 2) - (legendIcons[0].getWidth() + 2), screenHeight - 11 * (2 - i), 36);
                }
            }
        }
        // Warn with a flashing arrow when the player's actors has scrolled off either edge of the view.
        if (actorX.length > 0) {
            if (((actorX[activeSprite] - (spriteOffsets[actors[activeSprite][2]][actors[activeSprite][5]][actors[activeSprite][6]][0])) + offsetX + actors[activeSprite][7]) < -5) {
                if (phase % 2 == 0) {
                    graphics.drawImage(edgeArrows[0], 3, screenHeight / 2, 36);
                }
            }
            if ((((actorX[activeSprite] - (spriteOffsets[actors[activeSprite][2]][actors[activeSprite][5]][actors[activeSprite][6]][0])) + offsetX + actors[activeSprite][7]) > (screenWidth - 15)) && (phase % 2 == 0)) {
                graphics.drawImage(edgeArrows[1], screenWidth - 3, screenHeight / 2, 40);
            }
        }
        if ((autoMode == 0) && (timeLeft > (timeLimit - 3)) && ((cellType[spawnX][spawnY] == 5)) && (phase % 3 != 0)) {
            drawBorder((centerX - originShift + (spawnX + spawnY) * tileStepX) + offsetX, ((centerY + 20 + (spawnX - spawnY) * tileStepY - (9 * (tiles[spawnX][spawnY] % 10))) - 4 + offsetY) - 20, (gameLabels[6].length * 6) + 14, 25);
            renderer.drawText(graphics, gameLabels[6], (centerX - originShift + (spawnX + spawnY) * tileStepX) + offsetX, ((centerY + 20 + (spawnX - spawnY) * tileStepY - (9 * (tiles[spawnX][spawnY] % 10))) - 4 + offsetY) - 20, 3);
            graphics.drawImage(markerImages[1], (centerX - originShift + (spawnX + spawnY) * tileStepX) + offsetX, ((centerY + 20 + (spawnX - spawnY) * tileStepY - (9 * (tiles[spawnX][spawnY] % 10))) - 4) + offsetY, 3);
        }
    }

    /* Places actor n on the isometric grid, picks its animation frame and draws it. */
    private void drawActor(int n) {
          actorX[n] = centerX - originShift - 0 + (actors[n][0] + actors[n][1]) * tileStepX;
          actorY[n] = centerY + 20 - 1 + (actors[n][0] - actors[n][1]) * tileStepY;
          if (actors[n][3] < 1)
              actors[n][3] = 1;

          if (actors[n][4] == 1) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                    case 2:
                        actors[n][7] = 5;
                        actors[n][8] = -5 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                    case 3:
                        actors[n][7] = -5;
                        actors[n][8] = -5 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
                  actors[n][6] = (actors[n][0] + actors[n][1]) % 2 + 1;
              } else {
                  actors[n][7] = 0;
                  actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
              }
          } else if (actors[n][4] == 10 || actors[n][4] == 11) {
              if (actors[n][12] % 2 == 1) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = -5;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -6;
                        actors[n][8] = -8 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = 6;
                        actors[n][8] = -8 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 5;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              } else if (actors[n][12] % 2 == 0) {
                  actors[n][6] = 2;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = -3;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -2;
                        actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = 2;
                        actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 3;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              }
              // type 11 turns around at the end of its run
              if (actors[n][4] == 11 && lastMove == 0) {
                  if (actors[n][12] == 1) {
                      actors[n][6] = 0;
                      switch (actors[n][5]) {
                        case 0:
                            actors[n][5] = 2;
                            break;
                        case 1:
                            actors[n][5] = 3;
                            break;
                        case 2:
                            actors[n][5] = 0;
                            break;
                        case 3:
                            actors[n][5] = 1;
                            break;
                      }
                  } else if (actors[n][12] == 2) {
                      actors[n][4] = 0;
                  }
              } else if (actors[n][4] == 11 && actors[n][12] == lastMove * 2) {
                  actors[n][6] = 0;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][5] = 2;
                        break;
                    case 1:
                        actors[n][5] = 3;
                        break;
                    case 2:
                        actors[n][5] = 0;
                        break;
                    case 3:
                        actors[n][5] = 1;
                        break;
                  }
              }
          } else if (actors[n][4] == 12 || actors[n][4] == 13) {
              if (actors[n][12] % 2 == 1) {
                  actors[n][6] = 2;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = 0;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = -1;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = -1;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = 0;
                        actors[n][8] = -2 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              } else if (actors[n][12] % 2 == 0) {
                  actors[n][6] = 1;
                  switch (actors[n][5]) {
                    case 0:
                        actors[n][7] = 5;
                        actors[n][8] = -7 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 1:
                        actors[n][7] = 4;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 2:
                        actors[n][7] = -4;
                        actors[n][8] = -1 - levelHeight * (actors[n][3] - 1);
                        break;
                    case 3:
                        actors[n][7] = -5;
                        actors[n][8] = -7 - levelHeight * (actors[n][3] - 1);
                        break;
                  }
              }
          } else if (actors[n][4] == 2) {
              if (actors[n][12] == 0) {
                  actors[n][6] = 7;
              } else
                  actors[n][6] = 8;
          } else if (actors[n][4] == 3) {
              actors[n][6] = 4;
              switch (actors[n][12]) {
                case 1:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 18 - 9 * (pieceValue - 1);
                    break;
                case 2:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 25 - 9 * (pieceValue - 1);
                    break;
                case 3:
                    actors[n][8] = -3 - levelHeight * (actors[n][3] - 1) - 15 - 9 * (pieceValue - 1);
                    break;
              }
          } else if (actors[n][4] == 6) {
              if (actors[n][12] == 0) {
                  actors[n][6] = 7;
              } else
                  actors[n][6] = 8;
          } else if (actors[n][4] == 8) {
              if (actors[n][12] != 0) {
                  if (actors[n][12] == 1) {
                      actors[n][6] = 5;
                  } else {
                      actors[n][6] = 6;
                      actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
                  }
              }
          } else if (actors[n][4] == 5) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 8;
              }
          } else if (actors[n][4] == 4) {
              if (actors[n][12] == 1) {
                  actors[n][6] = 6;
                  actors[n][7] = 0;
                  if (actors[n][5] == 3 || actors[n][5] == 0) {
                      actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
                  } else {
                      actors[n][8] = -20 - levelHeight * (actors[n][3] - 1);
                  }
              }
          } else if (actors[n][4] == 7) {
              if (actors[n][12] == 1 || actors[n][12] == 3) {
                  actors[n][6] = 6;
                  actors[n][8] = -15 - levelHeight * (actors[n][3] - 1);
              } else if (actors[n][12] == 5 || actors[n][12] == 6) {
                  actors[n][6] = 6;
                  actors[n][8] = -45 - 20 * (actors[n][12] - 5) - levelHeight * (actors[n][3] - 1);
              } else {
                  actors[n][6] = 0;
                  actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
              }
          } else if (actors[n][4] == 9) {
              actors[n][6] = 3;
          } else if (actors[n][4] == 14 || actors[n][4] == 15 || actors[n][4] == 21 || actors[n][4] == 22 || actors[n][4] == 23) {
              actors[n][6] = 9;
          } else {
              if (actors[n][4] == 18) {
                  actors[n][6] = 0;
              }
              actors[n][7] = 0;
              actors[n][8] = -3 - levelHeight * (actors[n][3] - 1);
          }

          // frame size in the sprite sheet
          int frameWidth;
          int frameHeight;
          switch (actors[n][2]) {
            case 0:
            case 1:
            case 2:
                frameWidth = 22;
                frameHeight = 26;
                break;
            default:
                frameWidth = 10;
                frameHeight = 10;
                break;
          }
          if (cellType[actors[n][0]][actors[n][1]] == 3) {
              int drawX = actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7];
              int drawY = actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] + phase % 2 + offsetY;
              drawClipped(graphics, charImages[actors[n][2]], frameWidth * actors[n][6], frameHeight * actors[n][5], drawX, drawY, frameWidth, frameHeight);
          } else {
              int drawX = actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7];
              int drawY = actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] + offsetY;
              drawClipped(graphics, charImages[actors[n][2]], frameWidth * actors[n][6], frameHeight * actors[n][5], drawX, drawY, frameWidth, frameHeight);
          }
          // marker above the selected actor
          if (n == activeSprite && actors[n][4] != 16) {
              graphics.drawImage(markerImages[0], actorX[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][0] + offsetX + actors[n][7] + 8,
                      actorY[n] - spriteOffsets[actors[n][2]][actors[n][5]][actors[n][6]][1] + actors[n][8] - 15 - phase % 2 + offsetY, 20);
          }
      }

      /* Draws one frame of the swipe animation on cell (x, y) at height lev. */
      private void drawSwipe(int frame, int x, int y, int lev) {
          int cellX = centerX - originShift + (x + y) * tileStepX;
          int cellY = centerY + 20 + (x - y) * tileStepY + 8;
          if (swipe[2] == 100) {
              if (swipe[3] == 2) {
                  if (frame == 0) {
                      graphics.drawImage(effectImages[1], cellX + offsetX - 1, cellY - levelHeight * lev - 3 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      graphics.drawImage(effectImages[2], cellX + offsetX, cellY - levelHeight * lev + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      graphics.drawImage(effectImages[0], cellX + offsetX, cellY - levelHeight * lev + offsetY, 3);
                      swipe[3]--;
                      return;
                  }
              } else if (swipe[3] == 1) {
                  if (frame == 0) {
                      graphics.drawImage(effectImages[4], cellX + offsetX, cellY - levelHeight * lev - 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      graphics.drawImage(effectImages[5], cellX + offsetX, cellY - levelHeight * lev + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      graphics.drawImage(effectImages[3], cellX + offsetX, cellY - levelHeight * lev + offsetY, 3);
                      swipe[2] = 0;
                      swipe[3] = 0;
                      return;
                  }
              }
          } else if (swipe[2] == 200) {
              if (swipe[3] == 2) {
                  if (frame == 0) {
                      graphics.drawImage(effectImages[7], cellX + offsetX, cellY - levelHeight * lev - 6 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      graphics.drawImage(effectImages[8], cellX + offsetX, cellY - levelHeight * lev + 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      graphics.drawImage(effectImages[6], cellX + offsetX, cellY - levelHeight * lev + 2 + offsetY, 3);
                      swipe[3]--;
                      return;
                  }
              } else if (swipe[3] == 1) {
                  if (frame == 0) {
                      graphics.drawImage(effectImages[10], cellX + offsetX, cellY - levelHeight * lev - 8 + offsetY, 3);
                      return;
                  }
                  if (frame == 1) {
                      graphics.drawImage(effectImages[11], cellX + offsetX + 1, cellY - levelHeight * lev + 2 + offsetY, 3);
                      return;
                  }
                  if (frame == 2) {
                      graphics.drawImage(effectImages[9], cellX + offsetX + 1, cellY - levelHeight * lev + 2 + offsetY, 3);
                      swipe[2] = 0;
                      swipe[3] = 0;
                  }
              }
          }
      }

      /* Draws the row of glyphs for label kind above cell (x, y); zero entries are gaps. */
      private void drawItems(int kind, int x, int y) {
          int cellX = centerX - 130 + (x + y) * 10;
          int cellY = centerY + 30 + (x - y) * 5;
          cellX -= 30;
          cellY -= 45;
          int lev = tiles[x][y] % 10;
          int items = 0;
          for (int i = 0; i < itemRows[languageId][kind - 1].length; i++) {
              if (itemRows[languageId][kind - 1][i] != 0) {
                  if (kind == 6) {
                      if (cellX < 5) {
                          cellX = 5;
                      } else if (cellX > canvasWidth - 70) {
                          cellX = canvasWidth - 70;
                      }
                      if (i % 2 == 0) {
                          if (cellY - (1 - spritesList[1] % 2) - levelHeight * (lev + 1) < 14) {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, 13 + offsetY + 8, 36);
                          } else {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, cellY - (1 - spritesList[1] % 2) - levelHeight * (lev + 1) + offsetY + 8, 36);
                          }
                      } else {
                          if (cellY - spritesList[1] % 2 - levelHeight * (lev + 1) < 14) {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, 14 + offsetY + 8, 36);
                          } else {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, cellY - spritesList[1] % 2 - levelHeight * (lev + 1) + offsetY + 8, 36);
                          }
                      }
                  } else {
                      if (cellX < 5) {
                          cellX = 5;
                      } else if (cellX > canvasWidth - 70) {
                          cellX = canvasWidth - 70;
                      }
                      if (i % 2 == 0) {
                          if (cellY - (1 - spritesList[1] % 2) - levelHeight * (lev + 1) < 14) {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, 13 + 8 + offsetY, 36);
                          } else {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, cellY - (1 - spritesList[1] % 2) - levelHeight * (lev + 1) + 8 + offsetY, 36);
                          }
                      } else {
                          if (cellY - spritesList[1] % 2 - levelHeight * (lev + 1) < 14) {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, 14 + 8 + offsetY, 36);
                          } else {
                              graphics.drawImage(glyphImages[itemRows[languageId][kind - 1][i] - 1], cellX + items + offsetX, cellY - spritesList[1] % 2 - levelHeight * (lev + 1) + 8 + offsetY, 36);
                          }
                      }
                  }

                  items += glyphImages[itemRows[languageId][kind - 1][i] - 1].getWidth();
              } else {
                  items += 6;
              }
          }
      }

    private void drawPanel(int x, int y, int w, int h) {
        graphics.setColor(0xffffaa);
        graphics.fillRect(x - w / 2 + 2, y - h / 2 + 2, w - 5, h - 5);

        graphics.setColor(0xff92aa);
        graphics.fillRect(x - w / 2 + 3, y - h / 2 + 0, w - 7, 3);
        graphics.fillRect(x - w / 2 + 3, y + h / 2 - 3, w - 7, 3);
        graphics.fillRect(x - w / 2 + 0, y - h / 2 + 4, 3, h - 8);
        graphics.fillRect(x + w / 2 - 3, y - h / 2 + 4, 3, h - 8);

        graphics.setColor(0xdb00aa);
        graphics.drawLine(x - w / 2 + 8, y - h / 2 + 2, x + w / 2 - 7, y - h / 2 + 2);
        graphics.drawLine(x - w / 2 + 8, y + h / 2 - 1, x + w / 2 - 7, y + h / 2 - 1);
        graphics.drawLine(x - w / 2 + 2, y - h / 2 + 8, x - w / 2 + 2, y + h / 2 - 8);
        graphics.drawLine(x + w / 2 - 1, y - h / 2 + 8, x + w / 2 - 1, y + h / 2 - 8);

        graphics.setColor(0xffdbaa);
        graphics.drawLine(x - w / 2 + 8, y - h / 2 + 3, x + w / 2 - 7, y - h / 2 + 3);
        graphics.drawLine(x - w / 2 + 8, y + h / 2 - 4, x + w / 2 - 7, y + h / 2 - 4);
        graphics.drawLine(x - w / 2 + 3, y - h / 2 + 8, x - w / 2 + 3, y + h / 2 - 8);
        graphics.drawLine(x + w / 2 - 4, y - h / 2 + 8, x + w / 2 - 4, y + h / 2 - 8);
    }

    private void drawWindow(int x, int y, int w, int h) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x - w / 2, y - h / 2 - 1, w, h + 1);

        graphics.drawImage(cornerTopLeft, x - w / 2, y - h / 2, 36);
        graphics.drawImage(cornerTopRight, x + w / 2 - 1, y - h / 2, 40);

        // bottom edge tiled in 3 px steps
        for (int i = 0; i < w / 3 - 1; i++) {
            graphics.drawImage(edgeBottom, x - w / 2 + i * 3 + 1, y + h / 2 + 10, 36);
        }
        graphics.drawImage(cornerBottomLeft, x - w / 2, y + h / 2 + 10, 36);
        graphics.drawImage(cornerBottomRight, x + w / 2 - 1, y + h / 2 + 10, 40);
        graphics.setColor(0x171765);
        graphics.drawLine(x - w / 2 + 3, y - h / 2 - 3, x + w / 2 - 3, y - h / 2 - 3);
        graphics.drawLine(x - w / 2 + 0, y - h / 2 + 0, x - w / 2 + 0, y + h / 2 + 1);
        graphics.drawLine(x + w / 2 - 1, y - h / 2 + 0, x + w / 2 - 1, y + h / 2 - 1);

        graphics.setColor(0x92b6ff);
        graphics.drawLine(x - w / 2 + 3, y - h / 2 - 2, x + w / 2 - 3, y - h / 2 - 2);
        graphics.drawLine(x - w / 2 + 1, y - h / 2 - 2, x - w / 2 + 1, y + h / 2 + 1);
        graphics.drawLine(x + w / 2 - 2, y - h / 2 + 0, x + w / 2 - 2, y + h / 2 + 0);
    }

    private void drawBorder(int x, int y, int w, int h) {
        graphics.setColor(0xB56D01);
        graphics.drawRect(x - w / 2 + 1, y - h / 2 + 0, w - 3, h - 1);
        graphics.drawRect(x - w / 2 + 0, y - h / 2 + 1, w - 1, h - 3);

        graphics.setColor(0xFFB600);
        graphics.drawRect(x - w / 2 + 1, y - h / 2 + 1, w - 3, h - 3);

        graphics.setColor(0xD9B700);
        graphics.drawRect(x - w / 2 + 2, y - h / 2 + 2, w - 5, h - 5);

        graphics.setColor(0xFFFFA9);
        graphics.fillRect(x - w / 2 + 3, y - h / 2 + 3, w - 6, h - 6);
    }

    public final void keyPressed(int iKey) {
        keyCode = iKey;
        if (gameState == 5) {
            keyState = 1;
            // only digits, '*', '#', soft keys and arrows are handled in this state
            if (iKey == KEY_POUND || iKey == KEY_NUM0 || iKey == KEY_STAR || iKey == KEY_SOFT_LEFT || iKey == KEY_NUM2 || iKey == KEY_FIRE || iKey == KEY_NUM5 || iKey == KEY_SOFT_RIGHT || iKey == KEY_UP
                    || iKey == KEY_DOWN || iKey == KEY_LEFT || iKey == KEY_RIGHT || iKey == KEY_NUM1 || iKey == KEY_NUM3 || iKey == KEY_NUM7 || iKey == KEY_NUM9) {
                processKey();
                keyCode = NO_KEY;
                keyState = 0;
            }
        } else {
            if (gameState == 2) {
                keyState = 3;
            } else {
                keyState = 1;
            }
            processKey();
            keyCode = NO_KEY;
            keyState = 0;
        }
        if (iKey == -11) {
            puzzle.destroyApp(true);
        }
    }

    public final void keyReleased(int iKey) {
        if (keyState == 2) {
            keyCode = NO_KEY;
            keyState = 0;
        }
        if (keyState == 1) {
            keyState = 3;
        }
    }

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
            animStep = 0;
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
                    loadLanguageBlock(0);
                    loadButtons(6);
                    return;
                }
                if (subState == 12) {
                    subState = 18;
                    menuCursor[1] = 0;
                    clearResources();
                    loadLanguageBlock(0);
                    loadButtons(6);
                    return;
                }
                if (subState == 20) {
                    subState = 18;
                    clearResources();
                    loadLanguageBlock(0);
                    loadButtons(6);
                    menuCursor[1] = 1;
                    return;
                }
                if (subState == 19) {
                    subState = 0;
                    menuCursor[1] = 0;
                    return;
                }
                if (subState == 0) {
                    loadLanguageBlock(0);
                    setupDialog(2);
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
                    if (confirmed) {
                        gameState = 28;
                        loadLanguageBlock(1);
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
                    releaseTileImages();
                    clearResources();
                    loadLanguageBlock(0);
                    loadButtons(6);
                    return;
                }
                if (subState == 17) {
                    subState = 0;
                    menuCursor[0] = 4;
                    clearResources();
                    loadLanguageBlock(0);
                    loadButtons(6);
                    return;
                }
                if (subState != 7 && subState != 8 && subState != 9 && subState != 10) {
                    return;
                }
                helpPage = 0;
                helpVisible = false;
                subState = 6;
                clearResources();
                loadLanguageBlock(0);
                loadButtons(6);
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
                        loadLanguageBlock(4);
                        loadMenuButtons();
                    } else if (menuCursor[0] == 2) {
                        gameState = 28;
                        nextState = 12;
                        loadLanguageBlock(2);
                        setupHowToPlay();
                        scrollOffset = 0;
                        subState = 4;
                    } else if (menuCursor[0] == 3) {
                        subState = 6;
                    } else if (menuCursor[0] == 4) {
                        loadLanguageBlock(0);
                        setupDialog(2);
                        subState = 17;
                        menuCursor[0] = 0;
                    }
                    for (int i = 0; i < 7; i++) {
                        menuOffsets[i] = 0;
                    }
                    return;
                }
                if (subState == 12) {
                    dialogStep = 1;
                    return;
                }
                if (subState == 18) {
                    if (menuCursor[1] == 0) {
                        if (level <= 1) {
                            nextState = 5;
                            gameState = 28;
                            autoMode = 0;
                            level = 1;
                            saveStage();
                            startLevel();
                            dialogStep = 0;
                            clearResources();
                            loadLanguageBlock(5);
                            loadLabels(0);
                            loadLanguageBlock(1);
                            return;
                        }
                        setupDialog(0);
                        subState = 12;
                        loadLanguageBlock(5);
                        loadLabels(0);
                        return;
                    }
                    if (menuCursor[1] == 1) {
                        setupDialog(1);
                        loadLanguageBlock(5);
                        loadLabels(0);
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
                    if (hasSaveData() == 0) {
                        nextState = 5;
                        gameState = 28;
                        autoMode = 0;
                        level = 1;
                        startLevel();
                    }
                    return;
                }
                if (subState == 20) {
                    confirmStep = 1;
                    return;
                }
                if (subState == 17) {
                    puzzle.destroyApp(true);
                    return;
                }
                if (subState != 4) {
                    if (subState == 1) {
                        if (menuCursor[1] == 0) {
                            bestScore = 0;
                            if (hasSaveData() != 1) {
                                if (menuCursor[1] == 1) {
                                    loadProgress();
                                    delay = 100;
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
                            loadLanguageBlock(3);
                            setupHelpPage(0);
                            subState = 7;
                            return;
                        }
                        if (menuCursor[1] == 1) {
                            helpVisible = true;
                            loadLanguageBlock(3);
                            setupHelpPage(1);
                            subState = 8;
                            return;
                        }
                        if (menuCursor[1] == 2) {
                            helpVisible = true;
                            loadLanguageBlock(3);
                            setupHelpPage(2);
                            subState = 9;
                            return;
                        }
                        if (menuCursor[1] == 3) {
                            helpVisible = true;
                            loadLanguageBlock(3);
                            setupHelpPage(3);
                            subState = 10;
                        }
                    }
                }
                return;

            case KEY_RIGHT:
                if (subState == 5) {
                    if (menuCursor[1] == 0) {
                        soundSetting++;
                        if (soundSetting > 1) {
                            soundSetting = 0;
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
                        gameSpeed++;
                        if (gameSpeed > 2) {
                            gameSpeed = 0;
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
                        soundSetting--;
                        if (soundSetting < 0) {
                            soundSetting = 1;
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
                        gameSpeed--;
                        if (gameSpeed < 0) {
                            gameSpeed = 2;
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
                        if (hasSaveData() == 1) {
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
                        if (hasSaveData() == 1) {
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
                        loadMenuImages();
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
                    if (cheatsEnabled) {
                        gameState = 27;
                    }
                    break;

                case KEY_SOFT_LEFT:
                    loadMenuImages();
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
                                if (soundSetting != 0) {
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
                                    if (cellState[obstX][obstY] != EMPTY) {
                                        actors[activeSprite][4] = 0;
                                    }
                                } else if (tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                        && cellType[movingX][movingY] / 10 == 7) {
                                    actors[activeSprite][4] = 4;
                                    if (cellState[obstX][obstY] != EMPTY) {
                                        actors[activeSprite][4] = 0;
                                    }
                                }
                            } else if (actors[activeSprite][2] == 1) {
                                digitBase *= 10;
                                if (tiles[obstX][obstY] % (digitBase * 10) / digitBase == 4
                                        && tiles[movingX][movingY] % 10 >= tiles[twoX][twoY] % 10) {
                                    actors[activeSprite][4] = 5;
                                    spritesList[0] = 2;
                                    spritesList[1] = 0;
                                    spritesList[2] = actors[activeSprite][0];
                                    spritesList[3] = actors[activeSprite][1];
                                    for (int i = 0; i < pieceCount; i++) {
                                        if (actors[i][0] == twoX && actors[i][1] == twoY) {
                                            actors[activeSprite][4] = 0;
                                            break;
                                        }
                                    }
                                } else if (tiles[obstX][obstY] % digitBase / (digitBase / 10) == 4
                                        && tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                        && cellType[movingX][movingY] / 10 == 7) {
                                    actors[activeSprite][4] = 5;
                                    spritesList[0] = 2;
                                    spritesList[1] = 0;
                                    spritesList[2] = actors[activeSprite][0];
                                    spritesList[3] = actors[activeSprite][1];
                                    for (int i = 0; i < pieceCount; i++) {
                                        if (actors[i][0] == twoX && actors[i][1] == twoY) {
                                            actors[activeSprite][4] = 0;
                                            break;
                                        }
                                    }
                                }
                                if (actors[activeSprite][0] + dRow + dRow < BOARD_SIZE
                                        && actors[activeSprite][0] + dRow + dRow > 0
                                        && actors[activeSprite][1] + dCol + dCol < BOARD_SIZE
                                        && actors[activeSprite][1] + dCol + dCol > 0
                                        && (cellType[actors[activeSprite][0] + dRow + dRow][actors[activeSprite][1]
                                                + dCol + dCol] / 100 == 6
                                                || cellType[actors[activeSprite][0] + dRow
                                                        + dRow][actors[activeSprite][1] + dCol + dCol] / 10 == 7)) {
                                    actors[activeSprite][4] = 0;
                                }
                            } else if (actors[activeSprite][2] == 2) {
                                for (int i = 0; i < pieceCount; i++) {
                                    if (actors[i][0] == obstX && actors[i][1] == obstY
                                            && tiles[movingX][movingY] % 10 == tiles[obstX][obstY] % 10
                                            && cellState[groupX][groupY] == EMPTY) {
                                        pieceValue = tiles[groupX][groupY] % 10;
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
                                for (int i = 0; i < pieceCount; i++) {
                                    if (actors[i][0] == obstX && actors[i][1] == obstY
                                            && cellState[leaveX][leaveY] == EMPTY) {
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
                                    + 1 + lastMove)] != EMPTY) {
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
                                    + 1 + lastMove)] != EMPTY) {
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

                    for (int ll = 0; ll < pieceCount; ll++) {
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
                                    - 1 - lastMove)] != EMPTY) {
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
                                    - 1 - lastMove)] != EMPTY) {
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

                    for (int ll = 0; ll < pieceCount; ll++) {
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
                                    + lastMove][actors[activeSprite][1]] != EMPTY) {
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
                                    + lastMove][actors[activeSprite][1]] != EMPTY) {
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

                    for (int ll = 0; ll < pieceCount; ll++) {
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
                                    - 1 - lastMove][actors[activeSprite][1]] != EMPTY) {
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
                                    - 1 - lastMove][actors[activeSprite][1]] != EMPTY) {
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

                    for (int ll = 0; ll < pieceCount; ll++) {
                        if (actors[ll][0] == actors[activeSprite][0] - 1
                                && actors[ll][1] == actors[activeSprite][1]) {
                            actors[activeSprite][4] = 0;
                        }
                    }
                    return;

                case KEY_POUND:
                    if (gameState == 5) {
                        if (countsDown) {
                            bestScore--;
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
                        if (activeSprite >= pieceCount) {
                            activeSprite = 0;
                        }
                        if (pieceCount != 1) {
                            actors[activeSprite][4] = 9;
                            actors[activeSprite][13] = 1;
                            if (cellState[actors[activeSprite][0]][actors[activeSprite][1]] >= 10
                                    && cellState[actors[activeSprite][0]][actors[activeSprite][1]] < EMPTY) {
                                int temp = cellState[actors[activeSprite][0]][actors[activeSprite][1]] / 10 - 1;
                                cellState[actors[activeSprite][0]][actors[activeSprite][1]] = (cellState[actors[activeSprite][0]][actors[activeSprite][1]]
                                        % 10 + 1) * 10 + temp;
                            }
                        }
                    }
                    break;

                case KEY_NUM2:
                    pendingY = (farDiagonal - nearDiagonal + 2 + nearHeight) * 10;
                    if (screenHeight - 20 < pendingY && ((pendingY - screenHeight) / 2 - offsetY) / 10 > 1) {
                        offsetY += 30;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM4:
                    pendingX = (boardHeight - minDiagonal + 2) * 14;
                    if (screenWidth < pendingX && ((pendingX - screenWidth) / 2 - offsetX) / 20 > -1) {
                        offsetX += 20;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM6:
                    pendingX = (boardHeight - minDiagonal + 2) * 14;
                    if (screenWidth < pendingX && ((pendingX - screenWidth) / 2 + offsetX) / 20 > -1) {
                        offsetX -= 20;
                        gameState = 6;
                        return;
                    }
                    break;

                case KEY_NUM8:
                    pendingY = (farDiagonal - nearDiagonal + 2 + nearHeight) * 10;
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
            pendingSave = false;
            confirmed = false;
            for (int i = 0; i < 7; i++) {
                menuOffsets[i] = -270;
            }
            animStep = 0;
            clearResources();
            loadLanguageBlock(0);
            loadButtons(6);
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
                    if (soundSetting == 0 && (level >= 4 || announceFlag)) {
                        playSound(backLevel, true);
                    }
                    gameState = 6;
                    setupPage(3);
                    return;
                case 1:
                    gameState = 28;
                    nextState = 12;
                    clearResources();
                    loadLanguageBlock(4);
                    loadMenuButtons();
                    menuCursor[1] = 0;
                    subState = 5;
                    hintFlag = 0;
                    return;
                case 2:
                    gameState = 28;
                    nextState = 12;
                    clearResources();
                    loadLanguageBlock(4);
                    loadMenuButtons();
                    clearResources();
                    loadLanguageBlock(2);
                    setupHowToPlay();
                    subState = 4;
                    animFlag = 0;
                    scrollOffset = 0;
                    return;
                case 3:
                    clearResources();
                    loadLanguageBlock(0);
                    setupDialog(3);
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
                pendingSave = false;
                confirmed = false;
                for (int i = 0; i < 7; i++) {
                    menuOffsets[i] = -270;
                }
                animStep = 0;
                clearResources();
                loadLanguageBlock(0);
                loadButtons(6);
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
                soundSetting++;
                if (soundSetting > 1) {
                    soundSetting = 0;
                }
                break;
            case KEY_LEFT:
                soundSetting--;
                if (soundSetting < 0) {
                    soundSetting = 1;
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

	private void saveStage() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(bestScore);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	private void saveStageIfReached() {
		int i = 1;
		try {
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			if (recordStore.getNextRecordID() != 1) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
				i = new DataInputStream(byteArrayInputStream).readInt();
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
		try {
			if (level < i) {
				return;
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			dataOutputStream.writeInt(level);
			dataOutputStream.writeInt(bestScore);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	private void saveOptions() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			RecordStore recordStore = RecordStore.openRecordStore("option_", true);
			dataOutputStream.writeInt(soundSetting);
			dataOutputStream.writeInt(languageId);
			dataOutputStream.writeInt(gameSpeed);
			dataOutputStream.writeInt(endingFlag);
			byte[] buffer = byteArrayOutputStream.toByteArray();
			if (recordStore.getNextRecordID() == 1) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {

		}
	}

	private int loadOptions() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("option_", true);
			if (recordStore.getNextRecordID() == 1) {
				recordStore.closeRecordStore();
				return 0;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			soundSetting = dataInputStream.readInt();
			languageId = dataInputStream.readInt();
			gameSpeed = dataInputStream.readInt();
			endingFlag = dataInputStream.readInt();
			recordStore.closeRecordStore();
			return 1;
		} catch (Exception exception) {
			return 0;
		}
	}

	private static int hasSaveData() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			if (recordStore.getNextRecordID() != 1) {
				recordStore.closeRecordStore();
				return 1;
			}
			recordStore.closeRecordStore();
			return 0;
		} catch (Exception exception) {
			return 1;
		}
	}

	private int loadProgress() {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("gameData", true);
			if (recordStore.getNextRecordID() == 1) {
				level = 1;
				recordStore.closeRecordStore();
				return 0;
			}
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			level = dataInputStream.readInt();
			bestScore = dataInputStream.readInt();
			if (level == 0) {
				level = 1;
			}
			recordStore.closeRecordStore();
			return 1;
		} catch (Exception exception) {
			return 0;
		}
	}

	private void setupHowToPlay() {
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		textTop = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4 - 13;
		chunkText = readChunk(0);
		renderer.setSeparator(';');
		textLines = renderer.wrapText(chunkText, renderer.fontWidth * 19, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = textLines.length;
		pageCount = renderer.computeOffset(linesPerPage);

		for (int i = 0; i < 8; i++) {
			pageText = readChunk(i + 1);
			renderer.setSeparator(';');
			menuEntries[i] = renderer.wrapText(pageText, renderer.fontWidth * 19, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight,
					renderer.fontHeight / 2);
		}
	}

	private void setupHelpPage(int screen) {
		switch (screen) {
		case 0:
			linesPerPage = 9;
			break;
		case 1:
			linesPerPage = 10;
			break;
		case 2:
			linesPerPage = 9;
			break;
		case 3:
			linesPerPage = 9;
			break;
		}
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		if (screen == 2) {
			textTop = 25;
		} else if (screen == 3) {
			textTop = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4 - 12;
		} else {
			textTop = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 5 - 6;
		}
		if (screen == 0) {
			chunkText = readChunk(0);
			versionBytes = versionText.getBytes();
			suffixBytes = readChunk(4);
			combinedText = new byte[chunkText.length + versionBytes.length + suffixBytes.length];
			System.arraycopy(chunkText, 0, combinedText, 0, chunkText.length);
			System.arraycopy(versionBytes, 0, combinedText, chunkText.length, versionBytes.length);
			System.arraycopy(suffixBytes, 0, combinedText, chunkText.length + versionBytes.length, suffixBytes.length);
			renderer.setSeparator(';');
			textLines = renderer.wrapText(combinedText, 110, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
			System.out.println(new StringBuffer("util.fontWidth === ").append(renderer.fontWidth).toString());
		} else {
			chunkText = readChunk(screen);
			renderer.setSeparator(';');
			textLines = renderer.wrapText(chunkText, renderer.fontWidth * 20, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		}
		entryCount = textLines.length;
		pageCount = renderer.computeOffset(linesPerPage);
	}

	private void loadButtons(int i) {
		buttonLabels = readChunkArray(i);
	}

	private void setupDialog(int panel) {
		switch (panel) {
		case 0:
			linesPerPage = 7;
			break;
		case 1:
			linesPerPage = 2;
			break;
		case 2:
			linesPerPage = 3;
			break;
		case 3:
			linesPerPage = 3;
			break;
		}
		cursorY = (canvasHeight - 64 - 15) / 2;
		if (panel == 2 || panel == 3) {
			textTop = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 3;
		} else {
			textTop = canvasHeight - 15 - cursorY - renderer.fontHeight / 2 * 3 * 4;
		}
		chunkText = readChunk(panel);
		renderer.setSeparator(';');
		textLines = renderer.wrapText(chunkText, renderer.fontWidth * 18, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = textLines.length;
		pageCount = renderer.computeOffset(linesPerPage);
	}

	private void loadMenuButtons() {
		buttonLabels = readChunkArray(0);
	}

	private void loadLabels(int i) {
		if (i == 1) {
			promptLabels = null;
			promptLabels = readChunkArray(i);
		} else {
			gameLabels = null;
			gameLabels = readChunkArray(i);
		}
	}

	private void setupEndingText(int titleId) {
		linesPerPage = 7;
		cursorY = (canvasHeight - 64 - 15) / 2;
		textTop = canvasHeight - 13 - cursorY - renderer.fontHeight / 2 * 3 * 3;
		chunkText = readChunk(titleId);
		renderer.setSeparator(';');
		textLines = renderer.wrapText(chunkText, renderer.fontWidth * 20, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
		entryCount = textLines.length;
		pageCount = renderer.computeOffset(linesPerPage);
	}

	private void setupPage(int pageType) {

		switch (pageType) {
		case 0:
			linesPerPage = 3;
			break;
		case 1:
			linesPerPage = 3;
			break;
		case 2:
			linesPerPage = 3;
			break;
		case 3:
			linesPerPage = 2;
			break;
		}
		if (pageType != 4) {
			cursorY = (canvasHeight - 64 - 15) / 2;
			textTop = canvasHeight - 13 - cursorY - renderer.fontHeight / 2 * 3 * 3;
			chunkText = readChunk(pageType);
			renderer.setSeparator(';');
			textLines = renderer.wrapText(chunkText, renderer.fontWidth * 17, (renderer.fontHeight + renderer.fontHeight / 2) * linesPerPage, renderer.fontWidth, renderer.fontHeight, renderer.fontHeight / 2);
			entryCount = textLines.length;
			pageCount = renderer.computeOffset(linesPerPage);
			return;
		}
		buttonLabels = readChunkArray(pageType);
	}

	private void clearResources() {
		renderer.freeBuffer(0);
		renderer.freeBuffer(1);
		chunkText = null;
		combinedText = null;
		textLines = null;
		buttonLabels = null;
	}

	private void loadLanguageBlock(int block) {
		renderer.freeBuffer(0);
		renderer.freeBuffer(1);
		chunkText = null;
		combinedText = null;
		renderer.allocBuffer(0, 5100, 65);
		renderer.allocBuffer(1, 4000, 1);
		openLanguageBlock(languageId, block);
	}

	private void openLanguageBlock(int language, int block) {
		renderer.openArchive(new StringBuffer("/imgs/").append(language).append("language.mgd").toString());
		renderer.loadBlock(block, 1);
		renderer.closeArchive();
	}

	private byte[] readChunk(int index) {
		renderer.selectEntry(index, 1);
		return renderer.readEntry(1);
	}

	private byte[][] readChunkArray(int chunkIndex) {
		renderer.selectEntry(chunkIndex, 1);
		int chunkCount = renderer.entryCounts[1][0];
		byte[][] chunks = new byte[chunkCount][];
		for (int i = 0; i < chunkCount; i++) {
			chunks[i] = renderer.readEntry(1);
		}
		return chunks;
	}

	private void playSound(int id, boolean loop) {
		if (soundSetting == 1) {
			return;
		}
		if (lastSoundId == id && loop) {
			return;
		}
		soundPending = true;
		soundId = id;
		soundLoop = loop;
		lastSoundId = id;
	}

	private void stopSound() {
		soundLoop = false;
		lastSoundId = -1;
		music.stop();
	}

	private void flushSound() {
		if (soundPending) {
			soundPending = false;
			music.play(soundId, soundLoop);
		}
	}

	public final void showNotify() {
		if (gameState == 5 && (subState == 5 || subState == 12 || subState == 4)) {
			loadMenuImages();
			menuCursor[1] = 0;
			setupPage(4);
			gameState = 15;
			stopSound();
		}
		splashVisible = true;
	}

	public final void hideNotify() {

		stopSound();
		splashVisible = false;
	}

	private void loadMap(int stageNum) { // stageNum is 1-based
		stageNum--;
		renderer.openMap(this, "/imgs/mapData.mgd");

		renderer.readMap(this, stageNum);
		renderer.closeMap();
	}

	private void drawLoadingBar() {

		graphics.setColor(16777215);

		graphics.fillRect(0, 0, canvasWidth, canvasHeight);

		graphics.drawImage(loadingBarImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(canvasWidth / 2 - loadingBarFrame.getWidth() / 2, canvasHeight / 2 - loadingBarFrame.getHeight() / 2, loadingBarFrame
				.getWidth()
				/ 10 * introFrame, canvasHeight / 2 + loadingBarFrame.getHeight() / 2);
		graphics.drawImage(loadingBarFrame, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		renderer.drawText(graphics, gameLabels[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void handleMenuKey(int key) {
		switch (gameState) {
		case 28:
			if (key == KEY_SOFT_LEFT && nextState == 5) {
				menuCursor[1] = 0;
				setupPage(4);
				gameState = 30;
			}
			break;
		case 30: // menu
			switch (key) {
			case KEY_UP:
				menuCursor[1]--;
				if (menuCursor[1] < 0) {
					menuCursor[1] = 1;
				}
				break;
			case KEY_DOWN:
				menuCursor[1]++;
				if (menuCursor[1] > 1) {
					menuCursor[1] = 0;
				}
				break;
			case KEY_FIRE:
				gameState = 28;
				if (menuCursor[1] == 1) {
					nextState = 8;
					bonusFlag = false;
					subState = 0;
					pendingSave = false;
					confirmed = false;
					for (int i = 0; i < 7; i++) {
						menuOffsets[i] = -270;
					}
					animStep = 0;

					clearResources();
					loadLanguageBlock(0);
					loadButtons(6);
					introFrame = 0;
					try {
						menuImage = null;
						menuImage = Image.createImage("/imgs/menu.png");
					} catch (Exception _ex) {
					}
				}
				break;
			case KEY_SOFT_LEFT:
				gameState = 28;
				if (menuCursor[1] == 1) {
					nextState = 8;
					bonusFlag = false;
					subState = 0;
					pendingSave = false;
					confirmed = false;
					for (int i = 0; i < 7; i++) {
						menuOffsets[i] = -270;
					}
					animStep = 0;

					clearResources();
					loadLanguageBlock(0);
					loadButtons(6);
					introFrame = 0;
					try {
						menuImage = null;
						menuImage = Image.createImage("/imgs/menu.png");
					} catch (Exception _ex) {
					}
				}
				break;
			}
			break;
		}
	}

	private void drawMenuSelection() {
		graphics.setColor(16777215);
		graphics.fillRect(centerX - 48, centerY - 24, 96, 48);
		graphics.fillRect(0, canvasHeight - 30, canvasWidth, 30);
		graphics.setColor(4456618);
		graphics.drawRect(centerX - 48, centerY - 24, 96, 48);
		graphics.setColor(52479);
		graphics.drawRect(centerX - 47, centerY - 23, 94, 46);
		graphics.setColor(16678413);
		graphics.fillRect(centerX - 46, centerY - 16 + menuCursor[1] * 20, 93, 12);
		renderer.drawText(graphics, buttonLabels[0], centerX, centerY - 35 + 20, Graphics.HCENTER | Graphics.TOP);
		renderer.drawText(graphics, buttonLabels[3], centerX, centerY - 35 + 40, Graphics.HCENTER | Graphics.TOP);
		renderer.drawText(graphics, promptLabels[1], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void drawList(byte[][] keyBytes, int page, int rows, int pages, int centerOffset, int listTop) {

		// Fits on one page: center the lines vertically
		if (keyBytes.length <= rows)
		{
			int top = centerY - (keyBytes.length % 2 == 0 ? keyBytes.length / 2 * (renderer.fontHeight + 2) : keyBytes.length / 2
					* (renderer.fontHeight + 2) + (renderer.fontHeight + 2) / 2);
			for (int jRow = 0; jRow < keyBytes.length; jRow++) {
				renderer.drawText(graphics, keyBytes[jRow], centerX, top + jRow * (renderer.fontHeight + 2) + centerOffset, Graphics.HCENTER
						| Graphics.TOP);
			}
		} else {
			// Draw the current page; the last page may be partly filled
			int row;
			for (row = 0; row < (page != pages - 1 ? rows
					: keyBytes.length % rows == 0 ? rows : keyBytes.length % rows); row++) {
				renderer.drawText(graphics, textLines[page * rows + row], centerX, row * (renderer.fontHeight + 2)
						+ (canvasHeight == 160 ? listTop + renderer.fontHeight + 2 : listTop), Graphics.HCENTER | Graphics.TOP);
			}

		}
	}

	private void startMenu() {
		try {
			menuImage = null;
			menuImage = Image.createImage("/imgs/menu.png");
			loadLanguageBlock(4);
			loadMenuButtons();
			loadLanguageBlock(5);
			loadLabels(1);
		} catch (Exception _ex) {
		}
	}

	private void startMenuIfAllowed() {
		try {
			if (endingFlag == 1) {
				return;
			}
			menuImage = null;
			menuImage = Image.createImage("/imgs/menu.png");
			loadLanguageBlock(4);
			loadMenuButtons();
			loadLanguageBlock(5);
			loadLabels(1);
			return;
		} catch (Exception _ex) {
		}
	}

	// Leaves the title screen: the main menu's texts in the chosen language
	private void initMainMenu() {
		resetMenu();
	}

	private void resetMenu() {
		clearResources();
		loadLanguageBlock(5);
		loadLabels(1);
		loadLabels(0);
	}

	private void setKeyMapping(String model) {
		if (model.equals("MOTO1")) {
			keyLeft = -20;
			keyRight = -21;
			keyStart = -22;
			keyUp = -1;
			keySoftLeft = -6;
			keyDown = -2;
			keyFire = -5;
		} else if (model.equals("MOTO2")) {
			keyLeft = 20;
			keyRight = 21;
			keyStart = 22;
			keyUp = 1;
			keySoftLeft = 6;
			keyDown = 2;
			keyFire = 5;
		} else {
			keyLeft = -5;
			keyRight = -6;
			keyStart = -7;
			keyUp = -1;
			keySoftLeft = -2;
			keyDown = -3;
			keyFire = -4;
		}
	}

	private void drawTiledBackground() {
		for (int k = 0; k < canvasHeight / backImage.getHeight(); k++) {

			bufferGraphics.drawImage(backImage, 0, backImage.getHeight() * k, Graphics.TOP | Graphics.LEFT);
		}
	}

}
