import javax.microedition.lcdui.Graphics;

class Hero extends Actor 
{
	public final Chocolate aura;
	
	public Hero() {
		aura = new Chocolate();
	}
	
	public void init(int type) {
		super.init(type);
	}
	
	public void paint(Graphics g, int x, int y, boolean selectable) {
		super.paint(g, x, y, selectable);
		
		if (sprite != null && aura.isPresent()) {
			Bounds bounds = sprite.getFrameBounds(2);
			int bx = bounds.getX();
			int by = bounds.getY();
			aura.draw(g, x + bx, y + by);
			aura.drawFull(g, x + bx, y + by);
		}
	}
	
	public boolean tryAttach(Chocolate candy) {
		if (aura.isPresent()) {
			return false;
		}
		
		aura.copyFrom(candy);
		candy.reset();
		return true;
	}
	
	public void swapBeam(Chocolate candy) {
		Chocolate temp = new Chocolate();
		temp.copyFrom(aura);
		aura.copyFrom(candy);
		candy.copyFrom(temp);
	}
	
	public void resetState() {
		aura.reset();
	}
	
	public Chocolate getAura() {
		return aura;
	}
	
	public void applyHit(int fillings) {
		
	}
}
