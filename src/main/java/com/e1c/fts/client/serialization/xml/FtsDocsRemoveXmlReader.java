package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.IFtsDocsRemoveReader;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlReader;

import java.io.InputStream;

/**
 * Reads &lt;remove&gt; with index elements (whole indices to remove) and query elements
 * (documents to remove from the named index).
 */
@Stateless
@Threadsafe
public class FtsDocsRemoveXmlReader implements IFtsDocsRemoveReader, IFtsXml {

	@Override
	public FtsDocsRemove readRemove(InputStream stream) {
		try {
			XmlReader reader = FtsXmlTools.openRoot(stream, remove);
			FtsDocsRemove result = new FtsDocsRemove();
			FtsXmlTools.readChildren(reader, item -> {
				String tag = item.tagName();
				if (Remove.index.equals(tag)) {
					// The name may be given as an attribute or as the element text.
					String name = item.getAttr(RemoveIndex.name);
					if (name == null) {
						name = FtsXmlTools.readText(item);
					}
					name = name.trim();
					if (!name.isEmpty()) {
						result.indexNames.add(name);
					}
				} else if (Remove.query.equals(tag)) {
					String index = FtsXmlTools.requireAttr(item, RemoveQuery.index);
					String query = FtsXmlTools.readText(item).trim();
					result.queries.add(new FtsDocsRemove.Query(query, index));
				}
			});
			return result;
		} catch (RuntimeException ex) {
			throw FtsXmlTools.wrap("Read remove request failed.", ex);
		}
	}
}
