/*
 * Drives the game's top-level loop: update spreads start-up work over several calls, one step per
 * call, and then hands each tick to the active ScriptRunner scene. While loading, and until the
 * scene's percentage reaches -1, render draws a progress bar: 0-50% covers the six load steps and
 * 50-100% covers the scene's own percentage. Static flags shared with other code track the ending
 * screen and completion, keyed off ScriptRunner.targetIndex values 20 and 6. Key events and show/hide
 * state changes reach the current scene only after loading has finished.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCPizza extends GameBase implements InputListener {
    /**
     * Set true once update sees ScriptRunner.targetIndex equal to 6; nothing in this class clears
     * it.
     */
    public static boolean hasFinished=false;
    //显示到底了 的图片
    public static boolean showedLastScreen=false;
    public static boolean isDemo=false;
    public static boolean showMoreGames;
    /**
     * Loaded from /last.png only while it is still null on that first arrival; a failed load
     * leaves it null.
     */
    public static Image lastImage;
    private ScriptRunner firstScene;
    private ScriptRunner currentScene;
    /**
     * update copies this into currentScene at the start of each post-loading tick, so a scene
     * switch takes effect before that tick's advance.
     */
    private ScriptRunner nextScene;

    /**
     * Stays false until the final load step has run; until then update only calls loadNextStep.
     */
    private boolean loadFinished;

    /**
     * True from the first loadNextStep call until the finishing one; render, handleInput and
     * setState all check it.
     */
    private boolean loading;
    private int loadSteps;
    private int loadStep;
    /**
     * Last percentage reported by the current scene; it starts at 0, so the bar shows as soon as
     * the first scene begins, and once it holds -1 it is no longer refreshed and the scene is
     * drawn instead.
     */
    private int scenePercent;
    private boolean assetsLoaded;
    private TextRenderer normalStyle;
    private TextRenderer boldStyle;
    private TextRenderer highlightStyle;
    public static Image logoImage;
    public static boolean showLast=false;
    public static boolean debugMode2 = false;
    public static Image background = null;
    public static boolean soundOn = false;

    public void update(int dt) {
        System.out.println("mNextState===="+ScriptRunner.targetIndex);
        // 是否显示最后结尾界面

            if (ScriptRunner.targetIndex == 20&&!showedLastScreen) {
                // First arrival at target 20: mark the ending as shown and return without
                // advancing the scene this tick; the target is reset to -1 here only when the
                // image had to be loaded.
                showedLastScreen = true;
                showLast=true;
                if (lastImage==null) {
                    try {
                        lastImage = Image.createImage("/last.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    ScriptRunner.targetIndex=-1;
                }
                return;
            }
        // A later 20 is consumed here, so the value does not stay pending.
        if (ScriptRunner.targetIndex == 20){
            ScriptRunner.targetIndex = -1;
        }
        if (ScriptRunner.targetIndex ==6) {
            DCPizza.hasFinished = true;
        }
        // Each call runs at most one load step, so start-up takes eight update calls (start, six
        // steps, finish) and render can draw the bar between them.
        if (!loadFinished) {
            this.loadNextStep();
        } else {
            if (this.nextScene != this.currentScene) {
                this.currentScene = this.nextScene;
            }

            if (this.currentScene != null) {
                this.currentScene.advance(dt);
                if (this.scenePercent != -1) {
                    // Polling stops once the scene reports -1, so scenePercent stays -1 from then
                    // on.
                    this.scenePercent = this.currentScene.getPercent();
                }
            }
        }
    }

    /**
     * The first call only sets up the counter (six steps, starting at 0); each later call runs
     * step loadStep and increments it; the call after step 5 ends loading, selects firstScene and
     * calls GameEngine.markTime.
     */
    private void loadNextStep() {
        if (!this.loading) {
            this.loadSteps = 6;
            this.loadStep = 0;
            this.loading = true;
        }
        else if (this.loadStep < this.loadSteps) {
            switch(this.loadStep) {
                case 0:
                    this.initResources();
                    break;
                case 1:
                    this.createStyles();
                    break;
                case 2:
                    this.createScreens();
                    break;
                case 3:
                    // Must run after createStyles, because the controller receives the three
                    // styles built there, in highlight, normal, bold order.
                    firstScene = new ScriptRunner(327682, new GameController(this,highlightStyle, normalStyle, boldStyle));
                    break;
                case 4:
                    this.loadImages();
                    break;
                case 5:
                    // getPendingCount is re-read on every iteration of this loop.
                    for(int i = 0; i < ImageCache.getPendingCount(); ++i) {
                        ImageCache.processNextPending();
                    }
            }

            ++this.loadStep;
        } else {
            this.loadFinished = true;
            this.loading = false;
            this.nextScene = this.firstScene;
            GameEngine.markTime();
        }
    }

    private void initResources() {
        ImageCache.loadPalettes();
        MathUtil.initSineTable();
    }

    private void createStyles() {
        try {
            Image normalImage = null;
            Image boldImage = null;
            Image highlightImage = null;
            // The fonts use MIDP constants: face 32 is monospace, style 0 is plain and 1 is bold,
            // size 8 is small and 0 is medium.
            Font normalFont = Font.getFont(32, 0, 8);
            int normalColorIndex = -1;
            Font boldFont = Font.getFont(32, 1, 8);
            int boldColorIndex = -1;
            Font highlightFont = Font.getFont(32, 1, 0);
            int highlightColorIndex = -1;

            this.normalStyle = new TextRenderer(normalImage, (DataInputStream) null, normalFont, 0xcfb448, 0xffffffff);
            this.boldStyle = new TextRenderer(boldImage, (DataInputStream) null, boldFont, 0xffffff, 0);
            this.highlightStyle = new TextRenderer(highlightImage, (DataInputStream) null, highlightFont, 0xffff00, 0);
            DefaultMenuForm.setFonts(this.highlightStyle, this.normalStyle, this.highlightStyle);
        } catch (IOException ignored) {
        }

    }

    private void createScreens() {
        // Registers two pairs of arrow sprites on DefaultMenuForm; each Sprite is built with true,
        // which that constructor turns into endless play.
        DefaultMenuForm.setArrows(new Sprite(ImageCache.getSprites(new int[]{655454, 655456, 655455}, false), true), new Sprite(ImageCache.getSprites(new int[]{655457, 655459, 655458}, false), true));
        DefaultMenuForm.setPageArrows(new Sprite(ImageCache.getSprites(new int[]{655460, 655461}, false), true), new Sprite(ImageCache.getSprites(new int[]{655462, 655463}, false), true));

    }

    /**
     * Reads a table made of a leading signed count byte followed by 10-byte records: kind, a
     * big-endian 4-byte value, a big-endian 4-byte image id and an extra byte.
     */
    private void loadImages() {
        byte[] table = GameCanvas.getResourceBytes(4849664);
        int offset = 0;

        for(int count = table[offset++]; count > 0; --count) {
            byte kind = table[offset++];
            // Masking each byte with 255 stops sign extension from spilling into the higher bytes;
            // for example, bytes 00 00 01 02 give 258.
            int value = (table[offset++] & 255) << 24 | (table[offset++] & 255) << 16 | (table[offset++] & 255) << 8 | table[offset++] & 255;
            int imageId = (table[offset++] & 255) << 24 | (table[offset++] & 255) << 16 | (table[offset++] & 255) << 8 | table[offset++] & 255;
            byte extra = table[offset++];
            Image image = null;
            // An id of -1 (all four bytes 0xFF) means no image, and putItem then receives null;
            // otherwise the cache is tried before loading from resources.
            if (imageId != -1) {
                image = ImageCache.getImage(imageId, 0, 1024);
                if (image == null) {
                    image = GameCanvas.loadImage(imageId);
                }
            }

            GameCanvas.putItem(kind, value, image, extra);

        }

        this.assetsLoaded = true;
    }

    public void render(Graphics graphics) {
        if (this.loading) {
            // Loading covers 0-50%: with six steps, loadStep 3 gives 3*50/6 = 25.
            this.paintProgress(graphics, this.loadStep * 50 / this.loadSteps);
        } else if (this.currentScene != null) {
            if (this.scenePercent != -1) {
                // The scene percentage maps onto 50-100%; for example, 40 becomes 70.
                this.paintProgress(graphics, 50 + this.scenePercent / 2);
            } else {
                this.currentScene.render(graphics);
            }

        }
    }

    /**
     * Key events go to the current scene only when no ScriptRunner transition is running and loading
     * has finished.
     */
    public void handleInput(int keyCode, int action) {
        if (ScriptRunner.transitioning) {
            // 转场期间忽略触屏
        }
        else if (this.loading) {
            // 加载期间忽略触屏

        } else {
            if (this.currentScene != null) {
                this.currentScene.keyEvent(keyCode, action);
            }

        }
    }

    /**
     * State 1 calls onShow and state 5 calls onHide; other values only restart the engine timer,
     * and during loading even markTime is skipped.
     */
    public void setState(int state) {
        if (this.loading) {
            // 加载期间忽略
        } else {
            if (this.currentScene != null) {
                if (state == 1) {
                    this.currentScene.onShow();
                } else if (state == 5) {
                    this.currentScene.onHide();
                }
            }
            GameEngine.markTime();
        }
    }

    public String[][] getLevelNames() {
        return new String[][]{{GameCanvas.getLocalizedText(47)}};
    }

    /**
     * Returns the index as a decimal string; row and col have no effect on the text.
     */
    public String getEntryText(int row, int col, int index) {
        return "" + index;
    }


    /**
     * Clears the screen to white and draws a black outlined bar, centred, half the screen wide and
     * 8/208 of its height but at least 5 pixels; the fill sits 2 pixels inside the outline.
     */
    private void paintProgress(Graphics g, int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        int progressWidth = GameCanvas.getScreenWidth() * 88 / 176;
        int progressHeight = GameCanvas.getScreenHeight() * 8 / 208;
        if (progressHeight < 5) {
            progressHeight = 5;
        }

        // Shift binds more loosely than minus, so this is (screenWidth - progressWidth) / 2; on a
        // 176x208 screen the bar is 88x8 at (44, 100).
        int startX = GameCanvas.getScreenWidth() - progressWidth >> 1;
        int startY = GameCanvas.getScreenHeight() - progressHeight >> 1;
        // The fill scales the inner width, which is 4 pixels narrower: 84 * 50 / 100 = 42 at 50%.
        int filledWidth = (progressWidth - 4) * percent / 100;
        g.setColor(0);
        g.drawRect(startX, startY, progressWidth - 1, progressHeight - 1);
        g.fillRect(startX + 2, startY + 2, filledWidth, progressHeight - 4);
    }

}
