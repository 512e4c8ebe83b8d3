package unnamed;

import java.util.Vector;

/**
 * Groups together a list of widgets.
 */
public final class Group {

    // group attributes
    // =================
    public String text;

    // child widgets
    // =============
    private Vector children;

    // constructors
    // ============
    public Group(String text) {
    }

    // message methods
    // ===============
    public final void clear() {
        // Emptying before dropping the vector means a later addChild starts from a fresh list.
        if (this.children != null)
            this.children.removeAllElements();
        this.children = null;
    }

    /**
     * Only this widget leaves; the others stay in the group.
     */
    public final void removeChild(Widget widget) {
        if (this.children != null)
            this.children.removeElement(widget);
    }

    /**
     * A widget already present is not added twice, but its group is still set to this group.
     */
    public final void addChild(Widget widget) {
        if (this.children == null)
            this.children = new Vector();
        if (!this.children.contains(widget))
            this.children.addElement(widget);
        widget.group = this;
    }

    private void refreshChildren() {
        if (this.children != null) {
            // Walks from the last child to the first, calling onCreate on each.
            for (int index = this.children.size(); --index >= 0;)
                ((Widget) this.children.elementAt(index)).onCreate();
        }
    }

    // property methods
    // ================
    public final void setText(String newText) {
        // Null or unchanged text does nothing, so children are refreshed only on a real change.
        if (newText != null && !newText.equals(this.text)) {
            this.text = newText;
            this.refreshChildren();
        }
    }

    /**
     * With fromChild set, the first child's value is returned, or null when no child is left.
     */
    public final Object resolveText(boolean fromChild) {
        if (fromChild)
            return this.children.isEmpty() ? null : ((Widget) this.children.elementAt(0)).getValue();
        else
            return this.text;
    }
}
