/*
 * Turns a Lucene field holding binary data into a Base64-typed FtsAttr whose value is HexData
 * built from the field's bytes. A field with no binary value throws IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.core.text.HexData;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import java.io.ByteArrayInputStream;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public class ConvertFieldToBase64 extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        // The stream reads only the referenced slice of the shared array, starting at offset and
        // running for length bytes.
        HexData hexData = HexData.toText( ()->
                new ByteArrayInputStream(value.bytes, value.offset, value.length) );

        return FtsAttr.of(id, hexData, true, FtsType.Base64);
        }
    
    
    
    }
