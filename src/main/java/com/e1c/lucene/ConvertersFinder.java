/*
 * Resolves an attribute id to one index field for each value type that the schemas report for it,
 * and can also give the converters for each of those fields. Every public method goes through
 * getTypesForAttr. That method merges the types from all schemas into an EnumSet and caches the
 * set per attribute id, so the schemas are read only on the first lookup of an id. When no schema
 * reports a type, attrToFields and attrsToFields fall back to the bare attribute id, while
 * findConverters returns an empty list.
 */
package com.e1c.lucene;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.base.collection.Enumerable;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.meta.Fast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

public class ConvertersFinder implements IConvertersFinder {

    protected final Supplier<IFieldConvertersProvider> converters;

    protected final Enumerable<IFtsIndexSchemas> schemas;

    /**
     * This cache is never cleared, so types that a schema gains for an id after that id's first
     * lookup are not seen by this instance.
     */
    protected final ConcurrentMap<String, Set<FtsType>> typesForAttr = new ConcurrentHashMap<>();

    @Fast
    public ConvertersFinder(
            Supplier<IFieldConvertersProvider> converters,
            Enumerable<IFtsIndexSchemas> schemas) {
        this.converters = Objects.requireNonNull(converters);
        this.schemas = Objects.requireNonNull(schemas);
    }

    public ConvertersFinder(
            Supplier<IFieldConvertersProvider> converters,
            IFtsIndexSchemas schemas) {
        // Wraps the single schemas object so that each getEnumeration call gives a fresh
        // one-element enumeration; the null check on it runs only when an enumeration is made, not
        // here.
        this(converters,
             (Enumerable) () -> En.fromArray(new IFtsIndexSchemas[]{Objects.requireNonNull(schemas)}));
    }

    @Override
    public List<IKeyValue<String, FieldConverters>> findConverters(String attrId) {
        // The enumeration is created on every call but is walked only when the id is not yet
        // cached.
        Set<FtsType> types = getTypesForAttr(attrId, schemas.getEnumeration());
        if (types == null || types.isEmpty()) {
            return Collections.emptyList();
        }
        IFieldConvertersProvider provider = converters.get();
        List<IKeyValue<String, FieldConverters>> result = new ArrayList<>(types.size());
        for (FtsType type : types) {
            // An attribute typed Int32 in one schema and Text in another gives two entries, in
            // FtsType declaration order, because the merged set is an EnumSet.
            String fieldId = FtsAttrId.makeFullName(attrId, type);
            // The provider maps some types to null; their fields have no converters and are left
            // out.
            FieldConverters fieldConverters = provider.getConverters(type);
            if (fieldConverters != null) {
                result.add(KeyValue.of(fieldId, fieldConverters));
            }
        }
        return result;
    }

    @Override
    public List<String> attrToFields(String attrId) {
        Set<FtsType> types = getTypesForAttr(attrId, schemas.getEnumeration());
        if (types == null || types.isEmpty()) {
            // An id that no schema knows still maps to a single field named after itself.
            List<String> result = new ArrayList<>(1);
            result.add(attrId);
            return result;
        }
        List<String> result = new ArrayList<>(types.size());
        for (FtsType type : types) {
            String fieldId = FtsAttrId.makeFullName(attrId, type);
            result.add(fieldId);
        }
        return result;
    }

    @Override
    public List<String> attrsToFields(Enumeration<String> attrIds) {
        List<String> result = LineList.preparedEmptyList(attrIds);
        while (attrIds.hasMoreElements()) {
            String attrId = attrIds.nextElement();
            Set<FtsType> types = getTypesForAttr(attrId, schemas.getEnumeration());
            if (types == null || types.size() == 0) {
                result.add(attrId);
            } else {
                for (FtsType type : types) {
                    String fieldId = FtsAttrId.makeFullName(attrId, type);
                    result.add(fieldId);
                }
            }
        }
        return result;
    }

    protected Set<FtsType> getTypesForAttr(String attrId, Enumeration<IFtsIndexSchemas> schemas) {
        // computeIfAbsent on a ConcurrentHashMap runs atomically, so concurrent first lookups of
        // one id merge the schemas only once; if a schema returns null, addAll throws and nothing
        // is cached.
        return typesForAttr.computeIfAbsent(attrId, (attrName) -> {
            EnumSet<FtsType> types = EnumSet.noneOf(FtsType.class);
            while (schemas.hasMoreElements()) {
                IFtsIndexSchemas sch = schemas.nextElement();
                Set<FtsType> schTypes = sch.getAttrTypes(attrName);
                types.addAll(schTypes);
            }
            return types;
        });
    }

}
