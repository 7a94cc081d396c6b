/*
 * Keeps the set of known index names, each mapped to an ordinal, and answers filter queries over
 * them by literal names, by an inverted name list or by regular expressions. Regex results are
 * cached per expression string, and addName and removeName clear the whole cache, so the next
 * query rebuilds lists from the current names. Compiled patterns are obtained through
 * Regexes.getPattern with a map of weak references.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.ILineList;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Regexes;
import com.e1c.fts.api.core.IFtsIndexNameManager;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.meta.Threadsafe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

@Threadsafe
public class FtsIndexNameManager implements IFtsIndexNameManager
{
    
    /**
     * Keys are the names; values are ordinals set by the constructor and addName. The lookup
     * methods here read only the keys.
     */
    protected final ConcurrentMap<String, Integer> indexNames = new ConcurrentHashMap<>();
    /**
     * Pattern cache handed to Regexes.getPattern; its values are weak references.
     */
    protected final ConcurrentMap<String, WeakReference<Pattern>> regexes = new ConcurrentHashMap<>();
    /**
     * Regex string to the names it fully matched when the entry was built; cleared on every
     * addName and removeName.
     */
    protected final ConcurrentMap<String, List<String>> regexCache = new ConcurrentHashMap<>();
    
    /**
     * Ordinals follow enumeration order from zero. A name repeated in the enumeration keeps the
     * ordinal of its last occurrence, e.g. a, b, a gives a=2 and b=1.
     */
    public FtsIndexNameManager(Enumeration<String> indexNames)
    {
        int i = 0;
        while (indexNames.hasMoreElements())
        {
            String name = indexNames.nextElement();
            this.indexNames.put(name, i++);
        }
    }
    
    @Override
    public void addName(String indexName)
    {
        // compute makes check-and-insert atomic for the key. A name already present keeps its
        // ordinal.
        indexNames.compute(indexName, (k, v) ->
        {
            if (v != null)
                return v;
            // A new name gets the map size before insertion, e.g. three names present give the new
            // one ordinal 3.
            return indexNames.size();
        });
        // Cached regex results could miss the new name, so all of them are dropped once it is in.
        regexCache.clear();
    }
    
    @Override
    public boolean contains(String indexName)
    {
        return indexNames.containsKey(indexName);
    }
    
    @Override
    public void removeName(String indexName)
    {
        // Cached regex results could still list the removed name, so they are dropped once it is
        // out.
        indexNames.remove(indexName);
        regexCache.clear();
    }
    
    @Override
    public ILineList<String> findNames(FtsIndexFilter filter)
    {
        // A null filter returns every known name.
        if (filter == null)
        {
            return LineList.copy(indexNames.keySet());
        }
        
        // Without regexes, filter.names are compared as literal names.
        if (!filter.regexes)
        {
            LineList<String> list = new LineList<>(indexNames.size());
            // Inverted: each known name the filter does not list, in the map's iteration order.
            if (filter.inverted)
            {
                for (String n : indexNames.keySet())
                {
                    if (!filter.names.contains(n))
                        list.add(n);
                }
            }
            else
            {
                // Not inverted: the filter's names in the filter's order, with names that are not
                // known dropped.
                for (String n : filter.names)
                {
                    if (indexNames.containsKey(n))
                        list.add(n);
                }
            }
            return list;
        }
        
        // Union of the matches of all regexes; the set keeps a name matched by several regexes
        // only once.
        Set<String> foundNames = new HashSet<>(indexNames.size());
        
        for (String regex : filter.names)
        {
            // Builds a regex's match list only when none is cached for that string; a cached list
            // is returned as it is.
            List<String> subList = regexCache.compute(regex, (k, v) ->
            {
                if (v != null)
                    return v;
                
                Pattern p = Regexes.getPattern(regexes, regex);
                v = new ArrayList<>(indexNames.size());
                
                for (String name : indexNames.keySet())
                {
                    // matches() needs the whole name to match, so the regex ind does not match
                    // index1, while ind.* does.
                    boolean match = p.matcher(name).matches();
                    if (match)
                        v.add(name);
                }
                
                return v;
            });
            foundNames.addAll(subList);
        }
        
        // Not inverted: the union, in HashSet iteration order.
        if (!filter.inverted)
            return LineList.copy(foundNames);
        
        // Inverted: every known name that no regex matched.
        LineList<String> invertList = new LineList<>(indexNames.size());
        for (String n : indexNames.keySet())
        {
            if (!foundNames.contains(n))
                invertList.add(n);
        }
        
        return invertList;
    }
    
}
