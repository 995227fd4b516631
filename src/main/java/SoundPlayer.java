import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/*
 * The start-up question whether to play sound. It shows itself in place of the game screen; the
 * yes or no soft key sets enabled, gives the display back to the game screen and starts the game
 * thread, once.
 */
public class SoundPlayer extends Canvas {
    public static boolean enabled;
    private Displayable next;
    private Thread thread;
    private int yesKey;
    private int noKey;
    private int width;
    private int height;

    public SoundPlayer(GameBase midlet, Displayable next, Thread thread, int yesKey, int noKey, int width, int height, String mimeType) {
        this.next = next;
        this.thread = thread;
        this.yesKey = yesKey;
        this.noKey = noKey;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
        GameBase.setDisplay(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xffffff);
        g.drawString("是否开启声音?", this.width / 2, this.height / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("是", 2, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", this.width - 2, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (this.thread == null || (keyCode != this.yesKey && keyCode != this.noKey)) {
            return;
        }
        enabled = keyCode == this.yesKey;
        GameBase.setDisplay(this.next);
        this.thread.start();
        this.thread = null;
    }
}
