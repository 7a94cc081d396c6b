/*
 * Picks the database that should start a merge next at a given Unix-millisecond time. It takes a
 * snapshot of every database that exposes an IFtsDbMergeManager service. While any of them runs a
 * forced merge it suggests nothing. Otherwise it asks each database in turn, starting with the one
 * whose last merge task ended earliest, and returns the first that reports it is time to merge.
 */
package com.e1c.fts.core;

import com.e1c.base.Explicit;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsServerMergeManager;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FtsServerMergeManager implements IFtsServerMergeManager
{
	protected IFtsDatabases server;

	public FtsServerMergeManager(IFtsDatabases server)
	{
		Objects.requireNonNull(server);
		this.server = server;
	}
	
	@Override
	@ReturnNull
	public IFtsDatabase findPreferredDb( @UnixMillis long time )
	{
		// Databases without a merge service are left out, so an empty list means none of them can
		// merge.
		List<MergeState> states = getMergeStates();
		
		if( states.size() == 0 )
		{
			return null;
		}
		
		// Пока у какой-либо базы идёт принудительный merge, другую базу не предлагаем.
		for( MergeState m : states )
		{
			if( m.mergeRunning )
			{
				return null;
			}
		}
		
		// Сначала базы, у которых merge завершался раньше остальных.
		states.sort(( o1, o2 ) -> Long.compare(o1.lastMerged, o2.lastMerged) );		
		
		// For example, with lastMerged values 500 and 200, the database at 200 is asked first, and
		// databases after the first "yes" are not consulted.
		for( MergeState m : states )
		{
			if( m.merge.isTimeToStartMerge(time, Explicit.No) )
			{
				return m.db;
			}
		}
		
		return null;
	}	
	
	protected List<MergeState> getMergeStates()
	{
		List<IFtsDatabase> list = this.server.getAllDatabases();
		
		List<MergeState> selection = new ArrayList<>(list.size());
		
		for( IFtsDatabase db : list )
		{
			MergeState info = new MergeState();
			info.db = db;
			// A missing service skips the database before its times are read.
			info.merge = db.getService(IFtsDbMergeManager.class);
			if( info.merge == null )
			{
				continue;
			}
			info.lastMerged = info.merge.getLastTaskEndTime();
			info.mergeRunning = info.merge.isForceMergeRunning();
			selection.add(info);
		}
		
		return selection;
	}	
	
	/**
	 * Values are read once per call, so the sort compares a stable snapshot.
	 */
	protected static class MergeState
	{
		public IFtsDatabase db;
		public IFtsDbMergeManager merge;
		public long lastMerged;
		public boolean mergeRunning;
	}
}
