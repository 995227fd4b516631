import javax.microedition.lcdui.Graphics;

public class FrameCycler extends Machine {

	private int levelCount;

	private static final int[] frameIds2 = new int[] { 524344, 524345, 524346, 524347, 524348, 524349 };

	final int baseOffset = 0;
	final int cycleLength = 1500;

	private int elapsed2 = 0;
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
		int offsetX = elapsed2 < 0 ? 0 : (spriteWidth * (elapsed2 - baseOffset) / cycleLength);
		//current frame
		if (frameIndex >= 0) {
			AnimationLoader.getAnimation(frameIds2[frameIndex]).draw(g,
					(x + containerX) + offsetX + spriteWidth / 2, y + containerY + containerHeight / 2);
		}
		//next frame
		int nextIndex = frameIndex < (frameIds2.length - 1) && frameIndex < levelCount - 1 ? frameIndex + 1 : 0;
		AnimationLoader.getAnimation(frameIds2[nextIndex]).draw(g, (x + containerX) + offsetX - spriteWidth / 2,
				y + containerY + containerHeight / 2);

		g.setClip(0, 0, GameEngine.height, GameEngine.width);
	}

	public int update(int elapsedTime) {
		if (alpha == 255) {
			elapsed2 += elapsedTime;
			if (elapsed2 > cycleLength) {
				elapsed2 = 0;
				if (frameIndex++ >= (frameIds2.length - 1) || frameIndex >= levelCount) {
					frameIndex = 0;
				}
			}
		}
		return super.update(elapsedTime);
	}

	public void applyHit(int amount) {
		this.levelCount = amount;
	}

}
