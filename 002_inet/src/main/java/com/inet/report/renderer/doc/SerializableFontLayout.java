package com.inet.report.renderer.doc;

import com.inet.annotations.InternalApi;
import com.inet.font.layout.FontLayout;
import com.inet.thread.SessionLocal;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A serializable font layout, optimized for storing in documents.
 * 
 * <p>
 * The wrapped font layout is not serialized; it is restored by its index from a session cache.
 * </p>
 * 
 */
@InternalApi
public class SerializableFontLayout extends FontLayout {

    /** cached layouts map, to get the same instance that has been seen before in this session. */
    private static final SessionLocal<LayoutCache> threadCache = new SessionLocal<LayoutCache>();

    /**
     * Not serialized. It is null after deserialization until unwrap restores it by index.
     */
    private transient FontLayout wrapped;

    /**
     * Position of the wrapped layout in the session cache's fontLayouts list.
     */
    private int index;

    private SerializableFontLayout( FontLayout wrapped, int index ) {
        // Name, style and size are copied from the wrapped layout into the base class, so they
        // travel with the serialized form.
        super( wrapped.getName(), wrapped.getStyle(), wrapped.getSizeTwips() );
        this.wrapped = wrapped;
        this.index = index;
    }

    /**
     * Returns a serializable font layout for the given font layout.
     * 
     * @param fontLayout font layout
     * @return serializable font layout
     */
    public static SerializableFontLayout get( FontLayout fontLayout ) {
        // One cache per session, created on first use.
        LayoutCache threadLayoutCache = threadCache.get();
        if( threadLayoutCache == null ) {
            threadCache.set( threadLayoutCache = new LayoutCache() );
        }
        SerializableFontLayout serializableLayout = threadLayoutCache.layoutMap.get( fontLayout );
        if( serializableLayout != null ) {
            return serializableLayout;
        }

        // The index is the list position: the first layout of a session gets 0, the next 1.
        // Entries are never removed, so indexes stay stable for the session.
        int index = threadLayoutCache.fontLayouts.size();
        threadLayoutCache.fontLayouts.add( fontLayout );
        serializableLayout = new SerializableFontLayout( fontLayout, index );
        threadLayoutCache.layoutMap.put( fontLayout, serializableLayout );
        // The wrapper is also stored as its own key, so passing a wrapper back to get returns that
        // same instance instead of wrapping it again.
        threadLayoutCache.layoutMap.put( serializableLayout, serializableLayout );
        return serializableLayout;
    }

    /**
     * Unwrap the internal font layout. It will be restored from a session cache if the internal wrapper is {@code null}
     * (after unserialize).
     * 
     * @return the internal font layout.
     */
    @Override
    public FontLayout unwrap() {
        if( wrapped == null ) {
            // Only works in a session whose cache already holds this index, which is the session
            // where get created the wrapper.
            wrapped = threadCache.get().fontLayouts.get( index );
        }
        return wrapped;
    }

    @Override
    public int stringWidthSpecial( String s ) {
        return unwrap().stringWidthSpecial( s );
    }

    @Override
    public int charWidth( int ch ) {
        return unwrap().charWidth( ch );
    }

    @Override
    public int getAscent() {
        return unwrap().getAscent();
    }

    @Override
    public int getDescent() {
        return unwrap().getDescent();
    }

    @Override
    public int getLeading() {
        return unwrap().getLeading();
    }

    @Override
    public int stringWidth( String s ) {
        return unwrap().stringWidth( s );
    }

    @Override
    public int getItalicIndent() {
        return unwrap().getItalicIndent();
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof FontLayout ) {
            // Compares the unwrapped layouts, so a wrapper equals the layout it wraps.
            return unwrap().equals( ( (FontLayout)obj ).unwrap() );
        }
        return false;
    }

    @Override
    public Font getJavaFont() {
        return unwrap().getJavaFont();
    }

    @Override
    public boolean isSymbolCodePage() {
        return unwrap().isSymbolCodePage();
    }

    @Override
    public void setExtraLeading( int lead ) {
        // Changes the shared wrapped layout, and every holder of that layout sees the change.
        unwrap().setExtraLeading( lead );
    }

    @Override
    public int getExtraLeading() {
        return unwrap().getExtraLeading();
    }

    @Override
    public boolean canDisplay( char ch ) {
        return unwrap().canDisplay( ch );
    }

    @Override
    public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
        return unwrap().getCharToFontLayoutMap();
    }

    @Override
    public String toString() {
        return unwrap().toString();
    }

    /** This is a cache for a single session. */
    private static class LayoutCache {

        private Map<FontLayout, SerializableFontLayout> layoutMap = new HashMap<FontLayout, SerializableFontLayout>();

        private List<FontLayout> fontLayouts = new ArrayList<FontLayout>();
    }
}
