/*
 * Runs administrative commands, chosen by the request verb: stopping the server, creating a search
 * database, and clearing one. Arguments come from the URI function map, mostly through FtsParams.
 * Databases are reached through deps.databases. "monitoring" is accepted and does nothing, and any
 * other verb raises FtsFunctionNotFoundException.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.MaybeNew;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.concurrent.ThreadTask;
import com.e1c.core.locale.LocaleTools;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDatabaseAdmin.ClearDbFlags;
import com.e1c.fts.api.exception.FtsFunctionNotFoundException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;
import com.e1c.fts.server.FtsHttpDependencies;

public class FtsAdminHttpHandler extends FtsRootHttpHandler {

	public FtsAdminHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}
	
	@Override
	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		
		switch (request.verb()) {
			case "server": {
				IUriFuncMap funcs = request.getUri().getFunctionMap();
				// The server verb acts only when a stop or close function is present; any other
				// form returns with no effect.
				if (funcs.getFunc("stop") != null || funcs.getFunc("close") != null) {
					stop(request, response);
				}
				break;
			}
			case "register":
				register(request, response);
				break;
			case "clear":
				clear(request, response);
				break;
			case "monitoring":
				break;
			default:
				throw new FtsFunctionNotFoundException(request.verb());
		}
	}
	
	protected void stop(IBaseHttpRequest req, IBaseHttpResponse res) {
		String userIp = req.getRemoteAddr();
		// Stopping runs as a separate thread task, so handle returns and the current request can
		// complete. The remote address is read beforehand for the log lines, and the task waits
		// one second before calling stop.
		ThreadTask.start("Stop server task.", () -> {
			IBaseHttpServer srv = req.getServer();
			// A null server means this request offers no server to stop, so only a warning is
			// logged.
			if (srv != null) {
				log.info("Stopping server started from http-command. User ip: " + userIp);
				ThreadSleep.solid(1000);
				srv.stop();
				log.info("Server stopped from http-command. User ip: " + userIp);
			} else {
				log.warning("Server cannot be stopped from http-command. This feature is turned off. User ip: " + userIp);
			}
			return 1;
		});
	}
	
	protected void register(IBaseHttpRequest req, IBaseHttpResponse res) {
		
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		
		FtsDbInitParams initParams = new FtsDbInitParams();
		initParams.sourceId = FtsParams.sourceId(funcs);
		
		// Optional parameters.
		initParams.estimatedSize = funcs.getArg("size", 0, -1L);
		initParams.locale = LocaleTools.findLocale(FtsParams.locale(funcs));
		initParams.tokenizer = FtsParams.tokenizer(funcs);
		initParams.strictSearch = FtsParams.strictSearch(funcs);
		
		MaybeNew<IFtsDatabase> db = deps.databases.get().createDatabase(initParams);
		// Status 201 is set only when the database was newly created; registering an existing
		// source leaves the status untouched.
		if (db.isNew) {
			res.setStatus(201);
		}
	}
	
	protected void clear(IBaseHttpRequest req, IBaseHttpResponse res) {
		
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		
		String dbName = FtsParams.sourceId(funcs);
		ClearDbFlags flags = ClearDbFlags.None;
		
		IFtsDatabaseAdmin db;
		try {
			// An unknown source, or a database that is not an IFtsDatabaseAdmin, yields 404
			// instead of an exception.
			db = (IFtsDatabaseAdmin) deps.databases.get().getDatabase(dbName);
		} catch (ClassCastException | FtsSourceNotFoundException ce) {
			res.setStatus(404);
			return;
		}
		
		// logs defaults to clear, and only that value adds ClearLogs. Because flags start at None,
		// "keep" and any other value both end with None.
		String logs = funcs.getArg("logs", 0, "clear");
		if (logs.equals("clear")) {
			flags = flags.or(ClearDbFlags.ClearLogs);
		} else if (logs.equals("keep")) {
			flags = flags.remove(ClearDbFlags.ClearLogs);
		}
		
		db.clearDb(flags);
	}
	
}
