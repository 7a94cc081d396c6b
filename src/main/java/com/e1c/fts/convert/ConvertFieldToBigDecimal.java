/*
 * Turns a Lucene field holding binary data into a BigDecimal-typed FtsAttr, throwing
 * IllegalFormatException when the field has no binary value.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;
import com.e1c.lucene.document.BigDecimalPoint;

import java.math.BigDecimal;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public class ConvertFieldToBigDecimal extends FieldToFtsAttrConvertAbstract {

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        // Decoding of the bytes into a number is left to BigDecimalPoint.
        BigDecimal bd = BigDecimalPoint.toBigDecimal(value);
        return FtsAttr.of(id, bd, true, FtsType.BigDecimal);
        }
    
    
    
    }
