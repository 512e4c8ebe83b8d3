/*
 * Keeps sixteen static layers of widgets, painted from index 0 up so higher indexes draw on top,
 * while findWidget searches from index 0 and returns the first match. A second array, nextLayers,
 * is filled by addToNextLayer and replaces the live layers whole in swapLayers. A parallel table
 * holds byte arrays by index. Containers on a layer are asked for pages, scroll positions and
 * items found by offset; other widgets are only painted, measured, laid out and marked dirty.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WidgetManager
{
	/**
	 * Sixteen slots read and written by index through getResource and setResource, with no bounds
	 * or null checks.
	 */
	public static byte[][] resources = new byte[16][];
	/**
	 * Both zeroed before each visible widget is painted.
	 */
	public static int pendingActions;
	public static int pendingDepth;
	/**
	 * Index is the drawing order; each slot is created lazily and may be null.
	 */
	public static ElementList[] layers = new ElementList[16];
	public static ElementList[] nextLayers = new ElementList[16];
	
	public WidgetManager(){}
	
	/**
	 * Releases every widget on every layer before clearing the lists.
	 */
	public static void disposeLayers()
	{
		int layer = 0;
		if (layers != null)
		{
			layer = 0;
			
			while (layer < 16)
			{
				if (layers[layer] != null)
				{
					int count = layers[layer].size;
					int i = 0;
					
					for (; i < count; i++)
					{
						layers[layer].get(i).release();
					}
					
					layers[layer].clear();
				}
				
				layers[layer] = null;
				layer++;
			}
		}
		
		// After this, layers and resources are null. Only removeWidget, disposeLayer and resetLayers
		// check layers for null.
		nextLayers = null;
		layers = null;
		resources = null;
	}
	
	/**
	 * Drops every layer except 13, whose widgets are kept but hidden; resources get a fresh table
	 * even when layers is null.
	 */
	public static void resetLayers()
	{
		int i = 0;
		
			if (layers != null)
			{
				i = 0;
			
				while (i < 16)
				{
					if (i == 13 || layers[i] == null)
					{
						// layer 13 is kept; its widgets are hidden below
					}
					else
					{
						layers[i].clear();
						layers[i] = null;
					}
					
					i++;
				}
				
				if (layers[13] != null)
				{
					int count = layers[13].size;
				i = 0;
				
					while (i < count)
					{
						layers[13].get(i).setVisible(false);
						i++;
					}
			}
		}
		
		resources = new byte[16][];
	}

	public static void disposeLayer(int layer)
	{
		if(layers!=null && layers[layer]!=null)
		{
			layers[layer].clear();
		}
	}

	public static void addToNextLayer(int layer, Widget w)
	{
		// The list for a slot is created on first use.
		if(nextLayers[layer] == null)
		{
			nextLayers[layer] = new ElementList();
		}
		nextLayers[layer].add(w);
	}
	
	public static void swapLayers()
	{
		// The previous live array is dropped without releasing its widgets.
		layers = nextLayers;
		nextLayers = new ElementList[16];
	}

	public static void addToLayer(int layer, Widget w){
		if(layers[layer] == null)
		{
			layers[layer] = new ElementList();
		}

		layers[layer].add(w);
	}
	
	/**
	 * Stops at the first layer, lowest index first, that held the widget; copies on later layers
	 * stay.
	 */
	public static void removeWidget(Widget w)
	{
		if (layers != null)
		{
			for(int i = 0; i < 16; i++)
			{
				if (removeFromLayer(i, w))
				{
					return;
				}
			}
		}
	}

	public static boolean removeFromLayer(int layer, Widget w)
	{
		if(layers[layer] == null)
		{
			// A null slot gets an empty list as a side effect of the lookup.
			layers[layer] = new ElementList();
		}
		return layers[layer].remove(w);
	}
	
	public static void paintLayers(Graphics gfx, int x1, int y1, int x2, int y2, int clipX, int clipY, int clipW, int clipH)
	{
		Widget widget = null;
		// Layer 0 paints first, so later layers cover it; only visible widgets that have been
		// measured are painted.
		for(int i =0; i<16; i++)
		{
			if(layers[i]!=null)
			{
				int depth = layers[i].size;
				for(int j =0; j<depth; j++)
				{
					widget = layers[i].get(j);
					if(widget.isVisible())
					{
						WidgetManager.pendingActions = 0;
						WidgetManager.pendingDepth = 0;
						if (widget.measured)
						{
							// Layer 5 is painted at the origin with the widget's own size
							if (i == 5)
							{
								widget.paint(gfx, 0, 0, widget.width, widget.height, clipX, clipY, clipW, clipH);
							}
							else
							{
								widget.paint(gfx, x1, y1, x2, y2, clipX, clipY, clipW, clipH);
							}
						}
					}
				}
			}
		}
	}
	
	public static void resizeLayers(int screenWidth, int screenHeight)
	{
		// Each widget is measured and then laid out at the new size; the softkey bar is only laid
		// out.
		for(int i =0; i<16; i++){
			if(layers[i]!=null){
				int depth = layers[i].size;
				for(int j =0; j<depth; j++){
					layers[i].get(j)
					.measure(screenWidth, screenHeight);
					
					layers[i].get(j).layout(screenWidth, screenHeight, 0, true);
				}
			}
		}
		
		if(SoftkeyBar.bar!=null){
			SoftkeyBar.bar.layout(screenWidth, screenHeight, 0, true);
		}
	}
	
	public static void tickLayers()
	{
		// Marks every widget, visible or not, then the softkey bar.
		for(int i =0; i<16; i++)
		{
			if(layers[i]!=null)
			{
				int depth = layers[i].size;
				for(int j =0; j<depth; j++)
				{
					layers[i].get(j)
						.markSubtreeDirty();
				}
			}
		}
		
		if(SoftkeyBar.bar!=null)
		{
			SoftkeyBar.bar.markSubtreeDirty();
		}
	}
	
	public static Widget findWidget(String itemId)
	{
		int index = 0;
		Widget target = null;
		Widget widget = null;
		// A null id returns null at once; otherwise the softkey bar is checked only after all
		// layers miss.
		if(itemId!=null)
		{
			for(int i =0; i<16; i++){
				if(layers[i]!=null){
					index = layers[i].size;
					while(--index>=0){
						// Containers search their subtree with findById; other widgets match on
						// widgetId.
						if((layers[i].get(index)) instanceof Container){
							target = ((Container)layers[i].get(index)).findById(itemId);
						}else{
							widget = layers[i].get(index);
							if(itemId.equals(widget.widgetId)){
								target = widget;
							}
						}
						if(target!=null) return target;
					}
				}
			}
			
			if(SoftkeyBar.bar!=null && itemId.equals(SoftkeyBar.bar.widgetId)){
				return SoftkeyBar.bar;
			}
		}
		
		return target;
	}
	
	public static Container findItemAt(int layerIdx, int totalWidth, int y)
	{
		int index = 0;
		if(layers[layerIdx]!=null){
			index = layers[layerIdx].size;
			
			// The last container on the layer whose isVisible() is true answers, even if its result
			// is null.
			while(--index>=0){
				if((layers[layerIdx].get(index)) instanceof Container){
					if(layers[layerIdx].get(index).isVisible()){
						return ((Container)layers[layerIdx].get(index))
								.scrollPages(totalWidth, y);
					}
				}
			}
		}
					
		return null;
	}
	
	/* ================================================================
	 * findFirstAt(int layerIdx, int scrollY)
	 * Asks the topmost visible container on a layer for the item at the
	 * given scroll offset.
	 * ================================================================ */
	public static Container findFirstAt(int layerIdx, int scrollY)
	{
		int idx = 0;
		if(layers[layerIdx]!=null){
			idx = layers[layerIdx].size;
			while(--idx>=0){
				// Non-container widgets are skipped; as in findItemAt, the last visible container
				// answers even with null.
				if((layers[layerIdx].get(idx)) instanceof Container){
					if(layers[layerIdx].get(idx).isVisible()){
						return ((Container)layers[layerIdx].get(idx))
								.scrollPixels(scrollY);
					}
				}
			}
		}
					
		return null;
	}

	public static void collectItems(int layerIdx, Vector pageLists)
	{
		int count = 0;
		if(layers[layerIdx]!=null){
			count = layers[layerIdx].size;
			// Each container, last first, adds its pages to pageLists, each call with a fresh
			// scratch Vector.
			while(--count >= 0){
				if((layers[layerIdx].get(count)) instanceof Container){
					((Container)layers[layerIdx].get(count))
						.collectPages(false, pageLists, new Vector());
				}
			}
		}
	}
	
	public static void refreshLayer(int layerIdx)
	{
		int count = 0;
		if(layers[layerIdx]!=null){
			count = layers[layerIdx].size;
			while(--count >= 0){
				// Each container on the layer has its scroll reset; other widgets are left alone.
				if((layers[layerIdx].get(count)) instanceof Container){
					((Container)layers[layerIdx].get(count))
						.resetScroll();
				}
			}
		}
	}

	public static byte[] getResource(int resIndex)
	{
		// After disposeLayers the table is null until resetLayers recreates it.
		return resources[resIndex];
	}

	public static void setResource(int resIndex, byte[] data)
	{
		resources[resIndex] = data;
	}
}
