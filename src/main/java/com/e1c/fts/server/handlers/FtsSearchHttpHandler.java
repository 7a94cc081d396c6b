/*
 * HTTP handler that runs full-text searches and fragment lookups against one source database and
 * writes the results. handle picks fragments for the fragments verb and search for any other verb.
 * Both build a query from the URI, possibly merge a query read from the request body, resolve the
 * index filter against the database, run the searcher and pass the results to writeResults. URI
 * values override body values only where they were actually given, and defaults are applied last.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.server.FtsHttpDependencies;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class FtsSearchHttpHandler extends FtsRootHttpHandler {

	public FtsSearchHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}

	@Override
	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		String command = request.verb();
		switch (command) {
		case "fragments":
			fragments(request, response);
			break;
		default:
			search(request, response);
			break;
		}
	}

	protected void fragments(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		String sourceId = FtsParams.sourceId(request);
		IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
		IFtsSearcher searcher = db.getSearcher();
		FtsFragmentsQuery frags = getFtsFragmentsQuery(request);
		MimeType view = FtsParams.view(request);
		IReadList<IFtsIndex> indices = db.getIndices(frags.indices);
		FtsResults results = searcher.findFragments(frags, indices);
		writeResults(results, sourceId, view, response);
	}

	protected void search(IBaseHttpRequest req, IBaseHttpResponse res) throws Exception {
		String sourceId = FtsParams.sourceId(req);
		IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
		IFtsSearcher searcher = db.getSearcher();
		FtsSearchQuery searchQuery = getSearchQuery(req);
		MimeType view = FtsParams.view(req);
		IReadList<IFtsIndex> indices = db.getIndices(searchQuery.indices);
		FtsResults results = searcher.search(searchQuery, indices);
		writeResults(results, sourceId, view, res);
	}

	/**
	 * Only XML is serialized by the result writer; for HTML just the content type is set. Failures
	 * are unwrapped, logged to the source's logger unless already logged, and rethrown marked as
	 * logged, so later handling that checks isLoggedException skips them. The results are closed
	 * on every path.
	 */
	protected void writeResults(FtsResults results, String sourceId, MimeType view, IBaseHttpResponse res) throws Exception {
		try {
			res.setContentType(view);
			if (view == MimeType.Text_Xml) {
				OutputStream output = res.getOutputStream();
				deps.resultWriter.get().writeResults(output, results);
			} else if (view == MimeType.Text_Html) {
				res.setContentType(MimeType.Text_Html);
			}
		} catch (Exception originEx) {
			Exception ex = ErrorTools.unwrapDeep(originEx);
			if (!ErrorTools.isLoggedException(ex)) {
				IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
				db.getLogger().severe(() -> ErrorTools.makeDetailedText(ex));
			}
			throw ErrorTools.setLoggedException(ex);
		} finally {
			results.close();
		}
	}

	/**
	 * Returns null when no indices are named, leaving the choice to db.getIndices. Otherwise the
	 * filter carries the names together with the regex and invert flags read from the same URI.
	 */
	protected FtsIndexFilter getIndexFilter(IBaseHttpRequest req) {
		IReadList<String> indices = FtsParams.indices(req.getUri());
		if (indices.isEmpty()) {
			return null;
		}
		FtsIndexFilter filter = new FtsIndexFilter();
		filter.regexes = FtsParams.regexes(req.getUri());
		filter.inverted = FtsParams.invert(req.getUri());
		En.addAll(filter.names, indices);
		return filter;
	}

	/**
	 * Reads the query from the body, then lets each URI value override it only when set: skip and
	 * take when not negative (-1 means absent), attrs when non-empty, indices when non-null and
	 * scope when non-empty. For example, URI take(50) with a body skip of 10 gives take 50 and
	 * skip 10.
	 */
	protected FtsSearchQuery getSearchQuery(FtsSearchQuery urlQuery, InputStream inputStream) {
		BufferedInputStream buffered = new BufferedInputStream(inputStream);
		FtsSearchQuery query = deps.searchQueryReader.get().readSearchQuery(buffered);
		if (urlQuery.skip >= 0) {
			query.skip = urlQuery.skip;
		}
		if (urlQuery.take >= 0) {
			query.take = urlQuery.take;
		}
		if (urlQuery.attrs.knownSize() != 0) {
			query.attrs = urlQuery.attrs;
		}
		if (null != urlQuery.indices) {
			query.indices = urlQuery.indices;
		}
		if (Str.isNotEmpty(urlQuery.scopeQuery)) {
			query.scopeQuery = urlQuery.scopeQuery;
		}
		return setDefaultParams(query);
	}

	/**
	 * Fills the fields shared by search and fragment queries. Attrs come from the load function,
	 * and FtsParams.setFrags sets the fragment flags last.
	 */
	protected FtsBaseSearchQuery fillBaseSearchQuery(FtsBaseSearchQuery baseQuery, IBaseHttpRequest req) {
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		IUriQueryMap params = req.getUri().getQueryParamsMap();
		baseQuery.locale = FtsParams.locale(funcs);
		baseQuery.scopeQuery = FtsParams.scope(params);
		baseQuery.userQuery = FtsParams.query(params);
		baseQuery.attrs = funcs.getArgs("load");
		baseQuery.indices = getIndexFilter(req);
		FtsParams.setFrags(funcs, baseQuery);
		return baseQuery;
	}

	protected FtsSearchQuery getRawSearchQuery(IBaseHttpRequest req) {
		FtsSearchQuery urlQuery = new FtsSearchQuery();
		fillBaseSearchQuery(urlQuery, req);
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		urlQuery.skip = FtsParams.skip(funcs);
		urlQuery.take = FtsParams.take(funcs);
		urlQuery.overflow = FtsParams.overflow(funcs);
		return urlQuery;
	}

	/**
	 * A negative take or skip, such as the -1 the readers use for absent values, becomes 200 or 0
	 * respectively.
	 */
	protected FtsSearchQuery setDefaultParams(FtsSearchQuery query) {
		if (query.take < 0) {
			query.take = 200;
		}
		if (query.skip < 0) {
			query.skip = 0;
		}
		return query;
	}

	/**
	 * A non-empty query text in the URI makes the URI query complete, and the body is not read.
	 * Otherwise the body supplies the query and the URI overrides parts of it.
	 */
	protected FtsSearchQuery getSearchQuery(IBaseHttpRequest req) {
		FtsSearchQuery urlQuery = getRawSearchQuery(req);
		if (Str.isNotEmpty(urlQuery.userQuery)) {
			return setDefaultParams(urlQuery);
		}
		return getSearchQuery(urlQuery, req.getInputStream());
	}

	protected FtsFragmentsQuery getFtsFragmentsQuery(IBaseHttpRequest req) {
		FtsFragmentsQuery frags = new FtsFragmentsQuery();
		fillBaseSearchQuery(frags, req);
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		// docs arguments are read in pairs, each value decoded with Integer.decode, so hex such as
		// 0x1F is accepted, into a DocNum. docs(3,17,5,9) gives (3,17) and (5,9), and a trailing
		// unpaired value is dropped.
		IReadList<String> paramDocNums = funcs.getArgs("docs");

		Enumeration<String> docs = paramDocNums.getEnumeration();
		LineList<DocNum> docNums = new LineList<>();
		while (docs.hasMoreElements()) {
			int i = Integer.decode(docs.nextElement());
			if (docs.hasMoreElements()) {
				int n = Integer.decode(docs.nextElement());
				docNums.add(new DocNum(i, n));
			}
		}
		frags.docNums = docNums;
		// If the frag arguments named neither short nor long, short fragments are requested.
		if (!frags.shortFragments && !frags.longFragments) {
			frags.shortFragments = true;
		}

		// The body is read unless the URI supplies both document numbers and a query text.
		if (frags.docNums.knownSize() == 0) {
			return getFtsFragmentsQuery(frags, req.getInputStream());
		} else if (Str.isEmpty(frags.userQuery)) {
			return getFtsFragmentsQuery(frags, req.getInputStream());
		}
		return frags;
	}

	/**
	 * Body values are the base. The URI query text replaces the body's only when it is longer, and
	 * URI document numbers bring their fragment flags with them. Attrs, indices and language from
	 * the URI win when present.
	 */
	protected FtsFragmentsQuery getFtsFragmentsQuery(FtsFragmentsQuery fragsFromUrl, InputStream inputStream) {
		BufferedInputStream buffered = new BufferedInputStream(inputStream);
		FtsFragmentsQuery frags = deps.fragmentsQueryReader.get().readFragmentsQuery(buffered);
		if (fragsFromUrl.userQuery != null && fragsFromUrl.userQuery.length()
				> frags.userQuery.length()) {
			frags.userQuery = fragsFromUrl.userQuery;
		}
		if (fragsFromUrl.attrs != null && fragsFromUrl.attrs.knownSize() > 0) {
			frags.attrs = fragsFromUrl.attrs;
		}
		if (fragsFromUrl.indices != null) {
			frags.indices = fragsFromUrl.indices;
		}
		if (fragsFromUrl.docNums.knownSize() > 0) {
			frags.docNums = fragsFromUrl.docNums;
			frags.shortFragments = fragsFromUrl.shortFragments;
			frags.longFragments = fragsFromUrl.longFragments;
		}
		if (fragsFromUrl.language != null && !fragsFromUrl.language.isEmpty()) {
			frags.language = fragsFromUrl.language;
		}
		return frags;
	}
}
