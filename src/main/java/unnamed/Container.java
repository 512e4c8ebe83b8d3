package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A layout container. Immediate children are laid out either horizontally (hbox)
 * or vertically (vbox). A container may also act as a window or a popup.
 */
public class Container extends Widget {

	// set once the window's width / height has been resolved
	public boolean widthApplied, heightApplied;
	// set when one of the open/close/show/hide handlers was assigned
	public boolean dirty;
	// Specified (max) width — used as maxWidth constraint for child wrapping
	public int maxWidth;
	// List of child widgets
	public ElementList children = new ElementList();
	// page descriptor; containers that have one are collected as pages
	public Object pageInfo;
	// data Object for this container
	public Object dataObject;
	public Object extraObject;
	public boolean onscreen;
	public byte containerType;
	// true when the children should be laid out horizontally, false when children should be laid out vertically
	private boolean horizontal;
	// true when this container or one of its descendants holds a text box
	private boolean hasTextBox;
	// tab container child that receives the scroll requests
	private TabContainer scrollChild;
	// Number of CookieJar.pageSize pages needed to hold content (beyond visible area)
	private int pageCount;
	private int currentPage;
	private int totalLength;
	// Current vertical scroll offset in pixels (0 or negative)
	public int scrollOffsetY;
	// Pixel width allocated for the scrollbar on the right
	private int scrollbarWidth;
	public Object onPaint;
	public Object onScroll;
	public Object onChange;
	public Object onLoad;
	public Object onCloseHandler;
	public Object onOpenHandler;
	public Object onShowHandler;
	public Object onHideHandler;
	public Object onEnter;
	public Object onLeave;
	public Object onTouch;
	public Object onAction;
	public String defaultTitle;
	public String hint;
	public String subtitle;
	public String text;
	private String pageId;
	private String pageName;
	// row top offsets for horizontal flow (one entry per child)
	private short[] columnBreaks;
	public int popupMode;
	// pixels by which content exceeds visible area
	private int overflowHeight;
	// child widget with a flexible size
	private Widget firstFlexChild;
	// horizontal margins of the flex child in a vertical container
	private int flexMarginWidth;
	// vertical margins of the flex child in a horizontal container
	private int flexMarginHeight;
	// true when the container shows a scrollbar
	private boolean hasScrollbar;
	// visibility state from the last measure: 0 visible, 2 hidden
	private int visibilityState;

	/** constructor for container,
	 * @param horizontal true when the children should be laid out horizontally */
	public Container(boolean horizontal) {
		this.horizontal = horizontal;
		this.setType(!horizontal ? "vbox" : "hbox");
	}

	/** releases all children and this container. */
	public void release() {
		// After release children is null, so the container must not be used again.
		super.release();
		if (children != null) {
			Widget child = null;
			// Children are released last to first, then the list is cleared.
			for (int i = children.size; --i >= 0;) {
				child = children.get(i);
				child.release();
			}
			children.clear();
			children = null;
			scrollChild = null;
		}
	}

	/** configures container as a full-screen window */
	public final void setWindow() {
		this.setType("window");
		containerType = 1;
	}

	/** configures container as a floating popup */
	public final void setPopup() {
		this.setType("popup");
		// Popups start with display state 2, taking no space, until they are shown.
		style.displayState = 2;
		containerType = 2;
	}

	/** sets this container's type to "a" */
	public final void setPanel() {
		this.setType("a");
	}

	/** finds child's previous sibling by searching this container's children.
	 * @param child child to find previous sibling to
	 * @return previous sibling or null if none found */
	public final Widget getPreviousSibling(Widget child) {
		// Returns null both for the first child and for a widget that is not a child.
		Widget previous = null, sibling = null;
		for (int i = 0, n = children.size; i < n; i++) {
			sibling = (Widget) children.get(i);
			if (sibling == child) {
				return previous;
			}
			previous = sibling;
		}
		return null;
	}

	public void paint(Graphics g, int containerX, int containerY, int containerWidth, int containerHeight,
		int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		onscreen = false;
		if (visibilityState != 0) {
			return; // not visible
		}
		CookieJar.runHandler(this, onPaint);
		int childLeft = 0;
		int childTop = 0;
		int childXStep = 0;
		int childYStep = 0;
		short columnTop = 0;
		int originX = GameView.pendingDx;
		int originY = GameView.pendingDy;
		// bottom margin of the previous child / of the tallest child in the current row
		int childLastBottom = 0;
		int rowBottomMargin = 0;
		// height of the tallest child in the current row
		int rowHeight = 0;
		if (!horizontal && style.verticalAlign != Graphics.TOP && style.verticalAlign != 0) {
			resolvedX += left;
		} else if (horizontal && style.horizontalAlign != Graphics.LEFT && style.horizontalAlign != 0) {
			resolvedY += top;
		}
		boolean setClip = resolvePosition(originX, originY);

		// With positionType 4 the scrollbar sits on the left, so content is shifted right by its
		// width.
		if (hasScrollbar && style.positionType == 4) {
			resolvedX += getScrollbarWidth();
			GameView.addOffset(getScrollbarWidth(), 0);
			originY = GameView.pendingDy;
		}
		super.paint(g, containerX, containerY, containerWidth, containerHeight, containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
		int topLimit = sizeSet ? originY + contentY : containerOffsetY;
		// With sizeSet, children are culled against this container's own content band; otherwise
		// the limits passed in by the parent apply.
		int bottomLimit = sizeSet ? topLimit + innerHeight : containerClipMaxY;
		if (setClip) {
			setClipTo(g, contentX, contentY, innerWidth, innerHeight);
		} else {
			clipTo(g, contentX, contentY, innerWidth, innerHeight);
		}
		// Applies the scroll offset to the shared GameView offset; it is undone after the loop, so
		// the two calls must stay paired.
		shiftY(scrollOffsetY);
		for (int i = 0, n = children.size; i < n; i++) {
			int childY = originY + childTop;
			Widget child = children.get(i);
			boolean alwaysOnscreen = child.style.position == 2 || child.style.position == 3;
			// Children are stacked in list order, so the first child whose top lies below the
			// bottom edge ends the loop. Only that child goes through hideTree; later children are
			// not visited.
			if (childY + scrollOffsetY > originY + height) {
				hideTree(child);
				break;
			}
			// columnBreaks holds the row top that measure gave each child. A value that differs
			// from the current one starts a new row: the offset moves back to the left edge and
			// down by the difference.
			if (horizontal && columnBreaks != null && i < columnBreaks.length && columnTop != columnBreaks[i]) {
				int childStepPos = columnBreaks[i] - columnTop;
				// move to the beginning of the next row
				GameView.addOffset(-childLeft, childStepPos);
				columnTop = columnBreaks[i];
				childLeft = 0;
				childTop += childStepPos;
				childLastBottom = rowBottomMargin;
				rowHeight = 0;
			}

			int childClipOffset = 0;
			int[] margins = child.style.margins == null ? Layout.emptyMargin : child.style.margins;

			int visibility;
			if ((visibility = child.getVisibilityState()) == 0) {
				// Only flow modes 0 and Graphics.TOP collapse margins. Both non-negative takes the larger
				// (top 6, previous 10 gives 10). Both negative takes the smaller. Mixed signs are
				// summed (top -4, previous 3 gives -1).
				if (child.style.verticalAlign == Graphics.TOP || child.style.verticalAlign == 0) {
					// collapse the top margin with the previous bottom margin
					childClipOffset = (margins[0] >= 0 && childLastBottom >= 0)
							? Math.max(margins[0], childLastBottom)
							: (margins[0] < 0 && childLastBottom < 0) ? Math.min(margins[0], childLastBottom) : margins[0] + childLastBottom;
				}

				int childTopY = childY + scrollOffsetY + contentY;
				int childBottomY = childTopY + child.height;

				// A child is painted only when it overlaps the vertical band from topLimit to
				// bottomLimit, or when its placement is 2 or 3.
				if (visibility == 0 && topLimit <= childBottomY && bottomLimit >= childTopY
						|| alwaysOnscreen) {
					int clipOffsetY = 0;
					if (!horizontal && child.style.verticalAlign != 0 && child.style.verticalAlign != Graphics.TOP) {
						clipOffsetY = childTop;
					}
					// Each addOffset here has an exact inverse after child.paint. The offset is
					// global, so any imbalance shifts every later widget.
					GameView.addOffset(contentX - 0,
							contentY + childClipOffset - clipOffsetY);
					child.paint(g, containerX, containerY, containerWidth, containerHeight,
							left, topLimit, left + width, bottomLimit);
					GameView.addOffset(-contentX + 0,
							-contentY - childClipOffset + clipOffsetY);

					// mark child pages that are on screen
					if (child instanceof Container && ((Container) child).pageInfo != null
							&& ((bottomLimit >= childBottomY + childClipOffset && topLimit <= childTopY) // child lies within the clip
									|| (bottomLimit <= childBottomY + childClipOffset && topLimit >= childTopY))) { // child covers the clip
						((Container) child).onscreen = true;
					}
				} else {
					hideTree(child);
				}
			}
			// Visibility 2 takes no space. Any other non-zero state still reserves its space but
			// is not painted. A child placed 2 or 3 takes no space either.
			if (visibility != 2 && !alwaysOnscreen) {
				if (!horizontal) {
					// Children with placement 2 or 3 are painted but never advance the stacking
					// position.
					if (alwaysOnscreen == false) {
						childLastBottom = margins[2];
						childYStep = child.height + childClipOffset;
						GameView.addOffset(0, childYStep);
					}
				} else if (alwaysOnscreen == false) {
					childXStep = child.width + margins[3] + margins[1];
					GameView.addOffset(childXStep, 0);
					int childBottom = child.height + childClipOffset;
					if (childBottom > rowHeight) {
						rowHeight = childBottom;
						rowBottomMargin = margins[2];
					}
				}
			} else {
				childXStep = 0;
				childYStep = 0;
			}
			childLeft += childXStep;
			childTop += childYStep;
		}
		// Undoes the scroll shift and the accumulated child steps, in reverse order of how they
		// were applied.
		shiftY(-scrollOffsetY);
		GameView.addOffset(-childLeft, -childTop);
		restoreClip(g);
		GameView.addOffset(-resolvedX, -resolvedY);

		if (paintEnabled) {
			if (hasScrollbar) {
				paintScrollbar(g);
			}
			// A window paints the softkey bar just below its own height, and only while
			// GameView.dirty is false.
			if (containerType == 1 && GameView.dirty != true && SoftkeyBar.bar != null) {
				GameView.addOffset(0, height);
				SoftkeyBar.bar.paint(g, containerX, containerY, containerWidth, containerHeight,
						containerOffsetX, containerOffsetY, containerClipMaxX, containerClipMaxY);
				GameView.addOffset(0, -height);
			}
		}
	}

	/** performs a depth first recursive search down the widget tree and calls
	 * clearHighlights on every text item found
	 * @param child widget to start from */
	private static void hideTree(Widget child) {
		// Depth first; only TextItem leaves are touched.
		if (child instanceof Container) {
			for (int i = ((Container) child).children.size; --i >= 0;) {
				hideTree(((Container) child).children.get(i));
			}
		} else if (child instanceof TextItem) {
			((TextItem) child).clearHighlights();
		}
	}

	/** helper method for paint
	 * @param delta change in scroll offset */
	private static void shiftY(int delta) {
		// WidgetManager.pendingDepth is kept in step with the vertical offset; zero is skipped.
		if (delta != 0) {
			WidgetManager.pendingDepth += delta;
			GameView.addOffset(0, delta);
		}
	}

	/** add a child to this container.
	 * @param child new widget */
	public void addChild(Widget child) {
		// Adding a text box, or a box that holds one, marks this container and every ancestor.
		if (child instanceof TextItem) {
			if (((TextItem) child).isTextBox) {
				propagateTextBox(true);
			}
		} else if (child instanceof TabContainer) {
			scrollChild = (TabContainer) child;
		}
		if (child instanceof Container && ((Container) child).hasTextBox) {
			propagateTextBox(true);
		}
		children.add(child);
		child.parent = this;
		requestRelayout();
		markDirty();
	}

	/** sets hasTextBox on this container and all of its ancestors
	 * @param hasTextBox true when a text box was added, false when one was removed */
	private void propagateTextBox(boolean hasTextBox) {
		// Ancestors are updated first; the value is written at every level without checking
		// siblings.
		if (parent != null) {
			parent.propagateTextBox(hasTextBox);
		}
		this.hasTextBox = hasTextBox;
	}

	/** removes child from this.
	 * @param child child to remove */
	public final void removeChild(Widget child) {
		if ((child instanceof Container && ((Container) child).hasTextBox)
				|| (child instanceof TextItem && ((TextItem) child).isTextBox)) {
			propagateTextBox(false);
		}
		if (child == scrollChild) {
			scrollChild = null;
		}
		children.remove(child);
		child.release();
		requestRelayout();
		markDirty();
	}

	/** removes child.
	 * @param index position of child to remove
	 * @return false when the child could not be removed */
	public final boolean removeChildAt(int index) {
		boolean result = true;
		// Any exception, such as an index out of range, is reported as false. markDirty runs
		// either way.
		try {
			Widget child = ((Widget) children.get(index));
			if (child == scrollChild) {
				scrollChild = null;
			}
			children.removeAt(index);
			child.release();
			requestRelayout();
		} catch (Exception e) {
			result = false;
		}
		markDirty();
		return result;
	}

	/** removes all children from the container */
	public final void removeAllChildren() {
		Widget child = null;
		for (int i = children.size; --i >= 0;) {
			child = (Widget) children.get(i);
			child.release();
		}
		markDirty();
		children.clear();
		scrollChild = null;
	}

	/**
	 * recursively stipulate boundaries of all containing child widgets.
	 * Container must calculate available width and height manually by summing up
	 * all children dimensions.
	 * @param availWidth available width
	 * @param availHeight available height */
	public void measure(int availWidth, int availHeight) {
		// The state is stored so paint can skip a hidden container without asking again.
		if ((visibilityState = getVisibilityState()) == 2) { // visibilityState used to check visibility in paint
			width = 0;
			height = 0;
		} else {
			hasScrollbar = isBoxed();
			availHeight = resolveWindowSize(availWidth, availHeight);
			super.measure(availWidth, availHeight);
			prepareLayout();

			Widget child = null;
			int childHeight = 0;
			int childWidth = 0;
			// width used in the current row of a horizontal container
			int childEndX = 0;
			// height of the current row of a horizontal container
			int columnHeight = 0;
			// top offset of the current row
			short childStartX = 0;
			int lastVerticalMargin = 0;
			// trailing bottom margin of the current row
			int columnTop = 0;

			int horizontalInsets = insetLeft + insetRight;
			int verticalInsets = insetTop + insetBottom;
			int parentMaxWidth = parent != null && parent.maxWidth != 0 ? parent.maxWidth : availWidth;

			// A specified width wins over the style width. A percent is taken of the parent's
			// maxWidth when set, else of availWidth; 50% of 240 gives 120. Zero means no width was
			// given.
			int additionalContentSpace = specifiedWidth == -1
					? (this.style.widthValue == -1 ? 0
							: (this.style.widthIsPercent == false ? this.style.widthValue
									: (this.style.widthValue * parentMaxWidth / 100)))
					: (widthIsPercent == false ? specifiedWidth
							: (specifiedWidth * parentMaxWidth / 100));

			int outerWidth;
			// Integer.MIN_VALUE marks a flex size.
			if (this.style.widthValue == Integer.MIN_VALUE) { // flex width
				outerWidth = availWidth;
				additionalContentSpace = availWidth;
			} else if (additionalContentSpace != 0) {
				availWidth = parentMaxWidth;
				outerWidth = additionalContentSpace;
			} else {
				outerWidth = availWidth;
			}
			// Scrollbar width and insets are removed. Outer 240, scrollbar 7 and insets 4+4 leave
			// 225.
			int contentWidth = outerWidth - (getScrollbarWidth() + horizontalInsets);

			int contentHeight = this.style.heightValue == Integer.MIN_VALUE ? availHeight // flex height
					: (specifiedHeight == -1
							? (this.style.heightValue == -1 ? availHeight
									: (this.style.heightIsPercent == false ? this.style.heightValue : (this.style.heightValue * availHeight / 100)))
							: (heightIsPercent == false ? specifiedHeight : (specifiedHeight * availHeight / 100))) - verticalInsets;

			firstFlexChild = null;

			int[] margins = null;
			int childCount = children.size;

			Widget childAnchor = (this.style.position == 1) ? this : anchor;
			int availChildWidth = 0;
			boolean remainingStretch = false;

			// The row table is reallocated only when the child count changes; otherwise entries
			// are overwritten in place.
			if (horizontal && (columnBreaks == null || columnBreaks.length != childCount)) {
				columnBreaks = new short[childCount];
			}

			for (int childId = 0; childId < childCount; childId++) {
				remainingStretch = false;
				child = (Widget) children.get(childId);
				child.anchor = childAnchor;

				// don't stack hidden children
				if (child.getVisibilityState() == 2) {
					continue;
				}
				margins = child.style.margins == null ? Layout.emptyMargin : child.style.margins;

				// In a vertical box a flex-height child only adds its margins here and is measured
				// after the loop. If several children are flex, the last one is kept.
				if (!horizontal) {
					// the flex height child is measured last with the remaining height
					if (child.style.heightValue == Integer.MIN_VALUE) {
						firstFlexChild = child;
						int nextVerticalMargin = clampSpacing(margins, lastVerticalMargin);
						height += nextVerticalMargin + lastVerticalMargin;
						flexMarginWidth = margins[3] + margins[1];

						continue;
					} else {
						child.measure(contentWidth, contentHeight);
					}
					if (child.style.position == 2 || child.style.position == 3) {
						continue; // don't add height for these children
					}

					int nextVerticalMargin = clampSpacing(margins, lastVerticalMargin);
					lastVerticalMargin = margins[2];

					height += child.height + nextVerticalMargin + lastVerticalMargin;

					childWidth = child.width + margins[3] + margins[1];
					if (childWidth > width) {
						width = childWidth;
					}

				} else {
					if (!horizontal) {
						continue;
					}

					if (additionalContentSpace != 0) {
						maxWidth = contentWidth;
					}

					if (child.style.widthValue == Integer.MIN_VALUE) {
						firstFlexChild = child;
						width += margins[3] + margins[1];
						flexMarginHeight = clampSpacing(margins, lastVerticalMargin) + margins[2];
					} else {
						availChildWidth = (contentWidth - childEndX);
						// Less than 10 px left in the row counts as full. The child gets the whole
						// content width and always starts a new row.
						if (availChildWidth < 10) {
							availChildWidth = contentWidth;
							remainingStretch = true;
						}
						child.measure(availChildWidth, contentHeight);
						if (child.style.position == 2 || child.style.position == 3) {
							columnBreaks[childId] = childStartX;
							continue; // don't add width for these children
						}
						childWidth = child.width + margins[3] + margins[1];

						// A child that does not fit starts a new row, except when the row is still
						// empty. A single over-wide child therefore stays on its row instead of
						// leaving an empty one.
						if ((childEndX + childWidth > contentWidth && childEndX != 0) || remainingStretch) {
							// start a new row
							columnBreaks[childId] = (short) (columnHeight + height - columnTop);
							childStartX = columnBreaks[childId];
							childEndX = childWidth;
							height += columnHeight;
							columnHeight = 0;
							lastVerticalMargin = columnTop;
						} else {
							columnBreaks[childId] = childStartX;
							childEndX += childWidth;
						}

						int nextVerticalMargin = clampSpacing(margins, lastVerticalMargin);
						childHeight = child.height + nextVerticalMargin + margins[2];

						// columnTop tracks how much of the tallest child's bottom margin sticks
						// out below the rest of the row.
						if (childHeight > columnHeight) {
							columnTop = Math.min(childHeight - columnHeight, margins[2]);
							columnHeight = childHeight;
						}
					}
					width = Math.max(childEndX, width);
				}
			}

			// The flex child is measured last, with whatever height (vertical) or width
			// (horizontal) the others left.
			if (firstFlexChild != null) {
				if (horizontal == false) {
					// the flex child takes the height left over by the other children
					firstFlexChild.measure(contentWidth, contentHeight - height);
					if (firstFlexChild.style.position != 2 && firstFlexChild.style.position != 3) {
						height += firstFlexChild.height;

						childWidth = firstFlexChild.width + flexMarginWidth;
						if (childWidth > width) {
							width = childWidth;
						}
					}
				} else { // fill in remaining width with the flex child
					firstFlexChild.measure(contentWidth - width, contentHeight);
					if (firstFlexChild.style.position != 2 && firstFlexChild.style.position != 3) {
						width += firstFlexChild.width;

						childHeight = firstFlexChild.height + flexMarginHeight;
						// the flex child shares the last row, whose height is added below
						if (childHeight > columnHeight) {
							columnHeight = childHeight;
						}
					}
				}
			}

			// The last row's height is not added inside the loop.
			if (horizontal) {
				height += columnHeight;
			}

			// Windows not yet in page mode and scrollbar containers count pages. The container
			// also becomes GameView.activeMenu.
			if (hasScrollbar || (containerType == 1 && 0L == (style.flags & 0x800000000L))) {
				computePageCount(availHeight);
				GameView.activeMenu = this;
			} else {
				pageCount = 0;
			}

			clampSize();
			resolveSize(availWidth, availHeight);
		}

		// A pending relayout keeps an overflowing scrollbar container on its last page.
		if (relayoutPending) {
			// keep the overflow box scrolled to the last page
			if (hasScrollbar && totalLength > height) {
				currentPage = pageCount;
				scrollOffsetY = -Math.min(currentPage * CookieJar.pageSize, overflowHeight);
			}
		}

		// A window whose content exceeds its inner height switches itself to page mode and
		// measures again. Setting the flag bit first stops the second pass from recursing again.
		if (containerType == 1 && 0L == (style.flags & 0x800000000L) &&
				totalLength > height - insetTop - insetBottom) {
			// turn on page mode
			style.layoutMode = 1;
			style.flags |= 0x800000000L;
			measure(availWidth, availHeight);
		}
	}

	/** computes spacing for widget given its top margin and the adjacent widget's bottom margin.
	 * @param margins margins of the widget
	 * @param colSpacing bottom margin of the previous widget */
	private static int clampSpacing(int[] margins, int colSpacing) {
		// Returns the spacing still to add above a widget when the previous bottom margin is added
		// separately. With both non-negative the total equals the larger margin: top 8, previous 5
		// returns 3. With mixed signs the top margin is returned whole.
		int val = 0;
		if ((margins[0] >= 0 && colSpacing >= 0)) {
			if (margins[0] > colSpacing) {
				val = margins[0] - colSpacing;
			}
		} else if (margins[0] < 0 && colSpacing < 0) {
			if (margins[0] < colSpacing) {
				val = margins[0] - colSpacing;
			}
		} else {
			val = margins[0];
		}
		return val;
	}

	public final void commitPosition() {
		super.commitPosition();
		Widget child = null;
		for (int i = children.size; --i >= 0;) {
			child = (Widget) children.get(i);
			child.commitPosition();
		}
	}

	/**
	 * resolves the specified size of a window once and returns the height available to it
	 */
	private int resolveWindowSize(int availWidth, int availHeight) {
		// Only windows resolve here, once per axis, guarded by widthApplied and heightApplied.
		// Percent flags are then cleared, so later passes read the stored sizes as pixels. 100% of
		// 320 with a 30 px softkey bar leaves 290.
		if (this.containerType == 1) {
			if (widthApplied == false) {
				// unpack width and height dimension properties
				this.specifiedWidth = specifiedWidth != -1
						? (widthIsPercent == false ? specifiedWidth : specifiedWidth * availWidth / 100)
						: (this.style.widthValue == -1 ? this.specifiedWidth = CookieJar.defaultWidth
								: (this.style.widthValue == Integer.MIN_VALUE ? this.specifiedWidth = availWidth
										: (this.style.widthIsPercent == false ? this.style.widthValue : this.style.widthValue * availWidth / 100)));
				widthApplied = true;
			}
			if (heightApplied == false) {
				specifiedHeight = specifiedHeight != -1
						? (heightIsPercent == false ? specifiedHeight : specifiedHeight * availHeight / 100)
						: (this.style.heightValue == -1 ? this.specifiedHeight = CookieJar.defaultHeight
								: (this.style.heightValue == Integer.MIN_VALUE ? this.specifiedHeight = availHeight
										: (this.style.heightIsPercent == false ? this.style.heightValue : this.style.heightValue * availHeight / 100)));
				// when this widget is a window, it is sized minus the height of the softkey bar
				if (SoftkeyBar.bar != null) {
					SoftkeyBar.bar.measure(availWidth, availHeight);
					specifiedHeight -= SoftkeyBar.bar.height;
				}
				heightApplied = true;
			}
			availHeight = specifiedHeight;
			widthIsPercent = false;
			heightIsPercent = false;
		}
		return availHeight;
	}

	/** applies the layout mode and sets up the scrollbar colors and width */
	private void prepareLayout() {
		setMode(style.layoutMode);
		if (hasScrollbar) {
			if (style.gradientColors == null) {
				style.gradientColors = new int[] {
						11184810, 5263440, 8618883
				};
				style.hasGradient = true;
			}
			// Scrollbar width is one pixel column per color plus 4; the three default colors give
			// 7.
			scrollbarWidth = style.gradientColors.length + 2 + 2;
		}
	}

	public final void layout(int childAvailWidth, int availHeight, int halign, boolean fillSpace) {
		Widget child = null;
		// Each horizontal child is offered the width left after the children before it.
		int childOffset = this.innerWidth - getScrollbarWidth();

		for (int i = 0, n = children.size; i < n; i++) {
			child = (Widget) children.get(i);
			child.layout(childOffset, this.innerHeight, Graphics.TOP | Graphics.LEFT, true);

			if (horizontal) {
				int[] margins = child.style.margins == null ? Layout.emptyMargin : child.style.margins;
				childOffset -= child.width + margins[3] + margins[1];
			}
		}
		switch (containerType) {
			case 1:
				this.style.horizontalAlign = Graphics.LEFT;
				this.style.verticalAlign = Graphics.TOP;
				break;
			case 2:
				if (popupMode == 0) {
					halign = Graphics.VCENTER | Graphics.HCENTER;
					fillSpace = true;
				}
				break;
			case 3:
				halign = Graphics.BOTTOM | Graphics.LEFT;
				// Type 3 requires SoftkeyBar.bar to be set.
				availHeight -= SoftkeyBar.bar.height;
				fillSpace = false;
				break;
			default:
				break;
		}
		super.layout(childAvailWidth, availHeight, halign, fillSpace);
	}

	public final void onCreate() {
	}

	public final void invalidate() {
		super.invalidate();
	}

	/** computes how many scroll pages the content needs beyond the visible height */
	private void computePageCount(int availHeight) {
		// Same precedence as measure: specified height, then style percent, flex, then the style
		// height in pixels.
		int visibleHeight = this.specifiedHeight != -1 ? (heightIsPercent ? this.specifiedHeight * availHeight / 100 : this.specifiedHeight)
				: (this.style.heightIsPercent ? this.style.heightValue * availHeight / 100
						: (this.style.heightValue == Integer.MIN_VALUE ? availHeight : this.style.heightValue));
		// get overflow height
		overflowHeight = height - (visibleHeight - (insetTop + insetBottom));
		// Rounds up to whole pages. Height 500, specified 300, insets 10 give overflow 210; with a
		// page size of 100 that is 3 pages. Zero or negative overflow gives 0 and resets the
		// scroll.
		pageCount = overflowHeight / CookieJar.pageSize + (overflowHeight % CookieJar.pageSize > 0 ? 1 : 0);
		totalLength = height;

		// If content shrank below the current page, the offset is moved back by the pages lost.
		if (pageCount <= 0) {
			resetScroll();
		} else if (currentPage > 0 && currentPage > pageCount) {
			// back off scroll offset when the page count shrinks
			int diff = currentPage - pageCount;
			scrollOffsetY += CookieJar.pageSize * diff;
			currentPage = pageCount;
		}
	}

	private void paintScrollbar(Graphics g) {
		int decorX = this.style.right != Integer.MIN_VALUE
				? (this.style.left != Integer.MIN_VALUE ? this.style.left : 0) - this.style.right
				: (this.style.left != Integer.MIN_VALUE ? this.style.left : 0);
		int decorY = this.style.bottom != Integer.MIN_VALUE
				? (this.style.top != Integer.MIN_VALUE ? this.style.top : 0) - this.style.bottom
				: (this.style.top != Integer.MIN_VALUE ? this.style.top : 0);
		decorY = contentY + decorY;
		int x = 2;
		int thumbX = 3;
		if (this.style.positionType == 4) {
			decorX = this.contentX;
			x = 0;
			thumbX = 1;
		} else {
			decorX = this.contentX + this.innerWidth - scrollbarWidth + decorX;
		}

		GameView.addOffset(decorX, decorY);
		// background rect
		int decorationHeight = innerHeight - 6;
		g.setColor(this.style.borderColors != null ? this.style.borderColors[0] : 0);
		g.fillRect(x + GameView.pendingDx, 3 + GameView.pendingDy, scrollbarWidth - 2, decorationHeight);

		int thumbEnd = 0;
		int y = 0;

		if (pageCount > 0) {
			// thumb position in 22.10 fixed point
			int trackFixed = ((innerHeight - 6) << 10);
			int barHeight = (innerHeight * (innerHeight - 6) / totalLength);
			y = currentPage * (trackFixed - (barHeight << 10)) / (pageCount << 10) + ((trackFixed % 1024 >= 512) ? 1 : 0);
			thumbEnd = barHeight + y;
		} else {
			thumbEnd = decorationHeight;
		}
		// leave some margin at the edge
		y += 4;
		// A gradient draws one horizontal line per row, cycling the colors. Otherwise each color
		// is one vertical line over the thumb.
		if (this.style.hasGradient) {
			int thumbLength = thumbEnd - y;
			for (int i = 0; i < thumbLength; i++) { // gradient rect
				g.setColor(this.style.gradientColors[i % this.style.gradientColors.length]);
				g.drawLine(thumbX + GameView.pendingDx, y + i + GameView.pendingDy, thumbX + 2 + GameView.pendingDx, y + i + GameView.pendingDy);
			}
		} else {
			for (int i = this.style.gradientColors.length; --i >= 0;) { // one vertical line per color
				g.setColor(this.style.gradientColors[i]);
				g.drawLine(thumbX + i + GameView.pendingDx, y + GameView.pendingDy, thumbX + i + GameView.pendingDx, thumbEnd + GameView.pendingDy);
			}
		}
		GameView.addOffset(-decorX, -decorY);
	}

	public Object[] saveState(Hashtable applyStyle) {
		saveTree(this, applyStyle, true, resizable);
		return new Object[] {
				this, dataObject
		};
	}

	public Object saveValue(Hashtable applyStyle) {
		saveTree(this, applyStyle, false, resizable);
		return extraObject;
	}

	public final void saveChanged(boolean doResize, Hashtable applyStyle) {
		if (resizable != doResize) {
			// The current focusable value is kept; only resizable changes.
			saveTree(this, applyStyle, focusable, doResize);
		}
	}

	/**
	 * Flags and styles are applied to the whole subtree, recursing into nested containers.
	 */
	public final void saveTree(Container item, Hashtable styles, boolean doFocus, boolean doResize) {
		if (item != null && this.children != null) {
			item.focusable = doFocus;
			item.resizable = doResize;
			item.applyStyles(styles);
			ElementList childList = null;
			for (int i = (childList = item.children).size; --i >= 0;) {
				Widget child = (Widget) childList.get(i);
				if (child instanceof Container) {
					saveTree((Container) child, styles, doFocus, doResize);
				} else {
					child.focusable = doFocus;
					child.resizable = doResize;
					child.repaint();
					child.applyStyles(styles);
				}
			}
			item.repaint();
		}
	}

	public Widget findById(String keyId) {
		if (keyId == null) {
			return null;
		}
		// Search order is this container, then children from last to first, each followed by its
		// subtree. With duplicate ids the later sibling wins.
		if (keyId.equals(widgetId)) {
			return this;
		}
		Widget next = null;
		for (int i = children.size; --i >= 0;) {
			next = (Widget) children.get(i);
			if (keyId.equals(next.widgetId)) {
				return next;
			}
			if (next instanceof Container) {
				next = ((Container) next).findById(keyId);
				if (next != null) {
					return next;
				}
			}
		}
		return null;
	}

	public String toString() {
		String text = new StringBuffer().append("Container id: ").append(widgetId).append(" total widgets: ").append(children.size).append(" width: ").append(width).append(
				" height: ").append(height).append(" onscreen: ").append(onscreen).toString();

		for (int i = 0, n = children.size; i < n; i++) {
			text = new StringBuffer().append(text).append("\n").append(children.get(i).toString()).toString();
		}
		return text;
	}

	/** scrolls by whole pages, either here or in the first descendant that can scroll.
	 * @return the container that scrolled, or null if none did */
	public Container scrollPages(int startX, int startY) {
		Container success = null;
		// A TabContainer child, if any, takes all scroll requests. Otherwise this container
		// scrolls when it has pages, else the first child container that scrolls does.
		if (scrollChild != null) {
			success = scrollChild.scrollPages(startX, startY);
		} else if (pageCount > 0) {
			if (startY > 0) {
				if (currentPage + startY < pageCount) {
					currentPage += startY;
					success = this;
				} else if (currentPage < pageCount) {
					currentPage = pageCount;
					success = this;
				}
			} else if (currentPage + startY > 0) {
				currentPage += startY;
				success = this;
			} else if (currentPage > 0) {
				currentPage = 0;
				success = this;
			}
			// currentPage stays within 0..pageCount and the offset within -overflowHeight..0. Page
			// size 100 and overflow 210 put page 3 at -210, not -300.
			scrollOffsetY = -(currentPage * CookieJar.pageSize);
			if (scrollOffsetY > 0) {
				scrollOffsetY = 0;
			} else if (overflowHeight < -scrollOffsetY) {
				scrollOffsetY = -overflowHeight;
			}
		} else {
			Widget child = null;
			for (int i = 0, n = children.size; i < n; i++) {
				child = (Widget) children.get(i);
				if ((child instanceof Container) && null != (success = ((Container) child).scrollPages(startX, startY))) {
					break;
				}
			}
		}
		return success;
	}

	/** scrolls the page by a certain number of pixels.
	 * @return the container that scrolled, or null if none did */
	public final Container scrollPixels(int startX) {
		Container success = null;
		if (scrollChild != null) {
			success = scrollChild.scrollPixels(startX);
		} else if (pageCount > 0) {
			// Negative deltas move content up. The container is returned only when the offset
			// actually changed.
			if (startX < 0) {
				if (-(scrollOffsetY + startX) < overflowHeight) {
					scrollOffsetY += startX;
					success = this;
				} else if (-scrollOffsetY < overflowHeight) {
					scrollOffsetY = -overflowHeight;
					success = this;
				}
			} else if (-(scrollOffsetY + startX) > 0) {
				scrollOffsetY += startX;
				success = this;
			} else if (-scrollOffsetY > 0) {
				scrollOffsetY = 0;
				success = this;
			}
			// The page index rounds up, so an offset of -150 with page size 100 is page 2.
			currentPage = -scrollOffsetY / CookieJar.pageSize + (-scrollOffsetY % CookieJar.pageSize > 0 ? 1 : 0);
			if (scrollOffsetY > 0) {
				scrollOffsetY = 0;
			} else if (overflowHeight < -scrollOffsetY) {
				scrollOffsetY = -overflowHeight;
			}
		} else {
			Widget child = null;
			for (int i = 0, n = children.size; i < n; i++) {
				child = (Widget) children.get(i);
				if ((child instanceof Container) && null != (success = ((Container) child).scrollPixels(startX))) {
					break;
				}
			}
		}
		return success;
	}

	public final void resetScroll() {
		scrollOffsetY = 0;
		currentPage = 0;
	}

	private void updatePageInfo() {
		String pageNamePart = (pageName == null ? "none" : pageName);
		// A null page name is written as "none".
		pageInfo = new StringBuffer().append("Page.get(s:").append(pageId).append(",s:null").append(", s:").append(pageNamePart).append(")").toString();
	}

	public final void setOnClose(Object onCloseHandler) {
		dirty = true;
		this.onCloseHandler = onCloseHandler;
	}

	public final void setOnOpen(Object onOpenHandler) {
		dirty = true;
		this.onOpenHandler = onOpenHandler;
	}

	public final void setOnShow(Object onShowHandler) {
		dirty = true;
		this.onShowHandler = onShowHandler;
	}

	public final void setOnHide(Object onHideHandler) {
		dirty = true;
		this.onHideHandler = onHideHandler;
	}

	/** true when the container is in page mode and has a specified height */
	public final boolean isBoxed() {
		return (this.style.layoutMode == 1 && (specifiedHeight != -1 || style.heightValue != -1));
	}

	public final void setMode(byte mode) {
		this.style.layoutMode = mode;
	}

	/** width taken by the scrollbar, 0 when there is none */
	public final int getScrollbarWidth() {
		return hasScrollbar ? scrollbarWidth : 0;
	}

	public final void clearOnscreen() {
		this.onscreen = false;
	}

	public final void setPageId(String pageId) {
		this.pageId = pageId;
		updatePageInfo();
	}

	public final void setPageName(String pageName) {
		this.pageName = pageName;
		updatePageInfo();
	}

	/** collects containers that have a non-empty pageInfo.
	 * @param isHorizontal whether the parent lays out its children horizontally
	 * @param compound list to add page groups to
	 * @param pageGroup group to add pages to */
	public void collectPages(boolean isHorizontal, Vector compound, Vector pageGroup) {
		// Only containers where isVisible() is true and resizable is false are collected. An empty
		// pageInfo counts as none.
		if (isVisible() && !resizable) {
			if (pageInfo != null && !"".equals(pageInfo)) {
				if (isHorizontal == false) {
					// a page inside a vertical parent starts its own group
					pageGroup = new Vector();
					compound.addElement(pageGroup);
				}
				pageGroup.addElement(this);
			} else {
				int i = 0;
				int n = children.size;
				Widget child = null;
				// Pages found under a horizontal container share one group, added only if it is
				// non-empty.
				if (horizontal) {
					pageGroup = new Vector();
				}
				if (n > i) {
					do {
						child = (Widget) children.get(i++);
						if (child instanceof Container) {
							((Container) child).collectPages(horizontal, compound, pageGroup);
						}
					} while (i < n);
				}
				if (horizontal && pageGroup.size() > 0) {
					compound.addElement(pageGroup);
				}
			}
		}
	}

	public final void positionPage(int x, int y) {
		// Only an unpositioned container is moved. Placement 3 is set first, so later calls do
		// nothing.
		if ((this.style.verticalAlign | this.style.horizontalAlign) == 0 && this.style.position == 0) {
			this.style.position = 3;
			int screenWidth = CookieJar.screenWidth();

			int screenHeight = CookieJar.screenHeight() - (SoftkeyBar.bar != null ? SoftkeyBar.bar.height : 0);
			measure(CookieJar.screenWidth(), CookieJar.screenHeight());

			// The page goes 15 px right of x when it fits. Otherwise it is pushed left to fit:
			// screen 240, x 200, width 30 gives decorX 210.
			if (screenWidth - x > width + 15) {
				this.style.left = x + 15;
			} else if (screenWidth - x > width) {
				this.style.left = x + (screenWidth - x - width);
			} else {
				this.style.left = screenWidth - width;
			}
			// Vertically it stays at y unless it would run into the softkey bar.
			if (screenHeight > height + y) {
				this.style.top = y;
			} else {
				this.style.top = screenHeight - height;
			}
		}
	}

	/**
	 * Play script attribute getter for this widget.
	 */
	public boolean getAttribute(ValueStack pushResult, int id) {
		boolean result = super.getAttribute(pushResult, id);
		if (result == false) {
			result = true;
			switch (id) {
				case -116:
					// True only in page mode with a height given by the widget or its style.
					pushResult.setBoolean(isBoxed());
					break;

				case -117:
					pushResult.setObject(!horizontal ? "vbox" : "hbox");
					break;

				case -113:
					pushResult.setObject(pageInfo);
					break;

				case -114:
					pushResult.setObject(dataObject);
					break;

				case -115:
					pushResult.setObject(extraObject);
					break;

				case -118:
					pushResult.setObject(onLoad);
					break;
				case -119:
					pushResult.setObject(onScroll);
					break;
				case -120:
					pushResult.setObject(onChange);
					break;
				case -121:
					pushResult.setObject(onPaint);
					break;
				case -122:
					pushResult.setObject(onEnter);
					break;
				case -123:
					pushResult.setObject(onLeave);
					break;
				case -124:
					pushResult.setObject(onTouch);
					break;
				case -125:
					pushResult.setObject(onAction);
					break;
				case -126:
					pushResult.setObject((Object) defaultTitle);
					break;

				case -127:
					pushResult.setObject((Object) hint);
					break;
				case -128:
					pushResult.setObject((Object) subtitle);
					break;
				case -129:
					pushResult.setObject((Object) text);
					break;

				// These ids name the methods handled by invokeMethod; read as attributes they
				// yield Constants.methodMarker.
				case -130:
				case -131:
				case -132:
					pushResult.setObject(Constants.methodMarker);
					break;

				default:
					result = false;
			}
		}
		return result;
	}

	public boolean setAttribute(int funcId, boolean isInt, Object arg, int intValue) {
		boolean result = super.setAttribute(funcId, isInt, arg, intValue);
		if (result == false) {
			result = true;
			switch (funcId) {
				case -116:
					boolean heightCollapse = MobileUtils.toBooleanOrDefault(arg, false);
					this.style.layoutMode = heightCollapse ? (byte) 1 : (byte) 0;
					// Setting the flag bit keeps measure from switching page mode on by itself.
					this.style.flags |= 0x800000000L;
					break;
				case -117:
					// Compared case-insensitively; any value other than hbox makes the box
					// vertical.
					horizontal = "HBOX".equals(MobileUtils.toStringOrDefault(arg, "").toUpperCase());
					break;

				case -114:
					dataObject = arg;
					break;

				case -115:
					extraObject = arg;
					break;
				case -113:
					pageInfo = arg;
					break;

				case -125:
					onAction = arg;
					break;
				case -122:
					onEnter = arg;
					break;
				case -123:
					onLeave = arg;
					break;
				case -124:
					onTouch = arg;
					break;
				case -118:
					onLoad = arg;
					break;
				case -119:
					onScroll = arg;
					break;
				case -120:
					onChange = arg;
					break;
				case -121:
					onPaint = arg;
					break;
				case -126:
					defaultTitle = MobileUtils.toStringOrDefault(arg, "");
					break;
				case -127:
					hint = MobileUtils.toStringOrDefault(arg, "");
					break;
				case -128:
					subtitle = MobileUtils.toStringOrDefault(arg, "");
					break;
				case -129:
					text = MobileUtils.toStringOrDefault(arg, "");
					break;

				default:
					result = false;
			}
		}
		return result;
	}

	public boolean invokeMethod(ValueStack stack, Function function, int id, ValueStack args) {
		boolean success = super.invokeMethod(stack, function, id, args);
		Widget child;
		if (!success) {
			success = true;
			switch (id) {
				case -130:
					child = (Widget) args.getObject(0);
					addChild(child);
					child.applyStyles(CookieJar.styleSheets);
					// The child is attached before its styles are applied.
					CookieJar.postEvent(child instanceof Container ? (byte) 10 : (byte) 1);
					stack.setObject((Object) null);
					break;

				case -131:
					removeChild((Widget) args.getObject(0));
					stack.setObject((Object) null);
					CookieJar.postEvent((byte) 10);
					break;
				case -132:
					removeAllChildren();
					stack.setObject((Object) null);
					CookieJar.postEvent((byte) 10);
					break;

				default:
					success = false;
					// Unknown methods on a "tabccontainer" throw instead of returning false.
					if ("tabccontainer".equals(type)) {
						throw new NoSuchElementException("no such method");
					}
			}
		}
		return success;
	}
}
