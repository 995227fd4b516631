/*
 * A Panel that lays Chocolate items out in a grid at most three columns wide, draws them with a
 * selector on the cursor cell, and moves the cursor with keys. setItems computes columns and rows
 * and then sizes the panel from the cell sprite in initLayout. Painting and key handling act only
 * while the panel's gauge state is 2. tickGauge also advances each item's progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemGrid extends Panel {
    private Chocolate[] items;
    protected int cursor;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;

    public ItemGrid(int panelKind) {
        super(panelKind, 0);
    }

    /**
     * Rows round up: 7 items give 3 columns and 3 rows, and 2 items give 2 columns and 1 row. The
     * cursor returns to 0.
     */
    public void setItems(Chocolate[] items) {
        cursor = 0;
        this.items = items;
        if (this.items.length <= 3) {
            columns = this.items.length;
            rows = 1;
        } else {
            columns = 3;
            rows = this.items.length / 3 + (this.items.length % 3 != 0 ? 1 : 0);
        }
        initLayout();
    }

    /**
     * Adds a 15-pixel margin on each side and a 10-pixel gap between cells. Three columns of
     * 40-pixel cells give a width of 30 + 120 + 20 = 170.
     */
    protected void initLayout() {
        Sprite cell = AnimationLoader.getAnimation(524299);
        cellWidth = cell.getWidth();
        cellHeight = cell.getHeight();
        setSize(30 + columns * cellWidth + (columns - 1) * 10, 30 + rows * cellHeight + (rows - 1) * 10);
    }

    /**
     * Cells are walked row by row, and a partial last row stops at the last item. The cursor cell
     * gets an extra draw under drawFull, and the selector is placed half a cell above the top of
     * that cell.
     */
    public void paint(Graphics g) {
        super.paint(g);
        if (gauge.getState() != 2) {
            return;
        }
        int y = offsetY + 15;
        for (int row = 0; row < rows; row++) {
            int x = offsetX + 15;
            for (int col = 0; col < columns; col++) {
                int index = row * columns + col;
                if (index >= items.length) {
                    break;
                }
                if (cursor == index) {
                    items[index].draw(g, x + cellWidth / 2, y + cellHeight / 2);
                }
                items[index].drawFull(g, x + cellWidth / 2, y + cellHeight / 2);
                if (cursor == index) {
                    GameScreen.selector.draw(g, x + cellWidth / 2, y - cellHeight / 2);
                }
                x += cellWidth + 10;
            }
            y += cellHeight + 10;
        }
    }

    public int tickGauge(int delta) {
        int result = super.tickGauge(delta);
        for (int i = 0; i < items.length; i++) {
            items[i].updateProgress(delta);
        }
        return result;
    }

    /**
     * Up and down wrap by adding or subtracting the item count. With 6 items, cursor 1 moving up
     * gives 1 - 3 + 6 = 4, the same column in the bottom row.
     */
    public void onEvent(int code, int eventType) {
        super.onEvent(code, eventType);
        if (gauge.getState() != 2) {
            return;
        }
        if (eventType == 0) {
            switch (GameCanvas.mapKeyToGameKey(code)) {
                case Canvas.KEY_NUM2:
                    cursor -= columns;
                    if (cursor < 0) {
                        cursor += items.length;
                    }
                    break;
                case Canvas.KEY_NUM4:
                    // From the first column, left jumps to the row's end, capped at the last item.
                    // With 7 items, cursor 6 stays at 6, and cursor 3 goes to 5.
                    cursor = (cursor % columns == 0 ? Math.min(cursor + (columns - 1), items.length - 1) : cursor - 1);
                    break;
                case Canvas.KEY_NUM5:
                    select(0);
                    break;
                case Canvas.KEY_NUM6:
                    // Right wraps to the row start at the row's end or at the last item. Cursor 2
                    // goes to 0, and cursor 6 of 7 stays at 6.
                    cursor = ((cursor + 1) % columns == 0 || cursor + 1 == items.length ? cursor - cursor % columns : cursor + 1);
                    break;
                case Canvas.KEY_NUM8:
                    cursor += columns;
                    if (cursor >= items.length) {
                        cursor -= items.length;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public Chocolate getSelectedItem() {
        return items[cursor];
    }

    /**
     * The index is stored without a range check.
     */
    public void setSelected(int index) {
        cursor = index;
    }
}
