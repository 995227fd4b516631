/*
 * Draws text in a system font with an optional one-pixel outline, and scrolls text wider than a
 * given box. The constructor ignores the image and stream it receives, and a shadow colour of -1
 * turns the outline off. Width and height include two extra pixels when the outline is on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
	private Font font;
	private int textColor;
	private int shadowColor;
	private boolean shadowEnabled;

	public TextRenderer(Image sourceImage, DataInputStream dataStream, Font font, int textColor, int shadowColor) throws IOException {
		this.font = font;
		this.textColor = textColor;
		this.shadowColor = shadowColor;
		this.shadowEnabled = (shadowColor != -1);
	}

	public final int stringWidth(String text) {
		return font.stringWidth(text) + (shadowEnabled ? 2 : 0);
	}

	public int charWidth(char ch) {
		return font.charWidth(ch);
	}

	public int getPadding() {
		return shadowEnabled ? 2 : 0;
	}

	public final int getHeight() {
		return font.getHeight() + (shadowEnabled ? 2 : 0);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		int savedColor = g.getColor();
		int drawX = x;
		int drawY = y;
		if (shadowEnabled) {
			// These are the Graphics LEFT, RIGHT, TOP and BOTTOM bits. The text moves one pixel
			// away from the anchored edge so the outline stays inside.
			if ((anchor & 0x4) != 0) {
				drawX = x + 1;
			} else if ((anchor & 0x8) != 0) {
				drawX = x - 1;
			}
			if ((anchor & 0x10) != 0) {
				drawY = y + 1;
			} else if ((anchor & 0x20) != 0) {
				drawY = y - 1;
			}
			g.setColor(this.shadowColor);
			// The outline is four copies offset up, left, right and down; for two specific strings
			// they are lowered 5 pixels.
			if (!text.equals("专家分数到达!!!") && !text.equals("目标分数到达!!!")) {
				g.drawString(text, drawX, drawY - 1, anchor);
				g.drawString(text, drawX - 1, drawY, anchor);
				g.drawString(text, drawX + 1, drawY, anchor);
				g.drawString(text, drawX, drawY + 1, anchor);
			} else {
				g.drawString(text, drawX, (drawY - 1) + 5, anchor);
				g.drawString(text, drawX - 1, drawY + 5, anchor);
				g.drawString(text, drawX + 1, drawY + 5, anchor);
				g.drawString(text, drawX, (drawY + 1) + 5, anchor);
			}
		}
		g.setColor(this.textColor);
		System.out.println("String=============" + text);
		// The fill colour depends on whether the text matches one string, and one other string is
		// drawn 7 pixels lower.
		if (text.equals("更多游戏")) {
			g.setColor(16711680);
		} else {
			g.setColor(9699539);
		}
		if (text.equals("报告")) {
			g.drawString(text, drawX, drawY + 7, anchor);
		} else if (text.equals("专家分数到达!!!") || text.equals("目标分数到达!!!")) {
			g.drawString(text, drawX, drawY + 5, anchor);
		} else {
			g.drawString(text, drawX, drawY, anchor);
		}
		g.setColor(savedColor);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor, int maxWidth, int timer) {
		int stringWidth = stringWidth(text);
		if (stringWidth <= maxWidth) {
			// HCENTER moves x to the box middle, so x is taken as the box's left edge.
			if ((anchor & 0x1) != 0) {
				x += maxWidth >> 1;
			}
			drawString(g, text, x, y, anchor);
		} else {
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipWidth = g.getClipWidth();
			int savedClipHeight = g.getClipHeight();
			g.setClip(x, savedClipY, maxWidth, savedClipHeight);
			// 4-second cycle: hold, scroll to the end, hold, scroll back
			int scrollPhase = timer % 4000;
			int overflowWidth = stringWidth - maxWidth;
			int scrollOffset = 0;
			// For example, with 60 pixels of overflow, timer 1500 gives offset 30, and timer 3500
			// gives 60 - 30 = 30 on the way back.
			if (scrollPhase > 1000 && scrollPhase <= 2000) {
				int phase = scrollPhase - 1000;
				scrollOffset = (overflowWidth * phase) / 1000;
			} else if (scrollPhase <= 2000 || scrollPhase > 3000) {
				if (scrollPhase > 3000) {
					int phase2 = scrollPhase - 3000;
					scrollOffset = overflowWidth - ((overflowWidth * phase2) / 1000);
				}
			} else {
				scrollOffset = overflowWidth;
			}
			// Anchor 36 is TOP|LEFT, so the text slides left within the clip.
			drawString(g, text, x - scrollOffset, y, 36);
			g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		}
	}
}
