/*
 * Keeps Widgets in a growable array and exposes the items and size fields for direct reads. add
 * appends, and insert shifts later elements right. remove and removeAt shift them left through
 * shift, which also nulls the freed slot. Capacity starts at zero and grows by ten slots whenever
 * the array is full.
 */
package unnamed;

public final class ElementList {
	public Widget[] items;

	public final void add(final Widget value) {
		if (items.length <= size) {
			grow(0);
		}
		items[size++] = value;
	}

	public final Widget get(final int index) {
		return items[index];
	}

	public final Widget first() {
		return items[0];
	}

	public final int indexOf(final Widget widget) {
		return indexOfFrom(widget, 0);
	}

	private int indexOfFrom(final Widget widget, final int fromIndex) {
		if (fromIndex >= 0 && fromIndex < size) {
			for (int i = fromIndex; i < size; i++) {
				// Matches by calling equals on the argument, so widget must be non-null whenever
				// the list is not empty.
				if (widget.equals(items[i])) {
					return i;
				}
			}
		} else {
			// An empty list always reaches this throw, even with fromIndex 0.
			throw new IndexOutOfBoundsException();
		}
		return -1;
	}

	public final void insert(final Widget symbol, final int atIndex) {
		// Index 0 is accepted even on an empty list, but index size is rejected, so appending goes
		// through add.
		if (atIndex == 0 || atIndex >= 0 && atIndex < size) {
			if (items.length <= size) {
				grow(0);
			}
			shift(atIndex, SHIFT_RIGHT);
			items[atIndex] = symbol;
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public final void clear() {
		int i = size;
		while (--i >= 0) {
			items[i] = null;
		}
		size = 0;
	}

	public final boolean remove(final Widget value) {
		int foundId = -1;
		try {
			// On an empty list indexOf throws, and the catch below treats that as not found.
			foundId = indexOf(value);
		} catch (IndexOutOfBoundsException e) {
			// not found
		}
		if (foundId != -1) {
			shift(foundId, SHIFT_LEFT);
			return true;
		}
		return false;
	}

	public final void removeAt(final int toRemoveId) {
		if (toRemoveId >= 0 && toRemoveId < size) {
			shift(toRemoveId, SHIFT_LEFT);
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < size; i++) {
			sb.append(items[i].toString());
			if (i != size - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	private static int SHIFT_LEFT = 0;
	private static int SHIFT_RIGHT = 1;

	/**
	 * Inserting at 1 into a list of size 3 copies items 1..2 to 2..3 and sets size to 4. Removing
	 * at 1 from size 4 copies items 2..3 down to 1..2, sets size to 3 and nulls items[3].
	 */
	private void shift(final int atIndex, final int direction) {
		Widget[] srcData, destData;
		int srcStart, destStart, sizeToCopy, newSize;

		if (direction == SHIFT_RIGHT) {
			srcData = items;
			srcStart = atIndex;
			destData = items;
			destStart = atIndex + 1;
			sizeToCopy = size - atIndex;
			newSize = size + 1;
		} else {
			srcData = items;
			srcStart = atIndex + 1;
			destData = items;
			destStart = atIndex;
			sizeToCopy = size - atIndex - 1;
			newSize = size - 1;
		}

		this.size = newSize;

		System.arraycopy(srcData, srcStart, destData, destStart, sizeToCopy);

		// clear the slot vacated by a left shift
		if (direction != SHIFT_RIGHT) {
			items[newSize] = null;
		}
	}

	public ElementList() {
		items = new Widget[0];
		size = 0;
	}

	public int size;

	private void grow(final int byAmount) {
		// grow(0) always takes the second branch, so capacity goes 0, 10, 20.
		final int newLen = byAmount > items.length ? byAmount
				: items.length + 10;

		final Widget[] newarray = new Widget[newLen];

		System.arraycopy(items, 0, newarray, 0, items.length);

		items = newarray;
	}

}
