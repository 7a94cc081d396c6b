/*
 * Static helpers that read search and indexing options from a request URI, mostly from its
 * function map and partly from its query parameters. Absent values become defaults or markers:
 * integer options use -1 for "not given", so the search handler can tell a missing value from zero
 * and fill defaults later. Several readers accept alternative names for one option, and flag
 * readers only test whether a function or parameter is present.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.FirstNotNull;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.text.parsers.FuncArgs;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.meta.ReturnNull;

public class FtsParams {
	
	/**
	 * Takes the first argument of the src or db function, or an empty string when neither is
	 * given; getLogger in the root handler treats an empty id as "no source".
	 */
	public static String sourceId(IUriFuncMap funcs) {
		return funcs.getArg(new String[] { "src", "db" }, 0, "");
	}

	public static String sourceId(IBaseHttpRequest req) {
		IUriFuncMap funcs = req.getUri().getFunctionMap();
		return sourceId(funcs);
	}

	public static boolean isDocset(IUriFuncMap funcs) {
		return null != funcs.getFunc("docset");
	}

	public static boolean isFile(IUriFuncMap funcs) {
		return null != funcs.getFunc("file");		
	}

	/**
	 * -1 means no skip was given; setDefaultParams in the search handler later turns it into 0.
	 */
	public static int skip(IUriFuncMap funcs) {
		return funcs.<Integer>getArg("skip", 0, -1);
	}

	public static FtsTokenizer tokenizer(IUriFuncMap funcs) {
		return FtsTokenizer.fromRawText(funcs.getArg("tokenizer", 0, ""));
	}

	/**
	 * Strict search stays on unless the URI passes strict with a false value.
	 */
	public static boolean strictSearch(IUriFuncMap funcs) {
		return funcs.<Boolean>getArg("strict", 0, true);
	}

	@ReturnNull
	public static String locale(IUriFuncMap funcs) { // aka "lang"
		// "?" only marks an absent argument, so null means no locale was given. A lone "-" or "_"
		// asks explicitly for the empty locale, and any other code passes through unchanged.
		String code = funcs.getArg(Str.arr("loc", "lang", "locale"), 0, "?");
		if ("?".equals(code)) {
			code = null;
		} else if (1 == code.length() && ("-".equals(code) || "_".equals(code))) {
			code = "";
		}
		return code;
	}

	/**
	 * -1 means no limit was given; setDefaultParams later replaces it with 200.
	 */
	public static int take(IUriFuncMap funcs) {
		return funcs.<Integer>getArg("take", 0, -1);
	}

	public static int overflow(IUriFuncMap funcs) {
		return funcs.<Integer>getArg("overflow", 0, 0);
	}

	/**
	 * The long name scope wins, and the short name s is read only when scope is null; the result
	 * is an empty string when both are missing.
	 */
	public static String scope(IUriQueryMap params) {
		return FirstNotNull.of(params.get("scope"), () -> params.get("s", ""));
	}

	public static String query(IUriQueryMap params) {
		return FirstNotNull.of(params.get("query"), () -> params.get("q", ""));
	}

	public static String indexName(IUriFuncMap funcs) {
		return funcs.getArg("idx", 0, "");
	}

	/**
	 * The frags function is preferred, with frag as the fallback. With neither, only short
	 * fragments are requested. Otherwise each flag is set by a case-insensitive match, so
	 * frags(Long) gives short false and long true, and frags(short,long) enables both.
	 */
	public static void setFrags(IUriFuncMap funcs, FtsBaseSearchQuery baseQuery) {
		IReadList<String> frags = funcs.getArgs("frags");
		if (frags.isEmpty()) {
			frags = funcs.getArgs("frag");
		}
		if (frags.isEmpty()) {
			baseQuery.shortFragments = true;
			baseQuery.longFragments = false;
		} else {
			baseQuery.shortFragments = shortFragments(frags);
			baseQuery.longFragments = longFragments(frags);
		}
	
	}
	protected static boolean shortFragments(IReadList<String> frags) {
		for (int i = 0; i < frags.knownSize(); ++i) {
			String frag = frags.get(i).toLowerCase();
			if (frag.equals("short")) {
				return true;
			}
		}
		return false;
	}

	protected static boolean longFragments(IReadList<String> frags) {
		for (int i = 0; i < frags.knownSize(); ++i) {
			String frag = frags.get(i).toLowerCase();
			if (frag.equals("long")) {
				return true;
			}
		}
		return false;
	}

	public static FtsEvent event(IUriFuncMap funcs) {
		String sEvent = funcs.getArg("event", 0, "update");
		return FtsEvent.fromText(sEvent.toLowerCase());
	}

	/**
	 * True when regex appears either as a URI function or as a query parameter, whatever its
	 * value.
	 */
	public static boolean regexes(IUri uri) {
		@SuppressWarnings("deprecation")
		IUriFuncMap funcs = uri.getFunctionMap();
		@SuppressWarnings("deprecation")
		IUriQueryMap params = uri.getQueryParamsMap();
		return null != funcs.getFunc("regex") || null != params.get("regex");
	}

	public static boolean invert(IUri uri) {
		@SuppressWarnings("deprecation")
		IUriFuncMap funcs = uri.getFunctionMap();
		@SuppressWarnings("deprecation")
		IUriQueryMap params = uri.getQueryParamsMap();
		return null != funcs.getFunc("invert") || null != params.get("invert");
	}

	/**
	 * Arguments of the indices function take precedence. Otherwise the indices query parameter is
	 * split on commas and vertical bars and each piece is trimmed, so "a, b|c" yields a, b and c.
	 */
	public static IReadList<String> indices(IUri uri) {
		@SuppressWarnings("deprecation")
		IUriFuncMap funcs = uri.getFunctionMap();
		@SuppressWarnings("deprecation")
		IUriQueryMap params = uri.getQueryParamsMap();
		IReadList<String> indices = funcs.getArgs("indices");
		if (indices.isEmpty()) {
			ILineList<String> idxs = Str.split(params.get("indices", ""), (c) -> {
				return c == ',' || c == '|';
			});
			for (int i = 0; i < idxs.size(); ++i) {
				idxs.set(i, idxs.get(i).trim());
			}
			indices = idxs;
		}
		return indices;
	}
	public static MimeType view(IBaseHttpRequest request) {
		@SuppressWarnings("deprecation")
		IUriFuncMap funcs = request.getUri().getFunctionMap();
		return view(funcs);
	}

	/**
	 * Matching is case-insensitive, and only html selects HTML; a missing, empty or unknown view
	 * falls back to XML.
	 */
	public static MimeType view(IUriFuncMap funcs) {
		String view = funcs.getArg("view", 0, "xml").toLowerCase();
		switch (view) {
		case "":
		case "xml":
			return MimeType.Text_Xml;
		case "html":
			return MimeType.Text_Html;
		default:
			return MimeType.Text_Xml;
		}
	}

	public static class Reindex {
		public static boolean start(IUriFuncMap uriFuncMap) {
			return null != uriFuncMap.getFunc("start");
		}

		/**
		 * Returns null when neither finish nor stop is present, so callers can tell "no finish
		 * requested" from None. A backup argument, as in finish(backup), adds MakeBackup.
		 */
		@ReturnNull
		public static IFtsIndexer.FinishReindexFlags finish(IUriFuncMap uriFuncMap) {
			IFtsIndexer.FinishReindexFlags flags = IFtsIndexer.FinishReindexFlags.None;
			ParsedFunc<FuncArgs> func = uriFuncMap.getFunc("finish");
			if (null == func) {
				func = uriFuncMap.getFunc("stop");
			}
			if (null == func) {
				return null;
			}
			if (func.value.funcArgs.contains("backup")) {
				flags = flags.or(IFtsIndexer.FinishReindexFlags.MakeBackup);
			}
			return flags;
		}
	}

}
