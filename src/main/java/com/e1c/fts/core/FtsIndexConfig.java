package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.locale.LangCode;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.NotNull;

/**
 * DTO configuration of index.
 *
 */
@Dto
public class FtsIndexConfig extends SimpleConfig<FtsIndexConfig>
{

	/**
	 * Конфигурация поискового движка, используемого для построения индекса.
	 */
	@NotNull
	public IndexEngineConfig indexEngineCfg = new IndexEngineConfig();

	/**
	 * Количество документов, при котором происходит коммит.
	 */
	public int maxCommitSize = 150;

	/**
	 * Виртуальная очередь документов, сохраняемых в индексе.
	 */
	public int maxDocCacheSize = 100;

	/** Размер файла, начиная с которого может странно работать почему то.*/
	public int solidDocMaxSize = 2000000; // 2 Mb

	/**
	 * Флаг, указывающий, надо ли заменять содержимое документа заголовком, если
	 * содержимое пустое.
	 */
	public boolean copyTitleToContent = false;

	/** Язык по умолчанию. */
	@NotNull
	public LangCode defaultLanguage = LangCode.Empty;

	// -- Таймауты --

	/**
	 * Время ожидания таймаута закрытия индекса (мс).
	 */
	public int closeIndexTimeout = 120000;

	/**
	 * Таймаут ожидания получения блокировки при закрытии индекса (мс).
	 */
	public int closeIndexGetLockTimeout = 600000;

	/**
	 * Таймаут ожидания получения блокировки перед переиндексацией (мс).
	 */
	public int reindexGetLockTimeout = 600000;

	/**
	 * Таймаут ожидания получения блокировки перед удалением индекса (мс).
	 */
	public int removeIndexGetLockTimeout = 1200000;

	/**
	 * Таймаут ожидания получения блокировки перед прогревом индекса (мс).
	 */
	public int warmUpGetLockTimeout = 3000;

	/**
	 * Timeouts are in milliseconds: 120000 is 2 minutes, 600000 is 10, 1200000 is 20 and 3000 is 3
	 * seconds.
	 */
	@Override
	public FtsIndexConfig clone()
	{
		FtsIndexConfig cfg = super.clone();
		// The engine config is a mutable object, so it is cloned separately, letting the copy and
		// the original be changed on their own.
		cfg.indexEngineCfg = cfg.indexEngineCfg.clone();

		return cfg;
	}
}
