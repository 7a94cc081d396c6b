/*
 * Holds the versioned document schemas of one index in memory, optionally backed by a schema
 * storage, and finds the held schema that matches or most resembles a given one. registerSchema
 * gives a new schema version lastVersion + 1 and saves it. Lookups check storage for a newer
 * version only when more than minTimeBetweenUpdates ms have passed since lastUpdated. Two side
 * indexes, attribute and field Merge keys to versions and attribute id to types, change together
 * with the schema map on every add or remove, and all of them are guarded by one read-write lock.
 */
package com.e1c.fts.core;

import com.e1c.base.KeyValue;
import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.ILock;
import com.e1c.base.concurrent.IReadWriteTryLock;
import com.e1c.base.concurrent.ITryLock;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsFieldDef;
import com.e1c.fts.api.model.IFtsSchemaId;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Threadsafe
public class FtsIndexSchemas implements IFtsIndexSchemas
{
    
    /**
     * Read side of the lock made in the constructor; lookups share it, while registration, removal
     * and refresh take the write side.
     */
    protected final ILock readLock;
    
    protected final ITryLock writeLock;
    
    protected final String indexName;
    
    /**
     * Time in ms of the last storage load or check; volatile because tryUpdateSchemas reads and
     * writes it without holding the lock.
     */
    protected volatile long lastUpdated = 0;
    
    /**
     * Minimum gap in ms between storage checks; one minute with the two-argument constructor.
     */
    protected final int minTimeBetweenUpdates;
    
    /**
     * Highest version held, or 0 when none is held. It changes only under the write lock or in the
     * constructor.
     */
    protected int lastVersion = 0;
    
    protected final Map<Integer, IFtsDocSchema> schemas = new HashMap<>();
    
    /**
     * Attribute Merge key to the versions whose schemas contain an attribute with that key;
     * findMatchingSchema intersects these sets and findNearestSchema counts hits in them.
     */
    protected final Map<Object, Set<Integer>> attrVersions = new HashMap<>();
    
    /**
     * Attribute id to each type it has had, paired with the version that created the entry (key)
     * and how many held schemas use that type (value).
     */
    protected final Map<String, Map<FtsType, KeyValue<Integer, Integer>>> attrTypes = new HashMap<>();
    
    /**
     * Field Merge key to the versions whose schemas contain a field with that key; used like
     * attrVersions.
     */
    protected final Map<Object, Set<Integer>> fieldVersions = new HashMap<>();
    
	protected final IFtsSchemaStorage schemaStorage;
	
	
	public FtsIndexSchemas(String indexName, IFtsSchemaStorage schemaStorage)
    {
        this(indexName, schemaStorage, Duration.ofMinutes(1));
    }
	
    public FtsIndexSchemas(String indexName, IFtsSchemaStorage schemaStorage, Duration minTimeBetweenUpdates)
    {
        IReadWriteTryLock lock = new ReadWriteLocker(new ReentrantReadWriteLock());
		this.readLock = lock.readLock();
		this.writeLock = lock.writeLock();
        this.indexName = Objects.requireNonNull(indexName);
        this.schemaStorage = schemaStorage;
        // Stored as int ms; toIntExact throws ArithmeticException for a gap above
        // Integer.MAX_VALUE ms, about 24.8 days.
        this.minTimeBetweenUpdates = Math.toIntExact(minTimeBetweenUpdates.toMillis());
        // With null storage nothing is loaded, saved or polled, and the schemas exist only in
        // memory.
        if (schemaStorage != null)
            loadSchemas(schemaStorage);
    }
	
	/**
	 * Fills all maps without taking the lock; it runs from the constructor, before other threads
	 * can see the instance.
	 */
	protected void loadSchemas(IFtsSchemaStorage schemaStorage)
    {
        lastUpdated = System.currentTimeMillis();
        List<IFtsDocSchema> loadedSchemas = schemaStorage.loadSchemas();
        int lastVer = 0;
        for (IFtsDocSchema schema : loadedSchemas)
        {
            int ver = schema.getId().getSchemaVersion();
            if (lastVer < ver)
                lastVer = ver;
            schemas.put(ver, schema);
            addSchemaVersions(schema);
            addAttrsTypes(schema);
        }
        // lastVersion becomes the highest loaded version, e.g. versions 1, 3, 2 give 3; an empty
        // storage leaves it 0.
        lastVersion = lastVer;
    }
	
	public String getIndexName()
    {
        return indexName;
    }
	
	@Override
	public IFtsDocSchema getSchema(int version)
	{
        // Newer versions may be pulled from storage first; an unknown version returns null.
        tryUpdateSchemas();
        
        readLock.lock();
        try
        {
            return getSchemaNoSync(version);
        }
        finally
        {
            readLock.unlock();
        }
	}
	
	@Override
	@ReturnNull
	public IFtsDocSchema getLastSchema()
	{
	    tryUpdateSchemas();
	    
	    readLock.lock();
	    try
	    {
	        // Null when nothing is held, since lastVersion is then 0 and the map is empty.
	        return getSchemaNoSync(lastVersion);
	    }
	    finally
	    {
	        readLock.unlock();
	    }
	}
	
	public int getLastVersion()
	{
	    readLock.lock();
	    try
	    {
	        return lastVersion;
	    }
	    finally
	    {
	        readLock.unlock();
	    }
	}
	
	@Override
	public IFtsDocSchema registerSchema(IFtsDocSchema schema)
	{
        // Returns the held equivalent if there is one, instead of adding a duplicate. This runs
        // before the write lock is taken, and findMatchingSchema takes the read lock itself.
        IFtsDocSchema oldSchema = findMatchingSchema(schema);
        if (oldSchema != null)
            return oldSchema;
        
		writeLock.lock();
		try
		{
            lastUpdated = System.currentTimeMillis();
            // Pulls versions saved to storage since the last load, so the new number follows them,
            // e.g. lastVersion 4 here with version 5 in storage makes the new schema 6.
            loadNewSchemas();
            int ver = lastVersion + 1;
            IFtsDocSchema newSchema = schema.changeVersion(ver);
            schemas.put(ver, newSchema);
            lastVersion = ver;
            addSchemaVersions(newSchema);
            addAttrsTypes(newSchema);
            // Saved while the write lock is still held, so no other registration on this instance
            // can take the same version in between.
            saveSchema(newSchema);
            return newSchema;
		}
		finally
		{
			writeLock.unlock();
		}
	}
    
    protected int tryUpdateSchemas()
    {
        long now = System.currentTimeMillis();
        
        // Returns 0 at once when at most minTimeBetweenUpdates ms have passed, e.g. with 60000 ms
        // a call 30000 ms after the last check does nothing.
        if (now - lastUpdated <= minTimeBetweenUpdates)
            return 0;
        
        // A single existence probe decides whether a full load is worth taking the write lock. On
        // this no-news path the timer is reset.
        if (!hasNewSchemas())
        {
            lastUpdated = now;
            return 0;
        }
        
        // tryLock instead of lock keeps lookups from waiting on a refresh. If the write lock
        // cannot be had at once, callers read what is already loaded, and lastUpdated stays
        // unchanged, so the next call tries again.
        if (!writeLock.tryLock())
            return 0;
        try
        {
            return loadNewSchemas();
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    /**
     * Probes only version lastVersion + 1; always false for an in-memory instance.
     */
    protected boolean hasNewSchemas()
    {
        return (schemaStorage != null
            && schemaStorage.isSchemaExists(lastVersion + 1));
    }
    
    /**
     * Called with the write lock held. Passes the held version set to storage, indexes each
     * returned schema whose version is not held yet, and returns how many were added, e.g. 3
     * returned with 1 already held gives 2.
     */
    protected int loadNewSchemas()
    {
        if (schemaStorage == null)
            return 0;
        
        Set<Integer> oldSchemas = schemas.keySet();
        ILineList<IFtsDocSchema> newSchemas = schemaStorage.loadSchemas(oldSchemas);
        int newLastVer = lastVersion;
        int nAlreadyPresent = 0;
        
        for (IFtsDocSchema sh : newSchemas)
        {
            int ver = sh.getId().getSchemaVersion();
            // putIfAbsent keeps the schema already held, so its keys and type counts are not added
            // twice.
            IFtsDocSchema prev = schemas.putIfAbsent(ver, sh);
            if (prev == null)
            {
                if (ver > newLastVer)
                    newLastVer = ver;
                
                addSchemaVersions(sh);
                addAttrsTypes(sh);
            }
            else
                nAlreadyPresent++;
        }
        
        if (lastVersion != newLastVer)
            lastVersion = newLastVer;
        
        return newSchemas.size() - nAlreadyPresent;
    }
	
	@Override
	public IFtsDocSchema removeSchema(IFtsDocSchema schema)
	{
        // Removal works only on in-memory instances; with a storage it always throws.
        if (schemaStorage != null)
            throw new UnsupportedOperationException("Removing schemas from storage is not allowed!");
		IFtsSchemaId schemaId = schema.getId();
		if (!indexName.equals(schemaId.getIndexName()))
			throw new IllegalArgumentException("Illegal index: " + schemaId.getIndexName());
		
		int version = schemaId.getSchemaVersion();
		
        writeLock.lock();
        try
        {
            // Only the exact instance held for that version is removed, by identity. Any other
            // object returns null and changes nothing.
            if (schemas.get(version) != schema)
                return null;
            
            IFtsDocSchema removed = schemas.remove(version);
            // Removing the top version lowers lastVersion to the highest one left, or to 0 when
            // none remain, e.g. removing 5 from {2, 5} leaves 2.
            if (version == lastVersion)
                lastVersion = schemas.keySet().stream().max(Integer::compare).orElse(0);
            
            // Undoes what addSchemaVersions and addAttrsTypes recorded for this schema's
            // attributes and, below, its fields.
            for (IFtsAttrDef attr : removed.getAttrs().values())
            {
                Object attrKey = FtsAttrDef.Merge.getKey(attr);
                Set<Integer> vers = attrVersions.get(attrKey);
                vers.remove(version);
				
				Map<FtsType, KeyValue<Integer, Integer>> types = attrTypes.get(attr.getId());
				types.compute(attr.getType(), (type, info) ->
				{
					if (info != null)
					{
						// Decrements the usage count in place; when it reaches 0 the type is
						// dropped from that id's map.
						Integer count = --info.value;
						if (count <= 0)
							return null;
					}
					return info;
				});
            }
            
            for (IFtsFieldDef field : removed.getFields().values())
            {
                Object fieldKey = FtsFieldDef.Merge.getKey(field);
                Set<Integer> vers = fieldVersions.get(fieldKey);
                vers.remove(version);
			}
            
            return removed;
        }
        finally
        {
            writeLock.unlock();
        }
	}
	
    @Override
    public IFtsDocSchema findMatchingSchema(IFtsDocSchema schema)
    {
        // Throws IllegalArgumentException when the schema names another index.
        checkIndexName(schema);
        tryUpdateSchemas();
        
        readLock.lock();
        try
        {
            if (schemas.isEmpty())
                return null;
            
            // The exact held instance returns itself without a key search.
            if (containsSchemaNoSync(schema))
                return schema;
            
            // null means no restriction yet. Each attribute and field key then narrows the set to
            // the versions containing that key, and the newest survivor wins, e.g. key sets {1, 2,
            // 4} and {2, 4} leave {2, 4} and give version 4.
            Set<Integer> versions = null;
            
            versions = getVersionsForAttrs(versions, schema.getAttrs().values());
            versions = getVersionsForFields(versions, schema.getFields().values());
            
            // null when the schema has no attributes and no fields; empty when some key is in no
            // held version.
            if (versions == null || versions.isEmpty())
                return null;
            
            int max = -1;
            for (int v : versions)
            {
                if (v > max)
                    max = v;
            }
            
            return getSchemaNoSync(max);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    @Override
    @ReturnNull
    public IFtsDocSchema findNearestSchema(IFtsDocSchema schema)
    {
        checkIndexName(schema);
        tryUpdateSchemas();
        
        readLock.lock();
        try
        {
            if (schemas.isEmpty())
                return null;
            
            if (containsSchemaNoSync(schema))
                return schema;
            
            // With one schema held, that schema is the nearest.
            if (schemas.size() == 1)
                return getLastSchema();
            
            // Version to the number of the given schema's attribute and field keys it contains;
            // each shared key adds one.
            Map<Integer, Integer> vers = new HashMap<>();
            
            for (IFtsAttrDef attr : schema.getAttrs().values())
            {
                Object attrKey = FtsAttrDef.Merge.getKey(attr);
                Set<Integer> attrVers = attrVersions.get(attrKey);
                if (attrVers != null)
                {
                    for (Integer ver : attrVers)
                    {
                        vers.compute(ver, (k, v) -> v == null ? 1 : v + 1);
                    }
                }
            }
            
            for (IFtsFieldDef field : schema.getFields().values())
            {
                Object fieldKey = FtsFieldDef.Merge.getKey(field);
                Set<Integer> fieldVers = fieldVersions.get(fieldKey);
                if (fieldVers != null)
                {
                    for (Integer ver : fieldVers)
                    {
                        vers.compute(ver, (k, v) -> v == null ? 1 : v + 1);
                    }
                }
            }
            
            // No key is shared with any version, so the newest schema is the fallback.
            if (vers.isEmpty())
                return getLastSchema();
            
            LineList<Map.Entry<Integer, Integer>> sortedVers = LineList.copy(vers.entrySet());
            // Most shared keys first, then the higher version, e.g. counts {3: 2, 5: 2, 4: 1} pick
            // version 5.
            sortedVers.sort((e1, e2) ->
            {
                int count1 = e1.getValue();
                int count2 = e2.getValue();
                int countComp = Integer.compare(count2, count1); // From
										// MAX to
										// MIN
                if (countComp != 0)
                    return countComp;
                
                int ver1 = e1.getKey();
                int ver2 = e2.getKey();
                
                return Integer.compare(ver2, ver1); // From MAX to MIN
            });
            
            int version = sortedVers.get(0).getKey();
            return getSchemaNoSync(version);
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    protected void checkIndexName(IFtsDocSchema schema)
    {
        IFtsSchemaId schemaId = schema.getId();
        if (!indexName.equals(schemaId.getIndexName()))
            throw new IllegalArgumentException("Illegal index: " + schemaId.getIndexName());
    }
    
    /**
     * An empty set passed in means nothing can match, so it comes back unchanged. The loop stops
     * at the first key that empties the set, and with no attributes a null set comes back as null.
     */
    protected Set<Integer> getVersionsForAttrs(Set<Integer> vers, Collection<IFtsAttrDef> attrs)
    {
        if (vers != null && vers.isEmpty())
            return vers;
        
        for (IFtsAttrDef attr : attrs)
        {
            vers = getVersionsForAttr(vers, attr);
            if (vers.isEmpty())
                break;
        }
        
        return vers;
    }
    
    /**
     * An unknown key yields a new empty set, which ends the search. The first known key is copied,
     * so the later retainAll calls narrow the copy and leave attrVersions unchanged.
     */
    protected Set<Integer> getVersionsForAttr(Set<Integer> vers, IFtsAttrDef attr)
    {
        Object attrKey = FtsAttrDef.Merge.getKey(attr);
        Set<Integer> attrVers = attrVersions.get(attrKey);
        
        if (attrVers == null)
            return new HashSet<>();
        
        if (vers == null)
            return new HashSet<>(attrVers);
        
        vers.retainAll(attrVers);
        return vers;
    }
    
    protected Set<Integer> getVersionsForFields(Set<Integer> vers, Collection<IFtsFieldDef> fields)
    {
        if (vers != null && vers.isEmpty())
            return vers;
        
        for (IFtsFieldDef field : fields)
        {
            vers = getVersionsForField(vers, field);
            if (vers.isEmpty())
                break;
        }
        
        return vers;
    }
    
    /**
     * Same rule as getVersionsForAttr, applied to field keys and fieldVersions.
     */
    protected Set<Integer> getVersionsForField(Set<Integer> vers, IFtsFieldDef field)
    {
        Object fieldKey = FtsFieldDef.Merge.getKey(field);
        Set<Integer> fieldVers = fieldVersions.get(fieldKey);
        
        if (fieldVers == null)
            return new HashSet<>();
        
        if (vers == null)
            return new HashSet<>(fieldVers);
        
        vers.retainAll(fieldVers);
        return vers;
    }
    
	protected void saveSchema(IFtsDocSchema newSchema)
	{
		if (schemaStorage != null)
			schemaStorage.saveSchema(newSchema);
	}
	
	/**
	 * Adds this schema's version to the set of each of its attribute and field Merge keys,
	 * creating sets as needed. It runs in the constructor or under the write lock.
	 */
	protected void addSchemaVersions(IFtsDocSchema schema)
	{
		int version = schema.getId().getSchemaVersion();
		for (IFtsAttrDef attr : schema.getAttrs().values())
		{
			Object attrKey = FtsAttrDef.Merge.getKey(attr);
			attrVersions.compute(attrKey, (key, vers) ->
			{
				if (vers == null)
					vers = new HashSet<>();
				vers.add(version);
				return vers;
			});
		}
		
		for (IFtsFieldDef field : schema.getFields().values())
		{
			Object fieldKey = FtsFieldDef.Merge.getKey(field);
			fieldVersions.compute(fieldKey, (key, vers) ->
			{
				if (vers == null)
					vers = new HashSet<>();
				vers.add(version);
				return vers;
			});
		}
	}
	
	/**
	 * Counts one use of each attribute's id and type pair. The first use records its version as
	 * the key, e.g. an id with the same type in versions 2 and 3, added in that order, holds key 2
	 * and count 2.
	 */
	protected void addAttrsTypes(IFtsDocSchema schema)
	{
		int version = schema.getId().getSchemaVersion();
		for (IFtsAttrDef attr : schema.getAttrs().values())
		{
			Map<FtsType, KeyValue<Integer, Integer>> types =
				attrTypes.computeIfAbsent(attr.getId(), s -> new EnumMap<>(FtsType.class));
			types.compute(attr.getType(), (type, info) ->
			{
				if (info == null)
					info = new KeyValue<>(version, 0);
				info.value++;
				return info;
			});
		}
	}
	
	/**
	 * True only when this exact instance is held for its version. No storage refresh is made.
	 */
	@Override
	public boolean contains(IFtsDocSchema schema)
	{
	    readLock.lock();
	    try
	    {
	        return containsSchemaNoSync(schema);
	    }
	    finally
	    {
	        readLock.unlock();
	    }
	}
	
	public boolean isEmpty()
	{
	    readLock.lock();
	    try
	    {
	        return schemas.isEmpty();
	    }
	    finally
	    {
	        readLock.unlock();
	    }
	}
	
	@Override
	public Set<FtsType> getAttrTypes(String attrId)
	{
		readLock.lock();
		try
		{
			Map<FtsType, KeyValue<Integer, Integer>> types = attrTypes.get(attrId);
			// An unknown attribute id gives an empty set.
			if (types == null)
				return Collections.emptySet();
			Set<FtsType> res = EnumSet.noneOf(FtsType.class);
			// A read-only copy taken under the lock, so later changes do not reach the caller.
			res.addAll(types.keySet());
			return Collections.unmodifiableSet(res);
		}
		finally
		{
			readLock.unlock();
		}
	}
	
	/**
	 * Identity comparison, so an equal but distinct object counts as not held. Callers hold the
	 * lock.
	 */
	protected boolean containsSchemaNoSync(IFtsDocSchema schema)
	{
	    return getSchemaNoSync(schema.getId().getSchemaVersion()) == schema;
	}
	
    protected IFtsDocSchema getSchemaNoSync(int version)
    {
        return schemas.get(version);
    }
    
}
