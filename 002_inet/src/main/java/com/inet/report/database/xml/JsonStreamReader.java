/*
 * Pull parser that turns JSON or JSONP text into the event numbers of DataReader, so tree-building
 * code can walk it like XML elements. The whole document is wrapped in a root named "json", or
 * named after the JSONP callback. Each object key returns event 1 with its name, a scalar value
 * returns event 4 with getText, and then event 2 follows. state queues one event, which the next
 * call returns before reading any input. depth counts keys whose value is still open and
 * objectDepth counts open braces; comparing the two decides whether a token is a key or a value.
 */
package com.inet.report.database.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class JsonStreamReader implements DataReader {
    private final Reader reader;
    /**
     * One character of pushback; the flag lets a pushed-back -1 (end of input) be told apart from
     * no pushback.
     */
    private boolean hasPushedBack;
    private int pushedChar;
    private String localName;
    /**
     * Text of the last event 4 and whether it came from quotes.
     */
    private String text;
    private boolean textQuoted;
    /**
     * Queued event number; -1 means nothing is queued.
     */
    private int state = -1;
    private int depth;
    private int objectDepth;
    /**
     * Each open brace pushes the literal "{" and each open array pushes its element name; the
     * comma case compares by identity against that literal.
     */
    private final ArrayList<String> stack = new ArrayList<>();
    /**
     * Shared by the constructor, readQuoted and readUnquoted; each caller takes toString before
     * the buffer is reused.
     */
    private final StringBuilder buffer = new StringBuilder();

    public JsonStreamReader(Reader reader) throws IOException {
        this.reader = reader;
        // The first next() call returns event 1 with the root name before any JSON token is read.
        this.state = 1;
        int b = readNonSpace();
        // The peeked character is pushed back so next() sees the opening bracket again.
        unread(b);
        switch (b) {
            case 91:
            case 123:
                this.localName = "json";
                return;
            default:
                // JSONP: the name of the callback function up to the opening parenthesis
                StringBuilder buf = this.buffer;
                while (true) {
                    int b2 = readChar();
                    switch (b2) {
                        case -1:
                            throw new IOException("Invalid Json data");
                        case 40:
                            this.localName = buf.toString().trim();
                            return;
                        default:
                            buf.append((char) b2);
                    }
                }
        }
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }

    @Override
    public String getText() {
        return this.text;
    }

    @Override
    public boolean isQuoted() {
        return this.textQuoted;
    }

    @Override
    public String getLocalName() {
        return this.localName;
    }

    @Override
    public String getAttributeValue(String n) {
        return null;
    }

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public int next() throws IOException {
        int b;
        try {
            // A queued event is always returned before any further input is read.
            if (this.state >= 0) {
                int event = this.state;
                this.state = -1;
                return event;
            }
            String name = null;
            // Trace for {"a":"x"}: the brace raises objectDepth to 1, "a" is a key because depth 0
            // < 1, the colon returns 1 named "a" and sets depth to 1, "x" returns 4 and queues 2,
            // the closing brace passes because depth is back to 0, and end of input returns 2 then
            // 8.
            while (true) {
                b = readNonSpace();
                switch (b) {
                    case -1:
                        // End of input returns 2 for the root and queues 8 for the following call.
                        this.state = 8;
                        return 2;
                    case 34:
                    case 39:
                        name = readQuoted((char) b);
                        // A string read while depth < objectDepth is a key and stays in name for
                        // the colon; otherwise it is a value that closes its key.
                        if (this.depth < this.objectDepth) {
                            break;
                        } else {
                            this.text = name;
                            this.textQuoted = true;
                            this.state = 2;
                            this.depth--;
                            return 4;
                        }
                    case 44:
                        name = this.stack.get(this.stack.size() - 1);
                        // Inside an array, a comma returns 2 and queues 1 with the same name, so
                        // [{"x":1},{"x":2}] under key "a" yields two sibling "a" elements.
                        if (name != "{") {
                            this.localName = name;
                            this.state = 1;
                            return 2;
                        } else if (this.depth < this.objectDepth) {
                            break;
                        } else {
                            this.depth--;
                            return 2;
                        }
                    case 58:
                        // Uses the name kept from the preceding quoted or unquoted key.
                        this.localName = name;
                        this.depth++;
                        return 1;
                    case 91:
                        // A top-level array becomes an element named "array"; a nested array
                        // reuses its key's name so every entry repeats it.
                        if (this.depth == 0) {
                            this.localName = "array";
                            this.stack.add(this.localName);
                            return 1;
                        }
                        this.stack.add(this.localName);
                        break;
                    case 93:
                        // The closing bracket returns 2 for the array's key unless an inner object
                        // is still open.
                        this.stack.remove(this.stack.size() - 1);
                        if (this.depth < this.objectDepth) {
                            break;
                        } else {
                            this.depth--;
                            return 2;
                        }
                    case 123:
                        this.stack.add("{");
                        this.objectDepth++;
                        break;
                    case 125:
                        this.stack.remove(this.stack.size() - 1);
                        this.objectDepth--;
                        // After the brace closes, a key that is still open outside it is closed
                        // with 2.
                        if (this.depth <= this.objectDepth) {
                            break;
                        } else {
                            this.depth--;
                            return 2;
                        }
                    default:
                        unread(b);
                        name = readUnquoted();
                        if (this.depth < this.objectDepth) {
                            break;
                        }
                        // readUnquoted stops only at delimiters, so trailing blanks are trimmed
                        // here; an unquoted null gives null text.
                        this.text = name.trim();
                        if (this.text.equals("null")) {
                            this.text = null;
                        }
                        this.textQuoted = false;
                        this.state = 2;
                        this.depth--;
                        return 4;
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid Json data", e);
        }
    }

    private int readNonSpace() throws IOException {
        int r;
        do {
            r = readChar();
            // Characters up to 32 (space and control characters) are skipped; -1 ends the loop and
            // is returned.
            if (r > 32) {
                break;
            }
        } while (r >= 0);
        return r;
    }

    private int readChar() throws IOException {
        if (this.hasPushedBack) {
            this.hasPushedBack = false;
            return this.pushedChar;
        }
        return this.reader.read();
    }

    private void unread(int c) {
        this.pushedChar = c;
        this.hasPushedBack = true;
    }

    private String readQuoted(char termination) throws IOException {
        StringBuilder sb = this.buffer;
        sb.setLength(0);
        while (true) {
            int r = readChar();
            switch (r) {
                case -1:
                // End of input or a line break before the closing quote makes the string invalid.
                case 10:
                case 13:
                    throw new IOException("Quotation mark not cloesd.");
                case 92:
                    int r2 = readChar();
                    switch (r2) {
                        case 34:
                        case 39:
                        case 47:
                        case 92:
                            sb.append((char) r2);
                            break;
                        case 98:
                            sb.append('\b');
                            break;
                        case 102:
                            sb.append('\f');
                            break;
                        case 110:
                            sb.append('\n');
                            break;
                        case 114:
                            sb.append('\r');
                            break;
                        case 116:
                            sb.append('\t');
                            break;
                        case 117:
                            StringBuilder code = new StringBuilder();
                            for (int i = 0; i < 4; i++) {
                                code.append((char) readChar());
                            }
                            sb.append((char) Integer.parseInt(code.toString(), 16));
                            break;
                        default:
                            throw new IOException("Illegal escape character:" + ((char) r2));
                    }
                    break;
                default:
                    // Only the quote character that opened the string closes it, so the other
                    // quote character may appear inside unescaped.
                    if (r == termination) {
                        return sb.toString();
                    }
                    sb.append((char) r);
                    break;
            }
        }
    }

    private String readUnquoted() throws IOException {
        StringBuilder sb = this.buffer;
        sb.setLength(0);
        while (true) {
            int r = readChar();
            switch (r) {
                case -1:
                    return sb.toString();
                case 44:
                case 58:
                case 93:
                case 125:
                    // The delimiter is pushed back so next() handles it; whitespace is not a
                    // delimiter and stays in the token.
                    unread(r);
                    return sb.toString();
                default:
                    sb.append((char) r);
            }
        }
    }
}
