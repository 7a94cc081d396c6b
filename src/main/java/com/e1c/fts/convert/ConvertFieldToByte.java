/*
 * Turns a Lucene field holding binary data into a Byte-typed FtsAttr, throwing
 * IllegalFormatException when the field has no binary value.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public class ConvertFieldToByte extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        // Only the byte at the slice's offset is read; any further bytes are ignored.
        byte byteVal = value.bytes[ value.offset ];
        return FtsAttr.of(id, byteVal, true, FtsType.Byte);
        }
    
    
    
    }
