/*
 * Turns an uploaded file into a one-document docset for an index. The request bytes are written to
 * a temporary file in the index's files folder and read back as UTF-8 text to become the
 * document's content. The file is deleted when the docset's enumeration is closed. The file name
 * and the docset id both come from the request's unique-key attribute values, in schema order.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.server.FtsFileRequest;
import com.e1c.fts.api.storage.IFtsIndexFoldersInfo;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class FtsBinaryDataReader {

    /**
     * Writes the request data into the index's files folder under a name built from the unique-key
     * values. Returns a docset of one document with the request attributes and the file text as
     * its content; closing it deletes the file.
     */
    public FtsDocset createDocset(IFtsDatabases dbs, FtsFileRequest request) {
        final IFtsDatabase db = dbs.getDatabase(request.sourceId);
        final IFtsIndexFoldersInfo indexFolders = db.getDbFoldersInfo().getIndexFolders(request.indexName);
        String filesFolder = Fn.buildPath(indexFolders.getIndexFolder(), "files");
        // The index is created if missing; if it has no schema yet, the request is rejected below,
        // after the folder has been created.
        final MaybeNew<IFtsIndex> idx = db.getOrCreateIndex(request.indexName);
        Fs.createFolderIfNotExists(filesFolder);

        final IFtsDocSchema schema = idx.obj.getSchemas().getLastSchema();
        if (schema == null) {
            throw new FtsNotFoundException("Index schema is not found. You can not put a file into an empty index.");
        }

        // Key values are joined with underscores and passed through the database's file-name
        // encoder; for key values A and 7 the raw name is A_7.
        String fileName = makeFileName(request.attrs, schema, db.getDbFoldersInfo().getFnEncoder());
        final String filePath = Fn.buildPath(filesFolder, fileName);
        // Any earlier file at this path is removed before the data is copied in.
        Fs.deleteFileIfExists(filePath);
        try (FileOutputStream fs = new FileOutputStream(filePath, false)) {
            Io.copyStream(request.data, fs);
        } catch (FileNotFoundException e) {
            throw ErrorTools.smartWrap(e);
        } catch (IOException e) {
            throw ErrorTools.smartWrap(e);
        }

        // The same key values joined with semicolons form the docset id, for example A; 7.
        String docsetId = Str.join("; ", getUniqueKeys(request.attrs, schema)).toString();
        LineList<FtsDocument> docList = new LineList<>();
        FtsDocument doc = new FtsDocument();
        doc.event = request.event;
        doc.schema = schema;
        // Request attributes absent from the schema are still kept, as not stored and of type
        // Unknown.
        request.attrs.forEach((id, value) -> {
            IFtsAttrDef def = schema.getAttrs().get(id);
            doc.attrs.put(id, FtsAttr.of(id, value, def != null && def.isStored(),
                def != null ? def.getType() : FtsType.Unknown));
        });
        try {
            // The whole file becomes one content string, so the uploaded data is held in memory in
            // full.
            doc.content.add(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ErrorTools.smartWrap(e);
        }
        docList.add(doc);
        // Deletes the temp file and logs it; tied to the enumeration so that closing the docset's
        // documents cleans up.
        Closeable tempFile = new Closeable() {
            @Override
            public void close() throws IOException {
                Fs.deleteFileIfExists(filePath);
                idx.obj.getLogger().info(() -> "Temp file removed: " + fileName);
            }
        };
        CloseableEnumeration<FtsDocument> docs = En.toCloseable(docList.getEnumeration(), tempFile);
        return new FtsDocset(docsetId, schema, docs);
    }

    /**
     * Collects unique-key values in the order the schema map iterates; keys missing from the
     * request are skipped, so the name and id can be built from fewer values than the schema has
     * keys.
     */
    protected LineList<String> getUniqueKeys(Map<String, String> attrs, IFtsDocSchema schema) {
        LineList<String> keys = new LineList<>();
        for (Map.Entry<String, IFtsAttrDef> kv : schema.getAttrs().entrySet()) {
            if (kv.getValue().isUniqueKey()) {
                String v = attrs.get(kv.getValue().getId());
                if (v != null) {
                    keys.add(v);
                }
            }
        }
        return keys;
    }

    protected String makeFileName(Map<String, String> attrs, IFtsDocSchema schema, IFileNameEncoder encoder) {
        final List<String> keys = getUniqueKeys(attrs, schema);
        String rawFileName = Str.join("_", keys).toString();
        return encoder.encodeName(rawFileName);
    }
}
