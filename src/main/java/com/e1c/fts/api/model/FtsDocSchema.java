/*
 * Mutable schema of one index version: attribute and field definitions kept in insertion order
 * under a required id. Both copy and changeVersion go through copyWithId, so a shared registered
 * instance is never edited in place.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

@Dto
public class FtsDocSchema implements IFtsDocSchema {
	public final IFtsSchemaId id;
	public Map<String, IFtsAttrDef> attrs = new LinkedHashMap<>();
	public Map<String, IFtsFieldDef> fields = new LinkedHashMap<>();

	public FtsDocSchema(IFtsSchemaId id) {
		this.id = Objects.requireNonNull(id);
	}

	@Override
	public IFtsSchemaId getId() {
		return id;
	}

	@Override
	public Map<String, IFtsAttrDef> getAttrs() {
		return attrs;
	}

	@Override
	public Map<String, IFtsFieldDef> getFields() {
		return fields;
	}

	@Override
	public IBuilder copy() {
		// The builder edits only this copy; setAttr replaces a definition with the same id in its
		// original LinkedHashMap position.
		FtsDocSchema copy = copyWithId(id);
		return new IBuilder() {
			@Override
			public IBuilder setAttr(IFtsAttrDef attr) {
				copy.attrs.put(attr.getId(), attr);
				return this;
			}

			@Override
			public IFtsDocSchema get() {
				return copy;
			}
		};
	}

	@Override
	public IFtsDocSchema changeVersion(int version) {
		return copyWithId(new FtsSchemaId(id.getIndexName(), version));
	}

	protected FtsDocSchema copyWithId(IFtsSchemaId newId) {
		// Copies the maps, not the definitions: the copy shares each IFtsAttrDef and IFtsFieldDef
		// object with this schema.
		FtsDocSchema copy = new FtsDocSchema(newId);
		copy.attrs.putAll(attrs);
		copy.fields.putAll(fields);
		return copy;
	}
}
