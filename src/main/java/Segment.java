/*
 * Reads one segment from a DataReader in either of two field encodings into a list of id-tagged
 * Bounds cells and a list of draw commands, each an int array whose slot 0 is its type. paint and
 * paintFlagged replay the commands in order against the one Widget from
 * GameCanvas.getDataSource(), and on exit hand back to it the values they captured on entry. A
 * ClippedImage sized from the FrameSet is built on demand and cached until invalidateBounds drops
 * it.
 */
import java.io.EOFException;

public class Segment
{
	private int offsetX;
	private int offsetY;
	private Bounds[] cells;
	private int[][] commands;
	private ClippedImage bounds;
	private FrameSet boundsSource;

	/**
	 * Zero-length, so one instance can be shared by every empty segment.
	 */
	private final static Bounds[] EMPTY_CELLS = new Bounds[0];
	private final static int[][] EMPTY_COMMANDS = new int[0][];

	/**
	 * Shared by all segments; readFrom copies both results out of it right after each
	 * findOrAddSlot call.
	 */
	private static int[] scratchPair = new int[2];

	/**
	 * Without useEmpty, cells and commands stay null until readFrom runs, and paint and findCell
	 * need them set.
	 */
	public Segment(boolean useEmpty, FrameSet source)
	{
		if (useEmpty)
		{
			this.cells = EMPTY_CELLS;
			this.commands = EMPTY_COMMANDS;
		}
		this.boundsSource = source;
	}

	public void readFrom(DataReader reader, boolean isByteFormat, boolean immediate) throws EOFException
	{
		// The isByteFormat layout reads ints where the other reads shorts; the reads below must
		// keep this order to match the stream.
		if (isByteFormat)
		{
			this.offsetX = reader.readUnsignedByte();
			this.offsetY = reader.readUnsignedByte();
		}
		else
		{
			this.offsetX = reader.readShort();
			this.offsetY = reader.readShort();
		}

		int cellCount = reader.readUnsignedByte();
		if (cellCount == 0)
			this.cells = EMPTY_CELLS;
		else
			this.cells = new Bounds[cellCount];

		for (int i = 0; i < cellCount; ++i)
		{
			int cellId = reader.readUnsignedByte();

			short cx, cy;
			int w, h;
			if (isByteFormat)
			{
				cx = reader.readByte();
				cy = reader.readByte();
				w = reader.readUnsignedByte();
				h = reader.readUnsignedByte();
			}
			else
			{
				cx = reader.readShort();
				cy = reader.readShort();
				w = reader.readShort();
				h = reader.readShort();
			}
			this.cells[i] = new Bounds(cx, cy, w, h, cellId);
		}

		short cmdCount = reader.readShort();
		if (cmdCount == 0)
			this.commands = EMPTY_COMMANDS;
		else
			this.commands = new int[cmdCount][];

		for (int i = 0; i < cmdCount; ++i)
		{
			int[] cmd = null;

			int cmdType = reader.readUnsignedByte();
			if (cmdType == 1)
			{
				cmd = new int[5];
				int format;
				int imageId;
				if (isByteFormat)
				{
					cmd[1] = reader.readByte();
					cmd[2] = reader.readByte();
				}
				else
				{
					cmd[1] = reader.readShort();
					cmd[2] = reader.readShort();
				}
				// Flip flags are the low four bits and scale is the rest plus one, e.g. packed 0x23 gives
				// flip flags 3 and scale 2 + 1 = 3.
				int packed = reader.readUnsignedByte();
				imageId = reader.readInt();
				format = reader.readUnsignedByte();
				int flipFlags = packed & 0xF;
				int scale = (packed >> 4) + 1;
				// paint reads cmd[3] as the ImageCache slot for getSlot and cmd[4] as flip flag
				// bits.
				ImageCache.findOrAddSlot(imageId, format, flipFlags, scale, immediate, scratchPair);
				cmd[3] = scratchPair[0];
				cmd[4] = scratchPair[1];
			}
			else if (cmdType == 7)
			{
				cmd = new int[5];
				if (isByteFormat)
				{
					cmd[1] = reader.readByte();
					cmd[2] = reader.readByte();
					cmd[3] = reader.readUnsignedByte();
					cmd[4] = reader.readUnsignedByte();
				}
				else
				{
					cmd[1] = reader.readShort();
					cmd[2] = reader.readShort();
					cmd[3] = reader.readShort();
					cmd[4] = reader.readShort();
				}
			}
			else
			{
				// Any other type takes six slots: flags in cmd[1], then four values; in the byte
				// layout type 4 reads four bytes, and other types read two bytes and two ints.
				int flags = reader.readInt();
				cmd = new int[6];
				int startIdx = 2;
				int count = 0;
				if (isByteFormat)
				{
					cmd[2] = reader.readByte();
					cmd[3] = reader.readByte();
					if (cmdType == 4)
					{
						cmd[4] = reader.readByte();
						cmd[5] = reader.readByte();
					}
					else
					{
						cmd[4] = reader.readUnsignedByte();
						cmd[5] = reader.readUnsignedByte();
					}
				}
				else
				{
					count = 4;
					for (int j = 0; j < count; ++j)
						cmd[startIdx + j] = reader.readShort();
				}
				cmd[1] = flags;
			}
			cmd[0] = cmdType;
			this.commands[i] = cmd;
		}
	}

	public void paint(int px, int py, int time)
	{
		boolean pushed = false;
		int saveClipX = 0, saveClipY = 0, saveClipW = 0, saveClipH = 0;
		Widget tag = GameCanvas.getDataSource();
		int saveX = tag.getPositionX();
		int saveY = tag.getPositionY();

		tag.setPosition(px, py);

		int cmdCount = this.commands.length;
		for (int i = 0; i < cmdCount; ++i)
		{
			int[] cmd = this.commands[i];
			int type = cmd[0];
			if (type == 1)
			{
				int x = cmd[1];
				int y = cmd[2];
				ClippedImage img = ImageCache.getSlot(cmd[3]);
				int flags = cmd[4];
				// Flag bits 0 and 1 become flip bits 0 and 1, so flags 2 gives flip 2.
				int flip = 0;
				if ((flags & 1) != 0)
					flip = 1;
				if ((flags & 2) != 0)
					flip |= 2;
				tag.drawImage(img, x, y, flip, 20);
			}
			else if (type == 7)
			{
				// The first type 7 command saves the widget's rect values; later ones restore them
				// before setting margins, so margins never stack, and the end of paint restores
				// them once.
				if (!pushed)
				{
					pushed = true;
					saveClipX = tag.getClipX();
					saveClipY = tag.getClipY();
					saveClipW = tag.getClipWidth();
					saveClipH = tag.getClipHeight();
				}
				else
				{
					tag.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
				}
				tag.clipRect(cmd[1] + px, cmd[2] + py, cmd[3], cmd[4]);
			}
			else
			{
				tag.setColor(cmd[1]);
				if (type == 4)
					tag.drawLine(cmd[2], cmd[3], cmd[4], cmd[5]);
				else if (type == 2)
					tag.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]);
			}
		}

		if (pushed)
			tag.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		tag.setPosition(saveX, saveY);
	}

	public void paintFlagged(int px, int py, int time, boolean forceAll)
	{
		boolean pushed = false;
		int saveClipX = 0, saveClipY = 0, saveClipW = 0, saveClipH = 0;
		Widget tag = GameCanvas.getDataSource();
		int saveX = tag.getPositionX();
		int saveY = tag.getPositionY();

		tag.setPosition(px, py);

		int cmdCount = this.commands.length;
		for (int i = 0; i < cmdCount; ++i)
		{
			int[] cmd = this.commands[i];
			int type = cmd[0];
			if (type == 1)
			{
				int x = cmd[1];
				int y = cmd[2];
				ClippedImage img = ImageCache.getSlot(cmd[3]);
				int flags = cmd[4];
				int flip = 0;
				if ((flags & 1) != 0)
					flip = 1;
				// forceAll sets flip bit 0 regardless of flags, so flags 2 gives flip 3 here;
				// apart from this, the method must stay in step with paint.
				if (forceAll)
					flip = 1;
				if ((flags & 2) != 0)
					flip |= 2;
				tag.drawImage(img, x, y, flip, 20);
			}
			else if (type == 7)
			{
				if (!pushed)
				{
					pushed = true;
					saveClipX = tag.getClipX();
					saveClipY = tag.getClipY();
					saveClipW = tag.getClipWidth();
					saveClipH = tag.getClipHeight();
				}
				else
				{
					tag.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
				}
				tag.clipRect(cmd[1] + px, cmd[2] + py, cmd[3], cmd[4]);
			}
			else
			{
				tag.setColor(cmd[1]);
				if (type == 4)
					tag.drawLine(cmd[2], cmd[3], cmd[4], cmd[5]);
				else if (type == 2)
					tag.fillRect(cmd[2], cmd[3], cmd[4], cmd[5]);
			}
		}

		if (pushed)
			tag.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		tag.setPosition(saveX, saveY);
	}

	public Bounds[] getCells()
	{
		return this.cells;
	}

	/**
	 * Scans from last to first, so a duplicate id returns the later cell; no match or no cells
	 * gives null.
	 */
	public Bounds findCell(int id)
	{
		int count = this.cells.length;
		while (--count >= 0)
		{
			if (this.cells[count].getId() == id)
				return this.cells[count];
		}
		return null;
	}

	public int[][] getCommands()
	{
		return this.commands;
	}

	public ClippedImage getBounds()
	{
		if (this.bounds == null)
			this.bounds = createBounds();
		return this.bounds;
	}

	public boolean isDynamic()
	{
		return false;
	}

	public void invalidateBounds()
	{
		if (this.bounds != null)
			this.bounds = null;
	}

	private ClippedImage createBounds()
	{
		int w = this.boundsSource.getBoundsWidth();
		int h = this.boundsSource.getBoundsHeight();
		return new ClippedImage(w, h);
	}
}
