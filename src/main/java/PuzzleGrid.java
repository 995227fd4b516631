/*
 * A panel that shows a grid of chocolate types for the player to pick with the number keys. The
 * constructor sizes the grid from the type count and places every type once. It then fills the
 * spare slots with types that avoid orders already filled by customers in state 3 and by the extra
 * customer. order maps each slot to a type, and the type indexes the six shared Chocolate objects
 * in cells. Slots of one type therefore draw and animate the same object.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PuzzleGrid extends Panel {
	public int cellCount;
	public int columns;
	public int[] order;
	public int cursor;
	public Chocolate[] cells;
	int cellWidth;
	int cellHeight;

	public PuzzleGrid(int typeCount, Customer[] customers, Customer extraCustomer) {
		super(4, typeCount);
		// Up to two types use one row of that many cells, three or four use a 3x2 grid, and more
		// use 3x3.
		if (typeCount <= 2) {
			this.cellCount = typeCount;
			this.columns = typeCount;
		} else if (typeCount <= 4) {
			this.cellCount = 6;
			this.columns = 3;
		} else {
			this.cellCount = 9;
			this.columns = 3;
		}
		this.order = new int[this.cellCount];
		Random rng = new Random();
		for (int i = 0; i < this.cellCount; ++i) {
			this.order[i] = -1;
		}
		for (int i = 0; i < typeCount; ++i) {
			int pos;
			// Probes linearly from a random slot to the next free one; this ends only while a free
			// slot remains.
			for (pos = Math.abs(rng.nextInt() % this.cellCount); this.order[pos] != -1; pos = (pos + 1) % this.cellCount) {
			}
			this.order[pos] = i;
		}
		for (int i = 0; i < this.cellCount; ++i) {
			if (this.order[i] == -1) {
				this.order[i] = Math.abs(rng.nextInt() % typeCount);
				int firstType = this.order[i];
				boolean clash;
				// Steps to the next type until no filled order matches. If every type clashes, the
				// loop stops on wrapping back to the start type and keeps it. For example, with
				// three types and a start of 1, type 2 is tried first; if it clashes, type 0 is
				// tried next.
				do {
					clash = false;
					order[i] = (order[i] + 1) % typeCount;
					if (order[i] == firstType) {
						continue;
					}
					for (int k = 0; k < customers.length; ++k) {
						if (customers[k].getState() == 3) {
							Chocolate w = customers[k].getOrder();
							if (w.isFilled() && w.getTypeIndex() == order[i]) {
								clash = true;
							}
						}
					}
					if (extraCustomer != null && extraCustomer.getOrder().isFilled()
							&& extraCustomer.getOrder().getTypeIndex() == order[i]) {
						clash = true;
					}
				} while (clash);
			}
		}
		this.cursor = 0;
		// Order values index this array directly, so type indexes must stay below six.
		this.cells = new Chocolate[6];
		this.cells[0] = new Chocolate(3, -1, -1);
		this.cells[1] = new Chocolate(4, -1, -1);
		this.cells[2] = new Chocolate(5, -1, -1);
		this.cells[3] = new Chocolate(6, -1, -1);
		this.cells[4] = new Chocolate(7, -1, -1);
		this.cells[5] = new Chocolate(8, -1, -1);
		this.cellWidth = AnimationLoader.getAnimation(0x8001A).getWidth();
		this.cellHeight = AnimationLoader.getAnimation(0x8001A).getHeight();
		// Each cell adds a 7-pixel gap and the panel adds 5 pixels of margin per side; for
		// example, three columns of width w give 3w + 24.
		this.setSize(
				10 + this.columns * this.cellWidth + (this.columns - 1) * 7,
				10 + this.cellCount / this.columns * this.cells[0].getWidth() + (this.cellCount / this.columns - 1) * 7);
	}

	@Override
	public void paint(Graphics g) {
		if (this.order == null) {
			return;
		}
		super.paint(g);
		// The grid is drawn only while the gauge is in state 2.
		if (gauge.getState() != 2) {
			return;
		}
		int y = this.offsetY + 5 + (this.cells[0].getWidth() >> 1);
		for (int j = 0; j < this.cellCount / this.columns; ++j) {
			int x = this.offsetX + 5 + (this.cellWidth >> 1);
			for (int i = 0; i < this.columns; ++i) {
				int pos = i + j * this.columns;
				if (this.cursor == pos) {
					this.cells[this.order[pos]].draw(g, x, y);
					GameScreen.selector.draw(g, x, y - this.cellHeight);
				}
				this.cells[this.order[pos]].drawFull(g, x, y);
				x += this.cellWidth + 7;
			}
			y += this.cells[0].getWidth() + 7;
		}
		this.paintFade(g);
	}

	@Override
	public int tickGauge(int dt) {
		int result = super.tickGauge(dt);
		this.cells[this.order[this.cursor]].updateProgress(dt);
		return result;
	}

	@Override
	public void onEvent(int key, int state) {
		super.onEvent(key, state);
		if (state == 0) {
			switch (GameCanvas.mapKeyToGameKey(key)) {
			case Canvas.KEY_NUM2: {
				// Moves wrap around. With 6 cells in 3 columns, up from 1 gives 4, left from 3
				// gives 5, and right from 5 gives 3.
				this.cursor -= this.columns;
				if (this.cursor < 0) {
					this.cursor += this.cellCount;
					break;
				}
				break;
			}
			case Canvas.KEY_NUM8: {
				this.cursor += this.columns;
				if (this.cursor >= this.cellCount) {
					this.cursor -= this.cellCount;
					break;
				}
				break;
			}
			case Canvas.KEY_NUM4: {
				if (this.cursor % this.columns == 0) {
					this.cursor += this.columns - 1;
					break;
				}
				--this.cursor;
				break;
			}
			case Canvas.KEY_NUM6: {
				if ((this.cursor + 1) % this.columns == 0) {
					this.cursor -= this.columns - 1;
					break;
				}
				++this.cursor;
				break;
			}
			case Canvas.KEY_NUM5: {
				this.select(this.order[this.cursor]);
				break;
			}
			}
		}
	}
}
