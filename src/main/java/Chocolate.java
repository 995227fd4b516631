/*
 * Models one chocolate piece as four ints (type, decoration, wrapping, usage), where -1 means
 * "none" and a type of -1 means the slot is empty. The static generate, build, rollType and
 * rollWrap methods create random pieces: generate first tries spawnTable, then the
 * Config.rollTable entry, and hands any unresolved choice to the roll helpers as 1000. drawScaled
 * renders the body and reveals add-ons bottom-up from a 0-1000 progress value. draw,
 * updateProgress and refreshOverlay handle a separate pulsing glow overlay. Types 0-2 are normal
 * and may be wrapped, 3-8 are filled and may be decorated, and 9 and 10 are the two specials.
 */
import javax.microedition.lcdui.Graphics;

public class Chocolate {
	private int type;
	/**
	 * -1 for none, otherwise 0-2; only filled types use it, as the last term of the spriteIds
	 * index 18 + (type - 3) * 3 + decoration.
	 */
	private int decoration;
	/**
	 * -1 for none, otherwise 0-2; only normal types use it, as the last term of the spriteIds
	 * index 9 + type * 3 + wrapping.
	 */
	private int wrapping;
	/**
	 * getPoints only checks whether this is above zero, and gives a larger bonus for a wrapped or
	 * decorated piece when it is.
	 */
	private int usage;

	/**
	 * Shared by all pieces and added to the base points of every filled type; changed through
	 * setScale.
	 */
	private static int scale = 0;
	/**
	 * Flat table of 38 entries: 0-8 are base sprites, 9-17 wrapped normals, 18-35 decorated filled
	 * types, 36-37 the specials; e.g. type 2 with wrapping 1 gives 9 + 6 + 1 = 16, and type 5 with
	 * decoration 2 gives 18 + 2 * 3 + 2 = 26.
	 */
	public static final Integer[] spriteIds = new Integer[] { 
			new Integer(524299), new Integer(524304), new Integer(524309), new Integer(524314), new Integer(524316),
			new Integer(524318), new Integer(524320), new Integer(524322), new Integer(524324), // base sprite by type 0-8

			new Integer(524301), new Integer(524302), new Integer(524303), new Integer(524306), new Integer(524307),
			new Integer(524308), new Integer(524311), new Integer(524312), new Integer(524313), // 9 + type * 3 + wrapping

			new Integer(524326), new Integer(524327), new Integer(524328), new Integer(524329), new Integer(524330),
			new Integer(524331), new Integer(524332), new Integer(524333), new Integer(524334), new Integer(524335),
			new Integer(524336), new Integer(524337), new Integer(524338), new Integer(524339), new Integer(524340),
			new Integer(524341), new Integer(524342), new Integer(524343), // 18 + (type - 3) * 3 + decoration

			new Integer(524358), new Integer(524360) }; // types 9 and 10
	
	/**
	 * Stays null for pieces made by the no-argument constructor or build until copyFrom runs, so
	 * every draw path checks it first.
	 */
	PulseOverlay overlay;
	
	public static final Integer[] bonusIds = new Integer[] { 
		new Integer(524300), new Integer(524305), new Integer(524310), new Integer(524315), new Integer(524317),
		new Integer(524319), new Integer(524321), new Integer(524323), new Integer(524325), // overlay by type 0-8
		new Integer(524359), new Integer(524361)}; // types 9 and 10

	/**
	 * Each row is {percent, type, wrapOrDecoration}; generate tries the rows in order and uses the
	 * first one whose chance roll succeeds.
	 */
	public static int[][] spawnTable = null;

	Chocolate() {
		reset();		
	}

	/**
	 * The overlay is built last because refreshOverlay reads the type; the type must be 0-10 so it
	 * can index bonusIds.
	 */
	Chocolate(int type, int wrapping, int decoration) {
		reset();
		setType(type);
		setWrapping(wrapping);
		setDecoration(decoration);
		refreshOverlay();
	}

	/**
	 * Copies usage as well as the three visual fields, then rebuilds the overlay for the new type;
	 * a null source leaves this piece unchanged.
	 */
	public void copyFrom(Chocolate importedChocolate) {
		if (importedChocolate != null) {
			setType(importedChocolate.getType());
			setDecoration(importedChocolate.getDecoration());
			setWrapping(importedChocolate.getWrapping());
			setUsage(importedChocolate.getUsage());
			//initialize PulseOverlay
			refreshOverlay();
		}
	}

	/**
	 * The specials take the last two bonusIds entries and types 0-8 index by type directly; the
	 * new overlay starts pulsing at stage 1, so drawGlow shows it once advance has raised ticks
	 * above zero.
	 */
	private void refreshOverlay() {
		Integer choco;
		if (isSpecialA())
			choco = bonusIds[0 + bonusIds.length - 2];
		else if (isSpecialB())
			choco = bonusIds[0 + bonusIds.length - 1];
		else
			choco = bonusIds[0 + getType()];
		overlay = new PulseOverlay(AnimationLoader.getAnimationById(choco));
		overlay.activate(true, 1);
	}

	/**
	 * usage is not compared, so a used and an unused copy of the same piece count as equal.
	 */
	public boolean sameAs(Chocolate importedChocolate) {
		if (getType() == importedChocolate.getType()
				&& getDecoration() == importedChocolate.getDecoration()
				&& getWrapping() == importedChocolate.getWrapping())
			return true;
		return false;
	}

	/**
	 * Draws only the glow overlay; the chocolate body is drawn by drawFull or drawScaled.
	 */
	public void draw(Graphics g, int x, int y) {
		drawOverlay(g, x, y);
	}

	public void drawOverlay(Graphics g, int x, int y) {
		if (overlay!=null)
			overlay.drawGlow(g, x,y);
	}

	public void drawFull(Graphics g, int x, int y) {
		drawScaled(g, x, y, 1000);
	}

	/**
	 * progress is in thousandths; 1000 draws the finished piece, and lower values reveal the
	 * wrapping, decoration or special sprite from the bottom up, or step through the animation
	 * frames of animated pieces.
	 */
	public void drawScaled(Graphics g, int x, int y, int progress) {
		if (!isPresent())
			return;
		if (isSpecialA()) {
			Sprite chocolate = AnimationLoader.getAnimationById(spriteIds[36]);
			if (progress < 1000)
				clipReveal(g, chocolate, y, progress);
			chocolate.draw(g, x, y);
		} else if (isSpecialB()) {
			// The growth animation's frame follows progress; e.g. 11 frames at progress 500 gives
			// frame 10 * 500 / 1000 = 5.
			if (progress < 1000) {
				Sprite chocolate = AnimationLoader.getAnimation(524363);
				chocolate.setFrame((chocolate.getFrameCount() - 1) * progress / 1000);
				chocolate.draw(g, x, y);
			} else {
				AnimationLoader.getAnimation(524360).draw(g, x, y);
			}
		} else if (wrapping != -1) {
			StatusText.logWhen(isNormal(), "Only normal chocolate can have wrapping");
			Sprite chocolate = AnimationLoader.getAnimationById(spriteIds[9 + getType() * 3 + getWrapping()]);
			if (progress < 1000) {
				AnimationLoader.getAnimationById(spriteIds[0 + getType()]).draw(g, x, y);
				clipReveal(g, chocolate, y, progress);
			}
			chocolate.draw(g, x, y);
		} else {
			Sprite chocolate = AnimationLoader.getAnimationById(spriteIds[0 + getType()]);
			// Unwrapped normal pieces animate by frame instead of being clipped, so at 1000 the
			// last frame is shown.
			if (isNormal()) {
				chocolate.setFrame((chocolate.getFrameCount() - 1) * progress / 1000);
				chocolate.draw(g, x, y);
			} else {
				if (decoration == -1) {
					clipReveal(g, chocolate, y, progress);
					chocolate.draw(g, x, y);
				} else {
					chocolate.draw(g, x, y);
					chocolate = AnimationLoader.getAnimationById(spriteIds[18 + getTypeIndex() * 3 + getDecoration()]);
					clipReveal(g, chocolate, y, progress);
					chocolate.draw(g, x, y);
				}
			}
		}
		// clipReveal narrows the clip, so it is widened back to the full screen here; otherwise
		// anything drawn after this piece would be cut off.
		g.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
	}

	/**
	 * Shows only the bottom rowProgress rows of the sprite; its top on screen is y minus its Y
	 * offset. E.g. height 40 and progress 250 give rowProgress 10, so the clip starts 30 rows
	 * below the top and is 10 rows tall, across the full screen width.
	 */
	private static void clipReveal(Graphics g, Sprite chocolate, int y, int progress) {
		int imageHeight = chocolate.getHeight();
		int rowProgress = chocolate.getHeight() * progress / 1000;
		g.setClip(0, y - chocolate.getOffsetY() + imageHeight - rowProgress, GameCanvas.getScreenWidth(), rowProgress);
	}

	public void updateProgress(int timeElapsed) {
		//update pulse
		if (overlay!=null)
			overlay.advance(timeElapsed);
		// Advances the animation that drawScaled shows for special B at full progress.
		AnimationLoader.getAnimation(524360).advance(timeElapsed);
	}

	/**
	 * entry 6 produces no chocolate at all. upgradeSelect must be above zero whenever a filled
	 * type can be rolled, because it is used as a modulus.
	 */
	public static final Chocolate generate(int scale, int entry, int upgradeSelect, boolean drawA, boolean drawB,
			boolean drawC) {
		if (entry == 6)
			return null;

		// 1000 means "choose at random" to rollType and rollWrap, so these are used unchanged when
		// the roll table is empty or no row matches.
		int bareChoco = 1000;
		int wrapOrDecoration = 1000;
		
		//first try the spawn table, then the roll table
		if (spawnTable!=null)
		{
			for (int i = 0;i<spawnTable.length;i++)
			{
				if (MathUtil.chance(spawnTable[i][0]))
					return build(upgradeSelect, spawnTable[i][1], spawnTable[i][2], drawA, drawB, drawC);
			}
		}
		
		if (Config.rollTable[entry].length > 0) {
			// The row is a flat list of triples {weight, type, wrapOrDecoration}; the loop walks
			// the running total of weights until roll is no longer above it. E.g. weights 30 and
			// 50 with roll 40: 40 > 30 moves on, 40 > 80 fails, so target is 1.
			int roll = MathUtil.nextRandom() % 100;
			int currValue = 0;
			int target = 0;
			for (target = 0; target < Config.rollTable[entry].length / 3 && roll > currValue
					+ Config.rollTable[entry][target * 3]; currValue += Config.rollTable[entry][target * 3], target++) {
				;
			}
			// If roll is above the total weight, target equals the triple count and both values
			// stay at 1000.
			if (target < Config.rollTable[entry].length / 3) {
				bareChoco = Config.rollTable[entry][target * 3 + 1];
				// A requested type of 3 stands for any filled type from 3 to 2 + upgradeSelect.
				if (bareChoco == 3)
					bareChoco = 3 + MathUtil.nextRandom() % upgradeSelect;
				wrapOrDecoration = Config.rollTable[entry][target * 3 + 2];
			}
		}

		return build(upgradeSelect, bareChoco, wrapOrDecoration, drawA, drawB, drawC);
	}

	/**
	 * Returns a piece without an overlay. The rolled setting becomes a decoration for filled types
	 * and a wrapping for normal ones; specials drop it.
	 */
	public static final Chocolate build(int upgradeSelect, int bareChoco, int wrapOrDecoration, boolean drawA, boolean drawB,
			boolean drawC) {
		Chocolate result = new Chocolate();
		result.setType(rollType(upgradeSelect, bareChoco, drawA));
		int setting = rollWrap(result, wrapOrDecoration, drawB, drawC);
		if (result.isFilled())
			result.setDecoration(setting);
		else if (result.isNormal()) //only normal chocolates can have wrapping
			result.setWrapping(setting);
		return result;
	}

	//upgradeSelect: number of filled types that can be rolled
	//bareChoco: requested type, 1000 for a random one
	public static final int rollType(int upgradeSelect, int bareChoco, boolean drawA) {
		// Any requested type of 3 or more, including the specials, is rerolled when drawA is off,
		// so only types 0-2 survive then.
		if (bareChoco >= 3 && !drawA) //filled types only when drawA allows them
			bareChoco = 1000;

		if (bareChoco == 1000) {
			// With drawA, roughly half the random rolls give a filled type 3 to 2 + upgradeSelect;
			// the rest give a normal type 0-2.
			if (drawA && MathUtil.nextRandom() % 10 < 5) // filled type from 3
				bareChoco = 3 + MathUtil.nextRandom() % upgradeSelect;
			else // normal type 0-2
				bareChoco = MathUtil.nextRandom() % 3;
		}

		return bareChoco;
	}

	public static final int rollWrap(Chocolate c, int wrapOrDecoration, boolean drawB, boolean drawC) {
		// An explicit -1 always means no wrapping or decoration, whatever the draw flags.
		if (wrapOrDecoration == -1)
			return -1;
		// When the matching flag (drawC for filled, drawB for the rest) is off, the request is
		// forced to random, and the random branch then gives -1 because the same flag is off.
		if (c.isFilled() && !drawC)
			wrapOrDecoration = 1000;
		else if (!c.isFilled() && !drawB)
			wrapOrDecoration = 1000;
		if (wrapOrDecoration == 1000) {
			// Specials skip both branches and keep 1000, which build ignores for them.
			if (c.isFilled()) {
				if (drawC && MathUtil.nextRandom() % 100 >= 50)
					wrapOrDecoration = MathUtil.nextRandom() % 3;
				else
					wrapOrDecoration = -1;
			} else if (c.isNormal()) {
				if (drawB && MathUtil.nextRandom() % 100 >= 50)
					wrapOrDecoration = MathUtil.nextRandom() % 3;
				else
					wrapOrDecoration = -1;
			}
		}
		return wrapOrDecoration;
	}

	public boolean isPresent() {
		return type != -1;
	}

	public void reset() {
		// A type of -1 makes isPresent false, so drawScaled draws nothing and getWidth returns 0.
		setType(-1);
		setDecoration(-1);
		setWrapping(-1);
		setUsage(0);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDecoration(int decoration) {
		this.decoration = decoration;
	}

	public void setWrapping(int wrapping) {
		this.wrapping = wrapping;
	}

	/**
	 * Returns the value just stored so callers can use it in an expression.
	 */
	public int setUsage(int usage) {
		this.usage = usage;
		return usage;
	}

	public int getType() {
		return type;
	}

	/**
	 * Offset of a filled type from 3, giving 0-5 for the decoration rows of spriteIds.
	 */
	public int getTypeIndex() {
		return type - 3;
	}

	public int getDecoration() {
		return decoration;
	}

	public int getWrapping() {
		return wrapping;
	}

	public int getUsage() {
		return usage;
	}

	public int getWidth() {
		if (!isPresent())
			return 0;
		if (isSpecialA()) {
			return AnimationLoader.getAnimationById(spriteIds[36]).getHeight();
		} else if (isSpecialB()) {
			return AnimationLoader.getAnimationById(spriteIds[37]).getHeight();
		}
		return AnimationLoader.getAnimationById(spriteIds[0 + getType()]).getHeight();
	}

	public String toString() {
		return "Type: " + type + " D: " + decoration + " W: " + wrapping + " U: " + usage;
	}

	//filled chocolate types 3-8
	public boolean isFilled() {
		return getType() >= 3 && getType() < 9;
	}

	//normal chocolate types 0-2; only these can have wrapping
	public boolean isNormal() {
		return getType() >= 0 && getType() < 3;
	}

	//ID 9
	public boolean isSpecialA() {
		return getType() == 9;
	}

	//ID 10
	public boolean isSpecialB() {
		return getType() == 10;
	}

	/**
	 * Normal pieces score 10, plus 15 when wrapped or 20 when wrapped and used. Filled pieces
	 * score 20 + scale, plus 25 when decorated or 30 when decorated and used; e.g. scale 2,
	 * decorated and used gives 22 + 30 = 52. Specials and empty slots score 0.
	 */
	public int getPoints() {
		int points = 0;

		if (isNormal()) {
			switch (getType()) {
			case 0:
				points = 10;
			break;
			case 1:
				points = 10;
			break;
			case 2:
				points = 10;
			break;
			}
			if (getWrapping() != -1)
				points += (getUsage() > 0) ? 20 : 15;
		} else if (isFilled()) {
			points = 20 + scale * 1;
			if (getDecoration() != -1)
				points += (getUsage() > 0) ? 30 : 25;
		}

		return points;
	}

	/**
	 * True only for a present filled piece without decoration.
	 */
	public boolean isBareFilled() {
		return isPresent() && isFilled() && getDecoration() == -1;
	}

	/**
	 * True only for a present normal piece without wrapping.
	 */
	public boolean isBareChocolate() {
		return isPresent() && isNormal() && getWrapping() == -1;
	}

	public static void setScale(int scale) {
		Chocolate.scale = scale;
	}
}
