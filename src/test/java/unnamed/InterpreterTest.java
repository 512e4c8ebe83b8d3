/*
 * Drives the script engine through assembled bytecode listings and checks the values the scripts
 * leave in globals, in return values or on host objects. Before each test, setUp builds a fresh
 * global scope. Each test assembles a listing with ScriptAssembler and either lets the Interpreter
 * constructor run $MAIN$ or calls the function t through run. Results come back through ValueStack
 * objects: getNamed and call write into one, and the test reads it with getObject, getInt or
 * getFunction. The global scope is a static field that every test shares, so setUp must replace it
 * to drop globals left by the previous test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import stubs.ScriptAssembler;

public class InterpreterTest {

    @Before
    public void setUp() {
        Builtins.init();
        // Replacing the static scope before each test keeps globals that one script sets, such as
        // text, x or the numeric name 7, out of the next test.
        Interpreter.globalScope = new Builtins((byte) 1);
    }

    /** Runs the listing's $MAIN$ as the engine does, then calls its function t. */
    private static Object run(String listing) {
        // The constructor runs $MAIN$ if the listing has one; getNamed then finds the listing's
        // function t by name and writes it into result.
        Interpreter interpreter = new Interpreter(ScriptAssembler.assemble(listing));
        ValueStack result = new ValueStack();
        interpreter.getNamed(result, "t");
        // result both supplies the function and receives its return value. The interpreter is
        // passed as this, and the empty ValueStack(0) gives t no arguments.
        result.getFunction().call(result, interpreter, new ValueStack(0));
        return result.getObject();
    }

    /**
     * Reads a global straight from the static scope that the scripts wrote to, without running any
     * script.
     */
    private static Object global(String name) {
        ValueStack result = new ValueStack();
        Interpreter.globalScope.getNamed(result, name);
        return result.getObject();
    }

    @Test
    public void pageScriptRunsMainWithObjectsFunctionsAndCaughtErrors() {
        // Operands are pushed first and each opcode consumes them; counts come last, as
        // iconstload2 before funcall. setexcept names the label that an error jumps to, with the
        // error left on the stack, and clearexcept drops the handler on the normal path.
        new Interpreter(ScriptAssembler.assemble(String.join("\n",
                "function $MAIN$",
                "  sconstload \"n=\"",
                "  iconstloadimm 6",
                "  iconstloadimm 7",
                "  mul",
                "  jsplus",
                "  globalpropset text",
                "  globalpropget \"-374\"        ; o = {name: 'box'}",
                "  dup",
                "  sconstload name",
                "  sconstload box",
                "  propset",
                "  globalpropset o",
                "  iconstload1                 ; a = [1, 'two', 100000]",
                "  sconstload two",
                "  iconstload 100000",
                "  iconstload3",
                "  newarray",
                "  globalpropset a",
                "  globalpropget add           ; sum = add(40, 2)",
                "  constloadnull",
                "  iconstloadimm 40",
                "  iconstload2",
                "  iconstload2",
                "  funcall",
                "  globalpropset sum",
                "  setexcept caught",
                "  sconstload oops",
                "  throw",
                "caught:",
                "  globalpropset thrown",
                "  setexcept divided",
                "  iconstload1",
                "  iconstload0",
                "  div",
                "  pop",
                "  clearexcept",
                "divided:",
                "  globalpropset error",
                "  globalpropget error",
                "  globalpropget \"-59\"",
                "  instanceof",
                "  globalpropset isRangeError",
                "  globalpropget add",
                "  typeof",
                "  globalpropget o",
                "  typeof",
                "  strcat",
                "  globalpropset types",
                "  returnnull",
                "function add",
                "  argload0",
                "  argload1",
                "  numadd",
                "  return")));

        // 6 * 7 gives 42, and jsplus with the string "n=" on the left joins the two as text.
        assertEquals("n=42", global("text"));
        ValueStack v = new ValueStack();
        ((Function) global("o")).getNamed(v, "name");
        assertEquals("box", v.getObject());
        // newarray takes its element count, 3, from the top of the stack and keeps the elements in
        // push order.
        assertArrayEquals(new Object[] {1, "two", 100000}, (Object[]) global("a"));
        // funcall consumed the function, a null this, the arguments 40 and 2, and the count 2; add
        // summed its two arguments with numadd.
        assertEquals(42, global("sum"));
        assertEquals("oops", global("thrown"));
        Function error = (Function) global("error");
        error.getNamed(v, "message");
        // Integer division by zero raises Java's ArithmeticException, whose message ends in "/ by
        // zero"; the divided handler receives a script object whose message keeps that text.
        assertTrue(v.getObject().toString().endsWith("/ by zero"));
        assertEquals(Boolean.TRUE, global("isRangeError"));
        // typeof gives "function" for add and "object" for o, and strcat joins the two with no
        // separator.
        assertEquals("functionobject", global("types"));
    }

    @Test
    public void looseAndStrictEquality() {
        // Loose equality converts 1 and "1" to match, treats null and undefined as equal, and
        // equates true with 1; strict equality does neither of the first two. Two separate fetches
        // of the same global compare unequal, so each fetch yields a distinct object.
        assertArrayEquals(new Object[] {true, false, true, false, true, false}, (Object[]) run(String.join("\n",
                "function t",
                "  iconstload1",
                "  sconstload \"1\"",
                "  jsequal",
                "  iconstload1",
                "  sconstload \"1\"",
                "  jsstrictequal",
                "  constloadnull",
                "  constloadundefined",
                "  jsequal",
                "  constloadnull",
                "  constloadundefined",
                "  jsstrictequal",
                "  constloadtrue",
                "  iconstload1",
                "  jsequal",
                "  globalpropget \"-374\"",
                "  globalpropget \"-374\"",
                "  jsequal",
                "  iconstloadimm 6",
                "  newarray",
                "  return")));
    }

    @Test
    public void stringsAndIntsConvert() {
        // Arithmetic parses numeric strings: "6" * "7" is 42, "0x1F" - 0 reads the hex prefix to
        // get 31, and "12ab" - 0 is 0 rather than a partial 12. 1 + "2" joins as text to "12".
        // parseInt reads "ff" in base 16 as 255, gives undefined for "5X3" in base 10, and
        // "four".length is 4.
        assertArrayEquals(new Object[] {42, "12", 31, 0, 255, Interpreter.getUndefined(), 4}, (Object[]) run(String.join("\n",
                "function t",
                "  sconstload \"6\"",
                "  sconstload \"7\"",
                "  mul",
                "  iconstload1",
                "  sconstload \"2\"",
                "  jsplus",
                "  sconstload \"0x1F\"",
                "  iconstload0",
                "  sub",
                "  sconstload \"12ab\"",
                "  iconstload0",
                "  sub",
                "  interpload                  ; parseInt('ff', 16)",
                "  sconstload \"-51\"",
                "  sconstload ff",
                "  iconstloadimm 16",
                "  iconstload2",
                "  methodcall",
                "  interpload                  ; parseInt('5X3', 10): no hex prefix",
                "  sconstload \"-51\"",
                "  sconstload 5X3",
                "  iconstloadimm 10",
                "  iconstload2",
                "  methodcall",
                "  sconstload four             ; 'four'.length",
                "  sconstload length",
                "  propget",
                "  iconstloadimm 7",
                "  newarray",
                "  return")));
    }

    @Test
    public void parseIntTakesAnObjectRadixByItsValue() {
        // The radix is an array object built by newobj with one argument. The engine reads its
        // numeric value, 2, so "11" parses in base 2 as 3.
        assertEquals(3, run(String.join("\n",
                "function t                   ; parseInt('11', new Array(2))",
                "  interpload",
                "  sconstload \"-51\"",
                "  sconstload \"11\"",
                "  globalpropget \"-1\"",
                "  iconstload2",
                "  iconstload1",
                "  newobj",
                "  iconstload2",
                "  methodcall",
                "  return")));
    }

    @Test
    public void anArrayReadByAnUnknownNameGivesUndefined() {
        // Reading the unknown name foo from the two-element array gives undefined instead of
        // raising an error, so the outer array is still built with 5 as its second element.
        assertArrayEquals(new Object[] {Interpreter.getUndefined(), 5}, (Object[]) run(String.join("\n",
                "function t                   ; [[1, 2].foo, 5]",
                "  iconstload1",
                "  iconstload2",
                "  iconstload2",
                "  newarray",
                "  sconstload foo",
                "  propget",
                "  iconstloadimm 5",
                "  iconstload2",
                "  newarray",
                "  return")));
    }

    @Test
    public void swapimmReachesPastTheIntsOnADeepStack() {
        // The stack holds bottom, 22 copies of middle and top, 24 values in all. swapimm 23 swaps
        // the top with the value 23 slots below it, which is bottom, so return yields bottom.
        StringBuilder listing = new StringBuilder("function t\n  sconstload bottom\n");
        for (int i = 0; i < 22; i++) {
            listing.append("  sconstload middle\n");
        }
        listing.append("  sconstload top\n  swapimm 23\n  return");
        assertEquals("bottom", run(listing.toString()));
    }

    @Test
    public void printlnWritesTheValueAndANewLine() {
        // System.out is redirected to an in-memory buffer and restored in finally, so a failing
        // script cannot leave later tests printing into it; autoflush makes each println reach the
        // buffer at once.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            run(String.join("\n",
                    "function t",
                    "  sconstload \"n=\"",
                    "  iconstloadimm 42",
                    "  jsplus",
                    "  println",
                    "  constloadundefined",
                    "  println",
                    "  returnnull"));
        } finally {
            System.setOut(out);
        }
        // println writes undefined by its script name, and each call ends with the platform line
        // separator.
        assertEquals("n=42" + System.lineSeparator() + "undefined" + System.lineSeparator(), printed.toString());
    }

    @Test
    public void exceptionsUnwindAcrossFrames() {
        // outer keeps a local, calls middle, which calls inner (a script throw), then through jsr
        // reaches a Java fault two frames down; each lands in outer's handler with its local intact.
        Object[] r = (Object[]) run(String.join("\n",
                "function t",
                "  stackspaceimm 1",
                "  sconstload kept",
                "  localstore0",
                "  setexcept caught",
                "  globalpropget middle",
                "  constloadnull",
                "  iconstload0",
                "  funcall",
                "  pop",
                "  clearexcept",
                "caught:",
                "  setexcept faulted",
                "  jsr0 deep",
                "  pop",
                "  clearexcept",
                "faulted:",
                "  globalpropget \"-58\"",
                "  instanceof",
                "  localload0",
                "  iconstload3",
                "  newarray",
                "  return",
                "deep:",
                "  jsr0 deeper",
                "  return",
                "deeper:",
                "  constloadundefined",
                "  sconstload x",
                "  propget",
                "  return",
                "function middle",
                "  setexcept unused",
                "  clearexcept",
                "  globalpropget inner",
                "  constloadnull",
                "  iconstload0",
                "  funcall",
                "  return",
                "unused:",
                "  sconstload \"caught in middle\"",
                "  return",
                "function inner",
                "  sconstload thrown",
                "  throw"));
        // "thrown" came from inner and reached t's caught handler, because middle cleared its own
        // handler before the call. true is the instanceof result for the error raised two jsr
        // frames down when x is read from undefined. "kept" shows that the stackspaceimm local
        // survived both unwinds.
        assertArrayEquals(new Object[] {"thrown", true, "kept"}, r);
    }

    @Test
    public void hostObjectAnswersByIdAndRunsHandlers() {
        Widget widget = new Widget();
        widget.caption = "old";
        Interpreter interpreter = new Interpreter(ScriptAssembler.assemble(String.join("\n",
                "function onAction             ; this['-82'] = 'was ' + arg0[-82]; moved by this['-76'](5, 7)",
                "  thisload",
                "  sconstload \"-82\"",
                "  sconstload \"was \"",
                "  argload0",
                "  iconstloadimm -82",
                "  propget",
                "  jsplus",
                "  propset",
                "  thisload",
                "  sconstload \"-76\"",
                "  iconstloadimm 5",
                "  iconstloadimm 7",
                "  iconstload2",
                "  methodcall",
                "  pop",
                "  argload0",
                "  sconstload \"-76\"",
                "  propget",
                "  argload0",
                "  sconstload \"-72\"",
                "  hasprop",
                "  argload0",
                "  sconstload \"-999\"",
                "  hasprop",
                "  iconstload3",
                "  newarray",
                "  return")));

        // The single argument slot and this are both the widget, so the script's writes through
        // this and its reads through arg0 reach the same object.
        ValueStack result = new ValueStack();
        ValueStack args = new ValueStack(1);
        args.setObject(0, widget);
        interpreter.getNamed(result, "onAction");
        result.getFunction().call(result, widget, args);

        // The host object resolves numeric property ids. The write through -82 set caption to "was
        // " plus its old value, and the method call through -76 with 5 and 7 moved the style's
        // left and top.
        assertEquals("was old", widget.caption);
        assertEquals(5, widget.style.left);
        assertEquals(7, widget.style.top);
        // Reading -76 as a plain property gives Constants.methodMarker, not a callable value.
        // hasprop answers true for the id the widget knows and false for -999.
        assertArrayEquals(new Object[] {Constants.methodMarker, true, false}, (Object[]) result.getObject());
    }

    @Test(timeout = 5000)
    public void anImageWithoutFramesStaysOnFrameZeroWhenAScriptStepsBack() {
        // The timeout turns a call that never returns into a failure. An image made with no frames
        // is sent method -96 with no arguments, and attribute -93 read back must still be 0.
        ImageItem image = new ImageItem(null, 0, true);
        image.invokeMethod(new ValueStack(), image, -96, new ValueStack(0));
        ValueStack frame = new ValueStack();
        image.getAttribute(frame, -93);
        assertEquals(0, frame.getInt(0));
    }

    @Test
    public void aGlobalWithANonNegativeNumericNameIsAGlobalAndANegativeOneTheInterpretersId() {
        // Non-negative numeric names are ordinary global keys: 7 stores and reads back "seven",
        // and the unset 42 gives undefined. The negative name -369 returns the global scope object
        // itself.
        Object[] r = (Object[]) run(String.join("\n",
                "function t                   ; [7] = 'seven'; return [[7], [42], [-369]]",
                "  sconstload \"seven\"",
                "  globalpropset \"7\"",
                "  globalpropget \"7\"",
                "  globalpropget \"42\"",
                "  globalpropget \"-369\"",
                "  iconstload3",
                "  newarray",
                "  return"));
        assertArrayEquals(new Object[] {"seven", Interpreter.getUndefined(), Interpreter.globalScope}, r);
        assertEquals("seven", global("7"));
    }

    @Test
    public void aTweenSteppedEachFrameCallsItsFunctionWithInterpolatedValues() {
        Tween tween = new Tween();
        ValueStack value = new ValueStack();
        value.setObject(tween);
        // tw must be in the scope before the listing is assembled, because the constructor runs
        // $MAIN$ at once and $MAIN$ reads tw.
        Interpreter.globalScope.setNamed("tw", value);
        new Interpreter(ScriptAssembler.assemble(String.join("\n",
                "function $MAIN$              ; tw.setup(move, 4, null, new Array(0, 10), new Array(100, 20)); tw.start()",
                "  globalpropget tw",
                "  sconstload \"-289\"",
                "  globalpropget move",
                "  iconstload4",
                "  constloadnull",
                "  globalpropget \"-1\"",
                "  iconstload0",
                "  iconstload10",
                "  iconstload2",
                "  newobj",
                "  globalpropget \"-1\"",
                "  iconstloadimm 100",
                "  iconstloadimm 20",
                "  iconstload2",
                "  newobj",
                "  iconstloadimm 5",
                "  methodcall",
                "  pop",
                "  globalpropget tw",
                "  sconstload \"-291\"",
                "  iconstload0",
                "  methodcall",
                "  returnnull",
                "function move                ; x = arguments[0] + ',' + arguments[1]",
                "  argload0",
                "  sconstload \",\"",
                "  jsplus",
                "  argload1",
                "  jsplus",
                "  globalpropset x",
                "  returnnull")));
        String[] frames = new String[4];
        boolean done = false;
        // Each update advances one of the 4 frames set up by $MAIN$ and calls move with values
        // moving from (0, 10) to (100, 20). Frame 1 gives 25 and 12.5, shown as 12, and frame 3
        // gives 75 and 17.5, shown as 17, so fractions are dropped. done keeps only the last
        // update's result, which must be true.
        for (int i = 0; i < 4; i++) {
            done = tween.update();
            frames[i] = (String) global("x");
        }
        assertArrayEquals(new String[] {"25,12", "50,15", "75,17", "100,20"}, frames);
        assertTrue(done);
    }
}
