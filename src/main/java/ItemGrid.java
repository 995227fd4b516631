import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemGrid extends Panel {
    private Chocolate[] items;
    protected int selected2;
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;

    public ItemGrid(int panelKind) {
        super(panelKind, 0);
    }

    public void setItems(Chocolate[] items) {
        selected2 = 0;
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

    protected void initLayout() {
        Sprite cell = AnimationLoader.getAnimation(524299);
        cellWidth = cell.getWidth();
        cellHeight = cell.getHeight();
        setSize(30 + columns * cellWidth + (columns - 1) * 10, 30 + rows * cellHeight + (rows - 1) * 10);
    }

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
                if (selected2 == index) {
                    items[index].draw(g, x + cellWidth / 2, y + cellHeight / 2);
                }
                items[index].drawFull(g, x + cellWidth / 2, y + cellHeight / 2);
                if (selected2 == index) {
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

    public void onEvent(int code, int eventType) {
        super.onEvent(code, eventType);
        if (gauge.getState() != 2) {
            return;
        }
        if (eventType == 0) {
            switch (GameCanvas.mapKeyToGameKey(code)) {
                case Canvas.KEY_NUM2:
                    selected2 -= columns;
                    if (selected2 < 0) {
                        selected2 += items.length;
                    }
                    break;
                case Canvas.KEY_NUM4:
                    selected2 = (selected2 % columns == 0 ? Math.min(selected2 + (columns - 1), items.length - 1) : selected2 - 1);
                    break;
                case Canvas.KEY_NUM5:
                    select(0);
                    break;
                case Canvas.KEY_NUM6:
                    selected2 = ((selected2 + 1) % columns == 0 || selected2 + 1 == items.length ? selected2 - selected2 % columns : selected2 + 1);
                    break;
                case Canvas.KEY_NUM8:
                    selected2 += columns;
                    if (selected2 >= items.length) {
                        selected2 -= items.length;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public Chocolate getSelectedItem() {
        return items[selected2];
    }

    public void setSelected(int index) {
        selected2 = index;
    }
}
