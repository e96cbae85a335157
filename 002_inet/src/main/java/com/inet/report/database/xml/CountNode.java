/*
 * Tree node whose value is a counter instead of parsed text: it starts at zero, each increment()
 * adds one, and getValue returns the current count.
 */
package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class CountNode extends TreeNode {
    private int count;

    CountNode(@Nullable TreeNode parent, @Nonnull String name, Locale locale) {
        super(parent, name, locale);
    }

    void increment() {
        this.count++;
    }

    @Override
    Object getValue() {
        return this.count;
    }

    @Override
    int getType() {
        return 6;
    }
}
