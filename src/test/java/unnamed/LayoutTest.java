/*
 * Exercises the styling and layout code: it parses stylesheets into rule tables, matches and
 * merges rules, measures and lays out boxes, resolves positions, scrolls, and checks painting and
 * hit-test cases. A class-level setup starts a headless MicroEmulator device and gives
 * CookieJar.instance a GameView canvas, so that widgets can create images and repaint. Tests build
 * widget trees by hand with the widget helper and apply a sheet through saveTree or applyStyles.
 * They then call measure, layout or paint and read positions and style fields. Static state such
 * as Widget.debugging, AppState.cidParts and the GameView offset is shared between tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

public class LayoutTest {

    /**
     * A headless MicroEmulator device, set up as org.microemu.app.Headless does, and an engine
     * that has its canvas but loads no page, so that widgets can repaint.
     */
    @BeforeClass
    public static void device() throws Exception {
        // AWT must be switched to headless mode before any device or image class loads, because
        // the tests run without a display.
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its Common instance in a private field, so reflection reads it, and
        // initParams receives the --rms memory option and the default device entry.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // allocateInstance creates a CookieJar without running any constructor. Only the canvas
        // field is then filled in, and every other field keeps its default value.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        CookieJar.instance = (CookieJar) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, CookieJar.class);
        Field canvas = CookieJar.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        // The GameView is built around the same CookieJar that stores it.
        canvas.set(CookieJar.instance, new GameView(CookieJar.instance));
    }

    /**
     * parseStyleSheet keys each rule by its subject, such as label, #go, .go or *. Rules that
     * share a key chain through next, as the merge test reads with table.get("label").next.
     */
    private static Hashtable sheet(String text) {
        Hashtable table = new Hashtable();
        Layout.parseStyleSheet(text, table);
        return table;
    }

    /**
     * widgetId is matched by #name rules and targetId by .name rules as a list of class words. The
     * parent is optional, so a widget can be styled on its own.
     */
    private static Widget widget(String type, String id, String classes, Container parent) {
        Widget w = new Widget();
        w.setType(type);
        w.widgetId = id;
        w.targetId = classes;
        if (parent != null) {
            parent.addChild(w);
        }
        return w;
    }

    @Test
    public void vboxMeasuresAndLaysOutItsSpacersAsTheStylesheetSays() {
        Hashtable table = sheet("vbox { padding: 4px; border: 2px #000000 }\n"
                + "spacer { width: 50%; height: 10px; margin: 3px 0 }\n"
                + "#wide { width: flex }\n"
                + ".right { text-align: right }");
        Container box = new Container(false);
        Widget first = widget("spacer", null, null, box);
        first.setSpacer();
        Widget wide = widget("spacer", "wide", null, box);
        wide.setSpacer();
        Widget right = widget("spacer", null, "right", box);
        right.setSpacer();
        box.saveTree(box, table, false, false);

        box.measure(200, 300);
        box.layout(200, 300, 20, true);

        // insets 2 + 4 a side; children 10 high with 3 px margins collapsed between them
        assertEquals(200, box.width);
        // Height: 12 for both insets, plus three 10 px children and four 3 px gaps, because
        // adjacent 3 px margins collapse into one.
        assertEquals(12 + 3 + 10 + 3 + 10 + 3 + 10 + 3, box.height);
        // The content width is 200 - 2 * (2 + 4) = 188. The 50% spacer takes 94, #wide with flex
        // takes all 188, and the .right spacer starts 188 - 94 = 94 from the content edge.
        assertEquals(94, first.width);
        assertEquals(188, wide.width);
        assertEquals(0, first.left);
        assertEquals(188 - 94, right.left);
    }

    @Test
    public void anHboxGivesAPositionedChildNoSpaceInItsRowAsPaintDoes() {
        Widget.debugging = true;
        Hashtable table = sheet("hbox { width: 70 }\n"
                + "spacer { width: 30; height: 10 }\n"
                + "#abs { position: absolute; left: 0; top: 0 }");
        Container box = new Container(true);
        Widget[] spacers = new Widget[5];
        for (int i = 0; i < 5; i++) {
            spacers[i] = widget("spacer", i == 3 ? "abs" : null, null, box);
            spacers[i].setSpacer();
        }
        box.saveTree(box, table, false, false);

        box.measure(200, 300);
        // Positions are read after paint, which sets screenX and screenY. In a 70 wide box two 30
        // wide spacers fit in each row, and the absolute fourth takes no room, so spacers 2 and 4
        // share the second row and two rows of 10 make 20.
        box.paint(Image.createImage(100, 100).getGraphics(), 0, 0, 100, 100, 0, 0, 100, 100);

        // the third spacer starts the second row and the last one follows it there
        assertEquals(20, box.height);
        assertEquals(spacers[2].screenX + 30, spacers[4].screenX);
        assertEquals(spacers[2].screenY, spacers[4].screenY);
    }

    @Test
    public void rulesMatchTypeIdClassesAncestorsAndFocus() {
        // The rule is stored under its subject type, label. matches checks the whole chain: a
        // window ancestor, an ancestor with both classes a and b, and focus on the label itself.
        Layout rule = (Layout) sheet("window .a.b label:focus { color: #ff0000 }").get("label");
        Container window = new Container(false);
        window.setWindow();
        Container box = new Container(false);
        box.targetId = "b, x a";
        window.addChild(box);
        Widget label = widget("label", null, null, box);

        assertFalse(rule.matches(label, 0));
        label.focusable = true;
        // The label matches :focus only after it is made focusable, and matching fails again once
        // the box's class list holds a but not b.
        assertTrue(rule.matches(label, 0));
        box.targetId = "a";
        assertFalse(rule.matches(label, 0));

        // A selector list splits into separate rules keyed #go and .go, and label:hover adds a
        // label rule that a plain label does not match.
        Hashtable table = sheet("#go, .go { color: #00ff00 } label:hover { color: #0000ff }");
        Widget go = widget("label", "go", "stop go", null);
        assertTrue(((Layout) table.get("#go")).matches(go, 0));
        assertTrue(((Layout) table.get(".go")).matches(go, 0));
        // Classes match as whole words: gone does not match .go.
        go.targetId = "gone";
        assertFalse(((Layout) table.get(".go")).matches(go, 0));
        assertFalse(((Layout) table.get("label")).matches(go, 0));
    }

    @Test
    public void rulesMergeBySpecificityThenSourceOrderAndOnlyWhatTheySet() {
        // Color follows specificity, so #x (3) beats .c, label and *, whatever the source order.
        // Padding comes from the later label rule, 6, because a later rule of equal specificity
        // wins. A property that only one rule sets, such as border-width in *, still comes
        // through.
        Hashtable table = sheet("#x { color: #000003 }\n"
                + ".c { color: #000002; margin: 1px 2px 3px }\n"
                + "label { color: #000001; padding: 5px; opacity: 0.5 }\n"
                + "* { color: #000000; border-width: 1px }\n"
                + "label { padding: 6px }");
        Widget label = widget("label", "x", "c", null);
        label.applyStyles(table);

        assertEquals(3, label.style.textColor);
        // Three margin values give top 1, sides 2 and bottom 3, with the left copying the right,
        // in the order top, right, bottom, left.
        assertArrayEquals(new int[] {1, 2, 3, 2}, label.style.margins);
        assertArrayEquals(new int[] {6, 6, 6, 6}, label.style.paddings);
        assertArrayEquals(new int[] {1, 1, 1, 1}, label.style.borderWidths);
        // opacity 0.5 scales to 0.5 * 255 = 127.5, stored as 127.
        assertEquals(127, label.style.opacity);
        // No rule sets a width, so widthValue stays -1.
        assertEquals(-1, label.style.widthValue);

        Vector rules = new Vector();
        rules.addElement(table.get("#x"));
        rules.addElement(table.get("*"));
        rules.addElement(((Layout) table.get("label")).next);
        rules.addElement(table.get(".c"));
        rules.addElement(table.get("label"));
        // sortRules puts lower specificity first and keeps source order between the two label
        // rules, whatever order they were added in.
        Layout.sortRules(rules);
        assertArrayEquals(new Object[] {table.get("*"), table.get("label"), ((Layout) table.get("label")).next,
                table.get(".c"), table.get("#x")}, rules.toArray());
    }

    @Test
    public void childrenInheritTextValuesAndRestylingDropsRulesThatNoLongerMatch() {
        Hashtable table = sheet("vbox { color: #112233; font-size: large; font-weight: bold; background-color: #ffffff;"
                + " padding: 2px }\n"
                + "#own { color: #445566 }\n"
                + "label:focus { background-color: #ff0000 #00ff00; text-decoration: underline }");
        Container box = new Container(false);
        Widget label = widget("label", null, null, box);
        Widget own = widget("label", "own", null, box);
        box.saveTree(box, table, false, false);

        // Color, font size and weight pass from the vbox to a child with no rule of its own.
        // Background and padding do not, and #own overrides the inherited color.
        assertEquals(0x112233, label.style.textColor);
        assertEquals(javax.microedition.lcdui.Font.SIZE_LARGE, label.style.fontSize);
        assertEquals(javax.microedition.lcdui.Font.STYLE_BOLD, label.style.fontStyle);
        assertNull(label.style.backgroundColors);
        assertNull(label.style.paddings);
        assertEquals(0x445566, own.style.textColor);

        label.setVisible(false);
        // With the third argument true, the label:focus rule applies to the hidden label, and its
        // two-value background-color is kept as a list.
        box.saveTree(box, table, true, false);
        assertArrayEquals(new int[] {0xff0000, 0x00ff00}, label.style.backgroundColors);
        assertEquals(1, label.style.underlineStyle);
        // A pass with the flag false removes the focus rule's background and underline instead of
        // keeping them from the previous pass, and the visibility state set by setVisible(false)
        // remains.
        box.saveTree(box, table, false, false);
        assertNull(label.style.backgroundColors);
        assertEquals(0, label.style.underlineStyle);
        assertEquals(2, label.getVisibilityState());
    }

    @Test
    public void positionedWidgetsTakeOffsetsAndMarginsOnTheirOwnAxes() {
        Hashtable table = sheet("#a { position: fixed; left: 20; top: 30; margin: 1 2 3 4 }\n"
                + "#b { position: absolute; top: 30; right: 20 }");
        Widget a = widget("label", "a", null, null);
        a.applyStyles(table);
        Widget b = widget("label", "b", null, null);
        b.applyStyles(table);
        Widget anchor = widget("vbox", null, null, null);
        anchor.width = 100;
        anchor.height = 50;
        anchor.screenX = 5;
        anchor.screenY = 7;
        b.anchor = anchor;

        assertTrue(a.resolvePosition(0, 0));
        GameView.addOffset(-a.resolvedX, -a.resolvedY);
        // #a is fixed at 20, 30. Its margin 1 2 3 4 adds only the left margin, 4, to x and the top
        // margin, 1, to y.
        assertEquals(20 + 4, a.resolvedX);
        assertEquals(30 + 1, a.resolvedY);
        a.commitPosition();
        // commitPosition copies the resolved point into the style's left and top.
        assertEquals(24, a.style.left);
        assertEquals(31, a.style.top);

        // right measures from the anchor's right edge; top stays measured from its top
        assertTrue(b.resolvePosition(0, 0));
        GameView.addOffset(-b.resolvedX, -b.resolvedY);
        // b has no left, so x is measured from the anchor's right edge: 100 - 20 plus the anchor's
        // screenX 5 gives 85. y is top 30 plus screenY 7.
        assertEquals(100 - 20 + 5, b.resolvedX);
        assertEquals(30 + 7, b.resolvedY);
    }

    @Test
    public void aPendingRelayoutKeepsAScrollBoxOnItsLastPageAndNoFurther() {
        Container box = new Container(false);
        // The box is its own layout root with a height of 100, so measure settles its scroll
        // offset itself.
        box.applyStyles(sheet("vbox { layout-root: true; overflow: scroll; height: 100 }"));
        Widget tall = new Widget();
        tall.setSpacer();
        // A child 100 + pageSize + 30 high overflows the box by pageSize + 30. The offset must
        // stop at that last partial page instead of moving a full page further.
        tall.setHeight(String.valueOf(100 + CookieJar.pageSize + 30));
        box.addChild(tall);

        box.measure(200, 300);

        // two pages of overflow, the second only 30 px deep
        assertEquals(-(CookieJar.pageSize + 30), box.scrollOffsetY);
    }

    @Test
    public void aBoxStopsSendingScrollsToATabContainerItNoLongerHolds() {
        Container box = new Container(false);
        // Each removal path, removeChild, removeChildAt and removeAllChildren, must drop the box's
        // link to the tab container, so scrollPages and scrollPixels then return null.
        box.addChild(new TabContainer("top", "border", "false"));
        box.removeChild(box.children.get(0));
        assertNull(box.scrollPages(0, 1));
        box.addChild(new TabContainer("top", "border", "false"));
        box.removeChildAt(0);
        assertNull(box.scrollPages(0, 1));
        box.addChild(new TabContainer("top", "border", "false"));
        box.removeAllChildren();
        assertNull(box.scrollPixels(-10));
    }

    @Test
    public void removingATabLeavesEachOtherTabItsOwnHandlers() {
        TabContainer tabs = new TabContainer("top", "border", "false");
        for (int i = 0; i < 3; i++) {
            // Each tab gets distinct action, unload and load names, so the tab shown after a
            // removal can be identified by them.
            tabs.addTab("Tab " + i, null, "action" + i, "unload" + i, "load" + i);
            tabs.addPanel(new Container(false));
        }
        ValueStack args = new ValueStack();
        args.setInt(0);
        // Method -136 with index 0 removes the first tab; the tab shown next must keep the former
        // second tab's own names, not another tab's.
        tabs.invokeMethod(new ValueStack(), null, -136, args);

        // the first tab is gone, so the one shown now is the former second tab
        assertEquals("action1", tabs.pageInfo);
        assertEquals("unload1", tabs.dataObject);
    }

    @Test
    public void aRemovedFieldLeavesTheOthersOfItsNameToBeSent() {
        Hashtable groups = new Hashtable();
        Container box = new Container(false);
        Widget first = widget("hidden", null, null, box);
        Widget second = widget("hidden", null, null, box);
        first.setHidden();
        second.setHidden();
        first.value = "a";
        second.value = "b";
        // Both hidden fields register under the same name, source, so one Group holds both values.
        first.register("source", groups);
        second.register("source", groups);

        box.removeChild(first);
        // Removing one field leaves the group resolving to the other field's value, and removing
        // both leaves null.
        assertEquals("b", ((Group) groups.get("source")).resolveText(true));
        box.removeChild(second);
        assertNull(((Group) groups.get("source")).resolveText(true));
    }

    @Test
    public void anAnimatedImageGivenANewUrlShowsTheFramesOfTheNewImage() throws Exception {
        // cidParts maps cid: names to image bytes, so ImageItem loads cid:strip and cid:wide from
        // memory. The files are read from paths relative to the working directory.
        AppState.cidParts.put("strip", Files.readAllBytes(Paths.get("src/main/resources/lobbyMenu/loading.png")));
        AppState.cidParts.put("wide", Files.readAllBytes(Paths.get("src/main/resources/lobbyMenu/powerdBy.png")));
        ImageItem image = new ImageItem("cid:strip", 2, true);
        image.measure(240, 320);
        assertEquals(32, image.width);
        // After setValue, measure must use the new image, giving 50 instead of the 32 it measured
        // for the two-frame strip.
        image.setValue("cid:wide");
        image.measure(240, 320);
        assertEquals(50, image.width);
    }

    @Test
    public void aSingleRowTextBoxGivesBackTheClipItFound() {
        Widget.debugging = true;
        TextItem box = new TextItem("ann", true, null);
        box.applyStyles(sheet("textbox { padding: 2px }"));
        box.measure(100, 100);
        Graphics g = Image.createImage(100, 100).getGraphics();
        // Painting the single-row text box must leave the graphics clip at the full 100 by 100 it
        // had before.
        box.paint(g, 0, 0, 100, 100, 0, 0, 100, 100);
        assertEquals(100, g.getClipWidth());
        assertEquals(100, g.getClipHeight());
    }

    @Test
    public void aCheckedRadioWithPaddingFillsItsDotInsideItsCircle() {
        Widget.debugging = true;
        ToggleItem radio = new ToggleItem(1, null, "size", "small");
        radio.applyStyles(sheet("radio { padding: 4px }"));
        radio.setSelected(true);
        radio.measure(100, 100);
        Image image = Image.createImage(19, 19);
        radio.paint(image.getGraphics(), 0, 0, 19, 19, 0, 0, 19, 19);
        int[] centre = new int[1];
        // getRGB reads one pixel at the centre, 9, 9, of the 19 by 19 image. Masking with 0xffffff
        // ignores alpha, and 0 means the filled dot still lands inside the circle despite the 4 px
        // padding.
        image.getRGB(centre, 0, 1, 9, 9, 1, 1);
        assertEquals(0, centre[0] & 0xffffff);
    }

    @Test
    public void aTabContainerIsHitTestedWhereItIsPainted() {
        Widget.debugging = true;
        TabContainer tabs = new TabContainer("top", "border", "false");
        tabs.addTab("Form", null, null, null, null);
        tabs.addPanel(new Container(false));
        tabs.applyStyles(sheet("tabcontainer { height: 50 }"));
        tabs.measure(100, 100);
        // The tab container is painted under a 40 px GameView offset that is removed straight
        // afterwards. Its screenY must include that offset plus its own top, so hit tests use the
        // place where it was drawn.
        GameView.addOffset(0, 40);
        tabs.paint(Image.createImage(100, 100).getGraphics(), 0, 0, 100, 100, 0, 0, 100, 100);
        GameView.addOffset(0, -40);
        assertEquals(40 + tabs.top, tabs.screenY);
    }
}
