/*
 * Converts a Lucene BytesRef into a UUID by handing UuidTools a buffer over just the referenced
 * bytes.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.id.UuidTools;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.lucene.util.BytesRef;

public class ConvertBytesRefToUuid implements IDirectConvert<BytesRef, UUID>{
    
    @Override
    public Class<?> getTargetType(){
        return UUID.class;
        }

    @Override
    public Class<?> getOriginType(){
        return BytesRef.class;
        }

    @Override
    public UUID convert(BytesRef value){
        // The wrapped buffer shares the backing array and spans only offset to offset plus length,
        // so no bytes are copied.
        return UuidTools.fromBytes( ByteBuffer.wrap( value.bytes, value.offset, value.length ) );
        }
    
    
    
    }
