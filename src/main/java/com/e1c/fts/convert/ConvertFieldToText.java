/*
 * Turns a Lucene field with a string value into a Text-typed FtsAttr, throwing
 * IllegalFormatException when the field has no text.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToText extends FieldToFtsAttrConvertAbstract {
    
    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        String value = field.stringValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a text!");

        return FtsAttr.of(id, value, true, FtsType.Text);
        }
    
    
    
    }
