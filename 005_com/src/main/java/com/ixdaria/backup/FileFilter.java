/*
 * Holds the settings of one file filter: an id, display name, base path, match type, four boolean
 * flags and a list of pattern strings. The nine settings are set only through the constructor and
 * are read through getters, with no setters. clone builds a separate pattern list, equals compares
 * all nine settings with the patterns in order, and hashCode mixes the same nine. toString returns
 * the display name.
 */
package com.ixdaria.backup;

import java.util.ArrayList;

import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class FileFilter
{
    private String uniqueId;
    private String displayName;
    private String path;
    private String matchType;
    private boolean caseSensitive;
    private boolean recursive;
    private boolean exactMatch;
    private boolean excludeMode;
    private ArrayList patterns;

    private static PatternCompiler patternCompiler = new Perl5Compiler();
    private static PatternMatcher patternMatcher = new Perl5Matcher();

    private ArrayList scratchList = new ArrayList(5);

    
    /**
     * Defaults are id "-1", a START_WITH match on C:\, all flags false and an empty pattern list.
     */
    public FileFilter()
    {
        this(
            "-1",
            "Filter",
            "C:\\",
            "START_WITH",
            false,
            false,
            false,
            false,
            new ArrayList());

    }


    /**
     * Stores the given list by reference, so later changes the caller makes to it show through
     * getPatterns, equals and hashCode.
     */
    public FileFilter(
        String uniqueId,
        String displayName,
        String path,
        String matchType,
        boolean caseSensitive,
        boolean recursive,
        boolean exactMatch,
        boolean excludeMode,
        ArrayList patterns)
    {
        this.uniqueId = uniqueId;
        this.displayName = displayName;
        this.path = path;
        this.matchType = matchType;
        this.caseSensitive = caseSensitive;
        this.recursive = recursive;
        this.exactMatch = exactMatch;
        this.excludeMode = excludeMode;
        this.patterns = patterns;
    }

    public final String getUniqueId()
    {
        return uniqueId;
    }
    
    public final String getDisplayName()
    {
        return displayName;
    }

    public final String getPath()
    {
        return path;
    }

    public final String getMatchType()
    {
        return matchType;
    }

    public final boolean isCaseSensitive()
    {
        return caseSensitive;
    }
    
    public final boolean isRecursive()
    {
        return recursive;
    }

    public final boolean isExactMatch()
    {
        return exactMatch;
    }

    public final boolean isExcludeMode()
    {
        return excludeMode;
    }

    public final ArrayList getPatterns()
    {
        return patterns;
    }

    public final String toString()
    {
        return displayName;
    }

    public final Object clone()
    {
        // The copy gets its own list holding the same String elements, so adding or removing
        // patterns on one filter leaves the other unchanged.
        ArrayList newPatterns = new ArrayList();
        for(int i=0; i<patterns.size(); i++ )
            newPatterns.add( (String) patterns.get(i) );
        FileFilter duplicate = new FileFilter(
                                    this.uniqueId,
                                    this.displayName,
                                    this.path,
                                    this.matchType,
                                    this.caseSensitive,
                                    this.recursive,
                                    this.exactMatch,
                                    this.excludeMode,
                                    newPatterns);
        return duplicate;
    }

    public final boolean equals(Object o)
    {
        if( o == null || !(o instanceof FileFilter) )
            return false;
        FileFilter other = (FileFilter) o;

        // String settings are compared with equals, so a null uniqueId, displayName, path or
        // matchType on this side throws NullPointerException. Patterns compare through
        // ArrayList.equals, which depends on order: [a, b] and [b, a] differ.
        return   uniqueId.equals( other.getUniqueId() )
                 && displayName.equals( other.getDisplayName() )
                 && path.equals( other.getPath() )
                 && matchType.equals( other.getMatchType() )
                 && caseSensitive == other.isCaseSensitive()
                 && recursive == other.isRecursive()
                 && exactMatch == other.isExactMatch()
                 && excludeMode == other.isExcludeMode()
                 && patterns.equals( other.getPatterns() );

    }

    /**
     * Consistent with equals: built from the same fields and the pattern list.
     */
    public final int hashCode()
    {
        // Starts at 17 and, for each setting, computes h = 31 * h + its hash; nulls and false
        // flags add 0, and true flags add 1.
        int h = 17;
        h = 31 * h + ( uniqueId == null ? 0 : uniqueId.hashCode() );
        h = 31 * h + ( displayName == null ? 0 : displayName.hashCode() );
        h = 31 * h + ( path == null ? 0 : path.hashCode() );
        h = 31 * h + ( matchType == null ? 0 : matchType.hashCode() );
        h = 31 * h + ( caseSensitive ? 1 : 0 );
        h = 31 * h + ( recursive ? 1 : 0 );
        h = 31 * h + ( exactMatch ? 1 : 0 );
        h = 31 * h + ( excludeMode ? 1 : 0 );
        h = 31 * h + ( patterns == null ? 0 : patterns.hashCode() );
        return h;
    }
}
