/*
 * Runs a compiled script program held in one byte array. The constructor checks the section
 * header, and invoke or enterFunction pushes arguments, builds a call frame with callFunction and
 * then loops in run, which decodes each instruction with fetchInstruction and decodeInstruction
 * and dispatches on its opcode. Values live on one stack split in two: the stack Vector holds
 * objects, and an entry equal to that Vector marks an int whose value sits at the same index of
 * intStack. Frame records, handler records and locals are all laid out on that stack and linked by
 * the frameBase, currentFrame and handlerFrame registers, which callFunction, popFrame,
 * pushHandler and unwindHandler save and restore in fixed orders. The global scope, the debug
 * flag, the current line and a free list of scratch ValueStack holders are static, so every
 * interpreter shares them, and Java runtime errors inside run become script error objects when a
 * handler of that run is active.
 */
package unnamed;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Serves as a Function itself, since thisload pushes the interpreter when a frame has no this
 * value. It also answers the negative global ids through getAttribute, setAttribute and
 * invokeMethod.
 */
public final class Interpreter extends Constants {

    /**
     * A unique sentinel for the script value undefined; the code recognises it by identity against
     * getUndefined(), as print, dumpStack and funcall do.
     */
    private static Object undefinedValue;

    /**
     * Construction time in milliseconds; attribute -355 reports the time elapsed since then.
     */
    private long startTime
            = System.currentTimeMillis();

    /**
     * Head of a free list of scratch holders shared by all interpreters: each pooled ValueStack
     * stores the next one in its object slot, and null means the list is empty.
     */
    private static ValueStack pool = null;

    /**
     * When true, run prints the whole stack, the pc, the line and the decoded instruction to
     * System.err before executing each instruction.
     */
    public static boolean debugEnabled;

    /**
     * Created on first use (global -369, or a global name read or written) and shared by all
     * interpreters.
     */
    public static Function globalScope;

    /**
     * Last value set by the lineno instruction. Being static, it holds whatever line the most
     * recent lineno of any interpreter set; zero or less keeps the line out of error messages.
     */
    public static int currentLine;

    /**
     * Read and written by scripts as attribute -358; when non-null, run prints it with the
     * backtrace on a Java runtime error.
     */
    public String functionName;

    /**
     * The whole program image; every offset field below is an index into this array.
     */
    private byte[] code;

    /**
     * Header byte 4; parseHeader accepts only 0 and 1.
     */
    private int version;

    /**
     * Big-endian length from bytes 0 to 3. readInt and readByte refuse offsets at or past it, so
     * it, rather than code.length, bounds header and table reads.
     */
    private int codeLength;

    /**
     * Offset of the first int constant, 8 bytes past the section's size and count words.
     */
    private int intConstantsStart;

    /**
     * Number of int constants; readIntConstant rejects indexes outside 0 to this minus one.
     */
    private int intConstantCount;

    /**
     * Offset of the first 8-byte string entry, which holds a data offset relative to
     * stringDataStart and then a byte length.
     */
    private int stringOffsetsStart;

    /**
     * Number of string constants; readString rejects indexes outside 0 to this minus one.
     */
    private int stringCount;

    /**
     * Decoded strings by index, allocated by the first readString, so a program that never reads a
     * string allocates none.
     */
    private String[] stringCache
            = null;

    /**
     * Offset where string bytes begin, just past the string data section's size word.
     */
    private int stringDataStart;

    /**
     * Absolute offset of instruction byte 0; every pc value is relative to it.
     */
    private int bodyOffset;

    /**
     * The code section's leading word, used by fetchInstruction as the exclusive upper bound for
     * pc.
     */
    private int codeEnd;

    /**
     * Offset of the first 8-byte function entry, which holds a string index for the name and then
     * the entry pc.
     */
    private int functionTableStart;

    /**
     * Number of function entries; stays 0 when no code was given, so every name lookup then fails.
     */
    private int functionCount;

    /**
     * Script functions by name, made on their first lookup.
     */
    private Hashtable functionObjects = new Hashtable();

    /**
     * Set by decodeInstruction for run to dispatch on.
     */
    private int opcode;
    /**
     * Reset to 0 before each decode; its width and signedness depend on the opcode.
     */
    private int operand;
    /**
     * String constant for opcodes 1, 88, 89 and 124, otherwise null.
     */
    private String stringOperand;

    /**
     * Offset of the next instruction relative to bodyOffset. decodeInstruction moves it past the
     * current instruction before run executes it, so every relative branch counts from the
     * following instruction.
     */
    private int pc;

    /**
     * Index of the top entry; -1 when the stack is empty.
     */
    private int stackTop = -1;

    /**
     * Index just below the current frame's first argument; popFrame cuts the stack back to here.
     * -1 before any call.
     */
    private int frameBase = -1;
    /**
     * Index of the last pushed argument, where the frame record starts: +1 overflow-argument
     * Vector, +2 saved currentFrame, +3 saved handlerFrame, +4 saved frameBase, +5 return pc, +6
     * this value, and +7 onward the locals.
     */
    private int currentFrame = -1;
    /**
     * Index of the handler-pc word of the innermost handler record, or -1 when no handler is
     * active.
     */
    private int handlerFrame = -1;

    /**
     * Object half of the value stack. push sets its size to stackTop + 1, which also drops stale
     * entries left above an earlier top.
     */
    private Vector stack
            = new Vector();

    /**
     * Int half, indexed like stack. Only pushInt and ensureIntCapacity grow it, so it can be
     * shorter than stack when the top entries are objects.
     */
    private int[] intStack
            = new int[20];

    static {
        undefinedValue = new Object();
        debugEnabled = false;
    } /* end static */

    /**
     * Drops the free list so its holders can be collected; later runs allocate new ones.
     */
    public static void clearPool() {
        pool = null;
    }

    /**
     * A null program leaves the interpreter without code. Otherwise the header is parsed, and
     * $MAIN$, when present, runs at once with no arguments. An error it leaves uncaught is printed
     * (by run), as one from a handler is, and the interpreter keeps its functions.
     */
    public Interpreter(byte[] inCode) {
        // With no code the interpreter stays empty; functionCount remains 0, so a later invoke
        // throws "no function named".
        if (inCode != null) {
            parseHeader(inCode);

            int intMainPc;
            // findFunctionIndex gives the entry pc, or -1 when the function table has no $MAIN$.
            intMainPc = findFunctionIndex("$MAIN$");
            if (intMainPc >= 0) {
                try {
                    // A fresh holder is passed because run also uses the result holder as its
                    // second operand register and argument buffer.
                    invoke(new ValueStack(), "$MAIN$", null);
                } catch (RuntimeException e) {
                    // run has printed it.
                }
            }
        }
    }

    public static final Object getUndefined() {
        return undefinedValue;
    }

    /**
     * Pops a holder off the static free list, or makes a new one when the list is empty. Each run
     * takes its own, so nested runs never share a scratch register.
     */
    private static ValueStack acquireValue() {

        ValueStack var;

        if (pool != null) {
            var = pool;
            // A pooled holder's object slot links to the next free holder.
            pool = (ValueStack) var.getObject();
        } else {
            var = new ValueStack();
        }
        return var;
    }

    /**
     * Stores the old head in the holder's object slot, which overwrites whatever value it held,
     * and makes the holder the new head.
     */
    private static void releaseValue(ValueStack oldValue) {
        oldValue.setObject(pool);
        pool = oldValue;
    }

    /**
     * Runs a named script function with no this value, leaving its return value in inResult.
     */
    public final synchronized void invoke(ValueStack inResult,
                                          String inMain,
                                          ValueStack inArgs) {
        invokeFunction(inResult, null, inMain, inArgs);
    }

    /**
     * The name is looked up before anything is pushed, so a missing function throws with the stack
     * unchanged.
     */
    public final synchronized void invokeFunction(ValueStack inResult,
                                                  Function scriptable,
                                                  String inMain,
                                                  ValueStack inArgs) {

        int intMainPc;

        if ((intMainPc = findFunctionIndex(inMain)) < 0) {
            throw new RuntimeException("no function named " + inMain);
        }

        enterFunction(inResult,
                scriptable,
                intMainPc,
                inArgs,
                null);

    }

    /**
     * Pushes inExtraArgs first and inArgs after them, so with extras [x] and args (a, b) the
     * callee sees argument 0 as x, 1 as a and 2 as b. Ints in inArgs stay ints. The caller's pc is
     * saved as the return target, so the return in run restores it and a run already part-way
     * through can carry on afterwards.
     */
    public final synchronized void enterFunction(ValueStack inResult,
                                                 Function inThis,
                                                 int inMainPc,
                                                 ValueStack inArgs,
                                                 Object[] inExtraArgs) {

        int oldPc = pc;

        // pc must hold the entry point before run starts fetching.
        pc = inMainPc;

        int totalArgs = 0;
        int inNumExtraArgs = 0;

        if (inExtraArgs != null) {
            inNumExtraArgs = inExtraArgs.length;
            totalArgs += inNumExtraArgs;
            pushAll(inExtraArgs);
        }

        if (inArgs != null) {
            totalArgs += inArgs.count;
            for (int i = 0; i < inArgs.count; i++) {
                if (inArgs.isObject(i)) {
                    push(inArgs.getObject(i));
                } else {
                    pushInt(inArgs.getInt(i));
                }
            }
        }

        // The frame record goes above the arguments, and frameBase = currentFrame - totalArgs then
        // places them at argument indexes 0 upward.
        callFunction(totalArgs, oldPc, inThis);

        run(inResult);
    }

    /**
     * Answers the negative global ids. Ids that stand for callable globals give
     * Constants.methodMarker, and invokeMethod performs the call for the same id. Any other id
     * returns false without touching result.
     */
    public final synchronized boolean getAttribute(ValueStack result, int id) {

        switch (id) {
            case -374: {
                // -374 makes a new object on every read.
                result.setObject(Builtins.newObject());
                return true;
            }
            case -371:
            case -370:
            case -350:
            case -60: {
                result.setObject(Constants.methodMarker);
                return true;
            }
            case -369: {
                // Made lazily and kept in the static field, so every interpreter sees the same
                // global scope.
                if (globalScope == null) {
                    globalScope = new Builtins((byte) 1);
                }

                result.setObject(globalScope);
                return true;
            }
            case -359: {
                result.setObject(Builtins.constant((byte) 30));
                return true;
            }
            case -358: {
                result.setObject(functionName);
                return true;
            }
            case -355: {
                // Elapsed milliseconds since this interpreter was made; the cast to int wraps
                // after about 24.8 days of running.
                result.setInt((int) (System.currentTimeMillis() - startTime));
                return true;
            }
            case -59: {
                result.setObject(Builtins.constant((byte) 27));
                return true;
            }
            case -58: {
                result.setObject(Builtins.constant((byte) 24));
                return true;
            }
            case -57: {
                result.setObject(Builtins.constant((byte) 21));
                return true;
            }
            case -54: {
                result.setObject(Builtins.constant((byte) 18));
                return true;
            }
            case -53: {
                result.setObject(Builtins.constant((byte) 15));
                return true;
            }
            case -52: {
                result.setObject(getUndefined());
                return true;
            }
            case -51: {
                result.setObject(Constants.methodMarker);
                return true;
            }
            case -5: {
                result.setObject(Builtins.constant((byte) 2));
                return true;
            }
            case -4: {
                result.setObject(Builtins.constant((byte) 1));
                return true;
            }
            case -3: {
                result.setObject(Builtins.nullValue());
                return true;
            }
            case -2: {
                result.setObject(Builtins.constant((byte) 4));
                return true;
            }
            case -1: {
                result.setObject(Builtins.constant((byte) 3));
                return true;
            }
        }
        return false;
    }

    /**
     * Only id -358 is writable. Its value must be a String or the cast throws ClassCastException;
     * isInt and intValue are not read.
     */
    public final synchronized boolean setAttribute(int id, boolean isInt,
                                                        Object property,
                                                        int intValue) {

        switch (id) {
            default: {
                return false;
            }
            case -358: {
                functionName = (String) property;
                return true;
            }
        }
    }

    /**
     * Performs the call for ids that getAttribute reports as methods; any id not handled here
     * throws.
     */
    public final synchronized boolean invokeMethod(ValueStack result, Function scriptable,
                                                         int id,
                                                         ValueStack args) {

        switch (id) {

            case -371:
            case -370: {
                // -371 and -370 forward the same arguments to the getValue method of the global
                // named Page, and throw when no such global exists.
                if (getNamed(result, "Page")) {
                    Function pageObject;
                    pageObject = result.getFunction();
                    pageObject.callMethod(result, pageObject, "getValue", args);
                    return true;
                }
                throw new RuntimeException("no Page defined");
            }
            case -350: {
                // -350 takes two ints and an optional third argument that must be an Object[].
                result.setObject(Builtins.callBuiltin(this,
                        args.getInt(0),
                        args.getInt(1),
                        args.count > 2 ? (Object[]) args.getObject(2) : null));
                return true;
            }
            case -60: {
                result.setObject(Builtins.callBuiltin(this, args.getInt(0)));
                return true;
            }
            case -51: {
                // -51 parses an int from argument 0's text, with argument 1 as the radix when
                // present. "+42" gives 42 and "0x1F" gives 31, but "0x1F" with radix 16 passed
                // gives undefined, because the prefix is stripped only when no radix is given.
                String s = args.toText(0);
                int radix = 10;

                if (args.count > 1) {
                    // Converts the radix argument in place so getInt reads an int.
                    args.toInt(1);
                    radix = args.getInt(1);
                } /* end if */

                int len = s.length();

                // Only one leading '+' is removed. A leading '-' stays, so "-0x10" is not seen as
                // hex and parses to undefined.
                if (len > 0 && s.charAt(0) == '+') {
                    s = s.substring(1);
                }

                if (s.length() > 1) {
                    char c1 = s.charAt(1);
                    if (args.count < 2 && s.charAt(0) == '0'
                            && (c1 == 'x' || c1 == 'X')) {
                        radix = 16;
                        s = s.substring(2);
                    } /* end if */
                } /* end if */

                try {
                    // An empty string, a bad digit or a radix outside 2 to 36 makes parseInt
                    // throw, and the result becomes undefined rather than an error.
                    result.setInt(Integer.parseInt(s, radix));
                    return true;
                } catch (NumberFormatException nfe) {
                    result.setObject(getUndefined());
                    return true;
                } /* end try/catch */
            }
        }
        throw new RuntimeException("no global method " + id);
    }

    /**
     * The global lookup of globalpropget: a negative numeric name reaches the ids above, a name in
     * the function table gives that script function, and any other name reads the global scope.
     */
    public final synchronized boolean getNamed(ValueStack result, String name) {

        // Text after the "-" that is not an int makes parseInt throw NumberFormatException.
        if (name.startsWith("-")) {
            return getIndexed(result, Integer.parseInt(name));
        }

        // The function table is checked before the scope, so a script function hides a global of
        // the same name.
        int functionPc = findFunctionIndex(name);

        if (functionPc >= 0) {
            // One object per name, so that a function stays equal to itself and keeps its
            // instances.
            Object function = functionObjects.get(name);
            if (function == null) {
                // Wraps this interpreter and the entry pc; later lookups of the name return this
                // same object from functionObjects.
                function = new Builtins(this, functionPc);
                functionObjects.put(name, function);
            }
            result.setObject(function);
            return true;
        }

        return scope().getNamed(result, name);
    }

    /**
     * The global store of globalpropset: a negative numeric name reaches the ids above, any other
     * name writes the global scope.
     */
    public final synchronized void setNamed(String name, ValueStack value) {

        // The function table is not consulted here, so storing under a script function's name
        // writes the scope, while getNamed keeps returning the function.
        if (name.startsWith("-")) {
            setIndexed(Integer.parseInt(name), value);
        } else {
            scope().setNamed(name, value);
        }
    }

    /**
     * Same lazy creation as id -369, so whichever comes first makes the shared scope.
     */
    private static Function scope() {
        if (globalScope == null) {
            globalScope = new Builtins((byte) 1);
        }
        return globalScope;
    }

    /**
     * Reads the fixed header: a big-endian total length, the version byte, and big-endian section
     * offsets at bytes 5, 9, 13, 17 and 21. Each section opens with a size word. Once codeLength
     * is known, every read goes through readInt or readByte, which throw at or past it.
     */
    private void parseHeader(byte[] inCode)

            throws RuntimeException {

        code = inCode;
        // Example: bytes 00 00 01 00 give codeLength 256.
        codeLength = (code[0] & 0xff);
        codeLength = (codeLength << 8) + (code[1] & 0xff);
        codeLength = (codeLength << 8) + (code[2] & 0xff);
        codeLength = (codeLength << 8) + (code[3] & 0xff);

        version = readByte(4);

        switch (version) {
            case 0:
            case 1:
                break;
            default:
                throw new RuntimeException("Unsupported version");
        }

        // The int section is a size word, a count word, then count ints; the +8 skips both words.
        intConstantsStart = readInt(5) + 8;
        intConstantCount = readInt(intConstantsStart - 4);

        // The size word counts the count word plus the entries, so 3 constants need a size of 16.
        if ((intConstantCount + 1) * 4 != readInt(intConstantsStart - 8)) {
            throw new RuntimeException("Bad size on int constants section");
        }

        // String bytes follow a single size word.
        stringDataStart = readInt(13) + 4;

        // only range-checks the string data size word
        readInt(stringDataStart - 4);

        // The string table is a size word, a count word, then 8-byte entries.
        stringOffsetsStart = readInt(9) + 8;
        stringCount = readInt(stringOffsetsStart - 4);

        // The code section's first word becomes codeEnd, and instructions start right after it.
        codeEnd = readInt(readInt(17));
        bodyOffset = readInt(17) + 4;

        // The function table is a size word, a count word, then 8-byte entries.
        functionTableStart = readInt(21) + 8;
        functionCount = readInt(functionTableStart - 4);

        // The size word must equal count * 8 + 4, for example 36 for 4 functions.
        if (functionCount * 4 * 2 + 4 != readInt(readInt(21))) {
            throw new RuntimeException("Bad size on function table section");
        }
    }

    /**
     * Reads a big-endian 32-bit word. All four bytes must lie below codeLength: with codeLength
     * 100, offset 96 is the last one accepted.
     */
    private int readInt(int inSrc) throws RuntimeException {

        // check read range

        if (inSrc + 3 > codeLength - 1) {
            throw new RuntimeException("access illegal offset");
        } /* end if */

        return ((code[inSrc + 0] & 0xff) << 24) |
                ((code[inSrc + 1] & 0xff) << 16) |
                ((code[inSrc + 2] & 0xff) << 8) |
                (code[inSrc + 3] & 0xff);
    }

    /**
     * The byte is sign-extended, so stored values 128 to 255 come back negative.
     */
    private int readByte(int inSrc) throws RuntimeException {

        // check read range

        if (inSrc > codeLength - 1) {
            throw new RuntimeException("access illegal offset");
        } /* end if */

        return code[inSrc];
    }

    /**
     * Decodes string constant inSourceConst as UTF-8 on first use and caches it; indexes outside 0
     * to stringCount - 1 throw.
     */
    private String readString(int inSourceConst) throws RuntimeException {

        // check read index

        if (inSourceConst > stringCount - 1
                || inSourceConst < 0) {
            throw new RuntimeException("bad string constant number");
        }

        // check cache

        String iresult;

        if (stringCache == null) {
            stringCache = new String[stringCount];
        }

        iresult = stringCache[inSourceConst];

        if (iresult != null) {
            return iresult;
        }

        {
            // Each table entry is 8 bytes: a data offset, then a byte length.
            int intCodeOffsetString = stringOffsetsStart

                    + (inSourceConst * 8);

            int intCodeOffsetStringData = readInt(intCodeOffsetString);

            int intStrDataLength = readInt(intCodeOffsetString
                    + 4);

            int intDestOffset = stringDataStart

                    + intCodeOffsetStringData;

            try {
                // The string bytes are read from the array directly, so they are bounded by
                // code.length rather than codeLength.
                iresult = new String(code, intDestOffset,
                        intStrDataLength, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                // Every Java platform is required to support UTF-8, so this branch is not expected
                // to run.
                throw new Error("UTF-8 not supported?");
            } /* end try/catch */
        } /* end block */

        // store in cache
        stringCache[inSourceConst] = iresult;

        return iresult;
    }

    /**
     * Linear scan of the function table comparing names. It returns the entry pc of the first
     * match, not its table position, or -1. Names come through readString, so repeated lookups hit
     * the string cache.
     */
    private int findFunctionIndex(String inSignature) {

        for (int iix = 0; iix < functionCount; iix++) {
            String functionSignature
                    = readString(readInt(functionTableStart
                            + iix * 8));
            if (inSignature.equals(functionSignature)) {
                return readInt(functionTableStart
                        + iix * 8
                        + 4);
            }
        }
        return -1;
    }

    /**
     * Reads int constant inSourceConst from the constant table, 4 bytes per index.
     */
    private int readIntConstant(int inSourceConst) {
        if (inSourceConst > intConstantCount - 1
                || inSourceConst < 0) {
            throw new RuntimeException("bad int constant number");
        }

        return readInt(intConstantsStart

                + (inSourceConst * 4));
    }

    /**
     * Clears the operand registers so an instruction with no operand never sees a stale one,
     * checks pc against codeEnd, and decodes at the absolute offset pc + bodyOffset.
     */
    private void fetchInstruction() {
        operand = 0;
        stringOperand = null;

        if (pc > codeEnd - 1 || pc < 0) {
            throw new RuntimeException("pc out of bounds");
        }

        decodeInstruction(code, pc + bodyOffset);

    }

    /**
     * Prints one line per entry from the top down, marking frameBase with f, currentFrame with a
     * and handlerFrame with e. Int entries show their intStack value.
     */
    private final void dumpStack(PrintStream inTarget) {

        for (int iix = stackTop; iix >= 0; iix--) {

            inTarget.print(iix + " ");

            inTarget.print((iix == frameBase) ? "f" : " ");
            inTarget.print((iix == currentFrame) ? "a" : " ");
            inTarget.print((iix == handlerFrame) ? "e" : " ");

            inTarget.print(": ");

            try {

                Object stackEntry = stack.elementAt(iix);

                if (stackEntry == stack) {
                    inTarget.print("int: ");
                    inTarget.print(intStack[iix]);
                } else if (stackEntry == getUndefined()) {
                    inTarget.print("undefined");
                } else if (stackEntry instanceof Object[]) {
                    inTarget.print("java Object[");
                    inTarget.print(((Object[]) stackEntry).length);
                    inTarget.print("]");
                } else {
                    // A null entry throws NullPointerException on getClass; the catch swallows it,
                    // leaving that line with only its index and markers.
                    inTarget.print(stackEntry.getClass().toString() + ": ");
                    inTarget.print(stackEntry.toString());
                }
            } catch (NullPointerException npe) {
            } /* end try/catch */

            inTarget.print("\n");
        } /* end for */
    }

    /**
     * Builds text from the chain of frame records, starting at currentFrame and following each
     * record's saved links.
     */
    private String backtrace() {

        int intBackFrame;
        int intBackCurrent;

        intBackFrame = frameBase;
        intBackCurrent = currentFrame;

        StringBuffer sb = new StringBuffer();

        try {

            // The first line reads the current frame's slot 6 as a String and appends the current
            // line.
            sb.append((String)
                    stack.elementAt(currentFrame + 6));
            sb.append('@');
            sb.append((currentLine));

            // Each step reads the record's saved frameBase at offset 4 and saved currentFrame at
            // offset 2, then appends slot 7 and the int at slot 8 of that caller's record. The
            // loop ends once the frameBase read is negative, such as the -1 saved by a call made
            // with no frame active.
            while (intBackFrame > -1) {
                sb.append('\n');
                intBackFrame = intStack[intBackCurrent + 4];
                intBackCurrent = intStack[intBackCurrent + 2];

                sb.append((String) stack.elementAt(intBackCurrent
                        + 7));
                sb.append('+');
                sb.append(intStack[intBackCurrent
                        + 8]);
            }
        } catch (RuntimeException rte) {
            // Any RuntimeException while walking, such as a failed cast or an index out of range,
            // gives null, and both callers then print no backtrace.
            return null;
        }

        return sb.toString();
    }

    private final void pushFrameSize() {
        // currentFrame - frameBase is the number of arguments pushed for this frame; values held
        // in the overflow Vector are not counted.
        pushInt(currentFrame - frameBase);
    }

    /**
     * Pushes in array order, so inValues[0] ends deepest.
     */
    private final void pushAll(Object[] inValues) {

        for (Object value : inValues) {
            push(value);
        }
    }

    /**
     * Pushes an object entry. intStack is not grown here, which is why code that writes the int
     * half at an object slot calls ensureIntCapacity first.
     */
    private void push(Object inValue) {

        stackTop++;
        stack.setSize(stackTop + 1);
        stack.setElementAt(inValue, stackTop);
    }

    /**
     * Returns at once when inNeededSize < length - 1. Otherwise the new size is 1.5 times the
     * need: ((n << 5) + (n << 6)) >> 6 is 96n / 64, so a need of 20 gives 30, and the old values
     * are copied across.
     */
    private final void ensureIntCapacity(int inNeededSize) {

        if (intStack.length - 1 > inNeededSize) {
            return;
        }

        int[] inGrowStack;

        int intNewSize
                = ((inNeededSize << 5) + (inNeededSize << 6)) >> 6;

        inGrowStack = new int[intNewSize];

        for (int iix = 0; iix < intStack.length; iix++) {
            inGrowStack[iix] = intStack[iix];
        }

        intStack = inGrowStack;

    }

    private void pushInt(int inValue) {
        // the stack vector itself marks an entry whose value lives in intStack
        push(stack);
        // intStack grows only when the new top index is past its end.
        if (stackTop > intStack.length - 1) {
            ensureIntCapacity(stackTop);
        }
        intStack[stackTop] = inValue;
    }

    /**
     * Pushes the holder's value, keeping an int as an int entry.
     */
    private final void pushValue(ValueStack inData) {

        if (inData.isObject()) {
            push(inData.getObject());
            return;
        } else {
            pushInt(inData.getInt());
            return;
        }
    }

    /**
     * Fills inArgsDest from the highest index down so the arguments keep push order: with a then b
     * pushed, popArgs(2) gives index 0 = a and 1 = b. Int entries stay ints, and the popped Vector
     * slots are not cleared.
     */
    private final void popArgs(int inCount, ValueStack inArgsDest) {

        for (int iix = inCount - 1; iix >= 0; iix--) {

            if (stackTop < 0) {
                throw new RuntimeException("pop of empty stack");
            } /* end if */

            Object popped;

            popped = stack.elementAt(stackTop);

            if (popped == stack) {
                inArgsDest.setInt(iix, intStack[stackTop]);
            } else {
                inArgsDest.setObject(iix, popped);
            } /* end if */

            stackTop--;
        } /* end for */

        inArgsDest.count = inCount;
    }

    /**
     * Moves the top into local slot currentFrame + 7 + inLocalNum, copying the int half too when the
     * top is an int slot.
     */
    private final void storeLocal(int inLocalNum) {
        int intLocalIX = currentFrame + 7 + inLocalNum;
        Object topEntry = stack.elementAt(stackTop);

        stack.setElementAt(topEntry, intLocalIX);

        // The marker alone would point the local at whatever intStack held there, so the int value
        // is copied as well.
        if (topEntry == stack) {
            intStack[intLocalIX] = intStack[stackTop];
        }

        // The old top slot is not cleared; a later push overwrites it.
        stackTop--;
    }

    /**
     * Pushes a copy of the entry inFromTop below the top: 0 duplicates the top, and with [a, b], 1
     * gives [a, b, a].
     */
    private final void duplicate(int inFromTop) {
        int intInIX = stackTop - inFromTop;
        Object inItem = stack.elementAt(intInIX);

        if (inItem == stack) {
            pushInt(intStack[intInIX]);
        } else {
            push(inItem);
        } /* end if */
    }

    /**
     * Exchanges the top with the entry inPosition below it, both halves together, so an int marker
     * and its value move as one; 0 swaps the top with itself.
     */
    private final void swapWithTop(int inPosition) {
        int intPosition = stackTop - inPosition;
        Object inObjectValue = stack.elementAt(intPosition);
        // The top may be an object pushed past the end of intStack, so the int half must be made
        // large enough before it is read at stackTop.
        ensureIntCapacity(stackTop);
        int inIntValue;

        inIntValue = intStack[intPosition];

        //copying value from top of stack into deep-in position

        stack.setElementAt(stack.elementAt(stackTop), intPosition);

        intStack[intPosition] = intStack[stackTop];

        //copying saved deep-in value onto top of stack

        stack.setElementAt(inObjectValue, stackTop);

        intStack[stackTop] = inIntValue;
    }

    /**
     * Nulls the slot so a discarded object is not kept reachable by the Vector.
     */
    private final void pop() {

        if (stackTop < 0) {
            throw new RuntimeException("pop of empty stack");
        }

        stack.setElementAt(null, stackTop);

        stackTop--;
    }

    /**
     * Boxes an int entry as an Integer, so callers such as refstore, newarray and argstoreimm
     * store ints as Integer objects.
     */
    private final Object popObject() throws RuntimeException {

        Object result;

        if (stackTop < 0) {
            throw new RuntimeException("pop of empty stack");
        } /* end if */

        result = stack.elementAt(stackTop);

        if (result == stack) {
            result = new Integer(intStack[stackTop]);
        } /* end if */

        stackTop--;

        return result;
    }

    /**
     * Accepts an int entry or an Integer object; anything else throws ClassCastException, which
     * run maps to the -58 error when a handler is active.
     */
    private final int popInt() throws ClassCastException {

        int iresult;

        Object o;

        if (stackTop < 0) {
            throw new RuntimeException("pop of empty stack");
        } /* end if */

        o = stack.elementAt(stackTop);

        if (o != stack) {
            iresult = ((Integer) o).intValue();
        } else {
            iresult = intStack[stackTop];
        }

        stackTop--;

        return iresult;
    }

    /**
     * Moves the top into inTarget as an int or an object and lowers stackTop without clearing the
     * slot.
     */
    private final void popValueInto(ValueStack inTarget) {

        if (stackTop < 0) {
            throw new RuntimeException("pop of empty stack");
        } /* end if */

        Object temp;

        temp = stack.elementAt(stackTop);

        if (temp == stack) {
            inTarget.setInt(intStack[stackTop]);
        } else {
            inTarget.setObject(temp);
        }

        stackTop--;
    }

    /**
     * Discards everything above the innermost handler record written by pushHandler. It then pops
     * that record in the reverse of its push order, restoring the frame registers that were in
     * force at setexcept. Returns the handler pc, or -1 with the stack untouched when no handler
     * is active.
     */
    private final int unwindHandler() {

        int intHandlerTarget;

        if (handlerFrame < 0) {
            return -1;
        }

        // Nulls each discarded slot while lowering stackTop to the record's last word.
        while (stackTop > handlerFrame) {
            stack.setElementAt(null, stackTop--);
        }

        // Pops in the reverse of pushHandler's order: handler pc, frameBase, handlerFrame,
        // currentFrame.
        intHandlerTarget = popInt();
        frameBase = popInt();
        handlerFrame = popInt();
        currentFrame = popInt();

        return intHandlerTarget;
    }

    /**
     * Saves the three frame registers and the handler pc as four int entries, then points
     * handlerFrame at the pc word. The saved handlerFrame links to the enclosing handler, so
     * records nest.
     */
    private final void pushHandler(int inHandlerTarget) {
        pushInt(currentFrame);
        pushInt(handlerFrame);
        pushInt(frameBase);
        pushInt(inHandlerTarget);
        handlerFrame = stackTop;
    }

    /**
     * Builds the 6-entry frame record above the inNumArgs arguments already on the stack. Example:
     * with stackTop 9 and 2 arguments at 8 and 9, currentFrame becomes 9 and frameBase 7, the
     * record fills 10 to 15, and locals start at 16.
     */
    private final void callFunction(int inNumArgs,
                                    int inReturnTarget,
                                    Function inThis) {

        int intCurrentFrame;

        intCurrentFrame = stackTop;

        push(null); // slot for overflow arguments

        pushInt(currentFrame);
        pushInt(handlerFrame);
        pushInt(frameBase);
        pushInt(inReturnTarget);

        // The this slot: null for jsr calls and for invoke, and thisload then pushes the
        // interpreter.
        push(inThis);

        currentFrame = intCurrentFrame;

        // The arguments are the inNumArgs entries just below the record, at frameBase + 1 through
        // currentFrame.
        frameBase = currentFrame - inNumArgs;
    }

    private final int popFrame() {

        // The entry at frameBase, just below the first argument, becomes the top, so arguments,
        // record and locals are all dropped.
        stackTop = frameBase;

        pc = intStack[currentFrame
                + 5];

        frameBase = intStack[currentFrame
                + 4];

        handlerFrame =
                intStack[currentFrame + 3];

        // currentFrame is restored last because the reads above index the record through its old
        // value. The method returns the restored pc.
        currentFrame =
                intStack[currentFrame + 2];

        return pc;
    }

    /**
     * Returns the this value that callFunction stored in slot 6.
     */
    private final Function currentFunction() {
        return (Function) stack.elementAt(
                currentFrame + 6);
    }

    /**
     * Reads a local as an int, unboxing an Integer object; any other value throws
     * ClassCastException.
     */
    private final int getLocalInt(int inLocalNum) {

        int intLocalIX;

        Object stackContents;

        intLocalIX = currentFrame + 7 + inLocalNum;

        stackContents = stack.elementAt(intLocalIX);

        if (stackContents == stack) {
            return intStack[intLocalIX];
        } else {
            return ((Integer) stack.elementAt(intLocalIX)).intValue();
        }
    }

    /**
     * Adds inAdjust to the local slot at currentFrame + 7 + inLocalNum, converting a non-int value
     * to int through s first.
     */
    private final void addToLocal(ValueStack s, int inLocalNum, int inAdjust) {

        int intLocalIX;

        Object o;
        intLocalIX = currentFrame + 7 + inLocalNum;

        o = stack.elementAt(intLocalIX);

        // A local holding an object may lie past the end of intStack, so the int half is grown
        // before being written.
        ensureIntCapacity(intLocalIX);

        if (o == stack) {
            intStack[intLocalIX] += inAdjust;
        } else {
            // s serves only as a converter here; afterwards the slot is an int entry.
            s.setObject(o);
            intStack[intLocalIX] = s.toInt() + inAdjust;
            stack.setElementAt(stack, intLocalIX);
        }
    }

    /**
     * Pushes local inLocalNum, keeping an int as an int entry.
     */
    private final void loadLocal(int inLocalNum) {

        int intLocalIX;

        Object stackContents;
        intLocalIX = currentFrame + 7 + inLocalNum;

        stackContents = stack.elementAt(intLocalIX);

        if (stackContents == stack) {
            pushInt(intStack[intLocalIX]);
        } else {
            push(stackContents);
        }
    }

    /**
     * Argument inNum lives at frameBase + 1 + inNum when it was pushed; otherwise it is read from
     * the overflow Vector at inNum minus the pushed count. With 2 pushed, argument 3 is overflow
     * element 1, and a missing element gives undefined.
     */
    private final Object getArgument(int inNum) {

        int intMaxArgs;
        int intArgIX;

        Object result;

        intMaxArgs = currentFrame - frameBase;
        intArgIX = frameBase + 1 + inNum;

        if (intArgIX <= currentFrame) {
            result = stack.elementAt(intArgIX);
            if (result == stack) {
                result = new Integer(intStack[intArgIX]);
            } /* end if */
        } else {

            Vector localvars;

            // entries beyond the pushed ones live in the overflow vector
            localvars = (Vector) stack.elementAt(currentFrame
                    + 1);
            if (localvars == null
                    || inNum - intMaxArgs >= localvars.size()) {
                result = getUndefined();
            } else {
                result = localvars.elementAt(inNum - intMaxArgs);
            }
        } /* end if */

        return result;
    }

    /**
     * Same lookup as getArgument, but pushes ints as ints instead of boxing them.
     */
    private final void loadArgument(int inNum) {

        int intMaxArgs;
        int intArgIX;

        Object result;

        intMaxArgs = currentFrame - frameBase;
        intArgIX = frameBase + 1 + inNum;

        if (intArgIX > currentFrame) {

            Vector localvars;

            localvars = (Vector) stack.elementAt(currentFrame
                    + 1);

            if (localvars == null || inNum - intMaxArgs >= localvars.size()) {
                push(getUndefined());
            } else {
                push(localvars.elementAt(inNum - intMaxArgs));
            }
        } else {

            result = stack.elementAt(intArgIX);

            if (result == stack) {
                pushInt(intStack[intArgIX]);
            } else {
                push(result);
            }
        } /* end if */
    }

    /**
     * Writes argument inNum in place when it was pushed, else into the overflow Vector, creating
     * it and padding with undefined as needed. With 2 pushed and no overflow yet, storing argument
     * 4 leaves [undefined, undefined, value].
     */
    private final void setArgument(int inNum, Object inValue) {

        int intMaxArgs;
        int intArgIX;

        intMaxArgs = currentFrame - frameBase;
        intArgIX = frameBase + 1 + inNum;

        if (intArgIX > currentFrame) {

            Vector result;

            result = (Vector) stack.elementAt(currentFrame
                    + 1);

            if (result == null) {
                result = new Vector();
                stack.setElementAt(result,
                        currentFrame + 1);
            } /* end if */

            int iix = inNum - intMaxArgs;

            // Each missing position up to and including iix is filled with undefined before the
            // real value is set.
            for (int iiix = 0; iiix <= iix; iiix++) {
                if (iiix >= result.size()) {
                    result.setSize(iiix + 1);
                    result.setElementAt(getUndefined(), iiix);
                } /* end if */
            } /* end for */

            result.setElementAt(inValue, iix);

        } else {
            // Only the object half is written, so an Integer stored here stays an object entry.
            stack.setElementAt(inValue, intArgIX);
        } /* end if */
    }

    /**
     * Reads the top like popObject without removing it; throw uses it, and unwindHandler later
     * discards the entry.
     */
    private final Object peekObject() {

        Object result;

        result = stack.elementAt(stackTop);

        if (result == stack) {
            result = new Integer(intStack[stackTop]);
        } /* end if */

        return result;
    }

    /**
     * Reads the top as an int without removing it, so tifcrange leaves the value in place when its
     * range test fails.
     */
    private final int peekInt() {

        Object result;

        result = stack.elementAt(stackTop);

        if (result == stack) {
            return intStack[stackTop];
        } else {
            return ((Integer) result).intValue();
        }
    }

    /**
     * Sets operand, and stringOperand for string-constant opcodes, from the bytes after the
     * opcode, and moves pc past the whole instruction. Multi-byte operands are big-endian, and an
     * unlisted opcode throws.
     */
    private final void decodeInstruction(byte[] inCodeSource,
                                         int inBodyOffset)
            throws RuntimeException {

        // The opcode byte is sign-extended, so a byte of 128 or more reads as negative and reaches
        // the default case.
        opcode = inCodeSource[inBodyOffset];

        switch (opcode) {
            case 1:
            case 88:
            case 89: {

                // 4-byte string constant index

                pc += 5;

                // Example: bytes 00 00 01 02 give 258.
                operand = ((inCodeSource[inBodyOffset + 1] & 0xff) << 24) |
                        ((inCodeSource[inBodyOffset + 2] & 0xff) << 16) |
                        ((inCodeSource[inBodyOffset + 3] & 0xff) << 8) |
                        (inCodeSource[inBodyOffset + 4] & 0xff);

                // Opcodes 1, 88 and 89 carry a 4-byte string index and resolve it here, so a bad
                // index fails at decode time.
                stringOperand = readString(operand);

                return;
            }
            case 2:
            case 45:
            case 1103: {

                // 4-byte operand

                pc += 5;

                // Opcode 2 takes an int-constant index and opcode 45 an absolute pc.
                operand = ((inCodeSource[inBodyOffset + 1] & 0xff) << 24) |
                        ((inCodeSource[inBodyOffset + 2] & 0xff) << 16) |
                        ((inCodeSource[inBodyOffset + 3] & 0xff) << 8) |
                        (inCodeSource[inBodyOffset + 4] & 0xff);

                return;
            }
            case 3:
            case 46:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 74:
            case 122:
            case 125:
            case 126: {

                // signed 1-byte operand

                pc += 2;

                // Sign-extended: byte FF gives -1, so branch offsets run from -128 to 127.
                operand = inCodeSource[inBodyOffset + 1];

                return;
            }
            // Opcodes 4 to 10 have no operand bytes; the value they push is fixed here.
            case 4: {

                pc++;

                operand = -1;

                return;
            }
            case 5:
            case 17:
            case 24:
            case 33: {

                pc++;

                operand = 0;

                return;
            }
            case 6:
            case 18:
            case 25:
            case 34: {

                pc++;

                operand = 1;

                return;
            }
            case 7:
            case 19:
            case 26:
            case 35: {

                pc++;

                operand = 2;

                return;
            }
            case 8:
            case 20:
            case 27:
            case 36: {

                pc++;

                operand = 3;

                return;
            }
            case 9:
            case 21:
            case 28:
            case 37: {

                pc++;

                operand = 4;

                return;
            }
            case 10: {

                pc++;

                operand = 10;

                return;
            }
            case 11:
            case 12:
            case 14:
            case 15:
            case 22:
            case 29:
            case 38:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
            case 77:
            case 79:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 112:
            case 113:
            case 114:
            case 115:
            case 118:
            case 119:
            case 120: {
                // no operand
                pc++;
                return;
            }
            case 13:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 47:
            case 121:
            case 123: {

                // signed 2-byte operand

                pc += 3;
                // The high byte keeps its sign: bytes FF FE give -2, and 7F FF give 32767.
                operand = (inCodeSource[inBodyOffset + 1] << 8) | (inCodeSource[inBodyOffset + 2] & 0xff);
                return;
            }
            case 16:
            case 23:
            case 30:
            case 31:
            case 32:
            case 78:
            case 80:
            case 90:
            case 111:
            case 116:
            case 117: {
                // unsigned 1-byte operand
                pc += 2;
                // Unsigned: byte FF gives 255, as used for local and argument numbers and pop
                // counts.
                operand = inCodeSource[inBodyOffset + 1] & 0xff;
                return;
            }
            case 124: {
                pc += 2;
                operand = (inCodeSource[inBodyOffset + 1] & 0xff);
                // A short string index from 0 to 255, resolved at decode time like the 4-byte
                // form.
                stringOperand = readString(operand);
                return;
            }
            default: {
                throw new RuntimeException("bad opcode " + new Integer(opcode));
            }
        }
    }

    /**
     * Names for the debug trace in run; codes without a name give "unknown".
     */
    private static String opcodeName(int op) {
        switch (op) {
            case 1:
                return "sconstload";
            case 2:
                return "iconstload";
            case 3:
                return "iconstloadimm";
            case 4:
                return "iconstloadm1";
            case 5:
                return "iconstload0";
            case 6:
                return "iconstload1";
            case 7:
                return "iconstload2";
            case 8:
                return "iconstload3";
            case 9:
                return "iconstload4";
            case 10:
                return "iconstload10";
            case 11:
                return "constloadnull";
            case 12:
                return "throw";
            case 13:
                return "setexcept";
            case 14:
                return "clearexcept";
            case 15:
                return "nargs";
            case 16:
                return "argloadimm";
            case 17:
                return "argload0";
            case 18:
                return "argload1";
            case 19:
                return "argload2";
            case 20:
                return "argload3";
            case 21:
                return "argload4";
            case 22:
                return "argloadn";
            case 23:
                return "localloadimm";
            case 24:
                return "localload0";
            case 25:
                return "localload1";
            case 26:
                return "localload2";
            case 27:
                return "localload3";
            case 28:
                return "localload4";
            case 29:
                return "localloadn";
            case 30:
                return "localinc";
            case 31:
                return "localdec";
            case 32:
                return "localstoreimm";
            case 33:
                return "localstore0";
            case 34:
                return "localstore1";
            case 35:
                return "localstore2";
            case 36:
                return "localstore3";
            case 37:
                return "localstore4";
            case 38:
                return "print";
            case 39:
                return "jsr0";
            case 40:
                return "jsr1";
            case 41:
                return "jsr2";
            case 42:
                return "jsr3";
            case 43:
                return "jsr4";
            case 44:
                return "jsrn";
            case 45:
                return "goto";
            case 46:
                return "br";
            case 47:
                return "br_wide";
            case 48:
                return "ifeq0";
            case 49:
                return "ifgt0";
            case 50:
                return "iflt0";
            case 51:
                return "ifge0";
            case 52:
                return "ifle0";
            case 53:
                return "ifnot0";
            case 54:
                return "ifnull";
            case 55:
                return "ifnotnull";
            case 56:
                return "iftrue";
            case 57:
                return "iffalse";
            case 58:
                return "ifundefined";
            case 59:
                return "strcmp";
            case 60:
                return "jscmp";
            case 61:
                return "jsstrictequal";
            case 62:
                return "jsequal";
            case 63:
                return "mul";
            case 64:
                return "div";
            case 65:
                return "sub";
            case 66:
                return "numadd";
            case 67:
                return "strcat";
            case 68:
                return "jsplus";
            case 69:
                return "funcall";
            case 70:
                return "methodcall";
            case 71:
                return "newref";
            case 72:
                return "refstore";
            case 73:
                return "refload";
            case 74:
                return "stackspaceimm";
            case 75:
                return "stackspacen";
            case 76:
                return "interpload";
            case 77:
                return "dup";
            case 78:
                return "dupimm";
            case 79:
                return "pop";
            case 80:
                return "popimm";
            case 81:
                return "propget";
            case 82:
                return "propset";
            case 83:
                return "nop";
            case 84:
                return "return";
            case 85:
                return "returnnull";
            case 86:
                return "newobj";
            case 87:
                return "println";
            case 88:
                return "globalpropget";
            case 89:
                return "globalpropset";
            case 90:
                return "argstoreimm";
            case 91:
                return "mod";
            case 92:
                return "numnegate";
            case 93:
                return "lshift";
            case 94:
                return "rshift";
            case 95:
                return "bitand";
            case 96:
                return "bitor";
            case 97:
                return "bitxor";
            case 98:
                return "bitnot";
            case 99:
                return "thisload";
            case 100:
                return "constloadtrue";
            case 101:
                return "constloadfalse";
            case 102:
                return "constloadundefined";
            case 103:
                return "and";
            case 104:
                return "or";
            case 105:
                return "not";
            case 106:
                return "instanceof";
            case 107:
                return "typeof";
            case 111:
                return "swapimm";
            case 112:
                return "keys";
            case 113:
                return "hasprop";
            case 114:
                return "tolispbool";
            case 115:
                return "newarray";
            case 116:
                return "mulrsh";
            case 117:
                return "divlsh";
            case 118:
                return "goton";
            case 119:
                return "propdelete";
            case 120:
                return "rshiftu";
            case 121:
                return "lineno";
            case 122:
                return "tifcrange";
            case 123:
                return "iconstloadt";
            case 124:
                return "sconstloadb";
            case 125:
                return "charatvar";
            case 126:
                return "nextcharatvar";
            case 127:
                return "past_last_instruction_number";
            case 1070:
                return "label";
            case 1081:
                return "export";
            case 1092:
                return "sconstloadimm";
            case 1103:
                return "labelload";
            case 1114:
                return "comment";
            case 1115:
                return "funcstart";
            case 1116:
                return "funcentry";
            default:
                return "unknown";
        } /* end switch */
    }

    /**
     * Returns a negative, zero or positive int for jscmp, converting both holders in place. After
     * invoke(1) on each, two type-3 values (typeof's "string") compare as text; anything else is
     * converted to int and subtracted. The subtraction can wrap: -2147483648 compared with 1 gives
     * 2147483647, a positive result.
     */
    private static int compareValues(ValueStack inLeft,
                                     ValueStack inRight) {

        inLeft.invoke(1);
        inRight.invoke(1);

        if (inLeft.typeOf() == 3
                && inRight.typeOf() == 3) {
            return inLeft.getObject().toString()
                    .compareTo(inRight.getObject().toString());
        }

        inLeft.toInt();
        inRight.toInt();

        return inLeft.getInt() - inRight.getInt();
    }

    /**
     * Values with different typeOf codes are never equal. Codes 4 and 6 (typeof gives "object" and
     * "undefined") equal any value of the same code, ints compare by value, strings by content,
     * booleans by value, and every other type by reference.
     */
    public static boolean strictEquals(ValueStack inLeft, ValueStack inRight) {

        int intLeftType = inLeft.typeOf();

        if (intLeftType != inRight.typeOf()) {
            return false;
        }

        switch (intLeftType) {
            case 4:
            case 6: {
                return true;
            }
            case 1: {
                if (inLeft.getInt() == inRight.getInt()) {
                    return true;
                } else {
                    return false;
                }
            }
            case 3: {
                if (0 == ((String) inLeft.getObject()).
                        compareTo((String) inRight.getObject())) {
                    return true;
                } else {
                    return false;
                }
            }
            case 5: {
                if (((Boolean) inLeft.getObject()).booleanValue() ==
                        ((Boolean) inRight.getObject()).booleanValue()) {
                    return true;
                }
                return false;
            }
            default: {
                if (inLeft.getObject()
                        == inRight.getObject()) {
                    return true;
                } else {
                    return false;
                }
            }
        } /* end switch */
    }

    /**
     * Same-type pairs compare as in strictEquals. Mixed pairs are converted in place and compared
     * again, and any mix not handled below is false.
     */
    private static boolean looseEquals(ValueStack inLeft, ValueStack inRight) {

        int intLeftType, intRightType;

        intLeftType = inLeft.typeOf();
        intRightType = inRight.typeOf();

        if (intLeftType == intRightType) {
            switch (intLeftType) {
                case 4:
                case 6:
                    return true;
                case 1:
                    if (inLeft.getInt() == inRight.getInt()) {
                        return true;
                    } else {
                        return false;
                    }
                case 3:
                    if (0 == ((String) inLeft.getObject()).
                            compareTo((String) inRight.getObject())) {
                        return true;
                    } else {
                        return false;
                    }
                case 5:
                    if (((Boolean) inLeft.getObject()).booleanValue() ==
                            ((Boolean) inRight.getObject()).booleanValue()) {
                        return true;
                    }
                    return false;
                default:
                    if (inLeft.getObject()
                            == inRight.getObject()) {
                        return true;
                    } else {
                        return false;
                    }
            } /* end switch */
        }

        // Codes 4 and 6 are loosely equal to each other.
        if ((intLeftType == 4 && intRightType == 6)
                || (intRightType == 4 && intLeftType == 6)) {
            return true;
        }

        // A number and a string compare as ints after the string side is converted: "5" against 5
        // compares 5 with 5.
        if (intLeftType == 1 && intRightType == 3) {
            inRight.toInt();
            return looseEquals(inLeft, inRight);
        } else if (intRightType == 1 && intLeftType == 3) {
            inLeft.toInt();
            return looseEquals(inLeft, inRight);
        }

        // A boolean on either side is converted to int first, then compared again.
        if (intLeftType == 5) {
            inLeft.toInt();
            return looseEquals(inLeft, inRight);
        } else if (intRightType == 5) {
            inRight.toInt();
            return looseEquals(inLeft, inRight);
        }

        // A number or string against a type 2 or 7 value converts that value with invoke(1) and
        // compares again.
        if ((intLeftType == 1 || intLeftType == 3)
                && (intRightType == 7
                || intRightType == 2)) {
            inRight.invoke(1);
            return looseEquals(inLeft, inRight);
        }
        if ((intRightType == 1 || intRightType == 3)
                && (intLeftType == 7
                || intLeftType == 2)) {
            inLeft.invoke(1);
            return looseEquals(inLeft, inRight);
        }

        return false;
    }

    /**
     * Leaves the sum in inLeft. After invoke(1), if either side is type 3 the texts are joined, so
     * "a" plus 1 gives "a1"; otherwise both become ints and add with wrapping, so 2147483647 plus
     * 1 gives -2147483648.
     */
    private static void addValues(ValueStack inLeft, ValueStack inRight) {

        inLeft.invoke(1);
        inRight.invoke(1);

        if (inLeft.typeOf() == 3 || inRight.typeOf() == 3) {
            inLeft.setObject(inLeft.toString() + inRight.toString());
        } else {
            inLeft.toInt();
            inRight.toInt();
            inLeft.setInt(inLeft.getInt() + inRight.getInt());
        }
    }

    /**
     * Executes instructions until a return pops the frame run was entered with or pops a frame
     * whose saved return pc is negative. Handlers at or below that entry frame belong to an outer
     * run, so errors that would need them leave this run as Java exceptions. Nested jsr calls stay
     * inside this loop.
     */
    private synchronized void run(ValueStack inResult) {

        ValueStack temp;
        ValueStack right;

        int interpentryFrame;

        // The frame that callFunction built just before run was called.
        interpentryFrame = frameBase;

        // This run's scratch register; it goes back to the pool on the return paths.
        temp = acquireValue();

        // the caller's result holder doubles as the second operand register
        right = inResult;

        while (true) {

            try {

                // The dump shows the stack before the instruction at pc is decoded.
                if (debugEnabled) {
                    dumpStack(System.err);
                    System.err.println("-----------------------------");
                    System.err.print(pc + " (line " + currentLine + ") ");
                }

                fetchInstruction();

                if (debugEnabled) {
                    System.err.print(opcodeName(opcode) + " ");
                    // Printing the operand is best-effort; an exception here must not stop the
                    // program.
                    try {
                        if (stringOperand != null) {
                            System.err.print("\"" + stringOperand + "\"");
                        } else {
                            System.err.print(operand);
                        } /* end if */
                    } catch (Exception e) {
                    } /* end try/catch */
                    System.err.println("");
                } /* end if */

                switch (opcode) {

                    case 1: // sconstload
                    case 124: { // sconstloadb
                        // sconstload and sconstloadb push the string decoded from the constant
                        // table.
                        push(stringOperand);
                        break;
                    }
                    case 2: // iconstload
                    case 123: { // iconstloadt
                        // The operand is an index into the int-constant table, not the value
                        // itself.
                        pushInt(readIntConstant(operand));
                        break;
                    }
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10: {
                        // Immediate values: the signed byte of opcode 3, or the fixed -1, 0, 1, 2,
                        // 3, 4 or 10 set by decodeInstruction.
                        pushInt(operand);
                        break;
                    }
                    case 11: { // constloadnull
                        push(null);
                        break;
                    }
                    case 12: { // throw
                        Object thrown;
                        // The thrown value is only peeked; unwindHandler discards it with
                        // everything above the handler record, and it is pushed again for the
                        // handler.
                        thrown = peekObject();
                        // The line and backtrace go to System.err whether or not a handler will
                        // catch the value.
                        if (currentLine > 0) {
                            System.err.println("throw at line " + currentLine);

                            String s = backtrace();
                            if (s != null) {
                                System.err.println("backtrace:");
                                System.err.println(s);
                            } /* end if */
                        } /* end if */

                        int intHandlerTarget;

                        // A handler at or below interpentryFrame belongs to an outer run, so the
                        // value leaves as a ScriptException, which the catch below checks again
                        // before it leaves run. unwindHandler runs only when the first test fails.
                        if (handlerFrame <= interpentryFrame
                                || (intHandlerTarget = unwindHandler()) == -1) {

                            throw new ScriptException(thrown);
                        }

                        // A thrown ScriptException object is unwrapped so the handler receives its
                        // value.
                        if (thrown instanceof ScriptException) {
                            thrown = ((ScriptException) thrown).value;
                        }
                        pc = intHandlerTarget;
                        push(thrown);
                        break;
                    }
                    case 13: { // setexcept
                        // The handler pc is relative to the instruction after setexcept, because
                        // pc has already moved past it.
                        pushHandler(pc + operand);
                        break;
                    }
                    case 14: { // clearexcept
                        // Drops anything above the handler record as well as the record, restoring
                        // the saved registers; with no handler active it does nothing.
                        unwindHandler();
                        break;
                    }
                    case 15: { // nargs
                        // Pushes the pushed-argument count as an int.
                        pushFrameSize();
                        break;
                    }
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    // argload reads argument and overflow slots through loadArgument; localload
                    // reads the slots above the frame record through loadLocal.
                    case 21: { // argload
                        // Ints stay ints; a missing overflow argument pushes undefined.
                        loadArgument(operand);
                        break;
                    }
                    case 22: { // argloadn
                        // The value is boxed because getArgument returns objects.
                        push(getArgument(popInt()));
                        break;
                    }
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28: { // localload
                        loadLocal(operand);
                        break;
                    }
                    case 29: { // localloadn
                        // The local number comes from the stack instead of an operand.
                        loadLocal(popInt());
                        break;
                    }
                    case 30: { // localinc
                        // temp converts a non-int local to int before adding.
                        addToLocal(temp, operand, 1);
                        break;
                    }
                    case 31: { // localdec
                        addToLocal(temp, operand, -1);
                        break;
                    }
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37: { // localstore
                        // Moves the top into the local; the operand is the local number.
                        storeLocal(operand);
                        break;
                    }
                    case 38: { // print
                        Object inToPrint;

                        // Ints are boxed, and null prints as "null".
                        inToPrint = popObject();

                        if (inToPrint == getUndefined()) {
                            System.out.print("undefined");
                        } else {
                            System.out.print(inToPrint);
                        }
                        break;
                    }
                    case 39: { // jsr0
                        // The return target is the next instruction and the jump is relative to
                        // it: jsr0 at pc 100 with operand 20 returns to 103 and jumps to 123. The
                        // callee's arguments are the topmost entries.
                        callFunction(0, pc, null);
                        pc += operand;
                        break;
                    }
                    case 40: { // jsr1
                        callFunction(1, pc, null);
                        pc += operand;
                        break;
                    }
                    case 41: { // jsr2
                        callFunction(2, pc, null);
                        pc += operand;
                        break;
                    }
                    case 42: { // jsr3
                        callFunction(3, pc, null);
                        pc += operand;
                        break;
                    }
                    case 43: { // jsr4
                        callFunction(4, pc, null);
                        pc += operand;
                        break;
                    }
                    case 44: { // jsrn
                        // The argument count is popped first, so it must sit above the arguments.
                        callFunction(popInt(), pc, null);
                        pc += operand;
                        break;
                    }
                    case 45: { // goto
                        // goto takes an absolute pc from its 4-byte operand, unlike br.
                        pc = operand;
                        break;
                    }
                    case 46: // br
                    case 47: { // br_wide
                        // Relative to the next instruction: br at pc 50 with operand -10 moves to
                        // 52 - 10 = 42.
                        pc += operand;
                        break;
                    }
                    case 48: { // ifeq0
                        popValueInto(temp);
                        // ifeq0 through ifle0 branch only on number values; any other value falls
                        // through.
                        if (temp.isNumber() && temp.getInt() == 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 49: { // ifgt0
                        popValueInto(temp);
                        if (temp.isNumber() && temp.getInt() > 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 50: { // iflt0
                        popValueInto(temp);
                        if (temp.isNumber() && temp.getInt() < 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 51: { // ifge0
                        popValueInto(temp);
                        if (temp.isNumber() && temp.getInt() >= 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 52: { // ifle0
                        popValueInto(temp);
                        if (temp.isNumber() && temp.getInt() <= 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 53: { // ifnot0
                        popValueInto(temp);
                        // a non-number always branches
                        if (!temp.isNumber() || temp.getInt() != 0) {
                            pc += operand;
                        }
                        break;
                    }
                    case 54: { // ifnull
                        popValueInto(temp);
                        // Branches on isNull of the popped value.
                        if (temp.isNull()) {
                            pc += operand;
                        }
                        break;
                    }
                    case 55: { // ifnotnull
                        popValueInto(temp);
                        if (!temp.isNull()) {
                            pc += operand;
                        }
                        break;
                    }
                    case 56: { // iftrue
                        popValueInto(temp);
                        // Branches when toBoolean of the popped value is true.
                        if (temp.toBoolean()) {
                            pc += operand;
                        }
                        break;
                    }
                    case 57: { // iffalse
                        popValueInto(temp);
                        if (!temp.toBoolean()) {
                            pc += operand;
                        }
                        break;
                    }
                    case 58: { // ifundefined
                        popValueInto(temp);
                        // Code 6 is the one typeof reports as "undefined".
                        if (temp.typeOf() == 6) {
                            pc += operand;
                        }
                        break;
                    }
                    case 59: { // strcmp
                        Object inRightOperand, inLeftOperand;

                        inRightOperand = popObject();
                        inLeftOperand = popObject();

                        // Plain text comparison of both toString results, so ints compare as text:
                        // 10 against 9 gives a negative result. A null operand throws
                        // NullPointerException.
                        pushInt(inLeftOperand.toString().compareTo(inRightOperand.toString()));
                        break;
                    }
                    case 60: { // jscmp
                        // The right operand is on top and popped first. right is cleared
                        // afterwards so the caller's result holder keeps no reference to it.
                        popValueInto(right);
                        popValueInto(temp);
                        pushInt(compareValues(temp, right));
                        right.setObject(null);
                        break;
                    }
                    case 61: { // jsstrictequal
                        popValueInto(right);
                        popValueInto(temp);
                        // The boolean result is pushed through pushValue.
                        temp.setBoolean(strictEquals(temp, right));
                        pushValue(temp);
                        right.setObject(null);
                        break;
                    }
                    case 62: { // jsequal
                        popValueInto(right);
                        popValueInto(temp);
                        temp.setBoolean(looseEquals(temp, right));
                        pushValue(temp);
                        right.setObject(null);
                        break;
                    }
                    case 63: { // mul
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Int multiplication wraps on overflow: 65536 times 65536 gives 0.
                        pushInt(temp.getInt() * right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 64: { // div
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Integer division truncates toward zero, so -7 by 2 gives -3; a zero
                        // divisor throws ArithmeticException, which becomes the -59 error when a
                        // handler is active.
                        pushInt(temp.getInt() / right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 65: { // sub
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        pushInt(temp.getInt() - right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 66: { // numadd
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Both sides are converted to int first, so "2" plus 3 gives 5 here,
                        // unlike jsplus.
                        pushInt(temp.getInt() + right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 67: { // strcat
                        Object inRightOperand;
                        Object inLeftOperand;

                        inRightOperand = popObject();
                        inLeftOperand = popObject();
                        // A null operand throws NullPointerException from toString.
                        push(inLeftOperand.toString() + inRightOperand.toString());
                        break;
                    }
                    case 68: { // jsplus
                        popValueInto(right);
                        popValueInto(temp);
                        // Strings concatenate and anything else adds as ints, as addValues does.
                        addValues(temp, right);
                        pushValue(temp);
                        right.setObject(null);
                        break;
                    }
                    case 69: { // funcall
                        ValueStack args;

                        args = right;
                        // Stack before the call, bottom to top: callee, this, the arguments, then
                        // the count. right serves as the argument buffer, so args.clear()
                        // afterwards empties the caller's result holder.
                        popArgs(popInt(), args);

                        // this must be a Function or null; anything else throws
                        // ClassCastException.
                        Function inObject = (Function) popObject();

                        Object calleeValue = null;
                        Function functionVar;

                        try {
                            // calleeValue keeps the popped value so the catch can give an
                            // undefined callee a clearer message.
                            functionVar = (Function) (calleeValue = popObject());
                            calleeValue = null;
                        } catch (ClassCastException cce) {
                            if (calleeValue == getUndefined()) {
                                throw new ClassCastException("attempt to call "
                                        + "undefined function");
                            } else {
                                throw cce;
                            }
                        } /* end try/catch */

                        // A Function that is not callable throws ClassCastException, which maps to
                        // the -58 error.
                        if (!functionVar.isCallable()) {
                            throw new ClassCastException(
                                    "object not callable at line " + currentLine);
                        }

                        // The callee's result arrives in temp and is pushed back as an int or an
                        // object.
                        functionVar.call(temp, inObject, args);
                        pushValue(temp);
                        args.clear();
                        break;
                    }
                    case 70: { // methodcall
                        ValueStack args;

                        args = right;
                        // Stack before: receiver, method name, arguments, count.
                        popArgs(popInt(), args);

                        String methodName;

                        methodName = popObject().toString();

                        popValueInto(temp);

                        Function functionVar;

                        // The receiver goes through toScriptable, and the same object is passed as
                        // this.
                        functionVar = temp.toScriptable();
                        functionVar.callMethod(temp, functionVar,
                                methodName, args);

                        pushValue(temp);
                        temp.setObject(null);
                        args.clear();
                        break;
                    }
                    case 71: { // newref
                        // A one-element array acts as a shared mutable box; an int is boxed as
                        // Integer when stored.
                        Object[] useArray;
                        (useArray = new Object[1])[0] = popObject();
                        push(useArray);
                        break;
                    }
                    // Java evaluates the array reference before the right-hand side, so the box is
                    // popped first: the stack holds the value under the box.
                    case 72: { // refstore
                        ((Object[]) popObject())[0] = popObject();
                        break;
                    }
                    case 73: { // refload
                        // Pushes the box's current content.
                        push(((Object[]) popObject())[0]);
                        break;
                    }
                    case 74: { // stackspaceimm

                        Object inValue;

                        // Reserves operand local slots, each starting as undefined.
                        inValue = getUndefined();
                        for (int iix = 0; iix < operand; iix++) {
                            push(inValue);
                        }
                        break;
                    }
                    case 75: { // stackspacen
                        int intNumberToPush;

                        // The count comes from the stack; zero or a negative count pushes nothing.
                        intNumberToPush = popInt();

                        for (int iix = 0; iix < intNumberToPush; iix++) {
                            push(getUndefined());
                        }
                        break;
                    }
                    case 76: { // interpload
                        // Pushes the interpreter itself as a value.
                        push(this);
                        break;
                    }
                    case 77: { // dup
                        duplicate(0);
                        break;
                    }
                    case 78: { // dupimm
                        // Copies the entry operand places below the top.
                        duplicate(operand);
                        break;
                    }
                    case 79: { // pop
                        pop();
                        break;
                    }
                    case 80: { // popimm
                        // Discards operand entries, nulling each slot.
                        for (int iix = operand; iix > 0; iix--) {
                            pop();
                        }
                        break;
                    }
                    // Pops the key, then the object. Arrays and vectors take an int index or
                    // "length", and an out-of-range index or any other key gives undefined.
                    // Hashtables look up by the key's text. Other objects try a numeric key as an
                    // index first and then by name, so "3" reaches index 3 before the named
                    // property "3".
                    case 81: { // propget
                        // The key is on top and is popped first, then the object.
                        popValueInto(temp);
                        popValueInto(right);

                        Object values;

                        if (!((values = right.getObject()) instanceof Object[])
                                && !(values instanceof Vector)) {

                            if (values instanceof Hashtable) {
                                // A missing key pushes Hashtable.get's null, not undefined.
                                push(((Hashtable) values).get(
                                        temp.toString()));
                                break;
                            }

                            Function propObj;
                            propObj = right.toScriptable();
                            boolean hasValue;

                            // An int key goes straight to getIndexed; a string key tries an index
                            // first only when isNumeric accepts it.
                            if (temp.typeOf() == 1) {
                                int intValueLoc;
                                intValueLoc = temp.getInt();
                                hasValue = propObj.getIndexed(
                                        temp, intValueLoc);
                            } else {
                                String propValue;

                                propValue = temp.getObject().toString();
                                hasValue = false;
                                if (ValueStack.isNumeric(propValue)) {
                                    try {
                                        int i;
                                        i = Integer.parseInt(propValue);
                                        hasValue = propObj.getIndexed(temp, i);
                                    } catch (NumberFormatException nfe) {
                                        // not an index; the named lookup follows
                                    } /* end try/catch */
                                }
                                if (!hasValue) {
                                    hasValue = propObj.getNamed(
                                            temp, propValue);
                                }
                            }
                            // A lookup that finds nothing pushes undefined.
                            if (hasValue) {
                                pushValue(temp);
                            } else {
                                push(getUndefined());
                            } /* end if */
                            temp.setObject(null);
                            break;
                        }

                        // The catch turns any failure in this block into undefined, including a
                        // negative index on an Object[].
                        try {
                            if (temp.typeOf() == 1) {
                                int intValueLoc;
                                intValueLoc = temp.getInt();
                                push(((values instanceof Vector)
                                        ? ((Vector) values).elementAt(intValueLoc)
                                        : ((Object[]) values)[intValueLoc]));
                            } else if ("length".equals(temp.getObject())) {
                                if (values instanceof Vector) {
                                    pushInt(((Vector) values).size());
                                } else {
                                    pushInt(((Object[]) values).length);
                                } /* end if */
                            } else {
                                push(getUndefined());
                            } /* end if */
                        } catch (Exception e) {
                            push(getUndefined());
                        } /* end try/catch */
                        break;
                    }
                    case 82: { // propset
                        // Stack before, bottom to top: object, key, value.
                        popValueInto(right);
                        popValueInto(temp);

                        Object values;

                        // An Object[] takes an int key; an index out of range throws
                        // ArrayIndexOutOfBoundsException, which maps to the -59 error.
                        if ((values = popObject()) instanceof Object[]) {
                            ((Object[]) values)[temp.getInt()] = right.getObject();
                            break;
                        }

                        if (values instanceof Vector) {
                            if (temp.typeOf() == 1) {
                                int intNum;
                                intNum = temp.getInt();
                                // Storing past the end asks Builtins.setVectorSize for intNum + 1
                                // entries first: index 5 on a 2-element Vector requests 6.
                                if (intNum >= ((Vector) values).size()) {
                                    Builtins.setVectorSize(
                                            (Vector) values, intNum + 1);
                                } /* end if */
                                ((Vector) values).setElementAt(
                                        right.getObject(), intNum);
                                break;
                            }
                            // A Vector key that is neither an int nor "length" falls through to
                            // the generic path below.
                            if ("length".equals(temp.getObject())) {
                                Builtins.setVectorSize((Vector) values,
                                        right.getInt());
                                break;
                            } /* end if */
                        } else if (values instanceof Hashtable) {
                            ((Hashtable) values).put(temp.toString(),
                                    right.getObject());
                            break;
                        }

                        int intPropNum;

                        if (temp.typeOf() == 1) {
                            // The key is read before temp is overwritten with the object, because
                            // the same holder converts the object with toScriptable.
                            intPropNum = temp.getInt();
                            temp.setObject(values);
                            Function useObject = temp.toScriptable();
                            useObject.setIndexed(intPropNum, right);
                        } else {
                            String key;
                            key = temp.toString();
                            temp.setObject(values);
                            Function useObject;
                            useObject = temp.toScriptable();
                            // As in propget, numeric strings go to setIndexed and other keys to
                            // setNamed.
                            if (ValueStack.isNumeric(key)) {
                                try {
                                    intPropNum = Integer.parseInt(key);
                                    useObject.setIndexed(intPropNum, right);
                                } catch (NumberFormatException e) {
                                    useObject.setNamed(key, right);
                                }
                            } else {
                                useObject.setNamed(key, right);
                            }
                        } /* end if */

                        // Clears the stored value's reference from the caller's result holder.
                        right.setObject(null);
                        break;
                    }
                    case 83: // nop
                        break;
                    case 84: { // return
                        // The value is popped before popFrame, which cuts the stack back to
                        // frameBase and would discard it.
                        popValueInto(inResult);
                        // frameBase is back at the entry level only in the frame run started with;
                        // returning from it ends run, with the caller's pc restored by popFrame.
                        if (interpentryFrame >= frameBase) {
                            popFrame();
                            releaseValue(temp);
                            return;
                        } else if (popFrame() < 0) {
                            releaseValue(temp);
                            return;
                        } else {
                            // For a nested jsr frame the value is pushed for the caller and
                            // execution continues at the restored pc.
                            pushValue(inResult);
                        }
                        break;
                    }
                    case 85: { // returnnull
                        // returnnull follows the same paths as return, with null as the value.
                        inResult.setObject(null);
                        if (interpentryFrame >= frameBase) {
                            popFrame();
                            releaseValue(temp);
                            return;
                        } else if (popFrame() < 0) {
                            releaseValue(temp);
                            return;
                        } else {
                            push(null);
                        }
                        break;
                    }
                    case 86: { // newobj
                        ValueStack args;

                        args = right;
                        // Stack before: constructor, arguments, count.
                        popArgs(popInt(), args);

                        Function fun;

                        if (!(fun = (Function) popObject()).isCallable()) {
                            throw new ClassCastException(
                                    "object not callable at line " + currentLine);
                        }

                        // construct's result is pushed as an object, and the argument buffer is
                        // emptied afterwards.
                        push(fun.construct(temp, args));
                        args.clear();
                        break;
                    }
                    case 87: { // println
                        // The popped value is formatted with ValueStack.stringify and ends with a
                        // newline.
                        System.out.println(ValueStack.stringify(popObject()));
                        break;
                    }
                    case 88: { // globalpropget
                        // A name found nowhere pushes undefined.
                        if (getNamed(temp, stringOperand)) {
                            pushValue(temp);
                        } else {
                            push(getUndefined());
                        }
                        temp.setObject(null);
                        break;
                    }
                    case 89: { // globalpropset
                        popValueInto(temp);
                        // The value is popped from the stack; the name comes from the string
                        // operand.
                        setNamed(stringOperand, temp);
                        break;
                    }
                    case 90: { // argstoreimm
                        // popObject boxes ints, so the argument then holds an Integer object.
                        setArgument(operand, popObject());
                        break;
                    }
                    case 91: { // mod
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // The sign follows the dividend: -7 mod 2 gives -1; a zero divisor throws
                        // ArithmeticException.
                        pushInt(temp.getInt() % right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 92: { // numnegate
                        popValueInto(temp);
                        temp.toInt();
                        // Negating -2147483648 wraps back to itself.
                        pushInt(-temp.getInt());
                        break;
                    }
                    case 93: { // lshift
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Java uses only the low 5 bits of the count, so shifting 1 by 33 gives 2.
                        pushInt(temp.getInt() << right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 94: { // rshift
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Sign-preserving: -8 shifted by 1 gives -4.
                        pushInt(temp.getInt() >> right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 95: { // bitand
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // Bitwise operations work on the int conversions of both operands.
                        pushInt(temp.getInt() & right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 96: { // bitor
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        pushInt(temp.getInt() | right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 97: { // bitxor
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        pushInt(temp.getInt() ^ right.getInt());
                        right.setObject(null);
                        break;
                    }
                    case 98: { // bitnot
                        popValueInto(temp);
                        temp.toInt();
                        // Bitwise complement: 0 gives -1.
                        pushInt(~temp.getInt());
                        break;
                    }
                    case 99: { // thisload

                        Function cur = currentFunction();

                        // A frame with no this value, as jsr and invoke frames have, yields the
                        // interpreter.
                        if (cur == null) {
                            cur = this;
                        }

                        push(cur);
                        break;
                    }
                    case 100: { // constloadtrue
                        // Booleans are pushed through temp so pushValue stores them in the
                        // holder's form.
                        temp.setBoolean(true);
                        pushValue(temp);
                        break;
                    }
                    case 101: { // constloadfalse
                        temp.setBoolean(false);
                        pushValue(temp);
                        break;
                    }
                    case 102: { // constloadundefined
                        push(getUndefined());
                        break;
                    }
                    case 103: { // and
                        // Both operands are already on the stack, so and/or do not short-circuit
                        // here. The right operand is popped first.
                        popValueInto(temp);
                        boolean leftValue;
                        leftValue = temp.toBoolean();
                        popValueInto(temp);
                        temp.setBoolean(leftValue && temp.toBoolean());
                        pushValue(temp);
                        break;
                    }
                    case 104: { // or
                        popValueInto(temp);
                        boolean leftValue;
                        leftValue = temp.toBoolean();
                        popValueInto(temp);
                        temp.setBoolean(leftValue || temp.toBoolean());
                        pushValue(temp);
                        break;
                    }
                    case 105: { // not
                        popValueInto(temp);
                        temp.setBoolean(!temp.toBoolean());
                        pushValue(temp);
                        break;
                    }
                    case 106: { // instanceof

                        Function fun;
                        // Stack before: value, then the constructor on top.
                        fun = (Function) popObject();
                        Object val;
                        val = popObject();

                        if (!fun.isCallable()) {
                            throw new ClassCastException(
                                    "object not callable at line " + currentLine);
                        }

                        // fun.instanceOf decides the test, with temp as scratch.
                        temp.setBoolean(fun.instanceOf(temp, val));
                        pushValue(temp);
                        break;
                    }
                    case 107: { // typeof
                        popValueInto(temp);
                        // Type 2 gives "function" only when getClassName is "Function"; codes
                        // outside 1 to 6 give "javaobject".
                        switch (temp.typeOf()) {
                            case 1:
                                push("number");
                                break;
                            case 2:
                                if (temp.getFunction().getClassName().equals(
                                        "Function")) {
                                    push("function");
                                } else {
                                    push("object");
                                }
                                break;
                            case 3:
                                push("string");
                                break;
                            case 4:
                                push("object");
                                break;
                            case 5:
                                push("boolean");
                                break;
                            case 6:
                                push("undefined");
                                break;
                            default:
                                push("javaobject");
                                break;
                        } /* end switch */
                        break;
                    }
                    case 111: { // swapimm
                        // Swaps the top with the entry operand places below it.
                        swapWithTop(operand);
                        break;
                    }
                    case 112: { // keys
                        popValueInto(temp);

                        Object values;
                        Vector v;
                        int i;

                        if (!((values = temp.getObject()) instanceof Object[])
                                && !(values instanceof Vector)) {
                            // Hashtable keys come out in the table's enumeration order.
                            if (values instanceof Hashtable) {
                                Hashtable table;
                                table = (Hashtable) values;
                                i = table.size();
                                v = new Vector(i);
                                v.setSize(i);
                                Enumeration enumValue;
                                enumValue = table.keys();
                                i = 0;
                                while (enumValue.hasMoreElements()) {
                                    v.setElementAt(enumValue.nextElement(), i++);
                                }
                                push(v);
                                break;
                            }

                            // Any other value is converted with toScriptable and asked for its
                            // keys.
                            Function intKeys;

                            intKeys = temp.toScriptable();
                            push(intKeys.keys(temp, null));
                            break;
                        }

                        // Arrays and Vectors give their indexes as Integer objects: a 3-element
                        // Vector gives [0, 1, 2].
                        i = (values instanceof Object[])
                                ? ((Object[]) values).length : ((Vector) values).size();
                        v = new Vector(i);
                        v.setSize(i);
                        for (int iix = 0; iix < i; iix++) {
                            v.setElementAt(new Integer(iix), iix);
                        }
                        push(v);
                        break;
                    }
                    case 113: { // hasprop
                        // Stack before: object, key.
                        popValueInto(temp);
                        popValueInto(right);

                        int intValueLoc;
                        boolean hasValue;

                        Function functionVar;

                        functionVar = right.toScriptable();
                        // Cleared early; only functionVar is needed below.
                        right.setObject(null);

                        if (temp.typeOf() == 1) {
                            intValueLoc = temp.getInt();
                            hasValue = functionVar.hasIndexed(temp, intValueLoc);
                        } else {
                            String propValue;

                            propValue = temp.getObject().toString();
                            try {
                                // Unlike propget, any string parseable as an int is tested only as
                                // an index, with no fallback to a named lookup: "3" checks index 3
                                // alone.
                                intValueLoc = Integer.valueOf(propValue).intValue();
                                hasValue = functionVar.hasIndexed(temp, intValueLoc);
                            } catch (NumberFormatException nfe) {
                                hasValue = functionVar.hasNamed(
                                        temp, propValue);
                            } /* end try/catch */
                        }
                        temp.setBoolean(hasValue);
                        pushValue(temp);
                        temp.setObject(null);
                        break;
                    }
                    case 114: { // tolispbool
                        popValueInto(temp);
                        // A truthy value is pushed unchanged; anything falsy becomes null.
                        if (temp.toBoolean()) {
                            pushValue(temp);
                        } else {
                            push(null);
                        }
                        temp.setObject(null);
                        break;
                    }
                    case 115: { // newarray
                        Object[] array;
                        int iix;
                        // Stack before: the elements in order, then the count; filling from the
                        // end keeps that order. Ints are boxed, and a negative count throws
                        // NegativeArraySizeException.
                        array = new Object[iix = popInt()];
                        while (--iix >= 0) {
                            array[iix] = popObject();
                        }
                        push(array);
                        break;
                    }
                    case 116: { // mulrsh
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        pushInt((int) ((((long) temp.getInt()) * right.getInt())
                                >> operand));
                        right.setObject(null);
                        break;
                    }
                    case 117: { // divlsh
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        pushInt((int) ((((long) temp.getInt()) / right.getInt())
                                << operand));
                        right.setObject(null);
                        break;
                    }
                    case 118: { // goton
                        // Jumps to an absolute pc taken from the stack.
                        pc = popInt();
                        break;
                    }
                    case 119: { // propdelete
                        popValueInto(temp);

                        Object v;
                        // Stack before: object, key. Every path pushes true, whether or not
                        // anything was removed.
                        if ((v = popObject()) instanceof Hashtable) {
                            String propValue;
                            propValue = temp.toString();
                            temp.setBoolean(true);
                            pushValue(temp);
                            ((Hashtable) v).remove(propValue);
                            break;
                        } else if (!(v instanceof Function)) {
                            temp.setBoolean(true);
                            pushValue(temp);
                            break;
                        }

                        Function propValue;

                        propValue = (Function) v;

                        if (temp.typeOf() == 1) {
                            propValue.removeIndexed(temp.getInt());
                            temp.setBoolean(true);
                            pushValue(temp);
                        } else {
                            String intValueLoc;
                            intValueLoc = temp.getObject().toString();
                            try {
                                // A string parseable as an int removes an index; otherwise the
                                // name is removed.
                                propValue.removeIndexed(Integer.valueOf(intValueLoc).intValue());
                                temp.setBoolean(true);
                                pushValue(temp);
                            } catch (NumberFormatException nfe) {
                                propValue.removeNamed(intValueLoc);
                                temp.setBoolean(true);
                                pushValue(temp);
                            } /* end try/catch */
                        }
                        break;
                    }
                    case 120: { // rshiftu
                        popValueInto(right);
                        popValueInto(temp);
                        temp.toInt();
                        right.toInt();
                        // The value is widened to unsigned 32 bits and shifted as a long: -1
                        // shifted by 4 gives 268435455. The long shift keeps 6 bits of the count,
                        // so a count of 32 gives 0.
                        pushInt((int) ((temp.getInt() & 0xffffffffL) >> right.getInt()));
                        right.setObject(null);
                        break;
                    }
                    case 121: { // lineno
                        // Static, so the value is shared by all interpreters.
                        currentLine = operand;
                        break;
                    }
                    case 122: { // tifcrange
                        // Two unsigned 16-bit bounds follow the 1-byte branch offset, which
                        // decodeInstruction does not consume, hence the extra pc += 4. With bounds
                        // 48 and 57, a top of 50 is popped and the branch taken relative to the
                        // end of the bounds, while a top of 60 stays on the stack.
                        int i = peekInt();
                        int intOffset = bodyOffset + pc;
                        int intLow, intHigh;
                        intLow = (code[intOffset++] << 8) & 0xff00;
                        intLow |= code[intOffset++] & 0xff;
                        intHigh = (code[intOffset++] << 8) & 0xff00;
                        intHigh |= code[intOffset++] & 0xff;
                        pc += 4;
                        if ((i >= intLow) && (i <= intHigh)) {
                            pop();
                            pc += operand;
                        }
                        break;
                    }
                    // The local is advanced before the read, so the character read is the one
                    // after the old index.
                    case 126: // nextcharatvar
                        addToLocal(temp, operand, 1);
                        // falls through to read the character at the advanced index
                    case 125: { // charatvar

                        int intArgumentNumber;

                        // The local holds the index; the string is popped from the stack.
                        intArgumentNumber = getLocalInt(operand);

                        popValueInto(temp);

                        String text = temp.toString();

                        // An index at or past the end gives -1. A negative index throws
                        // StringIndexOutOfBoundsException, an IndexOutOfBoundsException, which
                        // maps to the -59 error.
                        pushInt(intArgumentNumber >= text.length()
                                ? -1 : text.charAt(intArgumentNumber));
                        break;
                    }

                    default:
                        // Reached for opcodes that decodeInstruction accepts but this switch does
                        // not execute.
                        throw new RuntimeException("unknown opcode "
                                + Integer.toString(opcode));
                } /* end switch */
            } // catch for ScriptException
            catch (ScriptException se) {
                int intHandlerTarget;
                // Reached when this run's throw or a nested call raises a ScriptException; only a
                // handler set up in this run takes it.
                if (handlerFrame <= interpentryFrame
                        || (intHandlerTarget = unwindHandler()) == -1) {
                    throw se;
                } else {
                    // unwindHandler has already restored the frame registers, so the value lands
                    // on the handler's stack.
                    push(se.value);
                    pc = intHandlerTarget;
                } /* end if */
            } // catch for RuntimeException
            catch (RuntimeException rte) {

                // The backtrace is built before unwinding, while the failing frame is still in
                // place.
                String s = backtrace();

                if (functionName != null) {
                    System.err.println("exception in function "
                            + functionName);
                    if (s != null) {
                        System.err.println("backtrace:");
                        System.err.println(s);
                    } /* end if */
                } /* end if */

                // Lines from lineno are printed whether or not a handler catches the error.
                if (currentLine > 0) {
                    System.err.println("exception at line " + currentLine);
                } /* end if */

                int id;
                int intHandlerTarget;

                // With no handler of this run, the stack trace is printed and the exception
                // rethrown; the constructor catches it for $MAIN$.
                if (handlerFrame <= interpentryFrame
                        || (intHandlerTarget = unwindHandler()) == -1) {
                    rte.printStackTrace();
                    throw rte;
                } else {
                    // Maps the Java exception to an error class id: ClassCastException to -58,
                    // index, negative-size, arithmetic and no-such-element errors to -59, and
                    // anything else to -57.
                    if (rte instanceof ClassCastException) {
                        id = -58;
                    } else if ((rte instanceof IndexOutOfBoundsException)
                            || (rte instanceof NegativeArraySizeException)) {
                        id = -59;
                    } else if (rte instanceof ArithmeticException) {
                        id = -59;
                    } else if (rte instanceof NoSuchElementException) {
                        id = -59;
                    } else {
                        id = -57;
                    } /* end if */

                    // getAttribute fills temp with the error constructor for that id.
                    getAttribute(temp, id);
                    Function errorClass;
                    errorClass = temp.getFunction();
                    // right becomes a one-argument list holding the exception text.
                    right.count = 1;
                    right.setObject(0, rte.toString());
                    Function errorObject = errorClass.construct(temp, right);
                    // The handler resumes with the constructed error object on top of the stack.
                    pc = intHandlerTarget;
                    push(errorObject);
                } /* end if */
            } /* end try/catch */
        } /* end while (true) */

    }

}
