package com.e1c.base.net;

import com.e1c.base.collection.IReadList;
import com.e1c.base.text.parsers.FuncArgs;
import com.e1c.base.text.parsers.ParsedFunc;
import com.e1c.meta.ReturnNull;

/**
 * The functions of the path items of a URI, looked up by name. When a name occurs more than once,
 * the first item counts.
 */
public interface IUriFuncMap {

	@ReturnNull
	ParsedFunc<FuncArgs> getFunc(String name);

	/**
	 * The argument at index of the named function, converted to the class of defaultValue as
	 * FuncArgs.getArg does; defaultValue when the function or the argument is missing.
	 */
	<T> T getArg(String name, int index, T defaultValue);

	/**
	 * Like getArg(name, ...) for the first of the names whose function is present.
	 */
	<T> T getArg(String[] names, int index, T defaultValue);

	/**
	 * The arguments of the named function, empty when it is missing.
	 */
	IReadList<String> getArgs(String name);
}
