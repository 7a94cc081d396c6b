/*
 * Converts a binary attribute into one BinaryField under the attribute's full name. It accepts hex
 * data, which it decodes, as well as a byte array or a BytesRef. A null value gives no fields, and
 * any other class throws IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.BytesSegment;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.text.IHexData;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.lucene.document.BinaryField;

import org.apache.lucene.document.Field;
import org.apache.lucene.util.BytesRef;

public class ConvertFtsBinaryToField extends FtsAttrToFieldConvertAbstract{

    @Override
    public Field[] convert(FtsAttr attr){
        String id = FtsAttrId.makeFullName(attr);
        Field[] fields = new Field[1];
        BytesRef bytes = null;
        // Hex data contributes its decoded segment, a byte array is used whole, and a BytesRef is
        // used as is; all three share their arrays with the value rather than copying them.
        if( attr.value instanceof IHexData ){
            IHexData hex = (IHexData)attr.value;
            BytesSegment seg = hex.getDecodedBytes();
            bytes = new BytesRef(seg.array, seg.offset, seg.length);
            } else if( attr.value instanceof byte[] ){
                byte[] array = (byte[]) attr.value;
                bytes = new BytesRef( array, 0, array.length );
                } else if( attr.value instanceof BytesRef )
                    bytes = (BytesRef) attr.value;

        // Checked after the type chain, where null matched nothing and left bytes null, so this
        // check must come before the unsupported-class check below.
        if( attr.value == null )
            return new Field[0];
        if( bytes == null )
            throw new IllegalFormatException( "Unsupported attribute value class: " + attr.value.getClass().getName() );

        // Storing follows the attribute's stored flag, so this converter builds one field in both
        // cases.
        fields[0] = new BinaryField(id, bytes, attr.stored ? Field.Store.YES : Field.Store.NO);
        return fields;
        }
    
    
    }
