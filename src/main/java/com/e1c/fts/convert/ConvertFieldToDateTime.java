/*
 * Turns a Lucene field with a numeric value into a DateTime-typed FtsAttr, throwing
 * IllegalFormatException when the field has no number.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToDateTime extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        Number value = field.numericValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a number!");

        // longValue widens an Integer value, so int and long fields both work.
        DateTime dt = new DateTime( value.longValue() );
        return FtsAttr.of(id, dt, true, FtsType.DateTime);
        }
    
    
    
    }
