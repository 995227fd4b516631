/*
 * Drives a stage-select screen of twelve pages, each showing a month calendar with a path of level
 * slots whose per-slot progress lives in the levels array. The screen saves and loads that
 * progress to a record store. The game loop calls update with elapsed milliseconds and paint with
 * the Graphics. update advances the modal dialog, the page-flip animation, the unlock and star
 * animations and the background particle effects, then returns a one-shot action code set by
 * onKey. init must run with stage 0 and then stage 1 before painting, because paint and update use
 * sprites that only those stages load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Two counters order most of the work. scrollProgress is -1 when no page flip is running. mode is
 * -1 when no slot animation is running. canInteract requires both to be idle before it shows the
 * cursor sprites.
 */
public class StageScreen {
    private static final int COLUMNS;
    /**
     * One page sprite per month, indexed by page number and filled in init stage 1.
     */
    private Sprite[] sprites;
    private Sprite background;
    private Sprite pointerSprite;
    private Sprite mapView;
    private Sprite markerSprite;
    private Sprite tileNormal;
    private Sprite tileEmpty;
    private Sprite tileBonusLit;
    private Sprite tileBonusLocked;
    private Sprite starHalf;
    private Sprite starFull;
    private Sprite gridCell;
    private Sprite digits;
    private Sprite cursor;
    private Sprite altTile;
    private Sprite mainTile;
    private Sprite marker;
    private Sprite badge;
    /**
     * The slot index animated by startAnimation. drawCalendar uses it to draw that slot with the
     * animated sprite instead of its still frame.
     */
    private int selectedIndex;
    /**
     * Slot animation state: -1 idle, 0 unlock, 1 half star, 2 full star. updateState moves it
     * along.
     */
    private int mode;
    private boolean showingMap;
    /**
     * Vertical shift that centres a background taller than the screen. init sets it; every drawing
     * helper subtracts it.
     */
    private int scrollOffset;
    private Controller upButton;
    private Controller downButton;
    private EffectManager effects;
    private int effectType;
    /**
     * Current page, 0..11. hasNext, hasPrevious and the arrow keys keep it in that range.
     */
    private int pageIndex;
    /**
     * Index into levels of the selected slot. Page flips reset it to pageIndex times the slots per
     * page.
     */
    private int cursorIndex;
    private String[] labels;
    /**
     * Per-slot progress: -1 locked, 0 unlocked with no result, higher values the best result
     * stored by addCount.
     */
    private int[] levels;
    /**
     * Action code handed out by update exactly once and then reset to -1; onKey sets 3 or 4.
     */
    private int pendingAction;
    private boolean needsRedraw;
    /**
     * Extra flip length used when flips are queued. It is static, so it is shared by all instances
     * and survives re-creation; the KEY_NUM3 case cycles it in steps of 50 modulo 1000.
     */
    private static int scrollStep;
    /**
     * Length in milliseconds of the running flip. update restores it to 700 when a flip ends;
     * queued flips shorten it.
     */
    private int scrollLimit = 700;
    /**
     * Ramp time at each end of a flip. paint uses it to fade the scroll-bar frame in and out.
     */
    private int scrollSpeed = 150;
    /**
     * Height of the band, in pixels, that update derives each frame for paint to reveal the
     * incoming page.
     */
    private int clipHeight;
    private int clipY;
    private int scrollProgress;
    private Sprite scrollBar;
    private boolean scrollDown;
    private int scrollBarHeight;
    private boolean pendingRowAdvance;
    /**
     * Net count of queued page flips: positive means forward, negative means back. Each queued
     * flip is started by update when the current flip finishes.
     */
    private int scrollRequest;
    private String sureText;
    private String wrongText;
    public int messageId;
    private ProgressBar dialog;
    private boolean messagePending;
    private int score;
    private int time;
    private int frameOffsetY;
    /**
     * On-screen positions of this page's slots. drawCalendar fills them in its slot loop and reads
     * them in its connector loop, so they only hold values after a draw.
     */
    private int[] slotX;
    private int[] slotY;
    private static final int[] DAYS_IN_MONTH;
    private static final int[][] TIER_CHOICES;
    int tickAccumulator;

    StageScreen() {
        // levels must exist before resetState runs, because resetState writes -1 into every entry.
        this.levels = new int[Config.SLOT_COUNT];
        this.pendingAction = -1;
        this.resetState();
        this.slotX = new int[StageScreen.COLUMNS];
        this.slotY = new int[StageScreen.COLUMNS];
        this.labels = new String[12];
        this.loadStrings();
        this.scrollProgress = -1;
        this.showingMap = true;
        // Runs after resetState so that saved data overrides the defaults; if no record exists,
        // the reset values stay.
        this.loadState();
        this.pendingRowAdvance = false;
        this.mode = -1;
        this.messagePending = false;
    }

    public void loadStrings() {
        this.labels[0] = GameCanvas.getLocalizedText(111);
        this.labels[1] = GameCanvas.getLocalizedText(112);
        this.labels[2] = GameCanvas.getLocalizedText(113);
        this.labels[3] = GameCanvas.getLocalizedText(114);
        this.labels[4] = GameCanvas.getLocalizedText(115);
        this.labels[5] = GameCanvas.getLocalizedText(116);
        this.labels[6] = GameCanvas.getLocalizedText(117);
        this.labels[7] = GameCanvas.getLocalizedText(118);
        this.labels[8] = GameCanvas.getLocalizedText(119);
        this.labels[9] = GameCanvas.getLocalizedText(120);
        this.labels[10] = GameCanvas.getLocalizedText(121);
        this.labels[11] = GameCanvas.getLocalizedText(122);
        this.sureText = GameCanvas.getLocalizedText(18);
        this.wrongText = GameCanvas.getLocalizedText(40);
    }

    public void resetState() {
        this.cursorIndex = 0;
        this.pageIndex = 0;
        // Clears every tutorial and message flag along with progress. score and time are left
        // unchanged.
        StoryScreen.introShown = false;
        for (int i1 = 0; i1 < Config.SLOT_COUNT; ++i1) {
            this.levels[i1] = -1;
        }
        for (int i1 = 0; i1 < Match3Game.messageShown.length; ++i1) {
            Match3Game.messageShown[i1] = false;
        }
        Match3Game.swapTutorialDone = false;
    }

    public void loadState() {
        // Field order here must match saveState exactly; any change to one needs the same change
        // to the other.
        byte[] record = GameCanvas.readRecord("Choco");
        if (record != null) {
            try {
                DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                // An IOException ends reading silently, and values already read stay in effect.
                for (int i1 = 0; i1 < Config.SLOT_COUNT; ++i1) {
                    this.levels[i1] = dataInputStream.readInt();
                }
                // Written with writeByte and read back signed, so cursor and page values
                // round-trip only up to 127.
                this.cursorIndex = dataInputStream.readByte();
                this.pageIndex = dataInputStream.readByte();
                Achievements.getInstance().load(dataInputStream);
                StoryScreen.introShown = dataInputStream.readBoolean();
                for (int i1 = 0; i1 < Match3Game.messageShown.length; ++i1) {
                    Match3Game.messageShown[i1] = dataInputStream.readBoolean();
                }
                Match3Game.swapTutorialDone = dataInputStream.readBoolean();
                this.setScore(dataInputStream.readInt());
                this.setTime(dataInputStream.readInt());
                dataInputStream.close();
            }
            catch (IOException iOException) {
            }
        }
    }

    public void saveState() {
        // With GameController.cheatUnlocked set, nothing is written, so progress changed in that
        // state is not saved.
        if (GameController.cheatUnlocked) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i1 = 0; i1 < Config.SLOT_COUNT; ++i1) {
                dataOutputStream.writeInt(this.levels[i1]);
            }
            dataOutputStream.writeByte(this.cursorIndex);
            dataOutputStream.writeByte(this.pageIndex);
            Achievements.getInstance().save(dataOutputStream);
            dataOutputStream.writeBoolean(StoryScreen.introShown);
            for (int i1 = 0; i1 < Match3Game.messageShown.length; ++i1) {
                dataOutputStream.writeBoolean(Match3Game.messageShown[i1]);
            }
            dataOutputStream.writeBoolean(Match3Game.swapTutorialDone);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeInt(this.time);
            dataOutputStream.close();
        }
        catch (IOException iOException) {
        }
        GameCanvas.saveRecordNoReplace("Choco", byteArrayOutputStream.toByteArray());
    }

    /**
     * Paints one page: the backdrop, the background, the page sprite, the title, the arrow buttons
     * and the calendar, as selected by the flags. A clipTop of -1 skips clipping; otherwise
     * drawing is limited to the rows from clipTop to clipBottom. The clip is reset to the full
     * screen at the end. paint calls this both for whole-page redraws and for the strips of the
     * outgoing page during a flip.
     */
    public void drawScreen(Graphics graphics, int clipTop, int clipBottom, boolean showPage, boolean showCalendar, boolean showTitle, boolean showButtons, int page) {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight() - 0;
        if (clipTop != -1) {
            graphics.setClip(0, clipTop, screenWidth, clipBottom - clipTop);
        }
        DefaultMenuForm.paintBackdrop(graphics);
        this.background.draw(graphics, screenWidth >> 1, (screenHeight >> 1) - this.scrollOffset);
        if (showPage) {
            this.sprites[identity(page)].draw(graphics, screenWidth >> 1, (screenHeight >> 1) - this.scrollOffset);
        }
        if (showTitle) {
            // Background frame 5 marks where the page title text is anchored.
            Bounds bounds = this.background.getFrameBounds(5);
            int labelX = screenWidth / 2 + bounds.getX();
            int labelY = screenHeight / 2 + bounds.getY();
            graphics.setColor(0);
            graphics.drawString(this.labels[page], labelX, labelY - 6, 20);
        }
        if (showButtons) {
            // Locks each arrow when there is no page to move to, so the button shows as disabled.
            this.upButton.setLocked(!this.hasPrevious());
            this.upButton.draw(graphics);
            this.downButton.setLocked(!this.hasNext());
            this.downButton.draw(graphics);
        }
        if (showCalendar) {
            this.drawCalendar(graphics, page);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight + 0);
    }

    public void paint(Graphics graphics) {
        int n = GameCanvas.getScreenWidth();
        int n2 = GameCanvas.getScreenHeight();
        if (this.needsRedraw) {
            int page = this.pageIndex;
            // During a flip the full redraw shows the page being left. prevPage has already
            // decremented pageIndex and set scrollDown, so +1 gives the old page; nextPage does
            // the reverse.
            if (this.scrollProgress >= 0) {
                page = this.scrollDown ? ++page : --page;
            }
            this.drawScreen(graphics, -1, -1, true, true, true, true, page);
        }
        int n5 = this.background.getFrameBounds(0).getHeight();
        // The band is drawn only once it has moved below the top of background frame 0, which is
        // offset by frameOffsetY.
        if (this.scrollProgress > 0 && this.clipY >= n5 + this.frameOffsetY) {
            int n6;
            this.needsRedraw = false;
            graphics.setClip((n >> 1) - this.background.getOffsetX(), this.clipY, n, this.clipHeight);
            // Draws the incoming page inside the band, shifted up by a full frame height so only
            // the part under the band shows.
            this.background.draw(graphics, n >> 1, this.clipY - n5);
            n6 = this.pageIndex;
            if (this.scrollDown) {
                ++n6;
            }
            this.sprites[StageScreen.identity(n6)].draw(graphics, n >> 1, this.clipY - n5);
            if (this.scrollDown) {
                // Repaints the outgoing page on the side of the band it has not yet covered: above
                // the band when scrollDown is set, below it otherwise.
                this.drawScreen(graphics, n5 + this.frameOffsetY, this.clipY, true, true, true, true, this.pageIndex);
            } else {
                this.drawScreen(graphics, this.clipY - n5 + this.clipHeight - this.frameOffsetY, n2, true, true, true, true, this.pageIndex);
            }
            graphics.setClip(0, 0, n, n2);
            int n7 = this.scrollBar.getFrameCount() - 1;
            // The scroll-bar frame ramps up over the first scrollSpeed ms and down over the last
            // scrollSpeed ms. For example, with 5 frames, scrollSpeed 150 and limit 700, progress
            // 75 gives 75*4/150 = frame 2, and progress 625 gives 4 - 75*4/150 = frame 2.
            if (this.scrollProgress < this.scrollSpeed) {
                n7 = this.scrollProgress * (this.scrollBar.getFrameCount() - 1) / this.scrollSpeed;
            } else if (this.scrollProgress - (this.scrollLimit - this.scrollSpeed) >= 0) {
                n7 = this.scrollBar.getFrameCount() - 1 - (this.scrollProgress - (this.scrollLimit - this.scrollSpeed)) * (this.scrollBar.getFrameCount() - 1) / this.scrollSpeed;
            }
            this.scrollBar.setFrame(n7);
            int n10 = this.clipY - n5 + this.clipHeight - this.frameOffsetY;
            // Tiles the scroll-bar strip along the lower edge of the band across the full
            // background width.
            for (n6 = 0; n6 * this.scrollBar.getWidth() < this.background.getWidth(); ++n6) {
                this.scrollBar.draw(graphics, (n >> 1) - this.background.getOffsetX() + n6 * this.scrollBar.getWidth(), n10);
            }
        }
        graphics.setColor(255, 255, 255);
        if (this.dialog != null) {
            // Dims the screen in step with the dialog's progress value; 200 maps to alpha 128.
            ScriptRunner.fadeAlpha = this.dialog.getProgress() * 128 / 200;
            ScriptRunner.renderFade(graphics);
            this.dialog.paint(graphics);
        }
        if (this.mode == -1 && this.dialog == null) {
            int n8;
            // The strip's width follows whichever prompt matches the soft key that updateHud
            // shows: sureText for a slot with count 0, wrongText otherwise.
            if (this.levels[this.cursorIndex] == 0) {
                n8 = Font.getDefaultFont().stringWidth(this.sureText);
            } else {
                n8 = Font.getDefaultFont().stringWidth(this.wrongText);
            }
            this.cursor.setFrame(0);
            int n9;
            // Tiles frame 0 at half-width steps until it spans 1.5 times the text width, then
            // draws frame 1 where the loop stopped, as the end cap.
            for (n9 = 0; n9 < n8 * 3 / 2; n9 += this.cursor.getWidth() / 2) {
                this.cursor.draw(graphics, n9, n2 - this.cursor.getHeight());
            }
            this.cursor.setFrame(1);
            this.cursor.draw(graphics, n9, n2 - this.cursor.getHeight());
        }
        // Background effects are clipped to background frame 0's rectangle, centred on the screen.
        if (this.needsRedraw) {
            Bounds bounds = this.background.getFrameBounds(0);
            graphics.setClip(n / 2 + bounds.getX(), n2 / 2 + bounds.getY(), bounds.getWidth(), bounds.getHeight());
            this.effects.draw(graphics);
            graphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        }
    }

    private boolean hasPrevious() {
        return this.pageIndex != 0;
    }

    /**
     * Page 11 is the last one. The next page counts as open when its first slot is unlocked.
     */
    private boolean hasNext() {
        if (this.pageIndex == 11) {
            return false;
        }
        return this.levels[(this.pageIndex + 1) * (Config.SLOT_COUNT / 12)] != -1;
    }

    /**
     * Draws a 7-by-5 day grid for the given month, numbers the days, then lays the level slots for
     * that page along a zigzag path with tiles, star overlays and connectors, and finally the
     * cursor.
     */
    private void drawCalendar(Graphics graphics, int month) {
        int n2 = GameCanvas.getScreenWidth();
        int n3 = GameCanvas.getScreenHeight() - 0;
        int firstSlot = StageScreen.COLUMNS * month;
        // Steps are one pixel smaller than a cell, so neighbouring cells share their border line.
        int n5 = this.gridCell.getWidth() - 1 + 0;
        int n6 = this.gridCell.getHeight() - 1;
        Bounds bounds = this.background.getFrameBounds(1);
        Bounds bounds2 = this.background.getFrameBounds(2);
        int n7 = n2 / 2 + bounds.getX() + (bounds.getWidth() - 7 * n5) / 2;
        int n8 = n3 / 2 - this.scrollOffset + bounds2.getY();
        for (int n9 = 0; n9 < 35; ++n9) {
            int n10 = n7 + n9 % 7 * n5;
            int n11 = n8 + n9 / 7 * n6;
            this.gridCell.draw(graphics, n10, n11);
        }
        // Stops at the month's length. Index 1, February, has 29 days, so a 31-slot grid cell
        // stays blank after day 29.
        for (int n9 = 0; n9 < 31 && n9 < DAYS_IN_MONTH[month]; ++n9) {
            int n12 = 3 + n7 + n9 % 7 * n5;
            int n13 = 3 + n8 + n9 / 7 * n6;
            if (n9 + 1 > 9) {
                // Two-digit days draw the tens digit first and shift right by one digit width. For
                // example, day 17 draws frame 1 and then frame 7.
                this.digits.setFrame((n9 + 1) / 10);
                this.digits.draw(graphics, n12, n13);
                n12 += this.digits.getFrameBounds(0).getWidth();
            }
            this.digits.setFrame((n9 + 1) % 10);
            this.digits.draw(graphics, n12, n13);
        }
        int shiftPercent = 40;
        boolean oddMonth = false;
        Bounds bounds3 = this.background.getFrameBounds(1);
        int n14 = n2 / 2 + bounds3.getX() + this.marker.getWidth() / 2 + 2;
        int n12 = 0;
        int n13;
        // odd months start the slot path shifted up, even months shifted down
        if ((month & 1) == 1) {
            oddMonth = true;
            // The path starts 2.5 rows down, offset by 40 percent of a tile height.
            n12 = n8 + (5 * n6 >> 1) - this.tileNormal.getHeight() * shiftPercent / 100;
        } else {
            n12 = n8 + (5 * n6 >> 1) + this.tileNormal.getHeight() * shiftPercent / 100;
        }
        Bounds bounds4 = this.tileEmpty.getFrameBounds(0);
        int n15 = bounds4.getX();
        int n10 = bounds4.getY();
        // Each slot's x advances by frame 0's x of tileEmpty. Its y advances by frame 0's y or
        // frame 1's y, which alternate to make the zigzag.
        int n11 = this.tileEmpty.getFrameBounds(1).getY();
        int n16 = n12;
        int n17 = 0;
        n13 = 0;
        // Also stops at the end of LEVEL_TABLE, which holds two ints per slot; the entry at 2i+1
        // is the slot's value used for stars.
        for (int i1 = firstSlot; i1 < firstSlot + StageScreen.COLUMNS && i1 < Config.LEVEL_TABLE.length >> 1; ++i1) {
            Sprite sprite;
            int n18 = Config.LEVEL_TABLE[2 * i1];
            int n19 = i1 - firstSlot;
            int n20 = n14 + n15 * n19;
            int n21 = n16;
            if (this.cursorIndex == i1) {
                n17 = n20;
                n13 = n21;
            }
            this.slotX[n19] = n20;
            this.slotY[n19] = n21;
            // == binds tighter than ^, so this is oddMonth ^ ((slot & 1) == 0). In month 0, slot 0
            // gives false ^ true, so frame 0's y step is used.
            if (oddMonth ^ (n19 & 1) == 0) {
                n16 += n10;
            } else {
                n16 += n11;
            }
            int n22 = Config.LEVEL_TABLE[2 * i1 + 1];
            // The animated slot draws its base tile at the last frame, then the running animation
            // on top, and skips its normal star drawing.
            if (this.mode != -1 && i1 == this.selectedIndex) {
                Sprite sprite2 = this.tileNormal;
                if (Config.LEVEL_TABLE[2 * this.selectedIndex + 1] >= 1000) {
                    sprite2 = this.tileBonusLit;
                }
                if (this.mode == 2) {
                    sprite2 = this.starFull;
                } else if (this.mode == 1) {
                    sprite2 = this.starHalf;
                }
                if (sprite2 != null) {
                    if (n22 >= 1000) {
                        this.tileBonusLit.drawFrame(graphics, n20, n21, this.tileBonusLit.getFrameCount() - 1);
                    } else {
                        this.tileNormal.drawFrame(graphics, n20, n21, this.tileNormal.getFrameCount() - 1);
                    }
                    sprite2.draw(graphics, n20, n21);
                }
                continue;
            }
            sprite = null;
            // Values of 1000 and above mark bonus slots. These use counts 1 and 2 directly for
            // half and full stars instead of the STARS_HALF and STARS_FULL thresholds.
            if (n22 >= 1000) {
                if (this.levels[i1] == -1) {
                    sprite = this.tileBonusLocked;
                } else {
                    sprite = this.tileBonusLit;
                }
            } else if (this.levels[i1] == -1) {
                sprite = this.tileEmpty;
            } else {
                sprite = this.tileNormal;
            }
            if (sprite != null) {
                sprite.drawFrame(graphics, n20, n21, sprite.getFrameCount() - 1);
            }
            if (n22 >= 1000) {
                if (this.levels[i1] == 2) {
                    this.starFull.drawFrame(graphics, n20, n21, this.starFull.getFrameCount() - 1);
                    continue;
                }
                if (this.levels[i1] != 1) continue;
                this.starHalf.drawFrame(graphics, n20, n21, this.starHalf.getFrameCount() - 1);
                continue;
            }
            if (this.levels[i1] >= Config.STARS_FULL[n22]) {
                this.starFull.drawFrame(graphics, n20, n21, this.starFull.getFrameCount() - 1);
                continue;
            }
            if (this.levels[i1] < Config.STARS_HALF[n22]) continue;
            this.starHalf.drawFrame(graphics, n20, n21, this.starHalf.getFrameCount() - 1);
        }
        for (int i2 = 0; i2 < this.slotX.length; ++i2) {
            int n18 = this.slotX[i2];
            int n19 = this.slotY[i2];
            // The last slot of a page gets a marker toward the next month: frame 2 when that
            // month's first slot is locked, frame 1 otherwise. Page 11 has none.
            if (i2 == StageScreen.COLUMNS - 1) {
                if (month != 11) {
                    int n20 = this.levels[firstSlot + i2 + 1] == -1 ? 2 : 1;
                    this.marker.drawFrame(graphics, n18, n19, n20);
                }
            } else {
                int n20;
                // The first slot of every page except the first gets marker frame 0, linking back
                // to the previous month.
                if (i2 == 0 && month != 0) {
                    this.marker.drawFrame(graphics, n18, n19, 0);
                }
                // Connector frame 1 means the next slot is still locked. The connector sprite
                // alternates with the same parity rule as the path.
                n20 = this.levels[firstSlot + i2 + 1] == -1 ? 1 : 0;
                if (oddMonth ^ (i2 & 1) == 0) {
                    this.altTile.drawFrame(graphics, n18, n19, n20);
                    continue;
                }
                this.mainTile.drawFrame(graphics, n18, n19, n20);
            }
        }
        // Cursor sprites appear only when neither a flip nor a slot animation is running. n17 and
        // n13 hold the cursor slot's position, found in the slot loop.
        if (this.canInteract()) {
            if (this.showingMap) {
                this.mapView.draw(graphics, n17, n13);
            } else {
                this.pointerSprite.draw(graphics, n17, n13);
                // markerSprite frames: 0 or 1 on the first slot (1 once slot 1 is open), 3 when
                // the next slot is open, 2 otherwise.
                if (this.cursorIndex == 0 && this.markerSprite != null) {
                    if (this.levels[1] >= 0) {
                        this.markerSprite.setFrame(1);
                    } else {
                        this.markerSprite.setFrame(0);
                    }
                } else if (this.markerSprite != null && this.cursorIndex < Config.SLOT_COUNT - 1 && this.levels[this.cursorIndex + 1] >= 0) {
                    this.markerSprite.setFrame(3);
                } else if (this.markerSprite != null) {
                    this.markerSprite.setFrame(2);
                }
                if (this.markerSprite != null) {
                    this.markerSprite.draw(graphics, n17, n13);
                }
                // Non-bonus slots with a positive count show a badge and the count, centred under
                // the pointer. The total width is badge width + 3 + text width.
                if (Config.LEVEL_TABLE[2 * this.cursorIndex + 1] < 1000 && this.levels[this.cursorIndex] > 0) {
                    int n22;
                    int n23;
                    int n24;
                    int n21 = 3;
                    n22 = n13 + this.pointerSprite.getFrameBounds(0).getHeight();
                    n23 = this.badge.getWidth() + 3 + Font.getDefaultFont().stringWidth(new StringBuffer().append("").append(this.levels[this.cursorIndex]).toString());
                    n24 = n17 - (n23 >> 1) + (this.badge.getWidth() >> 1);
                    this.badge.draw(graphics, n24, n22 + 0);
                    n24 = n24 + (3 + (this.badge.getWidth() >> 1));
                    int n25 = n22 - Font.getDefaultFont().getHeight() / 2;
                    graphics.setColor(0);
                    graphics.setFont(Font.getDefaultFont());
                    graphics.drawString(new StringBuffer().append("").append(this.levels[this.cursorIndex]).toString(), n24, n25 + 0, 20);
                }
            }
        }
    }

    /**
     * Takes elapsed milliseconds and returns the pending action code, or -1. While a dialog is
     * open, only the dialog advances, and -1 is returned.
     */
    public int update(int n) {
        int n2 = Config.SLOT_COUNT / 12;
        EffectManager.setCamera(null);
        if (this.dialog != null) {
            this.dialog.advance(n);
            if (this.dialog.getState() == 0) {
                this.dialog = null;
            } else if (this.dialog.getState() == 2 && this.messagePending) {
                this.dialog.setMenuPosition(1, 0);
                this.messagePending = false;
            }
            return -1;
        }
        if (this.upButton.pollAction(n) != null) {
            this.prevPage();
        }
        if (this.downButton.pollAction(n) != null) {
            this.nextPage();
        }
        // page flip animation in progress
        if (this.scrollProgress >= 0) {
            this.scrollProgress += n;
            Bounds bounds = this.background.getFrameBounds(0);
            int n3 = this.frameOffsetY + bounds.getY();
            int n4 = bounds.getHeight();
            Bounds bounds2 = this.background.getFrameBounds(1);
            int n5 = this.frameOffsetY + bounds2.getY();
            int n6 = bounds2.getHeight();
            // Total travel of the band, from the top of frame 0 to the bottom of frame 1. For
            // example, with travel 200, progress 350 and limit 700, clipY = 100 when scrollDown is
            // set.
            int n7 = n5 + n6 - n3;
            if (this.scrollDown) {
                this.clipY = this.scrollProgress * n7 / this.scrollLimit;
                this.clipHeight = n4 - this.scrollProgress * n4 / this.scrollLimit;
            } else {
                this.clipY = n5 + n6 - this.scrollProgress * n7 / this.scrollLimit;
                this.clipHeight = this.scrollProgress * n4 / this.scrollLimit;
            }
            int n8 = this.scrollProgress - (this.scrollLimit - this.scrollSpeed);
            if (n8 >= 0) {
                this.scrollBarHeight = this.scrollBar.getHeight() - n8 * this.scrollBar.getHeight() / this.scrollSpeed;
            } else {
                this.scrollBarHeight = this.scrollBar.getHeight();
            }
            // When the flip ends, the default timing comes back. A queued request then starts
            // another flip at once with length scrollStep and ramp 10.
            if (this.scrollProgress >= this.scrollLimit) {
                this.scrollProgress = -1;
                this.needsRedraw = true;
                this.scrollLimit = 700;
                this.scrollSpeed = 150;
                if (this.scrollRequest != 0) {
                    this.scrollLimit = StageScreen.scrollStep;
                    this.scrollSpeed = 10;
                    if (this.scrollRequest > 0) {
                        --this.scrollRequest;
                        this.nextPage();
                    } else {
                        ++this.scrollRequest;
                        this.prevPage();
                    }
                } else {
                    this.effectType = -1;
                    // An unlock that waited for the page flip (see advanceCursor) is animated only
                    // after the last queued flip has finished.
                    if (this.pendingRowAdvance) {
                        this.pendingRowAdvance = false;
                        this.startAnimation(this.cursorIndex, 0);
                    }
                }
            }
        }
        if (this.canInteract()) {
            if (this.showingMap) {
                if (this.mapView.isFinished()) {
                    this.showingMap = false;
                }
                this.mapView.advance(n);
            } else {
                this.pointerSprite.advance(n);
                if (this.markerSprite != null) {
                    this.markerSprite.advance(n);
                }
            }
        }
        this.tileNormal.advance(n);
        this.tileBonusLit.advance(n);
        this.starHalf.advance(n);
        this.starFull.advance(n);
        this.updateState(n);
        this.updateHud();
        // Read and clear before updateEffects so that the action is reported exactly once.
        int action = this.pendingAction;
        this.pendingAction = -1;
        this.updateEffects(n);
        return action;
    }

    private void prevPage() {
        // During a flip a further request is queued rather than started. The current flip is also
        // cut short to progress + scrollStep, when that stays under 700, so queued flips move
        // faster. For example, with progress 200 and step 50, the limit becomes 250.
        if (this.scrollProgress != -1) {
            if (this.scrollProgress + StageScreen.scrollStep < 700) {
                this.scrollLimit = this.scrollProgress + StageScreen.scrollStep;
                this.scrollSpeed += this.scrollProgress + 10;
            }
            --this.scrollRequest;
            return;
        }
        if (this.pageIndex != 0) {
            int n = Config.SLOT_COUNT / 12;
            GameCanvas.playBackground(-1, 1);
            --this.pageIndex;
            // Moves the cursor to the first slot of the new page and starts the flip.
            this.cursorIndex = this.pageIndex * n;
            this.scrollProgress = 0;
            this.scrollDown = true;
        }
    }

    private void nextPage() {
        if (this.scrollProgress != -1) {
            if (this.scrollProgress + StageScreen.scrollStep < 700) {
                this.scrollLimit = this.scrollProgress + StageScreen.scrollStep;
                this.scrollSpeed += this.scrollProgress + 10;
            }
            ++this.scrollRequest;
            return;
        }
        if (this.pageIndex != 11) {
            int n = Config.SLOT_COUNT / 12;
            GameCanvas.playBackground(-1, 1);
            ++this.pageIndex;
            this.cursorIndex = this.pageIndex * n;
            this.scrollProgress = 0;
            this.scrollDown = false;
        }
    }

    /**
     * Moves to the next slot. Crossing into the next page steps back and asks nextPage to flip
     * instead. For example, with n slots per page, cursor n-1 becomes n, n % n is 0, so it goes
     * back to n-1 and the flip moves it to n. If a flip is already running, the flip is only
     * queued and the cursor stays on n-1.
     */
    private void advanceDay() {
        if (this.cursorIndex != Config.SLOT_COUNT - 1) {
            int n = Config.SLOT_COUNT / 12;
            ++this.cursorIndex;
            if (this.cursorIndex % n == 0) {
                this.cursorIndex -= n;
                this.nextPage();
            }
        }
    }

    /**
     * n2 is the event kind. Kind 0 is a key press mapped to a game key; kind 3 carries a soft-key
     * or command code in n. While a dialog is open, it takes all input, and code 1 of kind 3 also
     * cancels it.
     */
    public void onKey(int n, int n2) {
        if (this.dialog != null) {
            this.dialog.handleKey(n, n2);
            if (n2 == 3 && n == 1) {
                this.dialog.cancel();
            }
            return;
        }
        boolean firePressed = false;
        int gameKey = n2 == 0 ? GameCanvas.mapKeyToGameKey(n) : 0;
        if (gameKey == Canvas.KEY_NUM5) {
            firePressed = true;
        }
        // Code 13 gives action 4 even while a slot animation runs; everything after the mode check
        // waits for the animation to end.
        if (n2 == 3 && n == 13) {
            this.pendingAction = 4;
        }
        if (this.mode != -1) {
            return;
        }
        if (n2 == 3 && (n == 32 || n == 37)) {
            this.pendingAction = 3;
        }
        // Fire is ignored during a flip so that a slot is not opened mid-animation.
        if (this.scrollProgress >= 0 && firePressed) {
            return;
        }
        this.upButton.handleKey(n, n2);
        this.downButton.handleKey(n, n2);
        if (n2 == 0) {
            int n4 = GameCanvas.mapKeyToGameKey(n);
            int n5 = Config.SLOT_COUNT / 12;
            switch (n4) {
                case Canvas.KEY_NUM9: {
                    // Only with GameController.cheatUnlocked set: opens every locked slot at count
                    // 0.
                    if (!GameController.cheatUnlocked) break;
                    for (int i1 = 0; i1 < this.levels.length; ++i1) {
                        if (this.levels[i1] != -1) continue;
                        this.levels[i1] = 0;
                    }
                    this.needsRedraw = true;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    if (this.levels[this.cursorIndex] == -1) break;
                    this.pendingAction = 3;
                    break;
                }
                case Canvas.KEY_NUM4: {
                    // Left from a page's first slot flips back and moves the cursor COLUMNS-1
                    // beyond the previous page's first slot.
                    if (this.cursorIndex % n5 == 0) {
                        if (this.pageIndex != 0) {
                            this.prevPage();
                            this.cursorIndex += StageScreen.COLUMNS - 1;
                        }
                    } else {
                        --this.cursorIndex;
                    }
                    this.needsRedraw = true;
                    break;
                }
                case Canvas.KEY_NUM6: {
                    // Right moves only onto an unlocked slot. On the last slot of a page it flips
                    // forward when the next page's first slot is open.
                    if (this.cursorIndex % n5 != n5 - 1) {
                        if (this.levels[this.cursorIndex + 1] != -1) {
                            ++this.cursorIndex;
                        }
                    } else if (this.pageIndex != 11 && this.levels[this.cursorIndex + 1] != -1) {
                        this.nextPage();
                    }
                    this.needsRedraw = true;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    StageScreen.scrollStep += 50;
                    StageScreen.scrollStep %= 1000;
                }
            }
        }
    }

    public int getVersion() {
        return 2;
    }

    /**
     * Loads resources in stages: 0 loads the background, buttons, scroll bar and effects, and 1
     * loads the page and slot sprites. Stage 0 must come first, because stage 1 can start an
     * animation that draws against the background.
     */
    public void init(int n) {
        int n2;
        int n3;
        if (n == 0) {
            n2 = GameCanvas.getScreenWidth();
            n3 = GameCanvas.getScreenHeight() - 0;
            this.background = AnimationLoader.getAnimation(655395);
            if (this.background.getHeight() > n3) {
                // A background taller than the screen is centred by shifting it up half the
                // excess. For example, 400 on a 320 screen gives 40.
                this.scrollOffset = (this.background.getHeight() - n3) / 2;
            } else {
                this.scrollOffset = 0;
            }
            this.frameOffsetY = this.background.getOffsetY();
            Bounds bounds = this.background.getFrameBounds(2);
            int n4 = n3 / 2 - this.scrollOffset + bounds.getY() / 2;
            this.upButton = new Controller(n2 >> 1, n4, 2, 0, 655392, 655393, 655394);
            bounds = this.background.getFrameBounds(3);
            n4 = n3 / 2 - this.scrollOffset + bounds.getY();
            this.downButton = new Controller(n2 >> 1, n4, 3, 0, 655389, 655390, 655391);
            this.scrollBar = AnimationLoader.getAnimation(655415);
            this.scrollRequest = 0;
            this.effects = new EffectManager(2, 80, 0);
            Bounds bounds2 = this.background.getFrameBounds(0);
            this.effects.setOrigin(0, 0, bounds2.getWidth(), bounds2.getHeight());
            this.effectType = -1;
        }
        if (n == 1) {
            this.sprites = new Sprite[12];
            this.sprites[0] = AnimationLoader.getAnimation(655403);
            this.sprites[1] = AnimationLoader.getAnimation(655404);
            this.sprites[2] = AnimationLoader.getAnimation(655405);
            this.sprites[3] = AnimationLoader.getAnimation(655406);
            this.sprites[4] = AnimationLoader.getAnimation(655407);
            this.sprites[5] = AnimationLoader.getAnimation(655408);
            this.sprites[6] = AnimationLoader.getAnimation(655409);
            this.sprites[7] = AnimationLoader.getAnimation(655410);
            this.sprites[8] = AnimationLoader.getAnimation(655411);
            this.sprites[9] = AnimationLoader.getAnimation(655412);
            this.sprites[10] = AnimationLoader.getAnimation(655413);
            this.sprites[11] = AnimationLoader.getAnimation(655414);
            this.pointerSprite = AnimationLoader.getAnimation(655396);
            this.markerSprite = AnimationLoader.getAnimation(655397);
            this.mapView = AnimationLoader.getAnimation(655398);
            this.mapView.setAnimation(0, 1, true);
            this.gridCell = AnimationLoader.getAnimation(655416);
            this.digits = AnimationLoader.getAnimation(655387);
            this.tileNormal = AnimationLoader.getAnimation(655401);
            this.tileEmpty = AnimationLoader.getAnimation(655402);
            this.tileBonusLit = AnimationLoader.getAnimation(655418);
            this.tileBonusLocked = AnimationLoader.getAnimation(655419);
            this.starHalf = AnimationLoader.getAnimation(655399);
            this.starFull = AnimationLoader.getAnimation(655400);
            this.tileNormal.setAnimation(0, 1, true);
            this.starHalf.setAnimation(0, 1, true);
            this.starFull.setAnimation(0, 1, true);
            this.cursor = AnimationLoader.getAnimation(655417);
            this.altTile = AnimationLoader.getAnimation(655421);
            this.mainTile = AnimationLoader.getAnimation(655422);
            this.marker = AnimationLoader.getAnimation(655420);
            this.badge = AnimationLoader.getAnimation(655386);
            // First run: nothing unlocked and the cursor at 0. This opens slot 0 with its unlock
            // animation and a message, then saves at once.
            if (this.cursorIndex == 0 && this.levels[0] == -1) {
                this.startAnimation(0, 0);
                this.showMessage(199);
                this.levels[0] = 0;
                this.saveState();
            }
            this.needsRedraw = true;
        }
    }

    public int getCurrentValue() {
        return Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
    }

    public int getCurrentIndex() {
        return this.cursorIndex;
    }

    public int getCurrentCount() {
        return this.levels[this.cursorIndex];
    }

    /**
     * A result of 0 is ignored. Otherwise star animations are triggered against the old count
     * before the best count is stored. With no animation running, the cursor moves on right away;
     * otherwise updateState does it when the animation ends.
     */
    public void addCount(int n) {
        if (n == 0) {
            return;
        }
        this.checkUnlock(n);
        if (n > this.levels[this.cursorIndex]) {
            this.levels[this.cursorIndex] = n;
        }
        if (this.mode == -1) {
            this.advanceCursor();
        }
    }

    /**
     * At the last slot, this shows a message and clears the mode. Otherwise it opens the next slot
     * if it was locked and moves the cursor onto it. Progress is saved in every case.
     */
    public void advanceCursor() {
        boolean unlockedNext = false;
        if (this.cursorIndex >= this.levels.length - 1) {
            this.showMessage(185);
            this.mode = -1;
        } else if (this.levels[this.cursorIndex + 1] == -1) {
            unlockedNext = true;
            this.levels[this.cursorIndex + 1] = 0;
            // A slot that starts a new row is on the next page, so its unlock animation waits
            // until update sees the flip end.
            if ((this.cursorIndex + 1) % StageScreen.COLUMNS == 0) {
                this.pendingRowAdvance = true;
            } else {
                this.startAnimation(this.cursorIndex + 1, 0);
            }
        }
        if (unlockedNext) {
            this.advanceDay();
        }
        this.saveState();
    }

    /**
     * Starts at most one star animation, the half star first. If the new count also reaches the
     * full threshold, updateState chains to the full star after the half star ends. A value of -1
     * is skipped.
     */
    public void checkUnlock(int n) {
        if (n != -1) {
            int n2 = Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
            if (n2 >= 1000) {
                if (this.levels[this.cursorIndex] < 1 && n >= 1) {
                    this.startAnimation(this.cursorIndex, 1);
                } else if (this.levels[this.cursorIndex] < 2 && n >= 2) {
                    this.startAnimation(this.cursorIndex, 2);
                }
            } else if (this.levels[this.cursorIndex] < Config.STARS_HALF[n2] && n >= Config.STARS_HALF[n2]) {
                this.startAnimation(this.cursorIndex, 1);
            } else if (this.levels[this.cursorIndex] < Config.STARS_FULL[n2] && n >= Config.STARS_FULL[n2]) {
                this.startAnimation(this.cursorIndex, 2);
            }
        }
    }

    /**
     * Restarts all four animated sprites so that isFinished reports the new run. Only the unlock
     * animation (mode 0) plays a sound.
     */
    public void startAnimation(int n, int n2) {
        this.selectedIndex = n;
        this.mode = n2;
        this.tileNormal.setAnimation(0, 1, true);
        this.tileBonusLit.setAnimation(0, 1, true);
        this.starHalf.setAnimation(0, 1, true);
        this.starFull.setAnimation(0, 1, true);
        if (this.mode == 0) {
            GameCanvas.playBackground(-1, 1);
        }
    }

    /**
     * Ends finished animations. An unlock returns to idle and replays the map animation. A half
     * star chains to the full star when earned, otherwise it advances the cursor. The mode is
     * reset only if advanceCursor did not start a new unlock animation.
     */
    public void updateState(int n) {
        switch (this.mode) {
            case 0: {
                Sprite sprite = this.tileNormal;
                if (Config.LEVEL_TABLE[2 * this.selectedIndex + 1] >= 1000) {
                    sprite = this.tileBonusLit;
                }
                if (sprite.isFinished()) {
                    this.mode = -1;
                    this.showingMap = true;
                }
                break;
            }
            case 1: {
                if (!this.starHalf.isFinished()) break;
                int n2 = Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
                if (n2 < 1000 && this.levels[this.cursorIndex] >= Config.STARS_FULL[n2] || n2 >= 1000 && this.levels[this.cursorIndex] >= 2) {
                    this.startAnimation(this.cursorIndex, 2);
                    break;
                }
                this.advanceCursor();
                if (this.mode == 1) {
                    this.mode = -1;
                }
                break;
            }
            case 2: {
                if (!this.starFull.isFinished()) break;
                this.advanceCursor();
                if (this.mode != 2) break;
                this.mode = -1;
                break;
            }
        }
    }

    private boolean canInteract() {
        if (this.scrollProgress < 0 && this.mode == -1) {
            return true;
        }
        return false;
    }

    public static int identity(int n) {
        return n;
    }

    /**
     * Groups pages into effect tiers: pages 2-4 give 0, 5-7 give 1, 8-10 give 2, and pages 0, 1
     * and 11 give 3.
     */
    public static int getTier(int n) {
        if (n >= 2 && n < 11) {
            return (n - 2) / 3;
        }
        return 3;
    }

    private void updateHud() {
        if (this.dialog != null) {
            return;
        }
        GameCanvas.clearSoftKeys();
        GameCanvas.showSoftKey(13, 0);
        if (this.mode == -1) {
            if (this.levels[this.cursorIndex] == 0) {
                GameCanvas.showSoftKey(32, 0);
            } else {
                GameCanvas.showSoftKey(37, 0);
            }
        }
    }

    /**
     * Adds only positive counts, so locked (-1) and empty (0) slots add nothing.
     */
    public int getTotal() {
        int n = 0;
        for (int i1 = 0; i1 < this.levels.length; ++i1) {
            if (this.levels[i1] <= 0) continue;
            n += this.levels[i1];
        }
        return n;
    }

    public void showMessage(int textId) {
        this.messageId = textId;
        int width = GameCanvas.getScreenWidth() * 7 / 10;
        int height = GameCanvas.getScreenHeight() * 7 / 10;
        int top = GameCanvas.getScreenHeight() / 2 - height / 2;
        // Opens the dialog at 70 percent of the screen size, centred vertically. While it is set,
        // update and onKey serve only the dialog.
        this.dialog = new ProgressBar(width, height, 1, top, textId, 0);
        this.messagePending = true;
    }

    private void updateEffects(int delta) {
        int spawnInterval = 0;
        int sinceSpawn = 0;
        int prerunTime = 0;
        // Spawn periods in ms for effect types 3 through 8, indexed by type - 3. For example, type
        // 6 spawns every 10 ms.
        int[] spawnIntervals = new int[]{50, 50, 40, 10, 300, 40};
        // A new effect type is chosen only after a page flip, when update resets effectType to -1.
        // A result of -1 means no effect for that page.
        if (this.effectType == -1) {
            this.effectType = this.pickEffectType();
            if (this.effectType != -1) {
                spawnInterval = spawnIntervals[this.effectType - 3];
                sinceSpawn = 0;
                prerunTime = 0;
                // pre-run the effect for two seconds so the screen starts filled
                while (prerunTime < 2000) {
                    while (sinceSpawn > spawnInterval) {
                        sinceSpawn -= spawnInterval;
                        this.effects.spawnDefault(this.effectType);
                    }
                    this.effects.advance(50);
                    prerunTime += 50;
                    sinceSpawn += 50;
                }
            }
        }
        this.tickAccumulator += delta;
        this.effects.advance(delta);
        if (this.effectType == -1) {
            return;
        }
        spawnInterval = spawnIntervals[this.effectType - 3];
        // Spawns as many particles as the elapsed time covers. A period of 40 with 100 ms elapsed
        // spawns two and keeps 20 ms.
        while (this.tickAccumulator > spawnInterval) {
            this.tickAccumulator -= spawnInterval;
            this.effects.spawnDefault(this.effectType);
        }
    }

    private int pickEffectType() {
        this.effects.clear();
        int tier = StageScreen.getTier(this.pageIndex);
        // The effects are cleared first, then one entry is drawn from the page's tier list. Lists
        // that contain -1 can result in no effect.
        int choice = MathUtil.nextRandom() % TIER_CHOICES[tier].length;
        return TIER_CHOICES[tier][choice];
    }

    public int countCompleted() {
        int n = 0;
        for (int i1 = 0; i1 < Config.SLOT_COUNT; ++i1) {
            int n2 = Config.LEVEL_TABLE[2 * i1 + 1];
            // Counts slots at full-star level: counts of at least STARS_FULL for normal slots, or
            // at least 2 for bonus slots.
            if (!(n2 < 1000 && this.levels[i1] >= Config.STARS_FULL[n2] || n2 >= 1000 && this.levels[i1] >= 2)) continue;
            ++n;
        }
        return n;
    }

    public void setScore(int n) {
        this.score = n;
    }

    public void setTime(int n) {
        this.time = n;
    }

    public int getScore() {
        return this.score;
    }

    public int getTime() {
        return this.time;
    }

    /**
     * Config.unlocks holds triples. Only the first two ints of each triple are read here. The
     * result is false for bonus slots, and false when any entry has a first value above the slot's
     * value and a second value of 10000 or more.
     */
    public boolean canGoBack() {
        int n = Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
        if (n >= 1000) {
            return false;
        }
        for (int i1 = 0; i1 < Config.unlocks.length; i1 += 3) {
            if (Config.unlocks[i1 + 0] <= n || Config.unlocks[i1 + 1] < 10000) continue;
            return false;
        }
        return true;
    }

    public boolean hasAllStars() {
        int n = Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
        if (n >= 1000) {
            return false;
        }
        // Entries 9 and 10 start as present. Every entry whose first value is at most the slot's
        // value and whose second value is below 10000 marks that second value, which must lie in
        // 0..10. The result is true only when all eleven marks are set.
        boolean[] arrbl = new boolean[11];
        for (int i1 = 0; i1 < 11; ++i1) {
            arrbl[i1] = false;
        }
        arrbl[10] = true;
        arrbl[9] = true;
        for (int i1 = 0; i1 < Config.unlocks.length; i1 += 3) {
            if (Config.unlocks[i1 + 0] > n || Config.unlocks[i1 + 1] >= 10000) continue;
            arrbl[Config.unlocks[i1 + 1]] = true;
        }
        for (int i1 = 0; i1 < 11; ++i1) {
            if (arrbl[i1]) continue;
            return false;
        }
        return true;
    }

    /**
     * Same scan as canGoBack, but it fails on an entry above the slot's value whose second value
     * is below 10000.
     */
    public boolean canAdvance() {
        int n = Config.LEVEL_TABLE[2 * this.cursorIndex + 1];
        if (n >= 1000) {
            return false;
        }
        for (int i1 = 0; i1 < Config.unlocks.length; i1 += 3) {
            if (Config.unlocks[i1 + 0] <= n || Config.unlocks[i1 + 1] >= 10000) continue;
            return false;
        }
        return true;
    }

    static {
        StageScreen.scrollStep = 50;
        // COLUMNS is copied from Config, so it must be initialized before any instance is
        // constructed, since the constructor sizes slotX and slotY from it.
        COLUMNS = Config.COLUMNS;
        DAYS_IN_MONTH = new int[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Effect types per tier from getTier; -1 means no effect.
        TIER_CHOICES = new int[][]{{-1, 5, 6}, {-1}, {-1, 3, 4}, {-1, 7, 8}};
    }
}
