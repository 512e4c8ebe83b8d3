/*
 * Implements a tab widget. A strip of header widgets is held in tabBar, and the panels are this
 * container's own children. Header i, its callback triple in tabData and panel i share one index,
 * and selectedIndex picks the one panel that is measured, painted and searched for pages. The
 * position value (0 top, 1 right, 2 bottom, 3 left) chooses the measure, paint, key and
 * page-collection paths. Each paint step pushes shifts onto the shared GameView offset and pops
 * the same amounts before returning, so later siblings paint at the right place. Scripts reach the
 * tab operations through the negative ids in getAttribute, setAttribute and invokeMethod.
 */
package unnamed;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tab container: header strip plus one visible panel, with the header strip scrolling along its
 * edge when it is longer than the container.
 */
public final class TabContainer extends Container {
	/**
	 * Can have one child or multiple children.
	 * Special Type: tab.
	 * - tab header
	 * - tab body
	 */
	private Container tabBar;
	/**
	 * Tab that was selected before the last moveNext or movePrevious; saveValue restyles that
	 * header as unfocused.
	 */
	private int previousIndex;
	/**
	 * Edge that carries the headers: 0 top, 1 right, 2 bottom, 3 left.
	 */
	public int position;
	/**
	 * 1 draws the full inner frame around the header strip; 0 draws a border that is left open
	 * under the selected header.
	 */
	private int inner;
	/**
	 * When true, only the selected panel is measured and painted, with no headers, borders or
	 * padding gap.
	 */
	private boolean embedded;
	/**
	 * Border thickness and header gap, taken from the first entry of the style's paddings in
	 * prepareLayout.
	 */
	private int padding;
	/**
	 * Index into both children and tabBar.children, and into tabData.
	 */
	private int selectedIndex;
	/**
	 * Shift of the header strip along its edge; each paint clamps it to 0 or below, down to the
	 * visible size minus the strip length.
	 */
	private int scrollOffset;
	/**
	 * Per-frame step added to scrollOffset, set by adjustScroll while the selected header is out
	 * of view.
	 */
	private int scrollSpeed;
	/**
	 * One Object[3] per header, holding the action, unload and load callbacks in that order.
	 */
	private Vector tabData;
	public TabContainer(String positionAttr, String innerAttr, String embeddedAttr) {
		super(false);
		this.pageInfo = "[tab]";
		try {
			// A numeric string is used as it is. Keywords are compared after upper-casing, so
			// "bottom" gives 2, and any other word falls back to top.
			position = Integer.parseInt(positionAttr);
		} catch (NumberFormatException e) {
			positionAttr = positionAttr.toUpperCase();
			if ("RIGHT".equals(positionAttr)) {
				position = 0x01/*RIGHT*/;
			} else if ("BOTTOM".equals(positionAttr)) {
				position = 0x02/*BOTTOM*/;
			} else if ("LEFT".equals(positionAttr)) {
				position = 0x03/*LEFT*/;
			} else {
				position = 0x00/*TOP*/;
			}
		}
		innerAttr = innerAttr.toUpperCase();
		// "inner" in any case, or "1", selects the inner frame; every other value gives the border
		// style.
		inner = !"INNER".equals(innerAttr) && !"1".equals(innerAttr) ? 0x00/*BORDER*/ : 0x01/*INNER*/;
		setType("tabcontainer");
		embedded = MobileUtils.parseBoolean(embeddedAttr);
		// Top and bottom edges get a tabBar built with true, and the two side edges one built with
		// false, so the headers run along the chosen edge.
		switch (position) {
		case 0x00/*TOP*/:
		case 0x02/*BOTTOM*/:
			tabBar = new Container(true);
			break;
		case 0x01/*RIGHT*/:
		case 0x03/*LEFT*/:
			tabBar = new Container(false);
			break;
		}
		tabData = new Vector();
	}
	/**
	 * Releases the header strip before the panels, then drops the callback list. applyStyles and
	 * saveState check tabBar for null, so they still work after this call.
	 */
	public final void release() {
		tabBar.release();
		tabBar = null;
		tabData = null;
		super.release();
	}
	public final void paint(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		if (!paintEnabled) {
			return;
		}
		if (!debugging || getVisibilityState() != 0x00/*STATE_PARTIAL*/) {
			return;
		}
		// resolvePosition's result decides whether the clip is set outright or intersected with
		// the current one.
		final boolean useAbsoluteClip = resolvePosition(GameView.pendingDx, GameView.pendingDy);
		if (useAbsoluteClip) {
			setClipTo(graph, left, top, width, height);
		} else {
			clipTo(graph, left, top, width, height);
		}
		// Taps are hit-tested against the screen position, as Widget.paint records it.
		screenX = GameView.pendingDx + left;
		screenY = GameView.pendingDy + top;
		onscreen = true;
		// Embedded mode paints the selected panel alone, so no header, border or content shift is
		// applied.
		if (embedded) {
			children.get(selectedIndex).paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
		} else if (children.size > 0) {
			paintByPosition(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			paintContent(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
		}
		restoreClip(graph);
		// Removes the resolved position from the shared offset, after the clip is restored, before
		// control goes back to the parent.
		GameView.addOffset(-resolvedX, -resolvedY);
	}
	private void paintByPosition(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		switch (position) {
		case 0x00/*TOP*/:
			paintTop(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			break;
		case 0x01/*RIGHT*/:
			paintRight(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			break;
		case 0x02/*BOTTOM*/:
			paintBottom(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			break;
		case 0x03/*LEFT*/:
			paintLeft(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			break;
		}
	}
	private void paintTop(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		// Paints the header strip across the top and then the border pieces. scrollOffset is
		// clamped here and nudged by adjustScroll, so each frame can move the strip a little
		// further.
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		int offsetX = 0;
		int tabHeaderWidth = 0;
		// offsets[i] is the far edge of header i plus its trailing gap, measured from the strip
		// start. With widths 30 and 40 and padding 2, it is {32, 74}.
		final int[] offsets = new int[tabCount];
		// Scrolling applies only when the strip plus two paddings is wider than the container. For
		// example, tabBar.width 130, padding 5 and width 100 give 140, so scrollOffset stays
		// within -40..0.
		if ((tabHeaderWidth = tabBar.width + (padding << 1)) > width) {
			scrollOffset += scrollSpeed;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < width - tabHeaderWidth) {
				scrollOffset = width - tabHeaderWidth;
			}
		}
		// The headers paint at the scroll shift plus one padding inset. The inset is popped right
		// after, but the scroll shift stays until the end, so the borders scroll with the headers.
		GameView.addOffset(scrollOffset + padding, padding);
		/* scrollable header */
		tabBar.paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
				containerOffsetY, containerClipMaxX, containerClipMaxY);
		GameView.addOffset(-padding, -padding);
		/* paint header borders */
		// The borders are placed at the shared offset, as the headers are.
		graph.translate(GameView.pendingDx, GameView.pendingDy);
		graph.setColor(style.borderColors != null ? style.borderColors[0] : 0x00/*AttributeNames.BLACK*/);
		for (int i = 0; i < tabCount; i++) {
			// left
			graph.fillRect(left + offsetX - i, top, padding, padding + tabBar.height);
			offsetX += tabHeaders.get(i).width + padding;
			offsets[i] = offsetX;
			// Only the selected header's edges are handed to adjustScroll. The near edge of tab 0
			// is the strip start.
			if (selectedIndex == i) {
				adjustScroll(offsets[i], selectedIndex == 0 ? 0 : offsets[i - 1], width);
			}
		}
		// right
		graph.fillRect(left + tabBar.width + padding, top, padding, padding + tabBar.height);
		if (inner == 0x01/*INNER*/) {
			// right
			graph.fillRect(left + width - padding, top, padding, padding + tabBar.height);
			// top
			graph.fillRect(left, top, width, padding);
			// bottom
			graph.fillRect(left, top + tabBar.height, tabBar.width + padding, padding);
		} else {
			// top
			graph.fillRect(left, top, tabBar.width + padding, padding);
			// bottom
			// draw tab content border
			if (selectedIndex != 0) {
			// The bottom line is split around the selected header to leave an opening into the
			// panel. With offsets {32, 74} and tab 1 selected, this piece spans 0..31 and the next
			// starts at 73.
			graph.fillRect(left, top + tabBar.height, offsets[selectedIndex - 1] - selectedIndex, padding);
			}
			// When the last tab is selected, the line continues only past the strip's right end.
			// Otherwise it starts after the selected header and reaches the wider of the container
			// and the strip.
			if (selectedIndex == tabCount - 1) {
			graph.fillRect(left + tabBar.width + padding, top + tabBar.height, width - tabBar.width, padding);
			} else {
				final int minRight = Math.max(width, tabBar.width + padding);
			graph.fillRect(left + offsets[selectedIndex] - selectedIndex, top + tabBar.height, minRight - offsets[selectedIndex] + selectedIndex, padding);
			}
		}
		graph.translate(-GameView.pendingDx, -GameView.pendingDy);
		// Pops the scroll shift that was left in place for the borders, so the shared offset is
		// back to its value on entry.
		GameView.addOffset(-scrollOffset, 0);
	}
	private void paintBottom(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		// Moves the whole strip to the bottom edge. For example, height 200, tabBar.height 20 and
		// padding 4 give a shift of 172, which is popped at the end together with the scroll
		// shift.
		int offsetY = height - (tabBar.height + (padding << 1));
		GameView.addOffset(0, offsetY);
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		int offsetX = 0;
		int tabHeaderWidth = 0;
		final int[] offsets = new int[tabCount];
		if ((tabHeaderWidth = tabBar.width + (padding << 1)) > width) {
			scrollOffset += scrollSpeed;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < width - tabHeaderWidth) {
				scrollOffset = width - tabHeaderWidth;
			}
		}
		GameView.addOffset(scrollOffset + padding, padding);
		/* scrollable header */
		tabBar.paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
						containerOffsetY, containerClipMaxX, containerClipMaxY);
		GameView.addOffset(-padding, -padding);
		/* paint header borders */
		graph.translate(GameView.pendingDx, GameView.pendingDy);
		graph.setColor(style.borderColors != null ? style.borderColors[0] : 0x00/*AttributeNames.BLACK*/);
		for (int i = 0; i < tabCount; i++) {
			// left
			graph.fillRect(left + offsetX - i, top, padding, padding + tabBar.height);
			offsetX += tabHeaders.get(i).width + padding;
			offsets[i] = offsetX;
			if (selectedIndex == i) {
				adjustScroll(offsets[i], selectedIndex == 0 ? 0 : offsets[i - 1], width);
			}
		}
		// right
		graph.fillRect(left + tabBar.width + padding, top, padding, padding + tabBar.height);
		if (inner == 0x01/*INNER*/) {
			// right
			graph.fillRect(left + width - padding, top, padding, padding + tabBar.height);
			// top
			graph.fillRect(left, top, tabBar.width + padding, padding);
			// bottom
			graph.fillRect(left, top + tabBar.height, width, padding);
		} else {
			// top
			// draw tab content border
			if (selectedIndex != 0) {
			// Mirror of the top layout: the open gap is in the top line, which faces the panel
			// above the strip.
			graph.fillRect(left, top, offsets[selectedIndex - 1] - selectedIndex, padding);
			}
			if (selectedIndex == tabCount - 1) {
			graph.fillRect(left + tabBar.width + padding, top, width - tabBar.width, padding);
			} else {
				final int minRight = Math.max(width, tabBar.width + padding);
			graph.fillRect(left + offsets[selectedIndex] - selectedIndex, top, minRight - offsets[selectedIndex] + selectedIndex, padding);
			}
			// bottom
			graph.fillRect(left, top + tabBar.height, tabBar.width + padding, padding);
		}
		graph.translate(-GameView.pendingDx, -GameView.pendingDy);
		GameView.addOffset(-scrollOffset, -offsetY);
	}
	private void paintRight(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		// Moves the vertical strip to the right edge. For example, width 240, tabBar.width 50 and
		// padding 4 give a shift of 182.
		int offsetX = width - (tabBar.width + (padding << 1));
		GameView.addOffset(offsetX, 0);
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		int offsetY = 0;
		final int[] offsets = new int[tabCount];
		int tabHeaderHeight = 0;
		// Vertical strips scroll once the strip height plus one padding exceeds the container
		// height, with the same clamp range rule as horizontally.
		if ((tabHeaderHeight = tabBar.height + padding) > height) {
			scrollOffset += scrollSpeed;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < height - tabHeaderHeight) {
				scrollOffset = height - tabHeaderHeight;
			}
		}
		GameView.addOffset(padding, padding + scrollOffset);
		/* scrollable header */
		tabBar.paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
				containerOffsetY, containerClipMaxX, containerClipMaxY);
		GameView.addOffset(-padding, -padding);
		/* paint header borders */
		graph.translate(GameView.pendingDx, GameView.pendingDy);
		graph.setColor(style.borderColors != null ? style.borderColors[0] : 0x00/*AttributeNames.BLACK*/);
		for (int i = 0; i < tabCount; i++) {
			// top
			graph.fillRect(left, top + offsetY - i, padding + padding + tabBar.width, padding);
			offsetY += tabHeaders.get(i).height + padding;
			offsets[i] = offsetY;
			if (selectedIndex == i) {
				adjustScroll(offsets[i], selectedIndex == 0 ? 0 : offsets[i - 1], height);
			}
		}
		// bottom
		graph.fillRect(left, top + tabBar.height, padding + padding + tabBar.width, padding);
		if (inner == 0x01/*INNER*/) {
			// bottom
			graph.fillRect(left, top + height - padding, padding + padding + tabBar.width, padding);
			// right
			graph.fillRect(left + tabBar.width + padding, top, padding, height);
			// left
			graph.fillRect(left, top, padding, tabBar.height);
		} else {
			// right
			graph.fillRect(left + tabBar.width + padding, top, padding, padding + tabBar.height);
			// left
			// draw tab content border
			if (selectedIndex != 0) {
			// The left line, which faces the panel, gets the opening next to the selected header.
			graph.fillRect(left, top, padding, offsets[selectedIndex - 1] - selectedIndex);
			}
			if (selectedIndex == tabCount - 1) {
			graph.fillRect(left, top + tabBar.height, padding, height - tabBar.height);
			} else {
				final int minBottom = Math.max(height, tabBar.height + padding);
			graph.fillRect(left, top + offsets[selectedIndex] - selectedIndex, padding, minBottom - offsets[selectedIndex] + selectedIndex);
			}
		}
		graph.translate(-GameView.pendingDx, -GameView.pendingDy);
		// Undoes both the edge shift and the scroll shift that were kept for the border drawing.
		GameView.addOffset(-offsetX, -scrollOffset);
	}
	private void paintLeft(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		int offsetY = 0;
		final int[] offsets = new int[tabCount];
		int tabHeaderHeight = 0;
		// Left-edge variant; it needs no edge shift because the strip already sits at the
		// container origin.
		if ((tabHeaderHeight = tabBar.height + padding) > height) {
			scrollOffset += scrollSpeed;
			if (scrollOffset > 0) {
				scrollOffset = 0;
			} else if (scrollOffset < height - tabHeaderHeight) {
				scrollOffset = height - tabHeaderHeight;
				scrollSpeed = 0;
			}
		}
		GameView.addOffset(padding, padding + scrollOffset);
		/* scrollable header */
		tabBar.paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
				containerOffsetY, containerClipMaxX, containerClipMaxY);
		GameView.addOffset(-padding, -padding);
		/* paint header borders */
		graph.translate(GameView.pendingDx, GameView.pendingDy);
		graph.setColor(style.borderColors != null ? style.borderColors[0] : 0x00/*AttributeNames.BLACK*/);
		for (int i = 0; i < tabCount; i++) {
			// top
			graph.fillRect(left, top + offsetY - i, padding + padding + tabBar.width, padding);
			offsetY += tabHeaders.get(i).height + padding;
			offsets[i] = offsetY;
			if (selectedIndex == i) {
				adjustScroll(offsets[i], selectedIndex == 0 ? 0 : offsets[i - 1], height);
			}
		}
		// bottom
		graph.fillRect(left, top + tabBar.height, padding + padding + + tabBar.width, padding);
		if (inner == 0x01/*INNER*/) {
			// bottom
			graph.fillRect(left, top + height - padding, padding + padding + tabBar.width, padding);
			// left
			graph.fillRect(left, top, padding, height);
			// right
			graph.fillRect(left + tabBar.width + padding, top, padding, tabBar.height);
		} else {
			// left
			graph.fillRect(left, top, padding, padding + tabBar.height);
			// right
			// draw tab content border
			if (selectedIndex != 0) {
			// Here the right line faces the panel, so it carries the opening next to the selected
			// header.
			graph.fillRect(left + tabBar.width + padding, top, padding, offsets[selectedIndex - 1]  - selectedIndex);
			}
			if (selectedIndex == tabCount - 1) {
			graph.fillRect(left + tabBar.width + padding, top + tabBar.height, padding, height - tabBar.height);
			} else {
				final int minBottom = Math.max(height, tabBar.height + padding);
			graph.fillRect(left + tabBar.width + padding, top + offsets[selectedIndex] - selectedIndex, padding, minBottom - offsets[selectedIndex] + selectedIndex);
			}
		}
		graph.translate(-GameView.pendingDx, -GameView.pendingDy);
		GameView.addOffset(0, -scrollOffset);
	}
	private void paintContent(Graphics graph, int containerX, int containerY, int containerWidth, int containerHeight,
			int containerOffsetX, int containerOffsetY, int containerClipMaxX, int containerClipMaxY) {
		// Moves the panel clear of the header strip. For top, with tabBar.height 20 and padding 4,
		// the panel starts 24 down; for left it moves right by the strip width plus two paddings.
		switch (position) {
		case 0x00/*TOP*/:
			GameView.addOffset(0, tabBar.height + padding);
			children.get(selectedIndex).paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			GameView.addOffset(0, -(tabBar.height + padding));
			break;
		// For the right and bottom edges the strip sits on the far side, so the panel paints at
		// the container origin.
		case 0x01/*RIGHT*/:
		case 0x02/*BOTTOM*/:
			children.get(selectedIndex).paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			break;
		case 0x03/*LEFT*/:
			GameView.addOffset((tabBar.width + (padding << 1)), 0);
			children.get(selectedIndex).paint(graph, containerX, containerY, containerWidth, containerHeight, containerOffsetX,
		containerOffsetY, containerClipMaxX, containerClipMaxY);
			GameView.addOffset(-(tabBar.width + (padding << 1)), 0);
			break;
		}
	}
	/**
	 * Here farEdge is the selected header's far edge, nearEdge its near edge and visibleSize the visible
	 * width or height, all before the scrollOffset shift. The speed doubles each frame: -1, -2,
	 * -4, -8, -16, -32, then back to -1, and the same on the positive side. repaint and invalidate
	 * keep frames coming until the header is in view, and then the speed drops to 0.
	 */
	private void adjustScroll(int farEdge, int nearEdge, int visibleSize) {
		if (farEdge + scrollOffset > visibleSize) {
			// Keeps doubling while the header stays past the far edge. For example, farEdge 120,
			// scrollOffset -10 and visibleSize 100 give 110 > 100, so the speed goes -1, -2, and
			// so on.
			scrollSpeed = scrollSpeed == 0 || scrollSpeed < -16 ? -1 : scrollSpeed << 1;
			tabBar.repaint();
			invalidate();
		} else if (nearEdge + scrollOffset < 0) {
			scrollSpeed = scrollSpeed == 0 || scrollSpeed > 16 ? 1 : scrollSpeed << 1;
			tabBar.repaint();
			invalidate();
		} else {
			scrollSpeed = 0;
		}
	}
	public final void measure(int parentWidth, int parentHeight) {
		super.measure(parentWidth, parentHeight);
		// Resolves the target size from the style first, then from the widget's own value; a
		// percent is of the parent, so 50% of 240 gives 120.
		int specifiedWidth = style.widthValue != -1 ? 
				(style.widthIsPercent ? parentWidth * style.widthValue / 100 : style.widthValue) :
				(widthIsPercent ? parentWidth * this.specifiedWidth / 100 : this.specifiedWidth);
		int specifiedHeight = style.heightValue != -1 ? 
				(style.heightIsPercent ? parentHeight * style.heightValue / 100 : style.heightValue) :
				(heightIsPercent ? parentHeight * this.specifiedHeight / 100 : this.specifiedHeight);
		// An embedded panel simply takes the whole resolved size.
		if (embedded) {
			Widget selectedChild = children.get(selectedIndex);
			selectedChild.constrainWidth(specifiedWidth);
			selectedChild.constrainHeight(specifiedHeight);
			selectedChild.measure(parentWidth, parentHeight);
		} else {
			switch (position) {
			case 0x00/*TOP*/:
			case 0x02/*BOTTOM*/:
				layoutHorizontal(parentWidth, parentHeight);
				break;
			case 0x01/*RIGHT*/:
			case 0x03/*LEFT*/:
				layoutVertical(parentWidth, parentHeight);
				break;
			}
		}
		// Runs after the children are measured, so this container's size is based on their final
		// sizes.
		clampSize();
		resolveSize(parentWidth, parentHeight);
	}
	public final Container scrollPages(int x, int y) {
		// Page scrolling goes to the selected panel, which must be a Container.
		return ((Container)children.get(selectedIndex)).scrollPages(x, y);
	}
	private void layoutHorizontal(int parentWidth, int parentHeight) {
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		// With no headers, neither the strip nor the panel is measured here.
		if (tabCount > 0) {
			if (padding != 0) {
				tabBar.mergeStyle(new Layout());
			}
			int maxHeaderHeight = 0;
			// An unlimited width keeps the headers on one line. Their heights are read, and then
			// every header is forced to the tallest height and the strip is measured again.
			tabBar.measure(Integer.MAX_VALUE, parentHeight);
			for (int i = 0; i < tabCount; i++) {
				Widget header = tabHeaders.get(i);
				maxHeaderHeight = Math.max(header.height, maxHeaderHeight);
			}
			for (int i = 0; i < tabCount; i++) {
				Widget header = tabHeaders.get(i);
				/* adjust height */
				header.constrainHeight(maxHeaderHeight);
				header.heightIsPercent = false;
			}
			tabBar.measure(Integer.MAX_VALUE, parentHeight);
			/* run layout algo */
			Widget selectedChild = children.get(selectedIndex);
			final int specifiedWidth = style.widthValue != -1 ? 
					(style.widthIsPercent ? parentWidth * style.widthValue / 100 : style.widthValue) :
					(widthIsPercent ? parentWidth * this.specifiedWidth / 100 : this.specifiedWidth);
			final int specifiedHeight = style.heightValue != -1 ? 
					(style.heightIsPercent ? parentHeight * style.heightValue / 100 : style.heightValue) :
					(heightIsPercent ? parentHeight * this.specifiedHeight / 100 : this.specifiedHeight);
			selectedChild.constrainWidth(specifiedWidth);
			// The panel gets the container height minus the strip and two paddings. For example,
			// 300 - 8 - 20 gives 272.
			selectedChild.constrainHeight(specifiedHeight - (padding << 1) - tabBar.height);
			selectedChild.measure(parentWidth, parentHeight);
		}
	}
	private void layoutVertical(int parentWidth, int parentHeight) {
		final ElementList tabHeaders = tabBar.children;
		final int tabCount = tabHeaders.size;
		if (tabCount > 0) {
			if (padding != 0) {
				tabBar.mergeStyle(new Layout());
			}
			int maxHeaderWidth = 0;
			int maxHeaderHeight = 0;
			// Side strips measure within the parent, then every header is given both the widest
			// width and the tallest height so the column is even.
			tabBar.measure(parentWidth, parentHeight);
			for (int i = 0; i < tabCount; i++) {
				Widget header = tabHeaders.get(i);
				maxHeaderHeight = Math.max(header.height, maxHeaderHeight);
				maxHeaderWidth = Math.max(header.width, maxHeaderWidth);
			}
			for (int i = 0; i < tabCount; i++) {
				Widget header = tabHeaders.get(i);
				/* adjust size */
				header.constrainHeight(maxHeaderHeight);
				header.constrainWidth(maxHeaderWidth);
				// Clears percent sizing so the fixed sizes set just above are not rescaled against
				// the parent.
				header.widthIsPercent = header.heightIsPercent = false;
			}
			tabBar.measure(parentWidth, parentHeight);
			/* run layout algo */
			Widget selectedChild = children.get(selectedIndex);
			final int specifiedWidth = style.widthValue != -1 ? 
					(style.widthIsPercent ? parentWidth * style.widthValue / 100 : style.widthValue) :
					(widthIsPercent ? parentWidth * this.specifiedWidth / 100 : this.specifiedWidth);
			final int specifiedHeight = style.heightValue != -1 ? 
					(style.heightIsPercent ? parentHeight * style.heightValue / 100 : style.heightValue) :
					(heightIsPercent ? parentHeight * this.specifiedHeight / 100 : this.specifiedHeight);
			// The panel loses the strip width and two paddings across; its height is the full
			// resolved height.
			selectedChild.constrainWidth(specifiedWidth - (padding << 1) - tabBar.width);
			selectedChild.constrainHeight(specifiedHeight);
			selectedChild.measure(parentWidth, parentHeight);
		}
	}
	/**
	 * A caption wins over an image. With neither given, it returns null and no header is created.
	 */
	private static Widget createTabHeader(String caption, String image) {
		Widget widget = null;
		if (null != caption) {
			widget = new TextItem(caption, false, "NOWRAP");
		} else if (null != image) {
			widget = new ImageItem(image, 0x00/*SINGLE*/, true);
		}
		if (null != widget) {
			widget.setType("tab");
		}
		return widget;
	}
	public final Widget findById(String id) {
		Widget result;
		if ((result = tabBar.findById(id)) == null) {
			result = super.findById(id);
		}
		return result;
	}
	/**
	 * The callback triple is stored only when a header was made, so tabData stays aligned index
	 * for index with tabBar.children.
	 */
	public final Widget addTab(String caption, String image, Object actionFunc, Object unloadFunc, Object loadFunc) {
		Widget header = createTabHeader(caption, image);
		if (null != header) {
			tabBar.addChild(header);
			tabData.addElement(new Object[] { actionFunc, unloadFunc, loadFunc });
		}
		return header;
	}
	/**
	 * Replaces the header at an existing index instead of growing the list. The new header keeps
	 * the old one's focus state, and that slot's callbacks are overwritten in place. An index at
	 * or past the panel count leaves the new header unattached.
	 */
	private Widget insertTab(int index, String caption, String image, Object actionFunc, Object unloadFunc, Object loadFunc) {
		Widget header = createTabHeader(caption, image);
		if (index < children.size) {
			Widget oldHeader = tabBar.children.get(index);
			header.focusable = oldHeader.focusable;
			oldHeader.reparent(header);
			Object[] data = (Object[])tabData.elementAt(index);
			data[0] = actionFunc;
			data[1] = unloadFunc;
			data[2] = loadFunc;
		}
		return header;
	}
	/**
	 * Puts newContent in the place of panel index through reparent; an index past the end does
	 * nothing.
	 */
	private void setTab(int index, Container newContent) {
		if (index < children.size) {
			children.get(index).reparent(newContent);
		}
	}
	/**
	 * Returns null when the index is at or past the panel count.
	 */
	private Container getTab(int index) {
		Container content = null;
		if (index < children.size) {
			/* getTab only applies to div tabcontent */
			content = (Container)children.get(index);
		}
		return content;
	}
	/**
	 * Panels go straight into children with their parent set here, separate from the header list.
	 */
	public final void addPanel(Container body) {
		children.add(body);
		body.parent = this;
	}
	/**
	 * Headers live in tabBar rather than in children, so they are restyled one by one here;
	 * prepareLayout then pushes the merged style down to the panels.
	 */
	public final void applyStyles(Hashtable newStyle) {
		super.applyStyles(newStyle);
		if (tabBar != null) {
			int tabCount = tabBar.children.size;
			while (--tabCount >= 0) {
				tabBar.children.get(tabCount).applyStyles(newStyle);
			}
		}
		prepareLayout();
	}
	/**
	 * Derives the padding and the style that each panel inherits from this container's style.
	 */
	private void prepareLayout() {
		Layout mergedStyle = null;
		/* backup layout info for childs */
		mergedStyle = new Layout();
		/* copy own style */
		mergedStyle.copyFrom(this.style);
		if (!embedded) {
			// Only the first paddings entry sets the border thickness, whatever the edge.
			padding = mergedStyle.paddings != null ? mergedStyle.paddings[0] : 0;
			if (this.style.paddings != null) {
				// The paddings index equals the position value, so the panel's padding on the
				// header side is zeroed; that gap is already drawn as the border.
				switch (position) {
				case 0x00/*TOP*/:
					/* adjust tab content position */
					mergedStyle.paddings[0] = 0;
					break;
				case 0x01/*RIGHT*/:
					/* adjust tab content position */
					mergedStyle.paddings[1] = 0;
					break;
				case 0x02/*BOTTOM*/:
					/* adjust tab content position */
					mergedStyle.paddings[2] = 0;
					break;
				case 0x03/*LEFT*/:
					/* adjust tab content position */
					mergedStyle.paddings[3] = 0;
				}
			}
		}
		// Only panels receive the merged style; headers are styled through applyStyles.
		for (int i = children.size; --i >= 0;) {
			children.get(i).mergeStyle(mergedStyle);
		}
	}
	/**
	 * Activates the selected tab: its header becomes focusable and is restyled, and pageInfo and
	 * dataObject take the tab's first and second callbacks. Returns the header and the second
	 * callback.
	 */
	public final Object[] saveState(Hashtable newStyle) {
		Widget header = null;
		if (tabBar != null) {
			header = tabBar.children.get(selectedIndex);
			header.focusable = true;
			header.applyStyles(newStyle);
			pageInfo = ((Object[])tabData.elementAt(selectedIndex))[0];
			dataObject = ((Object[])tabData.elementAt(selectedIndex))[1];
		}
		focusable = true;
		return new Object[] { header, dataObject };
	}
	/**
	 * Deactivates the previously selected header and returns the selected tab's third callback
	 * through extraObject. The bounds check keeps a removed previous index from being read.
	 */
	public final Object saveValue(Hashtable newStyle) {
		Object value = null;
		if (tabBar != null) {
			if (tabBar.children.size > previousIndex) {
				Widget header = tabBar.children.get(previousIndex);
				header.focusable = false;
				header.applyStyles(newStyle);
				extraObject = ((Object[])tabData.elementAt(selectedIndex))[2];
			}
		}
		focusable = false;
		return extraObject;
	}
	/**
	 * Top and bottom strips react to the left and right keys, side strips to up and down; all
	 * other keys are ignored.
	 */
	public final void onKey(int keyCode, Hashtable newStyle) {
		switch (position) {
		case 0x00/*TOP*/:
		case 0x02/*BOTTOM*/:
			if (keyCode == CookieJar.keyRight) {
				moveNext(newStyle);
			} else if (keyCode == CookieJar.keyLeft) {
				movePrevious(newStyle);
			}
			break;
		case 0x03/*LEFT*/:
		case 0x01/*RIGHT*/:
			if (keyCode == CookieJar.keyDown) {
				moveNext(newStyle);
			} else if (keyCode == CookieJar.keyUp) {
				movePrevious(newStyle);
			}
		}
	}
	private void moveNext(Hashtable newStyle) {
		if (selectedIndex < tabBar.children.size - 1) {
			// previousIndex records the old tab before the increment, so saveValue restyles the
			// header being left.
			previousIndex = selectedIndex++;
			saveValue(newStyle);
			Container.notifyChanged();
			tabBar.repaint();
			// Event 8 is posted only when the selection actually changed; at the last tab nothing
			// happens.
			CookieJar.postEvent((byte) 8);
		}
	}
	private void movePrevious(Hashtable newStyle) {
		if (selectedIndex > 0) {
			previousIndex = selectedIndex--;
			saveValue(newStyle);
			Container.notifyChanged();
			tabBar.repaint();
			CookieJar.postEvent((byte) 8);
		}
	}
	/**
	 * Adds page entries for this tab in an order that depends on the header edge. Only the
	 * selected panel is visited.
	 */
	public final void collectPages(boolean implicit, Vector out, Vector seed) {
	switch (position) {
	case 0x00/*TOP*/:
		collectHeaderFirst(implicit, out, seed);
		break;
	case 0x02/*BOTTOM*/:
		collectContentFirst(implicit, out, seed);
		break;
	case 0x01/*RIGHT*/:
		collectStacked(implicit, out);
		break;
	case 0x03/*LEFT*/:
		collectReversed(implicit, out);
		break;
	}
	}
	private void collectChild(int index, boolean implicit, Vector out, Vector seed) {
		Widget child = children.get(index);
		// A panel that is not a Container adds no entries.
		if (child instanceof Container) {
			((Container) child).collectPages(implicit, out, seed);
		}
	}
	private void collectHeaderFirst(boolean implicit, Vector out, Vector seed) {
		int oldSize = out.size();
		int childCount = tabBar.children.size;
		for (int i = 0; i < childCount; i++) {
			// The seed gets one reference to this per header, and it is added as its own entry
			// before the panel's entries.
			seed.addElement(this);
		}
		out.addElement(seed);
		collectChild(selectedIndex, implicit, out, new Vector());
		// The hint group is the index of the header entry just added.
		CookieJar.setHintGroup(oldSize);
	}
	private void collectContentFirst(boolean implicit, Vector out, Vector seed) {
		collectChild(selectedIndex, implicit, out, new Vector());
		int childCount = tabBar.children.size;
		int oldSize = out.size();
		for (int i = 0; i < childCount; i++) {
			seed.addElement(this);
		}
		out.addElement(seed);
		// For the bottom edge the panel's entries come first, and the hint group points at the
		// header entry that follows them.
		CookieJar.setHintGroup(oldSize);
	}
	/**
	 * Appends this to the end of every entry the selected panel produced. If out is still empty, a
	 * new entry holding only this is added. setHintItem points at the last element of the first
	 * entry.
	 */
	private void collectStacked(boolean implicit, Vector out) {
	int oldSize = out.size();
	collectChild(selectedIndex, implicit, out, new Vector());
	int newSize = out.size();
	Vector nameSlot = null;
	// Only entries created by the selected panel are changed. For example, with 2 entries before
	// and 3 added, this is appended to entries 2, 3 and 4, and the hint group is 2.
	for (int i = oldSize; i < newSize; i++) {
		nameSlot = (Vector) out.elementAt(i);
		nameSlot.addElement(this);
	}
	CookieJar.setHintGroup(oldSize);
	if (out.size() > 0) {
		nameSlot = (Vector) out.elementAt(0);
	} else {
		nameSlot = new Vector();
		nameSlot.addElement(this);
		out.addElement(nameSlot);
	}
	CookieJar.setHintItem(nameSlot.size() - 1);
	}
	/**
	 * Like collectStacked, but this goes to the front of each entry, so setHintItem points at
	 * element 0.
	 */
	private void collectReversed(boolean implicit, Vector out) {
	int oldSize = out.size();
	collectChild(selectedIndex, implicit, out, new Vector());
	int newSize = out.size();
	Vector nameSlot = null;
	for (int i = oldSize; i < newSize; i++) {
		nameSlot = (Vector) out.elementAt(i);
		nameSlot.insertElementAt(this, 0);
	}
	CookieJar.setHintGroup(oldSize);
	if (out.size() > 0) {
		nameSlot = (Vector) out.elementAt(0);
	} else {
		nameSlot = new Vector();
		nameSlot.addElement(this);
		out.addElement(nameSlot);
	}
	CookieJar.setHintItem(0);
	}
	private void removeTab(int index) {
	if (tabBar.removeChildAt(index)) {
		tabData.removeElementAt(index);
		if (removeChildAt(index)) {
			if (children.size > 0) {
				// When a tab before the selection is removed, the index steps down so the same tab
				// stays selected. For example, with tabs 0..3, selection 3 and removal of 1, the
				// selection becomes 2.
				if (selectedIndex > index) {
					previousIndex = selectedIndex;
					selectedIndex--;
				} else if (selectedIndex == index) {
					/* the removed tab was selected: select its predecessor */
					if (selectedIndex != 0) {
						selectedIndex--;
					}
					// Reapplies the active styling and callbacks for whichever tab now holds the
					// selection. After removing tab 0, the next tab slides into index 0.
					saveState(CookieJar.styleSheets);
				}
			}
		}
	}
	}
	/**
	 * Ids not handled here return false so the caller can look elsewhere; the method ids report a
	 * marker object instead of a value.
	 */
	public final boolean getAttribute(ValueStack result, int id) {
	if (!super.getAttribute(result, id)) {
		switch (id) {
		case -134:
			result.setBoolean(embedded);
			break;
		case -135:
		case -136:
		case -137:
		case -138:
		case -141:
		case -142:
		case -143:
			result.setObject(Constants.methodMarker);
			break;
		default:
			return false;
		}
	}
	return true;
	}
	public final boolean setAttribute(int id, boolean isInt, Object value, int intValue) {
	if (!super.setAttribute(id, isInt, value, intValue)) {
		switch (id) {
		case -134:
			// A value that can't be read as a boolean resets embedded to false.
			this.embedded = MobileUtils.toBooleanOrDefault(value, false);
			break;
		default:
			return false;
		}
	}
	return true;
	}
	/**
	 * Script entry point for the tab operations. Unlike the attribute methods, an unknown id
	 * throws instead of returning false.
	 */
	public final boolean invokeMethod(ValueStack result, Function thisObj, int id, ValueStack args) {
		if (!super.invokeMethod(result, thisObj, id, args)) {
			switch (id) {
			case -135:
				/* addTab */
				Widget tab = addTab(args.textOrNull(0), args.textOrNull(1), args.getObject(2), args.getObject(3), args.getObject(4));
				/* addPanel */
				addPanel((Container)args.getObject(5));
				// Styles are reapplied so the new header and panel get the current sheets and
				// padding, and scrolling restarts at the strip start.
				applyStyles(CookieJar.styleSheets);
				scrollOffset = 0;
				result.setObject(tab);
				CookieJar.postEvent((byte) 1);
				break;
			case -136:
				// Removing a tab also resets the strip scroll, because the header widths and
				// offsets change.
				removeTab(args.getInt());
				scrollOffset = 0;
				CookieJar.postEvent((byte) 1);
				break;
			case -137:
				// Arguments are the index, caption, image and the three callbacks, in that order.
				insertTab(args.getInt(0), args.textOrNull(1), args.textOrNull(2), args.getObject(3), args.getObject(4), args.getObject(5));
				applyStyles(CookieJar.styleSheets);
				CookieJar.postEvent((byte) 1);
				break;
			case -138:
				setTab(args.getInt(0), (Container)args.getObject(1));
				applyStyles(CookieJar.styleSheets);
				CookieJar.postEvent((byte) 1);
				break;
			case -139:
				result.setObject(getTab(args.getInt(0)));
				break;
			case -141:
				result.setInt(children.size);
				break;
			case -143:
				movePrevious(CookieJar.styleSheets);
				break;
			case -142:
				moveNext(CookieJar.styleSheets);
				break;
			default:
				// Reached only when the superclass did not handle the id either.
				throw new NoSuchElementException("no such method");
			}
		}
		return true;
	}
}
