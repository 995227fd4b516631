/**
 * Builds a grid of decorated copies of one or two Chocolates, with three copies carrying
 * decorations 0, 1 and 2 for each bare-filled input. When left and right match, only the left one
 * contributes. Two different bare-filled inputs give six items, and the cursor starts on item 1.
 */
public class PairGrid extends ItemGrid {
    public PairGrid(Chocolate left, Chocolate right) {
        super(1);
        StatusText.logWhen(left.isBareFilled() || right.isBareFilled(), "No order for wrapping");
        boolean sameOrder = left.sameAs(right);
        Chocolate[] items = new Chocolate[sameOrder ? 3 : (left.isBareFilled() ? 3 : 0) + (right.isBareFilled() ? 3 : 0)];
        int idx = 0;
        if (left.isBareFilled()) {
            for (int decoration = 0; decoration < 3; decoration++) {
                items[idx] = new Chocolate();
                items[idx].copyFrom(left);
                items[idx++].setDecoration(decoration);
            }
        }
        if (!sameOrder && right.isBareFilled()) {
            for (int decoration = 0; decoration < 3; decoration++) {
                items[idx] = new Chocolate();
                items[idx].copyFrom(right);
                items[idx++].setDecoration(decoration);
            }
        }
        setItems(items);
        setSelected(1);
    }
}
