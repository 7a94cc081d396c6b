/*
 * Builds and runs an HTTP full-text search server. The constructor resolves a config file from app
 * settings, the cfg system property or a bundled default resource. It fills the server, database,
 * log, warm-up, merge and monitoring configs from that file, then creates the database and log
 * dependencies, the handler provider and the server. main builds the app, logs collected warnings
 * and registers close as the first shutdown hook; start then checks the port, starts the server,
 * loads the databases and blocks until the server stops. Warnings are held in a list until the log
 * manager exists, and an atomic flag makes close run its work once.
 */
package com.e1c.fts.app;

import com.e1c.base.app.IAppSettings;
import com.e1c.base.app.IResource;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.config.IConfigFile;
import com.e1c.base.exception.FsException;
import com.e1c.base.exception.IoException;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.ServiceState;
import com.e1c.core.app.App;
import com.e1c.core.app.AppShutdownHooks;
import com.e1c.core.app.DefaultAppSettings;
import com.e1c.core.app.SimpleArgs;
import com.e1c.core.app.UserAppSettings;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.log.LogTools;
import com.e1c.core.net.CheckPort;
import com.e1c.core.text.Str;
import com.e1c.fts.api.exception.FtsConfigFileNotFoundException;
import com.e1c.fts.api.exception.FtsObjectClosedException;
import com.e1c.fts.core.FtsConfigs;
import com.e1c.fts.core.FtsDefaultConfigs;
import com.e1c.fts.core.FtsDepsFactory;
import com.e1c.fts.core.FtsLocationConfig;
import com.e1c.fts.core.FtsRootDependencies;
import com.e1c.fts.log.FtsLogManagerConfig.ConsoleMode;
import com.e1c.fts.server.BaseHttpServer;
import com.e1c.fts.server.BaseHttpServerConfig;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.fts.server.HttpHandlerProvider;
import com.e1c.meta.NotNull;
import com.e1c.meta.Nullable;
import com.e1c.xml.config.ConfigSectionReader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import sun.misc.Unsafe;

/**
 * FTS Server application core class.
 */
public class FtsApp implements Closeable {

	/**
	 * Exit codes returned by start and passed to System.exit by main, from 0 (Ok) to 5.
	 */
	public static interface ReturnCodes {

		static final int Ok = 0;
		static final int UnknownError = 1;
		static final int PortNotAvailable = 2;
		static final int InvalidConfiguration = 3;
		static final int DataBasesLoadFailed = 4;
		static final int HttpServerStartFailed = 5;
	}

	public static void main(String[] args) {

		// Runs first so the JVM's illegal reflective access warnings are silenced before any
		// library code triggers them.
		disableJavaWarnings();

		FtsApp app = null;
		try {
			// A null Args makes the constructor read arguments from system properties; any
			// construction failure, such as a missing config file, ends the process with
			// InvalidConfiguration (3).
			app = new FtsApp(null);
			app.logInitWarnings();
		} catch (Throwable e) {

			String err = String.format("Application initialization failed with: %s", ErrorTools.makeDetailedText(e));
			System.err.println(err);
			LogTools.getLogger().severe(err);

			System.exit(ReturnCodes.InvalidConfiguration);
			return;
		}

		// The lambda needs an effectively final variable because app is reassigned above.
		FtsApp hookedApp = app;
		// Both this hook and the finally block below call close, which is harmless because close
		// does its work only for the first caller.
		AppShutdownHooks.setFirstHook(() -> hookedApp.close());

		int returnCode = 0;
		try {
			returnCode = app.start();
		} catch (Throwable e) {

			// Any exception escaping start maps to UnknownError (1); the finally block still
			// closes the app before exit.
			String err = String.format("Application '%s' interrupted with error: %s\r\n",
					App.settings().getAppName(), ErrorTools.makeDetailedText(e));

			System.err.println(err);
			LogTools.getLogger().severe(err);

			returnCode = ReturnCodes.UnknownError;

		} finally {

			app.close();
		}

		System.exit(returnCode);
	}

	Args startupArgs;
	FtsLocationConfig location;

	protected FtsConfigs configs;

	/**
	 * FTS Server dependencies.
	 */
	protected FtsRootDependencies ftsDeps;

	/**
	 * HTTP Server dependencies.
	 */
	protected FtsHttpDependencies httpDeps;

	protected BaseHttpServer server;
	protected HttpHandlerProvider handlerProvider;

	protected BaseHttpServerConfig serverConfig;
	protected FtsConfigFile configFile;

	/**
	 * Set once by close; start refuses to run after it becomes true.
	 */
	protected AtomicBoolean closed = new AtomicBoolean(false);

	protected Map<Class<?>, HttpHandlerBox> httpHandlers = new HashMap<>();
	/**
	 * Filled during construction, when no logger exists yet, and written out later by
	 * logInitWarnings.
	 */
	protected LineList<String> warnings = new LineList<>();

	public FtsApp(@Nullable Args args) throws Exception {
		this(args, null, null);
	}

	/**
	 * Creates FTS Server with {@code args} and optional values for
	 * {@code appSettings} and {@code configFile}.
	 * 
	 * @param args
	 *            - set of arguments parsed by application
	 * @param appSettings
	 *            - application settings
	 * @param configFile
	 *            - configuration file
	 * @throws Exception
	 */
	public FtsApp(@Nullable Args args, @Nullable IAppSettings appSettings, @Nullable IConfigFile configFile)
			throws Exception {

		// Puts COMPAT ahead of CLDR as the JDK locale data provider; the property only matters if
		// locale services have not been initialised yet in this JVM.
		System.setProperty("java.locale.providers", "COMPAT,CLDR");

		if (args == null) {
			args = Args.load();
		}

		FtsDefaultConfigs defaultConfigs = new FtsDefaultConfigs();

		// Warnings from argument parsing, such as an unresolvable cfg path, join this instance's
		// warning list.
		this.startupArgs = args.clone();
		this.warnings.addAll(startupArgs.warnings.getEnumeration());

		if (configFile == null) {

			// Only used when the caller supplied no config; a missing file is not an error here
			// but falls back to the config bundled in resources.
			String configFilePath = resolveConfigFilePath(startupArgs, appSettings);
			if (Fs.fileExists(configFilePath)) {

				configFile = loadConfig(configFilePath);

			} else {

				warnings.add("Config file not found: " + configFilePath);
				warnings.add("Default configuration will be loaded from resources.");
				// Throws FtsConfigFileNotFoundException if the bundled resource is also missing.
				configFile = loadDefaultConfig(appSettings);
			}
		}

		this.configFile = new FtsConfigFile(configFile);

		this.location = this.configFile.getLocation(startupArgs);
		// With no root folders from config or arguments, the default location's roots are used and
		// the first one is reported as a warning.
		if (location.rootFolders.isEmpty()) {

			FtsLocationConfig defaultLocation = defaultConfigs.newFtsLocationConfig();
			location.rootFolders = defaultLocation.rootFolders;

			warnings.add("Root data folders has not been set explicitly.");
			warnings.add("Use default root folder: " + location.rootFolders.get(0));
		}

		// Precedence: explicit settings replace the global App settings; otherwise existing global
		// settings are kept; otherwise settings are built from args, config and the location,
		// which by now has root folders for deriving the log folder.
		if (appSettings != null) {

			App.settings(appSettings);

		} else if (App.hasSettings()) {

			appSettings = App.settings();

		} else {

			UserAppSettings userSettings = makeUserAppSettings(startupArgs, this.configFile, location);
			appSettings = new DefaultAppSettings(userSettings);

			App.settings(appSettings);
		}

		// Base http server settings
		this.serverConfig = new BaseHttpServerConfig();

		// FTS dependencies (db and server)
		this.configs = new FtsConfigs(defaultConfigs);
		// The same location object is shared with the dependency configs, so roots defaulted above
		// reach the databases.
		this.configs.location = this.location;

		// server configuration
		this.configFile.fillBaseHttpServerConfig(this.serverConfig, startupArgs);

		// fill db config
		this.configFile.fillFtsSearcherConfig(this.configs.dbConfig.searcherConfig);
		this.configFile.fillFtsIndexConfig(this.configs.dbConfig.indexConfig, startupArgs);
		this.configFile.fillFtsDatabaseConfig(this.configs.dbConfig, startupArgs);

		// fill log manager config
		this.configFile.fillFtsLogManagerConfig(this.configs.logConfig, startupArgs);

		// fill only from config config
		this.configFile.fillFtsParamsOnlyFromConfig(this.configs.onlyFromConfig);

		// fill warm up config
		this.configFile.fillFtsIndexWarmUpConfig(this.configs.warmUpConfig);

		// fill merging config
		this.configFile.fillSearchEngineConfig(this.configs.dbConfig.mergeConfig);

		// fill monitoring config
		this.configFile.fillFtsServerMonitoringConfig(this.configs.monitoringConfig);

		// create FTS default dependencies (databases) as functional closable
		// objects
		FtsDepsFactory defaultDeps = new FtsDepsFactory();
		// Creates the databases and log manager from the filled configs; the databases are
		// obtained through a getter that start calls only after the HTTP server is up.
		this.ftsDeps = defaultDeps.createRootDependencies(configs);

		// FTS default HTTP dependencies
		this.httpDeps = defaultDeps.createHttpDependencies(ftsDeps.databases, ftsDeps.logManager);
		// The HTTP handlers are built on ftsDeps' databases and log manager.
		this.handlerProvider = (HttpHandlerProvider) httpDeps.handlerProvider.get();

		// and creates server itself
		this.server = new BaseHttpServer(handlerProvider, serverConfig);
	}

	/**
	 * Starts FTS. Each phase of starting is logged with different urgency (log
	 * levels).
	 * 
	 * @return return code
	 * @see ReturnCodes
	 */
	public int start() {

		// A closed app cannot be restarted.
		if (closed.get()) {
			throw new FtsObjectClosedException(getClass());
		}

		// check port is avaialable
		if (!CheckPort.available(serverConfig.baseAddress.getPort())) {
			// The port is checked before any logging or startup, so a busy port returns
			// PortNotAvailable (2) without starting anything.
			getLogger().severe("Port already used: " + serverConfig.baseAddress.getPort());
			return ReturnCodes.PortNotAvailable;
		}

		// prints startup parameters into log
		logStartupParams();

		// trying eagerly startup server
		try {

			// The server starts before the databases load; if loading then fails, start returns
			// DataBasesLoadFailed (4) and the running server is stopped later by close.
			server.start();
			logServerStarted();

		} catch (Exception ex) {

			logServerFailed();
			getLogger().severe("Http search server start failed. " + ErrorTools.makeDetailedText(ex));

			return ReturnCodes.HttpServerStartFailed;
		}

		// trying eagerly startup databases
		try {

			ftsDeps.databases.get();

		} catch (Exception ex) {

			logServerFailed();
			getLogger().severe("Databases load failed. " + ErrorTools.makeDetailedText(ex));

			return ReturnCodes.DataBasesLoadFailed;
		}

		// and then waits server works
		try {

			// Blocks until the server stops.
			server.join();
			logServerStopped();

		} catch (InterruptedException ex) {

			// An interruption counts as a failure only if it carries a cause or a suppressed
			// exception; a bare interrupt falls through to the normal exit and returns Ok.
			Throwable err = ex.getCause();
			if (err == null) {

				Throwable[] sup = ex.getSuppressed();
				if (sup != null && sup.length > 0) {
					err = sup[0];
				}
			}

			if (err != null) {

				logServerFailed();
				getLogger().severe("Http server has interrupted with error: " + ErrorTools.makeDetailedText(err));
				return ReturnCodes.UnknownError;
			}
		}

		String exitMsg = String.format("Application '%s' exit normally.", App.settings().getAppName());
		// By now close may already have run from the shutdown hook, so a closed logger falls back
		// to standard output.
		try {
			getLogger().info(exitMsg);
		} catch (FtsObjectClosedException ex) {
			System.out.println(exitMsg);
		}

		return ReturnCodes.Ok;
	}

	public ServiceState state() {
		return server.state();
	}

	protected void logServerStarted() {

		// Console messages appear only when the configured console mode includes the Start flag.
		ConsoleMode c = configs.logConfig.consoleMode;
		if (c.hasAll(ConsoleMode.Start)) {
			System.out.format("Http search server started: %s%n", server.getAddress());
		}
	}

	public static String getLogSeparator() {
		// The two leading CRLF pairs leave blank lines before the dashed rule in the log.
		return "\r\n\r\n-----------------------------------------------------------------------------------------------------------------------";
	}

	protected void logServerStopped() {

		ConsoleMode c = configs.logConfig.consoleMode;
		if (c.hasAll(ConsoleMode.Stop)) {
			System.out.format("Http search server stopped: %s%n", server.getAddress());
		}
	}

	protected void logServerFailed() {

		ConsoleMode c = configs.logConfig.consoleMode;
		// Failure messages are gated by the Stop flag, the same one as normal stops.
		if (c.hasAll(ConsoleMode.Stop)) {
			System.out.format("Http search server failed: %s%n", server.getAddress());
		}
	}

	protected void logStartupParams() {

		Logger log = getLogger();

		IAppSettings app = App.settings();

		log.info(getLogSeparator());

		log.info("Starting FtsApp server: " + serverConfig.baseAddress);

		log.info("");
		log.info("Startup parameters: ");
		log.info("  - App ID        : " + app.getAppId());
		log.info("  - App folder    : " + app.getAppFolder());
		log.info("  - Working folder: " + app.getWorkingFolder());
		log.info("  - Config file   : " + app.getConfigFilePath());
		log.info("  - Log folder    : " + app.getLogsFolder());
		log.info("  - User name     : " + System.getProperty("user.name"));

		// Root folders are numbered from 1 in the log, so the first root prints as Root1.
		for (int i = 0; i < location.rootFolders.knownSize(); i++) {

			log.info("  - Root" + (i + 1) + "         : " + location.rootFolders.get(i));
		}

		log.info("");
		log.info("Main config parameters: ");
		log.info("  - Indexing language: " + configs.dbConfig.indexConfig.defaultLanguage);
		log.info("  - Query language   : " + configs.dbConfig.searcherConfig.defaultLanguage);
		log.info("  - Max fragment size: "
				+ configs.dbConfig.searcherConfig.searchEngineCfg.shortFrag.fragmentSize);

		log.info("  - Max num fragments: "
				+ configs.dbConfig.searcherConfig.searchEngineCfg.shortFrag.maxNumFragments);

		log.info("  - Doc max size     : " + configs.dbConfig.indexConfig.solidDocMaxSize);
	}

	public boolean logInitWarnings() {

		// Returns false with nothing logged when there are no warnings, true after logging them
		// all at warning level.
		if (warnings.size() == 0)
			return false;

		Logger log = getLogger();

		log.info(getLogSeparator());
		for (String w : warnings) {
			log.warning(w);
		}

		return true;
	}

	@Override
	public void close() {

		// compareAndSet lets only the first caller, whether main's finally or the shutdown hook,
		// stop the server.
		if (closed.compareAndSet(false, true)) {

			Logger log = getLogger();

			// The logger and address are taken before shutdown so the final message can still be
			// written after the dependencies are closed.
			String address = server.getAddress().toString();

			log.info(Str.concat("Server '", address, "' starts stopping."));
			// The server stops before ftsDeps closes, so no handler built on those databases runs
			// against closed dependencies.
			server.stop();

			ftsDeps.close();

			log.info(Str.concat("Server '", address, "' stopped."));
		}
	}

	/**
	 * Gets current logger.
	 * 
	 * @return current logger
	 */
	public Logger getLogger() {
		// Each call resolves through the log manager getter, which exists only once construction
		// has created ftsDeps.
		return ftsDeps.logManager.get().getCommonLog();
	}

	/**
	 * The class of arguments parsed by the application.
	 */
	public static class Args extends SimpleArgs<Args> {

		/**
		 * Each numeric field is -1 when its system property is absent.
		 */
		public int port;
		public String app;
		public String cfg;
		public String host;

		public int threads;
		public ILineList<String> roots;

		public ConsoleMode consoleMode;
		public IReadList<String> warnings;

		@Override
		public Args load(@NotNull String[] args) {

			LineList<String> warnings = new LineList<>();

			// All values come from JVM system properties such as -Dport=8080; a non-numeric port
			// or threads value throws NumberFormatException.
			this.port = Integer.parseInt(System.getProperty("port", "-1"));
			this.app = System.getProperty("app", null);
			this.cfg = System.getProperty("cfg", null);
			this.host = System.getProperty("host", null);
			this.threads = Integer.parseInt(System.getProperty("threads", "-1"));
			this.roots = loadParams("root", 100);
			this.warnings = warnings;

			String consoleMode = System.getProperty("console", null);
			if (consoleMode != null) {
				this.consoleMode = ConsoleMode.expr.parse(consoleMode);
			}

			try {
				// A cfg value that cannot be resolved to a file becomes a warning and is cleared,
				// so config resolution falls back to other sources.
				this.cfg = Fs.findSingleFile(this.cfg);
			} catch (FsException ex) {
				warnings.add(ErrorTools.makeShortText(ex));
				this.cfg = null;
			}

			// Each root is replaced in place by its full path.
			if (this.roots != null) {
				for (int i = 0; i < this.roots.size(); i++) {
					this.roots.set(i, Fs.getFullPath(this.roots.get(i)));
				}
			}

			return this;
		}

		public static Args load() {
			Args args = new Args();
			return args.load(new String[0]);
		}
	}

	/**
	 * A missing file becomes FtsConfigFileNotFoundException and other I/O errors become
	 * IoException; the stream is closed either way.
	 */
	public static IConfigFile loadConfig(String configFilePath) throws FtsConfigFileNotFoundException {

		try (InputStream is = new FileInputStream(configFilePath)) {

			return loadConfig(is, configFilePath);

		} catch (FileNotFoundException e) {

			throw new FtsConfigFileNotFoundException(configFilePath);

		} catch (IOException e) {

			throw new IoException(e);
		}
	}

	/**
	 * Settings default to the global App settings, or to fresh DefaultAppSettings when none exist.
	 */
	public static IConfigFile loadDefaultConfig(IAppSettings app) {

		if (app == null) {

			if (App.hasSettings()) {

				app = App.settings();

			} else {

				app = new DefaultAppSettings();
			}
		}

		String path = "app.config.xml";
		IResource res = app.getResourceReader().getResource(path);

		if (!res.exists()) {
			throw new FtsConfigFileNotFoundException("resources://" + app.getAppName() + "/" + path);
		}

		// No file path is passed because the config comes from a resource.
		return loadConfig(res.openStream(), null);
	}

	/**
	 * The BufferedInputStream is closed on exit, which also closes the caller's stream.
	 */
	public static IConfigFile loadConfig(InputStream configData, String configPath) {

		try (InputStream is = new BufferedInputStream(configData)) {

			ConfigSectionReader sectionReader = new ConfigSectionReader();
			return sectionReader.readConfig(configPath, is);

		} catch (IOException e) {

			throw new IoException(e);
		}
	}

	/**
	 * Root folders come from the location first, then from the arguments.
	 */
	protected UserAppSettings makeUserAppSettings(Args args, @Nullable FtsConfigFile config,
			@Nullable FtsLocationConfig location) {

		IReadList<String> rootFolders = null;
		if (location != null) {
			rootFolders = location.rootFolders;
		}

		if (rootFolders == null && args != null) {
			rootFolders = args.roots;
		}

		UserAppSettings uas = UserAppSettings.of();

		uas.mainClass(FtsApp.class);

		if (args != null) {
			uas.appName(args.app);
			uas.configFile(args.cfg);
		}

		if (rootFolders != null && !rootFolders.isEmpty()) {

			String relativePath = config == null ? "logs" : config.readCommonLogRelativePath();

			// Picks an existing root/relativePath folder when the flow yields one; for roots /a
			// and /b with "logs" and neither folder present, the fallback below gives /a/logs.
			String logFolder = Flow.of(rootFolders) //
					.map(folder -> Fn.buildPath(folder, relativePath)) //
					.filter(path -> Fs.folderExists(path)) //
					.reduce().toOne() //
					.firstOrDefault(null);

			if (logFolder == null) {

				logFolder = Fn.buildPath(rootFolders.first(), relativePath);
			}

			uas.logsFolder(logFolder);
		}

		return uas;
	}

	/**
	 * Precedence: existing global settings win, with a warning if the cfg argument points to a
	 * different existing file; then the passed settings if set; then, with no cfg argument, the
	 * passed settings' path or a default built from the arguments; otherwise the cfg argument.
	 */
	protected String resolveConfigFilePath(Args args, IAppSettings appSettings)
			throws FtsConfigFileNotFoundException {

		if (App.hasSettings()) {

			String appCfg = App.settings().getConfigFilePath();

			if (Str.isNotEmpty(args.cfg) && Fs.fileExists(args.cfg) && !appCfg.equals(args.cfg)) {
				warnings.add("Two config files found. First file: '" + appCfg + "' Second file: '" + args.cfg + "'");
			}

			return appCfg;

		} else if (App.isSet(appSettings)) {

			return appSettings.getConfigFilePath();

		} else if (Str.isEmpty(args.cfg)) {

			if (appSettings != null) {

				return appSettings.getConfigFilePath();
			}

			return new DefaultAppSettings(makeUserAppSettings(args, null, null)).getConfigFilePath();
		}

		return args.cfg;
	}

	/**
	 * Uses Unsafe to null the static logger field of the JDK's illegal access logger; any
	 * exception is ignored, so on a JDK without that class nothing changes.
	 */
	public static void disableJavaWarnings() {

		try {

			Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);

			Unsafe unsafe = (Unsafe) theUnsafe.get(null);

			Class loggerClass = Class.forName("jdk.internal.module.IllegalAccessLogger");
			Field loggerField = loggerClass.getDeclaredField("logger");
			unsafe.putObjectVolatile(loggerClass, unsafe.staticFieldOffset(loggerField), null);

		} catch (Exception ignore) {
		}
	}
}
