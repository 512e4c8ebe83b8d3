/*
 * A full-screen MIDP GameCanvas that draws a splash and a loading counter, renders frames by
 * painting every WidgetManager layer through a clip and flushing only what changed, and turns key
 * and pointer input into game key handling, swipe handlers, menu scroll events, taps and softkey
 * scripts. repaintRect builds a dirty rectangle that renderFrame consumes and zeroes. Public
 * static fields hold shake, clip and dirty state that other code can set. Pointer callbacks rely
 * on press, drag, release order: pointerPressed stores the hit bounds and dragged widget that the
 * other two read. writeScreenshot writes the screen as run-length encoded rows.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// MIDP GameCanvas view — menu UI, gesture handling, softkeys, screenshot.
public final class GameView extends GameCanvas
{
	/**
	 * Pending dirty rectangle as x, y, width, height; zero width and height mean nothing to paint.
	 */
	private int[] clipRect = new int[4];
	// Frame shake / clip state
	public static int shakeX = 0;
	public static int shakeY = 0;
	/**
	 * While true, applyShake runs its widening clip animation once per painted frame and then
	 * clears this flag.
	 */
	public static boolean shaking = false;
	public static boolean dirty;
	/**
	 * applyClip treats the bitwise AND of these four equal to Integer.MIN_VALUE as no clip, which
	 * holds when all four keep this value.
	 */
	public static int clipX = Integer.MIN_VALUE;
	public static int clipY = Integer.MIN_VALUE;
	public static int clipW = Integer.MIN_VALUE;
	public static int clipH = Integer.MIN_VALUE;
	/**
	 * Forces renderFrame to paint; cleared at the end of a painted or skipped frame and by
	 * drawSplash.
	 */
	public static boolean fullRepaint;
	private Graphics gfx;
	public int shakeStep;
	private CookieJar game;
	/**
	 * Set by applyClip or applyShake while an animation runs, so renderFrame resets the
	 * translation and asks for another full repaint.
	 */
	private boolean needsFlush;
	/**
	 * Translation applied by applyClip, reset to zero before each painted frame.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Vertical movement between the last two drag events over activeMenu.
	 */
	public static int dragDelta;
	public static Container activeMenu;
	public static long lastTapTime;
	public static long tapDelayMs = 200L;
	/**
	 * Page and item indexes, in CookieJar.instance.pageLists, of the widget hit by the last press.
	 */
	public static int hitLayer;
	public static int hitItem;
	public static Container tappedWidget;
	/**
	 * Least per-event movement, in pixels, along the main axis for a swipe handler to run.
	 */
	public static int swipeThreshold;
	public static long lastSwipeTime;
	private boolean leftSoftkeyDown;
	private boolean rightSoftkeyDown;
	private Widget pressedSoftkey;
	/**
	 * Stays -1 unless the press landed inside activeMenu; while -1, drags don't scroll.
	 */
	private int lastY;
	private int pressX;
	private int pressY;
	private int dragX;
	private int dragY;
	private Container draggedWidget;
	/**
	 * Bounds of the widget or softkey hit by the last press; pointerReleased checks the release
	 * point against them.
	 */
	private int hitLeft;
	private int hitTop;
	private int hitRight;
	private int hitBottom;
	/**
	 * -1 until the first menu drag; then 0 if that drag went down the screen, 1 if up.
	 */
	private static int dragAxis = -1;
	private boolean showDebug;
	// Offsets accumulated through addOffset, cleared after each frame
	public static int pendingDx;
	public static int pendingDy;

	// Expand the dirty region.
	public final void repaintRect(int x, int y, int w, int h)
	{
		// Rectangles whose width and height add up to zero are ignored.
		if (w + h == 0)
			return;
		if (clipRect[2] != 0 || clipRect[3] != 0) {
			MobileUtils.clipRect(clipRect, x, y, w, h);
			return;
		}
		// An empty accumulator is first set to the rectangle, then passed through the same call
		// used when it already holds one.
		MobileUtils.setRect(clipRect, x, y, w, h);
		MobileUtils.clipRect(clipRect, x, y, w, h);
	}
	
	public GameView(CookieJar game)
	{
		// false asks GameCanvas to keep delivering key events to keyPressed, keyRepeated and
		// keyReleased.
		super(false);
		this.shakeStep = 0;
		// Full screen mode may replace the off-screen buffer, so its Graphics is taken afterwards.
		setFullScreenMode(true);
		this.gfx = getGraphics();
		this.game = game;
		drawSplash();
	}
	
	/**
	 * Drops the game reference and releases the menu, tapped and dragged widgets; hideNotify
	 * checks game for null.
	 */
	public final void release(){
		game = null;
		if(activeMenu!=null) activeMenu.release();
		activeMenu=null;
		if(tappedWidget!=null) tappedWidget.release();
		tappedWidget = null;
		
		if(draggedWidget!=null) draggedWidget.release();
		draggedWidget = null;
	}
	
	private void drawSplash()
	{
		int screenWidth = getWidth();
        int screenHeight = getHeight();
        try
		{
            System.out.println("-----Draw Splash-----");
			gfx.setColor(0xE4F7FD);
			gfx.fillRect(0, 0, this.getWidth(), this.getHeight());
			
			// Any failure loading or drawing the image is swallowed so the filled background is
			// still flushed.
			Image img = Image.createImage("/lobbyMenu/powerdBy.png");
			// The subtraction binds before the shift, so x is (screenWidth - imageWidth) / 2: a
			// 240 px screen and 100 px image give x = 70.
			gfx.drawImage(img, screenWidth-img.getWidth()>>1, screenHeight-31, Graphics.BOTTOM | Graphics.LEFT);
		}
		catch (Exception e)
		{
		}
		flushGraphics();
		fullRepaint = false;
	}
	
	public final void drawCounterDialog()
	{
		int screenWidth = getWidth();
		int screenHeight = getHeight();
		int width = CookieJar.loadingSprite.getWidth();
		int height = CookieJar.loadingSprite.getHeight();
		// Centers the sprite; the subtraction runs before the shift.
		int bgX = screenWidth - width >> 1;
		int bgY = screenHeight - height >> 1;
		// The rounded background is 30 px larger than the sprite and centered, leaving a 15 px
		// margin on each side.
		int bgWidth = width + 30;
		int bgHeight = height + 30;
		int textX = screenWidth - bgWidth >> 1;
		int textY = screenHeight - bgHeight >> 1;
		OemFontWrapper font = OemFontWrapper.createDefault();
		int fontHeight = screenHeight - font.fontHeight >> 1;
		// Eases the shown percentage toward the target without passing it: target 50 from 30 steps
		// 38, 46, 48, 49, 50; a target of 100 jumps straight there.
		int delta = CookieJar.targetPercent - CookieJar.displayPercent;
		if(CookieJar.targetPercent==100)
			CookieJar.displayPercent = 100;
		else if(delta>10)
		{
			CookieJar.displayPercent+=8;
		}else if(delta>6)
		{
			CookieJar.displayPercent+=4;
		}else if(delta>3)
		{
			CookieJar.displayPercent+=2;
		}else if(delta>0)
		{
			CookieJar.displayPercent++;
		}
		int percentX = screenWidth - font.stringWidth(Integer.toString(CookieJar.displayPercent)) >> 1;

		if (CookieJar.loadingSprite != null)
		{
			gfx.setClip(0, 0, screenWidth, screenHeight);
			gfx.setColor(0xDDDDDD);
			gfx.fillRoundRect(textX, textY, bgWidth, bgHeight, 10, 10);
			gfx.setColor(0xFFFFFF);
			gfx.fillRoundRect(textX + 1, textY + 1, bgWidth - 2, bgHeight - 2, 10, 10);
			gfx.translate(bgX, bgY);
			CookieJar.loadingSprite.paint(gfx);
			gfx.translate(-bgX, -bgY);
			CookieJar.loadingSprite.nextFrame();
			gfx.setColor(0);
			font.drawText(gfx, Integer.toString(CookieJar.displayPercent), percentX, fontHeight+1, Graphics.HCENTER, 0, 0, null);
			
			// Each time the animation wraps to frame 0 the transform turns a quarter: 0
			// (TRANS_NONE) to 5 (ROT90) to 3 (ROT180) to 6 (ROT270); 6 and any other value fall to
			// 0 with pivot 0, 0.
			if (CookieJar.loadingSprite.getFrame() == 0)
			{
				int oldMode = CookieJar.spriteTransform;
				byte newMode = 0;
				int pivotX = 0;
				int pivotY = 0;
				switch (oldMode)
				{
					case 0:
						newMode = 5;
						pivotX = width - 1;
						break;
					case 3:
						newMode = 6;
						pivotY = height - 1;
						break;
					case 5:
						newMode = 3;
						pivotX = width - 1;
						pivotY = height - 1;
				}

				CookieJar.loadingSprite.setTransform(newMode);
				CookieJar.loadingSprite.setRefPixelPosition(pivotX, pivotY);
				CookieJar.spriteTransform = newMode;
			}

			// Only the dialog box area is flushed.
			flushGraphics(textX, textY, bgWidth, bgHeight);
		}
	}
	
	public final void renderFrame(boolean isGame)
	{
		int dx = 0;
		int dy = 0;
		int width = 0;
		int height = 0;
		// Paints when dirty, when CookieJar.screenDirty is false, or on a forced full repaint;
		// otherwise only the frame state below is cleared.
		if(dirty || !CookieJar.screenDirty || (fullRepaint))
		{
			int maxX = this.getWidth();
			int maxY = this.getHeight();
			// Cleared first so that only applyClip or applyShake can set it for this frame.
			dirty = false;
			needsFlush = false;
			offsetX = offsetY = 0;
			int yAdjust = 0;
			// The softkey bar height is left out of the clip.
			if(SoftkeyBar.bar!=null){
				yAdjust = SoftkeyBar.bar.height;
			}
			applyClip(gfx, maxX, maxY-yAdjust);
			// Without animation only the accumulated rectangle is drawn and then zeroed; with
			// nothing accumulated, returning here leaves fullRepaint, pendingDx and pendingDy as
			// they were.
			if(!dirty && Widget.paintEnabled)
			{
				if(clipRect[2]!=0 || clipRect[3]!=0)
				{
					dx = clipRect[0];
					dy = clipRect[1];
					width = clipRect[2];
					height = clipRect[3];
					clipRect[3] = 0;
					clipRect[2] = 0;
					clipRect[1] = 0;
					clipRect[0] = 0;
					gfx.setClip(dx, dy, width, height);
				}else
				{
					return; //nothing to paint
				}
			}
			
			applyShake(gfx, maxX, maxY-yAdjust);
			if(isGame){
				gfx.setColor(0xFFFFFF);
				gfx.fillRect(0, 0, maxX, maxY);
			}
			// All layers paint at full size; the Graphics clip limits which pixels change.
			WidgetManager.paintLayers(gfx, 0, 0, maxX, maxY, 0, 0, maxX-0, maxY-0);
			
			if(Widget.paintEnabled)
			{
				// During an animation the whole screen is flushed, otherwise just the dirty
				// rectangle.
				if(dirty)
				{
					flushGraphics();
				}else
				{
					flushGraphics(dx, dy, width, height);
				}
			}
			
			if(needsFlush)
			{
				// Undoes the shake translation and requests a full repaint so the next frame
				// continues the animation.
				gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
				repaintAll();
			}
		}
		
		fullRepaint = false;
		pendingDx = 0;
		pendingDy = 0;
	}
	
	public final void repaintAll(){
		repaintRect(0, 0, getWidth(), getHeight());
		// Posts event code 2, the same code showNotify posts.
		CookieJar.postEvent((byte)2);	
	}
	
	public final void showNotify(){
		this.game.setActive(true);
		
		CookieJar.postEvent((byte)2);
	}
	
	public final void hideNotify()
	{
		if(this.game!=null) this.game.setActive(false);
	}
	
	public final void keyPressed(int keyCode)
	{
		// Keys are ignored while a shake offset remains.
		if (shakeX == 0 && shakeY == 0)
		{
			game.handleKey(keyCode,false);
		}
		
		// KEY_NUM0 is the '0' key. It toggles the debug flag and runs the resize path with the current
		// size.
		if(keyCode == KEY_NUM0)
		{
			showDebug = !showDebug;
			sizeChanged(getWidth(), getHeight());
		}
	}
	
	public final void keyRepeated(int keyCode)
	{
		if (shakeX == 0 && shakeY == 0)
		{
			game.handleKey(keyCode, true);
		}
	}
	
	public final void keyReleased(int keyCode)
	{
		// Only clears the stored key; releases are not forwarded.
		CookieJar.lastKey = 0;
	}
	
	private void applyClip(Graphics gfx, int width, int height)
	{
		// A leftover offset of 1 or -1 is dropped before the shake step.
		if(shakeX == 1)
			shakeX = 0;
		else
		if(shakeX == -1)
		{
			shakeX = 0;
		}
		
		if(shakeX == 0 && shakeY == 0)
		{
			clipW = clipH = clipX = clipY = Integer.MIN_VALUE;
			CookieJar.renderState = CookieJar.renderMode;
			gfx.setClip(0, 0, width, height);
		}else
		{
			// A clip whose top is below the drawable height ends the shake; a clip running past it
			// is trimmed, e.g. height 300, clipY 250, clipH 100 gives clipH 50.
			if((clipX&clipY&clipW&clipH)!=Integer.MIN_VALUE)
			{
				if(clipY>height)
				{
					shakeY = shakeX = 0;
				}else
				if(clipY+clipH>height)
				{
					clipH = height-clipY;
				}
				gfx.setClip(clipX, clipY, clipW, clipH);
			}else
			{
				gfx.setClip(0, 0, width, height);
			}
			
			CookieJar.renderState = 1;
			if(shakeX != 0)
			{
				// Half the remaining shake becomes this frame's offset: shakeX 8 gives offsets 4,
				// 2, 1 and then shakeX reaches 1 and is zeroed.
				offsetX = shakeX>>1;
				shakeX-=offsetX;
				if((shakeX>0)? shakeX== 1: shakeX<0 && shakeX==-1)
				{
					shakeX = 0;
				}
			}
			
			if(shakeY != 0)
			{
				offsetY = shakeY>>1;
				shakeY-=offsetY;
				if((shakeY>0)? shakeY== 1: shakeY<0 && shakeY==-1)
				{
					shakeY = 0;
				}
			}
			
			// Both set so renderFrame flushes the full screen and requests another frame.
			dirty = needsFlush = true;
		}
		
		gfx.translate(offsetX,offsetY);
	}
	
	private void applyShake(Graphics gfx, int width, int height)
	{
		if(shaking)
		{
			// The clip grows around the center: on a 240x320 screen step 2 gives a 120x160
			// rectangle at (60, 80); it ends once width and height shifted by the step are both 0.
			this.shakeStep++;
			int remainingWidth = width>>1;
			int remainingHeight = height>>1;
			int xOffset = width >> this.shakeStep;
			int yOffset = height >> this.shakeStep;
			if(xOffset==0 && yOffset == 0)
			{
				CookieJar.renderState = CookieJar.renderMode;
				this.shakeStep = 0;
				shaking = false;
			}else
			{
				CookieJar.renderState = 0;
				gfx.setClip(xOffset, yOffset, (remainingWidth-xOffset)<<1, (remainingHeight-yOffset)<<1);
				dirty = needsFlush = true;
			}
		}
	}
	
	public final void writeScreenshot(DataOutputStream out)
		throws IOException
	{
		int width = getWidth();
		int height = getHeight();
		// The canvas is painted into an off-screen image so its pixels can be read with getRGB.
		Image img = Image.createImage(width, height);
		int[] rgb = new int[width];
		paint(img.getGraphics());
		// Header is format 1, width, height; each row then follows as runs of a count byte and an
		// ARGB int.
		out.writeInt(1);
		out.writeInt(width);
		out.writeInt(height);
		for(int y = 0; y < height; y++)
		{
			img.getRGB(rgb, 0, width, 0, y, width, 1);
			int color = rgb[0];
			int count = 1;
			for(int i = 1; i < rgb.length; i++)
			{
				// Runs are capped at 127 so the count fits a positive byte and never span rows: a
				// row A, A, B writes (2, A), (1, B).
				if(color != rgb[i] || count >= 127)
				{
					out.writeByte(count);
					out.writeInt(color);
					color = rgb[i];
					count = 1;
				} else
				{
					count++;
				}
			}
			
			out.writeByte(count);
			out.writeInt(color);
		}
		
	}
	
	public final void pointerPressed(int x, int y)
	{
		if (CookieJar.inputLocked)
		{
			return;
		}
		// Clears the state of the previous gesture before the hit tests.
		lastY = -1;
		dragDelta = 0;
		draggedWidget = null;
		leftSoftkeyDown = rightSoftkeyDown = false;
		pressX = x;
		pressY = y;
		dragAxis = -1;
		Vector pages = CookieJar.instance.pageLists;
		// A press inside activeMenu, edges included, enables drag scrolling by recording lastY.
		if (activeMenu != null)
		{
			int menuLeft = activeMenu.screenX;
			int menuTop = activeMenu.screenY;
			int menuRight = menuLeft + activeMenu.width;
			int menuBottom = menuTop + activeMenu.height;
			if(x >= menuLeft && x <= menuRight)
			{
				if(y >= menuTop && y <= menuBottom)
				{
					this.lastY = y;
				}
			}
		}
		// Check global softkey bar hit before per-page widget iteration.
			if(SoftkeyBar.bar!=null &&
					(CookieJar.instance.state==5 ||
							WidgetManager.findWidget("[sofkeys-options]")==null ||
							!WidgetManager.findWidget("[sofkeys-options]").isVisible())){
				int top =  SoftkeyBar.bar.screenY;
				int bottom = top + SoftkeyBar.bar.height;
				// The left softkey is tested first, then the right; their bounds stay in the hit
				// fields for pointerReleased. A press on the bar that misses both falls through to
				// the page scan.
				if(y>=top && y<=bottom){
					hitTop = top;
					hitBottom = bottom;
					this.pressedSoftkey = SoftkeyBar.bar.leftSoftkey;
					int left = pressedSoftkey.screenX;
					hitLeft = left;
					int right = left + pressedSoftkey.width;
					hitRight = right;
					if(x>=hitLeft && x<=hitRight){
						this.leftSoftkeyDown = true;
						return;
					} else {
						this.pressedSoftkey = SoftkeyBar.bar.rightSoftkey;
						left = pressedSoftkey.screenX;
						hitLeft = left;
						right = hitLeft+pressedSoftkey.width;
						hitRight = right;
						if(x>=hitLeft && x<=hitRight){
							this.rightSoftkeyDown = true;
							return;
						}
					}
				}
			}
		// Pages and items are scanned from last to first; the first onscreen item containing the
		// point becomes the dragged widget.
		if(pages!=null){
			int numPages = pages.size();
			while(--numPages>=0){
				Vector pageLayer = (Vector) pages.elementAt(numPages);
				int numElements = pageLayer.size();
				while(--numElements>=0){
					Container item = (Container)pageLayer.elementAt(numElements);
					int left = item.screenX;
					hitLeft = left;
					int top = item.screenY;
					hitTop = top;
					int right = left + item.width;
					hitRight = right;
					int bottom = top + item.height;
					hitBottom = bottom;
					if(item.onscreen && x>=hitLeft){
						if(x<=hitRight && y>=hitTop && y<=hitBottom){
							hitLayer = numPages;
							hitItem = numElements;
							this.draggedWidget = item;
							this.dragX = x;
							this.dragY = y;
							return;
						}
					}
				}
			}
		}
		
	}
	
	public final void pointerDragged(int x, int y)
	{
		if (CookieJar.inputLocked)
		{
			return;
		}

		if (this.draggedWidget != null)
		{
			// Only dragged widgets whose dirty flag is set receive swipe handlers.
			if (this.draggedWidget.dirty)
			{
				// Previous minus current, so dx is positive when the finger moves left and dy when
				// it moves up; swipes are measured per drag event, not from the press.
				int dx = this.dragX - x;
				int dy = this.dragY - y;
				this.dragX = x;
				this.dragY = y;
				boolean isHorizontal = false;
				if (Math.abs(dx) > Math.abs(dy))
				{
					isHorizontal = true;
				}

				// Minimum gap between swipes in milliseconds is renderMode times 4: a renderMode
				// of 50 allows one swipe per 200 ms.
				long delay = CookieJar.renderMode << 2;
				if (System.currentTimeMillis() - delay > lastSwipeTime)
				{
					if (isHorizontal)
					{
						if (dx >= swipeThreshold)
						{
							lastSwipeTime = System.currentTimeMillis();
							CookieJar.runHandler(this.draggedWidget, this.draggedWidget.onShowHandler);
						}
						else if (dx <= -swipeThreshold)
						{
							lastSwipeTime = System.currentTimeMillis();
							CookieJar.runHandler(this.draggedWidget, this.draggedWidget.onHideHandler);
						}
					}
					else if (dy >= swipeThreshold)
					{
						lastSwipeTime = System.currentTimeMillis();
						CookieJar.runHandler(this.draggedWidget, this.draggedWidget.onCloseHandler);
					}
					else if (dy <= -swipeThreshold)
					{
						lastSwipeTime = System.currentTimeMillis();
						CookieJar.runHandler(this.draggedWidget, this.draggedWidget.onOpenHandler);
					}
				}
			}
		}

		if (this.lastY != -1)
		{
			// The scroll sent with event 17 is twice the finger movement.
			dragDelta = y - this.lastY;
			this.lastY = y;
			int positiveDelta = (dragDelta > 0) ? 1 : 0;
			CookieJar.scrollDelta = dragDelta << 1;

			CookieJar.postEvent((byte)17);

			// The first drag fixes the direction; a later drag against it overwrites pressX or
			// pressY with Integer.MIN_VALUE, which the release distance checks compare against.
			if (dragAxis == -1)
			{
				dragAxis = (positiveDelta != 0) ? 0 : 1;
			}
			else if (positiveDelta != 0)
			{
				if (dragAxis != 0)
				{
					this.pressX = Integer.MIN_VALUE;
				}
			}
			else if (dragAxis != 1)
			{
				this.pressY = Integer.MIN_VALUE;
			}
		}
	}
	
	public final void pointerReleased(int finalX, int finalY)
	{
		if (CookieJar.inputLocked)
		{
			return;
		}

		if (this.draggedWidget != null)
		{
			// Tap: released inside the dragged widget, fast enough and not a drag
			if (finalX >= hitLeft && finalX <= hitRight && finalY >= hitTop && finalY <= hitBottom)
			{
				// A tap needs more than tapDelayMs since the last tap and a release within 20 px
				// of the press on both axes.
				if (System.currentTimeMillis() - lastTapTime > tapDelayMs && Math.abs(this.pressX - finalX) < 20 && Math.abs(this.pressY - finalY) < 20)
				{
					// In state 11 a tap first closes the open dialog.
					if (CookieJar.instance.dialog != null && CookieJar.instance.state == 11)
					{
						CookieJar.instance.setDialog(null, false);
					}

					// Recorded for other code to act on; nothing here runs the widget.
					tappedWidget = this.draggedWidget;
					lastTapTime = System.currentTimeMillis();
				}
			}
		}
		else
		{
			String action;
			Widget target;
			if (!this.leftSoftkeyDown && !this.rightSoftkeyDown)
			{
				// [sofkeys-options] dismiss tap
				if (CookieJar.instance.state == 13 && WidgetManager.findWidget("[sofkeys-options]") != null && WidgetManager.findWidget("[sofkeys-options]").isVisible())
				{
					Widget overlay = WidgetManager.findWidget("[sofkeys-options]");
					int overlayLeft = overlay.screenX;
					int overlayTop = overlay.screenY;
					int overlayRight = overlayLeft + overlay.width;
					int overlayBottom = overlayTop + overlay.height;
					if (!(finalX >= overlayLeft && finalX <= overlayRight && finalY >= overlayTop && finalY <= overlayBottom))
					{
						target = WidgetManager.findWidget("[sofkeys-options]");
						action = "Page.toggleSoftkeyOptionsMenu()";
						CookieJar.runScript(target, action);
					}
				}
			}
			// Release over a softkey
			else if (finalX >= hitLeft && finalX <= hitRight && finalY >= hitTop && finalY <= hitBottom && Math.abs(this.pressX - finalX) < 20 && Math.abs(this.pressY - finalY) < 20)
			{
				if (this.leftSoftkeyDown)
				{
					action = SoftkeyBar.bar.leftAction;
				}
				else
				{
					action = SoftkeyBar.bar.rightAction;
				}
				// Softkey scripts run with no target widget.
				target = null;
				CookieJar.runScript(target, action);
			}
		}
		// Ends the gesture so later drags neither scroll nor swipe.
		this.lastY = -1;
		this.draggedWidget = null;
	}
	
	public final void sizeChanged(int w, int h)
	{
		CookieJar.screenWidth = w;
		CookieJar.screenHeight = h;
		// The first widget on layer 5 drops its applied width and height so it is laid out again
		// at the new size.
		if (WidgetManager.layers != null && WidgetManager.layers[5] != null)
		{
			Container menu = (Container) WidgetManager.layers[5].first();
			if(menu != null)
			{
				menu.heightApplied = false;
				menu.widthApplied = false;
				menu.setOnClose(-1);
				menu.constrainHeight(-1);
			}
		}

		// Only when resize notification is on does a resize repaint, post event 16 and, unless
		// skipSplash, redraw the splash.
		if(CookieJar.resizeNotify){
			fullRepaint = true;
			repaintAll();
			CookieJar.postEvent((byte)16);
			if(!CookieJar.skipSplash) drawSplash();
		}
	}
	
	public static void addOffset(int x, int y)
	{
		// Summed until renderFrame zeroes them at the end of a painted or skipped frame.
		pendingDx += x;
		pendingDy += y;
	}
}
