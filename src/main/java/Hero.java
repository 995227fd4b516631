/*
 * An actor that carries one Chocolate, drawn at the bounds of its sprite's frame 2 after the base
 * paint. tryAttach moves a candy into an empty hero and resets the source, and swapItem exchanges
 * contents by copying through a temporary. resetState empties the item.
 */
import javax.microedition.lcdui.Graphics;

class Hero extends Actor 
{
	public final Chocolate item;
	
	public Hero() {
		item = new Chocolate();
	}
	
	public void init(int type) {
		super.init(type);
	}
	
	public void paint(Graphics g, int x, int y, boolean selectable) {
		super.paint(g, x, y, selectable);
		
		if (sprite != null && item.isPresent()) {
			Bounds bounds = sprite.getFrameBounds(2);
			int bx = bounds.getX();
			int by = bounds.getY();
			item.draw(g, x + bx, y + by);
			item.drawFull(g, x + bx, y + by);
		}
	}
	
	public boolean tryAttach(Chocolate candy) {
		if (item.isPresent()) {
			return false;
		}
		
		item.copyFrom(candy);
		candy.reset();
		return true;
	}
	
	public void swapItem(Chocolate candy) {
		Chocolate temp = new Chocolate();
		temp.copyFrom(item);
		item.copyFrom(candy);
		candy.copyFrom(temp);
	}
	
	public void resetState() {
		item.reset();
	}
	
	public Chocolate getItem() {
		return item;
	}
	
	public void setFillings(int fillings) {
		
	}
}
