/*
 * A Machine that, inside the area given by frame 3 of its sprite, slides filling icons past each
 * other. While alpha is 255, update advances slideTime, and every 1500 ms it moves to the next
 * icon, wrapping at the smaller of fillings and the six icons available. paintSprite draws the
 * machine, then the current and next icons shifted by the slide progress and clipped to that area.
 */
import javax.microedition.lcdui.Graphics;

public class FrameCycler extends Machine {

	private int fillings;

	private static final int[] fillingIds = new int[] { 524344, 524345, 524346, 524347, 524348, 524349 };

	final int baseOffset = 0;
	final int cycleLength = 1500;

	private int slideTime = 0;
	private int frameIndex = -1;

	FrameCycler() {
		super();
	}

	public void init(int value) {
		super.init(value);
	}

	public void nextFrame() {
		super.nextFrame();
	}

	public void paintSprite(Graphics g, int x, int y) {
		Bounds textBox = sprite.getFrameBounds(3);
		int containerX = textBox.getX();
		int containerY = textBox.getY();
		int containerWidth = textBox.getWidth();
		int containerHeight = textBox.getHeight();

		int spriteWidth = 30; // fixed slot width

		super.paintSprite(g, x, y);

		g.setClip(x + containerX, y + containerY, containerWidth, containerHeight);
		// Slide distance grows from 0 to the 30-pixel slot over one cycle; e.g. slideTime 750
		// gives 30 * 750 / 1500 = 15 pixels.
		int offsetX = slideTime < 0 ? 0 : (spriteWidth * (slideTime - baseOffset) / cycleLength);
		//current frame
		if (frameIndex >= 0) {
			AnimationLoader.getAnimation(fillingIds[frameIndex]).draw(g,
					(x + containerX) + offsetX + spriteWidth / 2, y + containerY + containerHeight / 2);
		}
		//next frame
		int nextIndex = frameIndex < (fillingIds.length - 1) && frameIndex < fillings - 1 ? frameIndex + 1 : 0;
		AnimationLoader.getAnimation(fillingIds[nextIndex]).draw(g, (x + containerX) + offsetX - spriteWidth / 2,
				y + containerY + containerHeight / 2);

		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
	}

	public int update(int elapsedTime) {
		if (alpha == 255) {
			slideTime += elapsedTime;
			if (slideTime > cycleLength) {
				slideTime = 0;
				// The post-increment tests the old index against the icon count and the new one
				// against fillings; e.g. with fillings 3, index 2 becomes 3, which is not below 3,
				// so it wraps to 0.
				if (frameIndex++ >= (fillingIds.length - 1) || frameIndex >= fillings) {
					frameIndex = 0;
				}
			}
		}
		return super.update(elapsedTime);
	}

	public void setFillings(int fillings) {
		this.fillings = fillings;
	}

}
