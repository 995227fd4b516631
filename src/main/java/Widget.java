import javax.microedition.lcdui.Graphics;

public interface Widget
{

	public void paint(Graphics graphics);
	
	public void setOwner(ClippedImage widget);

	public void setPosition(int x, int y);
	
	public void layout(ClippedImage padContent, int padLeft, int padTop, int padRight, int padBottom);
	
	public int getWidth();
	
	public int getHeight();
	
	public void setSize(int width, int height);
	
	public void setBounds(int x0, int y0, int x1, int y1);

	public void setPadding(int top, int right, int bottom, int left);
	
	public void setAlpha(int alpha);
	
	public void setVisibleFlag(int visibility);
	
	public void setState(int state);
	
	public int getStateValue();

	public void update();
	public void reset();
	public void release();
	
	public void setRect(int x, int y, int width, int height);
	public void setMargins(int left, int top, int right, int bottom);
	public int getCount(); 
	public boolean contains(ClippedImage rect); 

	public void setIndex(int index);
	
	public int getX();
	public int getY();
	
	public int getMinSize();
	public int getMaxSize();

		public int getDepth();

	public int getRight();
	public int getBottom();
	public int getLeft();
	public int getTop();
	
	public void attach(ClippedImage position, int depth, int state);
	
	public void setSelected(int length);
	public int getLength();
	

}
