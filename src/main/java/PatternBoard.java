/*
 * Paints an animated backdrop of one sprite tiled on a diagonal grid, with cells fading in one
 * after another in an order set by one of six patterns. reset reads the screen size, computeLayout
 * measures the sprite and sizes the grid, and choosePattern fills the order with a pattern
 * different from the previous one. update counts idle time up to 5000 ms, then runs a 3000 ms show
 * timer, and chooses a new pattern when that timer reaches zero. paint fades cells by whichever
 * timer is active and sways the whole grid with elapsed time.
 */
import javax.microedition.lcdui.Graphics;

public class PatternBoard {
    private Sprite sprite;
    private Sprite overlay;
    private int width;
    private int height;
    private int idleTime = 0;
    private int elapsed = 0;
    private int[] order;
    /**
     * -1 lets the first choosePattern accept any of the six patterns.
     */
    private int pattern = -1;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    private int halfWidth;
    private int halfHeight;
    /**
     * -1 during the idle phase, when idleTime drives the fade; 0 to 3000 during the show phase.
     */
    private int showTimer;

    public PatternBoard() {
        sprite = AnimationLoader.getAnimation(655471);
        sprite.setAnimation(0, 1, false);
        overlay = AnimationLoader.getAnimation(655472);
        reset();
    }

    /**
     * Cell size comes from the bounds of the last frame, and frame 0 is restored afterwards. Rows
     * and columns use the same formula, so they are always equal: a 240x320 screen with 40-pixel
     * cells gives 3*560/160 + 2 = 12, or 144 cells. This must run before choosePattern, which
     * fills order.
     */
    private void computeLayout() {
        halfWidth = sprite.getWidth() >> 1;
        halfHeight = sprite.getHeight() >> 1;
        sprite.setFrame(sprite.getFrameCount() - 1);
        Bounds b = sprite.getFrameBounds(0);
        cellWidth = b.getWidth();
        cellHeight = b.getHeight();
        sprite.setFrame(0);
        columns = (3 * (height + width)) / (4 * cellWidth) + 2;
        rows = (3 * (height + width)) / (4 * cellWidth) + 2;
        order = new int[rows * columns];
    }

    public void reset() {
        width = GameCanvas.getScreenWidth();
        height = GameCanvas.getScreenHeight();
        computeLayout();
        choosePattern();
    }

    // cells are laid out on a diagonal grid
    private int cellX(int col, int row) {
        // Raising col or row moves a cell right, while row moves it down and col moves it up.
        return cellHeight * row + cellWidth * col - (height >> 1) - 4 * halfWidth;
    }

    private int cellY(int col, int row) {
        return cellHeight * row - cellWidth * col + (height >> 1) - 2 * halfHeight;
    }

    /**
     * Only on-screen cells advance drawn, so the stagger follows visible cells. With the timer at
     * 0 the first visible cell gets alpha 200 and the second 150, and each further 50 ms brings
     * one more cell in. In the show phase the timer falls from 3000, so the cells last in order
     * drop out first.
     */
    public void paint(Graphics g) {
        g.setColor(393728);
        g.fillRect(0, 0, width, height);
        int drawn = 0;
        int startA = 50;
        int startB = 50;
        for (int i = 0; i < columns * rows; i++) {
            // Both offsets depend only on elapsed, so every cell shifts together along the same
            // path.
            int dx = (2 * halfWidth * MathUtil.cos(elapsed / 50)) >> 10;
            int dy = (2 * halfHeight * MathUtil.sin(elapsed / 50)) >> 10;
            int col = order[i] % columns;
            int row = order[i] / columns;
            int x = cellX(col, row) + dx;
            int y = cellY(col, row) + dy;
            if (x > -halfWidth && y < height + halfHeight && x < width + halfWidth && y > -halfHeight) {
                if (showTimer >= 0) {
                    int alpha = showTimer - drawn * 50 + 200;
                    if (alpha >= 0) {
                        sprite.drawAlpha(g, x, y, alpha);
                    }
                } else {
                    int alpha = idleTime - drawn * 50 + 200;
                    if (alpha >= 0) {
                        sprite.drawAlpha(g, x, y, alpha);
                    }
                }
                drawn++;
            }
        }
    }

    /**
     * Draws every cell in plain index order using the last frame, shifted 4 pixels up and left,
     * then restores frame 0 for paint.
     */
    public void paintFrame(Graphics g) {
        sprite.setFrame(sprite.getFrameCount() - 1);
        for (int i = 0; i < rows * columns; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = cellX(col, row) - 4;
            int y = cellY(col, row) - 4;
            if (x > -halfWidth && y < height + halfHeight && x < width + halfWidth && y > -halfHeight) {
                sprite.draw(g, x, y);
            }
        }
        sprite.setFrame(0);
    }

    /**
     * elapsed always grows. When idleTime reaches 5000 the show phase starts, and when showTimer
     * reaches 0 a new pattern resets everything.
     */
    public void update(int deltaMs) {
        int limit = 5000;
        elapsed += deltaMs;
        if (showTimer >= 0) {
            showTimer = Math.max(0, showTimer - deltaMs);
            if (showTimer == 0) {
                choosePattern();
            }
        } else {
            idleTime += deltaMs;
            if (idleTime >= limit) {
                startShowTimer();
            }
        }
    }

    public int startShowTimer() {
        showTimer = 3000;
        return showTimer;
    }

    /**
     * Patterns: 0 row-major; 1 even indices then odd, so 4 cells give 0, 2, 1, 3; 2 identity
     * followed by 100 random swaps; 3 column-major; 4 even rows then odd rows; 5 even columns then
     * odd columns. Patterns 3 and 5 mix rows and columns, which is valid because computeLayout
     * makes them equal.
     */
    public void choosePattern() {
        idleTime = 0;
        elapsed = 0;
        showTimer = -1;
        int patternCount = 6;
        int chosen;
        do {
            chosen = MathUtil.nextRandom() % 6;
        } while (chosen == pattern);
        pattern = chosen;
        int count = rows * columns;
        switch (pattern) {
            case 0:
                for (int i = 0; i < count; i++) {
                    order[i] = i;
                }
                break;
            case 1: {
                int idx = 0;
                for (int i = 0; i < count; i += 2) {
                    order[idx++] = i;
                }
                for (int i = 1; i < count; i += 2) {
                    order[idx++] = i;
                }
                break;
            }
            case 2:
                for (int i = 0; i < count; i++) {
                    order[i] = i;
                }
                for (int i = 0; i < 100; i++) {
                    int a = MathUtil.nextRandom() % count;
                    int b = MathUtil.nextRandom() % count;
                    int tmp = order[a];
                    order[a] = order[b];
                    order[b] = tmp;
                }
                break;
            case 3: {
                int idx = 0;
                for (int x = 0; x < rows; x++) {
                    for (int y = 0; y < columns; y++) {
                        order[idx++] = y * columns + x;
                    }
                }
                break;
            }
            case 4: {
                int idx = 0;
                for (int x = 0; x < rows; x += 2) {
                    for (int y = x * columns; y < (x + 1) * columns; y++) {
                        order[idx++] = y;
                    }
                }
                for (int x = 1; x < rows; x += 2) {
                    for (int y = x * columns; y < (x + 1) * columns; y++) {
                        order[idx++] = y;
                    }
                }
                break;
            }
            case 5: {
                int idx = 0;
                for (int i = 0; i < columns; i += 2) {
                    for (int j = 0; j < count; j += rows) {
                        order[idx++] = j + i;
                    }
                }
                for (int i = 1; i < columns; i += 2) {
                    for (int j = 0; j < count; j += rows) {
                        order[idx++] = j + i;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
