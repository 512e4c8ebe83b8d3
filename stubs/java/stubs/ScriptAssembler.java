/*
 * Stand-in for the script compiler, which is not part of this project: an assembler that turns a
 * text listing into the bytecode that unnamed.Interpreter reads (parseHeader, decodeInstruction,
 * readString, findFunctionIndex). The stand-in server uses it for the sample app's scripts.
 *
 * Listing syntax, one item a line; ';' or '#' starts a comment outside quotes:
 *   function NAME        starts the function NAME here (it is also a label); $MAIN$ runs when the
 *                        script is loaded and comes first in the function table
 *   NAME:                a label (may stand before an instruction on the same line)
 *   OPCODE [OPERANDS]    an instruction, named as Interpreter.opcodeName names it
 * Operands:
 *   sconstload, sconstloadb, globalpropget, globalpropset: a string, "quoted" (escapes \" \\ \n
 *     \t) or a bare word such as -51 or Page
 *   iconstload, iconstloadt: an int value; it is put into the int constant table
 *   br, br_wide, if*, setexcept, jsr0..jsr4, jsrn: a label (or a number), made relative to the
 *     next instruction; goto: a label (or a number), an absolute pc
 *   tifcrange: a label, then the low and high bound
 *   every other operand: an int (slot, count, shift, line number)
 * Example:
 *   function $MAIN$
 *     sconstload "six: "
 *     iconstloadimm 2
 *     iconstloadimm 3
 *     mul
 *     jsplus
 *     print
 *     returnnull
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ScriptAssembler {

    /** Opcode names by number, as Interpreter.opcodeName gives them. */
    private static final String[] NAMES = {
        null, "sconstload", "iconstload", "iconstloadimm", "iconstloadm1", "iconstload0",
        "iconstload1", "iconstload2", "iconstload3", "iconstload4", "iconstload10",
        "constloadnull", "throw", "setexcept", "clearexcept", "nargs", "argloadimm", "argload0",
        "argload1", "argload2", "argload3", "argload4", "argloadn", "localloadimm", "localload0",
        "localload1", "localload2", "localload3", "localload4", "localloadn", "localinc",
        "localdec", "localstoreimm", "localstore0", "localstore1", "localstore2", "localstore3",
        "localstore4", "print", "jsr0", "jsr1", "jsr2", "jsr3", "jsr4", "jsrn", "goto", "br",
        "br_wide", "ifeq0", "ifgt0", "iflt0", "ifge0", "ifle0", "ifnot0", "ifnull", "ifnotnull",
        "iftrue", "iffalse", "ifundefined", "strcmp", "jscmp", "jsstrictequal", "jsequal", "mul",
        "div", "sub", "numadd", "strcat", "jsplus", "funcall", "methodcall", "newref",
        "refstore", "refload", "stackspaceimm", "stackspacen", "interpload", "dup", "dupimm",
        "pop", "popimm", "propget", "propset", "nop", "return", "returnnull", "newobj",
        "println", "globalpropget", "globalpropset", "argstoreimm", "mod", "numnegate", "lshift",
        "rshift", "bitand", "bitor", "bitxor", "bitnot", "thisload", "constloadtrue",
        "constloadfalse", "constloadundefined", "and", "or", "not", "instanceof", "typeof", null,
        null, null, "swapimm", "keys", "hasprop", "tolispbool", "newarray", "mulrsh", "divlsh",
        "goton", "propdelete", "rshiftu", "lineno", "tifcrange", "iconstloadt", "sconstloadb",
        "charatvar", "nextcharatvar"
    };

    private static final Map<String, Integer> CODES = new HashMap<>();

    static {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i] != null) {
                CODES.put(NAMES[i], i);
            }
        }
    }

    private ScriptAssembler() {
    }

    /** Operand bytes after the opcode, as Interpreter.decodeInstruction reads them. */
    private static int operandSize(int op) {
        switch (op) {
            case 1: case 2: case 45: case 88: case 89:
                return 4;
            case 13: case 39: case 40: case 41: case 42: case 43: case 44: case 47: case 121:
            case 123:
                return 2;
            case 122:
                return 5;
            case 3: case 16: case 23: case 30: case 31: case 32: case 46: case 48: case 49:
            case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58:
            case 74: case 78: case 80: case 90: case 111: case 116: case 117: case 124: case 125:
            case 126:
                return 1;
            default:
                return 0;
        }
    }

    private static boolean isRelativeBranch(int op) {
        return op == 13 || (op >= 39 && op <= 44) || op == 46 || op == 47 || (op >= 48 && op <= 58)
                || op == 122;
    }

    private static boolean isStringOp(int op) {
        return op == 1 || op == 88 || op == 89 || op == 124;
    }

    private static final class Line {
        final int number;
        final int op;
        final List<String> operands;
        int pc;

        Line(int number, int op, List<String> operands) {
            this.number = number;
            this.op = op;
            this.operands = operands;
        }
    }

    public static byte[] assemble(String listing) {
        List<Line> lines = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
        Map<String, Integer> functions = new LinkedHashMap<>();
        List<Integer> ints = new ArrayList<>();
        List<String> strings = new ArrayList<>();

        // First pass: instructions, their pcs and the labels.
        int pc = 0;
        String[] text = listing.split("\r?\n");
        for (int n = 0; n < text.length; n++) {
            List<String> tokens = tokenize(text[n], n + 1);
            while (!tokens.isEmpty() && tokens.get(0).endsWith(":") && !tokens.get(0).startsWith("\"")) {
                String label = tokens.remove(0);
                define(labels, label.substring(0, label.length() - 1), pc, n + 1);
            }
            if (tokens.isEmpty()) {
                continue;
            }
            String word = tokens.remove(0);
            if ("function".equals(word)) {
                if (tokens.size() != 1) {
                    throw error(n + 1, "function takes one name");
                }
                String name = unquote(tokens.get(0));
                define(labels, name, pc, n + 1);
                functions.put(name, pc);
                continue;
            }
            Integer op = CODES.get(word);
            if (op == null) {
                throw error(n + 1, "unknown opcode " + word);
            }
            int expected = op == 122 ? 3 : operandSize(op) > 0 ? 1 : 0;
            if (tokens.size() != expected) {
                throw error(n + 1, word + " takes " + expected + " operand(s)");
            }
            Line line = new Line(n + 1, op, tokens);
            line.pc = pc;
            lines.add(line);
            pc += 1 + operandSize(op);
        }

        // Second pass: the code.
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        for (Line line : lines) {
            int op = line.op;
            code.write(op);
            if (operandSize(op) == 0) {
                continue;
            }
            String operand = line.operands.get(0);
            int next = line.pc + 1 + operandSize(op);
            int value;
            if (isStringOp(op)) {
                value = indexOf(strings, unquote(operand));
            } else if (op == 2 || op == 123) {
                value = indexOf(ints, parseInt(operand, line.number));
            } else if (op == 45) {
                value = target(labels, operand, line.number);
            } else if (isRelativeBranch(op)) {
                value = labels.containsKey(operand) ? labels.get(operand) - next : parseInt(operand, line.number);
            } else {
                value = parseInt(operand, line.number);
            }
            switch (op == 122 ? 1 : operandSize(op)) {
                case 4:
                    writeInt(code, value);
                    break;
                case 2:
                    check(value, -32768, 32767, line.number);
                    code.write(value >> 8);
                    code.write(value);
                    break;
                default:
                    check(value, isSigned(op) ? -128 : 0, isSigned(op) ? 127 : 255, line.number);
                    code.write(value);
                    break;
            }
            if (op == 122) {
                for (int i = 1; i <= 2; i++) {
                    int bound = parseInt(line.operands.get(i), line.number);
                    check(bound, 0, 65535, line.number);
                    code.write(bound >> 8);
                    code.write(bound);
                }
            }
        }

        // The function table, $MAIN$ first.
        List<String> names = new ArrayList<>(functions.keySet());
        if (names.remove("$MAIN$")) {
            names.add(0, "$MAIN$");
        }
        int[] nameIndexes = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            nameIndexes[i] = indexOf(strings, names.get(i));
        }

        ByteArrayOutputStream stringData = new ByteArrayOutputStream();
        ByteArrayOutputStream stringOffsets = new ByteArrayOutputStream();
        for (String s : strings) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeInt(stringOffsets, stringData.size());
            writeInt(stringOffsets, b.length);
            stringData.write(b, 0, b.length);
        }

        // Sections: int constants, string offsets, string data, code, function table.
        ByteArrayOutputStream[] sections = new ByteArrayOutputStream[5];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new ByteArrayOutputStream();
        }
        writeInt(sections[0], (ints.size() + 1) * 4);
        writeInt(sections[0], ints.size());
        for (int v : ints) {
            writeInt(sections[0], v);
        }
        writeInt(sections[1], strings.size() * 8 + 4);
        writeInt(sections[1], strings.size());
        sections[1].write(stringOffsets.toByteArray(), 0, stringOffsets.size());
        writeInt(sections[2], stringData.size());
        sections[2].write(stringData.toByteArray(), 0, stringData.size());
        writeInt(sections[3], code.size());
        sections[3].write(code.toByteArray(), 0, code.size());
        writeInt(sections[4], names.size() * 8 + 4);
        writeInt(sections[4], names.size());
        for (int i = 0; i < names.size(); i++) {
            writeInt(sections[4], nameIndexes[i]);
            writeInt(sections[4], functions.get(names.get(i)));
        }

        int total = 25;
        for (ByteArrayOutputStream s : sections) {
            total += s.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(total);
        writeInt(out, total);
        out.write(1); // version
        int offset = 25;
        for (ByteArrayOutputStream s : sections) {
            writeInt(out, offset);
            offset += s.size();
        }
        for (ByteArrayOutputStream s : sections) {
            out.write(s.toByteArray(), 0, s.size());
        }
        return out.toByteArray();
    }

    private static boolean isSigned(int op) {
        return op == 3 || op == 46 || (op >= 48 && op <= 58) || op == 74 || op == 122 || op == 125
                || op == 126;
    }

    private static void define(Map<String, Integer> labels, String name, int pc, int line) {
        if (labels.put(name, pc) != null) {
            throw error(line, "label defined twice: " + name);
        }
    }

    private static int target(Map<String, Integer> labels, String operand, int line) {
        Integer pc = labels.get(operand);
        return pc != null ? pc : parseInt(operand, line);
    }

    private static <T> int indexOf(List<T> pool, T value) {
        int i = pool.indexOf(value);
        if (i < 0) {
            pool.add(value);
            i = pool.size() - 1;
        }
        return i;
    }

    private static int parseInt(String s, int line) {
        try {
            return s.startsWith("0x") ? Integer.parseUnsignedInt(s.substring(2), 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw error(line, "not a number or known label: " + s);
        }
    }

    private static void check(int value, int low, int high, int line) {
        if (value < low || value > high) {
            throw error(line, "operand " + value + " out of range " + low + ".." + high);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static IllegalArgumentException error(int line, String message) {
        return new IllegalArgumentException("line " + line + ": " + message);
    }

    /** Splits a line into words and "quoted strings" (kept with their quotes). */
    private static List<String> tokenize(String line, int number) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == ';' || c == '#') {
                break;
            } else if (c == '"') {
                int j = i + 1;
                while (j < line.length() && line.charAt(j) != '"') {
                    j += line.charAt(j) == '\\' ? 2 : 1;
                }
                if (j >= line.length()) {
                    throw error(number, "unterminated string");
                }
                tokens.add(line.substring(i, j + 1));
                i = j + 1;
            } else {
                int j = i;
                while (j < line.length() && !Character.isWhitespace(line.charAt(j))) {
                    j++;
                }
                tokens.add(line.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }

    private static String unquote(String token) {
        if (!token.startsWith("\"")) {
            return token;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < token.length() - 1; i++) {
            char c = token.charAt(i);
            if (c == '\\') {
                c = token.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
