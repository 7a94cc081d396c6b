/*
 * Converts a BigInteger attribute into Lucene fields under its full name. It always adds a
 * BigIntegerPoint for range queries and, for stored attributes, a StoredField with the
 * SortableBytes encoding that ConvertFieldToBigInteger decodes. A null value gives no fields, and
 * other classes throw IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.lucene.query.SortableBytes;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.lucene.document.BigIntegerPoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;

public class ConvertFtsBigIntegerToField extends FtsAttrToFieldConvertAbstract {

    @Override
    public Field[] convert(FtsAttr attr){
        String id = FtsAttrId.makeFullName(attr);
        Field[] fields = new Field[1];
        if( attr.value instanceof BigInteger ){
            BigInteger value = (BigInteger)attr.value;
            fields[0] = new BigIntegerPoint(id, value);
            if( attr.stored ){
                // The second slot is added only for stored attributes.
                fields = Arrays.copyOf(fields, 2);
                fields[1] = new StoredField(id, SortableBytes.fromBigInt(value));
                }
            return fields;
            }
        
        if( attr.value == null )
            return new Field[0];
        
        throw new IllegalFormatException( "Unsupported attribute value class: " + attr.value.getClass().getName() );
        }
    
    
    }
