package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

/**
 * Turns a Lucene field holding binary data into a Binary-typed FtsAttr, throwing
 * IllegalFormatException when the field has no binary value.
 */
public class ConvertFieldToBinary extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        // The BytesRef is passed as is, so the attribute shares the field's array, offset and
        // length.
        return FtsAttr.of(id, value, true, FtsType.Binary);
        }
    
    
    
    }
