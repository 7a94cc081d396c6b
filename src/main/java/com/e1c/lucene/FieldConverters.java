/*
 * Holds the three converters for one field type: original value to index form, index form back to
 * the original value, and query text to the original value. The constructor rejects null for any
 * of them.
 */
package com.e1c.lucene;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.meta.Dto;
import com.e1c.meta.Immutable;

import java.util.Objects;

@Dto
@Immutable
public class FieldConverters {

    public final IDirectConvert<?, ?> originalToLucene;

    public final IDirectConvert<?, ?> luceneToOriginal;

    public final IDirectConvert<String, ?> textToOriginal;

    public FieldConverters(
            IDirectConvert<?, ?> originalToLucene,
            IDirectConvert<?, ?> luceneToOriginal,
            IDirectConvert<String, ?> textToOriginal) {
        this.originalToLucene = Objects.requireNonNull(originalToLucene);
        this.luceneToOriginal = Objects.requireNonNull(luceneToOriginal);
        this.textToOriginal = Objects.requireNonNull(textToOriginal);
    }

}
