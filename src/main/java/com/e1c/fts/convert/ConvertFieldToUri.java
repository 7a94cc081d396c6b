/*
 * Turns a Lucene field with a string value into a Uri-typed FtsAttr.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import java.net.URI;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToUri extends FieldToFtsAttrConvertAbstract {

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        String value = field.stringValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a text!");

        // Malformed text makes URI.create throw IllegalArgumentException rather than
        // IllegalFormatException.
        URI uri = URI.create(value);
        return FtsAttr.of(id, uri, true, FtsType.Uri);
        }
    
    
    
    }
