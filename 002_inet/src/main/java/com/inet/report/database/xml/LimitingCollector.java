/*
 * Collector for discovery passes: it counts each visited node that has children and reports
 * through canContinue only while fewer than 1000 such nodes have been counted.
 */
package com.inet.report.database.xml;

public class LimitingCollector extends NodeCollector {
    private int nodeCount;

    @Override
    void visitNode() {
        if (getCurrentNode().getChildCount() > 0) {
            this.nodeCount++;
        }
    }

    @Override
    boolean canContinue() {
        return this.nodeCount < 1000;
    }
}
