/*
 * Turns a Lucene field holding binary data into a Uuid-typed FtsAttr by passing the referenced
 * bytes to UuidTools as a plain array.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.core.id.UuidTools;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import java.util.Arrays;
import java.util.UUID;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public class ConvertFieldToUuid extends FieldToFtsAttrConvertAbstract{

    @Override
    public FtsAttr convert(IndexableField field){
        String id = field.name();
        BytesRef value = field.binaryValue();
        if( value == null)
            throw new IllegalFormatException("Value of field " + id + " is not a binary data!");

        byte[] bytes = bytesRefToBytes(value);
        
        UUID uuid = UuidTools.fromBytes(bytes);

        return FtsAttr.of(id, uuid, true, FtsType.Uuid);
        }
    
    
    /**
     * Returns the backing array itself when the slice covers all of it, and a copy otherwise. For
     * example, offset 4 and length 16 in a 32-byte array copy bytes 4 to 19. The result may be
     * shared with the field, so it must not be modified.
     */
    protected static byte[] bytesRefToBytes(BytesRef bytesRef){
        if( bytesRef.offset == 0 && bytesRef.length == bytesRef.bytes.length )
            return bytesRef.bytes;
        return Arrays.copyOfRange(bytesRef.bytes, bytesRef.offset, bytesRef.offset + bytesRef.length);
        }
    
    
    }
