/*
 * Turns a Lucene field with a numeric value into an FtsAttr whose type follows the boxed class:
 * Integer gives Int32, Long gives Int64, Float gives Float32 and Double gives Float64.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToNumber extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        Number value = field.numericValue();
        // A field with no numeric value, such as a text-only field, is rejected here.
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a number!");

        if( value instanceof Integer )
            return FtsAttr.of(id, value.intValue(), true, FtsType.Int32);
        
        if( value instanceof Long )
            return FtsAttr.of(id, value.longValue(), true, FtsType.Int64);
            
        if( value instanceof Float )
            return FtsAttr.of(id, value.floatValue(), true, FtsType.Float32);
        
        if( value instanceof Double )
            return FtsAttr.of(id, value.doubleValue(), true, FtsType.Float64);

        // Any other Number class, for example Short or BigInteger, is rejected, and its class name
        // is put in the message.
        throw new IllegalFormatException("Field " + id + " has invalid type " + value.getClass().getName() + "!");
        }
    
    
    
    }
