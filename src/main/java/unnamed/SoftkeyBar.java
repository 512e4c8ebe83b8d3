package unnamed;

/**
 * The bar below a window: the left and right softkey labels and the action strings that a press
 * or a tap runs through CookieJar.runScript.
 */
public final class SoftkeyBar extends Container {
	public static SoftkeyBar bar;
	public TextItem leftSoftkey = new TextItem("", false, "NOWRAP");
	public TextItem rightSoftkey = new TextItem("", false, "NOWRAP");
	public String leftAction;
	public String rightAction;

	public SoftkeyBar() {
		super(true);
		setType("softkeys");
		widgetId = "[softkeys]";
		leftSoftkey.setType("softkey");
		rightSoftkey.setType("softkey");
		rightSoftkey.targetId = "softkey-right";
		addChild(leftSoftkey);
		addChild(rightSoftkey);
		setWidth("100%");
	}

	/**
	 * A null label or action keeps the one shown now.
	 */
	public final void setLabels(String left, String newLeftAction, String right, String newRightAction) {
		if (left != null) {
			leftSoftkey.setText(left);
		}
		if (newLeftAction != null) {
			leftAction = newLeftAction;
		}
		if (right != null) {
			rightSoftkey.setText(right);
		}
		if (newRightAction != null) {
			rightAction = newRightAction;
		}
	}
}
