/*
 * Fits an incoming docset to the index schemas before indexing. `adjust` reconciles the schema
 * right away: it requires a unique-key attribute, marks unique-key attributes stored, and merges
 * the result with the nearest persistent schema. Documents are adjusted lazily, one at a time, as
 * the returned docset's enumeration is read. For each document the code extends the schema with
 * unseen typed attributes, forces attribute types to the schema's, and fills gaps from the cached
 * previous version with the same unique key. It then adds defaults, converts text to Java values
 * and caches the result. Bad documents go through a resolver that may drop, replace or reject
 * them.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.ICanSkip;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.convert.INeedTextConvert;
import com.e1c.core.collection.EnumerationProps;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.MapCopyOnWrite;
import com.e1c.core.collection.MapSeldomPut;
import com.e1c.core.collection.MapTools;
import com.e1c.core.collection.NullEnumerationProps;
import com.e1c.fts.api.convert.FtsDocCacheEntry;
import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsAdjustDocumentException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.exception.FtsUniqueKeyNotFoundInDocument;
import com.e1c.fts.api.exception.FtsUniqueKeyNotFoundInSchema;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsBadDocument;
import com.e1c.fts.api.model.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocSchema;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsFieldDef;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.Threadsafe;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@Threadsafe
public class FtsDocsetAdjuster implements IFtsDocsetAdjuster {

	/**
	 * Holds the last adjusted attributes per document unique key, so a later partial document with
	 * the same key inherits the values it lacks.
	 */
	protected final IFtsDocumentCache docCache;
	protected final INeedTextConvert converters;
	/**
	 * persistentSchemas is only searched for the nearest existing schema; every newly merged or
	 * extended schema is registered in inMemorySchemas.
	 */
	protected final IFtsIndexSchemas persistentSchemas, inMemorySchemas;

	public FtsDocsetAdjuster(
		IFtsIndexSchemas persistentSchemas,
		IFtsIndexSchemas inMemorySchemas
		, IFtsDocumentCache docCache
		, INeedTextConvert converters) {
		this.docCache = Objects.requireNonNull(docCache);
		this.converters = Objects.requireNonNull(converters);
		this.persistentSchemas = Objects.requireNonNull(persistentSchemas);
		this.inMemorySchemas = Objects.requireNonNull(inMemorySchemas);
	}

	@Override
	public FtsDocset adjust(FtsDocset docset, FtsBadDocumentResolver solveBadDocument) {
		// Only the schema is adjusted here; documents are adjusted as the returned enumeration is
		// consumed, so per-document failures surface during iteration, not from this call.
		IFtsDocSchema adjustedSchema = adjustSchema(docset.schema);
		DocAdjuster docsAdjuster = new DocAdjuster(docset, adjustedSchema, solveBadDocument);
		return new FtsDocset(docset.id, adjustedSchema, docsAdjuster);
	}

	/**
	 * One instance per adjust call. adjustedSchema is volatile because createUpdatedDocument
	 * replaces it when a document extends the schema, so later documents start from the extended
	 * schema.
	 */
	protected class DocAdjuster extends NullEnumerationProps<FtsDocument> implements CloseableEnumeration<FtsDocument> {

		final FtsDocset docset;
		final CloseableEnumeration<FtsDocument> en;
		final IEnumerationProps<FtsDocument> props;
		volatile IFtsDocSchema adjustedSchema;
		final FtsBadDocumentResolver solveBadDocument;

		public DocAdjuster(FtsDocset docset, IFtsDocSchema adjustedSchema) {
			this(docset, adjustedSchema, null);
		}

		public DocAdjuster(FtsDocset docset, IFtsDocSchema adjustedSchema, FtsBadDocumentResolver solveBadDocument) {
			this.docset = docset;
			this.en = Objects.requireNonNull(docset.docs);
			this.adjustedSchema = Objects.requireNonNull(adjustedSchema);
			props = EnumerationProps.of(en);
			// Default resolver: a bad document carrying an exception is rethrown; otherwise it is
			// returned unchanged, so adjustment goes on with the same document.
			if (solveBadDocument == null)
				solveBadDocument = doc -> {
					if (doc.exception != null)
						throw new FtsAdjustDocumentException(doc, doc.exception);
					else
						return doc;
				};
			this.solveBadDocument = solveBadDocument;
		}

		@Override
		public boolean hasMoreElements() {
			return en.hasMoreElements();
		}

		@Override
		public FtsDocument nextElement() {
			FtsDocument doc = en.nextElement();
			return adjust(doc);
		}

		public FtsDocument adjust(FtsDocument doc) {
			try {
				// At most three passes. A pass restarts only when the resolver returns a different
				// document, which is then adjusted from scratch.
				for (int i = 0; i < 3; ++i) {
					// Returns adjustedSchema itself when the document adds no typed attribute;
					// createUpdatedDocument tests that identity to skip registering a schema.
					IFtsDocSchema newSchema = Units.completeSchema(adjustedSchema, doc.attrs);
					MapCopyOnWrite<String, FtsAttr> newAttrs = MapCopyOnWrite.of(doc.attrs);

					// Only attributes that carried a real type different from the schema's are
					// reported; untyped ones are retyped silently.
					Map<String, FtsType> wrongTypes = Units.addTypes(newSchema, newAttrs);
					if (wrongTypes.size() > 0) {
						FtsBadDocument bd = Units.newFtsBadDocument(docset, doc);
						Units.setWrongTypes(bd, wrongTypes);
						bd = solveBadDocument.apply(bd);
						// A null from the resolver drops the document. The same document continues
						// with the coerced types. A different document restarts the loop.
						if (bd == null)
							return null;
						else if (bd.doc != doc) {
							doc = bd.doc;
							continue;
						}
					}

					// Checked before merging cached attributes, so the unique key must come from
					// the document itself; a missing key throws and is wrapped below.
					Units.checkUniqueKeyAttrs(newSchema, newAttrs.result);

					FtsUniqueKey docUniqueKey = FtsUniqueKey.of(doc);
					Units.mergePartAttrs(docCache, doc, docUniqueKey, newAttrs);
					// Runs after the cache merge so that merged attributes are marked stored too.
					// Defaults come next, so they only fill attributes still absent after the
					// merge, and cached values win over defaults.
					Units.makeUniqueKeyStored(newAttrs, newSchema);
					Units.addDefaultValues(newAttrs, newSchema);

					// Runs last so string values from the document, the cache or the defaults are
					// all converted to the Java type of their FtsType.
					Map<String, Exception> badAttrs = Units.textToInnerTypes(converters, newAttrs);
					if (badAttrs.size() > 0) {
						FtsBadDocument bd = Units.newFtsBadDocument(docset, doc);
						bd.badAttrs = badAttrs;
						bd = solveBadDocument.apply(bd);
						if (bd == null) {
							return null;
						} else if (bd.doc != doc) {
							doc = bd.doc;
							continue;
						}
					}

					FtsDocument newDoc = createUpdatedDocument(doc, newSchema, newAttrs.result);
					// Caches the final attributes so the next document with this key merges from
					// this version.
					putToCache(docUniqueKey, newDoc);
					return newDoc;
				}
				// Reached only after three resolver replacements in a row; the document is
				// dropped.
				return null;
			} catch (FtsAdjustDocumentException fe) {
				throw fe;
			} catch (Exception e) {
				FtsBadDocument bd = Units.newFtsBadDocument(docset, doc);
				bd.exception = e;
				throw new FtsAdjustDocumentException(bd, e);
			}
		}

		protected void putToCache(FtsUniqueKey docUniqueKey, FtsDocument newDoc) {
			// Evicting first makes computeIfAbsent store the new entry; otherwise an existing
			// entry for the key would be kept. The time stamp feeds age-based eviction.
			docCache.evict(docUniqueKey);
			docCache.computeIfAbsent(docUniqueKey, key -> {
				FtsDocCacheEntry entry = new FtsDocCacheEntry();
				entry.attrs = newDoc.attrs;
				entry.time = System.currentTimeMillis();
				return entry;
			});
		}

		protected FtsDocument createUpdatedDocument(FtsDocument oldDoc, IFtsDocSchema newSchema, Map<String, FtsAttr> newAttrs) {
			// Both tests are identity checks: the original document is returned when neither the
			// schema nor the attribute map was replaced.
			if (newSchema == adjustedSchema && newAttrs == oldDoc.attrs)
				return oldDoc;
			else {
				if (newSchema != adjustedSchema) {
					// An extended schema is registered once, then becomes the starting schema for
					// the following documents of this enumeration.
					newSchema = inMemorySchemas.registerSchema(newSchema);
					adjustedSchema = newSchema;
				}
				// The clone receives the new schema and attributes; the fields of the source
				// document object are not reassigned.
				FtsDocument newDoc = oldDoc.clone();
				newDoc.schema = newSchema;
				newDoc.attrs = newAttrs;
				return newDoc;
			}
		}

		public IKnownSize asKnownSize() {
			return props.asKnownSize();
		}

		public boolean isInfinityItems() {
			return props.isInfinityItems();
		}

		public ICanSkip asCanSkip() {
			return props.asCanSkip();
		}

		@Override
		public void close() {
			// Closing the adjuster closes the source enumeration.
			en.close();
		}
	}

	protected IFtsDocSchema adjustSchema(IFtsDocSchema schema) {
		// Throws FtsUniqueKeyNotFoundInSchema when no attribute definition is a unique key.
		if (!Units.hasUniqueKey(schema))
			throw new FtsUniqueKeyNotFoundInSchema();

		IFtsDocSchema adjustedSchema = Units.makeUniqueKeyStored(schema);
		adjustedSchema = Units.mergeNewSchema(adjustedSchema, persistentSchemas, inMemorySchemas);
		return adjustedSchema;
	}

	@Override
	public IFtsIndexSchemas getInMemorySchemas() {
		return inMemorySchemas;
	}

	@OnlyUnits
	public static class Units {

		/**
		 * Returns the persistent schema itself when it already covers newSchema, and registers
		 * nothing. If no nearest schema is found, mergeSchemas returns newSchema, which is then
		 * registered in memory.
		 */
		public static IFtsDocSchema mergeNewSchema(IFtsDocSchema newSchema, IFtsIndexSchemas persistentSchemas, IFtsIndexSchemas inMemorySchemas) {
			IFtsDocSchema oldSchema = persistentSchemas.findNearestSchema(newSchema);
			IFtsDocSchema mergedSchema = mergeSchemas(oldSchema, newSchema);
			if (mergedSchema == oldSchema)
				return oldSchema;
			else
				return inMemorySchemas.registerSchema(mergedSchema);
		}

		/**
		 * Example: old attrs {a,b}, fields {f}; new attrs {a,b,c}, fields {f,g}, with a, b and f
		 * equal under Merge: new is returned. New attrs {a} equal to old: old is returned. New has
		 * a changed a: a merged schema with the next version id is built.
		 */
		public static IFtsDocSchema mergeSchemas(IFtsDocSchema oldSchema, IFtsDocSchema newSchema) {
			if (oldSchema == null)
				return newSchema;

			if (newSchema == null || newSchema == oldSchema)
				return oldSchema;

			final Map<String, IFtsAttrDef> oldAttrs = oldSchema.getAttrs();
			final Map<String, IFtsAttrDef> newAttrs = newSchema.getAttrs();
			final Map<String, IFtsFieldDef> oldFields = oldSchema.getFields();
			final Map<String, IFtsFieldDef> newFields = newSchema.getFields();

			// Strict on both counts. If new has more attributes but the same number of fields,
			// this shortcut is skipped, and the merge path below may build a new version.
			if (oldAttrs.size() < newAttrs.size() && oldFields.size() < newFields.size()) {

				// проверяем, возможно все атрибуты и поля старой схемы уже в новой схеме
				Map<String, IFtsAttrDef> diffOldAttrs = MapTools.diffRight(newAttrs, oldAttrs, FtsAttrDef.Merge::equals);
				Map<String, IFtsFieldDef> diffOldFields = MapTools.diffRight(newFields, oldFields, FtsFieldDef.Merge::equals);
				if (diffOldAttrs.isEmpty() && diffOldFields.isEmpty())
					return newSchema;
			}

			Map<String, IFtsAttrDef> diffNewAttrs = MapTools.diffRight(oldAttrs, newAttrs, FtsAttrDef.Merge::equals);
			Map<String, IFtsFieldDef> diffNewFields = MapTools.diffRight(oldFields, newFields, FtsFieldDef.Merge::equals);
			if (diffNewAttrs.isEmpty() && diffNewFields.isEmpty())
				return oldSchema;

			// The old maps are copied, so oldSchema is untouched; new entries that differ override
			// old ones.
			FtsDocSchema mergedSchema = new FtsDocSchema(FtsSchemaId.nextVersion(oldSchema.getId()));
			mergedSchema.attrs = new HashMap<>(oldAttrs);
			mergedSchema.attrs.putAll(diffNewAttrs);
			mergedSchema.fields = new HashMap<>(oldFields);
			mergedSchema.fields.putAll(diffNewFields);

			return mergedSchema;
		}

		public static boolean hasUniqueKey(IFtsDocSchema schema) {
			for (IFtsAttrDef attr : schema.getAttrs().values()) {
				if (attr.isUniqueKey())
					return true;
			}
			return false;
		}

		/**
		 * Every unique-key definition needs a non-null attribute in the map, or
		 * FtsUniqueKeyNotFoundInDocument is thrown.
		 */
		public static void checkUniqueKeyAttrs(IFtsDocSchema schema, Map<String, FtsAttr> attrs) {
			for (IFtsAttrDef attrDef : schema.getAttrs().values()) {
				if (!attrDef.isUniqueKey())
					continue;

				String id = attrDef.getId();
				FtsAttr attr = attrs.get(id);
				if (attr == null)
					throw new FtsUniqueKeyNotFoundInDocument(id);
			}
		}

		public static FtsBadDocument newFtsBadDocument(FtsDocset docset, FtsDocument doc) {
			FtsBadDocument bd = new FtsBadDocument();
			bd.doc = doc;
			bd.docset = docset;
			// A fresh record with no bad attributes and no exception; the default resolver returns
			// such a record as is.
			bd.badAttrs = null;
			bd.exception = null;
			return bd;
		}

		/**
		 * The wrong types themselves are dropped; each listed attribute gets the same generic
		 * exception. The passed record is modified and returned.
		 */
		public static FtsBadDocument setWrongTypes(FtsBadDocument doc, Map<String, FtsType> wrongTypes) {
			Map<String, Exception> attrs = new HashMap<>();
			for (Map.Entry<String, FtsType> kv : wrongTypes.entrySet())
				attrs.put(kv.getKey(), new FtsException("Can not match attribute type with schema."));

			doc.badAttrs = attrs;
			return doc;
		}

		/**
		 * Adds a definition for each document attribute that has a type and is missing from the
		 * schema. The schema is copied only on the first addition; otherwise the same instance is
		 * returned.
		 */
		public static IFtsDocSchema completeSchema(IFtsDocSchema schema, final Map<String, FtsAttr> docAttrs) {
			IFtsDocSchema.IBuilder newSchema = null;
			for (FtsAttr docAttr : docAttrs.values()) {

				if (docAttr.type == null)
					continue; // без заданного типа в значении, ничего не делаем

				IFtsAttrDef schemaAttr = schema.getAttrs().get(docAttr.id);

				if (schemaAttr != null)
					continue; // ок, ничего не проверяем

				if (newSchema == null)
					newSchema = schema.copy();

				FtsAttrDef def = FtsAttrDef.of(docAttr);
				newSchema.setAttr(def);
			}

			return newSchema != null ? newSchema.get() : schema;
		}

		/**
		 * Example: schema says Int32 and the document says Text, so the attribute is retyped to
		 * Int32 and {id: Text} is reported. If the document type is null or Unknown, it is retyped
		 * but not reported.
		 */
		public static Map<String, FtsType> addTypes(IFtsDocSchema schema, final MapCopyOnWrite<String, FtsAttr> docAttrs) {

			MapSeldomPut<String, FtsType> changedTypes = new MapSeldomPut<>();

			// The keys are copied because entries are replaced while looping.
			LineList<String> ids = LineList.copy(docAttrs.result.keySet());
			for (String id : ids) {

				FtsAttr docAttr = docAttrs.get(id);
				IFtsAttrDef schemaAttr = schema.getAttrs().get(docAttr.id);
				if (schemaAttr == null)
					continue; // такой атрибут не настроен в схеме

				FtsType validType = schemaAttr.getType();
				if (validType == null || validType == FtsType.Unknown)
					continue; // не установлен или не задан тип

				if (docAttr.type == validType)
					continue; // ок

				FtsAttr newAttr = docAttr.clone();
				newAttr.type = validType;
				docAttrs.put(newAttr.id, newAttr);

				if (docAttr.type != null && docAttr.type != FtsType.Unknown)
					changedTypes.put(docAttr.id, docAttr.type);
			}

			return changedTypes.getMap();
		}

		/**
		 * Результат будет возвращен в переданных attrs.
		 */
		public static void mergePartAttrs(IFtsDocumentCache docCache, FtsDocument doc, FtsUniqueKey docUniqueKey, final MapCopyOnWrite<String, FtsAttr> attrs) {
			// A hit refreshes the entry's time, so it is not evicted by age. putIfAbsent keeps the
			// document's own values over cached ones.
			FtsDocCacheEntry prev = docCache.get(docUniqueKey);
			if (prev == null)
				return;

			prev.time = System.currentTimeMillis();
			for (Map.Entry<String, FtsAttr> e : prev.attrs.entrySet())
				attrs.putIfAbsent(e.getKey(), e.getValue());
		}

		/**
		 * Unique-key definitions that are not stored are replaced by stored copies; the schema is
		 * copied lazily and returned unchanged if none needs it.
		 */
		public static IFtsDocSchema makeUniqueKeyStored(IFtsDocSchema schema) {
			IFtsDocSchema.IBuilder schemaBuilder = null;
			for (IFtsAttrDef attr : schema.getAttrs().values()) {
				if (attr.isUniqueKey() && !attr.isStored()) {
					if (schemaBuilder == null)
						schemaBuilder = schema.copy();
					schemaBuilder.setAttr(attr.copy().setStored(true).get());
				}
			}

			return schemaBuilder != null ? schemaBuilder.get() : schema;
		}

		public static void makeUniqueKeyStored(final MapCopyOnWrite<String, FtsAttr> attrs, IFtsDocSchema schema) {
			for (IFtsAttrDef attrDef : schema.getAttrs().values()) {
				// Processes definitions that are a unique key or stored. A present attribute not
				// yet flagged stored is replaced by a stored copy with the same value and type.
				if (!attrDef.isUniqueKey() && !attrDef.isStored())
					continue;

				attrs.computeIfPresent(attrDef.getId(), (id, attr) -> attr.stored ? attr : FtsAttr.of(id, attr.value, true, attr.type));
			}
		}

		/**
		 * Only absent attributes get a default, with the stored flag and type taken from the
		 * definition; the value is converted later by textToInnerTypes.
		 */
		public static void addDefaultValues(final MapCopyOnWrite<String, FtsAttr> attrs, IFtsDocSchema schema) {
			for (IFtsAttrDef attrDef : schema.getAttrs().values()) {
				Object defValue = attrDef.getDefaultValue();
				if (defValue != null)
					attrs.computeIfAbsent(attrDef.getId(), id -> FtsAttr.of(id, defValue, attrDef.isStored(), attrDef.getType()));
			}
		}

		/**
		 * Only String values are converted; an empty string becomes null. Conversion failures are
		 * collected by attribute id, and the mapping returns null for that attribute. getJavaType
		 * is outside the try, so a type without a Java class throws rather than being collected.
		 */
		public static Map<String, Exception> textToInnerTypes(INeedTextConvert converters, final MapCopyOnWrite<String, FtsAttr> attrs) {
			MapSeldomPut<String, Exception> badAttrs = new MapSeldomPut<>();

			// Keys are copied because computeIfPresent replaces entries during the loop.
			LineList<String> keys = LineList.copy(attrs.result.keySet());
			for (String key : keys) {
				attrs.computeIfPresent(key, (id, attr) -> {
					Object value = attr.value;
					if (!(value instanceof String))
						return attr;

					Class<?> toType = FtsTypeMapper.getJavaType(attr.type);
					IDirectConvert<String, ?> convert = converters.fromText(toType);
					String valueText = (String) value;

					FtsAttr newAttr = null;
					try {
						newAttr = attr.clone();
						newAttr.value = valueText.isEmpty() ? null : convert.convert(valueText);
					} catch (RuntimeException e) {
						badAttrs.put(attr.id, e);
						newAttr = null;
					}
					return newAttr;
				});
			}
			return badAttrs.getMap();
		}
	}
}
