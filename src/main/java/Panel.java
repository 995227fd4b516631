import javax.microedition.lcdui.Graphics;

/**
 * Base class for popup panels centred on the screen.
 */
public abstract class Panel {

	protected int width, height, offsetX, offsetY;
	protected ProgressBar gauge;
	protected int selected, kind, variant;

	/**
	 * Time in ms until the gauge is reset; <code>-1</code> when not counting down.
	 */
	public int timeout;

	protected Panel(int listing, int msgID) {
		kind = listing;
		height = width = 0;
		selected = -1;
		variant = msgID;
		timeout = -1;
		initLayout();
	}

	/**
	 * Defines the width and height of this panel. Centres this panel.
	 * 
	 * @param aWidth
	 * @param aHeight
	 */
	protected void setSize(int aWidth, int aHeight) {
		width = aWidth;
		height = aHeight;
		offsetX = GameCanvas.getScreenWidth() - width >> 1;
		offsetY = GameCanvas.getScreenHeight() - height >> 1;
		gauge = new ProgressBar(width, height, 0, true);
	}

	/**
	 * Sets this panel to its default size.
	 */
	protected void initLayout() {
		setSize(GameCanvas.getScreenWidth() * 7 / 10, GameCanvas.getScreenHeight() * 7 / 10);
	}

	/**
	 * Sets this panel to a specific size.
	 * 
	 * @param aWidth
	 * @param aHeight
	 */
	protected void resizeTo(int aWidth, int aHeight) {
		setSize(aWidth, aHeight);
	}

	/**
	 * Renders the gauge.
	 * 
	 * @param g
	 *            The graphics context
	 */
	public void paint(Graphics g) {
		if (gauge != null)
			gauge.paint(g);
	}

	public void paintFade(Graphics g) {
		if (timeout >= 0) {
			g.setColor(0);
			GameCanvas.getScreenWidth();
			GameCanvas.getScreenHeight();
			if (selected != -1) {
			}
		}
	}

	/**
	 * Advances the gauge and the timeout.
	 * 
	 * @param delta
	 *            Time elapsed since previous update
	 * @return <code>-1</code> while the gauge is still running, otherwise the selected option, or <code>2</code> if none was selected.
	 */
	public int tickGauge(int delta) {
		gauge.advance(delta);
		if (timeout >= 0) {
			timeout = Math.max(timeout - delta, 0);
			if (timeout == 0) {
				timeout = -1;
				gauge.reset();
			}
		}
		if (gauge.getProgress() == 0) {
			return selected == -1 ? 2 : selected;
		}
		return -1;
	}

	/**
	 * Checks which option is currently selected.
	 * 
	 * @return One of the selection index constants for this panel
	 */
	public int getSelected() {
		return selected;
	}

	/**
	 * Selects the specified option and starts the timeout.
	 * 
	 * @param newOption
	 *            The selection that will be seen
	 */
	public void select(int newOption) {
		timeout = 0;
		selected = newOption;
	}

	/**
	 * Handles input to this window.
	 * 
	 * @param eventType
	 *            The event type
	 * @param keyCode
	 *            The code of the key that was used to generate this event, as defined in {@link GameCanvas}
	 */
	public void onEvent(int keyCode, int eventType) {
		// Key 5 with event 3 closes the panel with option 9999
		if (keyCode == 5 && eventType == 3) {
			timeout = 0;
			selected = 9999;
		}
	}

	/**
	 * Returns the kind of popup provided by this panel.
	 * 
	 * @return The popups kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * Gets the level of this panel's gauge.
	 */
	public int getGaugeLevel() {
		return gauge.getState();
	}

	public void playBeep() {
		GameCanvas.showSoftKey(5, 0);
	}

}
