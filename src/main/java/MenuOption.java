/*
 * Contract for a menu form: it is built with options, choices, a label, focus and a size, then
 * drawn, fed keys, and polled through update for a chosen option.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface MenuOption {
    void addOption(int kind, int align, int style);
    void setSize(int width, int height);
    void clearOptions();
    void setFocus(int dir, int index);
    void setLabel(String text, Image icon, int layout);
    void addChoice(int kind, int align, String text, Image[] glyphs, int style);
    void drawOption(Graphics g, int x, int y);
    int[] update(int deltaTime);
    void handleKey(int keyCode, int eventType);
}
