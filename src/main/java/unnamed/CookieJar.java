package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.brivonix.morpheus.MorpheusMidlet;

/**
 * The engine. It owns the canvas, the cookies, the stylesheet table and the page lists that focus
 * moves over. One thread loads pages and images, another runs the frame loop: events, tweens,
 * layout and paint.
 */
public final class CookieJar implements Runnable {
	public static CookieJar instance;
	public static boolean running;
	public static Hashtable styleSheets = new Hashtable();
	public static Hashtable cookies = new Hashtable();
	public static String cookieRecordName = "cookies";
	/**
	 * Rules every page starts with, before its own: the softkey bar, the popups that the engine
	 * shows and the items of an open menu list.
	 */
	private static final String defaultStyle = "softkeys { background-color: #d8d8d8; padding: 1 2; }"
			+ " .softkey-right { text-align: right; } popup { background-color: #ffffff; border: 1 #404040; padding: 2; }"
			+ " menulistitem { background-color: #ffffff; padding: 0 2; } menulistitem:focus { background-color: #c8dcff; }";

	public static int screenWidth;
	public static int screenHeight;
	public static int defaultWidth;
	public static int defaultHeight;
	/**
	 * Pixels a window scrolls for one page of content.
	 */
	public static int pageSize = 100;

	public static int keyUp;
	public static int keyDown;
	public static int keyLeft;
	public static int keyRight;
	public static int keySelect;
	public static int keyBackspace = -8;
	public static int keySoftLeft = -6;
	public static int keySoftRight = -7;
	public static int lastKey;
	/**
	 * Letters of the keys 0 to 9, then # and *, in multi-tap order.
	 */
	public static char[][] keyLetters = {
			{ ' ', '0' }, { '.', ',', '?', '!', '1' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
			{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' },
			{ 'p', 'q', 'r', 's', '7' }, { 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' },
			{ '#' }, { '*', '+' }
	};
	/**
	 * Frames in one caret blink cycle.
	 */
	public static int caretBlinkPeriod = 10;

	public static boolean inputLocked;
	public static int scrollDelta;
	/**
	 * Milliseconds a frame lasts; renderState is what the current frame uses.
	 */
	public static int renderMode = 50;
	public static int renderState = 50;
	public static boolean screenDirty;
	public static boolean skipSplash;
	public static boolean resizeNotify;
	public static int spriteTransform;
	public static Sprite loadingSprite;
	public static int targetPercent;
	public static int displayPercent;

	/**
	 * 0 starting, 1 page shown, 5 loading, 11 dialog shown, 13 options menu open.
	 */
	public int state;
	public Object dialog;
	public Vector pageLists = new Vector();
	public Interpreter interpreter;

	private MorpheusMidlet midlet;
	private Display display;
	private GameView canvas;
	private int events;
	private boolean active = true;
	private Vector tweens = new Vector();
	/**
	 * The href and method of each link, and the containers whose onload runs when the page is shown.
	 */
	private Hashtable links = new Hashtable();
	private Vector loads = new Vector();
	private Hashtable groups = new Hashtable();
	private Vector history = new Vector();
	private byte[] loadedPage;
	private String loadedUrl;
	private boolean loadFailed;
	private Container focused;
	/**
	 * The focused item of the page, which gets the focus back when a popup over it closes.
	 */
	private Container pageFocus;
	private int listsLayer = 5;
	private int focusGroup;
	private int focusItem;
	private int hintGroup = -1;
	private int hintItem = -1;
	private MenuList openList;
	private static ValueStack scratch = new ValueStack();
	private static final Object eventLock = new Object();

	public CookieJar(MorpheusMidlet midlet, Display display) {
		instance = this;
		this.midlet = midlet;
		this.display = display;
		String saved = (String) MobileUtils.loadRecord(cookieRecordName);
		if (saved != null) {
			cookies = MobileUtils.parseCookies(saved);
		}
		canvas = new GameView(this);
		screenWidth = defaultWidth = canvas.getWidth();
		screenHeight = defaultHeight = canvas.getHeight();
		pageSize = screenHeight >> 1;
		keyUp = canvas.getKeyCode(Canvas.UP);
		keyDown = canvas.getKeyCode(Canvas.DOWN);
		keyLeft = canvas.getKeyCode(Canvas.LEFT);
		keyRight = canvas.getKeyCode(Canvas.RIGHT);
		keySelect = canvas.getKeyCode(Canvas.FIRE);
		try {
			Image strip = Image.createImage("/lobbyMenu/loading.png");
			loadingSprite = new Sprite(strip, strip.getHeight(), strip.getHeight());
		} catch (Exception e) {
			loadingSprite = new Sprite(Image.createImage(16, 16));
		}
		display.setCurrent(canvas);
		resizeNotify = true;
		running = true;
		loadPage(midlet.getAppProperty("starturl"), null);
		new Thread(this).start();
		new Thread(new Runnable() {
			public void run() {
				fetchLoop();
			}
		}).start();
	}

	public static GameView getCanvas() {
		return instance.canvas;
	}

	public static int screenWidth() {
		return screenWidth;
	}

	public static int screenHeight() {
		return screenHeight;
	}

	public static String emptyTitle() {
		return MorpheusMidlet.backLabel;
	}

	public static String emptyLabel() {
		return "";
	}

	/**
	 * Events are kept as bits until the frame loop takes them. They have a lock of their own, as
	 * the display's thread posts them while the frame loop may wait for that thread to paint.
	 */
	public static void postEvent(byte event) {
		if (instance != null) {
			synchronized (eventLock) {
				instance.events |= 1 << event;
			}
		}
	}

	public static void setState(byte newState) {
		instance.state = newState;
		postEvent((byte) 2);
	}

	public final void setActive(boolean on) {
		active = on;
		if (on) {
			GameView.fullRepaint = true;
			canvas.repaintAll();
		}
	}

	/**
	 * Page lists are collected again on every layout; TabContainer uses these two to say which
	 * group and which entry of it keep the focus.
	 */
	public static void setHintGroup(int group) {
		instance.hintGroup = group;
	}

	public static void setHintItem(int item) {
		instance.hintItem = item;
	}

	/**
	 * A changed text runs the change handler of the nearest container that has one.
	 */
	public static void notifyChange(TextItem item, Object userData) {
		Container c = item.parent;
		while (c != null && c.onChange == null) {
			c = c.parent;
		}
		if (c != null) {
			runHandler(c, c.onChange);
		}
		postEvent((byte) 1);
	}

	/**
	 * A handler is a script function, called with the widget as this and as its argument, the
	 * name of one, or an action string.
	 */
	public static void runHandler(Widget target, Object handler) {
		if (handler == null || instance == null) {
			return;
		}
		if (handler instanceof String && ((String) handler).indexOf('(') != -1) {
			runScript(target, (String) handler);
			return;
		}
		synchronized (instance) {
			try {
				Function function = handler instanceof Function ? (Function) handler : null;
				if (function == null && instance.interpreter != null
						&& instance.interpreter.getNamed(scratch, handler.toString())) {
					function = scratch.getFunction();
				}
				if (function == null) {
					return;
				}
				ValueStack args = new ValueStack(1);
				args.setObject(0, target);
				function.call(new ValueStack(), target, args);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			instance.afterScript();
		}
	}

	/**
	 * Runs an action string such as Page.get(s:id,s:null, s:name): a global, a method and literal
	 * arguments, "s:" for a string (s:null is null), "i:" for an int. "exit" and "back" are the
	 * engine's own.
	 */
	public static void runScript(Widget target, String action) {
		if (action == null || instance == null) {
			return;
		}
		action = action.trim();
		if ("exit".equals(action)) {
			instance.exit();
			return;
		}
		if ("back".equals(action)) {
			instance.back();
			return;
		}
		synchronized (instance) {
			if (instance.interpreter == null) {
				return;
			}
			try {
				int open = action.indexOf('(');
				String callee = open == -1 ? action : action.substring(0, open).trim();
				ValueStack args = new ValueStack(0);
				if (open != -1) {
					String list = action.substring(open + 1, action.lastIndexOf(')')).trim();
					if (list.length() > 0) {
						String[] parts = WordTokenizer.getInstance(list, ",").toArray();
						for (int i = 0; i < parts.length; i++) {
							String arg = parts[i].trim();
							if (arg.startsWith("i:")) {
								args.setInt(i, Integer.parseInt(arg.substring(2)));
							} else {
								arg = arg.startsWith("s:") ? arg.substring(2) : arg;
								args.setObject(i, "null".equals(arg) ? null : arg);
							}
						}
						args.count = parts.length;
					}
				}
				ValueStack result = new ValueStack();
				int dot = callee.lastIndexOf('.');
				if (dot == -1) {
					instance.interpreter.getNamed(result, callee);
					result.getFunction().call(result, instance.interpreter, args);
				} else if (instance.interpreter.getNamed(result, callee.substring(0, dot))) {
					Function object = result.toScriptable();
					object.callMethod(result, object, callee.substring(dot + 1), args);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			instance.afterScript();
		}
	}

	/**
	 * The options menu is open while its popup is shown.
	 */
	private void afterScript() {
		if (state == 1 || state == 13) {
			Widget options = WidgetManager.layers == null ? null : WidgetManager.findWidget("[sofkeys-options]");
			state = options != null && options.isVisible() ? 13 : 1;
		}
		postEvent((byte) 1);
	}

	public final void setDialog(Object newDialog, boolean show) {
		if (dialog != null) {
			WidgetManager.disposeLayer(14);
		}
		dialog = newDialog;
		if (show && dialog != null) {
			Container box = (Container) dialog;
			box.saveTree(box, styleSheets, false, false);
			box.setVisible(true);
			WidgetManager.addToLayer(14, box);
			state = 11;
		} else if (state == 11) {
			state = 1;
		}
		postEvent((byte) 1);
	}

	/**
	 * A popup with the title and the message, centred over the page.
	 */
	private void showError(String title, String message) {
		Container box = new Container(false);
		box.setPopup();
		box.widgetId = "[dialog]";
		box.addChild(new TextItem(title, false, null));
		box.addChild(new TextItem(message, false, null));
		box.setWidth("90%");
		setDialog(box, true);
	}

	private void exit() {
		running = false;
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	private void back() {
		if (history.size() > 1) {
			history.removeElementAt(history.size() - 1);
			String url = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
			loadPage(url, null);
		} else {
			exit();
		}
	}

	/**
	 * Queues a page request; a body makes it a post. Input stays locked and the loading dialog
	 * shows until the answer is built.
	 */
	public final synchronized void loadPage(String url, byte[] body) {
		String resolved = MobileUtils.resolveUrl(AppState.getBaseUrl(), url, false);
		Vector request = new Vector();
		request.addElement(body == null ? "GET" : "POST");
		request.addElement(resolved);
		request.addElement(body);
		request.addElement(null);
		request.addElement(null);
		request.addElement(null);
		((Vector) AppState.requestQueues.elementAt(0)).addElement(request);
		inputLocked = true;
		screenDirty = true;
		state = 5;
		targetPercent = 0;
		displayPercent = 0;
		notify();
	}

	/**
	 * Sends the page's named values, encoded by ValueStreamWriter, and loads the answer.
	 */
	private void submit(String url) {
		Hashtable values = new Hashtable();
		for (Enumeration names = groups.keys(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			Object value = ((Group) groups.get(name)).resolveText(true);
			if (value != null) {
				values.put(name, value instanceof Vector || value instanceof String ? value : value.toString());
			}
		}
		ValueStreamWriter out = new ValueStreamWriter();
		try {
			out.writeHashtable(values);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		loadPage(url, out.toByteArray());
	}

	/**
	 * The network side: page requests first, then image requests. A page answer is handed to the
	 * frame loop, which builds it.
	 */
	private void fetchLoop() {
		while (running) {
			Vector request = null;
			boolean page = false;
			synchronized (this) {
				Vector pages = (Vector) AppState.requestQueues.elementAt(0);
				Vector images = (Vector) AppState.requestQueues.elementAt(1);
				if (pages.size() > 0 && loadedPage == null && !loadFailed) {
					request = (Vector) pages.elementAt(0);
					pages.removeElementAt(0);
					page = true;
				} else if (images.size() > 0 && state != 5) {
					request = (Vector) images.elementAt(0);
					images.removeElementAt(0);
				} else {
					try {
						wait(200);
					} catch (InterruptedException e) {
					}
					continue;
				}
			}
			String url = (String) request.elementAt(1);
			try {
				byte[] data = fetch((String) request.elementAt(0), url, (byte[]) request.elementAt(2), page);
				synchronized (this) {
					if (page) {
						loadedUrl = url;
						loadedPage = data;
					} else {
						AppState.storeImage(url, Image.createImage(data, 0, data.length));
						postEvent((byte) 1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				synchronized (this) {
					if (page) {
						loadFailed = true;
					} else {
						AppState.imageCache.remove(url);
					}
				}
			}
		}
	}

	/**
	 * One HTTP exchange with the cookies of the host, a gzip body where the server sends one, and
	 * the Set-Cookie answers kept.
	 */
	private byte[] fetch(String method, String url, byte[] body, boolean page) throws Exception {
		HttpConnection c = (HttpConnection) Connector.open(url);
		try {
			String host = c.getHost();
			c.setRequestMethod(body == null ? HttpConnection.GET : HttpConnection.POST);
			c.setRequestProperty("Accept-Encoding", "gzip");
			Hashtable jar = (Hashtable) cookies.get(host);
			if (jar != null && jar.get("cookie") != null) {
				c.setRequestProperty("Cookie", (String) jar.get("cookie"));
			}
			if (body != null) {
				c.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			for (int i = 0; c.getHeaderFieldKey(i) != null; i++) {
				if ("set-cookie".equals(c.getHeaderFieldKey(i).toLowerCase())) {
					keepCookie(host, c.getHeaderField(i));
				}
			}
			if (status != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + status + " " + url);
			}
			long length = c.getLength();
			InputStream in = c.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
				if (page && length > 0) {
					targetPercent = (int) (bytes.size() * 90 / length);
				}
			}
			in.close();
			byte[] data = bytes.toByteArray();
			if ("gzip".equals(c.getHeaderField("Content-Encoding"))) {
				data = MobileUtils.gunzip(data);
			}
			return data;
		} finally {
			c.close();
		}
	}

	/**
	 * Each host keeps one table, in the form the cookie record holds: "cookie" is the name=value
	 * pair the server set last and "expires" its expiry.
	 */
	private static void keepCookie(String host, String header) {
		Hashtable jar = (Hashtable) cookies.get(host);
		if (jar == null) {
			jar = new Hashtable();
			cookies.put(host, jar);
		}
		String[] fields = WordTokenizer.getInstance(header, ";").toArray();
		jar.put("cookie", fields[0].trim());
		for (int i = 1; i < fields.length; i++) {
			String field = fields[i].trim();
			if (field.toLowerCase().startsWith("expires=")) {
				jar.put("expires", field.substring(8));
			}
		}
	}

	/**
	 * The frame loop: a loaded page is built, events lay out and scroll, tweens step, and the
	 * canvas paints, or shows the loading dialog while a page loads. Painting runs outside the
	 * engine's lock, as flushing waits for the display's thread, which may be waiting for a key to
	 * be handled.
	 */
	public final void run() {
		Widget.debugging = true;
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				if (loadedPage != null) {
					byte[] data = loadedPage;
					loadedPage = null;
					try {
						showPage(loadedUrl, (Hashtable) new TypedStreamReader(data).readObject());
					} catch (Exception e) {
						e.printStackTrace();
						loadFailed = true;
					}
				}
				if (loadFailed) {
					loadFailed = false;
					if (SoftkeyBar.bar == null) {
						// The start page could not load: an empty window stands in, with Exit.
						Hashtable window = new Hashtable();
						window.put("tag", "window");
						Hashtable page = new Hashtable();
						page.put("body", window);
						showPage(midlet.getAppProperty("starturl"), page);
					}
					unlock();
					showError(MorpheusMidlet.errorLabel, MorpheusMidlet.networkErrorMessage);
				}
				if (active) {
					step();
				}
			}
			if (active) {
				try {
					if (state == 5) {
						canvas.drawCounterDialog();
					} else {
						canvas.renderFrame(true);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			long wait = renderState - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
			}
		}
	}

	private void unlock() {
		inputLocked = false;
		screenDirty = false;
		targetPercent = 100;
		state = 1;
		skipSplash = true;
		GameView.fullRepaint = true;
		canvas.repaintAll();
	}

	private void step() {
		if (state == 5) {
			return;
		}
		if (GameView.tappedWidget != null) {
			Container tapped = GameView.tappedWidget;
			GameView.tappedWidget = null;
			if (openList == null && GameView.hitLayer < pageLists.size()) {
				focus(GameView.hitLayer, GameView.hitItem);
			}
			Container touched = tapped;
			while (touched != null && touched.onTouch == null) {
				touched = touched.parent;
			}
			runHandler(touched, touched == null ? null : touched.onTouch);
			activate(tapped);
		}
		for (int i = tweens.size(); --i >= 0;) {
			Tween tween = (Tween) tweens.elementAt(i);
			boolean grouped = false;
			for (int j = tweens.size(); --j >= 0 && !grouped;) {
				grouped = tweens.elementAt(j) instanceof TweenGroup && ((TweenGroup) tweens.elementAt(j)).children.contains(tween);
			}
			if (!grouped && tween.running && !tween.update()) {
				postEvent((byte) 2);
			}
		}
		int taken;
		synchronized (eventLock) {
			taken = events;
			events = 0;
		}
		if ((taken & (1 << 17)) != 0) {
			Container scrolled = WidgetManager.findFirstAt(5, scrollDelta);
			if (scrolled != null) {
				runHandler(scrolled, scrolled.onScroll);
			}
			taken |= 1 << 1;
		}
		if ((taken & (1 << 16)) != 0) {
			defaultWidth = screenWidth;
			defaultHeight = screenHeight;
			pageSize = screenHeight >> 1;
		}
		if ((taken & (1 << 1 | 1 << 8 | 1 << 10 | 1 << 16)) != 0) {
			relayout();
		}
	}

	/**
	 * Measures and lays out every layer, collects the page lists again and keeps the focus on the
	 * same container where it still stands. While a menu list is open its items are the lists, and
	 * the focus stays on the item that holds it.
	 */
	private void relayout() {
		WidgetManager.resizeLayers(screenWidth, screenHeight);
		Vector lists = new Vector();
		hintGroup = -1;
		hintItem = -1;
		int[] layers = { 14, 11, 10, 5 };
		int layer = 0;
		for (int i = 0; i < layers.length && lists.size() == 0; i++) {
			WidgetManager.collectItems(layer = layers[i], lists);
		}
		pageLists = lists;
		Container keep = layer == 5 && listsLayer != 5 ? pageFocus : focused;
		listsLayer = layer;
		if (openList != null) {
			canvas.repaintAll();
			return;
		}
		int group = -1;
		int item = 0;
		for (int g = 0; g < lists.size() && group == -1; g++) {
			int at = ((Vector) lists.elementAt(g)).indexOf(keep);
			if (at != -1) {
				group = g;
				item = keep instanceof TabContainer && focusGroup == g ? focusItem : at;
			}
		}
		if (group == -1 && keep != null && hintGroup != -1) {
			group = Math.min(hintGroup, lists.size() - 1);
			item = Math.max(hintItem, 0);
		}
		focusGroup = Math.max(group, 0);
		focusItem = item;
		if (focusedItem() != focused) {
			focus(focusGroup, focusItem);
		}
		GameView.fullRepaint = true;
		canvas.repaintAll();
	}

	private Container focusedItem() {
		if (focusGroup >= pageLists.size()) {
			return null;
		}
		Vector group = (Vector) pageLists.elementAt(focusGroup);
		return focusItem < group.size() ? (Container) group.elementAt(focusItem) : null;
	}

	/**
	 * The old item is styled unfocused and runs the handler that saveValue hands back, then its
	 * leave handler; the new one is styled focused and runs the handler that saveState hands back,
	 * then its enter handler.
	 */
	private void focus(int group, int item) {
		Container old = focused;
		focusGroup = group;
		focusItem = item;
		focused = focusedItem();
		if (listsLayer == 5) {
			pageFocus = focused;
		}
		if (old == focused) {
			return;
		}
		if (old != null && old.children != null) {
			runHandler(old, old.saveValue(styleSheets));
			runHandler(old, old.onLeave);
		}
		if (focused != null) {
			Object[] entered = focused.saveState(styleSheets);
			runHandler((Widget) entered[0], entered[1]);
			runHandler(focused, focused.onEnter);
		}
		postEvent((byte) 1);
	}

	/**
	 * Select on an item: its action handler, a link's page or post, a toggle, a text box, a menu
	 * list, or the action string it carries.
	 */
	private void activate(Container item) {
		if (openList != null) {
			int picked = openList.items.children.indexOf(item);
			closeList(picked == -1 ? openList.selectedIndex : picked);
			return;
		}
		if (item.onAction != null) {
			runHandler(item, item.onAction);
			return;
		}
		String[] link = (String[]) links.get(item);
		if (link != null && link[0] != null) {
			if ("post".equals(link[1])) {
				submit(link[0]);
			} else {
				loadPage(link[0], null);
			}
			return;
		}
		Widget child = item.children.size > 0 ? item.children.get(0) : null;
		if (child instanceof ToggleItem) {
			((ToggleItem) child).toggle();
		} else if (child instanceof TextItem && ((TextItem) child).isTextBox) {
			((TextItem) child).handleInput(keySelect, display, canvas, 0, false);
		} else if (child instanceof MenuList) {
			openList = (MenuList) child;
			openList.open();
			((Container) openList.items.children.get(openList.selectedIndex)).saveState(styleSheets);
		} else if (item.pageInfo instanceof String) {
			runScript(item, (String) item.pageInfo);
		}
		postEvent((byte) 1);
	}

	/**
	 * Keys go to the dialog, the open menu list, an editing text box, the softkeys, a focused tab
	 * container, and otherwise move the focus or select.
	 */
	public final synchronized void handleKey(int keyCode, boolean repeated) {
		lastKey = keyCode;
		if (inputLocked) {
			return;
		}
		if (state == 11) {
			setDialog(null, false);
			return;
		}
		if (keyCode == keySoftLeft || keyCode == keySoftRight) {
			if (SoftkeyBar.bar != null) {
				runScript(null, keyCode == keySoftLeft ? SoftkeyBar.bar.leftAction : SoftkeyBar.bar.rightAction);
			}
			return;
		}
		if (openList != null) {
			moveList(keyCode);
			return;
		}
		Container item = focusedItem();
		Widget child = item != null && item.children.size > 0 ? item.children.get(0) : null;
		if (child instanceof TextItem && ((TextItem) child).editing) {
			((TextItem) child).handleInput(keyCode, display, canvas, repeated ? 3 : 0, false);
			postEvent((byte) 1);
			return;
		}
		if (keyCode == keySelect) {
			if (item != null) {
				activate(item);
			}
		} else if (item instanceof TabContainer && (keyCode == keyLeft || keyCode == keyRight)) {
			Object[] before = item.saveState(styleSheets);
			((TabContainer) item).onKey(keyCode, styleSheets);
			Object load = item.saveValue(styleSheets);
			if (item.saveState(styleSheets)[0] != before[0]) {
				runHandler((Widget) before[0], before[1]);
				runHandler(item, load);
			}
		} else if (keyCode == keyDown || keyCode == keyUp) {
			moveFocus(keyCode == keyDown ? 1 : -1, true);
		} else if (keyCode == keyLeft || keyCode == keyRight) {
			moveFocus(keyCode == keyRight ? 1 : -1, false);
		} else if (child instanceof TextItem && ((TextItem) child).isTextBox) {
			((TextItem) child).handleInput(keyCode, display, canvas, repeated ? 3 : 0, false);
		}
		postEvent((byte) 2);
	}

	/**
	 * Up and down move over the groups, left and right within one. Past the ends, or toward an
	 * item that is not on screen, the window scrolls a page instead.
	 */
	private void moveFocus(int way, boolean acrossGroups) {
		int group = focusGroup;
		int item = focusItem;
		if (acrossGroups) {
			group += way;
			item = 0;
		} else {
			item += way;
		}
		boolean inside = group >= 0 && group < pageLists.size()
				&& item >= 0 && item < ((Vector) pageLists.elementAt(group)).size();
		Container next = inside ? (Container) ((Vector) pageLists.elementAt(group)).elementAt(item) : null;
		Container scrolled = acrossGroups && (next == null || !next.onscreen) ? WidgetManager.findItemAt(5, 0, way) : null;
		if (scrolled != null) {
			runHandler(scrolled, scrolled.onScroll);
			postEvent((byte) 1);
			return;
		}
		if (inside) {
			focus(group, item);
		}
	}

	private void moveList(int keyCode) {
		Container items = openList.items;
		int at = openList.selectedIndex;
		if (keyCode == keyDown || keyCode == keyUp) {
			int to = at + (keyCode == keyDown ? 1 : -1);
			if (to >= 0 && to < items.children.size) {
				((Container) items.children.get(at)).saveValue(styleSheets);
				((Container) items.children.get(to)).saveState(styleSheets);
				openList.selectedIndex = to;
				if (!((Container) items.children.get(to)).onscreen) {
					items.scrollPages(0, keyCode == keyDown ? 1 : -1);
				}
			}
		} else {
			closeList(at);
		}
		postEvent((byte) 1);
	}

	/**
	 * Closes the open menu list with the item at index chosen, and runs the change handler of the
	 * item that holds the list.
	 */
	private void closeList(int index) {
		((Container) openList.items.children.get(openList.selectedIndex)).saveValue(styleSheets);
		openList.selectedIndex = index;
		openList.close();
		openList = null;
		if (focused != null && focused.onChange != null) {
			runHandler(focused, focused.onChange);
		}
		postEvent((byte) 1);
	}

	/**
	 * Builds the answer: parts by content id, the stylesheet, the widgets onto the layers, the
	 * softkeys, then runs the page's script and shows it.
	 */
	private void showPage(String url, Hashtable page) {
		AppState.newPage(url);
		history.addElement(url);
		Vector parts = (Vector) page.get("parts");
		for (int i = 0; parts != null && i < parts.size(); i++) {
			FormPart part = (FormPart) parts.elementAt(i);
			AppState.cidParts.put(part.fileName, part.data);
		}
		styleSheets = new Hashtable();
		Layout.parseStyleSheet(defaultStyle, styleSheets);
		if (page.get("style") != null) {
			Layout.parseStyleSheet((String) page.get("style"), styleSheets);
		}
		VideoPlayer.stop();
		if (openList != null) {
			openList.close();
			openList = null;
		}
		WidgetManager.nextLayers = new ElementList[16];
		ToggleItem.clearGroups();
		groups = new Hashtable();
		links = new Hashtable();
		loads.removeAllElements();
		tweens.removeAllElements();
		focused = null;
		pageFocus = null;
		focusGroup = 0;
		focusItem = 0;
		Interpreter.globalScope = new Builtins((byte) 1);
		SoftkeyBar.bar = new SoftkeyBar();
		SoftkeyBar.bar.setLabels(null, null, history.size() > 1 ? MorpheusMidlet.backLabel : MorpheusMidlet.exitLabel,
				history.size() > 1 ? "back" : "exit");
		Widget root = build((Hashtable) page.get("body"), null);
		if (root != null) {
			WidgetManager.addToNextLayer(5, root);
			root.applyStyles(styleSheets);
			if (root instanceof Container) {
				((Container) root).saveTree((Container) root, styleSheets, false, false);
			}
		}
		SoftkeyBar.bar.saveTree(SoftkeyBar.bar, styleSheets, false, false);
		for (int layer = 0; layer < 16; layer++) {
			ElementList list = WidgetManager.nextLayers[layer];
			for (int i = 0; layer != 5 && list != null && i < list.size; i++) {
				Widget w = list.get(i);
				if (w instanceof Container) {
					((Container) w).saveTree((Container) w, styleSheets, false, false);
				} else {
					w.applyStyles(styleSheets);
				}
			}
		}
		WidgetManager.disposeLayer(14);
		dialog = null;
		WidgetManager.swapLayers();
		Object script = page.get("script");
		interpreter = null;
		if (script != null && AppState.cidParts.get(script) != null) {
			interpreter = new Interpreter((byte[]) AppState.cidParts.get(script));
		}
		// Deferred images are requested now that the page is shown.
		Vector deferred = AppState.deferredImageUrls;
		while (deferred.size() > 0) {
			String image = (String) deferred.elementAt(0);
			deferred.removeElementAt(0);
			AppState.imageCache.remove(image);
			ImageItem.preload(image, 0);
		}
		unlock();
		relayout();
		for (int i = 0; i < loads.size(); i++) {
			runHandler((Container) loads.elementAt(i), ((Container) loads.elementAt(i)).onLoad);
		}
	}

	/**
	 * One element and its children become a widget. Popups go onto layer 10, tweens become host
	 * objects, and every widget with an id is a global of the page's script.
	 */
	private Widget build(Hashtable element, Container parent) {
		String tag = (String) element.get("tag");
		String text = (String) element.get("text");
		String name = (String) element.get("name");
		Widget widget = null;
		Object hostObject = null;
		if ("window".equals(tag) || "vbox".equals(tag) || "hbox".equals(tag) || "popup".equals(tag) || "a".equals(tag)) {
			Container c = new Container("hbox".equals(tag) || "a".equals(tag));
			if ("window".equals(tag)) {
				c.setWindow();
			} else if ("popup".equals(tag)) {
				c.setPopup();
			} else if ("a".equals(tag)) {
				c.setPanel();
				links.put(c, new String[] { (String) element.get("href"), (String) element.get("method") });
				c.setPageId(MobileUtils.toStringOrDefault(element.get("id"), ""));
				c.setPageName((String) element.get("name"));
			}
			widget = c;
		} else if ("tabcontainer".equals(tag)) {
			widget = new TabContainer(attribute(element, "position", "top"), attribute(element, "inner", "border"),
					attribute(element, "embedded", "false"));
		} else if ("menulist".equals(tag)) {
			MenuList list = new MenuList((String) element.get("src"));
			Vector items = (Vector) element.get("children");
			for (int i = 0; items != null && i < items.size(); i++) {
				Hashtable item = (Hashtable) items.elementAt(i);
				list.addItem(attribute(item, "text", ""), attribute(item, "value", attribute(item, "text", "")));
			}
			list.selectedIndex = MobileUtils.parseIntOrDefault((String) element.get("selected"), 0);
			widget = list;
		} else if ("label".equals(tag) || "textbox".equals(tag)) {
			TextItem item = new TextItem(text, "textbox".equals(tag), (String) element.get("wrap"));
			if (element.get("maxlength") != null) {
				item.setMaxLength((String) element.get("maxlength"));
			}
			if (element.get("inputmode") != null) {
				item.setInputMode((String) element.get("inputmode"));
			}
			if (element.get("interactive") != null) {
				item.setInteractive((String) element.get("interactive"));
			}
			if (element.get("masked") != null) {
				item.setMasked((String) element.get("masked"));
			}
			widget = item;
		} else if ("image".equals(tag)) {
			widget = new ImageItem((String) element.get("src"), MobileUtils.parseIntOrDefault((String) element.get("frames"), 0),
					true, MobileUtils.parseIntOrDefault((String) element.get("width"), -1),
					MobileUtils.parseIntOrDefault((String) element.get("height"), -1), (String) element.get("priority"),
					"true".equals(element.get("fit")), 0xFFFFFF);
		} else if ("checkbox".equals(tag) || "radio".equals(tag)) {
			widget = new ToggleItem("radio".equals(tag) ? 1 : 0, (String) element.get("src"), name,
					(String) element.get("value"));
		} else if ("separator".equals(tag) || "spacer".equals(tag) || "hidden".equals(tag)) {
			widget = new Widget();
			if ("separator".equals(tag)) {
				widget.setSeparator((String) element.get("orientation"), (String) element.get("size"));
			} else if ("spacer".equals(tag)) {
				widget.setSpacer();
			} else {
				widget.setHidden();
				widget.value = (String) element.get("value");
			}
		} else if ("tween".equals(tag) || "tweengroup".equals(tag)) {
			Tween tween = "tween".equals(tag) ? new Tween()
					: new TweenGroup(MobileUtils.parseIntOrDefault((String) element.get("mode"), 2));
			tweens.addElement(tween);
			hostObject = tween;
		} else if ("softkeys".equals(tag)) {
			SoftkeyBar.bar.setLabels((String) element.get("left"), (String) element.get("leftaction"),
					(String) element.get("right"), (String) element.get("rightaction"));
			hostObject = SoftkeyBar.bar;
		}
		String id = (String) element.get("id");
		if (widget != null) {
			widget.widgetId = id;
			widget.targetId = (String) element.get("class");
			if (element.get("width") != null && !(widget instanceof ImageItem)) {
				widget.setWidth((String) element.get("width"));
			}
			if (element.get("height") != null && !(widget instanceof ImageItem)) {
				widget.setHeight((String) element.get("height"));
			}
			if (name != null && !(widget instanceof Container)) {
				widget.register(name, groups);
			}
			if (parent != null && !"popup".equals(tag)) {
				parent.addChild(widget);
			} else if (parent != null) {
				WidgetManager.addToNextLayer(10, widget);
			}
			if (widget instanceof Container) {
				buildChildren(element, (Container) widget);
				if (((Container) widget).onLoad != null) {
					loads.addElement(widget);
				}
			}
			if ("false".equals(element.get("visible"))) {
				widget.setVisible(false);
			}
			if ("true".equals(element.get("checked")) && widget instanceof ToggleItem) {
				((ToggleItem) widget).setSelected(true);
			}
			hostObject = widget;
		}
		if (id != null && hostObject != null) {
			scratch.setObject(hostObject);
			Interpreter.globalScope.setNamed(id, scratch);
		}
		return widget;
	}

	private void buildChildren(Hashtable element, Container c) {
		c.onAction = element.get("onaction");
		c.onEnter = element.get("onenter");
		c.onLeave = element.get("onleave");
		c.onChange = element.get("onchange");
		c.onLoad = element.get("onload");
		if (element.get("onshow") != null) {
			c.setOnShow(element.get("onshow"));
		}
		if (element.get("onhide") != null) {
			c.setOnHide(element.get("onhide"));
		}
		if (element.get("onopen") != null) {
			c.setOnOpen(element.get("onopen"));
		}
		if (element.get("onclose") != null) {
			c.setOnClose(element.get("onclose"));
		}
		Vector children = (Vector) element.get("children");
		for (int i = 0; children != null && i < children.size(); i++) {
			Hashtable child = (Hashtable) children.elementAt(i);
			if (c instanceof TabContainer && "tab".equals(child.get("tag"))) {
				Container panel = new Container(false);
				panel.setMode((byte) 1);
				buildChildren(child, panel);
				((TabContainer) c).addTab((String) child.get("caption"), (String) child.get("src"),
						child.get("onaction"), child.get("onunload"), child.get("onload"));
				((TabContainer) c).addPanel(panel);
			} else {
				build(child, c);
			}
		}
	}

	private static String attribute(Hashtable element, String key, String fallback) {
		Object value = element.get(key);
		return value == null ? fallback : value.toString();
	}
}
