/**
 * A grid holding the three wrapping variants of each pending order.
 */
public class WrappedOrder extends ItemGrid {

	public WrappedOrder(Chocolate cw1, Chocolate mw) {
		super(0);

		StatusText.logWhen(cw1.isBareChocolate() || mw.isBareChocolate(),
				"No order for wrapping");

		boolean sameType = cw1.sameAs(mw);

		Chocolate[] items = new Chocolate[sameType ? 3
				: (cw1.isBareChocolate() ? 3 : 0)
						+ (mw.isBareChocolate() ? 3 : 0)];

		int i = 0;

		// Fill up with rotations of cw1
		if (cw1.isBareChocolate()) {
			for (int ori = 0; ori < 3; ++ori) {
				items[i] = new Chocolate();
				items[i].copyFrom(cw1);
				items[i++].setWrapping(ori);
			}
		}
		if (!sameType && mw.isBareChocolate())
			for (int ori = 0; ori < 3; ++ori) {
				items[i] = new Chocolate();
				items[i].copyFrom(mw);
				items[i++].setWrapping(ori);
			}

		setItems(items);
		setSelected(1);
	}

}
