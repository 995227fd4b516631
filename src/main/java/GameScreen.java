import javax.microedition.lcdui.Graphics;

public class GameScreen extends IdleScreen {
    public static Sprite selector;
    public int mode;

    public GameScreen(GameEngine engine) {
    }

    public static void onLevelEnd() {
    }

    public static void drawLabel(Graphics g, int mode, int value, int x, int y, int anchor) {
    }

    public int getScrollX() {
        return 0;
    }

    public int getScrollY() {
        return 0;
    }

    public boolean isStageOver() {
        return false;
    }

    public void paint(Graphics g) {
    }

    public void onEnter() {
    }
}
