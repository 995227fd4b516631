/*
 * Plays one chapter of Config.stageScripts. A chapter is a row whose entry 0 is the level id and
 * whose nodes start at index 1, each a type with one argument, or two for type 0. startLevel picks
 * the row and enters node 1. handleInput only raises advanceRequested, and update consumes it,
 * returning -1 while the chapter runs and -2 when it is done. advance lets the caller step on and
 * frees the sprites at the end. Types 1 to 6 show a ProgressBar, types 3, 4 and 6 first raise an
 * image, and type-0 nodes of the first and last chapter scroll a strip of images with a text
 * panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class StoryScreen {
    /**
     * Row index into Config.stageScripts, found by level id in startLevel.
     */
    private int chapter = 0;
    /**
     * Index of the current node's type entry within that row; it moves by stepSize.
     */
    private int node = 0;
    /**
     * Strip position: every 1000 is one step, and update snaps it to the multiple when a step
     * ends.
     */
    private int scroll;
    /**
     * Exit delay of walkable nodes: update keeps the advance pending until this reaches 1000.
     */
    private int timer;
    /**
     * Stays -1 until a walkable node is first entered in this chapter, then counts ms, capped at
     * 2000; the bar waits for -1 or 2000.
     */
    private int progress;
    /**
     * 0 plain, 1 gradient backdrop, 2 fade behind the bar.
     */
    private int mode;
    /**
     * True while the strip scrolls between panels; cleared when a step ends and the panel appears.
     */
    private boolean idle;
    private int bestDistance;
    /**
     * Panels shown so far in an edge chapter; when this reaches the image count, the chapter is
     * finished.
     */
    private int stepIndex;
    /**
     * Asks the next update to refresh the soft keys.
     */
    private boolean transitioning = false;
    private boolean advanceRequested = false;
    /**
     * Set by soft key 14 or by the last strip panel; it makes update return -2 and advance return
     * false.
     */
    private boolean levelFinished = false;

    private ProgressBar walker;

    private String title;
    private Sprite[] nodeImages;
    private Sprite headImage;
    private DefaultMenuForm panel;
    private int panelY;
    private int panelHeight;
    public static boolean introShown = false;
    private Sprite ballImage;
    private Sprite leftEdge;
    private Sprite rightEdge;
    private Sprite waveTile;
    private Sprite groundTile;
    private Sprite pathTile;
    public boolean skipRequested;
    private Sprite endMarker;

    public void paint(Graphics g) {
        int sw = GameCanvas.getScreenWidth();
        int sh = GameCanvas.getScreenHeight();
        if (isWalkable()) {
            DefaultMenuForm.fillGradient(g, 0, 0, sw, sh, 15568992, 15905153, 1);
            // For topY, progress 0 gives sh + H and progress 1000 or more gives sh; for example, H
            // = 80 and progress 500 give sh + 40.
            int ballHeight = ballImage.getHeight();
            // image rises from the bottom edge as progress grows
            int topY = (sh + ballHeight) - Math.min(progress * ballHeight / 1000, ballHeight);
            if (isBossNode()) {
                ballImage.draw(g, sw >> 1, topY);
            } else {
                ballImage.draw(g, sw >> 1, topY);
            }
            // Edge tiles repeat outward from both sides of the image; they are loaded only when
            // the screen is wider than the image.
            if (leftEdge != null) {
                for (int x = (sw >> 1) - (ballImage.getWidth() >> 1); x >= 0; x -= leftEdge.getWidth()) {
                    leftEdge.draw(g, x, topY);
                }
                for (int x = (sw >> 1) + (ballImage.getWidth() >> 1); x <= GameCanvas.getScreenWidth(); x += rightEdge.getWidth()) {
                    rightEdge.draw(g, x, topY);
                }
            }
        } else if (mode == 1) {
            DefaultMenuForm.fillGradient(g, 0, 0, sw, sh, 8142620, 4397056, 1);
        } else if (mode == 2) {
            // On node 1 the fade follows the bar's progress (200 gives 112); later nodes use the
            // full 112.
            if (walker != null) {
                if (node == 1) {
                    ScriptRunner.fadeAlpha = walker.getProgress() * 112 / 200;
                } else {
                    ScriptRunner.fadeAlpha = 112;
                }
                ScriptRunner.renderFade(g);
            }
        }

        if (Config.stageScripts[chapter][node] == 0) {
            if (isEdgeLevel()) {
                // Sprites load on the first paint of the strip and stay until advance drops them.
                // count treats every entry after the level id as a three-entry node, and image i
                // comes from entry node + 1 + 3i.
                if (headImage == null) {
                    headImage = AnimationLoader.getAnimation(655474);
                    pathTile = AnimationLoader.getAnimation(Config.stageScripts[chapter][node + 1]);
                    groundTile = AnimationLoader.getAnimation(655473);
                    waveTile = AnimationLoader.getAnimation(655482);
                    endMarker = AnimationLoader.getAnimation(655476);
                    int count = (Config.stageScripts[chapter].length - 1) / 3;
                    nodeImages = new Sprite[count];
                    for (int i = 0; i < count; i++) {
                        nodeImages[i] = AnimationLoader.getAnimation(Config.stageScripts[chapter][node + 1 + i * 3]);
                    }
                }

                // full background
                DefaultMenuForm.paintBackdrop(g);

                g.setColor(255, 255, 255);
                g.fillRect(0, 0, sw, sh - GameCanvas.getLineHeight() - groundTile.getHeight());

                int pathWidth = pathTile.getWidth();
                int count = (Config.stageScripts[chapter].length - 1) / 3;
                int totalWidth = count * (pathWidth / 2 + sw / 2 + 10);

                // The first 1000 of scroll slides image 0 in from the right to near the centre
                // (sw/2 - pw/2 - 5), and each further 1000 moves one image pitch of pw + 10. With
                // sw 240 and pw 100, maxScroll is 175; scroll 500 gives 87, and scroll 2000 gives
                // 285.
                int maxScroll = sw - (sw / 2 - pathWidth / 2) + 5;
                int scrollPx;
                if (scroll <= 1000) {
                    scrollPx = maxScroll * scroll / 1000;
                } else {
                    scrollPx = maxScroll + (pathWidth + 10) * (scroll - 1000) / 1000;
                }

                int waveOffset = 10;
                // If the image plus two wave rows would fill three quarters of the screen, the top
                // wave row is moved above the screen.
                if (nodeImages[0].getHeight() + 2 * waveTile.getHeight() >= (sh * 3 / 4)) {
                    waveOffset = -waveTile.getHeight();
                }

                // Wave tiles start at minus the scroll modulo the tile width, so they move with
                // the strip without a gap.
                for (int x = -(scrollPx % waveTile.getWidth()); x < sw; x += waveTile.getWidth()) {
                    waveTile.draw(g, x, waveOffset);
                    waveTile.draw(g, x, waveOffset + pathTile.getHeight() + waveTile.getHeight());
                }

                g.setColor(0xcf, 0xcf, 0xcf);
                g.fillRect(0, waveOffset + waveTile.getHeight(), sw, pathTile.getHeight());

                for (int i = 0; i < count; i++) {

                    int x = sw - scrollPx + i * (pathWidth + 10);
                    // Images are placed left to right, so the first one past the right edge ends
                    // the loop; ones wholly left of the screen are skipped.
                    if (x >= sw) {
                        break;
                    }
                    if (x + pathWidth < 0) {
                        continue;
                    }

                    nodeImages[i].draw(g, x + 10, waveOffset + waveTile.getHeight());

                    int offX = 5;
                    int offY = 0;
                    // Only the third image of chapter 0 carries the title, which is text 178 set
                    // in startLevel.
                    if (chapter == 0) {
                        if (i == 2) {
                            g.setColor(0);
                            g.drawString(title, x + 10 + offX, waveOffset + waveTile.getHeight() + offY, 20);
                        }
                    }
                }

                // c runs from 0 to sw within each step, so these two markers cross twice the
                // screen width per step.
                int c = sw * (scroll % 1000) / 1000;
                endMarker.draw(g, c << 1, waveOffset);
                headImage.draw(g, c << 1, waveOffset);
                headImage.draw(g, 0, waveOffset);
                endMarker.draw(g, sw, waveOffset);

                // draw bottom screen
                panelHeight = pathTile.getHeight() + 2 * waveTile.getHeight();
                // panelY is the space left below the strip, later enlarged by half; createPanel
                // sizes the panel from it, so a paint must come before the first panel.
                panelY = sh - GameCanvas.getLineHeight() - (waveOffset + panelHeight);
                int optionY = (waveOffset + panelHeight) - panelY / 4;
                panelY = panelY + panelY / 2;
                for (int x = 0; x < sw; x += groundTile.getWidth()) {
                    groundTile.draw(g, x, sh - GameCanvas.getLineHeight() - groundTile.getHeight());
                }
                if (panel != null) {
                    panel.drawOption(g, 0, optionY);
                }
            }
        } else if (walker != null) {
            walker.paint(g);
        }
    }

    public int update(int deltaTime) {
        // The panel ticks on every update, whatever the node type.
        if (panel != null) {
            panel.update(deltaTime);
        }
        // nodes of these types show a progress bar
        boolean isBar = false;
        {
            switch (Config.stageScripts[chapter][node]) {
                case 1:
                case 5:
                case 4:
                case 2:
                case 3:
                case 6:
                    isBar = true;
            }
        }

        // progress runs only once enterNode has set it to 0.
        if (progress >= 0) {
            progress = Math.min(progress + deltaTime, 2000);
        }

        if (isBar) {
            // The bar is built on the first update of each node, since enterNode clears walker.
            // Type 6 gets half the height and style 0. Type 3 gets 2, and type 2 gets 4 after
            // requestSkip or 5 otherwise. Types 1, 4 and 5 get 1.
            if (walker == null) {
                int width = GameCanvas.getScreenWidth() * 7 / 10;
                int barHeight = GameCanvas.getScreenHeight() >> 1;
                int barTop = GameCanvas.getScreenHeight() / 12;
                int barMode;
                if (isBossNode()) {
                    barMode = 0;
                    walker = new ProgressBar(width, barHeight / 2, barMode, barTop, Config.stageScripts[chapter][node + 1], 0);
                } else {
                    barMode = 1;
                    switch (Config.stageScripts[chapter][node]) {
                        case 4:
                            break;
                        case 2:
                            if (skipRequested) {
                                barMode = 4;
                            } else {
                                barMode = 5;
                            }
                            break;
                        case 3:
                            barMode = 2;
                            break;
                    }
                    walker = new ProgressBar(width, barHeight, 0, barTop + 0, Config.stageScripts[chapter][node + 1], barMode);
                }

            } else {
                // The bar runs only once the rising image is done (progress 2000) or none was
                // started (-1). The last node offers soft key 1 once the bar's state is 2; other
                // nodes offer 12 and 14.
                if (progress == -1 || progress == 2000) {
                    walker.advance(deltaTime);
                    GameCanvas.clearSoftKeys();
                    if (isLastNode()) {
                        if (walker.getState() == 2) {
                            GameCanvas.showSoftKey(1, 0);
                        }
                    } else {
                        GameCanvas.showSoftKey(12, 0);
                        GameCanvas.showSoftKey(14, 0);
                    }
                }
            }
        } else {

            if (Config.stageScripts[chapter][node] == 0) {
                if (isEdgeLevel()) {
                    if (idle) {
                        if (levelFinished) {
                            return -2;
                        }
                        // A step ends when scroll crosses a multiple of 1000. From 1900 with 150
                        // ms, the remainder drops from 900 to 50, so scroll becomes 2050, is
                        // snapped to 2000, and the panel opens.
                        int rem1 = scroll % 1000;
                        int rem2 = (scroll + deltaTime) % 1000;
                        transitioning = true;
                        if (rem1 > rem2) {
                            scroll += deltaTime;
                            scroll = (scroll / 1000) * 1000;
                            idle = false;
                            createPanel();
                        } else {
                            scroll += deltaTime;
                        }
                    }
                }
            }
        }
        // Refreshed only in edge chapters; soft keys 12 and 14 come back only while timer is still
        // 0.
        if (transitioning) {
            if (isEdgeLevel()) {
                GameCanvas.clearSoftKeys();
                if (timer == 0) {
                    GameCanvas.showSoftKey(12, 0);
                    GameCanvas.showSoftKey(14, 0);
                }
                transitioning = false;
            }
        }
        if (advanceRequested) {
            // Cancelling a bar takes time: while its state is not 0, the request stays set and the
            // next update tries again.
            if (isBar) {
                if (walker != null) {
                    walker.cancel();
                    if (walker.getState() != 0) {
                        return -1;
                    }
                }
            }
            advanceRequested = false;
            int delta = stepSize(chapter, node);
            // Moves on when a next node exists, its type is not 0, and key 14 has not ended the
            // chapter.
            if (node + delta < Config.stageScripts[chapter].length) {
                if (Config.stageScripts[chapter][node + delta] != 0) {
                    if (!levelFinished) {
                        node += delta;
                        enterNode();
                        return -1;
                    }
                }
            }
            // Otherwise an edge chapter counts a panel step; after the last one the chapter ends,
            // and before that scrolling resumes without the panel.
            if (node + delta < Config.stageScripts[chapter].length) {
                if (isEdgeLevel()) {
                    stepIndex++;
                    int count = (Config.stageScripts[chapter].length - 1) / 3;
                    if (stepIndex == count) {
                        levelFinished = true;
                        return -2;
                    }
                    idle = true;
                    panel = null;
                    return -1;
                }
            }
            // Walkable nodes hold the request until timer reaches 1000, then end.
            if (isWalkable()) {
                if (timer < 1000) {
                    timer = Math.min(timer + deltaTime, 1000);
                    advanceRequested = true;
                    return -1;
                }
            }
            return -2;
        }
        return -1;
    }

    public void handleInput(int keyCode, int type) {
        if (panel != null) {
            panel.handleKey(keyCode, type);
        }

        // For soft-key events, 14 ends the chapter, and any soft key requests an advance.
        if (type == 3) {
            if (keyCode == 14) {
                levelFinished = true;
            }
            advanceRequested = true;
            transitioning = false;
        } else if (type == 0) {
            // Key 5 advances, except while the strip is scrolling in an edge chapter.
            if (GameCanvas.mapKeyToGameKey(keyCode) == Canvas.KEY_NUM5 && !(idle && isEdgeLevel())) {
                advanceRequested = true;
                return;
            }
        }
        if (type == 0 || type == 1) {
            int key = GameCanvas.mapKeyToGameKey(keyCode);
            // Up and down go to the bar, for event types 0 and 1.
            if (walker != null && (key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM2)) {
                walker.handleKey(keyCode, type);
            } else if (type == 0 && !idle && key == Canvas.KEY_NUM5) {
                advanceRequested = true;
            }
        }
    }

    /**
     * walker is cleared so that update builds the bar for the new node. The rising image starts
     * once per chapter, because only startLevel sets progress back to -1, and its sprite is kept
     * until advance drops it.
     */
    private void enterNode() {
        advanceRequested = false;
        transitioning = true;
        walker = null;
        if ((isWalkable()) && (progress == -1)) {
            progress = 0;
            if (ballImage == null) {
                if (isBossNode()) {
                    ballImage = AnimationLoader.getAnimation(655384);
                } else {
                    ballImage = AnimationLoader.getAnimation(655385);
                }
                if (GameCanvas.getScreenWidth() > ballImage.getWidth()) {
                    leftEdge = AnimationLoader.getAnimation(655499);
                    rightEdge = AnimationLoader.getAnimation(655500);
                }
            }
        }

        // Type 5 switches to the gradient backdrop for the rest of the chapter.
        if (Config.stageScripts[chapter][node] == 5) {
            setMode(1);
        }
    }

    public boolean startLevel(int level) {
        skipRequested = false;
        advanceRequested = false;
        transitioning = true;
        scroll = 0;
        idle = true;
        bestDistance = Integer.MAX_VALUE;
        stepIndex = 0;
        panel = null;
        progress = -1;
        timer = 0;

        // switch mode
        if (level != 0 && level != 36) {
            setMode(2);
        } else {
            setMode(0);
        }

        // Returns false, leaving chapter and node as they were, when no row starts with this level
        // id.
        for (int i = 0; i < Config.stageScripts.length; i++) {
            if (level == Config.stageScripts[i][0]) {
                if (i == 0) {
                    title = GameCanvas.getLocalizedText(178);
                }
                chapter = i;
                node = 1;
                enterNode();
                return true;
            }
        }
        return false;
    }

    public boolean advance() {
        // A finished chapter drops its sprites, clears levelFinished for the next one and reports
        // false.
        if (levelFinished) {
            levelFinished = false;
            rightEdge = null;
            leftEdge = null;
            ballImage = null;
            nodeImages = null;
            groundTile = null;
            pathTile = null;
            endMarker = null;
            headImage = null;
            return false;
        }
        if (node + stepSize(chapter, node) >= Config.stageScripts[chapter].length) {
            // At the last node, an edge chapter that is still scrolling stays put and reports
            // true; otherwise the sprites are dropped and false ends the chapter.
            if (isEdgeLevel()) {
                if (idle) {
                    return true;
                }
            }
            rightEdge = null;
            leftEdge = null;
            ballImage = null;
            nodeImages = null;
            groundTile = null;
            pathTile = null;
            endMarker = null;
            headImage = null;

            return false;
        }
        node += stepSize(chapter, node);
        enterNode();

        return true;
    }

    public int getLevel() {
        return chapter;
    }

    public int getNode() {
        return node;
    }

    private boolean isBossNode() {
        return Config.stageScripts[chapter][node] == 6;
    }

    /**
     * Type-0 nodes hold an image id at +1 and a text id at +2, so they take three entries; other
     * nodes take two.
     */
    public static int stepSize(int lvl, int index) {
        if (Config.stageScripts[lvl][index] == 0) {
            return 3;
        }
        return 2;
    }

    private void createPanel() {
        panel = new DefaultMenuForm();
        panel.addOption(1, 3, 3);
        panel.setStyle(2);
        // The text is that of the stepIndex-th triple after the current node.
        panel.addChoice(0, 1, GameCanvas.getLocalizedText(Config.stageScripts[chapter][(node + 2) + (3 * stepIndex)]), (Image[]) null, -1);
        panel.setSize(GameCanvas.getScreenWidth(), panelY - 20);
        panel.clearOptions();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private boolean isEdgeLevel() {
        // The first and last rows of stageScripts are the edge chapters.
        return chapter == 0 || chapter == Config.stageScripts.length - 1;
    }

    private boolean isWalkable() {
        if (Config.stageScripts[chapter][node] == 4 || Config.stageScripts[chapter][node] == 3 || Config.stageScripts[chapter][node] == 6) {
            return true;
        }
        return false;
    }

    public void requestSkip() {
        skipRequested = true;
    }

    private boolean isLastNode() {
        if (node + stepSize(chapter, node) >= Config.stageScripts[chapter].length) {
            return true;
        }
        return false;
    }
}
