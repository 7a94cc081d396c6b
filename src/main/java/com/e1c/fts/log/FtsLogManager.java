/*
 * Sets up FTS logging: one common application log created on first use, and per-database loggers
 * keyed by source id, each with optional console and dated-file handlers. Database loggers are
 * created on demand from the storage's log folder. They are closed or wiped per source through
 * atomic map compute calls, and their old dated files are purged periodically. After close, the
 * getters throw; database file handlers are closed, while the common log is only flushed.
 */
package com.e1c.fts.log;

import com.e1c.base.BoxedInt;
import com.e1c.base.funcs.Act1;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.app.App;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fs;
import com.e1c.core.log.DatedFileHandler;
import com.e1c.core.log.DatedFileHandlerConfig;
import com.e1c.core.log.DefaultFormatter;
import com.e1c.core.log.IRemoveLogFiles;
import com.e1c.core.log.LogTools;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;
import com.e1c.fts.api.log.IFtsDbLoggers;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.Closeable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@Threadsafe
public class FtsLogManager implements IFtsLogManager, Closeable
{
	/**
	 * Every create, close and wipe for a source goes through a compute call on this map, so work
	 * on one source id runs one call at a time.
	 */
	protected final ConcurrentMap<String, DbLoggers> logs = new ConcurrentHashMap<>();
	protected final FtsLogManagerConfig cfg;
	protected final Supplier<IFtsStorage> ftsStorage;
	protected volatile FtsLogger commonLog = null;
	protected volatile boolean closed = false;
	/**
	 * Starting 47 hours back against a 48-hour idle time makes the first cleanup due about one
	 * hour after construction.
	 */
	protected volatile IDateTime cleanedLogsLastTime = DateTime.now().plusHours( -47 );
	protected final Duration cleanLogsIdleTime = Duration.ofHours( 48 );
	/**
	 * Log files dated within this period are kept by cleanUpLogFiles().
	 */
	protected final Duration freshLogsPeriod = Duration.ofDays( 7 );

	public FtsLogManager(
			FtsLogManagerConfig cfg,
			Supplier<IFtsStorage> ftsStorage )
	{
		this.cfg = Objects.requireNonNull( cfg );
		this.ftsStorage = Objects.requireNonNull( ftsStorage );

		// Console handlers are closed globally unless every flag is set. Because All is
		// Integer.MAX_VALUE, even Start plus Stop leads to closing.
		if( false == this.cfg.consoleMode.hasAll( FtsLogManagerConfig.ConsoleMode.All ) )
		{
			LogTools.closeConsoleHandlers();
		}
	}

	@Override
	public Logger getCommonLog()
	{
		checkClosed();

		// Double-checked locking on the volatile field; the box is fully built before it is
		// published at the assignment below.
		if( commonLog != null )
		{
			return commonLog.log;
		}

		synchronized( this )
		{
			if( commonLog != null )
			{
				return commonLog.log;
			}

			FtsLogger box = new FtsLogger();
			box.log = LogTools.getLogger();
			// When the application settings give no logs folder, the common log gets only a
			// warning and no file handler.
			box.logFolder = App.settings().getLogsFolder();
			box.log.setLevel( cfg.level );

			if( box.logFolder != null )
			{
				addFileHandler( box, null );
			}
			else
			{
				box.log.warning( "Can not add Handler because IAppSettings.getLogsFolder() returned null." );
			}

			commonLog = box;
			return commonLog.log;
		}
	}

	@Override
	public void closeDbLoggers( String sourceId,
			@Nullable Act1<String> onClosed )
	{
		// Returning null removes the entry, so the next getDbLoggers builds a fresh logger.
		// onClosed gets the folder after the handlers are closed, and if it throws, the wrapped
		// exception leaves the entry in place.
		logs.compute( sourceId, ( key, value ) -> {
			if( value != null )
			{
				closeFiles( value );

				if( onClosed != null )
				{
					try
					{
						onClosed.accept( value.logFolder );
					}
					catch( Exception e )
					{
						throw ErrorTools.smartWrap( e );
					}
				}
			}
			return null;
		} );
	}

	protected void closeFiles( FtsLogger log )
	{
		// The predicate accepts every handler on the logger.
		LogTools.closeHandlers( log.log, h -> true );
	}

	@Override
	public boolean removeAllLogFiles( String sourceId )
	{
		// A box is used because the lambda cannot assign a local variable.
		BoxedInt result = BoxedInt.of( 0 );

		// For a source with no open logger, the folder is looked up in storage so its files can
		// still be wiped. An unknown source yields false. In every branch the entry ends up
		// removed.
		logs.compute( sourceId, ( key, value ) -> {
			String logFolder = null;

			if( value != null )
			{
				closeFiles( value );
				logFolder = value.logFolder;
			}
			else
			{
				try
				{
					logFolder = getLogFolder( key );
				}
				catch( FtsSourceNotFoundException e )
				{
					// Источника нет - папка остаётся null и ничего не очищается.
				}
			}

			if( logFolder != null && Fs.folderExists( logFolder ) )
			{
				// Returns true only when clearFolder reports a positive count.
				if( Fs.clearFolder( logFolder ) > 0 )
				{
					result.value = 1;
				}
			}

			return null;
		} );

		return result.value == 1;
	}

	@Override
	public IFtsDbLoggers getDbLoggers( String sourceId )
	{
		checkClosed();

		// Building inside computeIfAbsent means concurrent callers for one source share one
		// logger. If getLogFolder throws FtsSourceNotFoundException, nothing is stored.
		DbLoggers result = logs.computeIfAbsent( sourceId, ( dbName ) -> {
			String logFolder = getLogFolder( dbName );
			DbLoggers box = new DbLoggers();
			box.log = LogTools.getLogger( dbName );
			box.logFolder = logFolder;
			box.dbLogs = new FtsDbLoggers( box.log, logFolder );
			box.log.setLevel( cfg.level );
			// Records are kept from reaching the parent's handlers, and console output is added
			// explicitly instead.
			box.log.setUseParentHandlers( false );

			addConsoleHandler( box );

			if( box.logFolder != null )
			{
				addFileHandler( box, dbName );
			}

			return box;
		} );

		return result.dbLogs;
	}

	public ILightLog getIndexLogger( String sourceId, String indexName )
			throws FtsSourceNotFoundException, FtsIndexNotFoundException
	{
		return getDbLoggers( sourceId ).getIndexLogger( indexName );
	}

	@Override
	public boolean isTimeToCleanUpLogFiles( @UnixMillis long time )
	{
		if( !cfg.logsInFiles )
		{
			return false;
		}
		// For example, with the last cleanup at T, time T+47h returns false and T+48h returns
		// true. When logs are not written to files, the answer is always false.
		return ( time - cleanedLogsLastTime.toEpochMilli() ) >= cleanLogsIdleTime.toMillis();
	}

	@Override
	public void cleanUpLogFiles()
	{
		// With 7 days, to = now minus 7 days and from = to minus 97 days, so files dated from 104
		// to 7 days ago are removed.
		int freshLogsDays = Math.max( 1, (int) freshLogsPeriod.toDays() );
		IDateTime now = DateTime.now();
		IDateTime to = now.plusDays( -freshLogsDays );
		IDateTime from = to.plusDays( -( freshLogsDays + 90 ) );
		cleanUpLogFiles( now, from, to );
	}

	protected String getLogFolder( String sourceId )
	{
		IFtsDbFilesInfo dbInfo = ftsStorage.get().getDatabaseInfo( sourceId );
		return dbInfo.getDbFolders().getLogFolder();
	}

	protected void cleanUpLogFiles( IDateTime now, IDateTime fromInclusive, IDateTime toInclusive )
	{
		// Creates the common log if needed, and throws once closed. The timestamp is set only
		// after every logger is processed, so a failure earlier leaves the cleanup due.
		cleanUpLogFiles( getCommonLog(), fromInclusive, toInclusive );
		logs.forEach( ( k, v ) -> cleanUpLogFiles( v.log, fromInclusive, toInclusive ) );
		cleanedLogsLastTime = now;
	}

	protected void cleanUpLogFiles( Logger logger, IDateTime fromInclusive, IDateTime toInclusive )
	{
		if( logger == null )
		{
			return;
		}

		for( Handler h : logger.getHandlers() )
		{
			// Only handlers that can remove their dated files take part.
			if( h instanceof IRemoveLogFiles )
			{
				IRemoveLogFiles removeFiles = (IRemoveLogFiles)h;
				// Each removal or failure is reported in the same logger whose files it concerns.
				removeFiles.removeLogFiles( fromInclusive, toInclusive, ( file, ex ) -> {

					if( ex == null )
					{
						logger.info( "Log file removed: " + file );
					}
					else
					{
						logger.warning( "Log file remove failed: " + file );
					}
				} );
			}
		}
	}

	@ReturnNull
	public Handler addConsoleHandler( FtsLogger logger )
	{
		// Compared by reference to the All constant, whereas the constructor uses hasAll.
		if( cfg.consoleMode != FtsLogManagerConfig.ConsoleMode.All )
		{
			return null;
		}

		ConsoleHandler handler = LogTools.getConsoleHandler();
		// When LogTools provides no console handler, nothing is added.
		if( handler != null )
		{
			logger.log.addHandler( handler );
			return handler;
		}
		return null;
	}

	@ReturnNull
	public Handler addFileHandler( FtsLogger logger, String sourceId )
	{
		if( !cfg.logsInFiles )
		{
			return null;
		}

		// Each logger gets its own handler, writing daily files named by the yyyyMMdd pattern into
		// its folder, at the level it has at this moment.
		Handler h = new FtsFileHandler( logger );
		h.setFormatter( DefaultFormatter.Instance.get() );
		logger.log.addHandler( h );
		return h;
	}

	@Override
	public synchronized void close()
	{
		if( closed )
		{
			return;
		}
		closed = true;

		for( Map.Entry<String, DbLoggers> kv : logs.entrySet() )
		{
			closeFiles( kv.getValue() );
		}

		// The common log is the application's log, still written after this close, so it is only
		// flushed.
		if( commonLog != null )
		{
			LogTools.flushHandlers( commonLog.log );
		}
	}

	protected final void checkClosed()
	{
		if( closed )
		{
			// Only the getters check this; closing and wiping per source still work after close.
			throw new FtsObjectClosedException( this.getClass() );
		}
	}

	protected static class FtsLogger
	{
		String logFolder;
		Logger log;

		FtsLogger()
		{
		}
	}

	/**
	 * dbLogs is the object handed to callers of getDbLoggers.
	 */
	protected static class DbLoggers extends FtsLogger
	{
		IFtsDbLoggers dbLogs;
	}

	protected static class FtsFileHandler extends DatedFileHandler
	{
		protected final FtsLogger logger;

		public FtsFileHandler( FtsLogger logger )
		{
			// The level is fixed at construction, and later logger level changes do not reach the
			// file.
			super( DatedFileHandlerConfig.of()
					.logFolder( logger.logFolder )
					.datePattern( "yyyyMMdd" )
					.level( logger.log.getLevel() ) );

			this.logger = Objects.requireNonNull( logger );
		}

		@Override
		public synchronized void close() throws SecurityException
		{
			// Published before super.close so that the closing note is written to the file.
			publish( new LogRecord( Level.INFO, Str.concat(
					"Log '", logger.log.getName(),
					"' is closing. Log folder: ", logger.logFolder ) ) );
			super.close();
		}
	}
}
