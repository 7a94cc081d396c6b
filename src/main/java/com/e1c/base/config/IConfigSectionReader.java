package com.e1c.base.config;

import com.e1c.base.collection.IFlow;
import com.e1c.base.collection.ILineList;
import com.e1c.base.order.Order;
import com.e1c.core.config.SectionId;
import com.e1c.meta.ReturnNull;

/**
 * One section of a config file. A section has a name, an optional id, parameters and child
 * sections. A parameter is a named value of the section, given either directly on the section or
 * as the text of a child section with the parameter's name.
 */
public interface IConfigSectionReader {

	SectionId getId();

	/**
	 * path is a '/' separated path of child section names, e.g. "limits/nearPatterns".
	 */
	@ReturnNull
	IConfigSectionReader getSection(String path);

	/**
	 * The first child section with the id's name and, when the id has one, its id.
	 */
	@ReturnNull
	IConfigSectionReader getSection(SectionId id);

	/**
	 * The child sections with the given name. Order.None keeps the order of the file; the other
	 * orders sort the sections by id (numerically when both ids are integers).
	 */
	IFlow<IConfigSectionReader> getSections(String name, Order order);

	/**
	 * The ids of the child sections with the given name that have an id, in file order.
	 */
	IFlow<SectionId> getSectionIds(String name);

	/**
	 * The value of the parameter converted to the class of defaultValue (String, Integer, Long,
	 * Boolean, Float, Double); defaultValue when the parameter is missing or, for non-text
	 * classes, empty. A value that does not convert throws IllegalFormatException.
	 */
	<T> T getParam(String name, T defaultValue);

	/**
	 * getParam(name, defaultValue) of the section at sectionPath, defaultValue when there is no
	 * such section.
	 */
	<T> T getParam(String sectionPath, String name, T defaultValue);

	/**
	 * All values of the parameter, in file order; an empty value gives defaultValue.
	 */
	ILineList<String> getParams(String name, String defaultValue);
}
