import javax.microedition.lcdui.Graphics;

public interface Widget
{

	public void paint(Graphics graphics);
	
	public void setOwner(ClippedImage owner);

	public void setPosition(int x, int y);
	
	public void layout(ClippedImage image, int x, int y, int flags, int anchor);
	
	public int getWidth();
	
	public int getHeight();
	
	public void setSize(int scaleX, int scaleY);
	
	public void setBounds(int x, int y, int w, int h);

	public void setPadding(int x1, int y1, int x2, int y2);
	
	public void setAlpha(int tint);
	
	public void setVisibleFlag(int color);
	
	public void setState(int angle);
	
	public int getStateValue();

	public void update();
	public void reset();
	public void release();
	
	public void setRect(int x, int y, int width, int height);
	public void setMargins(int x, int y, int w, int h);
	public int getCount(); 
	public boolean contains(ClippedImage image); 

	public void setIndex(int blendMode);
	
	public int getX();
	public int getY();
	
	public int getMinSize();
	public int getMaxSize();

		public int getDepth();

	public int getRight();
	public int getBottom();
	public int getLeft();
	public int getTop();
	
	public void attach(ClippedImage image, int w, int h);
	
	public void setSelected(int flags);
	public int getLength();
	

}
