/*
 * Changes search indexes, chosen by the request verb: put documents, remove documents, control a
 * reindex, or force a merge. Each action finds its database from the sourceId function through
 * deps.databases, with other options read via FtsParams. For put, getIndexRequest decides whether
 * the body is a docset or a single file, and createDocset turns that request into an FtsDocset.
 * The index named in the docset schema is then fetched or created and fed to its indexer. Unknown
 * verbs raise FtsFunctionNotFoundException.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.Explicit;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.core.IFtsIndexer.FinishReindexFlags;
import com.e1c.fts.api.exception.FtsFunctionNotFoundException;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.fts.api.model.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.server.FtsBaseRequest;
import com.e1c.fts.api.server.FtsDocsetRequest;
import com.e1c.fts.api.server.FtsFileRequest;
import com.e1c.fts.core.FtsBadDocumentResolver_Http;
import com.e1c.fts.core.FtsBinaryDataReader;
import com.e1c.fts.server.FtsHttpDependencies;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class FtsIndexHttpHandler extends FtsRootHttpHandler {
	
	public FtsIndexHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}
	
	@Override
	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		switch (request.verb()) {
			case "put":
				put(request, response);
				break;
			case "remove":
				remove(request, response);
				break;
			case "reindex":
				reindex(request, response);
				break;
			case "merge":
				merge(request, response);
				break;
			default:
				throw new FtsFunctionNotFoundException(request.verb());
		}
	}
	
	protected void remove(IBaseHttpRequest req, IBaseHttpResponse res) throws Exception {
		
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		IUriQueryMap params = req.getUri().getQueryParamsMap();
		
		String sourceId = FtsParams.sourceId(funcs);
		// removeRequest needs the admin view, so the database is cast to IFtsDatabaseAdmin.
		IFtsDatabaseAdmin db = (IFtsDatabaseAdmin) deps.databases.get().getDatabase(sourceId);
		
		IReadList<String> indexNames = funcs.getArgs("idx");
		String removeQuery = params.get("where");
		
		FtsDocsRemove ftsDocsRemove = new FtsDocsRemove();
		
		// With no idx arguments, the removal spec is read from the request body, and the where
		// parameter is ignored.
		if (indexNames.knownSize() == 0) {
			db.removeRequest(readFtsDocsRemove(req));
			return;
		}
		
		// For idx names a and b with no where, a and b are added to indexNames. With where=q, one
		// query per index is added, (q, a) and (q, b). Blank names are skipped.
		En.forEach(indexNames, (indexName) -> {
			indexName = indexName.trim();
			if (indexName.isEmpty()) {
				return;
			}
			if (removeQuery == null) {
				ftsDocsRemove.indexNames.add(indexName);
			} else {
				FtsDocsRemove.Query query = new FtsDocsRemove.Query(removeQuery, indexName);
				ftsDocsRemove.queries.add(query);
			}
		});
		
		db.removeRequest(ftsDocsRemove);
	}
	
	protected void reindex(IBaseHttpRequest req, IBaseHttpResponse res) {
		
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		
		String sourceId = FtsParams.sourceId(funcs);
		String indexName = FtsParams.indexName(funcs);
		
		IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
		
		MaybeNew<IFtsIndex> idx = db.getOrCreateIndex(indexName);
		FinishReindexFlags finish = FtsParams.Reindex.finish(funcs);
		
		if (idx.isNew) {
			db.getLogger().info(() -> "New index created. Index name: " + indexName);
		}
		
		// start wins: if both start and a finish flag are given, only startReindex runs. With
		// neither, the call only ensures the index exists.
		if (FtsParams.Reindex.start(funcs)) {
			idx.obj.getIndexer().startReindex();
		} else if (finish != null) {
			idx.obj.getIndexer().finishReindex(finish);
		}
	}
	
	protected void merge(IBaseHttpRequest req, IBaseHttpResponse res) {
		
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		
		String sourceId = FtsParams.sourceId(funcs);
		String indexName = FtsParams.indexName(funcs);
		
		IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
		
		IFtsDbMergeManager mergeManager = db.getService(IFtsDbMergeManager.class);
		
		// A database that offers no merge manager service answers 501.
		if (mergeManager == null) {
			res.setStatus(501);
			return;
		}
		
		// A non-empty index name limits the forced merge to that index; otherwise forceMerge is
		// called with no index list.
		if (Str.isNotEmpty(indexName)) {
			mergeManager.forceMerge(Explicit.Yes, LineList.of(indexName));
		} else {
			mergeManager.forceMerge(Explicit.Yes);
		}
	}
	
	public void put(IBaseHttpRequest req, IBaseHttpResponse res) {
		
		FtsBaseRequest request = getIndexRequest(req);
		IFtsDatabase database = deps.databases.get().getDatabase(request.sourceId);
		
		// try-with-resources closes the docset after indexing, including when indexing throws.
		try (FtsDocset docset = createDocset(request)) {
			
			String indexName = docset.schema.getId().getIndexName();
			MaybeNew<IFtsIndex> index = database.getOrCreateIndex(indexName);
			if (index.isNew) {
				database.getLogger().info(() -> "New index created. Index name: " + indexName);
			}
			
			IFtsIndexer indexer = index.obj.getIndexer();
			
			// A fresh resolver is made for each request and passed to the indexer together with
			// the docset.
			FtsBadDocumentResolver resolver = new FtsBadDocumentResolver_Http();
			indexer.index(docset, resolver);
		}
	}
	
	protected FtsDocset createDocset(FtsBaseRequest indexRequest) {
		// Docset requests are parsed by the configured docset reader. File requests become a
		// docset through FtsBinaryDataReader, which is also given the databases service.
		if (indexRequest instanceof FtsDocsetRequest) {
			InputStream stream = ((FtsDocsetRequest) indexRequest).data;
			return deps.docsetReader.get().createDocset(stream);
		}
		if (indexRequest instanceof FtsFileRequest) {
			FtsBinaryDataReader reader = new FtsBinaryDataReader();
			return reader.createDocset(deps.databases.get(), (FtsFileRequest)indexRequest);
		}
		
		throw new FtsSerializeException("Unknown request type: " + indexRequest.getClass().getName());
	}
	
	protected FtsDocsRemove readFtsDocsRemove(IBaseHttpRequest request) {
		return deps.docsRemoveReader.get().readRemove(request.getInputStream());
	}
	
	protected FtsBaseRequest getIndexRequest(IBaseHttpRequest request) {
		FtsFileRequest file = new FtsFileRequest();
		FtsDocsetRequest docset = new FtsDocsetRequest();
		
		IUriFuncMap funcs = request.getUri().getFunctionMap();
		IUriQueryMap query = request.getUri().getQueryParamsMap();
		
		// An explicit docset flag returns at once, carrying only the source id, the buffered body
		// and the MIME type.
		if (FtsParams.isDocset(funcs)) {
			docset.sourceId = FtsParams.sourceId(funcs);
			docset.data = new BufferedInputStream(request.getInputStream());
			docset.mimeType = request.getMimeType();
			return docset;
		}
		
		file.indexName = FtsParams.indexName(funcs);
		file.sourceId = FtsParams.sourceId(funcs);
		file.mimeType = request.getMimeType();
		file.data = new BufferedInputStream(request.getInputStream());
		file.attrs = new HashMap<>();
		file.event = FtsParams.event(funcs);
		
		// Every query parameter becomes a file attribute.
		En.forEach(query, kv -> {
			file.attrs.put(kv.getKey(), kv.getValue());
		});
		
		// Если это не принудительный запрос на файл, а имя индекса или атрибуты не заданы, то это набор документов.
		if (!FtsParams.isFile(funcs)) {
			// Example: with no file flag, an index name given and no query parameters, attrs is
			// empty, so isDocset is true and the body is sent on as a docset.
			boolean isDocset = Str.isEmpty(file.indexName) || file.attrs.isEmpty();
			if (isDocset) {
				docset.sourceId = file.sourceId;
				docset.data = file.data;
				docset.mimeType = file.mimeType;
				return docset;
			}
		}
		
		// A returned file request always has a path attribute, empty when the query gave none.
		file.attrs.putIfAbsent("path", "");
		return file;
	}
}
