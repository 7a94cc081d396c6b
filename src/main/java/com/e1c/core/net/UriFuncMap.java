package com.e1c.core.net;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.ParseException;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.text.parsers.FuncArgs;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.core.collection.LineList;
import com.e1c.meta.Immutable;

/**
 * The path items of a URI parsed as functions with ParsedFunc.parse. An item that does not parse,
 * e.g. "src(db1", is kept as a function of its whole text without arguments, so a malformed item
 * reads as a missing function instead of failing every look-up.
 */
@Immutable
public class UriFuncMap implements IUriFuncMap {

	protected final LineList<ParsedFunc<FuncArgs>> funcs = new LineList<>();

	public UriFuncMap(IReadList<String> pathItems) {
		for (int i = 0; i < pathItems.knownSize(); i++) {
			String item = pathItems.get(i);
			ParsedFunc<FuncArgs> func;
			try {
				func = ParsedFunc.parse(item);
			} catch (ParseException e) {
				func = new ParsedFunc<>(item, FuncArgs.Empty);
			}
			funcs.add(func);
		}
	}

	@Override
	public ParsedFunc<FuncArgs> getFunc(String name) {
		for (ParsedFunc<FuncArgs> func : funcs) {
			if (func.name.equals(name)) {
				return func;
			}
		}
		return null;
	}

	@Override
	public <T> T getArg(String name, int index, T defaultValue) {
		ParsedFunc<FuncArgs> func = getFunc(name);
		return func == null ? defaultValue : func.value.getArg(index, defaultValue);
	}

	@Override
	public <T> T getArg(String[] names, int index, T defaultValue) {
		for (String name : names) {
			ParsedFunc<FuncArgs> func = getFunc(name);
			if (func != null) {
				return func.value.getArg(index, defaultValue);
			}
		}
		return defaultValue;
	}

	@Override
	public IReadList<String> getArgs(String name) {
		LineList<String> args = new LineList<>();
		ParsedFunc<FuncArgs> func = getFunc(name);
		if (func != null) {
			args.addAll(func.value.funcArgs);
		}
		return args;
	}
}
