package com.e1c.fts.convert;

import com.e1c.core.convert.ConvertBase64ToBytesSegment;
import com.e1c.core.text.Base64Text;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import org.apache.lucene.document.BinaryPoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.PointValues;

/**
 * Base64 attribute converter; Base64 text of at most 16 bytes becomes a point and a stored copy,
 * other values get the fields of ConvertFtsBinaryToField, so its null and class rules apply.
 */
public class ConvertFtsBase64ToField extends FtsAttrToFieldConvertAbstract{

    /**
     * Shared by all instances of this class.
     */
    static final protected ConvertBase64ToBytesSegment base64ToBytes = new ConvertBase64ToBytesSegment();
    static final protected ConvertFtsBinaryToField binToField = new ConvertFtsBinaryToField();
    
    @Override
    public Field[] convert(FtsAttr attr){
        
        if( attr.value instanceof Base64Text ){
            String id = FtsAttrId.makeFullName(attr);
            Field[] fields = new Field[ attr.stored ? 2 : 1 ];
            byte[] bytes = base64ToBytes.convert( (Base64Text)attr.value ).getSegment();
            if( bytes.length <= PointValues.MAX_NUM_BYTES ){
                fields[0] = new BinaryPoint(id, bytes);
                if( attr.stored )
                    fields[1] = new StoredField(id, bytes);
                return fields;
                }
            }
        return binToField.convert(attr);
        }
    
    
    }
