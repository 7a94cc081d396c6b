/*
 * Turns a Lucene field holding binary data into a BigInteger-typed FtsAttr, throwing
 * IllegalFormatException when the field has no binary value.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;
import com.e1c.lucene.query.SortableBytes;

import java.math.BigInteger;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public class ConvertFieldToBigInteger extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        // Uses the reverse of SortableBytes.fromBigInt, which ConvertFtsBigIntegerToField uses for
        // the stored copy.
        BigInteger bi = SortableBytes.toBigInt(value);
        return FtsAttr.of(id, bi, true, FtsType.BigInteger);
        }
    
    
    
    }
