/*
 * A glow copy of a sprite: while pulsing, ticks rises to at most 10 and pulseTimer drives a
 * cosine-shifted orange tint, and when pulsing stops, ticks falls back to 0. drawGlow draws only
 * while ticks is above zero.
 */
import javax.microedition.lcdui.Graphics;

class PulseOverlay extends Sprite {
	private boolean pulsing;
	private int ticks;
	private int stage;
	private int color;
	private int pulseTimer;

	PulseOverlay(Sprite source) {
		super(source.getTrack(), false);
	}

	public void drawGlow(Graphics g, int x, int y) {
		if (ticks > 0) {
			drawWith(g, null, 0, x, y, 0xFF000000 | (color & 0x00FFFFFF), 0, 1024, 1024);
		}
	}

	public void advance(int amount) {
		if (pulsing) {
			pulseTimer += amount;
			ticks = Math.min(ticks + amount, 10);
		} else {
			ticks = Math.max(ticks - amount, 0);
		}

		updateColor(amount);
	}

	private void updateColor(int amount) {
		int delta = 50;
		int inc = (delta * MathUtil.cos(pulseTimer / 6)) >> 10;
		color = (0xFF << 16) + ((135 - inc) << 8) + ((51 - inc));
	}

	public void activate(boolean state, int s) {
		pulsing = state;
		if (state) {
			// The pulse phase restarts only when the glow was fully faded or the stage changes.
			if (ticks == 0 || s != stage)
				pulseTimer = 0;
			stage = s;
		}
	}
}
