/*
 * Turns a Lucene field with a numeric value into a Boolean-typed FtsAttr, throwing
 * IllegalFormatException when the field has no number.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToBoolean extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        Number value = field.numericValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a number!");

        // Any nonzero int is true, for example 2; intValue truncates, so a Float of 0.5 becomes 0
        // and therefore false.
        Boolean bool = value.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
        return FtsAttr.of(id, bool, true, FtsType.Boolean);
        }
    
    
    
    }
