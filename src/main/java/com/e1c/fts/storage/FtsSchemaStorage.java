/*
 * Stores document schemas as one XML file per schema version in one folder, named from a fixed
 * prefix, the version and an extension. Saving writes a temporary file in that folder and then
 * swaps it in under the versioned name, removal passes the file to a backup step, and loading
 * parses files through the injected reader. Save, remove and the bulk load are synchronized on the
 * instance, while loading or checking one version is not. The static Units helpers hold the
 * naming, parsing and stream handling that the instance methods call.
 */
package com.e1c.fts.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.base.concurrent.IActionRepeater;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ActionRepeater;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.FnFilter;
import com.e1c.core.io.Fs;
import com.e1c.core.text.Str;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.model.IFtsDocSchemaReader;
import com.e1c.fts.api.model.IFtsDocSchemaWriter;
import com.e1c.fts.api.storage.IFtsSchemaStorage;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.Threadsafe;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Set;

@Threadsafe
public class FtsSchemaStorage implements IFtsSchemaStorage
{
	public final static String schemaFilePrefix = "Schema_v";
	public final static String schemaFileExt = ".xml";
	/**
	 * Whole-name pattern, applied with String.matches: the escaped dot is literal, so
	 * Schema_v7.xml matches but Schema_v7.xml.bak and Schema_vX.xml do not.
	 */
	public final static String schemaFileRegex = schemaFilePrefix + "\\d+\\" + schemaFileExt;

	
	protected final String schemaStorageFolder;
	protected final IFtsDocSchemaReader reader;
	protected final IFtsDocSchemaWriter writer;
	
	/**
	 * Separate repeaters for the replace step of saving and the backup step of removal; the public
	 * constructor gives each its own instance from newActionRepeater.
	 */
	protected final IActionRepeater replaceFileRepeater;
	protected final IActionRepeater backupFileRepeater; 
	
	public FtsSchemaStorage(String schemaStorageFolder, IFtsDocSchemaReader reader, IFtsDocSchemaWriter writer)
	{
		this(schemaStorageFolder, reader, writer, newActionRepeater(), newActionRepeater());
	}
	
	protected FtsSchemaStorage(String schemaStorageFolder, IFtsDocSchemaReader reader, IFtsDocSchemaWriter writer,
			IActionRepeater replaceFileRepeater, IActionRepeater backupFileRepeater)
	{
		this.schemaStorageFolder = Objects.requireNonNull(schemaStorageFolder);
		this.reader = Objects.requireNonNull(reader);
		this.writer = Objects.requireNonNull(writer);
		// A null repeater from a subclass falls back to a default, so the repeat calls never see
		// null, whereas folder, reader and writer fail at once with NullPointerException.
		this.replaceFileRepeater = replaceFileRepeater != null ? replaceFileRepeater : newActionRepeater();
		this.backupFileRepeater = backupFileRepeater != null ? backupFileRepeater : newActionRepeater();
	}
	
	public void createIfNotExists()
	{
		Fs.createPath(schemaStorageFolder);
	}
	
	@Override
	public synchronized void saveSchema(IFtsDocSchema schema)
	{
		createIfNotExists();
		
		String fileName = Units.getSchemaFileName(schema.getId().getSchemaVersion());
		
		try
		{
			// The schema is written in full away from the final name, and putting it in place is a
			// separate step that the repeater can run on its own.
			String tmpFile = Fs.createTempFile(schemaFilePrefix, "", schemaStorageFolder);
			
			Units.saveSchema(writer, tmpFile, schema);
			String tmpFileName = Fn.getFileName(tmpFile);
			
			replaceFileRepeater.repeat(() -> Fs.replaceFile(
					schemaStorageFolder, fileName, tmpFileName, Fs.MAKE_BACKUP));
		}
		catch (Exception ex)
		{
			// Checked exceptions from writing or replacing are rethrown unchecked, so interface
			// callers need no throws clause.
			throw ErrorWrap.toRuntimeException(ex);	
		}
	}
	
	@Override
	public synchronized void removeSchema(int schemaVersion)
	{
		String fileName = Units.getSchemaFileName(schemaVersion);
		// Removing a version with no file does nothing; an existing file is handed to
		// Fs.backupFile rather than deleted directly.
		if (!Fs.exists(schemaStorageFolder, fileName))
			return;
		
		try
		{
			backupFileRepeater.repeat(() -> Fs.backupFile(schemaStorageFolder, fileName));
		}
		catch (Exception ex)
		{
			throw ErrorWrap.toRuntimeException(ex);	
		}
	}
	
	@Override
	public synchronized ILineList<IFtsDocSchema> loadSchemas(Set<Integer> skipVersions)
	{
		try
		{
			if (!Fs.exists(schemaStorageFolder))
				return new LineList<>();
			
			return Units.loadSchemas(reader, schemaStorageFolder, schemaFileRegex, skipVersions);
		}
		catch (Exception e)
		{
			throw ErrorTools.smartWrap(e);
		}
	}

	@Override
	public ILineList<IFtsDocSchema> loadSchemas()
	{
		// Null means no version is skipped, since loadSchemas checks for null before using the
		// set.
		return loadSchemas(null);
	}
	
	@Override
	public IFtsDocSchema loadSchema(int schemaVersion)
	{
		// Not synchronized, unlike the bulk load; returns null when that version has no file.
		return Units.loadSchema(reader, schemaStorageFolder, schemaVersion);
	}
	
	@Override
	public boolean isSchemaExists(int schemaVersion)
	{
		return Units.isSchemaFileExists(schemaStorageFolder, schemaVersion);
	}
	
	/*****************************************************************************************************
	 * NEW
	 */
		
	public static IActionRepeater newActionRepeater()
	{
		return new ActionRepeater(5, 
				100, 200, 400, 800);
	}
	
	/*****************************************************************************************************
	 * UNITS
	 */
	
	@OnlyUnits
	public static class Units
	{
		public static String getSchemaFileName(int schemaVersion)
		{
			return Str.concat(schemaFilePrefix, Integer.toString(schemaVersion), schemaFileExt);
		}
		
		
		public static LineList<IFtsDocSchema> loadSchemas(IFtsDocSchemaReader reader, 
				String storageFolder, String fileRegex, Set<Integer> skipVersions)
		{
			FnFilter filter = ((p, name) -> name.matches(fileRegex));
			Enumeration<String> schemaFiles = Fs.listChildren(storageFolder, filter);
			LineList<IFtsDocSchema> schemas = new LineList<>();
			
			while (schemaFiles.hasMoreElements())
			{
				String schemaFile = schemaFiles.nextElement();
				int version = getSchemaVersion(schemaFile);
				
				// The version comes from the name before any reading, so skipped versions are
				// never opened.
				if (skipVersions != null && skipVersions.contains(version))
					continue;
				
				IFtsDocSchema schema = loadSchema(reader, schemaFile);
				schemas.add(schema);
			}
			
			// Listing order is not relied on; the result is sorted ascending by the version in
			// each parsed schema id.
			sortByVersion(schemas);
			return schemas;
		}
		
		public static void sortByVersion(List<IFtsDocSchema> schemas)
		{
			Collections.sort(schemas, (s1, s2) -> Integer.compare(
					s1.getId().getSchemaVersion(), s2.getId().getSchemaVersion()));
		}
		
		public static int getSchemaVersion(String schemaFileName)
		{
			String fileName = Fn.getFileName(schemaFileName);
			
			int verStart = schemaFilePrefix.length();
			// Example: for Schema_v12.xml the prefix length is 8, the search for '.' or '_' starts
			// at 9 and finds the dot at 10, so substring(8, 10) gives 12; a single digit also
			// works, as Schema_v3.xml has its dot at 9.
			int verEnd = Str.indexOf(fileName, c -> c == '.' || c == '_', verStart + 1);
			
			// With no separator found the version runs to the end of the name; a non-numeric rest
			// makes parseInt throw NumberFormatException.
			if (verEnd <= 0)
				verEnd = fileName.length();
			
			String versionText = fileName.substring(verStart, verEnd);
			int version = Integer.parseInt(versionText);
			
			return version;
		}
	    
	    public static IFtsDocSchema loadSchema(IFtsDocSchemaReader reader, String schemaPath)
	    {
	    	int version = getSchemaVersion(schemaPath);
	    
	    	try (InputStream stream = new FileInputStream(schemaPath))
		    {
		    	return reader.readSchema(stream, version);
		    }
	    	catch (Exception e)
			{
				throw ErrorTools.smartWrap(e);
			}
	    }
	    
	    public static boolean isSchemaFileExists(String parentFolder, int schemaVersion)
	    {
	    	String fileName = getSchemaFileName(schemaVersion);
	    	String schemaPath = Fn.buildPath(parentFolder, fileName);
	    	return Fs.fileExists(schemaPath);
	    }
	    
	    public static IFtsDocSchema loadSchema(IFtsDocSchemaReader reader, String parentFolder, int schemaVersion)
	    {
	    	String fileName = getSchemaFileName(schemaVersion);
	    	String schemaPath = Fn.buildPath(parentFolder, fileName);
	    	
	    	// A missing file yields null, while a file that exists but fails to read is rethrown
	    	// wrapped.
	    	if (!Fs.fileExists(schemaPath))
	    		return null;
	    	
	    	try (InputStream stream = new FileInputStream(schemaPath))
		    {
		    	return reader.readSchema(stream, schemaVersion);
		    }
	    	catch (Exception e)
			{
				throw ErrorTools.smartWrap(e);
			}
	    }
	    
	    public static void saveSchema(IFtsDocSchemaWriter writer, String schemaPath, IFtsDocSchema schema)
	    {
	    	try (OutputStream stream = new FileOutputStream(schemaPath))
			{
	    		writer.writeSchema(stream, schema);
			}
	    	catch (Exception e)
			{
				throw ErrorTools.smartWrap(e);
			}
	    }
	}
}
