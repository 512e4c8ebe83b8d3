/*
 * Runs the interpreter's native calls against a headless MicroEmulator. setUpDevice points the
 * contact file, SMS outbox and file root into one temporary folder, starts the device and installs
 * a Builtins global scope before any listing runs. Each test builds a listing with call, text,
 * caught and contact, runs it as function t, and checks its result or the files left in that
 * folder. The tests share that folder, the contact store and the record store nativeTest.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ScriptAssembler;

/**
 * The device services as a script reaches them: the interpreter's global method -350 calls
 * Builtins.callBuiltin with a native call number and an array of arguments.
 */
public class NativeCallsTest {
    private static File dir;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        dir = Files.createTempDirectory("native").toFile();
        // Set before any contact call, because the contact store reads pim.file only once, when it
        // is first used.
        System.setProperty("pim.file", new File(dir, "contacts.pim").getPath());
        System.setProperty("sms.outbox", new File(dir, "outbox.txt").getPath());
        org.microemu.app.Headless.main(new String[0]); // device, images and the record store
        new File(dir, "root1/pics").mkdirs();
        Map<String, String> fileSystem = new HashMap<>();
        fileSystem.put("fsRoot", dir.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(fileSystem);
        MobileUtils.setRecordStoreName("nativeTest");
        Builtins.init();
        Interpreter.globalScope = new Builtins((byte) 1);
    }

    /** Runs the listing's function t and gives its result. */
    private static Object run(String... lines) {
        Interpreter interpreter = new Interpreter(ScriptAssembler.assemble("function t\n" + String.join("\n", lines)));
        ValueStack result = new ValueStack();
        interpreter.invoke(result, "t", null);
        return result.getObject();
    }

    /** Lines that call native id with the values that each push leaves, leaving the result. */
    private static String call(int id, String... pushes) {
        // The count is pushed twice: once as an argument after the id, and once after the values
        // so that newarray can gather them; iconstload3 then hands methodcall three arguments. For
        // call(7, text("a"), text("b")) the lines push 7, 2, "a", "b", 2.
        return "interpload\nsconstload \"-350\"\niconstloadimm " + id + "\niconstloadimm " + pushes.length + "\n"
                + String.join("\n", pushes) + "\niconstloadimm " + pushes.length + "\nnewarray\niconstload3\nmethodcall";
    }

    private static String text(String s) {
        return "sconstload \"" + s + "\"";
    }

    /** Lines that catch an error from the lines given and leave its message (or "none"). */
    private static String caught(String label, String lines) {
        // On success the result is popped, the handler is cleared and none is pushed before
        // jumping to label_end; on an error control reaches label, where the error's message is
        // read. Each label may appear only once in a listing.
        return "setexcept " + label + "\n" + lines + "\npop\nclearexcept\nsconstload none\nbr " + label + "_end\n"
                + label + ":\nsconstload message\npropget\n" + label + "_end:";
    }

    /** [[NAME, "", {NAME_GIVEN: given, NAME_FAMILY: family}], [TEL, HOME, 5550], [TEL, MOBILE, tel]] */
    private static String contact(String given, String family, String tel) {
        // The object from global -374 is duplicated before each propset so that it stays on the
        // stack as the third element of the NAME entry.
        return String.join("\n", text("NAME"), text(""), "globalpropget \"-374\"", "dup", text("NAME_GIVEN"),
                text(given), "propset", "dup", text("NAME_FAMILY"), text(family), "propset", "iconstload3", "newarray",
                text("TEL"), text("HOME"), text("5550"), "iconstload3", "newarray",
                text("TEL"), text("MOBILE"), text(tel), "iconstload3", "newarray", "iconstload3", "newarray");
    }

    @Test
    public void contactsAreSavedSortedReadAndRemoved() {
        // The contact file is fresh, so sorting by given name puts Ann at 0 and Zoe at 1. The NAME
        // array holds the family name at 0, the given name at 1 and three nulls, so adding ""
        // gives "Kim,Ann,null,null,null". Removing sorted[1] leaves one contact.
        Object[] r = (Object[]) run(
                call(4, contact("Zoe", "Lee", "5551")), "pop",
                call(4, contact("Ann", "Kim", "5552")), "pop",
                call(2, call(1), text("NAME"), text(""), text("NAME_GIVEN")), "globalpropset sorted",
                call(3, "globalpropget sorted\niconstload0\npropget", text("NAME"), text(""), text("NAME_GIVEN")),
                call(3, "globalpropget sorted\niconstload0\npropget", text("TEL"), text("MOBILE")),
                call(3, "globalpropget sorted\niconstload0\npropget", text("NAME"), text("")), "sconstload \"\"", "jsplus",
                call(5, "globalpropget sorted\niconstload1\npropget"), "pop",
                call(1), text("length"), "propget",
                "iconstload4", "newarray", "return");
        assertEquals("Ann", r[0]);
        assertEquals("5552", r[1]);
        assertEquals("Kim,Ann,null,null,null", r[2]);
        assertEquals(1, r[3]);
    }

    @Test
    public void textAndBinaryMessagesAreSent() throws Exception {
        // The checks read the last two outbox lines: the number gains a leading +, and the binary
        // payload is logged as hex.
        run(call(7, text("4912345"), text("hello")), "pop",
                call(8, text("4912345"), text("AB\\n")), "pop", "returnnull");
        List<String> outbox = Files.readAllLines(new File(dir, "outbox.txt").toPath(), StandardCharsets.UTF_8);
        assertEquals("sms://+4912345 text hello", outbox.get(outbox.size() - 2));
        assertEquals("sms://+4912345 binary 41420a", outbox.get(outbox.size() - 1));
    }

    @Test
    public void filesAreWrittenAndRead() {
        // A write to a new file gives true. A second write to the now existing file gives false
        // and leaves it unchanged, because the read still gives café.
        assertArrayEquals(new Object[] {true, false, "caf\u00e9"},
                (Object[]) run(
                        call(10, text("file:///root1/a.txt"), text("caf\u00e9")),
                        call(10, text("file:///root1/a.txt"), text("again")),
                        call(9, text("file:///root1/a.txt")),
                        "iconstload3", "newarray", "return"));
    }

    @Test
    public void aFileReadForItsThumbnailLeavesNoConnectionOpen() throws Exception {
        // The file connection implementation lists its open connections in the private field
        // openConnection. Comparing its size before and after shows that the read with false as
        // its second argument closed what it opened.
        Object files = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///root1/b.txt");
        java.lang.reflect.Field open = files.getClass().getDeclaredField("openConnection");
        open.setAccessible(true);
        int before = ((List<?>) open.get(files)).size();
        assertEquals("text", run(call(10, text("file:///root1/b.txt"), text("text")), "pop",
                call(9, text("file:///root1/b.txt"), "constloadfalse"), "return"));
        assertEquals(before, ((List<?>) open.get(files)).size());
    }

    @Test
    public void imagesAreListedLoadedAndKeptAsRecords() throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
        picture.setRGB(1, 1, 0xffffff);
        javax.imageio.ImageIO.write(picture, "jpg", new File(dir, "root1/pics/p.jpg"));
        // The array holds, in order: the number of listed images, the image from call 12, what
        // call 15 gives for the record that call 13 saved, and what call 14 finds afterwards. The
        // pixels must match, and the record must be gone.
        Object[] r = (Object[]) run(
                call(11, text("root1/pics/")), "globalpropset images",
                "globalpropget images", text("length"), "propget",
                call(12, "globalpropget images\niconstload0\npropget"), "globalpropset image", "globalpropget image",
                call(13, text("image"), "globalpropget image"), "pop",
                call(15, text("image")),
                call(14, text("image")),
                "iconstloadimm 4", "newarray", "return");
        assertEquals(1, r[0]);
        int[] saved = new int[12], loaded = new int[12];
        ((Image) r[1]).getRGB(saved, 0, 4, 0, 0, 4, 3);
        ((Image) r[2]).getRGB(loaded, 0, 4, 0, 0, 4, 3);
        assertArrayEquals(saved, loaded);
        assertEquals(null, r[3]);
    }

    @Test
    public void recordsAreSavedLoadedAndDeleted() {
        // Call 15 gives the value and deletes it, so the next load gives null. The int 5 reads
        // back as "5", and after call 16 the record n is gone too.
        assertArrayEquals(new Object[] {"v1", "v1", null, "5", null}, (Object[]) run(
                call(13, text("key"), text("v1")), "pop",
                call(14, text("key")),
                call(15, text("key")),
                call(14, text("key")),
                call(13, text("n"), "iconstloadimm 5"), "pop",
                call(14, text("n")),
                call(16), "pop",
                call(14, text("n")),
                "iconstloadimm 5", "newarray", "return"));
    }

    @Test
    public void aClipThatCannotPlayIsAScriptError() {
        Object message = run(caught("noClip", call(21, text("local:/no-such-clip.wav"))), "return");
        assertTrue(message.toString().contains("no-such-clip.wav"));
    }
}
