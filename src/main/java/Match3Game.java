/*
 * Runs one timed match-three round on an 8x8 board: the player swaps neighbouring tiles to form
 * runs of three or more, runs longer than three leave power-ups, and the round ends when the clock
 * runs out or every cell is marked cleared. A single state value drives everything: setState does
 * the entry work of each state and tick advances timers, animates the pooled BoardPiece objects
 * and moves to the next state once the tiles have settled. Keys are queued by handleKey and
 * handled at the start of tick by handleKey2, which moves the cursor and calls selectCell. The int
 * mirror cellTypes is what findMatches and findSwap search, so it is rebuilt from the pool with
 * fillCellColors before every search. Tutorial and status messages are queued once each and shown
 * one at a time as a modal dialog that freezes the board until it closes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Match3Game extends IdleScreen
{
    /**
     * Milliseconds between two random colour swaps in ST_SHUFFLE; tick performs one swap for each
     * whole interval that has passed and carries the rest.
     */
    private static final int SHUFFLE_INTERVAL = 20;
    /**
     * Cell size in pixels, so the board is 8 * 28 = 224 pixels on each side; computeLayout centres
     * that square.
     */
    private static final int TILE_SIZE = 28;
    private static final int BOARD_COLS = 8;
    private static final int BOARD_ROWS = 8;
    /**
     * Cells are indexed row by row, cell = row * 8 + column, so 0 is the top-left cell and 63 the
     * bottom-right one.
     */
    private static final int BOARD_AREA = 64;
    /**
     * Pool size; fillBoard takes 64 pieces from it and refills take the next inactive pieces,
     * searched round-robin.
     */
    private static final int TILE_POOL = 100;

    /**
     * Round states, changed only through setState. Play loops SELECTING, SWAP_PREVIEW, SWAPPING_1,
     * then MATCHING and REFILL_START until no run is left, or SWAPPING_2 to swap back when the
     * swap made no run.
     */
    private static final int ST_IDLE = 0;
    private static final int ST_REFILL_START = 1;
    private static final int ST_SELECTING = 2;
    private static final int ST_SWAP_PREVIEW = 3;
    private static final int ST_SWAPPING_1 = 4;
    private static final int ST_SWAPPING_2 = 5;
    private static final int ST_MATCHING = 6;
    private static final int ST_FRAME_DONE = 7;
    private static final int ST_BLINKING = 8;
    private static final int ST_DEFEATED = 9;
    private static final int ST_LEVELUP = 10;
    private static final int ST_VICTORY = 11;
    private static final int ST_NO_MOVES = 12;
    private static final int ST_POWERUP_ACK = 13;
    private static final int ST_SHUFFLE = 14;
    private static final int ST_WAITING = 15;

    /**
     * Value of result read through getResult; ST_VICTORY chooses between the two target codes, and
     * leaving the defeat panel sets RESULT_NONE.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_BELOW_TARGET = 1;
    private static final int RESULT_REACHED_TARGET = 2;

    /**
     * Sprite indices of power-up tiles. refillBoard makes them as 6 plus the weighted type, so
     * type 0 of a level's weights becomes PU_ROW_CLEAR; findMatches never extends a run through
     * values of 6 or more.
     */
    private static final int PU_ROW_CLEAR = 6;
    private static final int PU_COL_CLEAR = 7;
    private static final int PU_3X3_CLEAR = 8;
    private static final int PU_RANDOM_ERASE = 9;
    private static final int PU_EXTRA_TIME = 10;
    private static final int PU_SHUFFLE = 11;

    /**
     * Indices into messageShown, messageTextIds and messageImageIds. Power-up intros use
     * MSG_POWERUP_FIRST plus the power-up offset, giving 9 to 14 for sprites 6 to 11.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_COMBO_INTRO = 1;
    private static final int MSG_SWAP_TUTORIAL = 3;
    private static final int MSG_SWAP_TUTORIAL_SELECT = 4;
    private static final int MSG_SWAP_TUTORIAL_DONE = 5;
    private static final int MSG_TIME_LOW = 6;
    private static final int MSG_TIME_SPENT = 7;
    private static final int MSG_POWERUP_TUTORIAL = 8;
    private static final int MSG_POWERUP_FIRST = 9;

    /**
     * Values of BoardPiece.animState as read here: allTilesIdle waits for ANIM_IDLE, and tileAt
     * and the match code skip ANIM_REMOVED tiles.
     */
    private static final int ANIM_IDLE = 0;
    private static final int ANIM_SPAWN = 1;
    private static final int ANIM_COLLAPSE = 2;
    private static final int ANIM_DROP_IN = 3;
    private static final int ANIM_REMOVED = 4;

    /**
     * True when computeLayout finds the screen wider than tall; paintGauge then draws the upright
     * gauge on the right.
     */
    private boolean landscape = false;

    /**
     * Set when the level defines no colour count; tiles then take random
     * colours from 2 to 5 while {@link #colorCount} falls back to 4.
     */
    private boolean randomColors;

    private boolean paused = false;
    /**
     * When set, the next setState skips its onEnter call once and clears the flag; the constructor
     * sets it before its first setState.
     */
    private boolean skipNextOnEnter;

    /** Tile pool reused across refills; see {@link #TILE_POOL}. */
    private BoardPiece[] tiles = new BoardPiece[TILE_POOL];

    /** Round-robin allocation cursor for {@link #tiles}. */
    private int nextTileIndex = 0;

    /** Match groups filled by {@link #findMatches(int[], Vector[])}, one vector per found run. */
    private Vector[] colorGroups = new Vector[22];

    /**
     * Two tiles whose swap makes a match, filled by {@link #findSwap(int[], Vector)};
     * empty when the board has no move left.
     */
    private Vector selectedTiles = new Vector(4);

    /**
     * Per-colour quota used by {@link #refillBoard()} so that the new tiles
     * are spread roughly evenly over the {@link #colorCount} colours.
     */
    private int[] colorQuotas;

    /**
     * Sprite index of the tile in each cell (colours below 6, power-ups from 6)
     * or {@code -1} for a hole. Speculative swaps in {@link #findSwap(int[], Vector)}
     * change and restore entries of this buffer.
     */
    private final int[] cellTypes = new int[BOARD_AREA];

    /** Per-cell state; the board counts as cleared when no active cell is 0. */
    public int[] cellStates;

    /** Milliseconds accumulated between shuffle steps in {@link #ST_SHUFFLE}. */
    private int shuffleTimer;

    /**
     * Number of tile colours, 0 to colorCount - 1, used by fillBoard and by the refill quotas.
     */
    public int colorCount;

    /**
     * Round length in milliseconds (level setting times 1000) and the full scale of the gauge.
     */
    public int maxGauge;
    /**
     * Time in milliseconds; finishing with less time left than this gives RESULT_BELOW_TARGET, and
     * the gauge draws a marker at this fraction of maxGauge.
     */
    public int targetGauge;
    /**
     * Countdown in milliseconds, lowered in tick only during play after the first selection;
     * PU_EXTRA_TIME raises it up to maxGauge.
     */
    private int timeLeft = 0;
    /** Milliseconds elapsed in {@link #state}. */
    private int stateTime = 0;
    private int state = 0;
    private int result = 0;
    /**
     * Row into the Config level tables, taken from game.getViewX() when the level loads.
     */
    private int levelIndex = 0;
    /**
     * Returned by every tick; stays 0 while the round is in progress and becomes 101 or 102 when
     * an end or defeat dialog is confirmed.
     */
    private int returnCode;
    /**
     * While above zero the cell backgrounds blink (lit for 300 of every 800 ms); tick lowers it by
     * the elapsed time, and 1901 is set when a notice is queued.
     */
    private int messageTimer = 0;
    /**
     * Number of MATCHING passes since the last entry into ST_SELECTING, so it counts the cascades
     * of one move.
     */
    private int refillCount = 0;
    /**
     * The two tiles of the current swap: the first is set in ST_SELECTING, the second in
     * ST_SWAP_PREVIEW, and both are painted with markers until the swap settles.
     */
    private BoardPiece firstSelected = null;
    private BoardPiece secondSelected = null;
    /**
     * True just after a first tile was picked; tick clears it in every state other than
     * ST_SWAP_PREVIEW.
     */
    private boolean swapPending;

    /** True while the swap tutorial limits input to {@link #primaryTile} and {@link #secondaryTile}. */
    private boolean swapTutorial = false;

    /** Set once the swap tutorial has been completed. */
    public static boolean swapTutorialDone = false;
    /**
     * Tiles the tutorials want pressed: primaryTile first, then secondaryTile as the swap partner.
     */
    private BoardPiece primaryTile = null;
    private BoardPiece secondaryTile = null;

    /** True while the power-up tutorial limits input to {@link #primaryTile}. */
    private boolean powerupTutorial = false;

    /**
     * Set by the first selection outside a tutorial; the clock does not run before it.
     */
    private boolean selectionMade = false;
    private GameEngine game;

    /** Cell index of the player cursor ({@code row * BOARD_COLS + col}). */
    private int cursorCell;

    /** Number of power-ups to spawn on the next refill, one per match longer than three. */
    private int pendingPowerups;

    /** Cells of matches longer than three; power-ups spawn on random ones of them. */
    private Vector pendingPowerupCells = new Vector(10);
    /**
     * Frame offset of the gauge marker: it falls by the elapsed time while timeLeft is below
     * targetGauge and climbs back to markerDuration otherwise; the marker is drawn with markerDuration
     * - markerTime.
     */
    private int markerTime;
    /**
     * Duration of sprite 20, the upper bound of markerTime.
     */
    private int markerDuration;
    /**
     * Ten key slots as (type, key) pairs at even and odd indices; handleKey drops a key when every
     * slot is taken.
     */
    private int[] keyQueue = new int[20];
    /**
     * Animation ids loaded by index into sprites; the code here draws sprites 7, 8, 9, 10, 12, 20,
     * 21 and 22 directly.
     */
    private static final int[] tileImageIds = {655363, 655364, 655365, 655366, 655367, 655368, 655373, 655376, 655369, 655370,
            655371, 655375, 655377, 655381, 655378, 655380, 655379, 655383, 655382, 655374, 655493, 655372, 655484};
    public final Sprite[] sprites;

    /** Set in {@link #computeLayout()} on short screens; the gauge is then drawn as a bar above the board. */
    private boolean compactLayout;

    /** Pixel position of the top-left cell, set in {@link #computeLayout()}. */
    public static int boardX;
    private static int boardY;

    /** Cleared when a new board starts; set when the defeat panel is left without choosing option 2. */
    public static boolean gameOver;

    /** Set when the end-of-level dialog opens; cleared when it is confirmed. */
    public static boolean endRequested;

    /** Number of consecutive swaps that made no match. */
    private static int missedSwaps = 0;

    /** Overlay text ids per message index. */
    private static final int[] messageTextIds = {262, 263, 264, 265, 266, 267, 274, 275, 277, 278, 279, 280, 281, 282, 283};

    /** Overlay image ids per message index, {@code -1} for none. */
    private static final int[] messageImageIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, 655381, 655378, 655380, 655379, 655383,
            655382};

    /** Fire-once flags per message index, see {@link #scheduleMessage(int)}. */
    public static boolean[] messageShown = new boolean[15];

    /** Pending message indices, shown one at a time by {@link #tick(int)}. */
    private static Vector messageQueue = new Vector(15);

    /**
     * Modal dialog drawn on top of the board. While it is set,
     * {@link #tick(int)} only advances the dialog and keys go to it first.
     */
    private ProgressBar overlay;

    /** First id passed to {@link #showOverlay(int, int)}, {@code -1} when none. */
    private int overlayText;

    /** Second id for the current overlay; paired with {@link #overlayText}. */
    private int overlayImage;

    private final void setState(final int newState) {

        // Kept so that ST_SELECTING can tell whether it follows a refill, after which the colours
        // and the hint pair must be found again.
        final int previousState = state;

        state = newState;

        stateTime = 0;

        switch (state) {

            case ST_IDLE:

                gameOver = false;

                // Resets the whole pool so that no piece of the previous board stays active before
                // the new board takes pieces 0 to 63.
                for (int i = 0; i < TILE_POOL; ++i) {

                    tiles[i].reset();

                }

                nextTileIndex = 0;

                // fillBoard builds a board with no run and at least one move, then spawnFromAbove
                // puts every tile into its spawn animation; tick leaves ST_IDLE once all of them
                // are idle.
                fillBoard();

                spawnFromAbove();

                break;

            case ST_REFILL_START:

                // The drop-in work is done once on entry; tick then waits in this state until
                // every tile has landed.
                refillBoard();

                break;

            case ST_SELECTING: {

                // These fire only the first time a message index is scheduled, since
                // scheduleMessage sets a static flag.
                scheduleMessage(MSG_INIT);

                scheduleMessage(MSG_COMBO_INTRO);

                // Entering ST_SELECTING while the swap tutorial runs means its swap has finished,
                // so the tutorial is marked done and never restarts.
                if (swapTutorial) {

                    swapTutorial = false;

                    swapTutorialDone = true;

                    if (scheduleMessage(MSG_SWAP_TUTORIAL_DONE)) {

                        // makes the board blink while the message is up
                        messageTimer = 1901;

                    }

                }

                // Starts the swap tutorial on the pair found by findSwap; selectedTiles must hold
                // two tiles here or elementAt throws.
                if (!swapTutorialDone) {

                    scheduleMessage(MSG_SWAP_TUTORIAL);

                    swapTutorial = true;

                    primaryTile = (BoardPiece) selectedTiles.elementAt(0);

                    secondaryTile = (BoardPiece) selectedTiles.elementAt(1);

                    // the tutorial starts with the tile that lies outside the found match
                    findOrder:
                    for (int group = 0; group < colorGroups.length; ++group) {

                        for (int i = 0; i < colorGroups[group].size(); ++i) {

                            if (primaryTile.cursor == ((BoardPiece) colorGroups[group].elementAt(i)).cursor) {

                                final BoardPiece other = secondaryTile;

                                secondaryTile = primaryTile;

                                primaryTile = other;

                                break findOrder;

                            }

                        }

                    }

                }

                // Reset here so that refillCount counts only the cascades of the coming move.
                refillCount = 0;

                // A refill changed the board, so cellTypes is rebuilt and a new hint pair is
                // searched; an empty pair makes tick go to ST_FRAME_DONE. After a swap back the
                // colours are as before and the old pair still holds.
                if (previousState == ST_REFILL_START) {

                    fillCellColors();

                    findSwap(cellTypes, selectedTiles);

                }

                // Queues the intro of each power-up type the first time such a tile is on the
                // board, e.g. sprite 10 gives message 9 + 4 = 13.
                for (int cell = 0; cell < cellTypes.length; ++cell) {

                    if (isCellActive(cell)) {

                        final int powerup = cellTypes[cell] - 6;

                        if (powerup >= 0) {

                            scheduleMessage(MSG_POWERUP_FIRST + powerup);

                        }

                    }

                }

                break;

            }

            case ST_SWAP_PREVIEW:

                GameCanvas.playBackground(-1, 1);

                break;

            // Falls through so that both swap states start the same two-way move; ST_SWAPPING_2
            // adds a sound and runs when the swap made no run.
            case ST_SWAPPING_2:

                GameCanvas.playBackground(-1, 1);

            case ST_SWAPPING_1: {

                if (state == ST_SWAPPING_1) {

                }

                // Each tile gets the code of where its partner lies from it, computed from the
                // tiles' current cells: with the partner one column to the right the code is 1,
                // one row below it is 3.
                final int firstDirection = swapDirection(secondSelected, firstSelected);

                final int secondDirection = swapDirection(firstSelected, secondSelected);

                firstSelected.startMove(firstDirection);

                secondSelected.startMove(secondDirection);

                break;

            }

            case ST_MATCHING:

                GameCanvas.playBackground(-1, 1);

                // Candidate cells from an earlier pass are dropped so that power-ups spawn only
                // inside runs of this pass.
                pendingPowerupCells.removeAllElements();

                // Walks every run found by findMatches. A run longer than three adds one pending
                // power-up, counted once per run, and all its cells as spawn candidates, except
                // during the swap tutorial; a run of 5 adds 1 to pendingPowerups and 5 cells.
                for (int group = 0; group < 22; ++group) {

                    boolean counted = false;

                    final Vector matched = colorGroups[group];

                    if (matched.size() > 0) {

                        for (int i = 0; i < matched.size(); ++i) {

                            final BoardPiece piece = (BoardPiece) matched.elementAt(i);

                            // Tiles already marked removed are skipped, so a tile shared by a row
                            // run and a column run is selected once.
                            if (piece.animState != ANIM_REMOVED) {

                                if (matched.size() > 3 && !swapTutorial) {

                                    if (counted == false) {

                                        ++pendingPowerups;

                                        counted = true;

                                    }

                                    pendingPowerupCells.addElement(new Integer(piece.cursor));

                                }

                                piece.startSelect(true);

                            }

                        }

                    }

                }

                ++refillCount;

                break;

            case ST_DEFEATED:

                GameCanvas.playBackground(-1, 1);

                // Opens the defeat dialog; handleKey2 reads its two options as soft keys 2 and 7.
                showOverlay(50, -1);

                break;

            case ST_LEVELUP:

                showOverlay(273, -1);

                break;

            case ST_VICTORY:

                endRequested = true;

                GameCanvas.playBackground(-1, 1);

                showEndDialog();

                // Finishing with less time left than the level target gives RESULT_BELOW_TARGET,
                // otherwise RESULT_REACHED_TARGET.
                if (timeLeft < targetGauge) {

                    result = RESULT_BELOW_TARGET;

                    break;

                }

                result = RESULT_REACHED_TARGET;

                break;

            case ST_SHUFFLE:

                // Restarts the swap interval count; stateTime, reset above, limits the shuffle to
                // one second.
                shuffleTimer = 0;

                break;

            default:

                break;

        }

        if (state != ST_MATCHING && state != ST_POWERUP_ACK && state != ST_NO_MOVES && state == ST_FRAME_DONE) {

        }

        // Refreshes the soft keys for the new state unless the constructor asked to skip this
        // once.
        if (!skipNextOnEnter) {

            onEnter();

        } else {

            skipNextOnEnter = false;

        }

    }

    /**
     * Row-major index from column x and row y, e.g. (3, 2) gives 2 * 8 + 3 = 19; column and row
     * below invert it, 19 giving column 3 and row 2.
     */
    private final static int cellIndex(final int x, final int y) {

        return y * BOARD_COLS + x;

    }

    private final static int column(final int cell) {

        return cell % BOARD_COLS;

    }

    private final static int row(final int cell) {

        return cell / BOARD_COLS;

    }

    /**
     * Pixel position of a cell's top-left corner, e.g. cell 19 is at boardX + 84 and boardY + 56.
     */
    public final static int screenX(final int cell) {

        return boardX + column(cell) * TILE_SIZE;

    }

    public final static int screenY(final int cell) {

        return boardY - 0 + row(cell) * TILE_SIZE;

    }

    public int getPhase() {
        return getResult();
    }

    public final int getResult() {

        return result;

    }

    /** Every cell of the 8x8 board is playable. */
    private final boolean isCellActive(final int cell)

    {

        return true;

    }

    /**
     * Copies every active piece's sprite index into its cell. Removed pieces that are still active
     * are copied too, which is why refillBoard marks their cells -1 right after this call.
     */
    private final void fillCellColors() {

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active) {

                cellTypes[piece.cursor] = piece.spriteIndex;

            }

        }

    }

    /** {@code true} iff every active tile has settled into {@link #ANIM_IDLE}. */
    private final boolean allTilesIdle() {

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active && piece.animState != ANIM_IDLE) {

                return false;

            }

        }

        return true;

    }

    /**
     * Returns the direction code from first to second for edge neighbours, and 4 when either tile
     * is inactive or the tiles are not neighbours (diagonals included); selectCell treats 4 as a
     * cancel.
     */
    private static final int swapDirection(final BoardPiece first, final BoardPiece second) {

        if (first.active && second.active) {

            final int firstCol = column(first.cursor);

            final int secondCol = column(second.cursor);

            final int firstRow = row(first.cursor);

            final int secondRow = row(second.cursor);

            if (firstRow == secondRow && firstCol == secondCol + 1) {

                return 1;

            } else if (firstRow == secondRow && firstCol == secondCol - 1) {

                return 0;

            } else if (firstCol == secondCol && firstRow == secondRow + 1) {

                return 3;

            } else if (firstCol == secondCol && firstRow == secondRow - 1) {

                return 2;

            } else {

                return 4;

            }

        } else {

            return 4;

        }

    }

    /**
     * Linear scan of the pool for the live tile at a cell, or null; collectMatch, findSwap and
     * selectIfActive use the result without a null check, so they rely on every cell holding a
     * tile.
     */
    private final BoardPiece tileAt(final int cell) {

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active && piece.animState != ANIM_REMOVED && piece.cursor == cell) {

                return piece;

            }

        }

        return null;

    }

    /** Swaps the colours of two different random tiles. */
    private void shuffleTiles()

    {

        int first;

        do {

            // Draws pool indices at random until one names an active tile; the second loop also
            // needs a different active tile to exist.
            first = MathUtil.nextRandom() % tiles.length;

        } while (!tiles[first].active || !isCellActive(tiles[first].cursor));

        int second;

        do {

            second = MathUtil.nextRandom() % tiles.length;

        } while (!tiles[second].active || !isCellActive(tiles[second].cursor) || second == first);

        final BoardPiece firstPiece = tiles[first];

        final BoardPiece secondPiece = tiles[second];

        final int sprite = firstPiece.spriteIndex;

        firstPiece.spriteIndex = secondPiece.spriteIndex;

        secondPiece.spriteIndex = sprite;

        // The cell types are swapped as well so that the match search sees the shuffled layout
        // without a fillCellColors call.
        final int type = cellTypes[firstPiece.cursor];

        cellTypes[firstPiece.cursor] = cellTypes[secondPiece.cursor];

        cellTypes[secondPiece.cursor] = type;

    }

    /**
     * Loads the tile sprites, lays out the screen, reads the level and deals the first board;
     * skipNextOnEnter makes that first setState skip onEnter.
     */
    public Match3Game(final GameEngine game) {

        super();

        this.game = game;

        MathUtil.scoreLabel = AnimationLoader.getAnimation(655457);

        MathUtil.labelFont = AnimationLoader.getAnimation(655454);

        sprites = new Sprite[tileImageIds.length];

        for (int i = 0; i < sprites.length; ++i) {

            sprites[i] = AnimationLoader.getAnimation(tileImageIds[i]);

        }

        // Runs after the sprites are loaded because the layout reads the origins of sprites 7 and
        // 22.
        computeLayout();

        (sprites[6]).setAnimation(0, 1, false);

        (sprites[19]).setAnimation(0, 1, false);

        (sprites[20]).setAnimation(0, 1, false);

        // The marker sprite's duration bounds markerTime, which starts at this value in resetRound.
        markerDuration = (sprites[20]).getDuration();

        loadLevel();

        skipNextOnEnter = true;

        setState(ST_IDLE);

    }

    /**
     * Centres the 224-pixel board. For example a 240x320 portrait screen gives boardX = (240 -
     * 224) >> 1 = 8 and boardY = sprite 7's origin Y + ((320 - 224 - line height) >> 1).
     */
    private void computeLayout() {

        final int width = GameCanvas.getScreenWidth();

        final int height = GameCanvas.getScreenHeight();

        compactLayout = false;

        if (width > height) {

            landscape = true;

        } else {

            landscape = false;

        }

        if (landscape) {

            // Landscape also subtracts the width taken by the gauge sprite 22 on the right before
            // centring.
            boardX = (width - BOARD_COLS * TILE_SIZE - (sprites[22]).getWidth()) >> 1;

            boardY = (height - BOARD_ROWS * TILE_SIZE - GameCanvas.getLineHeight()) >> 1;

            // A screen too short for the board and the text line gets a 2-pixel top margin instead
            // of a negative offset.
            if (boardY < 0) {

                boardY = 2;

            }

        } else {

            boardX = (width - BOARD_COLS * TILE_SIZE) >> 1;

            boardY = (sprites[7]).getHeight() + ((height - BOARD_ROWS * TILE_SIZE - GameCanvas.getLineHeight()) >> 1);

            // On screens at least 176 wide where the board would run into the bottom text line, it
            // moves up by a third of the line height.
            if (width >= 176 && boardY + BOARD_ROWS * TILE_SIZE > height - GameCanvas.getLineHeight()) {

                boardY -= GameCanvas.getLineHeight() / 3 + 0;

            }

        }

        // Short screens push the board to the bottom, e.g. height 252 and line height 16 give
        // boardY = 252 - 224 - 16 - 1 = 11, and the gauge becomes a bar in the space above.
        if (width >= 176 && 252 >= height) {

            boardY = height - BOARD_ROWS * TILE_SIZE - GameCanvas.getLineHeight() - 1;

            compactLayout = true;

        }

    }

    /** Reads the current level's settings and builds a fresh tile pool. */
    private void loadLevel() {

        clearKeyQueue();

        overlayImage = -1;

        overlayText = -1;

        returnCode = 0;

        levelIndex = game.getViewX();

        cursorCell = 0;

        // Level settings hold seconds, so times are scaled to milliseconds to match the elapsed
        // values tick receives.
        maxGauge = Config.ANIM_TABLE[levelIndex][0] * 1000;

        targetGauge = Config.SPEED_TABLE[levelIndex] * 1000;

        colorCount = Config.ANIM_TABLE[levelIndex][1];

        // A colour count of 0 switches to random colours 2 to 5, with 4 kept as the quota count
        // for refills.
        if (colorCount == 0) {

            colorCount = 4;
            randomColors = true;

        } else {

            randomColors = false;

        }

        swapTutorial = false;

        powerupTutorial = false;

        // Each new piece gets a reference back to this game before any board is dealt.
        for (int i = 0; i < TILE_POOL; ++i) {

            tiles[i] = new BoardPiece();

            tiles[i].setBoard(this);

        }

        // collectMatch stores run number n in colorGroups[n], so a board pass may find at most 22
        // runs.
        for (int i = 0; i < 22; ++i) {

            colorGroups[i] = new Vector(5);

        }

        // Only MSG_INIT is shown again on a new level; the other fire-once flags are static and
        // stay set.
        messageShown[MSG_INIT] = false;

        messageQueue.removeAllElements();

        resetRound();

    }

    private final void resetRound() {

        timeLeft = maxGauge;

        markerTime = markerDuration;

        result = RESULT_NONE;

        missedSwaps = 0;

        selectionMade = false;

        messageTimer = 0;

        pendingPowerups = 0;

        // A fresh all-zero array means no cell counts as cleared; in this class only the key-57
        // branch of handleKey2 writes other values.
        cellStates = new int[BOARD_AREA];

    }

    /**
     * Per-frame update. Returns a non-zero code when the player has left the
     * game through one of the end dialogs.
     */
    public final int tick(final int elapsed) {

        super.tick(elapsed);

        // Queued keys are handled first, slot by slot, with the type from the even slot and the
        // key from the odd slot, and each slot is freed after use.
        for (int i = 0; i < keyQueue.length; i += 2) {

            if (keyQueue[i] != -703710) {

                handleKey2(keyQueue[i + 1], keyQueue[i]);

                keyQueue[i] = -703710;

            }

        }

        // While a dialog is open the board is frozen: no clock, no tile animation and no state
        // changes.
        if (overlay != null) {

            updateOverlay(elapsed);

            return returnCode;

        } else {

            onEnter();

            // One queued message becomes a dialog per frame, and that dialog then freezes the
            // board until it closes.
            if (messageQueue.size() > 0) {

                final int index = ((Integer) messageQueue.elementAt(0)).intValue();

                messageQueue.removeElementAt(0);

                showOverlay(messageTextIds[index], messageImageIds[index]);

                return returnCode;

            } else {

                messageTimer -= elapsed;

                // The clock runs only in playing states, not during the swap tutorial and not
                // before the player's first selection.
                if (state != ST_IDLE && state != ST_LEVELUP && state != ST_VICTORY && state != ST_DEFEATED && state != ST_WAITING && !swapTutorial && selectionMade) {

                    timeLeft -= elapsed;

                    // On the first level, spending 15 seconds (e.g. timeLeft below 45000 with
                    // maxGauge 60000) queues MSG_TIME_SPENT once and makes the board blink.
                    if (game.getViewX() == 0 && timeLeft < maxGauge - 15000 && scheduleMessage(MSG_TIME_SPENT)) {

                        messageTimer = 1901;

                    }

                    if (timeLeft < 20000 && scheduleMessage(MSG_TIME_LOW)) {

                        messageTimer = 1901;

                    }

                    // The marker frame moves one step per millisecond, down while below the target
                    // time and up otherwise, clamped to 0 and markerDuration.
                    if (timeLeft < targetGauge) {

                        markerTime = Math.max(markerTime - elapsed, 0);

                    } else {

                        markerTime = Math.min(markerTime + elapsed, markerDuration);

                    }

                }

                stateTime += elapsed;

                if (state != ST_SWAP_PREVIEW) {

                    swapPending = false;

                }

                // The round ends when time runs out or every cell is cleared. Only SELECTING and
                // SWAP_PREVIEW move to BLINKING, which goes on to VICTORY or NO_MOVES in the same
                // frame; other states first settle back to SELECTING.
                final boolean cleared = isBoardCleared();

                if (timeLeft <= 0 || cleared) {

                    // Clamped so the gauge never draws a negative fill.
                    timeLeft = Math.max(timeLeft, 0);

                    if (state == ST_SELECTING || state == ST_SWAP_PREVIEW) {

                        setState(ST_BLINKING);

                    }

                    if (state == ST_BLINKING) {

                        if (cleared) {

                            setState(ST_VICTORY);

                        } else {

                            deselectAll();

                            setState(ST_NO_MOVES);

                        }

                    }

                }

                // Tiles move only after the end check, so a frame that ends the round still
                // animates them.
                for (int i = 0; i < TILE_POOL; ++i) {

                    tiles[i].advance(elapsed);

                }

                switch (state) {

                    case ST_IDLE:

                        if (allTilesIdle()) {

                            setState(ST_SELECTING);

                        }

                        break;

                    // Once the dropped tiles settle, any new run starts another MATCHING pass (a
                    // cascade); otherwise control returns to the player.
                    case ST_REFILL_START:

                        if (allTilesIdle()) {

                            fillCellColors();

                            if (findMatches(cellTypes, colorGroups) == 0) {

                                setState(ST_SELECTING);

                                break;

                            }

                            setState(ST_MATCHING);

                        }

                        break;

                    case ST_SELECTING:

                        // No swap makes a run, so the board is dropped and, 700 ms later, ST_IDLE
                        // deals a fresh one.
                        if (selectedTiles.size() == 0) {

                            deselectAll();

                            setState(ST_FRAME_DONE);

                        }

                        break;

                    case ST_SWAPPING_1:

                        // When the swapped tiles settle, no run means the move is counted as
                        // missed and the tiles go back; any run resets that count and removes the
                        // runs.
                        if (allTilesIdle()) {

                            fillCellColors();

                            if (findMatches(cellTypes, colorGroups) == 0) {

                                ++missedSwaps;

                                if (missedSwaps >= 3) {

                                }

                                setState(ST_SWAPPING_2);

                                break;

                            }

                            missedSwaps = 0;

                            firstSelected = null;

                            secondSelected = null;

                            setState(ST_MATCHING);

                        }

                        break;

                    case ST_SWAPPING_2:

                        if (allTilesIdle()) {

                            // cellTypes still holds the swapped layout read in ST_SWAPPING_1
                            fillCellColors();

                            firstSelected = null;

                            secondSelected = null;

                            setState(ST_SELECTING);

                        }

                        break;

                    // Both states last a single frame; the next tick enters REFILL_START, whose
                    // refill turns the removed tiles into holes.
                    case ST_MATCHING:
                    case ST_POWERUP_ACK:

                        setState(ST_REFILL_START);

                        break;

                    case ST_FRAME_DONE:

                        if (stateTime >= 700) {

                            setState(ST_IDLE);

                        }

                        break;

                    case ST_NO_MOVES:

                        // The failure panel waits 2100 ms, while paintGauge animates the gauge
                        // sprite with stateTime.
                        if (stateTime >= 2100) {

                            System.out.println("Match3.update");

                            setState(ST_DEFEATED);

                        }

                        break;

                    case ST_SHUFFLE:

                        // E.g. 50 ms elapsed on an empty timer gives two swaps (50 to 30 to 10)
                        // and carries 10 ms to the next frame.
                        shuffleTimer += elapsed;

                        while (shuffleTimer > SHUFFLE_INTERVAL) {

                            shuffleTiles();

                            shuffleTimer -= SHUFFLE_INTERVAL;

                        }

                        // After one second the first cell holding the shuffle power-up is
                        // consumed, and POWERUP_ACK leads into a refill.
                        if (stateTime >= 1000) {

                            for (int cell = 0; cell < cellTypes.length; ++cell) {

                                if (cellTypes[cell] == PU_SHUFFLE) {

                                    tileAt(cell).startSelect(true);

                                    break;

                                }

                            }

                            setState(ST_POWERUP_ACK);

                        }

                        break;

                    default:

                        break;

                }

                return returnCode;

            }

        }

    }

    /**
     * Rebuilds the soft keys: a defeat dialog offers keys 2 and 7, any other dialog key 1, which
     * routeKey uses to close it; without a dialog key 9 always shows, plus key 1 in LEVELUP,
     * VICTORY and WAITING.
     */
    public final void onEnter() {

        GameCanvas.clearSoftKeys();

        if (overlay != null) {

            if (state == ST_DEFEATED) {

                System.out.println("Match3.updateSoftKeys");

                GameCanvas.showSoftKey(2, 0);

                GameCanvas.showSoftKey(7, 0);

            } else {

                GameCanvas.showSoftKey(1, 0);

            }

        } else {

            if (state == ST_LEVELUP || state == ST_VICTORY || state == ST_WAITING) {

                GameCanvas.showSoftKey(1, 0);

            }

            GameCanvas.showSoftKey(9, 0);

        }

    }

    /**
     * Draws back to front: background and cells, gauge, tiles, cursor, hint counter, and last any
     * dialog over a darkening fade.
     */
    public void paint(final Graphics graphics) {

        paintBoard(graphics);

        paintGauge(graphics);

        paintTiles(graphics);

        final BoardPiece cursorPiece = tileAt(cursorCell);

        // The cursor uses sprite 21 when the tile under it carries a selection marker (marker 0 or
        // more), otherwise sprite 10.
        int cursorSprite = cursorPiece != null && cursorPiece.marker >= 0 ? 21 : 10;

        sprites[cursorSprite].draw(graphics, screenX(cursorCell), screenY(cursorCell));

        // The tutorials mark the tile to press: primaryTile while waiting for the first tile,
        // secondaryTile while waiting for its partner.
        if ((swapTutorial || powerupTutorial) && (state == ST_SELECTING || state == ST_SWAP_PREVIEW)) {

            final int cell = state == ST_SELECTING ? primaryTile.cursor : secondaryTile.cursor;

            MathUtil.drawCounter(graphics, screenX(cell) + 14, screenY(cell), stateTime);

        } else if (state == ST_SELECTING && stateTime >= 20000) {

            final BoardPiece hint = (BoardPiece) selectedTiles.elementAt(0);

            MathUtil.drawCounter(graphics, screenX(hint.cursor) + 14, screenY(hint.cursor), stateTime);

        }

        if (overlay != null) {

            // The fade grows with the dialog's progress, e.g. 100 gives alpha 32 and 200 gives 64.
            ScriptRunner.fadeAlpha = overlay.getProgress() * 64 / 200;

            ScriptRunner.renderFade(graphics);

            overlay.paint(graphics);

        }

    }

    /**
     * Tiles sprite 12 over the whole background, then draws each cell with sprite 8, or with
     * sprite 9 when the cell is marked 2 or blinking.
     */
    private final void paintBoard(final Graphics graphics) {

        for (int x = 0; x < GameEngine.screenWidth; x += (sprites[12]).getWidth()) {

            for (int y = 0; y < GameEngine.screenHeight; y += (sprites[12]).getHeight()) {

                (sprites[12]).draw(graphics, x, y);

            }

        }

        int x = boardX;

        for (int cell = 0; cell < BOARD_AREA; ++cell) {

            int y = boardY;

            if (isCellActive(cell)) {

                // E.g. messageTimer 1800 gives 1800 % 800 = 200, lit; 1901 gives 301, dark.
                final boolean messageBlink = messageTimer > 0 && messageTimer % 800 < 300;

                boolean tutorialBlink = false;

                if (swapTutorial || powerupTutorial) {

                    if (state == ST_SELECTING) {

                        // The tile the tutorial wants pressed blinks, lit for 700 of every 1000
                        // ms.
                        tutorialBlink = (swapTutorial || powerupTutorial) && state == ST_SELECTING &&

                                primaryTile.cursor == cell && stateTime % 1000 < 700;

                    } else if (state == ST_SWAP_PREVIEW) {

                        // While a partner is awaited, the cells of the run last stored by findSwap
                        // for the hinted swap blink.
                        findCell:
                        for (int group = 0; group < colorGroups.length; ++group) {

                            for (int i = 0; i < colorGroups[group].size(); ++i) {

                                if (cell == ((BoardPiece) colorGroups[group].elementAt(i)).cursor) {

                                    tutorialBlink = stateTime % 1000 < 700;

                                    break findCell;

                                }

                            }

                        }

                    }

                }

                (sprites[cellStates[cell] != 2 && !messageBlink && !tutorialBlink ? 8
                        : 9]).draw(graphics, screenX(cell), screenY(cell));

                y += TILE_SIZE;

            }

            x += TILE_SIZE;

        }

    }

    /**
     * Removed tiles are painted before the others, so tiles still in place or falling appear on
     * top of them.
     */
    private final void paintTiles(final Graphics graphics) {

        if (firstSelected != null) {

            firstSelected.paintMarker(graphics);

        }

        if (secondSelected != null) {

            secondSelected.paintMarker(graphics);

        }

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.animState == ANIM_REMOVED) {

                piece.paint(graphics);

            }

        }

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.animState != ANIM_REMOVED) {

                piece.paint(graphics);

            }

        }

    }

    /**
     * Draws the remaining time in one of three layouts; the fill runs from red through yellow to
     * green. With a 120-pixel bar, a fill of 90 blends yellow and green with weight 255 * 30 / 60
     * = 127, and a fill of 30 blends red and yellow with weight 127.
     */
    private final void paintGauge(final Graphics graphics) {

        final int remaining = Math.max(timeLeft, 0);

        if (compactLayout) {

            // compact layout: thin bar across the top of the screen
            final int barWidth = GameCanvas.getScreenWidth() * 3 / 4;
            final int barX = (GameCanvas.getScreenWidth() - barWidth) / 2;
            final int barY = 2;
            // The bar takes the space above the board less a 2-pixel margin top and bottom.
            final int barHeight = boardY - 4;
            final int fill = barWidth * remaining / maxGauge;
            final int target = barWidth * targetGauge / maxGauge;
            final int half = barWidth >> 1;
            int color;
            if (fill >= half) {
                color = MathUtil.blendColors(0xffff00, 0xff00, 255 * (fill - half) / half);
            } else {
                color = MathUtil.blendColors(0xff0000, 0xffff00, 255 * fill / half);
            }
            graphics.setColor(color);
            // The fill is anchored at the bar's right end and shrinks toward it as time runs out.
            graphics.fillRect(barX + (barWidth - fill), barY, fill, barHeight);
            graphics.setColor(0);
            graphics.drawRect(barX + (barWidth - fill), barY, fill, barHeight);
            (sprites[20]).paintAdvanced(graphics, barX + (barWidth - target), barY + (barHeight >> 1), markerDuration - markerTime);

        } else if (landscape) {

            // landscape layout: upright gauge on the right side of the screen
            final Bounds bounds = sprites[22].getFrameBounds(0);
            // The bar rectangle is frame item 0 of sprite 22, shifted right by the same offset
            // used to draw that sprite at the screen's right edge; the fill grows up from the
            // bottom.
            final int barX = bounds.getX();
            final int barY = bounds.getY();
            final int barWidth = bounds.getWidth();
            final int barHeight = bounds.getHeight();
            final int fill = barHeight * remaining / maxGauge;
            final int target = barHeight * targetGauge / maxGauge;
            final int half = barHeight >> 1;
            int color;
            if (fill >= half) {
                color = MathUtil.blendColors(0xffff00, 0xff00, 255 * (fill - half) / half);
            } else {
                color = MathUtil.blendColors(0xff0000, 0xffff00, 255 * fill / half);
            }
            sprites[22].paintAdvanced(graphics, GameCanvas.getScreenWidth() - (sprites[22]).getWidth() + (sprites[22]).getOffsetX(), 0, state == ST_NO_MOVES ? stateTime : 0);
            graphics.setColor(color);
            graphics.fillRect(barX + GameCanvas.getScreenWidth() - (sprites[22]).getWidth() + (sprites[22]).getOffsetX(), barY + (barHeight - fill), barWidth, fill);
            (sprites[20]).paintAdvanced(graphics, barX + (barWidth >> 1) + GameCanvas.getScreenWidth() - (sprites[22]).getWidth() + (sprites[22]).getOffsetX(), barY + (barHeight - target), markerDuration - markerTime);
        } else {

            // Portrait draws sprite 7 at the origin and uses its frame item 0 as the bar
            // rectangle.
            final Bounds bounds = sprites[7].getFrameBounds(0);

            final int barX = bounds.getX();

            final int barY = bounds.getY();

            final int barWidth = bounds.getWidth();

            final int barHeight = bounds.getHeight();

            final int fill = barWidth * remaining / maxGauge;

            final int target = barWidth * targetGauge / maxGauge;

            final int half = barWidth >> 1;

            int color;

            if (fill >= half) {

                color = MathUtil.blendColors(0xffff00, 0xff00, 255 * (fill - half) / half);

            } else {

                color = MathUtil.blendColors(0xff0000, 0xffff00, 255 * fill / half);

            }

            sprites[7].paintAdvanced(graphics, 0, 0, state == ST_NO_MOVES ? stateTime : 0);

            graphics.setColor(color);

            graphics.fillRect(barX + (barWidth - fill) + 0, barY, fill, barHeight);

            (sprites[20]).paintAdvanced(graphics, barX + (barWidth - target) + 0, barY + (barHeight >> 1), markerDuration - markerTime);
        }

    }

    /**
     * Deals a pool piece to every cell with a random colour. In random mode Math.max(2, r % 6)
     * maps remainders 0, 1 and 2 to colour 2 and 3 to 5 to themselves.
     */
    private final void fillBoard() {

        for (int cell = 0; cell < BOARD_AREA; ++cell) {

            if (isCellActive(cell)) {

                final BoardPiece piece = tiles[nextTileIndex];

                piece.reset();

                piece.active = true;

                piece.cursor = cell;

                final int color = randomColors
                        ? Math.max(2, MathUtil.nextRandom() % 6)
                        : MathUtil.nextRandom() % colorCount;

                piece.spriteIndex = color;

                piece.animState = ANIM_IDLE;

                if (++nextTileIndex == TILE_POOL) {

                    nextTileIndex = 0;

                }

            }

        }

        // Recolours the tiles of every run and checks again, and returns only when the board has
        // no run and findSwap has found a move.
        while (true) {

            fillCellColors();

            if (findMatches(cellTypes, colorGroups) != 0) {

                // recolour matched tiles until the board starts without matches
                for (int group = 0; group < 22; ++group) {

                    final Vector matched = colorGroups[group];

                    if (matched.size() > 0) {

                        for (int i = 0; i < matched.size(); ++i) {

                            final BoardPiece piece = (BoardPiece) matched.elementAt(i);

                            final int color = randomColors
                                    ? Math.max(2, MathUtil.nextRandom() % 6)
                                    : MathUtil.nextRandom() % colorCount;

                            piece.spriteIndex = color;

                        }

                    }

                }

            } else {

                fillCellColors();

                findSwap(cellTypes, selectedTiles);

                if (selectedTiles.size() != 0) {

                    return;

                }

            }

        }

    }

    /**
     * Starts every active tile's spawn animation toward its own cell; the start value is the row
     * minus 8, e.g. -6 for a tile in row 2.
     */
    private final void spawnFromAbove() {

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active) {

                piece.target = piece.cursor;

                piece.animState = ANIM_SPAWN;

                piece.cursor = row(piece.target) - BOARD_COLS;

                piece.elapsed = 0;

            }

        }

    }

    /**
     * Stores the flag in paused.
     */
    public void setPaused(final boolean paused) {

        this.paused = paused;

    }

    /**
     * Refills after a match: removed tiles become holes, pending power-ups take some of them, the
     * tiles above fall into the rest column by column, and new tiles drop in from above with
     * colours spread by quota.
     */
    private final void refillBoard() {

        fillCellColors();

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active && piece.animState == ANIM_REMOVED) {

                cellTypes[piece.cursor] = -1;

            }

        }

        // Each power-up takes a random candidate cell, removing it from the list so two never
        // share a cell. It is placed directly (target equals cursor, idle) and written into
        // cellTypes, so the cell stops being a hole.
        while (pendingPowerups > 0) {

            final int index = MathUtil.nextRandom() % pendingPowerupCells.size();

            final int cell = ((Integer) pendingPowerupCells.elementAt(index)).intValue();

            // Round-robin search for an inactive pool piece; at least one must exist or this loop
            // never ends.
            while (tiles[nextTileIndex].active) {

                if (++nextTileIndex == TILE_POOL) {

                    nextTileIndex = 0;

                }

            }

            final BoardPiece piece = tiles[nextTileIndex];

            piece.reset();

            piece.active = true;

            piece.cursor = cell;

            piece.target = cell;

            // pick the power-up type by the level's weights
            final int[] weights = Config.WEIGHTS[levelIndex];

            int total = 0;

            for (int i = 0; i < weights.length; ++i) {

                total += weights[i];

            }

            final int roll = MathUtil.nextRandom() % total;

            int sum = 0;

            int type;

            for (type = 0; type < weights.length; ++type) {

                sum += weights[type];

                if (sum > roll) {

                    break;

                }

            }

            piece.spriteIndex = 6 + type;

            piece.animState = ANIM_IDLE;

            cellTypes[piece.cursor] = piece.spriteIndex;

            if (++nextTileIndex == TILE_POOL) {

                nextTileIndex = 0;

            }

            pendingPowerupCells.removeElementAt(index);

            --pendingPowerups;

            // The first power-up ever starts the power-up tutorial on that tile.
            if (scheduleMessage(MSG_POWERUP_TUTORIAL)) {

                powerupTutorial = true;

                primaryTile = piece;

            }

        }

        if (colorQuotas == null) {

            colorQuotas = new int[6];

        }

        int holes = 0;

        for (int cell = 0; cell < cellTypes.length; ++cell) {

            if (isCellActive(cell) && cellTypes[cell] == -1) {

                ++holes;

            }

        }

        // Splits the holes over the colours, e.g. 10 holes and 4 colours give 2 each, and the 2
        // left over go to two random colours, making the quotas 3, 3, 2 and 2.
        final int perColor = holes / colorCount;

        for (int color = 0; color < colorCount; ++color) {

            colorQuotas[color] = perColor;

        }

        for (int i = 0; i < holes - colorCount * perColor; ++i) {

            int color;

            do {

                color = MathUtil.nextRandom() % colorCount;

            } while (colorQuotas[color] != perColor);

            ++colorQuotas[color];

        }

        // Scans each column bottom-up; every hole takes the nearest tile above, whose cell becomes
        // a hole for the rows still to scan, and holes with no tile above are counted as missing.
        for (int col = 0; col < BOARD_COLS; ++col) {

            int missing = 0;

            for (int y = BOARD_ROWS - 1; y >= 0; --y) {

                final int cell = cellIndex(col, y);

                if (isCellActive(cell) && cellTypes[cell] == -1) {

                    boolean moved = false;

                    int above = y - 1;

                    // let the nearest tile above fall into the hole
                    while (above >= 0) {

                        final int aboveCell = cellIndex(col, above);

                        if (!isCellActive(aboveCell)) {

                            break;

                        }

                        if (cellTypes[aboveCell] == -1) {

                            --above;

                            continue;

                        }

                        // The falling tile keeps its old cursor and only gets the new target;
                        // cellTypes already shows it in the new cell.
                        final BoardPiece piece = tileAt(aboveCell);

                        piece.target = cell;

                        piece.animState = ANIM_COLLAPSE;

                        piece.elapsed = 0;

                        cellTypes[cell] = piece.spriteIndex;

                        cellTypes[aboveCell] = -1;

                        moved = true;

                        break;

                    }

                    if (!moved) {

                        ++missing;

                    }

                }

            }

            // Makes one new tile per missing cell. Tile i starts at -(i + 1) and takes the lowest
            // hole left, so with holes in rows 0 and 1 the first tile (start -1) lands in row 1
            // and the second (start -2) in row 0.
            for (int i = 0; i < missing; ++i) {

                while (tiles[nextTileIndex].active) {

                    if (++nextTileIndex == TILE_POOL) {

                        nextTileIndex = 0;

                    }

                }

                final BoardPiece piece = tiles[nextTileIndex];

                piece.reset();

                piece.active = true;

                piece.cursor = -(i + 1);

                int color;

                // Draws colours until one still has quota; the quotas add up to the hole count, so
                // one always does. In random mode the quota is still used up but the colour
                // becomes 2 to 5.
                do {

                    color = MathUtil.nextRandom() % colorCount;

                } while (colorQuotas[color] <= 0);

                --colorQuotas[color];

                if (randomColors) {

                    color = Math.max(2, MathUtil.nextRandom() % 6);
                }

                piece.spriteIndex = color;

                piece.animState = ANIM_DROP_IN;

                for (int y = BOARD_ROWS - 1; y >= 0; --y) {

                    final int cell = cellIndex(col, y);

                    if (cellTypes[cell] == -1) {

                        piece.target = cell;

                        cellTypes[cell] = piece.spriteIndex;

                        break;

                    }

                }

                if (++nextTileIndex == TILE_POOL) {

                    nextTileIndex = 0;

                }

            }

        }

    }

    /**
     * Counts the horizontal and vertical runs of three or more equal colours;
     * when {@code groups} is given, the tiles of each run are collected into it.
     */
    private final int findMatches(final int[] types, final Vector[] groups) {

        int found = 0;

        if (groups != null) {

            for (int i = 0; i < groups.length; ++i) {

                groups[i].removeAllElements();

            }

        }

        for (int y = 0; y < BOARD_ROWS; ++y) {

            int runLength = 0;

            int runType = -1;

            int runStart = y * BOARD_COLS;

            // Counts equal colours along the row and flushes a run of three or more when the
            // colour changes. A power-up value resets the run, so it never joins one. E.g. 1 1 1 2
            // 2 0 0 0 gives a run at x = 3 and one more at the row's end.
            for (int x = 0; x < BOARD_COLS; ++x) {

                final int cell = cellIndex(x, y);

                if (isCellActive(cell)) {

                    if (types[cell] == runType && types[cell] < 6) {

                        ++runLength;

                    } else {

                        if (runLength >= 3) {

                            if (groups != null) {

                                collectMatch(runStart, runLength, true, groups, found);

                            }

                            ++found;

                        }

                        runLength = 1;

                        runType = types[cell];

                        runStart = cell;

                    }

                } else {

                    if (runLength >= 3) {

                        if (groups != null) {

                            collectMatch(runStart, runLength, true, groups, found);

                        }

                        ++found;

                    }

                    runLength = 0;

                    runType = -1;

                    runStart = cell;

                }

            }

            // A run that reaches the row's last cell is flushed here.
            if (runLength >= 3) {

                if (groups != null) {

                    collectMatch(runStart, runLength, true, groups, found);

                }

                ++found;

            }

        }

        // Same scan down each column; runStart is the cell index and collectMatch steps by 8.
        for (int x = 0; x < BOARD_COLS; ++x) {

            int runLength = 0;

            int runType = -1;

            int runStart = x;

            for (int y = 0; y < BOARD_ROWS; ++y) {

                final int cell = cellIndex(x, y);

                if (isCellActive(cell)) {

                    if (types[cell] == runType && types[cell] < 6) {

                        ++runLength;

                    } else {

                        if (runLength >= 3) {

                            if (groups != null) {

                                collectMatch(runStart, runLength, false, groups, found);

                            }

                            ++found;

                        }

                        runLength = 1;

                        runType = types[cell];

                        runStart = cell;

                    }

                } else {

                    if (runLength >= 3) {

                        if (groups != null) {

                            collectMatch(runStart, runLength, false, groups, found);

                        }

                        ++found;

                    }

                    runLength = 0;

                    runType = -1;

                    runStart = cell;

                }

            }

            if (runLength >= 3) {

                if (groups != null) {

                    collectMatch(runStart, runLength, false, groups, found);

                }

                ++found;

            }

        }

        return found;

    }

    /** Looks for a neighbour swap that makes a match and stores its two tiles in {@code pair}. */
    private final void findSwap(final int[] types, final Vector pair) {

        // Tries every horizontal neighbour pair, then every vertical one, swapping in place,
        // counting runs and swapping back; the first pair that yields a run is stored. colorGroups
        // is overwritten each try and keeps the runs of the last swap tried.
        pair.removeAllElements();

        for (int y = 0; y < BOARD_ROWS; ++y) {

            for (int x = 0; x < BOARD_COLS - 1; ++x) {

                final int cell = cellIndex(x, y);

                final int next = cellIndex(x + 1, y);

                if (isCellActive(cell) && isCellActive(next) && types[cell] != types[next]) {

                    int swap = types[cell];

                    types[cell] = types[next];

                    types[next] = swap;

                    final int matches = findMatches(types, colorGroups);

                    swap = types[cell];

                    types[cell] = types[next];

                    types[next] = swap;

                    if (matches > 0) {

                        pair.addElement(tileAt(cell));

                        pair.addElement(tileAt(next));

                        return;

                    }

                }

            }

        }

        for (int x = 0; x < BOARD_COLS; ++x) {

            for (int y = 0; y < BOARD_ROWS - 1; ++y) {

                final int cell = cellIndex(x, y);

                final int next = cellIndex(x, y + 1);

                if (isCellActive(cell) && isCellActive(next)) {

                    int swap = types[cell];

                    types[cell] = types[next];

                    types[next] = swap;

                    final int matches = findMatches(types, colorGroups);

                    swap = types[cell];

                    types[cell] = types[next];

                    types[next] = swap;

                    if (matches > 0) {

                        pair.addElement(tileAt(cell));

                        pair.addElement(tileAt(next));

                        return;

                    }

                }

            }

        }

    }

    /**
     * Adds the tiles of one run to groups[group], stepping 1 cell for a row run and 8 cells for a
     * column run, e.g. a column run from 10 of length 3 takes cells 10, 18 and 26.
     */
    private final void collectMatch(final int start, final int length, final boolean horizontal, final Vector[] groups, final int group) {

        if (horizontal) {

            for (int i = 0; i < length; ++i) {

                final BoardPiece piece = tileAt(start + i);

                groups[group].addElement(piece);

            }

        } else {

            for (int i = 0; i < length; ++i) {

                final BoardPiece piece = tileAt(start + i * BOARD_COLS);

                groups[group].addElement(piece);

            }

        }

    }

    /**
     * Calls startSelect(false) on every live tile, clearing the board before a new deal or the
     * failure panel.
     */
    private final void deselectAll() {

        for (int i = 0; i < TILE_POOL; ++i) {

            final BoardPiece piece = tiles[i];

            if (piece.active && piece.animState != ANIM_REMOVED) {

                piece.startSelect(false);

            }

        }

    }

    /**
     * The board is cleared when no active cell still has cellStates 0.
     */
    private boolean isBoardCleared() {

        for (int cell = 0; cell < BOARD_AREA; ++cell) {

            if (isCellActive(cell) && cellStates[cell] == 0) {

                return false;

            }

        }

        return true;

    }

    /** Marks every slot of {@link #keyQueue} as free (-703710). */
    private void clearKeyQueue() {

        for (int i = 0; i < keyQueue.length; i += 2) {

            keyQueue[i] = -703710;

        }

    }

    /**
     * Queues the key for tick's next frame; the first free pair of slots is used and a key is not
     * queued when all ten are taken. It returns false in every case, direction keys included.
     */
    public synchronized boolean handleKey(final int key, final int type) {

        super.handleKey(key, type);

        for (int i = 0; i < keyQueue.length; i += 2) {

            if (keyQueue[i] == -703710) {

                keyQueue[i] = type;

                keyQueue[i + 1] = key;

                break;

            }

        }

        if (type == 0) {

            switch (GameCanvas.mapKeyToGameKey(key)) {

                case Canvas.KEY_NUM2:

                case Canvas.KEY_NUM4:

                case Canvas.KEY_NUM6:

                case Canvas.KEY_NUM8:

                    return false;

                default:

                    break;

            }

        }

        return false;

    }

    /**
     * Handles a queued key: routes it to an open dialog first, otherwise moves
     * the cursor or selects the tile under it.
     */
    public boolean handleKey2(int key, final int type) {
        // Returned to the caller; false after a plain cursor move outside ST_SWAP_PREVIEW.
        boolean consumed = true;
        final int gameKey = GameCanvas.mapKeyToGameKey(key);
        // Type 0 with game key KEY_NUM5 is the fire press.
        boolean fireKey = (type == 0 && gameKey == Canvas.KEY_NUM5);

        if (state == ST_DEFEATED && fireKey) {
            // fire on the defeat panel acts like soft key 2
            key = 2;
        } else if (routeKey(key, type)) {
            if (fireKey || (type == 3 && key == 1)) {
                if (state == ST_LEVELUP) {
                    setState(ST_VICTORY);
                } else if (state == ST_VICTORY) {
                    overlay.reset();
                    returnCode = 101;
                    endRequested = false;
                } else if (state == ST_WAITING && levelIndex == Config.SPEED_TABLE.length - 1) {
                    overlay.reset();
                    returnCode = 101;
                }
            }
            return true;
        } else if (type == 3) {
            if (state == ST_DEFEATED && (key == 2 || key == 7)) {
                fireKey = true;
            }
            if (key == 1) {
                fireKey = true;
            }
        }

        // Cursor keys 50, 52, 54 and 56 move up, left, right and down; 53 selects the cell and
        // falls into default, so the cursor stays put.
        if (type == 0 && state != ST_LEVELUP && state != ST_DEFEATED) {
            int col = column(cursorCell);
            int row = row(cursorCell);
            boolean isScrollKey = true;
            switch (gameKey) {
                case Canvas.KEY_NUM2:
                    row--;
                    break;
                case Canvas.KEY_NUM4:
                    col--;
                    break;
                case Canvas.KEY_NUM5:
                    selectCell(cursorCell);
                default:
                    isScrollKey = false;
                    break;
                case Canvas.KEY_NUM6:
                    col++;
                    break;
                case Canvas.KEY_NUM8:
                    row++;
                    break;
            }
            if (isScrollKey) {
                // A press past the board's edge is taken without moving the cursor.
                if (col < 0 || col >= BOARD_COLS || row < 0 || row >= BOARD_ROWS) {
                    return true;
                }
                final int target = cellIndex(col, row);
                if (isCellActive(target)) {
                    cursorCell = target;
                    // While a partner is awaited, moving the cursor picks the cell at once, so one
                    // direction press chooses the swap.
                    if (state == ST_SWAP_PREVIEW) {
                        selectCell(cursorCell);
                    } else {
                        consumed = false;
                    }
                }
            }
        }

        // Fire closes any open dialog; on the defeat panel key 2 returns 102, any other fire sets
        // gameOver and RESULT_NONE and returns 101.
        if (fireKey) {
            if (overlay != null) {
                overlayImage = -1;
                overlayText = -1;
                overlay.cancel();
                if (state == ST_DEFEATED) {
                    overlay.reset();
                    if (key == 2) {
                        returnCode = 102;
                    } else {
                        gameOver = true;
                        result = RESULT_NONE;
                        returnCode = 101;
                    }
                }
            }
        } else if (GameController.cheatUnlocked && type == 0 && GameCanvas.mapKeyToGameKey(key) == Canvas.KEY_NUM9) {
            for (int i = 0; i < cellStates.length; i++) {
                cellStates[i] = 2;
            }
        }

        return consumed;
    }

    /**
     * In ST_SELECTING picks the first tile: a colour tile waits for a partner and a power-up fires
     * at once; the tutorials accept only their own tile. In ST_SWAP_PREVIEW a neighbour starts the
     * swap and any other tile cancels the selection.
     */
    private void selectCell(final int cell) {

        if (cell >= 0 && cell < BOARD_AREA && isCellActive(cell)) {

            cursorCell = cell;

            if (state == ST_SELECTING) {

                for (int i = 0; i < TILE_POOL; ++i) {

                    final BoardPiece piece = tiles[i];

                    if (piece.active && piece.cursor == cell) {

                        if (swapTutorial || powerupTutorial) {

                            if (piece.cursor != primaryTile.cursor) {

                                return;

                            }

                            if (swapTutorial) {

                                scheduleMessage(MSG_SWAP_TUTORIAL_SELECT);

                            }

                        } else {

                            selectionMade = true;

                        }

                        // Sprite indices below 6 are plain colours; anything else is a power-up.
                        if (piece.spriteIndex < 6) {

                            piece.marker = 0;

                            firstSelected = piece;

                            setState(ST_SWAP_PREVIEW);

                            swapPending = true;

                        } else {

                            activatePowerup(piece);

                            if (powerupTutorial) {

                                powerupTutorial = false;

                            }

                        }

                        return;

                    }

                }

            } else if (state == ST_SWAP_PREVIEW) {

                for (int i = 0; i < TILE_POOL; ++i) {

                    final BoardPiece piece = tiles[i];

                    if (piece.active && piece.cursor == cell) {

                        // The swap tutorial accepts only its second tile as the partner.
                        if (swapTutorial && piece.cursor != secondaryTile.cursor) {

                            return;

                        }

                        if (swapDirection(firstSelected, piece) != 4) {

                            secondSelected = piece;

                            secondSelected.marker = 0;

                            setState(ST_SWAPPING_1);

                        } else {

                            firstSelected.marker = -1;

                            firstSelected = null;

                            setState(ST_SELECTING);

                        }

                    }

                }

            }

        }

    }

    /**
     * Marks the cells the power-up clears with startSelect(true) and goes to ST_POWERUP_ACK so the
     * next tick refills; the shuffle instead hands over to ST_SHUFFLE, which ends in
     * ST_POWERUP_ACK by itself.
     */
    private void activatePowerup(final BoardPiece tile) {

        final int type = tile.spriteIndex;

        GameCanvas.playBackground(-1, 1);

        switch (type) {

            // The power-up tile is in its own row, so it is cleared too; the column clear works
            // the same way.
            case PU_ROW_CLEAR: {
                final int y = row(tile.cursor);
                for (int x = 0; x < BOARD_COLS; ++x) {
                    selectIfActive(x, y);
                }
                break;
            }

            case PU_COL_CLEAR: {
                final int x = column(tile.cursor);
                for (int y = 0; y < BOARD_ROWS; ++y) {
                    selectIfActive(x, y);
                }
                break;
            }

            // Cells past the edge are dropped by selectIfActive, e.g. a power-up in corner cell 0
            // clears 4 cells.
            case PU_3X3_CLEAR: {
                final int col = column(tile.cursor);
                final int y = row(tile.cursor);
                for (int x = col - 1; x <= col + 1; ++x) {
                    selectIfActive(x, y - 1);
                    selectIfActive(x, y);
                    selectIfActive(x, y + 1);
                }
                break;
            }

            // Counts the uncleared cells other than the tile itself, then takes the pick-th one in
            // cell order; with 5 candidates and a random value of 7 the third one is erased.
            case PU_RANDOM_ERASE: {
                int candidates = 0;
                for (int cell = 0; cell < cellStates.length; ++cell) {
                    if (isCellActive(cell) && cellStates[cell] == 0 && cell != tile.cursor) {
                        ++candidates;
                    }
                }
                if (candidates > 0) {
                    final int pick = MathUtil.nextRandom() % candidates;
                    int seen = 0;
                    for (int cell = 0; cell < cellStates.length; ++cell) {
                        if (isCellActive(cell) && cellStates[cell] == 0 && cell != tile.cursor) {
                            if (seen == pick) {
                                tileAt(cell).startSelect(true);
                                break;
                            }
                            ++seen;
                        }
                    }
                }
                tile.startSelect(true);
                break;
            }

            case PU_EXTRA_TIME: {
                // Adds 20 seconds up to the full gauge, e.g. 50000 ms left of 60000 becomes 60000.
                timeLeft = Math.min(timeLeft + 20000, maxGauge);
                tile.startSelect(true);
                break;
            }

            case PU_SHUFFLE:
                setState(ST_SHUFFLE);
                return;

            default:
                StatusText.log("Illegal Powerup");
                break;

        }

        setState(ST_POWERUP_ACK);

    }

    private void selectIfActive(final int x, final int y) {

        // Off-board coordinates are ignored, which lets the area power-ups pass neighbours of edge
        // cells.
        if (x >= 0 && x < BOARD_COLS && y >= 0 && y < BOARD_ROWS) {

            final int cell = cellIndex(x, y);

            if (!isCellActive(cell)) {

                return;

            }

            tileAt(cell).startSelect(true);

        }

    }

    /**
     * Appends message {@code index} to {@link #messageQueue} unless its
     * {@link #messageShown} flag is already set, and sets that flag.
     *
     * @return {@code true} if the message was newly scheduled.
     */
    private static final boolean scheduleMessage(final int index) {

        // The flags are static, so a message once shown stays shown across levels unless loadLevel
        // clears it.
        if (!messageShown[index]) {

            messageShown[index] = true;

            messageQueue.addElement(new Integer(index));

            return true;

        } else {

            return false;

        }

    }

    /**
     * Opens a message dialog 70 percent of the screen wide, placed at half the
     * screen height.
     */
    private void showOverlay(final int text, final int image) {

        overlayText = text;

        overlayImage = image;

        // E.g. a 240-pixel wide, 320-pixel high screen gives a dialog 168 wide at y 160 with
        // height 26.
        final int width = GameCanvas.getScreenWidth() * 7 / 10;

        final int y = GameCanvas.getScreenHeight() >> 1;

        final int height = GameCanvas.getScreenHeight() / 12;

        overlay = new ProgressBar(width, y, 0, height, text, image, 1);

        overlay.setMenuPosition(1, 0);

    }

    /** Advances the open dialog and drops it once it has closed. */
    private void updateOverlay(final int elapsed) {

        if (overlay != null) {

            overlay.advance(elapsed);

            // State 0 means the dialog has closed; it is dropped and the board runs again from the
            // next tick.
            if (overlay.getState() == 0) {

                overlay = null;

            }

        }

    }

    /**
     * Returns true when an open dialog took the key: soft key 1 closes it, other soft keys are
     * left to handleKey2 (the defeat options), and other key types go to the dialog.
     */
    private boolean routeKey(final int key, final int type) {

        if (overlay != null) {

            if (type == 3) {

                if (key == 1) {

                    overlayImage = -1;

                    overlayText = -1;

                    overlay.cancel();

                    return true;

                } else {

                    return false;

                }

            } else {

                overlay.handleKey(key, type);

                return true;

            }

        } else {

            return false;

        }

    }

    /** Opens the end-of-level dialog; levels from 5 on use a different layout. */
    private void showEndDialog() {

        overlayText = -2;

        final int none = -1;

        final int width = GameCanvas.getScreenWidth() * 8 / 10;

        final int height = GameCanvas.getScreenHeight() * 6 / 10;

        final int level = game.getViewX();

        // Levels below 5 use text 269 and sprite entry level + 4; later levels use -2 and entry
        // level - 2, e.g. level 5 uses entry 3.
        if (level < 5) {

            overlay = new ProgressBar(width, height, 2, none, 269, 270, 271, (Chocolate.spriteIds[3 + level + 1]).intValue(), 0, false);

        } else {

            overlay = new ProgressBar(width, height, 2, none, -2, 270, 272, (Chocolate.spriteIds[3 + level + 1 - 6]).intValue(), 0, false);

        }

        overlay.setAlignment(1);

        overlay.setMenuPosition(1, 0);

    }

}
