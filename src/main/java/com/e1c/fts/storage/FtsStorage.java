/*
 * Keeps a case-insensitive map from database source ids to their file info, spread across several
 * root folders. The constructor fills the map by asking one finder per root to enumerate existing
 * databases. createDatabase and removeEmptyDatabase change the map through ConcurrentHashMap's
 * per-key computeIfAbsent and compute, doing the folder work inside those callbacks so that calls
 * for the same id run one at a time. New databases go to a root chosen from the id's hash and its
 * free space.
 */
package com.e1c.fts.storage;

import com.e1c.base.BoxedValue;
import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.base.id.IOrderedId;
import com.e1c.base.id.IgnoreCaseId;
import com.e1c.core.collection.BucketIndex;
import com.e1c.core.collection.Flow;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.exception.FtsDataFolderNotFoundException;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.exception.FtsSourceNotFoundException;
import com.e1c.fts.api.storage.FtsDbLocation;
import com.e1c.fts.api.storage.IFtsDbFilesInfo;
import com.e1c.fts.api.storage.IFtsDbFinder;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.meta.Threadsafe;

import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

@Threadsafe 
public class FtsStorage implements IFtsStorage
{
	protected final LineList<String> rootFolders;
	protected final Map<IOrderedId, IFtsDbFilesInfo> dbInfoMap;
	protected final IFtsInfoFactory infoFactory;
	
	public FtsStorage(IReadList<String> rootFolders, IFtsInfoFactory infoFactory)
	{
		this.infoFactory = Objects.requireNonNull(infoFactory);
		this.rootFolders = LineList.copy(rootFolders);
		this.dbInfoMap = new ConcurrentHashMap<>();
		
		// Fill dbInfoMap by finders per root folder
		LineList<IFtsDbFilesInfo> dbInfos = new LineList<>();
		
		for (String rootFolder : this.rootFolders)
		{
			IFtsDbFinder finder = infoFactory.createDbFinder(rootFolder);
			Enumeration<FtsDbLocation> dbLocations = finder.findDataBases();
			
			while (dbLocations.hasMoreElements())
			{
				FtsDbLocation dbLocation = dbLocations.nextElement();
				IFtsDbFilesInfo dbFilesInfo = infoFactory.createDbFilesInfo(dbLocation);
				
				// Keys ignore case, so two databases whose names differ only in case, or repeat
				// across roots, keep only the one found last.
				dbInfoMap.put(IgnoreCaseId.of(dbLocation.dbName), dbFilesInfo);				
			}
		}		
	}
	
	@Override
	public IFtsDbFilesInfo getDatabaseInfo(String sourceId) throws FtsSourceNotFoundException
	{
		IFtsDbFilesInfo info = dbInfoMap.get(IgnoreCaseId.of(sourceId));
		if (info == null)
			throw new FtsSourceNotFoundException(sourceId);
		
		return info;
	}
	
	@Override
	public MaybeNew<IFtsDbFilesInfo> createDatabase(FtsDbInitParams params) throws FtsFreeSpaceNotEnoughException
	{		
		MaybeNew<IFtsDbFilesInfo> ret = new MaybeNew<>(null, false);
		
		IFtsDbFilesInfo dbInfo = dbInfoMap.computeIfAbsent(IgnoreCaseId.of(params.sourceId), (id) ->
		{
			// Set as soon as the callback runs, then replaced by the result of createNewDb, which
			// is false when the folder or info file already existed; if the id is already mapped
			// the callback never runs and isNew stays false.
			ret.isNew = true;
			
			String rootFolder = selectRootFolder(params.sourceId, params.estimatedSize);
			IFtsDbFinder finder = infoFactory.createDbFinder(rootFolder);
			
			FtsDbLocation dbLocation = finder.findExistingDataBase(params.sourceId);
			
			if (dbLocation == null)
			{
				dbLocation = finder.makeDbLocation(params.sourceId);				
			}
			
			// Throwing here adds no entry, because computeIfAbsent records nothing when its
			// function throws.
			if (dbLocation == null)
				throw new FtsDataFolderNotFoundException();
			
			IFtsDbFilesInfo dbFilesInfo = infoFactory.createDbFilesInfo(dbLocation);
			ret.isNew = createNewDb(dbFilesInfo, params);
			
			return dbFilesInfo;
		});
		
		ret.obj = dbInfo;
		return ret;
	}
	
	@Override
	public boolean removeEmptyDatabase(String sourceId)
	{
		BoxedValue<Boolean> ok = BoxedValue.of(false);
		
		// Returning null from the callback removes the entry and returning db keeps it; an unknown
		// id leaves ok false.
		dbInfoMap.compute(IgnoreCaseId.of(sourceId), (id, db) ->
		{
			if (db == null)
				return null;
			
			Enumeration<String> names = db.getIndexNames();		
			if (names.hasMoreElements())
			{
				ok.value = false;
				return db;
			}
			
			// The folder is deleted only when the database lists no index names.
			Fs.deleteFolder(db.getDbFolders().getDbFolder()); 
			ok.value = true;
			
			return null;
		});
		
		return ok.value;
	}
	
	protected boolean createNewDb(IFtsDbFilesInfo info, FtsDbInitParams params)
	{
		String dbFolder = info.getDbFolders().getDbFolder();
		// An existing database folder counts as not new, and nothing is written into it.
		if (Fs.folderExists(dbFolder))
			return false;
			
		String dbInfoFilePath = info.getDbInfoFilePath();
		Fs.createPath(info.getDbFolders().getDbFolder());
		
		if (Fs.fileExists(dbInfoFilePath))
			return false;
		
		FtsDbInfoFile file = new FtsDbInfoFile(params);
		FtsDbInfoFileWriter writer = new FtsDbInfoFileWriter();
		
		writer.writeDbInfoFile(dbInfoFilePath, file);
		return true;
	}
	
	/*****************************************************************************************************
	 * READ
	 */

	public IReadList<String> getRootFolders()
	{
		return rootFolders;
	}
	
	@Override
	public IReadList<String> getDbNames()
	{
		return Flow.of(dbInfoMap.keySet())
				.map(key -> key.toString())
				.reduce().toList();
	}
	
	public Enumeration<String> getIndexNames(String sourceId)
	{
		IFtsDbFilesInfo dbs = getDatabaseInfo(sourceId);
		return dbs.getIndexNames();
	}

	/*****************************************************************************************************
	 * MISC
	 */
	
	/***
	 * 
	 * @param estimatedLength to ignore pass 0
	 * @throws FtsFreeSpaceNotEnoughException
	 */
	protected String selectRootFolder(String sourceId, long estimatedLength)
	{
		IgnoreCaseId id = IgnoreCaseId.of(sourceId);
		IFtsDbFilesInfo dbInfo = dbInfoMap.get(id);
		
		if (dbInfo != null)
			return dbInfo.getDbFolders().getRootFolder();
		
		// The start index depends only on the root count and the id hash, so an id gets the same
		// first root while the list is unchanged.
		int index = BucketIndex.Mod.getIndex(rootFolders.knownSize(), id.hashCode());
		
		// A length of zero or less skips the free-space check and takes the hashed root directly.
		if (estimatedLength <= 0)
			return rootFolders.get(index);
		
		String selectedRoot = null;
		long freeSpace = 0;
		
		for (int i = 0; i < rootFolders.size(); i++)
		{
			// Roots are probed round-robin from the hashed one; with three roots and index 2 the
			// order is 2, 0, 1.
			int nextIndex = (index + i) % rootFolders.size();
			selectedRoot = rootFolders.get(nextIndex);
			
			freeSpace = Fs.getFreeSpace(selectedRoot);
			// Example: 800 free bytes leave 700 usable, so an estimate of 700 fits but 701 moves
			// on to the next root.
			freeSpace -= freeSpace / 8; // keep 1/8 of the free space in reserve
			
			if (freeSpace >= estimatedLength)
				return selectedRoot;
		}
		
		// The reported available bytes belong to the last root probed, not the largest.
		throw new FtsFreeSpaceNotEnoughException(Str.concat("Free space is not enough to create DB '", sourceId, 
				"'. Required bytes: ", estimatedLength, ", available bytes: ", freeSpace));
	}
}
