import javax.microedition.lcdui.Graphics;

public interface Screen {
    public int handleCommand(int commandId, int[] result, String text);
    public boolean isReady(int actionId);
    public int getValue(int corner);
    public void render(Graphics g);
    public void onPointer(int id, int status);
    public void start();
    public void stop();
    
    public String getTitle();
}
