import javax.microedition.lcdui.Graphics;

/**
 * Represents a single customer in the game.
 */
public class Customer {

	private int seat;
	// Index in customerTable
	private int kind;
	private int patience;
	private int state;
	private int timer;
	private int tier;

	private final Chocolate order;

	// Whether this customer is highlighted by the selector
	public boolean alert;

	// Set when patience has run out; read once by takeRanOut()
	private boolean ranOut, waiting, paused;

	private Sprite mainSprite, altSprite, thirdSprite;

	/**
	 * The head overlay.
	 */
	private PulseOverlay head;
	/**
	 * The body overlays for each patience level.
	 */
	private PulseOverlay bodies[];
	/**
	 * The gauge frame.
	 */
	private Sprite background;
	/**
	 * The gauge frame drawn while the order is ready in hand.
	 */
	private Sprite backgroundAlt;
	/**
	 * The body frames for each patience level.
	 */
	private static Sprite frames[];

	private int bubbleTimer, gaugeTimer, flashTimer;

	// Rush effect animation
	private Sprite smoke;

	private Sprite glow;

	private Sprite alertIcon, angryIcon, happyIcon, thinkIcon, largeSprite, largeAngry,
			calmIcon, calmAltIcon;

	private boolean orderReady, leaving;

	// Set when the walkout is cut short
	private boolean leftEarly,
	// Set once the walkout has finished
	leftHappy;

	// Set once the walkout has run long enough to stop the emote
	private boolean reachedEnd;

	/**
	 * Time since the walkout started.
	 */
	private int walkoutTimer;

	// Whether this customer's patience is halved
	private boolean doubled;

	// Countdown and timer for the patience report effects
	private int reportState, reportTimer;

	public int smokeTimer;

	private boolean initFlag = false;

	public Customer(int seat) {
		leaving = false;
		leftEarly = false;
		leftHappy = false;
		reachedEnd = false;
		// This marks the customer as unused.
		// It will be overridden with a call to reset().
		state = 0;
		order = new Chocolate();
		this.seat = seat;
		setDoubled(false);
		smoke = AnimationLoader.getAnimation(524289);
		glow = AnimationLoader.getAnimation(524290);
		largeSprite = AnimationLoader.getAnimation(524293);
		largeAngry = AnimationLoader.getAnimation(524295);
		alertIcon = AnimationLoader.getAnimation(524350);
		angryIcon = AnimationLoader.getAnimation(524351);
		happyIcon = AnimationLoader.getAnimation(524292);
		thinkIcon = AnimationLoader.getAnimation(524399);
		calmIcon = AnimationLoader.getAnimation(524296);
		calmAltIcon = AnimationLoader.getAnimation(524298);
		if (isLarge()) {
			head = new PulseOverlay(AnimationLoader.getAnimation(524297));
			background = calmIcon;
			backgroundAlt = calmAltIcon;
		} else {
			head = new PulseOverlay(AnimationLoader.getAnimation(524294));
			background = largeSprite;
			backgroundAlt = largeAngry;
		}
		bodies = new PulseOverlay[3];
		frames = new Sprite[3];
		orderReady = false;
		bodies[0] = new PulseOverlay(AnimationLoader.getAnimation(524353));
		frames[0] = AnimationLoader.getAnimation(524352);
		bodies[1] = new PulseOverlay(AnimationLoader.getAnimation(524355));
		frames[1] = AnimationLoader.getAnimation(524354);
		bodies[2] = new PulseOverlay(AnimationLoader.getAnimation(524357));
		frames[2] = AnimationLoader.getAnimation(524356);
		background.rewind();
		for (int i = 0; i < frames.length; i++)
			frames[i].rewind();
		reportState = -1;
		smokeTimer = 0;
	}

	/**
	 * Reinitializes this customer for use with a new customer kind and order.
	 */
	public void reset(int kind, Chocolate order, int seat, int tier) {
		reachedEnd = false;
		leftEarly = leftHappy = leaving = false;
		this.kind = kind;
		this.seat = seat;
		this.tier = tier;
		this.order.copyFrom(order);
		patience = getMaxPatience();
		state = isLarge() ? 0 : 6;
		if (isLarge()) {
			mainSprite = AnimationLoader.getAnimation(589895);
			altSprite = null;
			thirdSprite = null;
		} else {
			mainSprite = AnimationLoader.getAnimation(Config.customerTable[kind][8]);
			altSprite = AnimationLoader.getAnimation(Config.customerTable[kind][9]);
			thirdSprite = AnimationLoader.getAnimation(Config.customerTable[kind][10]);
			GameCanvas.playBackground(-1, 1);
		}
		mainSprite.setAnimation(0, -1, false);
		if (altSprite != null)
			altSprite.setAnimation(0, -1, false);
		if (thirdSprite != null)
			thirdSprite.setAnimation(0, -1, false);
		timer = 0;
		gaugeTimer = 0;
		flashTimer = 0;
		bubbleTimer = 0;
		alert = false;
		waiting = false;
		setRanOut(false);
		setPaused(false);
		mainSprite.rewind();
		reportState = -1;
	}

	/**
	 * Paints this customer's bubble, gauge and emote.
	 */
	public void paint(Graphics g, int x, int y, Sprite s) {
		if (isActive()) {
			Bounds bubbleBB = s.getFrameBounds(0 + seat);
			int bx = x + bubbleBB.getX(), by = y + bubbleBB.getY();
			Bounds tickerBB = s.getFrameBounds(9 + seat);
			int tx = x + tickerBB.getX(), ty = y + tickerBB.getY();
			paintBubble(g, bx, by);
			paintGauge(g, tx, ty);
			if (isLarge() && waiting)
				order.drawFull(g, tx, ty);
			paintEmote(g, tx, ty);
		}
	}

	/**
	 * Paints the gauge with its patience bar and state icons.
	 */
	private void paintGauge(Graphics g, int x, int y) {
		if (gaugeTimer <= 0)
			return;
		if (this.getKind() == 8)
			return;

		int baseX = x;
		x = Math.max(background.getOffsetX(), x);

		head.drawGlow(g, x, y);

		if (gaugeTimer < 300) {
			// In the fade-in phase
			int alpha = 255 * (gaugeTimer - 300) / 300;
			background.drawAlpha(g, x, y, alpha);
		} else {
			// Done fading
			Sprite mainFrame = background;
			Sprite altFrame = backgroundAlt;
			if (isLarge() && baseX <= 0) {
				if (orderReady) {
					altFrame = largeAngry;
				}
				mainFrame = largeSprite;
				x = Math.max(mainFrame.getOffsetX(), baseX);
			}

			if (orderReady && !alert)
				altFrame.paintAdvanced(g, x, y, timer);
			int frameNum = timer;
			if (patience > 20000)
				frameNum = 0;
			mainFrame.paintAdvanced(g, x, y, frameNum);
		}
		// Draw the bar
		Bounds frameBB = background.getFrameBounds(0);
		int barX = x + frameBB.getX();
		int barY = y + frameBB.getY();
		int barWidth = frameBB.getWidth();
		int barHeight = frameBB.getHeight();

		if (orderReady) {
			g.setColor(255, 255, 255);
		} else {
			g.setColor(255, 255, 255);
		}
		int maxPatience = getMaxPatience();
		g.fillRect(barX, barY, barWidth, patience * barHeight / maxPatience);

		if (alert)
			GameScreen.selector.draw(g, x, y - background.getHeight());

		if (state == 7)
			return;

		switch (state) {
			case 1:
				alertIcon.draw(g, x, y);
				break;
			case 2:
				angryIcon.paintAdvanced(g, x, y, timer);
				break;
			case 3:
				// Blink the order for the first 900 ms
				if (!(timer >= 900 || timer % 300 > 100))
					break;
				order.drawFull(g, x, y);
				break;
		}
		if (isDoubled())
			happyIcon.paintAdvanced(g, x, y, timer);
		if (smokeTimer > 0)
			smoke.paintAdvanced(g, x, y, smokeTimer);
	}

	private void paintBubble(Graphics g, int x, int y) {
		if (bubbleTimer <= 0)
			return;
		if (bubbleTimer < 500) {
			// The bubble slides from the mouth towards the centre while fading in
			int offsetX = mainSprite.getWidth() >> 1;

			offsetX *= bubbleTimer - 500;
			offsetX /= 500;
			int alpha = 255 * (bubbleTimer - 500) / 500;
			Sprite s = mainSprite;
			if (patience <= 0 && thirdSprite != null) {
			}
			if (isAlerting()) {
				s.drawTinted(g, x + offsetX, y, alpha);
			} else {
				s.drawAlpha(g, x + offsetX, y, alpha);
			}
			return;
		} else {
			// The bubble has faded in completely
			Sprite s = mainSprite;
			// Alternative sprites for low patience and for the arriving item
			if (!leaving)
				if (patience < 20000 && thirdSprite != null) {
					s = thirdSprite;
				} else {
					if (state == 2 && altSprite != null) {
						s = altSprite;
					}
				}
			thinkIcon.draw(g, x, y);
			s.paintAdvanced(g, x, y, timer);
		}
	}

	/**
	 * Paints the body frame for the current patience level.
	 */
	private void paintEmote(Graphics g, int x, int y) {
		if (flashTimer <= 0)
			return;
		int level = getLevelIndex();
		if (flashTimer < 300) {
			// Fading
			int alpha = 255 * (flashTimer - 300) / 300;
			frames[level].drawAlpha(g, x, y, alpha);
		} else {
			// Full-on
			frames[level].draw(g, x, y);
		}
		bodies[level].drawGlow(g, x, y);
		if (isDoubled())
			glow.paintAdvanced(g, x, y, timer);
		if (smokeTimer > 0)
			smoke.paintAdvanced(g, x, y, smokeTimer);
		if (alert) {
			GameScreen.selector.draw(g, x, y - frames[level].getHeight());
		}
	}

	/**
	 * Randomly starts a walkout for a customer left paying for too long.
	 * 
	 * @return <code>true</code> if the walkout was started
	 */
	public boolean tryWalkout(int ms, int level, int jointPatience) {
		if (isLarge()) {
			return false;
		}
		if (!leaving && bubbleTimer <= 0) {
			if (getState() == 4) {
				if (timer <= 6000)
					return false;
				// Only on the frame the timer passes 6000
				if (!(timer - ms <= 6000))
					return false;
				if (MathUtil.nextRandom() % (jointPatience * 3 / 2) <= level) {
					leaving = true;
					mainSprite = AnimationLoader.getAnimation(589885);
					bubbleTimer = 1;
					walkoutTimer = 0;
					mainSprite.rewind();
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Checks if this customer's bubble should be fading out.
	 */
	public boolean isAlerting() {
		if (leaving) {
			return leftHappy;
		}
		return state == 4 || state == 7 || isLarge() && (state == 8 || state == 3);
	}

	/**
	 * Advances this customer's timers, patience and state.
	 */
	public void update(int ms, EffectManager fx) {
		if (state == 0)
			return;
		if (isLeaving() && !leftEarly && getState() == 4) {
			walkoutTimer += ms;
			if (walkoutTimer >= 8000) {
				if (mainSprite != AnimationLoader.getAnimation(655464)) {
					mainSprite.stop();
					mainSprite = AnimationLoader.getAnimation(655464);
					timer = 0;
					mainSprite.rewind();
				} else {
					if (walkoutTimer >= 8800) {
						reachedEnd = true;
					}
					if (walkoutTimer >= 8000 + mainSprite.getDuration()) {
						finish();
					}
				}
			}
		}

		// Advance the state timer
		timer += ms;

		head.advance(ms);
		bodies[getLevelIndex()].advance(ms);

		// Fade the bubble out while alerting, in otherwise
		if (isAlerting()) {
			bubbleTimer = Math.max(bubbleTimer - ms, 0);
			if (!isLarge() || bubbleTimer > 0) {
				updateReport(fx, ms);
			}
			leaving = false;
		} else {
			bubbleTimer = Math.min(bubbleTimer + ms, 500);
		}
		// Fade the gauge
		if (state == 4 || state == 7 || state == 10 || state == 6 || isLarge() && (state == 8 || state == 9)) {
			gaugeTimer = Math.max(gaugeTimer - ms, 0);
		} else {
			gaugeTimer = Math.min(gaugeTimer + ms, 300);
		}

		// Show the emote while paying
		if (state == 4 && !reachedEnd)
			flashTimer = 300;
		else
			flashTimer = Math.max(flashTimer - ms, 0);

		if (state == 6) {
			int newState = isLarge() ? 9 : 1;
			if (bubbleTimer >= 500)
				setState(newState);
			return;
		} else if (state == 7) {
			// We finish immediately when the bubble and the emote, if any,
			// finish
			if (bubbleTimer != 0 || flashTimer != 0)
				return;
			setState(0);
			return;
		} else if (state == 1) {
			if (getKind() == 8 && timer >= 2000) {
				setState(7);
				return;
			}
		} else if (state == 8) {
			if (timer > 500) {
				setState(6);
			}
			return;
		} else if (state == 9) {
			if (timer > 2000) {
				// Customer either will leave or will do it again
				if (waiting) {
					// Order again
					setState(4);
					waiting = false;
				} else {
					setState(7);
				}
			}
			return;
		} else if (state == 10) {
			if (timer > 3000) {
				setState(7);
			}
		}
		// Drop patience unless paying or paused
		if (state != 4 && !paused)
			patience -= ms;

		// If patience has just fallen below 20000
		if (getKind() == 2 && patience + ms >= 20000 && patience < 20000) {
			Achievements.getInstance().recordStat(22);
		}

		if (patience <= 0) {
			setRanOut(true);
			GameCanvas.playBackground(-1, 1);
			if (!isLarge()) {
				if (getKind() == 5) {
					Achievements.getInstance().recordStat(23);
				}
				Achievements.getInstance().recordStat(1);
			}
			patience = 0;
			if (isLarge())
				setState(6);
			else
				setState(7);

			GameScreen.onLevelEnd();
		}

		if ((state == 2) && timer >= Config.customerTable[kind][5]) {
			setState(3);
		}

		// Increment smoke timer
		if (smokeTimer > 0) {
			int smokeDur = smoke.getDuration();
			smokeTimer += ms;
			if (smokeTimer >= smokeDur)
				smokeTimer = 0;
		}

	}

	/**
	 * Hands the menu to this customer, raising patience by 25%, and returns the order.
	 */
	public Chocolate giveMenu() {
		StatusText
				.logWhen(state == 1, "giveMenu(): Illegal customer state (" + state + ")");

		// Change my mood
		addPatience(25);
		setState(2);
		return order;
	}

	/**
	 * Changes the state of the customer once the ordered item has been given.
	 * 
	 * @return <code>true</code> if the customer moves on to paying
	 */
	public boolean giveOrder() {
		StatusText.logWhen(state == 3, "giveOrder(): Illegal customer state");
		if (isLarge()) {
			setState(8);
			waiting = true;
			return true;
		}
		boolean isHappy = Config.customerTable[kind][4] == 1;
		if (isHappy) {
			setState(4);
			gaugeTimer = 0;
		} else {
			setState(5);
		}
		return isHappy;
	}

	/**
	 * Records the stats for this customer and sends it away, keeping the timer.
	 */
	public void cashCollected() {
		StatusText.logWhen(state == 4, "cashCollected(): Illegal customer state");

		recordKindStat();
		// Give customer nothing to do except leave
		int timerTemp = timer;
		setState(7);
		timer = timerTemp;
	}

	/**
	 * Changes the state of the customer. The timer variable will be reset automatically.
	 * 
	 * @param newState
	 */
	public void setState(int newState) {
		state = newState;
		timer = 0;
	}

	/**
	 * Checks if this customer is still in play.
	 */
	public boolean isActive() {
		return state != 0;
	}

	/**
	 * Returns the kind ID of this customer.
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * Returns the state of this customer.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns the seat at which this customer is rendered.
	 */
	public int getSeat() {
		return seat;
	}

	/**
	 * Returns the order of this customer.
	 */
	public Chocolate getOrder() {
		return order;
	}

	/**
	 * Returns the height of this character when rendered.
	 */
	public int getSpriteHeight() {
		return mainSprite != null ? mainSprite.getHeight() : 0;
	}

	/**
	 * Adds a percentage of the maximum patience to this customer.
	 * 
	 * @param percent
	 */
	public void addPatience(int percent) {
		int max = getMaxPatience();
		patience = Math.min(patience + percent * max / 100, max);
	}

	/**
	 * Returns the base price plus the patience-scaled tip.
	 */
	public int getTip() {
		int basePrice = Config.customerTable[kind][3];
		int mods = basePrice + order.getPoints();
		return basePrice + patience * mods * 50 / 100 / getMaxPatience();
	}

	public int getBaseTip() {
		int basePrice = Config.customerTable[kind][3];
		int mods = basePrice + order.getPoints();
		return patience * mods * 50 / 100 / getMaxPatience();
	}

	/**
	 * Returns the width of this character when rendered.
	 */
	public int getSpriteWidth() {
		return mainSprite.getWidth();
	}

	/**
	 * Returns the index in the colour sets for the current patience level:
	 * <p>
	 * <code>2</code> if patience is above 60% of the maximum<br>
	 * <code>1</code> if patience is above 30% of the maximum<br>
	 * <code>0</code> otherwise
	 */
	public int getLevelIndex() {
		int level = 0;
		int max = getMaxPatience();
		if (patience > 60 * max / 100)
			level = 2;
		else if (patience > 30 * max / 100)
			level = 1;
		return level;
	}

	/**
	 * Returns the total patience available for this customer, halved when doubled.
	 */
	public int getMaxPatience() {
		int max = Config.customerTable[kind][0 + tier];
		if (isDoubled())
			max /= 2;
		return max;
	}

	/**
	 * Records the served-customer stats for this customer's kind.
	 */
	private void recordKindStat() {
		Achievements.getInstance().recordStat(0);
		int customerID = -1;
		switch (kind) {
			case 0:
				customerID = 6;
				break;
			case 1:
				customerID = 5;
				break;
			case 2:
				customerID = 3;
				break;
			case 3:
				customerID = 4;
				break;
			case 4:
				customerID = 2;
				break;
			case 5:
				customerID = 8;
				break;
			case 7:
				customerID = 7;
				break;
			default:
				break;
		}
		if (customerID != -1)
			Achievements.getInstance().recordStat(customerID);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setRanOut(boolean ranOut) {
		this.ranOut = ranOut;
	}

	public boolean takeRanOut() {
		boolean s = ranOut;
		ranOut = false;
		return s;
	}

	/**
	 * Checks if this customer occupies seat 4, the large slot.
	 */
	public boolean isLarge() {
		return seat == 4;
	}

	/**
	 * Sets the orderReady flag if either item matches this customer's order while it is waiting for it.
	 */
	public void checkOrders(Chocolate first, Chocolate second) {
		orderReady = false;
		if (getState() == 3) {
			if (first.isPresent() && first.sameAs(getOrder()))
				orderReady = true;
			if (second.isPresent() && second.sameAs(getOrder()))
				orderReady = true;
		}
	}

	/**
	 * Spawns an effect at this customer's bubble or gauge.
	 */
	public void drawBubbleTag(EffectManager fxman, int buttonID, int type) {
		if (type != 0 || buttonID >= 2) {
			Sprite s = AnimationLoader.getAnimation(524369);
			boolean atBubble = true;
			if (state == 4 || isLarge()) {
				atBubble = false;
			}
			// Calculate location of bubbles for info states
			Bounds tickerBB = s.getFrameBounds((atBubble ? 0 : 9) + this.seat);
			int tx = tickerBB.getX();
			int ty = tickerBB.getY();
			if (atBubble) {
				if (type == 0) {
					ty -= 3 * getSpriteHeight() / 4;
				} else {
					ty -= getSpriteHeight();
				}
			}
			fxman.spawnAt(type, tx, ty, buttonID);
		}
	}

	/**
	 * Spawns the price effect at this customer's gauge.
	 */
	public void drawPrice(EffectManager fxman, int val, int x, int y) {
		Sprite s = AnimationLoader.getAnimation(524369);
		Bounds tickerBB = s.getFrameBounds(9 + seat);
		int tx = tickerBB.getX();
		int ty = tickerBB.getY();
		int cx = -x + background.getOffsetX();
		tx = Math.max(cx, tx);
		fxman.spawnAt(9, tx, ty, val);
	}

	/**
	 * Spawns a number of coin effects at this customer's gauge, staggered by 100 ms.
	 */
	public void drawCoins(EffectManager fxman, int count, int targetX, int targetY) {
		Sprite s = AnimationLoader.getAnimation(524369);
		Bounds tickerBB = s.getFrameBounds(9 + seat);
		int tx = tickerBB.getX();
		int ty = tickerBB.getY();
		for (int i = 0; i < count; i++)
			fxman.spawnFull(2, tx, ty, targetX + targetY * GameCanvas.getScreenWidth(), EffectManager.defaultLife + i * 100);
	}

	public void setHidden(boolean hidden) {
	}

	public void setWarning(boolean danger) {
		alert = danger;
		head.activate(danger, 1);
		bodies[getLevelIndex()].activate(danger, 1);
	}

	public boolean isLeaving() {
		return leaving;
	}

	public void finish() {
		leftHappy = true;
		setState(7);
	}

	/**
	 * Ends a running walkout at once.
	 */
	public void finishEarly() {
		if (leaving && !leftEarly) {
			leftEarly = true;
			finish();
		}
	}

	private void maybeReport(EffectManager fxman) {
		if (reportState == -1) {
			int low = getMaxPatience() * 60 / 100;
			if (patience <= 0 || patience >= low) {
				if (getKind() != 8
						&& getKind() != 6) {
					if (patience <= 0) {
						reportState = 1;
					} else if (patience > low) {
						reportState = 1;
					} else {
						reportState = 0;
					}
					reportTimer = 0;
					drawReport(fxman);
				} else {
					reportState = 0;
				}
			}
		}
	}

	private void updateReport(EffectManager fxman, int ms) {
		maybeReport(fxman);
		if (reportState > 0) {
			reportTimer += ms;
			if (reportTimer >= 500) {
				reportState--;
				drawReport(fxman);
			}
		}
	}

	private void drawReport(EffectManager fxman) {
		reportTimer = 0;

		int effectType = 10;
		if (patience <= 0)
			effectType += 1 + MathUtil.nextRandom() % 3;

		Sprite s = AnimationLoader.getAnimation(524369);
		Bounds rbb = s.getFrameBounds(0 + seat);
		int rx = rbb.getX() + (mainSprite.getWidth() >> 1) * (bubbleTimer - 500) / 500;
		int ry = rbb.getY();
		ry -= mainSprite.getHeight();
		fxman.spawnAt(effectType, rx, ry, MathUtil.nextRandom() % 96);
	}

	public void setDoubled(boolean doubleUp) {
		this.doubled = doubleUp;
	}

	public boolean isDoubled() {
		return doubled;
	}

	public void triggerRush() {
		smokeTimer = 1;
	}

}
