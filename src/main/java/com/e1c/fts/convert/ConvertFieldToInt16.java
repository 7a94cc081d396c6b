/*
 * Turns a Lucene field into an Int16-typed FtsAttr, taking its numeric value or else parsing its
 * string value as a short.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

public class ConvertFieldToInt16 extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        Number value = field.numericValue();
        if( value == null){
                // A null or non-numeric string, or one outside -32768 to 32767 such as "40000",
                // makes parseShort throw, which is rethrown as IllegalFormatException.
                String strNum = field.stringValue();
                try{
                value = Short.parseShort(strNum);
                } catch( NumberFormatException nfe){
                    throw new IllegalFormatException("Value of field " + id +
                    " is not a number!", nfe);
                    }
            }

        // A number that does not fit in a short wraps around, for example 40000 becomes -25536.
        short shortVal = (short)value.intValue();
        return FtsAttr.of(id, shortVal, true, FtsType.Int16);
        }
    
    
    
    }
