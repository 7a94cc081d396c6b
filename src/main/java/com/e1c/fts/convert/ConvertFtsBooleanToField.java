/*
 * Converts a Boolean attribute, or a number that is 0 or 1, into an IntPoint under the attribute's
 * full name, adding a StoredField of the same int when the attribute is stored. A null value gives
 * no fields; other numbers and classes throw IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.StoredField;

public class ConvertFtsBooleanToField extends FtsAttrToFieldConvertAbstract{

    @Override
    public Field[] convert(FtsAttr attr){
        String id = FtsAttrId.makeFullName(attr);
        // The array is sized before the type checks, from the stored flag alone.
        Field[] fields = new Field[ attr.stored ? 2 : 1 ];
        if( attr.value instanceof Boolean ){
            // true is indexed as 1 and false as 0.
            int value = ((Boolean)attr.value).booleanValue() ? 1 : 0;
            fields[0] = new IntPoint(id, value);
            if( attr.stored )
                fields[1] = new StoredField(id, value);
            } else if( attr.value instanceof Number ){
                int value = ((Number)attr.value).intValue();
                // The check is made after intValue truncates, so 1.7 is accepted as 1 while 2 is
                // rejected.
                if( value == 0 || value == 1 ){
                    fields[0] = new IntPoint(id, value);
                    if( attr.stored )
                        fields[1] = new StoredField(id, value);
                    } else{
                        throw new IllegalFormatException( "Boolean must be only 0 or 1. Current value: " + value );
                        }
                } else if( attr.value == null )
                    return new Field[0];
                else
                    throw new IllegalFormatException( "Unsupported attribute value class: " + attr.value.getClass().getName() );
        // Holds one or two filled fields, depending on the stored flag.
        return fields;
        }
    
    
    }
