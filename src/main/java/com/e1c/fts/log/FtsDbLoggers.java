/*
 * Holds the loggers of one database: a database-level light log over the given Logger, and index
 * logs in a concurrent map keyed by index name. An index log must be registered with
 * addIndexLogger before getIndexLogger, which throws for unknown names. Each index log forwards to
 * the same underlying Logger and puts the index name in front of every message.
 */
package com.e1c.fts.log;

import com.e1c.base.collection.IKnownSize;
import com.e1c.base.log.ILightLog;
import com.e1c.core.log.LightLog;
import com.e1c.core.text.Str;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.log.IFtsDbLoggersAdmin;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FtsDbLoggers implements IFtsDbLoggersAdmin, IFtsDbLoggers
{
	/**
	 * Kept so that each index wrapper can forward records to the database's logger.
	 */
	protected final Logger rawLog;
	protected final ILightLog dbLog;
	protected final String logFolder;
	protected final ConcurrentMap<String, ILightLog> indexLogs = new ConcurrentHashMap<>();

	public FtsDbLoggers( Logger dbLog,
			String logFolder )
	{
		this.logFolder = Objects.requireNonNull( logFolder );
		this.rawLog = Objects.requireNonNull( dbLog );
		this.dbLog = LightLog.of( dbLog );
	}

	@Override
	public ILightLog getDbLogger()
	{
		return dbLog;
	}
	
	public String getLogFolder()
	{
		return logFolder;
	}

	@Override
	public void addIndexLogger( String indexName )
	{
		// Adding a name twice keeps the existing log.
		indexLogs.computeIfAbsent( indexName, key -> new IndexLog( rawLog, key ) );
	}

	@Override
	public void removeIndexLogger( String indexName )
	{
		indexLogs.remove( indexName );
	}

	@Override
	public ILightLog getIndexLogger( String indexName )
			throws FtsIndexNotFoundException
	{
		// Used as a lookup: the mapping function always throws, so an unknown name raises
		// FtsIndexNotFoundException and no entry is stored.
		return indexLogs.computeIfAbsent( indexName, key -> {
			throw new FtsIndexNotFoundException( key );
		} );
	}
	
	public Enumeration<ILightLog> getIndexLoggers()
	{
		// Enumerates the live values view, but knownSize is the count at creation, so later adds
		// or removes can make it differ from the elements returned.
		class IndexLogEnumeration implements Enumeration<ILightLog>, IKnownSize
		{
			Collection<ILightLog> values;
			Iterator<ILightLog> logs;
			int countLogs;

			IndexLogEnumeration(Collection<ILightLog> vals)
			{
				values = vals;
				logs = vals.iterator();
				countLogs = vals.size();
			}

			@Override
			public boolean hasMoreElements()
			{
				return logs.hasNext();
			}

			@Override
			public ILightLog nextElement()
			{
				return logs.next();
			}

			public int knownSize()
			{
				return countLogs;
			}
			
			public long knownSizeLong()
			{
				return countLogs;
			}
			
		}

		return new IndexLogEnumeration( indexLogs.values() );
	}
	
	public static class IndexLog extends LightLog
	{
		public IndexLog( Logger log, String indexName )
		{
			super( wrapLogger( log, indexName ) );
		}

		public static Logger wrapLogger( Logger log, String indexName )
		{
			// Only log(LogRecord) is overridden, which is where the Logger level methods send
			// their records after the level check.
			Logger wrapper = new Logger( log.getName(), log.getResourceBundleName() )
			{
				@Override
				public void log( LogRecord record )
				{
					// For example, index "docs" and message "Merged" become "Index: docs. Merged".
					// The record is changed in place and then handed to the base logger and its
					// handlers.
					String msg = Str.concat( "Index: ", indexName, ". ", record.getMessage() );
					record.setMessage( msg );
					log.log( record );
				}
			};
			// The level is copied once, so later level changes on the base logger do not reach
			// this wrapper.
			wrapper.setLevel( log.getLevel() );
			return wrapper;
		}
	}
}
