/*
 * Provides one full-screen canvas that sends key events to the game's midlet, draws soft-key
 * labels and several modal exit or promotion screens, and offers static services for packed
 * resources, localized text, sound playback and record storage. Held keys are queued in keyQueue
 * and forwarded to midlet.handleInput with a state code: 0 press, 1 release, 2 repeat, 3 soft-key
 * item. A resource id carries its pack in the top 16 bits and its entry in the low 16.
 * loadResource keeps one pack resident, readEntry slices it, and two caches memoize the results.
 * setMidlet must create the instance before initResources builds the caches and item table.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is its own PlayerListener, so every Player built in createPlayer is registered with
 * this instance.
 */
public final class GameCanvas
  extends FullCanvas
  implements PlayerListener
{
  /**
   * Receives all forwarded input and the render calls; set by setMidlet.
   */
  private static GameBase midlet;
  /**
   * Set by setForeground(false); while set, hideNotify does not call pauseApp.
   */
  private static boolean appHidden;
  /**
   * Set by setForeground(true) so that the next showNotify skips startApp once.
   */
  private static boolean resumeSkip;
  /**
   * Item id shown on the left soft key, or -1 when that side is empty; the next fields hold its
   * label, icon and placement priority.
   */
  private static int leftKeyCode;
  private static String leftLabel;
  private static Image leftIcon;
  private static int leftPriority;
  private static int rightKeyCode;
  private static String rightLabel;
  private static Image rightIcon;
  private static int rightPriority;
  /**
   * Holds four entries per item, distinguished by tag bits above the id; see putItem.
   */
  private static Hashtable itemTable;
  private static Font font;
  /**
   * True only while forceRepaint runs, so the game layer is drawn only by that synchronous
   * repaint.
   */
  private static boolean drawOverlay;
  public static GameCanvas instance;
  /**
   * Size of the area that drawLockedScreen fills and centres its message in.
   */
  private static int textWidth;
  private static int textHeight;
  /**
   * While set, the key handlers drop input and a forced paint shows the locked screen instead of
   * the game.
   */
  private static boolean inputLocked;
  /**
   * Wrapped message for the locked screen, built on first draw and then reused.
   */
  private static String[] wrappedLines;
  /**
   * Keys currently held, oldest first; keyQueueSize is the index of the last one, so -1 means
   * empty.
   */
  private static int[] keyQueue;
  private static int keyQueueSize;
  private static int[] keyRepeatCounts;
  private static int pendingKeyA;
  private static int[] keyPressTimes;
  private static int pendingKeyB;
  private static int[] keyFlags;
  private static int pendingKeyC;
  public static boolean musicDisabled = false;
  public static boolean soundMuted = false;
  public static boolean sfxDisabled = false;
  /**
   * Font height plus 6 pixels of padding, computed in initResources.
   */
  private static int lineHeight;
  /**
   * Parallel to fileExtensions; getMediaTypeIndex picks the MIME type used for decoding.
   */
  private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
  private static final String[] fileExtensions = { ".mid", ".wav", ".amr", ".mp3" };
  private static Player bgPlayer;
  private static int bgSoundId;
  public static Player currentPlayer;
  private static int currentPlayerId;
  /**
   * Levels are multiplied by 20 when applied, so level 5 gives VolumeControl level 100; 0 disables
   * that slot entirely.
   */
  private static int bgVolumeLevel;
  private static int volumeLevel;
  /**
   * Kept so restartMusic can rebuild the track with the same loop setting.
   */
  private static int loopCount;
  /**
   * Re-read from currentPlayer before each use by updateRateControl.
   */
  private static RateControl rateControl;
  private static MIDIControl midiControl;
  /**
   * Per-channel MIDI volumes, with -1 meaning not set; only allocated by resetPlaybackState.
   */
  private static int[] channelVolumes;
  /**
   * Rate setting re-applied by restorePlayback; reset to 10, the neutral step of setPlaybackRate.
   */
  private static int playbackRate;
  private static int volumePercent;
  /**
   * When set, playMusic resets the matching setting for each new track and then re-applies it.
   */
  private static boolean restoreRate = false;
  private static boolean restoreVolume = false;
  private static boolean restoreChannels = false;
  /**
   * Only mode 0, loading from the classpath, is handled by loadResource.
   */
  private static int storageMode;
  /**
   * Name of the pack now held in resourceData; only one pack is resident at a time.
   */
  private static String loadedResource;
  private static byte[] resourceData;
  /**
   * Holds raw byte arrays and decoded images under the same integer ids.
   */
  private static Hashtable resourceCache;
  private static Hashtable stringCache;
  /**
   * Selects the language pack files, named "l" + langId + "_" + pack.
   */
  private static int langId;
  private static String[] staticTexts;
  /**
   * 25 bundled strings, read by getText with a 1-based index.
   */
  private static String[] stringTable;
  private static final char[] signChars = { '#', '\u2212', '-' };
  /**
   * Prepended to every classpath resource name.
   */
  public static String resourcePrefix = "";
  private static boolean recordWriteLocked;
  private static Scene configStore;
  private static Widget dataSource;
  private static int delayMillis = 1000;
  /**
   * Encoded as pack << 16 | entry, so 262144 is pack 4, entry 0, and 327681 is pack 5, entry 1.
   */
  private static final int[] preloadIds = { 262144, 262145, 262146, 262147, 327680, 327681 };
  
  public GameCanvas()
  {
    // Key arrays start at length 5; keyPressed grows keyQueue by one slot whenever it fills.
    keyQueue = new int[5];
    keyRepeatCounts = new int[5];
    keyPressTimes = new int[5];
    keyFlags = new int[5];
    keyQueueSize = -1;
    pendingKeyA = -1;
    pendingKeyB = -1;
    pendingKeyC = -1;
  }
  
  public static int getScreenHeight()
  {
    return instance.getHeight();
  }
  
  /**
   * -1 stands for no resource and gives null; any other id goes through the byte cache.
   */
  public static DataInputStream openResourceStream(int id)
  {
    if (id != -1) {
      return new DataInputStream(new ByteArrayInputStream(getResourceBytes(id)));
    }
    return null;
  }
  
  /**
   * Digits, star and pound pass through unchanged. Other codes are mapped through getGameAction to
   * the number pad: FIRE becomes KEY_NUM5 and UP, DOWN, LEFT and RIGHT become 2, 8, 4 and 6. Code
   * -11111 skips the lookup. Any failure or unmapped action returns 0.
   */
  public static int mapKeyToGameKey(int keyCode)
  {
    if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND)) {
      return keyCode;
    }
    int gameAction = 0;
    try
    {
      if (keyCode != -11111) {
        gameAction = instance.getGameAction(keyCode);
      }
    }
    catch (Exception e) {}
    if (gameAction != 0)
    {
      int key = 0;
      if (gameAction == FIRE) {
        key = KEY_NUM5;
      } else if (gameAction == UP) {
        key = KEY_NUM2;
      } else if (gameAction == DOWN) {
        key = KEY_NUM8;
      } else if (gameAction == LEFT) {
        key = KEY_NUM4;
      } else if (gameAction == RIGHT) {
        key = KEY_NUM6;
      }
      return key;
    }
    return 0;
  }
  
  /**
   * If createPlayer returns null, the getState call throws and is swallowed, so the result is
   * null; callers must allow for that.
   */
  private static Player startPlayer(int soundId, int loops, int volume)
  {
    Player player = null;
    try
    {
      player = createPlayer(soundId);
      // 300 is Player.PREFETCHED, so prefetch runs only when the player has not yet reached that
      // state.
      if (player.getState() != 300) {
        player.prefetch();
      }
      player.setLoopCount(loops);
      VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setLevel(volume * 20);
      }
      player.start();
    }
    catch (Exception e) {}
    return player;
  }
  
  /**
   * Icons are drawn with TOP|LEFT anchoring, 2 pixels in from the bottom corners. Text labels are
   * drawn four times in black, offset by one pixel in each direction, then once in white on top,
   * which gives them an outline. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
   */
  private void drawSoftKeys(Graphics graphics)
  {
    int width = getScreenWidth();
    int height = getScreenHeight();
    
    graphics.setClip(0, 0, width, height);
    
    int baseY = height - 2;
    graphics.setFont(font);
    if (leftKeyCode != -1) {
      if (leftIcon != null)
      {
        graphics.drawImage(leftIcon, 2, baseY - leftIcon.getHeight(), 20);
      }
      else
      {
        int x = 3;
        int y = baseY - 1;
        graphics.setColor(0);
        graphics.drawString(leftLabel, x - 1, y, 36);
        graphics.drawString(leftLabel, x, y - 1, 36);
        graphics.drawString(leftLabel, x + 1, y, 36);
        graphics.drawString(leftLabel, x, y + 1, 36);
        graphics.setColor(16777215);
        graphics.drawString(leftLabel, x, y, 36);
      }
    }
    if (rightKeyCode != -1) {
      if (rightIcon != null)
      {
        graphics.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), baseY - rightIcon.getHeight(), 20);
      }
      else
      {
        int x = width - 2;
        int y = baseY - 1;
        graphics.setColor(0);
        graphics.drawString(rightLabel, x - 1, y, 40);
        graphics.drawString(rightLabel, x, y - 1, 40);
        graphics.drawString(rightLabel, x + 1, y, 40);
        graphics.drawString(rightLabel, x, y + 1, 40);
        graphics.setColor(16777215);
        graphics.drawString(rightLabel, x, y, 40);
      }
    }
  }
  
  /**
   * Removes every copy of keyCode in a single compacting pass. For example, queue [5,8,5] with
   * size index 2 and a release of 5 ends as [8] with size index 0.
   */
  protected void keyReleased(int keyCode)
  {
    if (inputLocked) {
      return;
    }
    int removed = 0;
    for (int i = 0; i <= keyQueueSize; i++)
    {
      if (keyQueue[i] == keyCode) {
        removed++;
      }
      if (i + removed <= keyQueueSize) {
        keyQueue[i] = keyQueue[(i + removed)];
      }
    }
    keyQueueSize -= removed;
    // -6 and -7, which keyPressed routes to the soft keys, send no release event.
    if ((keyCode != -6) && (keyCode != -7)) {
      midlet.handleInput(keyCode, 1);
    }
  }
  
  /**
   * The id must have been registered with putItem; otherwise the lookup yields null and unboxing
   * it fails.
   */
  public static int getPriority(int id)
  {
    return ((Integer)itemTable.get(new Integer(0x3000000 | id))).intValue();
  }
  
  /**
   * Decodes the bytes once and caches the Image under the same id; -1 gives null.
   */
  public static Image loadImage(int id)
  {
    Image image = null;
    if (id != -1)
    {
      image = (Image)resourceCache.get(new Integer(id));
      if (image == null)
      {
        byte[] data = getResourceBytes(id);
        image = Image.createImage(data, 0, data.length);
        resourceCache.put(new Integer(id), image);
      }
    }
    return image;
  }
  
  /**
   * -1 marks both sides empty, so drawSoftKeys and keyPressed skip them; the stored priorities are
   * left as they were.
   */
  public static void clearSoftKeys()
  {
    leftKeyCode = -1;
    leftIcon = null;
    leftLabel = null;
    rightKeyCode = -1;
    rightIcon = null;
    rightLabel = null;
  }
  
  public static int getLineHeight()
  {
    return lineHeight;
  }
  
  public static int getVolume()
  {
    return volumeLevel;
  }
  
  protected void keyRepeated(int keyCode)
  {
    if (inputLocked) {
      return;
    }
    if ((keyCode != -6) && (keyCode != -7)) {
      midlet.handleInput(keyCode, 2);
    }
  }
  
  /**
   * Only state 0 acts: it sends a release (state 1) for each held key, oldest first, then empties
   * the queue.
   */
  public static void flushKeyQueue(int state)
  {
    if (state == 0)
    {
      for (int i = 0; i <= keyQueueSize; i++) {
        midlet.handleInput(keyQueue[i], 1);
      }
      keyQueueSize = -1;
    }
  }
  
  /**
   * The order matters. Settings are reset first, both slots are closed because music and
   * background are exclusive, and the new player is started. Saved settings are re-applied only
   * after that, because restorePlayback acts on currentPlayer. The id is kept for restartMusic.
   */
  public static void playMusic(int soundId, int loops)
  {
    if ((volumeLevel == 0) || (soundId == -1)) {
      return;
    }
    resetPlaybackState();
    stopBackground();
    stopMusic();
    loopCount = loops;
    currentPlayer = startPlayer(soundId, loops, volumeLevel);
    restorePlayback();
    currentPlayerId = soundId;
  }
  
  private static void updateRateControl()
  {
    if (currentPlayer != null) {
      rateControl = ((RateControl)currentPlayer.getControl("RateControl"));
    } else {
      rateControl = null;
    }
  }
  
  /**
   * The MIME type comes from getMediaTypeIndex, and the listener is attached before returning; any
   * failure gives null.
   */
  private static Player createPlayer(int soundId)
  {
    try
    {
      Player player = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(soundId)), mimeTypes[getMediaTypeIndex(soundId)]);
      player.addPlayerListener(instance);
      return player;
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Each step runs in order, and an exception in any of them silently skips the steps after it.
   */
  public static void closePlayer(Player player)
  {
    if (player != null) {
      try
      {
        player.stop();
        player.deallocate();
        player.close();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Reads record 1 only, which is the single record that saveRecord writes after recreating the
   * store; a missing store gives null.
   */
  public static byte[] readRecord(String name)
  {
    GameBase.requestSkipTiming();
    
    byte[] data = null;
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      data = store.getRecord(1);
      store.closeRecordStore();
    }
    catch (Exception e) {}
    return data;
  }
  
  /**
   * Closes the player but keeps the reference and id, unlike stopMusic, so restartMusic can still
   * rebuild the track.
   */
  public static void stopCurrentPlayer()
  {
    if (currentPlayer != null) {
      closePlayer(currentPlayer);
    }
  }
  
  /**
   * Clearing the reference stops restartMusic from reviving this track later.
   */
  public static void stopMusic()
  {
    closePlayer(currentPlayer);
    currentPlayerId = -1;
    currentPlayer = null;
    playbackRate = 10;
  }
  
  /**
   * Index is 1-based. String 5 is also passed through applyPropertyOverrides, which can turn it
   * into null.
   */
  public static String getText(int index)
  {
    String str = stringTable[(index - 1)];
    if (index == 5) {
      str = applyPropertyOverrides(str);
    }
    return str;
  }
  
  /**
   * Falls back to 100000, normal speed in RateControl's milli-percent units, when there is no
   * player or no rate control.
   */
  public static int getMaxRate()
  {
    if (currentPlayer != null)
    {
      updateRateControl();
      if (rateControl != null) {
        return rateControl.getMaxRate();
      }
    }
    return 100000;
  }
  
  public static void initResources()
  {
    GameBase.requestSkipTiming();
    
    stringTable = new String[25];
    String str = "null";
    if (!str.equals("null")) {
      resourcePrefix = "null";
    }
    try
    {
      // The file "p" is a run of pairs: a 1-based byte index, then a UTF string. Reading stops at
      // EOF.
      InputStream in = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append("p").toString());
      if (in != null)
      {
        DataInputStream stream = new DataInputStream(in);
        try
        {
          for (;;)
          {
            byte index = stream.readByte();
            stringTable[(index - 1)] = stream.readUTF();
          }
        }
        catch (EOFException e)
        {
          stream.close();
        }
      }
    }
    catch (Exception e) {}
    // Application properties override the bundled string table
    for (int i = 1; i <= 25; i++)
    {
      String value = GameBase.getInstance().getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString());
      if (value != null) {
        stringTable[(i - 1)] = value;
      }
    }
    resourceCache = new Hashtable();
    stringCache = new Hashtable();
    int j = 0;
    staticTexts = new String[1];
    staticTexts[0] = getLocalizedText(1);
    itemTable = new Hashtable();
    leftKeyCode = -1;
    rightKeyCode = -1;
    // Proportional face (32), bold style (1), small size (8).
    font = Font.getFont(32, 1, 8);
    lineHeight = font.getHeight() + 2 + 2 + 2;
  }
  
  /**
   * Returns true at once when the named pack is already resident. Otherwise the old pack is
   * dropped first, so a failed load leaves resourceData null rather than stale.
   */
  public static boolean loadResource(String name)
  {
    boolean loaded = false;
    if (name.equals(loadedResource))
    {
      loaded = true;
    }
    else
    {
      GameBase.requestSkipTiming();
      
      loadedResource = null;
      resourceData = null;
      try
      {
        switch (storageMode)
        {
        case 0: 
          resourceData = new byte[4];
          InputStream in = instance.getClass().getResourceAsStream(new StringBuffer().append(resourcePrefix).append(name).toString());
          if (in != null)
          {
            // The first 4 bytes give the whole file size, header included. The loop fills bytes
            // from offset 4 onward, so entry offsets stored in the pack count from the start of
            // the file.
            in.read(resourceData, 0, 4);
            int size = readInt(0);
            int read = 4;
            resourceData = new byte[size];
            while (read < size) {
              read += in.read(resourceData, read, size - read);
            }
            in.close();
            loadedResource = name;
            loaded = true;
          }
          break;
        }
      }
      catch (Exception e) {}
    }
    return loaded;
  }
  
  /**
   * Creates the canvas only once; later calls just replace the midlet.
   */
  public static void setMidlet(GameBase base)
  {
    if (instance == null) {
      instance = new GameCanvas();
    }
    midlet = base;
  }
  
  /**
   * With one argument, the first "%U" is replaced. With several, the first "%0U", "%1U" and so on
   * are replaced in turn, so "%0U of %1U" with {"3","5"} becomes "3 of 5". A null array is caught
   * and the text is returned unchanged.
   */
  public static String formatString(String text, String[] args)
  {
    try
    {
      if (args.length == 1)
      {
        text = replaceToken(text, "%U", args[0]);
      }
      else
      {
        for (int i = 0; i < args.length; i++) {
          text = replaceToken(text, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
        }
      }
    }
    catch (Exception e) {}
    return text;
  }
  
  protected void keyPressed(int keyCode)
  {
    // While the last screen is showing, only the soft keys get through, and any of them also
    // clears it.
    if ((DCPizza.showLast) && 
      (keyCode != -6) && (keyCode != -7)) {
      return;
    }
    DCPizza.showLast = false;
    // On the promotion screen, the left soft key opens a platform request and marks the midlet
    // destroyed; the right soft key just marks it destroyed.
    if (DCPizza.showMoreGames)
    {
      if (keyCode == -6)
      {
        System.out.println("left");
        try
        {
          GameBase.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        GameBase.getInstance().destroyed = true;
      }
      if (keyCode == -7)
      {
        System.out.println("right");
        GameBase.getInstance().destroyed = true;
      }
      return;
    }
    // On the confirmation screen, the left soft key does the same request and exit, while the
    // right soft key resets ScriptRunner.targetIndex and drops the cached image. Either key closes
    // the screen.
    if (DCPizza.showedLastScreen)
    {
      if (keyCode == -6)
      {
        try
        {
          GameBase.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        GameBase.getInstance().destroyed = true;
      }
      if (keyCode == -7)
      {
        ScriptRunner.targetIndex = 0;
        DCPizza.lastImage = null;
      }
      DCPizza.showedLastScreen = false;
      return;
    }
    flushKeyQueue(3);
    if (inputLocked) {
      return;
    }
    // The queue grows by one slot when full, so any number of held keys can be tracked.
    keyQueueSize += 1;
    if (keyQueueSize >= keyQueue.length)
    {
      int[] oldQueue = keyQueue;
      keyQueue = new int[oldQueue.length + 1];
      System.arraycopy(oldQueue, 0, keyQueue, 0, oldQueue.length);
    }
    keyQueue[keyQueueSize] = keyCode;
    // Soft keys forward the item id assigned to that side with state 3, not the raw key code, and
    // only when that side holds an item.
    if (keyCode == -6)
    {
      if (leftKeyCode != -1) {
        midlet.handleInput(leftKeyCode, 3);
      }
    }
    else if (keyCode == -7)
    {
      if (rightKeyCode != -1) {
        midlet.handleInput(rightKeyCode, 3);
      }
    }
    else {
      midlet.handleInput(keyCode, 0);
    }
  }
  
  /**
   * Like playMusic, it closes both slots first, so only one player runs at a time.
   */
  public static void playBackground(int soundId, int loops)
  {
    if ((bgVolumeLevel == 0) || (soundId == -1)) {
      return;
    }
    stopMusic();
    stopBackground();
    bgPlayer = startPlayer(soundId, loops, bgVolumeLevel);
    bgSoundId = soundId;
  }
  
  /**
   * Modal screens take precedence and return early. The game layer is drawn only when drawOverlay
   * is set, that is, inside forceRepaint. Anchors: 17 is TOP|HCENTER, 3 is HCENTER|VCENTER, 4|0x20
   * is BOTTOM|LEFT and 8|0x20 is BOTTOM|RIGHT.
   */
  public void paint(Graphics graphics)
  {
    if (DCPizza.showMoreGames)
    {
      int i = getScreenHeight() / 2 - 20;
      int j = getScreenWidth() / 2;
      int k = 20;
      graphics.setColor(0);
      graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      graphics.setColor(16777215);
      if (DCPizza.lastImage == null)
      {
        try
        {
          DCPizza.lastImage = Image.createImage("/last.png");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (DCPizza.lastImage != null) {
        graphics.drawImage(DCPizza.lastImage, (GameCanvas.instance.getWidth() - DCPizza.lastImage.getWidth()) / 2, (GameCanvas.instance.getHeight() - DCPizza.lastImage.getHeight()) / 2, 0);
      }
      graphics.drawString("更多精彩游戏", j, i + 0, 17);
      graphics.drawString("尽在游戏频道", j, i + 20, 17);
      graphics.drawString("portal.example", j, i + 40, 17);
      graphics.drawString("确定", 0, getScreenHeight(), 4 | 0x20);
      graphics.drawString("退出", getScreenWidth(), getScreenHeight(), 8 | 0x20);
      return;
    }
    if (DCPizza.showedLastScreen)
    {
      int i = getScreenHeight() / 2 - 20;
      int j = getScreenWidth() / 2;
      int k = 20;
      graphics.setColor(0);
      graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
      if (DCPizza.lastImage == null)
      {
        try
        {
          DCPizza.lastImage = Image.createImage("/last.png");
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (DCPizza.lastImage != null) {
        graphics.drawImage(DCPizza.lastImage, getScreenWidth() / 2, getScreenHeight() / 2, 3);
      }
      graphics.setFont(Font.getFont(0, 0, 8));
      graphics.setColor(16777215);
      graphics.drawString("你确定访问游戏频道", j, i + 0, 17);
      graphics.drawString("并退出游戏吗？", j, i + 20, 17);
      graphics.drawString("确定", 0, getScreenHeight(), 4 | 0x20);
      graphics.drawString("返回", getScreenWidth(), getScreenHeight(), 8 | 0x20);
      return;
    }
    if (drawOverlay)
    {
      if (inputLocked)
      {
        drawLockedScreen(graphics);
        return;
      }
      midlet.render(graphics);
      drawSoftKeys(graphics);
      midlet.renderOverlay(graphics);
    }
    // The exit prompt is painted over whatever came before, and it clears itself once
    // ScriptRunner.targetIndex is 0.
    if (DCPizza.hasFinished)
    {
      graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
      graphics.setColor(0);
      graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight() + 10);
      graphics.setColor(255, 255, 255);
      graphics.drawString("确定退出", getScreenWidth() / 2, getScreenHeight() / 2, 17);
      graphics.drawString("是", 0, getScreenHeight() - 5 - 2, 4 | 0x20);
      graphics.drawString("否", getScreenWidth(), getScreenHeight() - 5 - 2, 8 | 0x20);
      if (ScriptRunner.targetIndex == 0) {
        DCPizza.hasFinished = false;
      }
    }
  }
  
  /**
   * Maps a step from 1 to 100 onto RateControl units, where 10 is normal speed (100000). Below 10
   * the rate rises linearly from max(minRate, 10000) at step 1; with minRate 50000, step 5 gives
   * 50000*4/9+50000 = 72222. Above 10 it rises to min(maxRate, 1000000) at step 100; with a max of
   * 200000, step 55 gives 150000.
   */
  public static void setPlaybackRate(int rate)
  {
    if (currentPlayer != null)
    {
      updateRateControl();
      if (rateControl != null)
      {
        if (rate < 10)
        {
          int minRate = Math.max(getMinRate(), 10000);
          playbackRate = (100000 - minRate) * (rate - 1) / 9 + minRate;
        }
        else if (rate > 10)
        {
          playbackRate = (Math.min(getMaxRate(), 1000000) - 100000) * (rate - 10) / 90 + 100000;
        }
        else
        {
          playbackRate = 100000;
        }
        rateControl.setRate(playbackRate);
      }
    }
  }
  
  public static int getMinRate()
  {
    if (currentPlayer != null)
    {
      updateRateControl();
      if (rateControl != null) {
        return rateControl.getMinRate();
      }
    }
    return 100000;
  }
  
  /**
   * The percentage scales the current level: level 3 at 50 percent gives 3*20*50/100 = 30. The
   * percentage is stored only when a VolumeControl exists.
   */
  public static void setVolume(int percent)
  {
    if (currentPlayer != null)
    {
      VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
      if (volumeControl != null)
      {
        volumeControl.setLevel(volumeLevel * 20 * percent / 100);
        volumePercent = percent;
      }
    }
  }
  
  /**
   * Reads a big-endian 4-byte integer from the resident pack; the increments change only the local
   * copy.
   */
  private static int readInt(int offset)
  {
    return (resourceData[(offset++)] & 0xFF) << 24 | (resourceData[(offset++)] & 0xFF) << 16 | (resourceData[(offset++)] & 0xFF) << 8 | resourceData[offset] & 0xFF;
  }
  
  // Item keys: id = string id, 0x1000000|id = label, 0x2000000|id = icon, 0x3000000|id = priority
  public static void putItem(int id, int strId, Image icon, int priority)
  {
    // The label is resolved now through getLocalizedText. The icon key is stored only when an icon
    // is given, so showSoftKey gets null and draws the label.
    itemTable.put(new Integer(0 | id), new Integer(strId));
    itemTable.put(new Integer(0x1000000 | id), getLocalizedText(strId));
    if (icon != null) {
      itemTable.put(new Integer(0x2000000 | id), icon);
    }
    itemTable.put(new Integer(0x3000000 | id), new Integer(priority));
  }
  
  /**
   * getText(22) must parse as a column from 0 to 4 into the row chosen by index; non-numeric text
   * throws. Ids -1 and -2 end up as an empty string, and so does a one-character label. For
   * example, index 2 with setting "1" looks up string 305.
   */
  public static String getSoftKeyLabel(int index)
  {
    String str = null;
    int[][] labelIds = { { -1, -2, -2, -2, -2 }, { -1, -2, -2, -2, -1 }, { -1, 305, -2, 306, 307 } };
    str = getText(22);
    if (str != null)
    {
      int i = Integer.parseInt(str);
      str = getLocalizedText(labelIds[index][i]);
      if ((str != null) && (str.length() == 1)) {
        str = null;
      }
    }
    return str != null ? str : "";
  }
  
  // Each "!.!"-separated entry may be replaced by a DCHOC-GMG-n property; null if all end up "none"
  private static String applyPropertyOverrides(String text)
  {
    String str = null;
    if (text != null)
    {
      // The 25th bundled string is the property value that is treated as "none".
      String noneValue = stringTable[24];
      boolean allNone = true;
      int count = 0;
      int end;
      // The first pass counts segments: "a!.!b" gives 2, and a trailing separator adds none.
      for (int start = 0; start < text.length(); start = end + "!.!".length())
      {
        count++;
        end = text.indexOf("!.!", start);
        if (end == -1) {
          end = text.length();
        }
      }
      String[] parts = new String[count];
      int start = 0;
      for (int i = 0; i < parts.length; i++)
      {
        int partEnd = text.indexOf("!.!", start);
        if (partEnd == -1) {
          partEnd = text.length();
        }
        String part = text.substring(start, partEnd);
        // Segment i may be replaced by property DCHOC-GMG-i. An empty or absent property keeps the
        // bundled segment. For example, "x!.!y" with GMG-0 set to the none value becomes
        // "none!.!y"; if both segments end as "none", the result is null.
        String override = getAppProperty2(new StringBuffer().append("DCHOC-GMG-").append(i).toString());
        if ((override != null) && (!override.equals("")))
        {
          if (override.equals(noneValue)) {
            override = "none";
          }
          part = override;
        }
        if ((!part.equals("none")) && (allNone)) {
          allNone = false;
        }
        parts[i] = part;
        start = partEnd + "!.!".length();
      }
      if (!allNone)
      {
        str = parts[0];
        for (int i = 1; i < parts.length; i++) {
          str = new StringBuffer().append(str).append("!.!").append(parts[i]).toString();
        }
      }
    }
    return str;
  }
  
  public static String getAppProperty2(String key)
  {
    return GameBase.getInstance().getAppProperty(key);
  }
  
  /**
   * Splits the id into pack and entry, so 0x50003 loads pack file "r5" and slices entry 3. The
   * bytes are cached, so a later hit does not swap the resident pack.
   */
  public static byte[] getResourceBytes(int id)
  {
    byte[] data = null;
    if (id != -1)
    {
      data = (byte[])resourceCache.get(new Integer(id));
      if (data == null)
      {
        int pack = id >>> 16;
        int entry = id & 0xFFFF;
        loadResource(new StringBuffer().append("r").append(pack).toString());
        data = readEntry(entry);
        
        resourceCache.put(new Integer(id), data);
      }
    }
    return data;
  }
  
  public static void setRecordWriteEnabled(boolean enabled)
  {
    recordWriteLocked = (!enabled);
  }
  
  /**
   * Player events are received here and ignored.
   */
  public void playerUpdate(Player player, String event, Object eventData) {}
  
  /**
   * Puts each setting that is flagged for restore back to its default before a new track: channel
   * volumes -1, volume 127, rate step 10.
   */
  private static void resetPlaybackState()
  {
    if (restoreChannels)
    {
      channelVolumes = new int[16];
      for (int i = 0; i < 16; i++) {
        channelVolumes[i] = -1;
      }
    }
    if (restoreVolume) {
      volumePercent = 127;
    }
    if (restoreRate) {
      playbackRate = 10;
    }
  }
  
  private static void restorePlayback()
  {
    int i;
    if ((restoreChannels) && (midiControl != null)) {
      for (i = 0; i < channelVolumes.length; i++) {
        if (channelVolumes[i] != -1) {
          setChannelVolume(i, channelVolumes[i]);
        }
      }
    }
    if ((restoreVolume) && (volumePercent != 100)) {
      setVolume(volumePercent);
    }
    if (restoreRate) {
      setPlaybackRate(playbackRate);
    }
  }
  
  /**
   * serviceRepaints blocks until paint has run, so drawOverlay is true for that one paint only;
   * paints the system triggers skip the game layer.
   */
  public static void forceRepaint()
  {
    drawOverlay = true;
    instance.repaint();
    instance.serviceRepaints();
    drawOverlay = false;
  }
  
  /**
   * After setForeground(true), this skips startApp once. Any Throwable from the midlet is
   * swallowed.
   */
  protected void showNotify()
  {
    try
    {
      if (resumeSkip) {
        resumeSkip = false;
      } else {
        midlet.startApp();
      }
    }
    catch (Throwable t) {}
  }
  
  /**
   * Replaces only the first occurrence of token.
   */
  private static String replaceToken(String text, String token, String value)
  {
    int i = text.indexOf(token);
    if (i >= 0)
    {
      int j = i + token.length();
      return new StringBuffer().append(text.substring(0, i)).append(value).append(text.substring(j)).toString();
    }
    return text;
  }
  
  /**
   * Zero stops the music and forgets the track. Any other level closes the current player and
   * rebuilds it at the new level. This works because the closed reference stays non-null for
   * restartMusic.
   */
  public static void setVolumeLevel(int level)
  {
    volumeLevel = level;
    if (volumeLevel == 0)
    {
      stopMusic();
    }
    else
    {
      closePlayer(currentPlayer);
      restartMusic();
    }
  }
  
  /**
   * Breaks on the literal two-character sequence backslash-n, not on newline characters. Each
   * segment is split greedily by summed character widths. Empty text gives a single empty line.
   */
  private static String[] wrapText(String text, int maxWidth, Font textFont)
  {
    String lineBreak = "\\n";
    int start = 0;
    int lineEnd = 0;
    int length = text.length();
    Vector lines = new Vector();
    if (text.length() == 0) {
      lines.addElement(text);
    }
    while (lineEnd < length)
    {
      lineEnd = text.indexOf(lineBreak, start);
      if (lineEnd == -1) {
        lineEnd = length;
      }
      int done = 0;
      while (done == 0)
      {
        int pos = start;
        int lineWidth = 0;
        int lastSpace = -1;
        int limit = maxWidth;
        while ((lineWidth < limit) && (pos < lineEnd))
        {
          char c = text.charAt(pos);
          lineWidth += textFont.charWidth(c);
          pos++;
          if (c == ' ') {
            lastSpace = pos;
          }
        }
        // The rest of the segment fits, so this is its last line.
        if ((pos == lineEnd) && (lineWidth <= limit)) {
          done = 1;
        } else if (lastSpace != -1) {
          // lastSpace points just past the space, so the line is cut before it; the pos++ below
          // then skips the space.
          pos = lastSpace - 1;
        } else {
          // There is no space to break at, so the character that overflowed moves to the next
          // line.
          pos--;
        }
        lines.addElement(text.substring(start, pos));
        if ((done != 0) && (pos < length)) {
          // Skips the two-character break marker so that the next segment starts after it.
          pos += 2;
        } else if (lastSpace != -1) {
          pos++;
        }
        start = pos;
      }
    }
    String[] result = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)lines.elementAt(i));
    }
    return result;
  }
  
  private void drawLockedScreen(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, textWidth, textHeight);
    graphics.setColor(0);
    graphics.setFont(font);
    if (wrappedLines == null) {
      // The message wraps to seven eighths of the area width, and is then centred line by line on
      // both axes.
      wrappedLines = wrapText(formatString(getLocalizedText(-2), new String[] { getLocalizedText(45) }), textWidth - textWidth / 8, font);
    }
    int y = textHeight / 2 - wrappedLines.length * font.getHeight() / 2;
    for (int i = 0; i < wrappedLines.length; i++)
    {
      int x = textWidth / 2 - font.stringWidth(wrappedLines[i]) / 2;
      graphics.drawString(wrappedLines[i], x, y, 20);
      y += font.getHeight();
    }
  }
  
  /**
   * Rebuilds the track from the saved id and loop count. It does nothing after stopMusic, because
   * that clears currentPlayer.
   */
  public static void restartMusic()
  {
    if ((volumeLevel != 0) && (currentPlayer != null)) {
      currentPlayer = startPlayer(currentPlayerId, loopCount, volumeLevel);
    }
  }
  
  public static int getScreenWidth()
  {
    return instance.getWidth();
  }
  
  /**
   * The id must already be in itemTable. Mode 1 forces the left side and modes other than 0 and 1
   * force the right. In mode 0, priorities 0 and 1 want the left: a lower priority than the
   * current left item takes that side, otherwise the item goes right. Higher priorities go right
   * when the right is empty or when they beat the current right item, otherwise they go left. A
   * displaced item is shown again on the opposite side after clearSoftKeys empties both.
   */
  public static void showSoftKey(int id, int mode)
  {
    String label = (String)itemTable.get(new Integer(0x1000000 | id));
    Image icon = (Image)itemTable.get(new Integer(0x2000000 | id));
    int priority = ((Integer)itemTable.get(new Integer(0x3000000 | id))).intValue();
    
    int onLeft = 1;
    int displacedId = -1;
    if (mode == 0)
    {
      if ((priority == 0) || (priority == 1))
      {
        if (leftKeyCode != -1)
        {
          if (priority < leftPriority) {
            displacedId = leftKeyCode;
          } else {
            onLeft = 0;
          }
        }
      }
      else if (rightKeyCode == -1)
      {
        onLeft = 0;
      }
      else
      {
        if (priority > rightPriority)
        {
          displacedId = rightKeyCode;
          onLeft = 0;
        }
      }
      if (displacedId != -1)
      {
        clearSoftKeys();
        if (onLeft != 0) {
          showSoftKey(displacedId, 3);
        } else {
          showSoftKey(displacedId, 1);
        }
      }
    }
    else if (mode != 1)
    {
      onLeft = 0;
    }
    if (onLeft != 0)
    {
      leftKeyCode = id;
      leftIcon = icon;
      leftLabel = label;
      leftPriority = priority;
    }
    else
    {
      rightKeyCode = id;
      rightIcon = icon;
      rightLabel = label;
      rightPriority = priority;
    }
  }
  
  public static String getLocalizedText(int id)
  {
    Object value = null;
    // A few ids return fixed literals before any cache or pack lookup; -1 gives null and -2 gives
    // an empty string.
    if (id == 287)
    {
      return "按导航键上方向键、导航键下方向键、导航键左方向键、导航键右方向键或数字键2、4、6、8来移动光标.按确认键或数字键5来选择和确认 .你可以按标明的软键来暂停游戏."; }
    if (id == 38) {
      return "开始"; }
    if (id == 36) {
      return "重试"; }
    if (id == 15)
    {
      return "\\n游戏名称：\\n疯狂披萨店\\n\\n发行商：\\n蓝天互动\\n\\n提供商：\\n晨星工作室\\n\\n客服电话：\\n000-00000000\\n\\n客服信箱：\\n help@support.example\\n\\n公司网站：\\n www.publisher.example";
    }
    if (id == -1) {
      return null;
    }
    if (id == -2) {
      return "";
    }
    String str = (String)stringCache.get(new Integer(id));
    if (str == null)
    {
      try
      {
        // Other ids read one UTF string from the language pack. A failure gives null and is not
        // cached, so the next call tries again.
        int pack = id >>> 16;
        int entry = id & 0xFFFF;
        loadResource(new StringBuffer().append("l").append(langId).append("_").append(pack).toString());
        byte[] data = readEntry(entry);
        
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        str = stream.readUTF();
        stream.close();
      }
      catch (Exception e) {}
      if (str != null) {
        stringCache.put(new Integer(id), str);
      }
    }
    return str;
  }
  
  public static void stopBackground()
  {
    closePlayer(bgPlayer);
    bgPlayer = null;
    bgSoundId = -1;
  }
  
  /**
   * force 1 overrides the write lock. The store is deleted and recreated so that the data is
   * always record 1, where readRecord looks. Null data only deletes the store.
   */
  public static void saveRecord(String name, byte[] data, int force)
  {
    GameBase.requestSkipTiming();
    if ((recordWriteLocked) && (force != 1)) {
      return;
    }
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {}
    if (data != null) {
      try
      {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * channel indexes the 16-slot array from resetPlaybackState, so it must be between 0 and 15.
   */
  public static void setChannelVolume(int channel, int volume)
  {
    if ((currentPlayer != null) && (midiControl != null))
    {
      midiControl.setChannelVolume(channel, volume);
      channelVolumes[channel] = volume;
    }
  }
  
  /**
   * Wraps cached bytes when present. Otherwise it slices the entry straight out of the resident
   * pack, as readEntry does, and caches a copy under the same id space as getResourceBytes.
   */
  public static ByteReader loadFrameSet(int id)
  {
    ByteReader frameSet = null;
    if (id != -1)
    {
      byte[] data = (byte[])resourceCache.get(new Integer(id));
      if (data != null) {
        frameSet = ByteReader.wrap(data, 0, data.length);
      }
      if (frameSet == null)
      {
        int pack = id >>> 16;
        int entry = id & 0xFFFF;
        loadResource(new StringBuffer().append("r").append(pack).toString());
        int total = resourceData.length;
        int count = readInt(4);
        int offset = readInt(8 + entry * 4);
        int size;
        if (entry == count - 1) {
          size = total - offset;
        } else {
          size = readInt(8 + entry * 4 + 4) - offset;
        }
        frameSet = ByteReader.wrap(resourceData, offset, size);
        resourceCache.put(new Integer(id), frameSet.toByteArray());
      }
    }
    return frameSet;
  }
  
  // Pack layout: total size, entry count, then one start offset per entry
  private static byte[] readEntry(int index)
  {
    // Offsets start at byte 8, one per entry. Each entry ends where the next begins, and the last
    // runs to the end of the pack. With 3 entries, entry 2 has size total minus its offset.
    int total = resourceData.length;
    int count = readInt(4);
    int offset = readInt(8 + index * 4);
    int size;
    if (index == count - 1) {
      size = total - offset;
    } else {
      size = readInt(8 + index * 4 + 4) - offset;
    }
    byte[] data = new byte[size];
    System.arraycopy(resourceData, offset, data, 0, size);
    return data;
  }
  
  /**
   * pauseApp is skipped while setForeground(false) is in effect; any Throwable is swallowed.
   */
  protected void hideNotify()
  {
    try
    {
      if (!appHidden) {
        midlet.pauseApp();
      }
    }
    catch (Throwable t) {}
  }
  
  /**
   * Same as saveRecord without a force override, so a locked write is always skipped.
   */
  public static void saveRecordNoReplace(String name, byte[] data)
  {
    GameBase.requestSkipTiming();
    
    if (recordWriteLocked) {
      return;
    }
    try
    {
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e) {}
    if (data != null) {
      try
      {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Showing marks the next showNotify to skip startApp and puts this canvas on the display.
   */
  public static void setForeground(boolean visible)
  {
    if (visible)
    {
      appHidden = false;
      resumeSkip = true;
      GameBase.setDisplay(instance);
    }
    else
    {
      appHidden = true;
    }
  }
  
  /**
   * Created once and shared; getDataSource follows the same pattern, while newHighScoreScreen
   * builds a new screen on every call.
   */
  public static Scene getConfigStore()
  {
    if (configStore == null) {
      configStore = new TrialMenu();
    }
    return configStore;
  }
  
  public static Screen newHighScoreScreen()
  {
    return new HighScoreScreen();
  }
  
  public static Widget getDataSource()
  {
    if (dataSource == null) {
      dataSource = new SpriteRenderer();
    }
    return dataSource;
  }
  
  /**
   * Always 0, so every sound is decoded as the first MIME type in mimeTypes.
   */
  private static int getMediaTypeIndex(int soundId)
  {
    return 0;
  }
}
