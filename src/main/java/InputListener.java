/*
 * Marks the MIDlet that GameController is handed as its menu system.
 */
public interface InputListener {
}
