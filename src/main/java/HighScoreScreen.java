/*
 * Keeps the top five scores per level in a static table, stores them in the record "hs" and shows
 * them through menu forms. The constructor sizes the table from the level names and loads saved
 * data. handleCommand inserts a score and returns its rank. isReady picks the first form, and
 * update switches forms and passes form results to processResult; an update result of 1 means the
 * screen is done. The static state array holds the level count, values per score, selected level,
 * current form index and last rank.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighScoreScreen implements Screen {
	private static String[][] levelNames;
	private static int[][][] scores;
	private MenuOption[] forms;
	private MenuOption currentForm;
	private int[] nextState;
	private static int[] state;
	private boolean standalone;

	public HighScoreScreen() {
		state = new int[5];
		String[][] names = GameBase.getInstance().getLevelNames();
		state[0] = names.length;
		state[1] = 1;
		// Each level has six rows: five ranked rows and a spare that takes the old fifth place
		// during insertion. Only the first five rows are saved.
		scores = new int[state[0]][6][state[1]];
		loadScores();
	}

	@Override
	public int handleCommand(int levelIndex, int[] score, String playerName) {
		state[2] = levelIndex;
		state[4] = insertScore(levelIndex, score, playerName);
		return state[4];
	}

	@Override
	public boolean isReady(int mode) {
		this.standalone = mode == 1;
		// With one level, or a standalone entry, the level picker is skipped and the score list
		// (form 1) is shown first.
		if (state[0] == 1 || this.standalone) {
			state[3] = 1;
		} else {
			state[3] = 0;
		}
		return (mode == 2 || mode == 1) ? false : true;
	}

	@Override
	public int update(int deltaTime) {
		// Requested on every frame, so the game loop skips its config store update while this
		// screen runs.
		GameBase.requestSkipTiming();
		int value = 0;
		if (forms == null) {
			buildForms();
		}
		// A form change takes effect in one frame, and its results are read from the next frame
		// on. Leaving the score list returns to the picker (0), unless there is no picker; then -7
		// ends the screen.
		if (currentForm != forms[state[3]]) {
			currentForm = forms[state[3]];
			if (state[3] == 1) {
				if (this.standalone || state[0] <= 1) {
					nextState[1] = -7;
				} else {
					nextState[1] = 0;
				}
				currentForm.setLabel(levelNames[state[2]][0], null, 1);
				String scoreLabels = "";
				for (int i = 1; i <= 5; i++) {
					scoreLabels = String.valueOf(scoreLabels) + this.formatEntry(state[2], i);
					if (i < 5) {
						// Lines are joined with the two characters backslash and n, not a newline.
						scoreLabels = String.valueOf(scoreLabels) + "\\n";
					}
				}
				currentForm.addChoice(0, 1, scoreLabels, null, -1);
				currentForm.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			}
			currentForm.clearOptions();
		} else {
			int[] result = currentForm.update(deltaTime);
			if (result != null) {
				value = this.processResult(result);
			}
		}
		return value;
	}

	@Override
	public void render(Graphics g) {
		if (currentForm != null) {
			currentForm.drawOption(g, 0, 0);
		}
	}

	@Override
	public void handleKey(int keyCode, int keyState) {
		if (currentForm != null) {
			currentForm.handleKey(keyCode, keyState);
		}
	}

	private int insertScore(int levelIndex, int[] newScore, String playerName) {
		int position = 6;
		// Holds one value, so newScore must have at most one element.
		int[] entry = new int[1];
		for (int i = 0; i < newScore.length; ++i) {
			entry[i] = newScore[i];
		}
		// A score equal to fifth place does not qualify.
		if (entry[0] <= scores[levelIndex][4][0]) {
			return -1;
		}
		// Walks up from fifth place, shifting each beaten row down and lowering position, then
		// stores the entry below the first row it does not beat. For example, beating only fifth
		// place moves row 4 to 5, leaves position 5 and stores the entry at index 4, so the result
		// is a one-based rank.
		for (int j = 4; j >= 0; --j) {
			if (entry[0] > scores[levelIndex][j][0]) {
				scores[levelIndex][j + 1] = scores[levelIndex][j];
				--position;
				if (j == 0) {
					scores[levelIndex][j] = entry;
					break;
				}
				continue;
			}
			if (entry[0] > scores[levelIndex][j][0]) {
				continue;
			}
			scores[levelIndex][j + 1] = entry;
			break;
		}
		this.saveScores();
		return position;
	}

	private String formatEntry(int levelIndex, int rank) {
		String entry = String.valueOf(rank) + ". ";
		for (int i = 0; i < 1; ++i) {
			entry = String.valueOf(entry) + GameBase.getInstance().getEntryText(levelIndex, i,
					scores[state[2]][rank - 1][i]);
			if (rank != 0) {
				entry = String.valueOf(entry) + " ";
			}
		}
		return entry;
	}

	private void saveScores() {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			// Written level by level, five rows each; loadScores reads in the same order, so the
			// saved layout depends on the level count.
			for (int i = 0; i < state[0]; ++i) {
				for (int j = 0; j < 5; ++j) {
					for (int k = 0; k < state[1]; ++k) {
						dataOut.writeInt(scores[i][j][k]);
					}
				}
			}
			GameCanvas.saveRecordNoReplace("hs", byteOut.toByteArray());
			dataOut.close();
			dataOut = null;
			byteOut.close();
			byteOut = null;
		} catch (Exception ex) {
		}
	}

	private void loadScores() {
		try {
			byte[] data = GameCanvas.readRecord("hs");
			// Without a saved record the table stays at zeros. A failing read is swallowed, and
			// rows not yet read keep their values.
			if (data == null) {
				return;
			}
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < state[0]; ++i) {
				for (int j = 0; j < 5; ++j) {
					for (int k = 0; k < state[1]; ++k) {
						scores[i][j][k] = dataIn.readInt();
					}
				}
			}
			dataIn.close();
			dataIn = null;
			byteIn.close();
			byteIn = null;
		} catch (Exception ex) {
		}
	}

	private int processResult(int[] result) {
		int code = 0;
		if (result[0] == 0) {
			if (result[1] == 5) {
				// Code 5 follows nextState; reaching -7 returns 1 and drops the forms so they are
				// rebuilt on the next visit.
				state[3] = nextState[state[3]];
				if (state[3] == -7) {
					code = 1;
					currentForm = null;
					forms = null;
				}
			}
		} else if (result[0] == 1 && state[3] == 0) {
			state[2] = result[1];
			state[3] = 1;
		}
		return code;
	}

	@Override
	public void resetScores() {
		for (int i = 0; i < state[0]; ++i) {
			for (int j = 0; j < 5; ++j) {
				for (int k = 0; k < state[1]; ++k) {
					scores[i][j][k] = 0;
				}
			}
		}
		this.saveScores();
	}

	@Override
	public void buildForms() {
		levelNames = GameBase.getInstance().getLevelNames();
		forms = new MenuOption[2];
		nextState = new int[2];
		// The picker exists only when there are several levels, and going back from it ends the
		// screen.
		if (state[0] != 1) {
			forms[0] = GameBase.getInstance().createForm();
			nextState[0] = -7;
			forms[0].addOption(0, state[0], 0);
			forms[0].setLabel(GameCanvas.getLocalizedText(33), null, 1);
			for (int i = 0; i < state[0]; ++i) {
				forms[0].addChoice(i, 0, levelNames[i][0], null, i);
			}
			forms[0].setFocus(0, 0);
			forms[0].setFocus(5, 1);
			forms[0].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		}
		forms[1] = GameBase.getInstance().createForm();
		forms[1].addOption(1, 1, 0);
		forms[1].setFocus(5, 1);
	}

	@Override
	public String getTitle() {
		return GameCanvas.getLocalizedText(33);
	}
}
