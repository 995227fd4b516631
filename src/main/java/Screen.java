/*
 * Contract for a game screen: command handling, readiness checks, timed update, rendering, key
 * input, score reset, form building and title.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    public int handleCommand(int commandId, int[] result, String text);
    public boolean isReady(int actionId);
    public int update(int deltaTime);
    public void render(Graphics g);
    public void handleKey(int keyCode, int keyState);
    public void resetScores();
    public void buildForms();
    
    public String getTitle();
}
