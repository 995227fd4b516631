import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet DCPizza in this JVM through MicroEmulator's headless launcher, from its
 * manifest, with the record stores in memory, so that the tests and the game share classes and
 * statics. Each test class runs in a JVM of its own (see pom.xml).
 */
public class MidletHarness {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;

    /** Starts the MIDlet that the manifest's MIDlet-1 names and waits for the start-up sound question. */
    public static SoundPlayer start() throws Exception {
        String midlet = null;
        java.util.Enumeration manifests = MidletHarness.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (midlet == null && manifests.hasMoreElements()) {
            java.io.InputStream in = ((java.net.URL) manifests.nextElement()).openStream();
            String entry = new java.util.jar.Manifest(in).getMainAttributes().getValue("MIDlet-1");
            in.close();
            midlet = entry == null ? null : entry.substring(entry.lastIndexOf(',') + 1).trim();
        }
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                if (text != null && text.indexOf("URL: ") >= 0) {
                    request = text.substring(text.indexOf("URL: ") + 5);
                }
            }
        });
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", midlet});
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                return current() instanceof SoundPlayer;
            }
        });
        return (SoundPlayer) current();
    }

    /** Starts the MIDlet, answers the sound question, passes the trial notice and waits for the main menu (scene 0). */
    public static void startToMainMenu() throws Exception {
        start().keyPressed(SOFT_RIGHT);
        pressToLeave(21, SOFT_LEFT);
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return ScriptRunner.targetIndex == -1 && scene() == 0;
            }
        });
    }

    public static void waitForScene(final int scene) throws Exception {
        waitFor("scene " + scene, new Condition() {
            public boolean holds() throws Exception {
                return ScriptRunner.targetIndex == -1 && scene() == scene;
            }
        });
    }

    /** Waits for the scene, then presses the key until it is left: a screen may take keys only a tick after it shows. */
    public static void pressToLeave(final int scene, final int keyCode) throws Exception {
        waitForScene(scene);
        waitFor("leaving scene " + scene, new Condition() {
            public boolean holds() throws Exception {
                if (ScriptRunner.targetIndex == -1 && scene() == scene) {
                    press(keyCode);
                }
                return ScriptRunner.targetIndex != -1 || scene() != scene;
            }
        });
    }

    public static Displayable current() {
        return GameBase.instance == null ? null : Display.getDisplay(GameBase.instance).getCurrent();
    }

    /** The scene the script runner shows now. */
    public static int scene() throws Exception {
        Object runner = field(GameBase.instance, DCPizza.class, "currentScene");
        return runner == null ? -1 : ((Integer) field(runner, ScriptRunner.class, "currentIndex")).intValue();
    }

    /** Reads a private field of the game's, for what the screen shows but no method returns. */
    public static Object field(Object owner, Class type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Presses and releases a key on the game screen, as the phone does. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(60);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Draws one frame of the game screen into an image the size of the screen. */
    public static Image frame() {
        Image image = Image.createImage(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        Graphics g = image.getGraphics();
        GameCanvas.instance.paint(g);
        return image;
    }

    /** The last link the game asked the phone to open: MicroEmulator reports a platformRequest as a message. */
    public static volatile String request;

    /** No scene change and no fade under way: the scene takes keys. */
    public static boolean ready() throws Exception {
        Object runner = field(GameBase.instance, DCPizza.class, "currentScene");
        return ScriptRunner.targetIndex == -1 && ((Integer) field(runner, ScriptRunner.class, "fadeTimer")).intValue() <= 0;
    }

    /** The command on the left or right soft key, -1 for none. */
    public static int softKey(boolean left) throws Exception {
        return ((Integer) field(null, GameCanvas.class, left ? "leftKeyCode" : "rightKeyCode")).intValue();
    }

    /** Waits for the soft key that shows the command, then presses it. */
    public static void pressSoft(final int command) throws Exception {
        waitFor("soft key " + command, new Condition() {
            public boolean holds() throws Exception {
                return ready() && (softKey(true) == command || softKey(false) == command);
            }
        });
        press(softKey(true) == command ? SOFT_LEFT : SOFT_RIGHT);
    }

    /** The highlighted item of the menu the script runner shows. */
    public static int highlight() throws Exception {
        Object menu = field(field(GameBase.instance, DCPizza.class, "currentScene"), ScriptRunner.class, "currentItem");
        return ((Integer) field(menu, DefaultMenuForm.class, "highlight")).intValue();
    }

    /** Moves the highlight down to the item and chooses it with the fire key. */
    public static void choose(int item) throws Exception {
        waitFor("a menu taking keys", new Condition() {
            public boolean holds() throws Exception {
                return ready();
            }
        });
        for (int i = 0; i < 20 && highlight() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The lines a menu form shows, title first, each followed by '|'. */
    public static String text(Object form) throws Exception {
        StringBuffer b = new StringBuffer("|");
        String[][] lines = (String[][]) field(form, DefaultMenuForm.class, "choiceLabel");
        String[] title = (String[]) field(form, DefaultMenuForm.class, "titleLine");
        for (int i = -1; i < lines.length; i++) {
            String[] item = i < 0 ? title : lines[i];
            for (int j = 0; item != null && j < item.length; j++) {
                b.append(item[j]).append('|');
            }
        }
        return b.toString();
    }

    /** Waits until the MIDlet has ended: it is destroyed and MicroEmulator has let it go, the JVM still running. */
    public static void waitForQuit() throws Exception {
        waitFor("the MIDlet to quit", new Condition() {
            public boolean holds() {
                return GameBase.instance.destroyed && org.microemu.MIDletBridge.getMIDletContext(GameBase.instance) == null;
            }
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
