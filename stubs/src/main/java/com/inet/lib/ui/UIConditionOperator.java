// Stand-in for the host platform: comparison of a visibility condition in a settings form.
package com.inet.lib.ui;

/**
 * Operator of a UI condition.
 */
public enum UIConditionOperator
{
    /** equal */
    EQ,
    /** not equal */
    NE
}
