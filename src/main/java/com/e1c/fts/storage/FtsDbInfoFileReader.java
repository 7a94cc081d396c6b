/*
 * Parses db-info.xml into an FtsDbInfoFile. The path overload opens the file and the stream
 * overload wraps it as XML; both end in the XmlInputStream overload. That overload finds the
 * dbInfo element, takes its name attribute as the source id, then reads its child elements in any
 * order. Fields whose element is absent keep their defaults. I/O errors are rethrown through
 * ErrorTools.smartWrap.
 */
package com.e1c.fts.storage;

import com.e1c.core.exception.ErrorTools;
import com.e1c.core.locale.LocaleTools;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.exception.FtsXmlTagNotFoundException;
import com.e1c.xml.XmlInputStream;
import com.e1c.xml.XmlReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.xmlpull.v1.XmlPullParser;

public class FtsDbInfoFileReader
    implements IFtsDbInfoFileXml
{
    public FtsDbInfoFile readDbInfoFile(String dbFileInfoPath) {
        try (InputStream is = new FileInputStream(dbFileInfoPath)) {
            return readDbInfoFile(is);
        } catch (FileNotFoundException  e) {
            throw ErrorTools.smartWrap(e);
        } catch (IOException e) {
            throw ErrorTools.smartWrap(e);
        }
    }

    public FtsDbInfoFile readDbInfoFile(InputStream stream) {
        XmlInputStream xml = new XmlInputStream(stream);
        return readDbInfoFile(xml);
    }

    public FtsDbInfoFile readDbInfoFile(XmlInputStream stream) {
        XmlPullParser parser = stream.getParser();
        XmlReader reader = new XmlReader(parser);

        FtsDbInfoFile info = new FtsDbInfoFile();

        // The root may be the current start tag or be found by findTag; otherwise
        // FtsXmlTagNotFoundException names dbInfo.
        if (!reader.isStartTag("dbInfo") && !reader.findTag("dbInfo", 1)) {
            throw new FtsXmlTagNotFoundException("dbInfo");
        }

        info.sourceId = reader.getAttr("name");

        reader.down();
        // dbInfo must have child content; an empty one is reported as a missing locale tag.
        if (!reader.needStartTag()) {
            throw new FtsXmlTagNotFoundException("locale");
        }

        Enumeration<XmlReader> siblings = reader.readSiblings();
        while (siblings.hasMoreElements()) {
            XmlReader p = siblings.nextElement();
            String tagName = p.tagName();
            // Text between elements has no tag name and is skipped.
            if (tagName == null) {
                // TEXT tag
                p.skipTag();
                continue;
            }

            switch (tagName) {
                case "locale": {
                    String code = p.readCleanText().toString().trim();
                    // A dash stands for an empty locale code, which is then passed to
                    // LocaleTools.findLocale.
                    if ("-".equals(code)) {
                        code = "";
                    }
                    info.locale = LocaleTools.findLocale(code);
                    break;
                }
                case "estimatedSize": {
                    info.estimatedSize = p.readLongValue();
                    break;
                }
                case "strictSearch": {
                    Boolean v = p.getBooleanAttr("enable");
                    // If the enable attribute is absent, strictSearch keeps its default.
                    if (v != null) {
                        info.strictSearch = v;
                    }
                    break;
                }
                case "tokenizer": {
                    info.tokenizer = FtsTokenizer.fromRawText(p.readCleanText().toString());
                    break;
                }
                // Unknown elements are skipped, so files with extra tags still load.
                default: {
                    p.skipTag();
                    break;
                }
            }
        }

        return info;
    }
}
