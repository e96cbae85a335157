/*
 * Filters bytes written to the wrapped stream and replaces each text enclosed by a two-character
 * start and end delimiter with the matching map value. write runs a small state machine over
 * single bytes and buffers token text until the end delimiter arrives. flush writes any half-read
 * delimiter or token unchanged and then resets the state.
 */
package com.inet.report.plugins.drive;

import com.inet.annotations.InternalApi;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Output stream that replaces tokens enclosed in two-character delimiters with values from a map.
 *
 */
@InternalApi
public class ReplaceOutputStream extends FilterOutputStream {

    private final char preTokenChar1;

    private final char preTokenChar2;

    private final char postTokenChar1;

    private final char postTokenChar2;

    /**
     * Set after the first start character, when the next byte decides whether a token begins.
     */
    private boolean preTokenStarted = false;

    /**
     * Set inside a token after the first end character.
     */
    private boolean postTokenStarted = false;

    private boolean insideToken = false;

    /**
     * Collects token bytes as chars in the range 0 to 255.
     */
    private StringBuilder tokenBuffer = new StringBuilder();

    private Map<String, String> replaceMap;

    private OutputStream outputStream;

    /**
     * @param outputStream the OutputStream to write to
     * @param replaceMap a map of replacements
     * @param preToken1 the first charater of the pre token
     * @param preToken2 the second charater of the pre token
     * @param postToken1 the first charater of the post token
     * @param postToken2 the second charater of the post token
     */
    public ReplaceOutputStream(OutputStream outputStream, Map<String, String> replaceMap, char preToken1, char preToken2,
            char postToken1, char postToken2) {
        super(outputStream);
        this.outputStream = outputStream;
        this.replaceMap = replaceMap;
        this.preTokenChar1 = preToken1;
        this.preTokenChar2 = preToken2;
        this.postTokenChar1 = postToken1;
        this.postTokenChar2 = postToken2;
    }

    /**
     * @param outputStream the OutputStream to write to
     * @param replaceMap a map of replacements
     */
    public ReplaceOutputStream(OutputStream outputStream, Map<String, String> replaceMap) {
        this(outputStream, replaceMap, '[', '[', ']', ']');
    }

    /**
     * @return the OutputStream
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void write(int b) throws IOException {
        if (insideToken) {
            if (postTokenStarted) {
                postTokenStarted = false;
                // With the default delimiters, "[[name]]" and a map entry name=Bob write "Bob"; a
                // token with no map entry is written back with its delimiters.
                if (postTokenChar2 == b) {
                    insideToken = false;
                    String replace = replaceMap.get(tokenBuffer.toString());
                    if (replace != null) {
                        // Replacements are encoded as UTF-8, while unknown tokens go out as
                        // ISO-8859-1 so that each buffered byte is restored exactly.
                        out.write(replace.getBytes(StandardCharsets.UTF_8));
                    } else {
                        out.write(preTokenChar1);
                        out.write(preTokenChar2);
                        out.write(tokenBuffer.toString().getBytes(StandardCharsets.ISO_8859_1));
                        out.write(postTokenChar1);
                        out.write(postTokenChar2);
                    }
                    tokenBuffer = new StringBuilder();
                } else {
                    // A lone end character followed by another byte belongs to the token, so both
                    // go into the buffer.
                    tokenBuffer.append(postTokenChar1);
                    tokenBuffer.append((char)(b & 0xFF));
                }
            } else if (postTokenChar1 == b) {
                postTokenStarted = true;
            } else {
                tokenBuffer.append((char)(b & 0xFF));
            }
        } else {
            if (preTokenStarted) {
                preTokenStarted = false;
                if (preTokenChar2 == b) {
                    insideToken = true;
                    tokenBuffer = new StringBuilder();
                } else {
                    // A start character that is not followed by the second start character is
                    // written as plain data, and the current byte is not checked as a new token
                    // start.
                    out.write(preTokenChar1);
                    out.write(b);
                }
            } else if (preTokenChar1 == b) {
                preTokenStarted = true;
            } else {
                out.write(b);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // A token still open here is written raw and cannot be replaced later, even if its end
        // arrives after this flush; closing the stream also reaches this through
        // FilterOutputStream.close.
        String rest = tokenBuffer.toString();
        if (preTokenStarted) {
            out.write(preTokenChar1);
        } else if (insideToken) {
            out.write(preTokenChar1);
            out.write(preTokenChar2);
        }

        if (rest != null && !rest.isEmpty()) {
            out.write(rest.getBytes(StandardCharsets.ISO_8859_1));
        }

        // The pending end character is written after the buffer, in the order the bytes arrived.
        if (postTokenStarted) {
            out.write(postTokenChar1);
        }

        preTokenStarted = false;
        insideToken = false;
        postTokenStarted = false;
        tokenBuffer = new StringBuilder();

        super.flush();
    }

}
