/*
 * Groups the required collaborators that FtsIndexFactory hands to every FtsIndex it creates, from
 * event handling and analyzers to configuration, Lucene and tool factories and the change log.
 * Fields are public and assigned directly by the caller, and each is marked NotNull, so all must
 * be filled before the params are used.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.core.IFtsIndexEvents;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.fts.changes.FtsDbChangeLog;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.search.SearchToolsFactory;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

@Dto
public class FtsIndexParams
{
    // required params
    @NotNull
    public IFtsIndexEvents indexEvents;
    
    @NotNull
    public IFtsFreeSpaceChecker freeSpaceChecker;
    
    @NotNull
    public IAnalyzerMap analyzerMap;
    
    @NotNull
    public FtsIndexConfig cfg;
    
    @NotNull
    public FtsIndexDependencies deps;
    
    @NotNull
    public ILuceneIndexFactory luceneIndexFactory;
    
    @NotNull
    public SearchToolsFactory searchFactory;
    
    @NotNull
    public FtsIndexToolsFactory indexToolsFactory;
    
    @NotNull
    public FtsDbChangeLog changeLog;
}
