/*
 * Shows a set of link pages the player can step through and asks the platform to open the chosen
 * URL. start reads a per-entry table of text and image ids and builds the URL list from delimited
 * text, appending query parameters. buildMenus then makes one form per non-null URL, plus shared
 * error and no-link forms. update is polled each frame and returns 0 to stay open, 1 after a link
 * opened and 2 to leave. handleKey pages between forms with wraparound, paint draws the current
 * form with moving side arrows, and all state is static.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LinkMenu implements Runnable
{
	private static MenuOption currentMenu;
	private static MenuOption[] menus;
	private static String currentLink;
	/**
	 * Index of the form now shown; it copies menuIndex when update switches forms, so -1 marks the
	 * error screen and -2 the no-link screen.
	 */
	private static int linkIndex;
	public static int tick;
	private static String[] links;
	private static MenuOption errorScreen;
	private static MenuOption noLinkScreen;
	private static Image leftArrow;
	private static Image rightArrow;
	private static int pageId;
	private static int[][] settings;
	private static int linkCount;
	private static boolean loading;
	/**
	 * Requested form: 0 and up index menus, -1 asks for the error screen and -2 for the no-link
	 * screen; lastMenuIndex remembers the page to return to from the latter.
	 */
	private static int menuIndex = 0;
	private static int lastMenuIndex = 0;
	
	public static int update(int dt) {
		GameBase.requestSkipTiming();
		int result = 0;
		tick += dt;
		// With no links there is nothing to show, so exit is reported at once.
		if (links.length == 0)
			return 2;
		if (menus == null)
		{
		}
		MenuOption menu = null;
		if (menuIndex >= 0) {
			menu = menus[menuIndex];
		} else {
			if (menuIndex == -1)
				menu = errorScreen;
			else if (menuIndex == -2)
				menu = noLinkScreen;
		}
		// A changed menuIndex takes effect only here: the first frame after a change swaps in the
		// new form and clears its options, and its selection is read from the next frame on.
		if (currentMenu != null && currentMenu == menu) {
			int[] options = currentMenu.update(dt);
			if (options != null)
			{
				if (linkIndex < 0) {
					if (linkIndex == -2) {
						menuIndex = lastMenuIndex;
					} else
						result = 2;

				} else if (options[1] == pageId) {
					currentLink = links[linkIndex];
					// A nolink entry shows the no-link screen and records which page to return to.
					if (currentLink.equals("nolink")) {
						lastMenuIndex = linkIndex;
						menuIndex = -2;
					} else {
						if (!GameBase.openUrl(currentLink)) {
							menuIndex = -1;
						} else {
							result = 1;
						}
					}
				} else
					result = 2;
			}
		} else {
			linkIndex = menuIndex;
			currentMenu = menu;
			currentMenu.clearOptions();
		}
		// A nonzero result resets the indexes and drops the forms and arrow images, so start must
		// run again before the menu is used again.
		if (result != 0) {
			linkIndex = 0;
			menuIndex = 0;
			GameCanvas.clearSoftKeys();
			currentMenu = null;
			menus = null;
			errorScreen = null;
			noLinkScreen = null;
			leftArrow = null;
			rightArrow = null;
		}
		return result;
	}
	
	public static void paint(Graphics g)
	{
		if (linkIndex < 0) {
			if (linkIndex == -1) {
				errorScreen.drawOption(g, 0, 0);
			}

			if (linkIndex == -2) {
				noLinkScreen.drawOption(g, 0, 0);
			}

		} else if (currentMenu != null) {
			int x = 0;
			// With more than one link, the form shifts right to clear the left arrow.
			if (linkCount > 1)
				x = rightArrow.getWidth() + 5;
			currentMenu.drawOption(g, x, 0);
			if (linkIndex > -1 && linkCount > 1) {
				// The offset cycles 0 to 4, one step per 120 ms of tick, so both arrows drift
				// outward and snap back; anchors 6 and 10 pin the left and right edges, centred
				// vertically.
				int xOffset = tick / 120 % 5;
				g.drawImage(leftArrow, 5 - xOffset,
						GameCanvas.getScreenHeight() / 2, 6);
				g.drawImage(rightArrow, GameCanvas.getScreenWidth() - 5
						+ xOffset, GameCanvas.getScreenHeight() / 2, 10);
			}
		}
	}
	
	public static void handleKey(int keyCode, int action)
	{
		if (currentMenu != null) {
			if (menus != null) {
				int gameKey = 0;
				if (action == 0)
					gameKey = GameCanvas.mapKeyToGameKey(keyCode);
				// Paging works only on link pages; left from the first form wraps to the last, and
				// right from the last wraps to the first.
				if (linkIndex >= 0)
					if (gameKey == Canvas.KEY_NUM4) {
						menuIndex--;
						if (menuIndex < 0)
							menuIndex = menus.length - 1;
					} else if (gameKey == Canvas.KEY_NUM6) {
						menuIndex++;
						if (menuIndex > menus.length - 1)
							menuIndex = 0;
					}
			}
			// Keys still go to the form so it can report a selection to update.
			currentMenu.handleKey(keyCode, action);
		}
	}
	
	/**
	 * Opens currentLink on its own thread and requests the error screen if the platform refuses
	 * it.
	 */
	public void run() {
		loading = false;
		if (!GameBase.openUrl(currentLink))
			LinkMenu.menuIndex = -1;
		loading = true;
	}
	
	public static String[] buildLinks()
	{
		// Text 5 holds the links separated by !.!; each segment becomes one entry, so a!.!!.!b
		// gives three entries with an empty middle one.
		String linkText = GameCanvas.getText(5);
		if (linkText == null)
		{
			return new String[] { "none" };
		}
		String delimiter = "!.!";
		int linkCount = 0;
		int pos = 0;
		// Counts segments; a trailing delimiter adds none, so a!.! counts one.
		while (pos < linkText.length()) {
			linkCount++;
			pos = linkText.indexOf(delimiter, pos);
			if (pos == -1)break;
			pos += delimiter.length();
		}
		String[] result = new String[linkCount];
		String s = "";
		pos = 0;
		String lng = GameCanvas.getLocalizedText(310);
		for (int i = 0; i < linkCount; i++)
		{
			int next = linkText.indexOf(delimiter, pos);
			if (next == -1)
			{
				next = linkText.length();
			}
			// An empty segment becomes nolink, not a missing entry.
			if (pos < next)
			{
				s = linkText.substring(pos, next);
				if ("none".equals(s))
				{
					result[i] = null;
				}
				else
				{
					if ("nolink".equals(s))
					{
						result[i] = "nolink";
					}
					else
					{
						// Each query parameter is appended only when absent, so a link that
						// already carries one keeps its own value.
						if (s.indexOf("aid=") == -1)
						{
							s += "&aid=APP_ID";
						}
						if (s.indexOf("clk=") == -1)
						{
							s += "&clk=0";
						}
						if (s.indexOf("car=") == -1)
						{
							s += "&car=" + GameCanvas.getText(2);
						}
						if (s.indexOf("lng=") == -1)
						{
							s += "&lng=" + lng;
						}
						result[i] = s;
					}
				}
			}
			else
			{
				result[i] = "nolink";
			}
			// an application property may override the link
			String propName = "DCHOC-GMG-" + i;
			String override = GameCanvas.getAppProperty2(propName);
			if (override != null && !override.equals(""))
			{
				override = override.trim();
				if (override.equals("none") || override.equals(GameCanvas.getText(25)))
				{
					override = null;
				}
				result[i] = override;
			}
			pos = next + delimiter.length();
		}
		return result;
	}
	
	private static void loadSettings()
	{
		byte[] data = GameCanvas.getResourceBytes(327684);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(stream);
		try
		{
			// Layout: a count byte, then one row of four ints per entry, stored column by column
			// so each settings[j] is a per-entry array.
			int size = dis.readByte();
			settings = new int[4][size];
			for (int i = 0; i < size; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					settings[j][i] = dis.readInt();
				}
			}
			dis.close();
			stream.close();
		} catch (IOException e) {
		}
	}
	
	public static void start() {
		loadSettings();
		GameCanvas.putItem(34, 309, null, 0);
		String[] urls = buildLinks();
		// Columns 1 and 3 hold the title text and image ids; columns 0 and 2 hold the body text
		// and image ids.
		initMenus(settings[1], settings[3], settings[0], settings[2], urls,
				34, 5);
	}
	
	public static void initMenus(int[] titleTextIds, int[] titleImageIds, int[] bodyTextIds, int[] bodyImageIds,
			String[] urls, int pid, int lid)
	{
		int size = titleTextIds.length;
		String[] titles = new String[size];
		Image[] titleImages = new Image[size];
		String[] bodyTexts = new String[size];
		Image[] bodyImages = new Image[size];
		
		for (int i = 0; i < size; i++)
		{
			titles[i] = GameCanvas.getLocalizedText(titleTextIds[i]);
			titleImages[i] = GameCanvas.loadImage(titleImageIds[i]);
			bodyTexts[i] = GameCanvas.getLocalizedText(bodyTextIds[i]);
			bodyImages[i] = GameCanvas.loadImage(bodyImageIds[i]);
		}
		buildMenus(titles, titleImages, bodyTexts, bodyImages, urls, pid, lid);
	}
	
	public static void buildMenus(String[] titles, Image[] titleImages, String[] bodyTexts,
			Image[] bodyImages, String[] urls, int pid, int lid)
	{
		links = urls;
		linkCount = 0;
		for (int i = 0; i < urls.length; i++)
		{
			if (urls[i] != null)
			{
				linkCount++;
			}
		}
		pageId = pid;
		int arrowSize = 0;
		if (linkCount > 1) {
			leftArrow = GameCanvas.loadImage(196609);

			rightArrow = GameCanvas.loadImage(196610);

			arrowSize = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}

		// links is rebuilt without the null entries, so links[k] and menus[k] describe the same
		// page.
		links = new String[linkCount];
		menus = new MenuOption[linkCount];
		
		int index = 0;
		for (int i = 0; i < urls.length; i++) {
			if (urls[i] == null)
				continue;
			links[index] = urls[i];
			int groupNum = 0;
			Image titleImage = null;
			if (titleImages != null && titleImages[i] != null) {
				titleImage = titleImages[i];
			}
			String title = null;
			if (titles != null && titles[i] != null)
				title = titles[i];

			Image bodyImage = null;
			if (bodyImages != null && bodyImages[i] != null) {
				bodyImage = bodyImages[i];
				groupNum = 1;
			}
			String bodyText = null;
			if (bodyTexts != null && bodyTexts[i] != null) {
				bodyText = bodyTexts[i] + GameCanvas.getSoftKeyLabel(2);
			}
			MenuOption menu = GameBase.getInstance().createForm();
			menu.addOption(1, 2, groupNum);
			menu.setLabel(title, titleImage, 1);
			// With a body image, the form holds the image and the text as two choices; without
			// one, it holds only the text.
			if (bodyImage != null) {
				menu.addChoice(0, 1, null, new Image[] { bodyImage }, 0);
				menu.addChoice(1, 1, bodyText, null, 0);
			} else {
				menu.addChoice(0, 1, bodyText, null, 0);
			}
			menu.setFocus(pid, 0);
			menu.setFocus(lid, 1);
			// When paging is possible, the width leaves room for both arrows plus 10 pixels of
			// margin.
			menu.setSize(GameCanvas.getScreenWidth() - arrowSize,
					GameCanvas.getScreenHeight());
			menus[index] = menu;
			index++;
		}
		
		String screenTitle = GameCanvas.getLocalizedText(43);
		// The no-link and error forms share a title and differ only in their message text.
		noLinkScreen = GameBase.getInstance().createForm();
		noLinkScreen.addOption(1, 1, 0);
		noLinkScreen.setLabel(screenTitle, null, 1);
		noLinkScreen.addChoice(0, 1, GameCanvas.getLocalizedText(311), null, 0);
		noLinkScreen.setFocus(1, 0);
		noLinkScreen.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		errorScreen = GameBase.getInstance().createForm();
		errorScreen.addOption(1, 1, 0);
		errorScreen.setLabel(screenTitle, null, 1);
		errorScreen.addChoice(0, 1, GameCanvas.getLocalizedText(312), null, 0);
		errorScreen.setFocus(1, 0);
		errorScreen.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}
}
