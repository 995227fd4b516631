import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Board {

    int getTileType(int col, int row);

    void attachPanel(int row_unused, int col_unused, DefaultMenuForm panel);

    boolean isLocked(int index);

    void setTileState(int val_unused, int flag_unused);

    void paintCell(int i, Graphics graphics);

    void paintCellWith(int itemIndex, Graphics graphics, DefaultMenuForm panel);

    void fillRange(int start_unused, int count_unused, int value_unused);

    String getLabel(int idx_unused, int len_unused, int state_unused);

    boolean isInside(int x_unused, int y_unused);

    int getCost(int mask_unused);

    int getMaxIndex(int count_unused);

    int getCount(int count_unused);

    void setFlag(int page_unused, boolean visible_unused);

    void setValue(int count_unused, int width_unused);

    void addValue(int dummy_unused, int int_1_unused);

    void removeValue(int delta_unused, int int_2_unused);

    void clearValue(int dummy2_unused, int int_3_unused);

    boolean isMenuEnabled(int kind);

    void reset();

    void finish();

    void attachTo(int menuId_unused, DefaultMenuForm panel, int flags_unused);

    boolean isUnlocked(int n_unused);

    void showStage(int index_unused, DefaultMenuForm form_unused, int arg1_unused, int arg2_unused, int arg3_unused);

    void showText(int id_unused, DefaultMenuForm form_unused, String label_unused, Sprite sprite_unused, int type_unused);

    void showImage(int label_unused, DefaultMenuForm form_unused, String label_unused2, Image img_unused, int type_unused);

    void showValue(int intVal1_unused, DefaultMenuForm form_unused, int intVal2_unused, int intVal3_unused);

    void showFull(int index_unused, DefaultMenuForm panel_unused, int x_unused, int y_unused, String text_unused, Sprite img_unused, Image[] imgs_unused, int styleFlags);

    void showDetailed(int a1_unused, DefaultMenuForm a2_unused, int a3_unused, String s1_unused, Sprite spr1_unused, Image[] imgs1_unused, String[] s2_unused, Sprite spr2_unused, Image[] imgs2_unused, int flags_unused);

    void showList(int id_unused, DefaultMenuForm panel_unused, int arg2_unused, String title_unused, Sprite icon_unused, Image[] fonts_unused, int arg6_unused, int arg7_unused, int flag2_unused);

    void showDialog(int type_unused, DefaultMenuForm panel_unused, int flags_unused, int len_unused, String msg_unused, String desc_unused, Sprite icon_unused, Image[] imgs_unused, int count_unused, int margin_unused);

    void bindTo(int idx_unused, DefaultMenuForm panel_unused, int mask_unused);

    void bind(int idx_unused, DefaultMenuForm panel_unused);

    void paintAt(Graphics graphics, int startX, int startY);

    void setActive(boolean active);
}
