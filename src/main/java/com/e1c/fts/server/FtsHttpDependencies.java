/*
 * Bundles the services the search HTTP handlers use. Each one is held as a Supplier in a public
 * field, and a handler calls get() when it needs it, for example deps.databases.get() in the admin
 * and index handlers. close() passes a listed set of these suppliers to MayClose.closeItems for
 * shutdown.
 */
package com.e1c.fts.server;

import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.core.MayClose;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.IFtsDocsRemoveReader;
import com.e1c.fts.api.model.IFtsDocsetReader;
import com.e1c.fts.api.model.IFtsDocsetWriter;
import com.e1c.fts.api.model.IFtsFragmentsQueryReader;
import com.e1c.fts.api.model.IFtsResultWriter;
import com.e1c.fts.api.model.IFtsSearchQueryReader;
import com.e1c.fts.api.model.IFtsSearchQueryWriter;
import com.e1c.meta.Dto;

import java.util.Map;
import java.util.function.Supplier;

@Dto
public class FtsHttpDependencies extends SimpleDependencies<FtsHttpDependencies> {
	
	public Supplier<IFtsDocsetReader> docsetReader;
	public Supplier<IFtsDocsRemoveReader> docsRemoveReader;
	public Supplier<IFtsDocsetWriter> docsetWriter;
	public Supplier<IFtsResultWriter> resultWriter;
	public Supplier<IFtsSearchQueryReader> searchQueryReader;
	public Supplier<IFtsSearchQueryWriter> searchQueryWriter;
	public Supplier<IFtsFragmentsQueryReader> fragmentsQueryReader;
	public Supplier<IFtsDatabases> databases;
	public Supplier<IFtsLogManager> ftsLogManager;
	public Supplier<IHttpHandlerProvider> handlerProvider;
	public Supplier<Map<Class<?>, HttpHandlerBox>> httpHandlers;
	
	public void close() {
		MayClose.closeItems(
				this.docsetReader, this.docsRemoveReader, this.docsetWriter, this.resultWriter,
				this.databases, this.handlerProvider, this.ftsLogManager, this.httpHandlers);
	}
	
}
