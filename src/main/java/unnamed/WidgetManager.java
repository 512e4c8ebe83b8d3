package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sixteen widget layers. Layers are painted in index order, so higher layers draw over lower ones.
 */
public final class WidgetManager
{
	public static byte[][] resources = new byte[16][];
	public static int pendingActions;
	public static int pendingDepth;
	public static ElementList[] layers = new ElementList[16];
	public static ElementList[] nextLayers = new ElementList[16];
	
	public WidgetManager(){}
	
	public static void disposeLayers()
	{
		// These locals hide the static fields of the same names; the statics are not changed.
		int pendingActions = 0;
		if (layers != null)
		{
			pendingActions = 0;
			
			while (pendingActions < 16)
			{
				if (layers[pendingActions] != null)
				{
					int pendingDepth = layers[pendingActions].size;
					int pendingTarget = 0;
					
					for (; pendingTarget < pendingDepth; pendingTarget++)
					{
						layers[pendingActions].get(pendingTarget).release();
					}
					
					layers[pendingActions].clear();
				}
				
				layers[pendingActions] = null;
				pendingActions++;
			}
		}
		
		// After this, layers and resources are null. Only addWidget, disposeLayer and resetLayers
		// check layers for null.
		nextLayers = null;
		layers = null;
		resources = null;
	}
	
	public static void resetLayers()
	{
		int pendingActions = 0;
		
			if (layers != null)
			{
				pendingActions = 0;
			
				while (pendingActions < 16)
				{
					if (pendingActions == 13 || layers[pendingActions] == null)
					{
						// layer 13 is kept; its widgets are hidden below
					}
					else
					{
						// Lists are cleared without releasing their widgets, unlike disposeLayers.
						layers[pendingActions].clear();
						layers[pendingActions] = null;
					}
					
					pendingActions++;
				}
				
				if (layers[13] != null)
				{
					int pendingDepth = layers[13].size;
				pendingActions = 0;
				Widget labelWidget;
				
					while (pendingActions < pendingDepth)
					{
						(labelWidget = layers[13].get(pendingActions)).setVisible(false);
						pendingActions++;
					}
			}
		}
		
		// Every stored resource is dropped.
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
		if(nextLayers[layer] == null)
		{
			nextLayers[layer] = new ElementList();
		}
		nextLayers[layer].add(w);
	}
	
	public static void swapLayers()
	{
		// The next set is built off-screen and then swapped in whole. The old lists are not
		// released.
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
	
	public static void addWidget(Widget w)
	{
		if (layers != null)
		{
			// Stops at the first layer whose list reports removing w. Each layer visited gets an
			// empty list if it has none.
			for(int i = 0; i < 16; i++)
			{
				if (tryAddToLayer(i, w))
				{
					return;
				}
			}
		}
	}

	public static boolean tryAddToLayer(int layer, Widget w)
	{
		if(layers[layer] == null)
		{
			layers[layer] = new ElementList();
		}
		return layers[layer].remove(w);
	}
	
	public static void paintLayers(Graphics gfx, int x1, int y1, int x2, int y2, int clipX, int clipY, int clipW, int clipH)
	{
		Widget widget = null;
		for(int i =0; i<16; i++)
		{
			if(layers[i]!=null)
			{
				int depth = layers[i].size;
				for(int j =0; j<depth; j++)
				{
					widget = layers[i].get(j);
					if(widget.isHidden())
					{
						// Reset before each widget paints.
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
		for(int i =0; i<16; i++){
			if(layers[i]!=null){
				int depth = layers[i].size;
				for(int j =0; j<depth; j++){
					// Each widget is measured before it is laid out. The softkey bar is only laid
					// out.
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
		int pendingActions = 0;
		Widget target = null;
		Widget widget = null;
		if(itemId!=null)
		{
			// Layers are searched from 0 up, and each list from its last entry. The first match
			// wins, and the softkey bar is checked last. A null id returns null.
			for(int i =0; i<16; i++){
				if(layers[i]!=null){
					pendingActions = layers[i].size;
					while(--pendingActions>=0){
						if((layers[i].get(pendingActions)) instanceof Container){
							target = ((Container)layers[i].get(pendingActions)).findById(itemId);
						}else{
							widget = layers[i].get(pendingActions);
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
		int pendingTarget = 0;
		if(layers[layerIdx]!=null){
			pendingTarget = layers[layerIdx].size;
			
			// The last container on the layer whose isHidden() is true answers, even if its result
			// is null.
			while(--pendingTarget>=0){
				if((layers[layerIdx].get(pendingTarget)) instanceof Container){
					if(layers[layerIdx].get(pendingTarget).isHidden()){
						return ((Container)layers[layerIdx].get(pendingTarget))
								.scrollPages(totalWidth, y);
					}
				}
			}
		}
					
		return null;
	}
	
	/* ================================================================
	 * findFirstAt(int layerIndex, int scrollAmount)
	 * Asks the topmost visible container on a layer for the item at the
	 * given scroll offset.
	 * ================================================================ */
	public static Container findFirstAt(int layerIdx, int scrollY)
	{
		int idx = 0;
		if(layers[layerIdx]!=null){
			idx = layers[layerIdx].size;
			while(--idx>=0){
				if((layers[layerIdx].get(idx)) instanceof Container){
					if(layers[layerIdx].get(idx).isHidden()){
						return ((Container)layers[layerIdx].get(idx))
								.scrollPixels(scrollY);
					}
				}
			}
		}
					
		return null;
	}

	public static void collectItems(int layerIdx, Vector source)
	{
		int count = 0;
		if(layers[layerIdx]!=null){
			count = layers[layerIdx].size;
			while(--count >= 0){
				if((layers[layerIdx].get(count)) instanceof Container){
					((Container)layers[layerIdx].get(count))
						.collectPages(false, source, new Vector());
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
				if((layers[layerIdx].get(count)) instanceof Container){
					((Container)layers[layerIdx].get(count))
						.resetScroll();
				}
			}
		}
	}

	public static byte[] getResource(int resIndex)
	{
		// Index 0 to 15. The array is null after disposeLayers.
		return resources[resIndex];
	}

	public static void setResource(int resIndex, byte[] data)
	{
		resources[resIndex] = data;
	}
}
