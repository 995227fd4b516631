/*
 * Shows a timed multiple-choice question for one level, then a verdict, driven by a ProgressBar
 * gauge through three states. In state 0 the gauge shows its opening text, and its completion
 * resizes the screen and enters state 1. In state 1 the question panel is drawn and keys 2 and 8
 * cycle the choice. Completion in state 1 builds a new gauge whose text depends on whether the
 * choice equals Config.questions[level][1], and enters state 2.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceScreen extends Panel {
	
	private DefaultMenuForm panel;
	private int selectedIndex;
	private int level;
	public int state;

	public ChoiceScreen(int level) {
		super(2,0);
		this.level = level;
		state = 0;
		initMenu(261);
		buildPanel();
	}

	public void buildPanel() {
		panel = new DefaultMenuForm();
		panel.addOption(1,1,2);
		panel.setStyle(2);
		panel.setItemFonts(GameEngine.menuHandler,GameEngine.scoreHandler,null);
		panel.addChoice(0,1,GameCanvas.getLocalizedText(Config.questions[level][0]),(Image[])null,-1);
		panel.setSize(GameCanvas.getScreenWidth() * 8 / 10,GameCanvas.getScreenHeight() * 8 / 10);
		panel.setMode(0);
	}
	
	public void paint(Graphics graphics) {
		super.paint(graphics);
		if (state != 1) return;
		if (gauge.getState() != 2) return;
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();
		panel.drawOption(graphics,offsetX,offsetY);
	}

	private void initMenu(int text) {
		int screenWidth = GameCanvas.getScreenWidth();
		int width = screenWidth * 7 / 10;
		int height = GameCanvas.getScreenHeight() >> 1;
		int lineHeight = GameCanvas.getScreenHeight() / 12;
		gauge = new ProgressBar(width, height, 0, lineHeight, text, 3);
		gauge.setMenuPosition(1,0);
	}
	
	// Each time the gauge reports 2, the screen moves on to the next state
	public int tickGauge(int offset) {
		int offScreen = super.tickGauge(offset);
		// Completion in states 0 and 1 is consumed here and reported as -1. In state 2 it is
		// passed on to the caller.
		if (offScreen == 2 && state != 2) {
			if (state == 0) {
				resizeTo(GameCanvas.getScreenWidth() * 8/10, GameCanvas.getScreenHeight() * 8/10 - GameCanvas.getLineHeight());
			} else {
				if (isCorrectAnswer())
					initMenu(136);
				else
					initMenu(137);
			}
			offScreen = -1;
			state++;
		}
		// Update the choice panel while it is shown
		if (state == 1) {
			panel.update(offset);
		}
		return offScreen;
	}
	
	private boolean isCorrectAnswer() {
		return selectedIndex == Config.questions[level][1];
	}
	
	public void onEvent(int key, int eventId) {
		super.onEvent(key,eventId);
		if (gauge.getState() != 2) return;
		gauge.handleKey(key,eventId);
		// Confirm is key 1 with event 3, or a press whose game key maps to KEY_NUM5. Before state
		// 2 it cancels the gauge.
		boolean confirmPressed = eventId == 0 && GameCanvas.mapKeyToGameKey(key) == Canvas.KEY_NUM5;
		if (key == 1 && eventId == 3 || confirmPressed) {
			if (state == 2) {
				timeout = 0;
				// In state 2, the result is 0 for a correct answer and 1 otherwise.
				selected = isCorrectAnswer() ? 0 : 1;
			} else {
				gauge.cancel();
			}
		}
		if (state == 1) {
			if (eventId == 0) {
				switch(GameCanvas.mapKeyToGameKey(key)) {
					case Canvas.KEY_NUM2 : {
						selectedIndex--;
						// The choice wraps among 0, 1 and 2: pressing 2 at 0 gives 2, and pressing
						// 8 at 2 gives 0.
						if (selectedIndex < 0) 
							selectedIndex = 2;
						panel.setMode(selectedIndex);
					}
					break;
					case Canvas.KEY_NUM8 : {
						selectedIndex++;
						if (selectedIndex == 3) 
							selectedIndex = 0;
						panel.setMode(selectedIndex);
					}
					break;
				}
			}
			panel.handleKey(key,eventId);
		}
	}
	
	public void playBeep() {
		GameCanvas.showSoftKey(1,0);
	}
	
}
