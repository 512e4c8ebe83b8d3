/*
 * Splits a string into tokens on a set of delimiter characters, optionally returning each
 * delimiter as its own one-character token, and keeps a static pool of instances for reuse.
 * getInstance hands out a pooled tokenizer whose tokens are used up, or else creates one, then
 * resets it with init; hasMoreTokens caches where the next token starts so nextToken can start
 * there directly. Calling close marks an instance as exhausted so the next getInstance can reuse
 * it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Pooled tokenizer; an instance with no tokens left is reused.
 */
public final class WordTokenizer implements Enumeration {
    
    // shared attributes
    // =================
    private String input;
    private int length;
    private String delimiters;
    private boolean returnDelims;
    /**
     * Largest delimiter character, used as a quick test: any character above it cannot be a
     * delimiter, so indexOf is skipped.
     */
    private char maxDelimChar;
    private static Vector pool = new Vector();
    
    // temporary internal state
    // ========================
    private int position;
    /**
     * Start of the next token as found by hasMoreTokens, or -1 when no lookahead is cached.
     */
    private int pendingStart;
    private boolean peeked;
    
    // static methods
    // ==============
    public static WordTokenizer getInstance(String input) {
        return getInstance(input, " \t\n\r\f", false);
    }

    public static WordTokenizer getInstance(String input, String delimiters) {
        return getInstance(input, delimiters, false);
    }

    public static WordTokenizer getInstance(String input, String delimiters, boolean returnDelims) {
        WordTokenizer wordTok = null;
        boolean isInUse = true;
        // Scans from the end; calling hasMoreTokens here also moves each checked instance's cached
        // start.
        for (int index = pool.size(); --index >= 0;) {
            wordTok = (WordTokenizer) pool.elementAt(index);
            if (!wordTok.hasMoreTokens()) {
                isInUse = false;
                break;
            }
        }
        if (isInUse) {
            // cap the pool size
            if (pool.size() > 20) pool.removeAllElements();
            wordTok = new WordTokenizer();
            pool.insertElementAt(wordTok, 0);
        }
        wordTok.init(input, delimiters, returnDelims);
        return wordTok;
    }
    
    private WordTokenizer() {
    }
    
    public static void recycleAll() {
        pool.removeAllElements();
    }
    
    // general methods
    // ===============
    private void init(String input, String delimiters, boolean returnDelims) {
        this.position = 0;
        this.pendingStart = -1;
        this.peeked = false;
        this.input = input;
        this.length = this.input.length();
        this.delimiters = delimiters;
        this.returnDelims = returnDelims;
        this.computeMaxDelim();
    }
    
    private void computeMaxDelim() {
        if (this.delimiters == null) {
            this.maxDelimChar = (char) 0;
        } else {
            char m = 0;
            for (int index = 0; index < this.delimiters.length(); index++) {
                char c = this.delimiters.charAt(index);
                if (m < c) m = c;
            }
            this.maxDelimChar = m;
        }
    }

    /**
     * In returnDelims mode delimiters are tokens themselves, so no skipping happens and the
     * position comes back unchanged.
     */
    private int skipDelimiters(int position) {
        if (this.delimiters == null)
                throw new NullPointerException();
        int delimOffset = position;
        int input_length = this.length;
        char c;
        if (!this.returnDelims) {
            while (delimOffset < input_length)
                if (((c = this.input.charAt(delimOffset)) > this.maxDelimChar)
                    || (this.delimiters.indexOf(c) < 0))
                    break;
                else
                    delimOffset++;
        }
        return delimOffset;
    }

    private int scanToken(int position) {
        int end = position;
        int input_length = this.length;
        char c;
        while (end < input_length) {
            if ((c = this.input.charAt(end)) <= this.maxDelimChar
                && (this.delimiters.indexOf(c) >= 0))
                break;
            end++;
        }
        // When the scan stopped at once on a delimiter in returnDelims mode, that one delimiter
        // becomes the token; callers ensure position is below length so charAt is in range.
        if (this.returnDelims && (position == end)
                        && ((c = this.input.charAt(end)) <= this.maxDelimChar)
                        && (this.delimiters.indexOf(c) >= 0))
                end++;
        return end;
    }

    // Token methods
    // =============
    public final boolean hasMoreTokens() {
        this.pendingStart = this.skipDelimiters(this.position);
        if (this.pendingStart < this.length) return true;
        else return false;
    }

    public final String nextToken() {
        // Reuses the start cached by hasMoreTokens instead of skipping delimiters again.
        if ((this.pendingStart >= 0) && !this.peeked)
            this.position = this.pendingStart;
        else
            this.position = this.skipDelimiters(this.position);
        this.peeked = false;
        this.pendingStart = -1;

        if (this.position >= this.length)
            throw new NoSuchElementException();
        int start = this.position;
        this.position = this.scanToken(this.position);
        return this.input.substring(start, this.position);
    }

    // Enumeration methods
    // ===================
    public final boolean hasMoreElements() {
        return this.hasMoreTokens();
    }

    public final Object nextElement() {
        return this.nextToken();
    }

    // User methods
    // ============
    public final int countTokens() {
        // Counts from the current position without moving it; for " a  bc" with whitespace
        // delimiters it finds a at 1 to 2, then bc at 4 to 6, giving 2.
        int count = 0;
        int tempPosition = this.position;
        int input_length = this.length;
        while (tempPosition < input_length) {
            int start = this.skipDelimiters(tempPosition);
            if (start >= input_length)
                break;
            tempPosition = this.scanToken(start);
            count++;
        }
        return count;
    }
    
    /**
     * Consumes the remaining tokens, so the tokenizer is exhausted afterwards.
     */
    public final String[] toArray() {
        String[] asArray = new String[this.countTokens()];
        int index = 0;
        while (this.hasMoreTokens())
            asArray[index++] = this.nextToken();
        return asArray;
    }
    
    public final void close() {
        // A length of -1 makes hasMoreTokens return false, so getInstance treats this instance as
        // free.
        this.length = -1;
    }
}
