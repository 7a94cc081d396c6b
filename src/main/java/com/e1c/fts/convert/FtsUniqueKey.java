package com.e1c.fts.convert;

import com.e1c.base.id.IId;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.meta.Immutable;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The values of the unique-key attributes of a document, ordered by attribute id. Equal keys
 * identify the same document of an index.
 */
@Immutable
public class FtsUniqueKey implements IId
{
	protected final String[] ids;
	protected final String[] values;

	protected FtsUniqueKey(String[] ids, String[] values)
	{
		this.ids = ids;
		this.values = values;
	}

	/**
	 * The unique keys come from the document schema. Values are compared as text, so a number
	 * and its text form give the same key. A key attribute the document lacks has a null value.
	 */
	public static FtsUniqueKey of(FtsDocument doc)
	{
		TreeMap<String, String> keys = new TreeMap<>();
		for (IFtsAttrDef def : doc.schema.getAttrs().values())
		{
			if (!def.isUniqueKey())
				continue;
			FtsAttr attr = doc.attrs.get(def.getId());
			keys.put(def.getId(), attr != null ? Objects.toString(attr.value, null) : null);
		}
		String[] ids = new String[keys.size()];
		String[] values = new String[keys.size()];
		int i = 0;
		for (Map.Entry<String, String> kv : keys.entrySet())
		{
			ids[i] = kv.getKey();
			values[i] = kv.getValue();
			i++;
		}
		return new FtsUniqueKey(ids, values);
	}

	@Override
	public int hashCode()
	{
		return 31 * Arrays.hashCode(ids) + Arrays.hashCode(values);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof FtsUniqueKey))
			return false;
		FtsUniqueKey other = (FtsUniqueKey)obj;
		return Arrays.equals(ids, other.ids) && Arrays.equals(values, other.values);
	}

	/**
	 * For example "code=A1; year=2020".
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
		{
			if (i > 0)
				sb.append("; ");
			sb.append(ids[i]).append('=').append(values[i]);
		}
		return sb.toString();
	}
}
