/*
 * Animates one piece on a Match3Game board whose cells are indexed in rows of eight. startMove and
 * startSelect choose an animState and target, advance adds elapsed time, and paint turns cursor,
 * target and elapsed into a screen position. paint sets finished when the piece reaches its
 * target, and the next advance commits the move by copying target into cursor and resetting the
 * animation.
 */
import javax.microedition.lcdui.Graphics;

public class BoardPiece
{
	public boolean active;
	public int spriteIndex;
	public int animState;
	public int elapsed;
	public int cursor;
	public int target;
	/**
	 * -1 means no marker; from 0 it counts up with advance time, and paintMarker draws it while it
	 * is non-negative.
	 */
	public int marker = -1;
	private boolean finished;
	private Match3Game board;

	public void reset()
	{
		this.active = false;
		this.spriteIndex = 0;
		this.animState = 0;
		this.elapsed = 0;
		this.cursor = 0;
		this.target = 0;
		this.marker = -1;
		this.finished = false;
	}

	public void paint(Graphics g)
	{
		if (!this.active)
			return;
		int x, y;
		switch (this.animState)
		{
			case 1:
				x = Match3Game.screenX(this.target);
				// 224 * dx / 224 is exactly dx, so y starts at 28 * (2 * cursor + 1) minus the x
				// offset and then falls by elapsed squared over 4500, e.g. 20 px at elapsed 300.
				y = 28 * (1 + this.cursor * 2) - 224 * (x - Match3Game.boardX) / 224
				        + (elapsed * elapsed) / 4500;
				if (y >= Match3Game.screenY(this.target))
				{
					y = Match3Game.screenY(this.target);
					this.finished = true;
				}
				break;
			case 2:
				x = Match3Game.screenX(this.target);
				// Same fall, starting from the cursor's cell; elapsed 600 gives 360000 / 4500 = 80
				// px, and elapsed must stay at most 46340 for the square to fit an int.
				y = Match3Game.screenY(this.cursor) + (elapsed * elapsed) / 4500;
				if (y >= Match3Game.screenY(this.target))
				{
					y = Match3Game.screenY(this.target);
					this.finished = true;
				}
				break;
			case 3:
				x = Match3Game.screenX(this.target);
				y = (this.cursor * 2 + 1) * 28 + (elapsed * elapsed) / 4500;
				if (y >= Match3Game.screenY(this.target))
				{
					y = Match3Game.screenY(this.target);
					this.finished = true;
				}
				break;
			case 5:
				y = Match3Game.screenY(this.cursor);
				// Slides one pixel per ten time units, e.g. 25 px at elapsed 250, then clamps at
				// the target.
				x = Match3Game.screenX(this.cursor) - this.elapsed / 10;
				if (x <= Match3Game.screenX(this.target))
				{
					x = Match3Game.screenX(this.target);
					this.finished = true;
				}
				break;
			case 6:
				y = Match3Game.screenY(this.cursor);
				x = Match3Game.screenX(this.cursor) + this.elapsed / 10;
				if (x >= Match3Game.screenX(this.target))
				{
					x = Match3Game.screenX(this.target);
					this.finished = true;
				}
				break;
			case 7:
				x = Match3Game.screenX(this.cursor);
				y = Match3Game.screenY(this.cursor) - this.elapsed / 10;
				if (y <= Match3Game.screenY(this.target))
				{
					y = Match3Game.screenY(this.target);
					this.finished = true;
				}
				break;
			case 8:
				x = Match3Game.screenX(this.cursor);
				y = Match3Game.screenY(this.cursor) + this.elapsed / 10;
				if (y >= Match3Game.screenY(this.target))
				{
					y = Match3Game.screenY(this.target);
					this.finished = true;
				}
				break;
			default:
				x = Match3Game.screenX(this.cursor);
				y = Match3Game.screenY(this.cursor);
				break;
		}
		x += 0;
		y += 0;
		if (this.animState != 4)
		{
			// Indices 0 to 5 use sprites 0 to 5, and later ones start at sprite 13, e.g.
			// spriteIndex 7 draws sprite 14.
			if (this.spriteIndex < 6)
			{
				this.board.sprites[0 + this.spriteIndex].draw(g, x, y);
			}
			else
			{
				this.board.sprites[13 + this.spriteIndex - 6].draw(g, x, y);
			}
		}
		else
		{
			this.board.sprites[(this.board.cellStates[this.cursor] == 2) ? 6 : 19]
			        .paintAdvanced(g, x, y, this.elapsed);
		}
	}

	public void paintMarker(Graphics g)
	{
		if (this.marker >= 0)
			this.board.sprites[11].draw(g, Match3Game.screenX(this.cursor), Match3Game.screenY(this.cursor));
	}

	public void advance(int amount)
	{
		if (!this.active)
			return;
		this.elapsed += amount;
		if (this.marker >= 0)
			this.marker += amount;
		switch (this.animState)
		{
			// Selection lasts 600 time units; then a cell that startSelect marked 1 becomes 2 and
			// the piece goes inactive.
			case 4:
				if (this.elapsed >= 600)
				{
					if (this.board.cellStates[this.cursor] == 1)
						this.board.cellStates[this.cursor] = 2;
					this.active = false;
				}
				break;
		}
		if (this.finished)
		{
			this.finished = false;
			this.elapsed = 0;
			this.animState = 0;
			this.cursor = this.target;
			this.marker = -1;
		}
	}

	/**
	 * Directions 0 to 3 move left, right, up and down by one cell or by eight; values above 3 keep
	 * the old target and fall to paint's default, drawn in place.
	 */
	public void startMove(int direction)
	{
		this.elapsed = 0;
		this.animState = 5 + direction;
		switch (direction)
		{
			case 0:
				this.target = this.cursor - 1;
				break;
			case 1:
				this.target = this.cursor + 1;
				break;
			case 2:
				this.target = this.cursor - 8;
				break;
			case 3:
				this.target = this.cursor + 8;
				break;
		}
	}

	public void startSelect(boolean stayActive)
	{
		this.elapsed = 0;
		this.marker = -1;
		this.animState = 4;
		if (stayActive && this.board.cellStates[this.cursor] == 0)
			this.board.cellStates[this.cursor] = 1;
	}

	/**
	 * Must be set before paint, advance or startSelect, which index the board's arrays; reset
	 * leaves it in place.
	 */
	public void setBoard(Match3Game game)
	{
		this.board = game;
	}
}
