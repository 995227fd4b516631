import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen that takes keys, advances by elapsed time, paints and reports a result.
 */
public interface Scene {

    boolean handleKey(int keyCode);

    int advance(int dt);

    void paint(Graphics g);

    void onInput(int keyCode, int action);

    void reset();

    void update(int dt);

    String getTitle();

    int getResult();
}
