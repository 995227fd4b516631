/*
 * Declares the operations of a drawing surface. It has getters and setters for position, scale,
 * rotation, tint, blend mode, flags and clip, a setter for color, and drawImage, fillRect and
 * drawLine. setGraphics and setTarget name the Graphics and ClippedImage involved. pushState and
 * popState are declared as a pair, and attach and contains also take a ClippedImage.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget
{

	public void setGraphics(Graphics graphics);
	
	public void setTarget(ClippedImage owner);

	public void setPosition(int x, int y);
	
	public void drawImage(ClippedImage image, int x, int y, int flags, int anchor);
	
	public int getPositionX();
	
	public int getPositionY();
	
	public void setScale(int scaleX, int scaleY);
	
	public void fillRect(int x, int y, int w, int h);

	public void drawLine(int x1, int y1, int x2, int y2);
	
	public void setTint(int tint);
	
	public void setColor(int color);
	
	public void setRotation(int angle);
	
	public int getTint();

	public void setDefaults();
	public void pushState();
	public void popState();
	
	public void setClip(int x, int y, int width, int height);
	public void clipRect(int x, int y, int w, int h);
	public int getRotation(); 
	public boolean contains(ClippedImage image); 

	public void setBlendMode(int blendMode);
	
	public int getScaleY();
	public int getScaleX();
	
	public int getMinSize();
	public int getMaxSize();

		public int getFlags();

	public int getClipX();
	public int getClipY();
	public int getClipWidth();
	public int getClipHeight();
	
	public void attach(ClippedImage image, int w, int h);
	
	public void setFlags(int flags);
	public int getBlendMode();
	

}
