/*
 * Starts the MIDlet in a headless MicroEmulator with a JAD whose starturl points at a loopback
 * port that was just freed, and waits for CookieJar.instance to reach state 11. It then presses
 * select and the right softkey, and checks the exit label and that CookieJar.running is cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import org.junit.Test;

import com.brivonix.morpheus.MorpheusMidlet;

/**
 * The MIDlet launched in MicroEmulator with a start page on a loopback port that nothing serves.
 */
public class StartFailureTest {
	@Test
	public void aStartPageThatCannotLoadLeavesExitOnTheRightSoftkey() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		File jad = File.createTempFile("start", ".jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Morpheus, , com.brivonix.morpheus.MorpheusMidlet\nhttype: TEST\nstarturl: http://127.0.0.1:"
					+ port + "/index.page\n");
		}
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(),
				"com.brivonix.morpheus.MorpheusMidlet" });
		// Polls at most 200 times at 50 ms, which is about 10 seconds.
		for (int i = 0; i < 200 && (CookieJar.instance == null || CookieJar.instance.state != 11); i++) {
			Thread.sleep(50);
		}
		assertEquals(11, CookieJar.instance.state);
		CookieJar.instance.handleKey(CookieJar.keySelect, false);
		assertEquals(MorpheusMidlet.exitLabel, SoftkeyBar.bar.rightSoftkey.text);
		CookieJar.instance.handleKey(CookieJar.keySoftRight, false);
		assertFalse(CookieJar.running);
	}
}
