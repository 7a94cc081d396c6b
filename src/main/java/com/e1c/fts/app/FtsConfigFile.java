/*
 * Reads settings from an IConfigFile and copies them into the server's config objects: locations,
 * indexing, query parsing, logging, database, HTTP server, warm-up, merging, result fragments and
 * monitoring. Most fill methods take a caller-built config object, overwrite only what the file
 * sets, and return the same object, so caller defaults survive missing keys. Command-line
 * arguments, when given, take precedence over file values for roots, console mode, host, port, app
 * name and thread count. The indexing, database and server sections are required and raise
 * FtsConfigSectionNotFoundException when absent; every other section is optional.
 */
package com.e1c.fts.app;

import com.e1c.base.BoxedInt;
import com.e1c.base.KeyValue;
import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.config.IConfigFile;
import com.e1c.base.config.IConfigSectionReader;
import com.e1c.base.locale.LangCode;
import com.e1c.base.order.Order;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.config.SectionId;
import com.e1c.core.io.Fs;
import com.e1c.core.log.Levels;
import com.e1c.core.net.UriBuilder;
import com.e1c.core.text.Str;
import com.e1c.core.time.TimeTools;
import com.e1c.fts.api.exception.FtsConfigSectionNotFoundException;
import com.e1c.fts.core.FtsDatabaseConfig;
import com.e1c.fts.core.FtsDbMergeManagerConfig;
import com.e1c.fts.core.FtsIndexConfig;
import com.e1c.fts.core.FtsIndexWarmUpConfig;
import com.e1c.fts.core.FtsLocationConfig;
import com.e1c.fts.core.FtsParamsOnlyFromConfig;
import com.e1c.fts.core.FtsSearcherConfig;
import com.e1c.fts.core.FtsServerMonitoringConfig;
import com.e1c.fts.log.FtsLogManagerConfig;
import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.fts.parsers.NearDistance;
import com.e1c.fts.server.BaseHttpServerConfig;
import com.e1c.fts.storage.FtsDbPathPattern;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.rewriters.SpanNearQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Nullable;
import com.e1c.meta.PassNull;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;

/**
 * Main Lucene1C configuration file.
 * 
 */
public class FtsConfigFile {

	/**
	 * Source of every read in this class; the constructor rejects null, so the methods use it
	 * without checks.
	 */
	protected IConfigFile configFile;
	
	public FtsConfigFile(IConfigFile configFile) {
		this.configFile = Objects.requireNonNull(configFile);
	}
	
	/**
	 * Non-empty roots from the arguments are returned as given, without path expansion. Otherwise
	 * every "root" value under config/location/roots is replaced in place by its full path; a
	 * missing section yields an empty list.
	 */
	protected ILineList<String> getRoots(@Nullable FtsApp.Args args) {
		if (args != null && args.roots != null && !args.roots.isEmpty()) {			
			return args.roots;			
		}
		ILineList<String> roots = new LineList<String>();;
		IConfigSectionReader  secRoots = configFile.getSection("config/location/roots");
		if (secRoots != null) {
			roots = secRoots.getParams("root", "");
		}
		if (roots != null) {
			for (int i = 0; i < roots.size(); ++i) {
				roots.set(i, Fs.getFullPath(roots.get(i)));
			}
		}
		return roots;
	}
	
	/**
	 * Pairs the roots with a database path pattern. Without a dbPathPattern section the default is
	 * two folders, "db" then "?*", with the database name at index 1.
	 */
	public FtsLocationConfig getLocation(FtsApp.Args args) {
		FtsLocationConfig location = new FtsLocationConfig();
		location.rootFolders = getRoots(args);
		IConfigSectionReader secPattern = configFile.getSection("config/location/dbPathPattern");
		if (secPattern == null) {
			location.dbPathPattern = new FtsDbPathPattern(Str.arr(new String[] { "db", "?*"}), 1);			
			return location;
		}
		// Boxed counters let the lambda below update values that a plain captured local could not.
		BoxedInt index = BoxedInt.of(0);
		BoxedInt nameIndex = BoxedInt.of(-1);
		// Folders are read in ascending order. The folder without a fixed name marks the
		// database-name position. If several folders lack a name, the last one wins. If none does,
		// the index stays -1. For example, folders "db" and one with only dbName "?*" give ["db",
		// "?*"] with index 1, the same as the default above.
		String[] pathPattern = secPattern.getSections("folder", Order.Ascending)
			.map(sec -> {
				String name = sec.getParam("name", "");
				if (name.isEmpty()) {
					// a folder without a fixed name holds the database name
					name = sec.getParam("dbName", "");
					// The slot for this folder now holds its dbName value, which may be empty.
					nameIndex.value = index.value;
				}
				++index.value;
				return name;
			})
			.reduce().toList()
			.toArray(new String[0]);
		location.dbPathPattern = new FtsDbPathPattern(pathPattern, nameIndex.value);
		return location;
	}
	
	/**
	 * Each key falls back to the value already in cfg, so a missing key leaves that field
	 * unchanged. The language is read as a code string and wrapped with LangCode.of.
	 */
	public FtsIndexConfig fillFtsIndexConfig(FtsIndexConfig cfg, FtsApp.Args args) throws URISyntaxException {
		IConfigSectionReader secIndex = configFile.getSection("config/indexing");
		if (secIndex == null) {
			throw new FtsConfigSectionNotFoundException("config/indexing", configFile.getFilePath());
		}
		cfg.maxCommitSize = secIndex.getParam("maxCommitSize", cfg.maxCommitSize);
		cfg.maxDocCacheSize = secIndex.getParam("maxDocCacheSize", cfg.maxDocCacheSize);
		cfg.solidDocMaxSize = secIndex.getParam("solidDocMaxSize", cfg.solidDocMaxSize);
		cfg.copyTitleToContent = secIndex.getParam("copyTitleToContent", "enable", cfg.copyTitleToContent);
		cfg.defaultLanguage = LangCode.of(secIndex.getParam("language", "default", cfg.defaultLanguage.code));
		IndexEngineConfig engine = cfg.indexEngineCfg;
		// Writes into the nested index engine config, so cfg.indexEngineCfg must already exist.
		engine.allowReadMode = secIndex.getParam("readMode", "allow", engine.allowReadMode);
		return cfg;
	}
	
	@PassNull
	public FtsSearcherConfig fillFtsSearcherConfig(FtsSearcherConfig cfg) {
		if (cfg == null)
			return cfg;
		IConfigSectionReader secQuery = configFile.getSection("config/search/searchQuery");
		if (secQuery != null) {
			IConfigSectionReader lang = secQuery.getSection("language");
			if (lang != null) {
				cfg.defaultLanguage = LangCode.of(lang.getParam("default", "ru"));
			}			
			fillLucene1cParserConfig(cfg.queryParserCfg, secQuery);
		}
		fillSearchEngineConfig(cfg.searchEngineCfg);
		return cfg;
	}
	@PassNull
	public Lucene1cParserConfig fillLucene1cParserConfig(Lucene1cParserConfig cfg, IConfigSectionReader secQuery) {
		if (cfg == null)
			return cfg;
		if (secQuery == null) {
			secQuery = configFile.getSection("config/search/searchQuery");
		}
		if (secQuery == null)
			return cfg;
		{ // aliases
			fillLucene1cParserFieldAliases(cfg, secQuery);
		}		
		{ // fields
			IConfigSectionReader fields = secQuery.getSection("fields");
			if (fields != null) {
				// The default field is replaced only by a non-empty value. The text fields are the
				// ids of the "field" subsections and replace cfg only when at least one exists.
				String defaultField = fields.getParam("default", (String) null);
				List<String> textFields = fields.getSectionIds("field")
					.map(section -> section.getId().toString())
					.reduce()
					.toList();
				if (defaultField != null && defaultField.length() > 0)
					cfg.defaultField = defaultField;
				if (textFields.size() > 0)
					cfg.textFields = textFields.toArray(new String[0]);				
			}
		}
		
		IConfigSectionReader limits = secQuery.getSection("limits");
		if (limits != null) {
			cfg.minAlphaPrefixLen = limits.getParam("minAlphaPrefixLen", cfg.minAlphaPrefixLen);
		}
		IConfigSectionReader operators = secQuery.getSection("operators");
		if (operators != null) {
			cfg.defaultBoost = operators.getParam("boost", "default", cfg.defaultBoost);
			// Unlike boost and near, these two keys fall back to the constants 0 and 1.0f, so an
			// operators section without them resets the current values.
			cfg.fuzzyFixedPrefixLen = operators.getParam("fuzzy", "fixedPrefix", 0);
			cfg.defaultFuzzyTerm = operators.getParam("fuzzy", "default", 1.0f);
			int near = operators.getParam("near", "default", cfg.defaultNearDistance.dist);
			cfg.defaultNearDistance = new NearDistance(near, 0);
			// A fuzzy value of 1 or more becomes an integer through intValue, which truncates: 2.7
			// gives 2 and 1.0 gives 1. A value such as 0.5 stays a float.
			if (cfg.defaultFuzzyTerm.floatValue() >= 1.0f) {
				cfg.defaultFuzzyTerm = cfg.defaultFuzzyTerm.intValue();
			}
		}
		return cfg;
	}

	/**
	 * Each field subsection's id is the target text field, and each alias listed in its "aliases"
	 * value is appended to cfg.fieldAliases, mapped to that field.
	 */
	public void fillLucene1cParserFieldAliases(Lucene1cParserConfig cfg, IConfigSectionReader secQuery) {
		if (secQuery == null) {
			secQuery = configFile.getSection("config/search/searchQuery");
		}
		if (secQuery == null)
			return ;		
		IConfigSectionReader secAliases = secQuery.getSection("aliases");
		if (secAliases == null)
			return ;
		IFlow<IConfigSectionReader> fields = secAliases.getSections("field", Order.None);		
		fields.reduce().forEach(field -> {
			String textField = field.getId().getId().toString();
			// Splits on commas, pipes, semicolons, dots or slashes together with surrounding
			// spaces, so "title, name|caption" gives three aliases. An empty string yields one
			// empty piece, which is skipped below.
			String[] aliases = field.getParam("aliases", "").split("\\s*[,|;./]\\s*");
			for (String alias : aliases) {
				alias = alias.trim();
				if (alias.isEmpty())
					continue ;
				cfg.fieldAliases.add(KeyValue.of(alias, textField));
			}
		});		
	}
	
	/**
	 * The console mode applies even without a logging section. Inside that section, logsInFiles
	 * defaults to false, and an unparseable level keeps the current level.
	 */
	public FtsLogManagerConfig fillFtsLogManagerConfig(FtsLogManagerConfig cfg, FtsApp.Args args) {
		FtsLogManagerConfig.ConsoleMode cm = readConsoleMode(args);
		if (cm != null)
			cfg.consoleMode = cm;
		IConfigSectionReader secLogging = configFile.getSection("config/logging");
		if (secLogging == null)
			return cfg;
		cfg.logsInFiles = secLogging.getParam("logsInFiles", "enable", false);
		cfg.level = Levels.tryParse(secLogging.getParam("level", cfg.level.toString()), cfg.level);
		return cfg;
	}
	
	/**
	 * Returns the argument value first, then the "mode" value of config/logging/console. A null
	 * result means "not set", and callers then keep their own value.
	 */
	protected FtsLogManagerConfig.ConsoleMode readConsoleMode(FtsApp.Args args) {
		if (args != null && args.consoleMode != null)
			return args.consoleMode;
		IConfigSectionReader secConsole = configFile.getSection("config/logging/console");
		if (secConsole == null)
			return null;
		String mode = secConsole.getParam("mode", "");
		if (Str.isEmpty(mode))
			return null;
		return FtsLogManagerConfig.ConsoleMode.expr.parse(mode);
	}
	
	/**
	 * Falls back to "logs" when no relativePath is configured.
	 */
	public String readCommonLogRelativePath() {
		return configFile.getParam("config/logging/commonLog/folder", "relativePath", "logs");
	}
	
	public FtsParamsOnlyFromConfig fillFtsParamsOnlyFromConfig(FtsParamsOnlyFromConfig cfg) {
		cfg.FtsIndexConfig_defaultLanguage = configFile.getParam("config/indexing/language", "onlyFromConfig", cfg.FtsIndexConfig_defaultLanguage);
		return cfg;
	}
	
	/**
	 * The database section is required; preloadIndices is off unless enabled.
	 */
	public FtsDatabaseConfig fillFtsDatabaseConfig(FtsDatabaseConfig cfg, FtsApp.Args args) throws URISyntaxException {
		IConfigSectionReader secDb = configFile.getSection("config/database");
		if (secDb == null)	
			throw new FtsConfigSectionNotFoundException("config/database", configFile.getFilePath());	
		cfg.preloadIndices = secDb.getParam("preloadIndices", "enable", false);
		return cfg;
	}
	
	@PassNull
	public BaseHttpServerConfig fillBaseHttpServerConfig(BaseHttpServerConfig cfg, FtsApp.Args args) {
		if (cfg == null)
			return cfg;		
		IConfigSectionReader secServer = configFile.getSection("config/server");
		if (secServer == null)
			throw new FtsConfigSectionNotFoundException("config/server", configFile.getFilePath());
		UriBuilder address = new UriBuilder();
		address.setHost(args != null && !Str.isEmpty(args.host) ? args.host : 
			secServer.getParam("host", cfg.baseAddress.getHost()));		
		// A negative port in the arguments counts as not given, while 0 is accepted.
		address.setPort(args != null && args.port >= 0 ? args.port : secServer.getParam("port", cfg.baseAddress.getPort()));
		String appName = args != null && !Str.isEmpty(args.app) ? args.app : 
			secServer.getParam("app", cfg.baseAddress.getPath());
		address.setPath(appName);
		cfg.baseAddress = address;
		cfg.hasAppName = !appName.isEmpty();
		// Thread counts from the arguments must be positive; otherwise threadPool/maxSize is used
		// when that section exists.
		if (args != null && args.threads > 0)
			cfg.maxPoolThreads = args.threads;
		else {
			IConfigSectionReader secPool = secServer.getSection(SectionId.of("threadPool"));
			if (secPool != null) {
				cfg.maxPoolThreads = secPool.getParam("maxSize", cfg.maxPoolThreads);
			}
		}
		FtsLogManagerConfig.ConsoleMode cm = readConsoleMode(args);
		if (cm != null)
			cfg.logging = cm.hasAll(FtsLogManagerConfig.ConsoleMode.All);
		return cfg;
	}
	
	@PassNull
	public FtsIndexWarmUpConfig fillFtsIndexWarmUpConfig(FtsIndexWarmUpConfig cfg) {
		if (cfg == null)
			return cfg;
		IConfigSectionReader sec = configFile.getSection("config/warmUp");
		if (sec == null)
			return cfg;
		cfg.warmUpPercent = sec.getParam("percent", cfg.warmUpPercent);
		cfg.idleTime = readTimeSpan(sec, "idleTime", cfg.idleTime);
		return cfg;
	}

	/**
	 * Reads a subsection holding "value" and "unit". A missing subsection, or a value below zero
	 * (including the missing-key fallback of -1), returns defaultValue. Otherwise the unit is
	 * parsed and the value is converted to milliseconds, so value 5 in seconds gives 5000 ms.
	 */
	protected Duration readTimeSpan(IConfigSectionReader sec, String path, Duration defaultValue)
	{
		sec = sec.getSection(path);
		if (sec == null)
			return defaultValue;
		long value = sec.getParam("value", -1L);
		if (value < 0)
			return defaultValue;
		String strUnit = sec.getParam("unit", "");
		return  Duration.ofMillis(TimeTools.parseTimeUnit(strUnit).toMillis(value));
	}

	@PassNull
	public SearchEngineConfig fillSearchEngineConfig(SearchEngineConfig cfg) {
		if (cfg == null)
			return cfg;				
		IConfigSectionReader sec = configFile.getSection("config/search/results/fragment");
		if (sec != null) {
			cfg.shortFrag = fillFragmentConfig(cfg.shortFrag, sec.getSection(SectionId.of("short")));
			cfg.longFrag = fillFragmentConfig(cfg.longFrag, sec.getSection(SectionId.of("long")));
		}
		sec = configFile.getSection("config/search/limits");
		if (sec != null) {
			cfg.searchTimeout = readTimeSpan(sec, "searchTimeout", cfg.searchTimeout);
			IConfigSectionReader near = sec.getSection("nearPatterns");
			if (near != null)
			{
				if (cfg.spanNearQueryLimits == null) {
					cfg.spanNearQueryLimits = new SpanNearQueryLimits();
				}
				SpanNearQueryLimits l = cfg.spanNearQueryLimits;
				l.maxTotalTermsCount = near.getParam("maxTotalTermsCount", l.maxTotalTermsCount);
				l.maxTermLenForSingleCharPrefix = near.getParam("maxTermLenForSingleCharPrefix", l.maxTermLenForSingleCharPrefix);
				l.greedyPatternMaxLength = near.getParam("greedyPatternMaxLength", l.greedyPatternMaxLength);
				// Keeps maxTotalTermsCount within 10000 to 2000000, so 500 becomes 10000.
				// maxTermLenForSingleCharPrefix is only capped at 100, and greedyPatternMaxLength
				// is kept within 1 to 10.
				l.maxTotalTermsCount = Math.max(10000, l.maxTotalTermsCount);
				l.maxTotalTermsCount = Math.min(2000000, l.maxTotalTermsCount);
				l.maxTermLenForSingleCharPrefix = Math.min(100, l.maxTermLenForSingleCharPrefix);
				l.greedyPatternMaxLength = Math.max(1, l.greedyPatternMaxLength);
				l.greedyPatternMaxLength = Math.min(10, l.greedyPatternMaxLength);
			}
		}
		return cfg;
	}
		
	@PassNull
	public FtsDbMergeManagerConfig fillSearchEngineConfig(FtsDbMergeManagerConfig cfg) {
		if (cfg == null)
			return null;
		IConfigSectionReader sec = configFile.getSection("config/merge/forceMerge");
		if (sec == null) {
			return cfg;
		}
		cfg.idleTime = readTimeSpan(sec, "idleTime", cfg.idleTime);		
		int startHour = sec.getParam("preferredHours", "start", -1);
		// Preferred hours are set only when start is 0 to 23 and count is 0 to 24. For example,
		// start 22 and count 4 give DayHours(22, 4), while a start of 24 skips reading count.
		if (startHour >= 0 && startHour < 24) {
			int countHours = sec.getParam("preferredHours", "count", -1);
			if (countHours >= 0 && countHours <= 24)
				cfg.preferredMergeHours = new DayHours(startHour, countHours);
		}
		
		return cfg;
	}
	
	/**
	 * Creates a fragment config when cfg is null. When the section exists, any missing fragment
	 * key is reset to a fixed default (100, 3, "... ") instead of keeping the current value. Tags
	 * change only when a highlighting subsection is present.
	 */
	protected FragmentConfig fillFragmentConfig(FragmentConfig cfg, IConfigSectionReader sec) {
		if (cfg == null)
			cfg = new FragmentConfig();
		if (sec == null)
			return cfg;
		cfg.fragmentSize = sec.getParam("fragmentSize", 100);
		cfg.maxNumFragments = sec.getParam("maxNumFragments", 3);
		cfg.delimiter = sec.getParam("delimiter", "... ");				
		IConfigSectionReader sech = sec.getSection(SectionId.of("highlighting"));
		if (sech != null) {
			cfg.preTag = sech.getParam("preTag", "<b>");
			cfg.postTag = sech.getParam("postTag", "</b>");
		}
		return cfg;
	}
	
	@PassNull
	public FtsServerMonitoringConfig fillFtsServerMonitoringConfig(FtsServerMonitoringConfig cfg) {
		if (cfg == null)
			return cfg;
		IConfigSectionReader sec = configFile.getSection("config/monitoring");
		if (sec == null)
			return cfg;

		FtsServerMonitoringConfig.Params params = FtsServerMonitoringConfig.Params.None;
		if (sec.getParam("enable", false)) {
			if (sec.getParam("usedMemory", "enable", false)) {
				params = params.or(FtsServerMonitoringConfig.Params.UsedMemory);
			}
		}
		cfg.params = params;
		
		return cfg;
	}
			
}
