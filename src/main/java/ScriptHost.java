/*
 * Declares the callbacks that a script-driven menu screen calls on its host; the interface holds
 * no state and fixes only the signatures. Most methods take a scene index first, and the show and
 * bind methods also receive the DefaultMenuForm they act on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ScriptHost {

    int update(int state, int delta);

    void onEnter(int from, int scene, DefaultMenuForm panel);

    boolean isLocked(int index);

    void onOp(int scene, int code);

    void paintScene(int i, Graphics graphics);

    void paintMenu(int itemIndex, Graphics graphics, DefaultMenuForm panel);

    void onKey(int scene, int key, int phase);

    String getLabel(int scene, int textId, int item);

    boolean isInside(int kind, int otherKind);

    int loadStepCount(int kind);

    int initStepCount(int scene);

    int getCount(int scene);

    void setLoading(int scene, boolean enabled);

    void loadStep(int kind, int value);

    void initStep(int scene, int step);

    void unloadKind(int kind, int nextKind);

    void onLeave(int scene, int nextScene);

    boolean isMenuEnabled(int kind);

    void reset();

    void finish();

    void setupMenu(int scene, DefaultMenuForm panel, int state);

    boolean hasScriptMenu(int scene);

    /**
     * The show methods share a leading scene and menu and differ in the content they pass. That
     * can be a sprite, an image, image arrays, sub-texts with their own sprite and images, or a
     * value with a maximum and a soft key.
     */
    void showStage(int scene, DefaultMenuForm menu, int type, int count, int alignFlags);

    void showText(int scene, DefaultMenuForm menu, String s, Sprite sprite, int value);

    void showImage(int scene, DefaultMenuForm menu, String s, Image image, int value);

    void showValue(int scene, DefaultMenuForm menu, int softkey, int pos);

    void showFull(int scene, DefaultMenuForm menu, int id, int type, String s, Sprite sprite, Image[] images, int value);

    void showDetailed(int scene, DefaultMenuForm menu, int id, String s, Sprite sprite, Image[] images, String[] subTexts, Sprite subSprite, Image[] subImages, int value);

    void showList(int scene, DefaultMenuForm menu, int id, String s, Sprite sprite, Image[] images, int value, int maxValue, int softkey);

    void showDialog(int scene, DefaultMenuForm menu, int id, int index, String title, String text, Sprite sprite, Image[] images, int size, int softkey);

    void bindTo(int scene, DefaultMenuForm menu, int style);

    void bind(int scene, DefaultMenuForm menu);

    void paintAt(Graphics graphics, int percent, int kind);

    void setActive(boolean active);
}
