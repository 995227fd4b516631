/*
 * Keeps static status-message state: room for five messages with a count, the last and pending
 * text, an enable flag, a timestamp with a 10000 ms interval, and a small plain monospace font.
 */
import javax.microedition.lcdui.Font;

public class StatusText {
	private static String[] messages = new String[5];
	private static int messageCount = 0;
	private static String lastMessage = "";
	private static String pendingText = "";
	private static boolean enabled = false;
	private static long lastTime = 0L;
	private static long intervalMs = 10000L;
	private static Font font = Font.getFont(32, 0, 8);
	private static int flags = 0;
	
	public static void log(String text) {
	}
	
	public static void logWhen(boolean condition, String text) {
	}
}
