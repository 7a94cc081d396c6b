/*
 * Settings for FtsLogManager: which console output to keep, whether to write log files and the log
 * level, with defaults of All, true and INFO. ConsoleMode values can be looked up by name through
 * the FlagsMap, in lower-case or capitalized form, and "Off" means None.
 */
package com.e1c.fts.log;

import com.e1c.base.Flags;
import com.e1c.base.FlagsMap;
import com.e1c.base.config.SimpleConfig;
import com.e1c.core.text.FlagExpr;

import java.util.logging.Level;

public class FtsLogManagerConfig extends SimpleConfig<FtsLogManagerConfig>
{
	public ConsoleMode consoleMode = ConsoleMode.All;
	public boolean logsInFiles = true;
	public Level level = Level.INFO;

	public static class ConsoleMode extends Flags<ConsoleMode>
	{
		public static final ConsoleMode None = new ConsoleMode( 0 );
		/**
		 * Sets every bit of a positive int, so it includes Start, Stop and any later flag.
		 */
		public static final ConsoleMode All = new ConsoleMode( Integer.MAX_VALUE );

		public static final ConsoleMode Start = new ConsoleMode( 1 << 0 );
		public static final ConsoleMode Stop = new ConsoleMode( 1 << 1 );

		/**
		 * Each mode is registered under two spellings; an unregistered spelling is not in the map.
		 */
		public static final FlagsMap<ConsoleMode> map = new FlagsMap<>( None, ( m ) -> {
			m.put( "None", None );
			m.put( "none", None );
			m.put( "Off", None );
			m.put( "off", None );

			m.put( "all", All );
			m.put( "All", All );

			m.put( "Start", Start );
			m.put( "start", Start );

			m.put( "Stop", Stop );
			m.put( "stop", Stop );
		} );

		public static final FlagExpr<ConsoleMode> expr = new FlagExpr<>( map );

		public ConsoleMode( int flags )
		{
			super( flags );
		}
	}
}
