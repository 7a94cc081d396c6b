/*
 * Writes selected runtime figures to a logger. logParams checks the configured flags, and only the
 * UsedMemory flag currently produces a message.
 */
package com.e1c.fts.core;

import java.util.Objects;
import java.util.logging.Logger;

public class FtsServerMonitoring
{
	protected FtsServerMonitoringConfig cfg = new FtsServerMonitoringConfig();
	protected Logger log;
	
	public FtsServerMonitoring( FtsServerMonitoringConfig cfg, Logger log )
	{
		this.cfg = cfg.clone();
		this.log = Objects.requireNonNull( log );
	}
	
	public void logParams()
	{
		if( cfg.params.hasExact(FtsServerMonitoringConfig.Params.UsedMemory) )
		{
			logUsedMemory();
		}
	}
	
	public void logUsedMemory()
	{
		// The supplier form builds the text only when INFO is loggable.
		log.info( () ->
		{
			Runtime runtime = Runtime.getRuntime();
			// For example, 512 MiB total and 128 MiB free logs 384; integer division makes
			// anything under 1 MiB show as 0.
			long usedMemory = ( runtime.totalMemory() - runtime.freeMemory() ) / (1024L * 1024L);
			return "Used memory: " + usedMemory + "Mb";
		} );
	}
}
