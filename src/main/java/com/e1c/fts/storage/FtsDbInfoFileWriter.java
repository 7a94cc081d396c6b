/*
 * Serializes an FtsDbInfoFile to db-info.xml with an indented XML serializer, as a dbInfo element
 * whose name attribute is the source id. The path overload creates the parent folder and
 * overwrites any existing file; the stream overload writes the elements. Failures other than
 * FtsSerializeException are wrapped in one, while an FtsSerializeException passes through
 * unchanged.
 */
package com.e1c.fts.storage;

import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.fts.api.exception.FtsSerializeException;
import com.e1c.xml.XmlTools;
import com.e1c.xml.XmlWriter;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class FtsDbInfoFileWriter
    implements IFtsDbInfoFileXml
{
    public void writeDbInfoFile(String dbFileInfoPath, FtsDbInfoFile info) {
        // The parent folder is created first, so opening the output stream does not fail for a new
        // database.
        Fs.createPath(Fn.getParentFolder(dbFileInfoPath));
        try (OutputStream os = new FileOutputStream(dbFileInfoPath, false)) {
            writeDbInfoFile(os, info);
        } catch (FileNotFoundException  e) {
            throw ErrorTools.smartWrap(e);
        } catch (IOException e) {
            throw ErrorTools.smartWrap(e);
        }
    }

    public void writeDbInfoFile(OutputStream stream, FtsDbInfoFile info) {
        try {
            boolean autoIndent = true;
            XmlSerializer ser = XmlTools.createSerializer(stream, autoIndent, Encoding);
            XmlWriter writer = new XmlWriter(ser);

            writer.startDocument(Encoding);

            try {
                writer.startTag("dbInfo");

                writer.writeAttr("name", info.sourceId);

                // estimatedSize and strictSearch are always written, but locale and tokenizer only
                // when set. For a missing element the reader leaves that field at its default.
                writer.writeSimpleTag("estimatedSize", Long.toString(info.estimatedSize));

                if(info.locale != null) {
                    writer.writeSimpleTag("locale", info.locale.toString());
                }

                if (info.tokenizer != null) {
                    writer.writeSimpleTag("tokenizer", info.tokenizer.toString());
                }

                {
                    writer.startTag("strictSearch");
                    // The flag goes into an enable attribute, the same one the reader takes with
                    // getBooleanAttr.
                    writer.writeAttr("enable", Boolean.toString(info.strictSearch));
                    writer.endTag("strictSearch");
                }

                writer.endTag("dbInfo");
            } catch (FtsSerializeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new FtsSerializeException(null, ex);
            }

            writer.endDocument();
        } catch (FtsSerializeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new FtsSerializeException(null, ex);
        }
    }
}
