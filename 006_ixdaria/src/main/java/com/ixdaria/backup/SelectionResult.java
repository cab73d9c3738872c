/*
 * Holds one item from SelectionEvaluator.nextResult with its upload decision; notCovered stores
 * the negation of the constructor's covered argument.
 */
package com.ixdaria.backup;

public class SelectionResult
{
    public BackupFileLocal item;
    public boolean shouldUpload;
    public boolean notCovered;

    public SelectionResult(BackupFileLocal item, boolean shouldUpload, boolean covered)
    {
        this.item = item;
        this.shouldUpload = shouldUpload;
        if(covered)
            notCovered = false;
        else
            notCovered = true;
    }
}
