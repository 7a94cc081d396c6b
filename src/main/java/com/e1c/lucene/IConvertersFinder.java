/*
 * Resolves attribute ids into the index field names they expand to and into the converters for
 * each of those fields.
 */
package com.e1c.lucene;

import com.e1c.base.IKeyValue;

import java.util.Enumeration;
import java.util.List;

public interface IConvertersFinder {

    public List<IKeyValue<String, FieldConverters>> findConverters(String attrId);

    public List<String> attrToFields(String attrId);

    public List<String> attrsToFields(Enumeration<String> attrIdEnumeration);

}
