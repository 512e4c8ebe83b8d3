/*
 * Runs the MIDlet end to end in a headless MicroEmulator: launch serves the test pages over HTTP
 * on a free loopback port, writes a JAD whose starturl points there, maps a temporary directory as
 * the file system and boots the MIDlet once. The tests run in name order and share that one
 * running engine, so each starts from the page and state the previous one left: b ends on "next",
 * c posts the form and ends on "answer", d keeps "answer" behind an error dialog, da loads
 * "handlers", and e and f pause, resume and destroy the app. The helpers poll with waitFor, since
 * pages load while the test thread keeps running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.brivonix.morpheus.MorpheusMidlet;

import stubs.AppServer;

/**
 * The MIDlet launched in MicroEmulator against the stand-in server on loopback, serving the pages
 * of src/test/resources/app; keys go through CookieJar.handleKey as GameView hands them on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
	/**
	 * Server root with a trailing slash, so page URLs are built by plain concatenation.
	 */
	private static String base;
	private static File files;

	@BeforeClass
	public static void launch() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back from the bound
		// address.
		int port = new AppServer(Paths.get("src/test/resources/app").toAbsolutePath()).start(0).getAddress().getPort();
		base = "http://127.0.0.1:" + port + "/";
		File jad = File.createTempFile("engine", ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Morpheus, , com.brivonix.morpheus.MorpheusMidlet\nhttype: TEST\nstarturl: " + base + "index.page\n");
		}
		System.setProperty("com.siemens.imei", "IMEI-TEST-42");
		files = java.nio.file.Files.createTempDirectory("engine").toFile();
		new File(files, "root1").mkdirs();
		java.util.Map<String, String> fileSystem = new java.util.HashMap<>();
		fileSystem.put("fsRoot", files.getPath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(fileSystem);
		// The system class loader makes the app use the same static fields this test reads, such
		// as CookieJar.instance and WidgetManager.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
				"com.brivonix.morpheus.MorpheusMidlet" });
		// Blocks until the start page is shown, so every test begins with a page on screen.
		shown("home");
	}

	@Test
	public void a_launchKeepsTheDeviceIdAndShowsTheStartPage() throws Exception {
		assertEquals("IMEI-TEST-42", MorpheusMidlet.deviceId);
		assertEquals(MorpheusMidlet.deviceId, MobileUtils.loadRecord("deviceGUID"));
		assertEquals("Visit 1", text("visit"));
		// The cid: image must already be cached, but the image loaded by URL may arrive later,
		// hence the wait.
		assertTrue(AppState.imageCache.get("cid:dot.png") instanceof Image);
		waitFor(() -> AppState.imageCache.get(base + "dot.png") instanceof Image);
	}

	@Test
	public void b_aTapOnALinkLoadsARelativePageAndSendsTheCookieBack() throws Exception {
		assertTrue(((Container) WidgetManager.findWidget("go")).focusable);
		Widget link = WidgetManager.findWidget("go");
		// A press and release 2 pixels inside the widget's top-left corner count as a tap.
		CookieJar.getCanvas().pointerPressed(link.screenX + 2, link.screenY + 2);
		CookieJar.getCanvas().pointerReleased(link.screenX + 2, link.screenY + 2);
		shown("next");
		assertEquals("Next 2", text("visit"));
		// Cookies are kept per host in a Hashtable whose "cookie" entry holds the name=value pair.
		assertEquals("visits=2", ((java.util.Hashtable) CookieJar.cookies.get("127.0.0.1")).get("cookie"));
		assertEquals(base, AppState.getBaseUrl());
	}

	@Test
	public void c_keysFillTheFormAndTheAnswerShowsWhatWasPosted() throws Exception {
		// The right softkey on "next" leads back to "home", and the wait confirms it.
		key(CookieJar.keySoftRight);
		shown("home");
		key(CookieJar.keyUp);
		assertTrue(((Container) WidgetManager.findWidget("go")).focusable);
		key(CookieJar.keyDown);
		assertFalse(((Container) WidgetManager.findWidget("go")).focusable);
		// Select starts editing the name field, the three presses of 2 act on one character, and
		// the second select ends editing, so the field should read annc.
		key(CookieJar.keySelect);
		key('2');
		key('2');
		key('2');
		key(CookieJar.keySelect);
		assertEquals("annc", text("name"));
		key(CookieJar.keyDown);
		key(CookieJar.keySelect);
		key(CookieJar.keyDown);
		key(CookieJar.keyDown);
		key(CookieJar.keySelect);
		// Choosing "large" clears "small", so only one of the two is checked.
		assertFalse(checked("small"));
		assertTrue(checked("large"));
		// Five moves down bring focus to the send button.
		for (int i = 0; i < 5; i++) {
			key(CookieJar.keyDown);
		}
		assertTrue(((Container) WidgetManager.findWidget("send")).focusable);
		key(CookieJar.keySelect);
		shown("answer");
		// The answer page shows the posted values: the name in upper case, "yes" and the chosen
		// size.
		assertEquals("ANNC yes large", text("result"));
	}

	@Test
	public void d_aFailedLoadShowsTheNetworkErrorUntilAKey() throws Exception {
		CookieJar.instance.loadPage(base + "missing.page", null);
		// The failed load leaves the engine in a dialog state; the dialog's first child holds the
		// label and the second the message.
		waitFor(() -> CookieJar.instance.state == 11);
		Container dialog = (Container) CookieJar.instance.dialog;
		assertEquals(MorpheusMidlet.errorLabel, ((TextItem) dialog.children.get(0)).text);
		assertEquals(MorpheusMidlet.networkErrorMessage, ((TextItem) dialog.children.get(1)).text);
		key(CookieJar.keySelect);
		// One select dismisses the dialog and returns to state 1, with the earlier page still
		// shown.
		assertEquals(1, CookieJar.instance.state);
		assertTrue(WidgetManager.findWidget("answer") != null);
	}

	@Test
	public void d2_aScreenshotGoesToAFileRowByRow() throws Exception {
		// The builtin returns TRUE once the file is written. The file holds 1, the width and the
		// height, then runs of a count byte and a colour int. The loop sums the counts of the
		// first row, starting with a white run; a width of 240 with a first run of 100 means the
		// runs that follow must add up to 140.
		assertEquals(Boolean.TRUE, Builtins.callBuiltin(CookieJar.instance.interpreter, 22, 1, new Object[] { "file:///root1/s.bin" }));
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(new File(files, "root1/s.bin")));
		assertEquals(1, in.readInt());
		int width = in.readInt();
		int height = in.readInt();
		assertEquals(CookieJar.getCanvas().getWidth(), width);
		int pixels = in.readByte();
		assertEquals(0xffffff, in.readInt() & 0xffffff);
		while (pixels < width) {
			pixels += in.readByte();
			in.readInt();
		}
		assertEquals(width, pixels);
		in.close();
	}

	@Test
	public void da_handlersRunAndATweenInAGroupStepsOnceAFrame() throws Exception {
		CookieJar.instance.loadPage(base + "handlers.page", null);
		shown("handlers");
		assertTrue(CookieJar.instance.dialog == null);
		// The log shows that handlers already ran while the page loaded.
		assertEquals("u1 L ", global("log"));
		key(CookieJar.keyRight);
		assertEquals("u1 L u1 l2 ", global("log"));
		Widget item = WidgetManager.findWidget("item");
		CookieJar.getCanvas().pointerPressed(item.screenX + 2, item.screenY + 2);
		CookieJar.getCanvas().pointerReleased(item.screenX + 2, item.screenY + 2);
		waitFor(() -> "u1 L u1 l2 l2 T ".equals(global("log")));
		Tween tween = (Tween) global("tween");
		tween.setup(null, 4, null, null, null);
		((TweenGroup) global("group")).addChild(tween);
		// Reflection reaches the private step method and the tween's elapsed counter.
		java.lang.reflect.Method step = CookieJar.class.getDeclaredMethod("step");
		java.lang.reflect.Field elapsed = Tween.class.getDeclaredField("elapsed");
		step.setAccessible(true);
		elapsed.setAccessible(true);
		// Holding the engine's monitor keeps out other code that locks it, so elapsed reflects
		// exactly the one step invoked here.
		synchronized (CookieJar.instance) {
			((TweenGroup) global("group")).start();
			step.invoke(CookieJar.instance);
			assertEquals(1, elapsed.getInt(tween));
		}
	}

	@Test
	public void daa_aSecondTapWithinTheTapDelayIsNoTap() throws Exception {
		Widget item = WidgetManager.findWidget("item");
		// Waiting past the tap delay keeps earlier taps on the item from affecting the first tap
		// here.
		Thread.sleep(GameView.tapDelayMs + 1);
		synchronized (CookieJar.instance) {
			CookieJar.getCanvas().pointerPressed(item.screenX + 2, item.screenY + 2);
			CookieJar.getCanvas().pointerReleased(item.screenX + 2, item.screenY + 2);
			assertTrue(GameView.tappedWidget == item);
			// After the reset, a second tap inside the delay must leave tappedWidget null.
			GameView.tappedWidget = null;
			CookieJar.getCanvas().pointerPressed(item.screenX + 2, item.screenY + 2);
			CookieJar.getCanvas().pointerReleased(item.screenX + 2, item.screenY + 2);
			assertTrue(GameView.tappedWidget == null);
		}
	}

	@Test
	public void db_theOptionsMenuFocusesOneItemEachTimeItOpens() throws Exception {
		// The left softkey toggles the options menu: it opens on "first", down moves to "second",
		// closing returns focus to "item", and reopening focuses "first" again rather than
		// "second".
		key(CookieJar.keySoftLeft);
		waitFor(() -> ((Container) WidgetManager.findWidget("first")).focusable);
		key(CookieJar.keyDown);
		waitFor(() -> ((Container) WidgetManager.findWidget("second")).focusable);
		key(CookieJar.keySoftLeft);
		waitFor(() -> ((Container) WidgetManager.findWidget("item")).focusable);
		key(CookieJar.keySoftLeft);
		waitFor(() -> CookieJar.instance.state == 13 && ((Container) WidgetManager.findWidget("first")).focusable);
		assertFalse(((Container) WidgetManager.findWidget("second")).focusable);
	}

	@Test
	public void dc_aTapOnTheLeftSoftkeyOpensTheClosedOptionsMenu() throws Exception {
		key(CookieJar.keySoftLeft);
		waitFor(() -> CookieJar.instance.state == 1);
		Widget left = SoftkeyBar.bar.leftSoftkey;
		CookieJar.getCanvas().pointerPressed(left.screenX + 2, left.screenY + 2);
		CookieJar.getCanvas().pointerReleased(left.screenX + 2, left.screenY + 2);
		waitFor(() -> CookieJar.instance.state == 13);
	}

	@Test
	public void e_resumeReactivatesTheSameEngine() throws Exception {
		MorpheusMidlet midlet = (MorpheusMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		CookieJar engine = CookieJar.instance;
		String id = MorpheusMidlet.deviceId;
		midlet.pauseApp();
		// The state set while paused must be replaced by 1 on resume, with the same engine
		// instance kept.
		CookieJar.setState((byte) 5);
		midlet.startApp();
		assertTrue(engine == CookieJar.instance);
		assertEquals(1, engine.state);
		assertEquals(id, MorpheusMidlet.deviceId);
	}

	@Test
	public void ea_aResumeOnAPhoneWithoutALocaleHasTheEnglishLabels() throws Exception {
		String locale = System.getProperty("microedition.locale");
		// The finally block restores the locale so later tests see it again.
		System.clearProperty("microedition.locale");
		try {
			((MorpheusMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).startApp();
		} finally {
			System.setProperty("microedition.locale", locale);
		}
		assertEquals("Exit", MorpheusMidlet.exitLabel);
	}

	@Test
	public void f_exitSavesTheCookiesForTheNextLaunch() throws Exception {
		((MorpheusMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		// destroyApp stops the engine and stores the cookies under cookieRecordName.
		assertFalse(CookieJar.running);
		java.util.Hashtable saved = MobileUtils.parseCookies((String) MobileUtils.loadRecord(CookieJar.cookieRecordName));
		assertTrue(((String) ((java.util.Hashtable) saved.get("127.0.0.1")).get("cookie")).startsWith("visits="));
	}

	@Test
	public void g_aCookieThatExpiresInTheHttpDateFormIsReadBack() {
		// Records hold a host in <k> tags followed by tab-separated key=value fields; the commas
		// and spaces of the expiry date must not break parsing.
		java.util.Hashtable saved = MobileUtils.parseCookies("<k>a.example</k>\tcookie=id=7\texpires=Wed, 21 Oct 2037 07:28:00 GMT\t");
		assertEquals("id=7", ((java.util.Hashtable) saved.get("a.example")).get("cookie"));
	}

	/**
	 * Reads a global script variable through a ValueStack.
	 */
	private static Object global(String name) {
		ValueStack value = new ValueStack();
		Interpreter.globalScope.getNamed(value, name);
		return value.getObject();
	}

	private static void key(int code) {
		CookieJar.instance.handleKey(code, false);
	}

	private static String text(String id) {
		return ((TextItem) WidgetManager.findWidget(id)).text;
	}

	private static boolean checked(String id) {
		ValueStack v = new ValueStack();
		WidgetManager.findWidget(id).getAttribute(v, -85);
		return v.getBoolean(0);
	}

	/**
	 * A page counts as shown when the engine is in state 1, layers exist and the widget is found.
	 */
	private static void shown(String id) throws Exception {
		waitFor(() -> CookieJar.instance != null && CookieJar.instance.state == 1 && WidgetManager.layers != null
				&& WidgetManager.findWidget(id) != null);
	}

	/**
	 * Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
