package com.inet.report.renderer.docx.models;

import com.inet.report.renderer.docx.files.NumberingPart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The state of an open list: one numbering instance (w:num) with a stack of levels. A nested list pushes a level,
 * its end pops it. {@link #flush()} writes the numbering definition once the list is complete.
 */
public class ListState {

    /** Word supports nine list levels. */
    private static final int MAX_LEVELS = 9;

    @Nonnull
    private final NumberingPart numbering;

    private final int numId;

    /** the open levels; the last one is the current */
    private final List<Level> levels;

    /** every level that was used, by index, for the definition */
    private final Level[] usedLevels = new Level[MAX_LEVELS];

    private boolean flushed;

    private ListState( @Nonnull NumberingPart numbering, @Nonnull List<Level> levels ) {
        this.numbering = numbering;
        this.numId = numbering.nextNumId();
        this.levels = levels;
        for( Level level : levels ) {
            usedLevels[level.getIndex()] = level;
        }
    }

    /**
     * Starts a list at the top level.
     *
     * @param numbering the numbering part that gets the definition
     * @param bullet the bullet of the top level
     * @return the list
     */
    @Nonnull
    public static ListState create( @Nonnull NumberingPart numbering, @Nonnull BulletStyle bullet ) {
        List<Level> levels = new ArrayList<>();
        levels.add( new Level( 0, bullet ) );
        return new ListState( numbering, levels );
    }

    /**
     * @return the level that the next items belong to
     */
    @Nonnull
    public Level getCurrentLevel() {
        return levels.get( levels.size() - 1 );
    }

    /**
     * Starts a nested list one level deeper with the bullet. At the deepest level the current level stays.
     *
     * @param bullet the bullet of the nested list
     */
    public void update( @Nonnull BulletStyle bullet ) {
        if( levels.size() < MAX_LEVELS ) {
            Level level = new Level( levels.size(), bullet );
            levels.add( level );
            usedLevels[level.getIndex()] = level;
        }
    }

    /**
     * Ends a nested list: the items continue on the level above.
     */
    public void ascend() {
        if( levels.size() > 1 ) {
            levels.remove( levels.size() - 1 );
        }
    }

    /**
     * Returns the list that continues this one with a new numbering instance: the same levels and bullets, numbering
     * restarts.
     *
     * @return the continuing list
     */
    @Nonnull
    public ListState getParent() {
        List<Level> copy = new ArrayList<>();
        for( Level level : levels ) {
            copy.add( new Level( level.getIndex(), level.getBullet() ) );
        }
        return new ListState( numbering, copy );
    }

    /**
     * @return the id of the numbering instance that the paragraphs of the list reference
     */
    public int getNumId() {
        return numId;
    }

    /**
     * Writes the definition of the numbering instance into the numbering part; later calls do nothing.
     */
    public void flush() throws IOException {
        if( flushed ) {
            return;
        }
        flushed = true;
        BulletStyle[] bullets = new BulletStyle[MAX_LEVELS];
        int[] starts = new int[MAX_LEVELS];
        BulletStyle inherited = levels.get( 0 ).getBullet();
        for( int i = 0; i < MAX_LEVELS; i++ ) {
            Level level = usedLevels[i];
            bullets[i] = level != null ? level.getBullet() : inherited;
            starts[i] = level != null ? level.getStartNumber() : 1;
            inherited = bullets[i];
        }
        numbering.addList( numId, bullets, starts );
    }

    /**
     * One level of a list: its bullet and the number of the current item.
     */
    public static class Level {

        private final int index;

        @Nonnull
        private BulletStyle bullet;

        private int currentNumber;

        private int startNumber = 1;

        Level( int index, @Nonnull BulletStyle bullet ) {
            this.index = index;
            this.bullet = bullet;
        }

        /**
         * @return the level, 0 for the top
         */
        public int getIndex() {
            return index;
        }

        @Nonnull
        public BulletStyle getBullet() {
            return bullet;
        }

        public void setBullet( @Nonnull BulletStyle bullet ) {
            this.bullet = bullet;
        }

        /**
         * @return the number of the last item, 0 before the first
         */
        public int getCurrentNumber() {
            return currentNumber;
        }

        /**
         * Lets the numbering start at a number: the next {@link #increment()} gives it.
         *
         * @param number the number of the next item
         */
        public void setNumber( int number ) {
            startNumber = number;
            currentNumber = number - 1;
        }

        /**
         * Counts the next item.
         */
        public void increment() {
            currentNumber++;
        }

        int getStartNumber() {
            return startNumber;
        }
    }
}
