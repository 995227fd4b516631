import javax.microedition.lcdui.Graphics;

public interface Screen {
    public int handleCommand(int commandId, int[] result, String text);
    public boolean isReady(int actionId);
    public int getValue(int deltaTime);
    public void render(Graphics g);
    public void onPointer(int keyCode, int keyState);
    public void start();
    public void stop();
    
    public String getTitle();
}
