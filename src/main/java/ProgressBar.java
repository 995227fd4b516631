/*
 * A centred framed panel that opens and closes, driven by a progress value from 0 to 200 and a
 * state number. advance moves state 1 up to 200 and then to state 2. In state 2 the offset, menu
 * and icon animate and keys are accepted. State 3 moves back down to 0 and then to state 0. paint
 * draws nothing below 50; otherwise it draws the frame scaled by progress, the header or menu
 * option in state 2, and a mode icon whose position follows progress. The full constructor builds
 * a one-choice DefaultMenuForm with an optional title and icon and sizes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar {
    private int width;
    private int height;
    private int top;
    /**
     * Transitions, as advance, cancel and setState use them: 1 rises to 2, 2 goes to 3 through
     * cancel, and 3 falls to 0.
     */
    private int state;
    /**
     * Ranges from 0 to 200, clamped by advance; 200 means fully open.
     */
    private int progress;
    /**
     * Grows by delta while in state 2 and is passed to the header's clipped text drawing.
     */
    private int offset;
    private int mode;
    private int style;
    private boolean hasIcon;
    private Sprite icon;
    private String text;
    private Sprite subIcon;
    private DefaultMenuForm menu;
    /**
     * Indexed by style, so styles 0 to 4 have a fill colour.
     */
    private static final int[] colors = {
        0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
    };
    /**
     * One row per style, loaded into tiles. Only the style 0 row has the entries at indices 8 and
     * 9 that paint draws in state 2.
     */
    private static final int[][] tileIds = {
        {655430, 655428, 655424, 655426, 655429, 655427, 655423, 655431, 655425, 655432},
        {589850, 589852, 589849, 589847, 589845, 589846, 589848, 589851},
        {589853, 589855, 589849, 589847, 589845, 589846, 589848, 589854},
        {589861, 589865, 589860, 589858, 589856, 589857, 589859, 589863},
        {589862, 589866, 589860, 589858, 589856, 589857, 589859, 589864}
    };
    Sprite leftIcon;
    Sprite rightIcon;
    Sprite topIcon;
    Sprite bottomIcon;
    Sprite defaultIcon;
    Sprite barBackground;
    Sprite selectedPointer;
    Sprite pointer;
    private int align;
    private Sprite[] tiles;
    
    /**
     * Centres the bar vertically: with a screen height of 320 and a height of 100, top is 160 - 50
     * = 110. Style 5 loads no tiles, so tiles stays null and the geometry getters fall back to
     * their defaults.
     */
    ProgressBar(int width, int height, int style, boolean viewLimitCheck) {
        this.width = width;
        this.height = height;
        this.style = style;
        this.top = GameCanvas.getScreenHeight() >> 1;
        this.top -= height >> 1;
        progress = 0;
        state = 1;
        menu = null;
        mode = 0;
        hasIcon = false;
        // -1 selects neither of the aligned branches in paintHeader.
        align = -1;

        if (this.style != 5) {
            tiles = new Sprite[tileIds[style].length];

            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = AnimationLoader.getAnimation(tileIds[style][i]);
            }
        }
        barBackground = AnimationLoader.getAnimation(589844);
        selectedPointer = AnimationLoader.getAnimation(655388);
        pointer = AnimationLoader.getAnimation(524399);
    }

    ProgressBar(int width, int height, int style, int top, int choiceTextID, int mode) {
        this(width, height, style, top, -1, -1, choiceTextID, -1, mode, false);
    }

    ProgressBar(int width, int height, int style, int top, int choiceTextID, int mode, boolean viewLimitCheck) {
        this(width, height, style, top, -1, -1, choiceTextID, -1, mode, viewLimitCheck);
    }

    ProgressBar(int width, int height, int style, int top, int choiceTextID, int iconAnimID, int mode) {
        this(width, height, style, top, -1, -1, choiceTextID, iconAnimID, mode, false);
    }

    /**
     * With the title, viewport, icon and choice text set up, sizes the menu, either to fit its
     * content or from the given height.
     */
    ProgressBar(int width, int height, int style, int top, int titleTextID, int headerTextID, int choiceTextID, int iconAnimID, int mode, boolean viewLimitCheck) {
        this(width, height, style, viewLimitCheck);

        if (top != -1) {
            this.top = top;
        }

        menu = new DefaultMenuForm();
        menu.addOption(1, 4, 3);
        menu.setStyle(2);
        menu.setItemFonts(GameEngine.gameHandler, GameEngine.soundHandler, null);
        int itemIndex = 0;

        // The title places the menu viewport relative to the frame's top edge, half a tile below
        // it, and raised by half the menu font height and 5 more.
        if (titleTextID != -1) {
            hasIcon = true;
            if (hasIcon) {
                menu.setViewport(0, this.getBarTop() + (this.getTileWidth() >> 1) - (GameEngine.menuHandler.getHeight() >> 1) - 5, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 30);
            }
            menu.setTitleAnim(GameCanvas.getLocalizedText(titleTextID), (Sprite) null, Graphics.HCENTER);
        }

        // With a header text the animation becomes the header icon, otherwise it is shown as a menu item
        if (headerTextID != -1 && iconAnimID != -1) {
            icon = AnimationLoader.getAnimation(iconAnimID);
        } else {
            subIcon = AnimationLoader.getAnimation(iconAnimID);
        }

        if (headerTextID != -1) {
            text = GameCanvas.getLocalizedText(headerTextID);
        }

        // An icon shown as an item takes index 0, which pushes the choice text to index 1.
        if (subIcon != null) {
            menu.setItemAnim(itemIndex, Graphics.HCENTER, null, subIcon, -1);
            itemIndex++;
        }
        menu.addChoice(itemIndex, Graphics.HCENTER, GameCanvas.getLocalizedText(choiceTextID), (Image[]) null, -1);

        // A height of -1 sizes the panel from the menu: the preferred height is capped at half the
        // screen, and the panel height becomes the menu's content height. An explicit height gives
        // the menu 20 extra pixels.
        if (height == -1) {
            int maxHeight = GameCanvas.getScreenHeight() / 2;
            int heightNoScroll = menu.getPreferredHeight(width, maxHeight);

            menu.setSize(width, heightNoScroll);

            this.height = menu.getContentHeight();

        } else {
            menu.setSize(width, height + 20);
        }

        menu.clearOptions();

        setMode(mode);
    }

    /**
     * All five mode icons are loaded whatever the value; paint picks one by mode.
     */
    public void setMode(int mode) {
        this.mode = mode;

        leftIcon = AnimationLoader.getAnimation(655433);
        rightIcon = AnimationLoader.getAnimation(655434);
        topIcon = AnimationLoader.getAnimation(655497);
        bottomIcon = AnimationLoader.getAnimation(655496);
        defaultIcon = AnimationLoader.getAnimation(655489);
    }

    public boolean isFull() {
        return progress >= 200;
    }

    public int getProgress() {
        return progress;
    }

    public void paint(Graphics g) {
        final int screenWidth = GameCanvas.getScreenWidth();
        final int screenHeight = GameCanvas.getScreenHeight();

        // Nothing is drawn for the first quarter of opening and the last quarter of closing.
        if (progress < 50) {
            return;
        }

        paintBarFill(g);

        if (menu != null) {
            // With no header icon, state 2 draws only the menu option, at the bar's left edge and
            // 10 pixels above top.
            if (this.getState() == 2) {
                if (icon != null) {
                    paintHeader(g);
                } else {
                    {
                        final int buttonX = screenWidth / 2 - width / 2;
                        final int buttonY = top - 10;
                        menu.drawOption(g, buttonX, buttonY);
                    }
                }
            }
        }


        // Mode 1 picks the left icon, 2 the right, 4 the top, 5 the bottom, and any other non-zero
        // mode the default icon.
        if (mode != 0) {
            Sprite modeIcon = null;
            int iconX = 0;
            if (mode == 1) {
                modeIcon = leftIcon;
            } else if (mode == 2) {
                modeIcon = rightIcon;
            } else if (mode == 4) {
                modeIcon = topIcon;
            } else if (mode == 5) {
                modeIcon = bottomIcon;
            } else {
                modeIcon = defaultIcon;
            }

            // Mode 1 moves the icon from -w to 0 as progress rises: with w = 40 and progress 100,
            // x is 20 - 40 = -20. Other modes move it from screenWidth + w down to screenWidth.
            if (mode == 1) {
                if (modeIcon != null) {
                    iconX = (modeIcon.getWidth() * Math.abs(progress) / 200) - modeIcon.getWidth();
                } else {
                    iconX = Math.abs(progress) / 200;
                }
            } else {
                if (modeIcon != null) {
                    iconX = screenWidth + modeIcon.getWidth() - (modeIcon.getWidth() * Math.abs(progress) / 200);
                } else {
                    iconX = screenWidth - (Math.abs(progress) / 200);
                }
            }

            // The marker sits at the bar's bottom edge, at two thirds of the screen width for mode
            // 1 and one third otherwise.
            if (this.getState() == 2) {
                if (mode == 1) {
                    tiles[8].draw(g, (screenWidth * 2) / 3, top + height);
                } else {
                    tiles[9].draw(g, screenWidth / 3, top + height);
                }
            }

            if (modeIcon != null) {
                // The result is never above the screen height. With screen height 320, top 110,
                // height 100 and icon offset 130, 190 < 210, so y is 110 + 90 + 130 = 330.
                int iconY = screenHeight;
                if ((screenHeight - modeIcon.getOffsetY()) < (top + height)) { // push the modeIcon below the bar when it would overlap it
                    iconY = top + (9 * height / 10) + modeIcon.getOffsetY();
                    if (iconY < screenHeight) {
                        iconY = screenHeight;
                    }
                }
                modeIcon.draw(g, iconX, iconY);
            }
        }
    }

    /**
     * Dereferences icon on every path, so it needs the header icon that the full constructor loads
     * when a header text is given. Align 1 anchors the row below the first tile and shifts icon
     * and pointer up and left by a quarter of the icon size; other values anchor it one icon
     * height below top.
     */
    public void paintHeader(Graphics g) {
        final int screenWidth = GameCanvas.getScreenWidth();
        final int screenHeight = GameCanvas.getScreenHeight();

        int iconY = top;
        if (align == 1) {
            iconY += tiles[0].getHeight();
        } else {
            iconY += icon.getHeight();
        }

        TileRenderer.drawRow(g, barBackground, this.getInnerX(), iconY - (icon.getHeight() / 2), this.getInnerWidth());

        final int horizontalPadding = width / 3;
        final int verticalPadding = 5;

        int offsetY = 0;
        int offsetX = 0;
        if (align == 1) {
            offsetY = icon.getHeight() >> 2;
            offsetX = icon.getWidth() >> 2;
        }

        if (align == 1) {
            selectedPointer.draw(g, (screenWidth / 2) - horizontalPadding - offsetX, iconY - verticalPadding - offsetY);
        } else {
            pointer.draw(g, (screenWidth / 2) - horizontalPadding, iconY - verticalPadding - offsetY);
        }

        icon.draw(g, (screenWidth / 2) - horizontalPadding - offsetX, iconY - verticalPadding - offsetY);

        final int labelStartY = iconY - (icon.getHeight() / 2) + (GameEngine.menuHandler.getHeight() >> 1); // vertical pad
        final int anchor = 36;

        // Aligned text starts right of the icon and is clipped at the bar's right edge. With
        // screen 240, width 180 and a 20-pixel icon, labelX is 120 - 60 + 20 = 80 and the clip
        // width is 120 + 90 - 80 = 130.
        if (align == 1 || align == 0) {
            final int labelX = (screenWidth / 2) - horizontalPadding + icon.getWidth();
            final int clip = (screenWidth >> 1) + (width >> 1) - labelX;
            GameEngine.menuHandler.drawString(g, text, labelX, labelStartY, anchor, clip, offset);
        } else {
            GameEngine.menuHandler.drawString(g, text, (screenWidth / 2), labelStartY, anchor);
        }

        {
            final int buttonX = screenWidth / 2 - width / 2;
            // Align 1 keeps the option 10 pixels above top; other values lower it by half the icon
            // height.
            final int buttonY = this.top - 10 + (align == 1 ? 0 : (icon.getHeight() / 2));
            menu.drawOption(g, buttonX, buttonY);
        }
    }

    /**
     * The frame size scales with progress and is capped at the full size. With width 180 and
     * progress 100, the width is 90 and x centres it. The fill comes first, then edges repeated
     * along each side, then corners. The clip ends set to the full screen.
     */
    public final void paintBarFill(Graphics g) {
        if (style == 5) {
            return;
        }
        final int screenWidth = GameCanvas.getScreenWidth();
        final int newWidth = Math.min(width, (width * Math.abs(progress) / 200));
        final int newHeight = Math.min(height, (height * Math.abs(progress) / 200));
        final int x = (screenWidth >> 1) - (newWidth >> 1);
        final int y = top;
        final int szWidth = newWidth;
        final int szHeight = newHeight;
        int i = 0;

        g.setColor(colors[style]);
        g.fillRect(x, y, szWidth, szHeight);
        // The clip keeps the repeated top and bottom tiles from running past the filled width; the
        // next clip does the same for the side tiles along the height.
        g.setClip(x, 0, szWidth, GameCanvas.getScreenHeight());

        for (i = x; i < x + szWidth; i += tiles[0].getWidth()) {
            tiles[0].draw(g, i, y);
            tiles[4].draw(g, i, y + szHeight);
        }

        g.setClip(0, y, GameCanvas.getScreenWidth(), szHeight);

        for (i = y; i < y + szHeight; i += tiles[2].getHeight()) {
            tiles[2].draw(g, x + szWidth, i);
            tiles[6].draw(g, x, i);
        }

        g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

        tiles[1].draw(g, x + szWidth, y);
        tiles[3].draw(g, x + szWidth, y + szHeight);
        tiles[5].draw(g, x, y + szHeight);
        tiles[7].draw(g, x, y);
    }

    /**
     * State 1 clamps at 200: progress 190 plus 16 becomes 200 and switches to state 2. State 3
     * clamps at 0 and switches to state 0. States 0 and any other value do nothing.
     */
    public void advance(int delta) {
        switch (getState()) {
            case 1:
                progress = Math.min(progress + delta, 200);

                if (progress == 200) {
                    setState(2);
                }
                break;

            case 2:
                this.offset += delta;
                if (menu != null) {
                    menu.update(delta);
                }

                if (icon != null) {
                    icon.advance(delta);
                }
                break;

            case 3:
                progress = Math.max(progress - delta, 0);

                if (progress == 0) {
                    setState(0);
                }
                break;

            default:
                break;
        }
    }

    public void handleKey(int keyCode, int type) {
        if (getState() == 2) {
            if (type == 0 || type == 1) {
                switch (GameCanvas.mapKeyToGameKey(keyCode)) {
                    // Only a press (type 0) of this key cancels; type 1 for it is not forwarded to
                    // the menu either.
                    case Canvas.KEY_NUM5:
                        if (type == 0) {
                            cancel();
                        }
                        break;

                    default:
                        if (menu != null) {
                            menu.handleKey(keyCode, type);
                        }
                        break;
                }
            }
        }
    }

    public void cancel() {
        // Closing starts only from the open state, whose progress is 200.
        if (this.getState() == 2) {
            setState(3);
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setState(int state) {
        // Forcing 200 means the open panel is drawn at full size even if progress had not reached
        // the end.
        if (state == 2) {
            progress = 200;
        }

        this.state = state;
    }

    public int getY() {
        return top;
    }

    public int getState() {
        return state;
    }

    /**
     * Left edge of the frame, including the width of tiles[6]; 0 when there are no tiles.
     */
    public int getX() {
        int x = (GameCanvas.getScreenWidth() >> 1) - (width >> 1);

        if (tiles != null && tiles[6] != null) {
            x -= tiles[6].getWidth();
        } else {
            x = 0;
        }
        return x;
    }

    /**
     * Top edge of the frame, raised by the height of tiles[0]; 0 when there are no tiles.
     */
    public int getBarTop() {
        int y = top;

        if (tiles != null && tiles[0] != null) {
            y -= tiles[0].getHeight();
        } else {
            y = 0;
        }
        return y;
    }

    /**
     * Adds the width of tiles[6] once for each side; without tiles, only the bar width is
     * returned.
     */
    public int getFullWidth() {
        int w = width;

        if (tiles != null) {
            if (tiles[6] != null) {
                w += (tiles[6].getWidth() << 1);
            }
        }
        return w;
    }

    /**
     * Moves right by the inset of frame 0 of tiles[6], and getInnerWidth removes that inset from
     * both sides.
     */
    public int getInnerX() {
        int x = getX();

        if (tiles != null) {
            if (tiles[6] != null) {
                x += tiles[6].getFrameBounds(0).getInset();
            }
        }
        return x;
    }

    public int getInnerWidth() {
        int w = getFullWidth();

        if (tiles != null) {
            if (tiles[6] != null) {
                w -= tiles[6].getFrameBounds(0).getInset() << 1;
            }
        }
        return w;
    }

    /**
     * Bottom edge including the height of tiles[5]; the screen height when there are no tiles.
     */
    public int getBottom() {
        int y = top + height;

        if (tiles != null && tiles[5] != null) {
            y += tiles[5].getHeight();
        } else {
            y = GameCanvas.getScreenHeight();
        }

        return y;
    }

    /**
     * Returns the height of tiles[0], or 0 without tiles; the constructor uses it to place the
     * title viewport.
     */
    public int getTileWidth() {
        if (tiles != null) {
            if (tiles[0] != null) {
                return tiles[0].getHeight();
            }
        }

        return 0;
    }

    /**
     * Needs the menu, which only the full constructor creates.
     */
    public void setMenuPosition(int posX, int direction) {
        menu.setFocus(posX, direction);
        menu.clearOptions();
    }

    /**
     * Leaves the state unchanged.
     */
    public void reset() {
        progress = 0;
    }

    public void setAlignment(int align) {
        this.align = align;

        // Align 0 grows the height by half the icon height on every call, so it needs a header
        // icon and repeated calls add again.
        if (this.align == 0) {
            this.height += this.icon.getHeight() / 2;
        }
    }
}
