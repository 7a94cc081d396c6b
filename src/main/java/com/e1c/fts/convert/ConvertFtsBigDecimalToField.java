/*
 * Converts a BigDecimal attribute into Lucene fields under its full name. It always adds a
 * BigDecimalPoint for indexing and, when the attribute is stored, a StoredField holding
 * SortableBytes.fromBigDecimal of the value. A null value gives no fields, and any other class
 * throws IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.lucene.document.BigDecimalPoint;
import com.e1c.lucene.query.SortableBytes;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;

public class ConvertFtsBigDecimalToField extends FtsAttrToFieldConvertAbstract {

    @Override
    public Field[] convert(FtsAttr attr){
        String id = FtsAttrId.makeFullName(attr);
        Field[] fields = new Field[1];
        if( attr.value instanceof BigDecimal ){
            BigDecimal value = (BigDecimal)attr.value;
            fields[0] = new BigDecimalPoint(id, value);
            if( attr.stored ){
                // The array grows from one to two slots only when a stored copy is needed.
                fields = Arrays.copyOf(fields, 2);
                fields[1] = new StoredField(id, SortableBytes.fromBigDecimal(value));
                }
            return fields;
            }
        
        // Checked after the instanceof test, which fails for null, so null reaches this point and
        // gives an empty array.
        if( attr.value == null )
            return new Field[0];
        
        throw new IllegalFormatException( "Unsupported attribute value class: " + attr.value.getClass().getName() );
        }
    
    
    }
