/*
 * Holds the database parameters stored in db-info.xml, as a subtype of the creation parameters.
 */
package com.e1c.fts.storage;

import com.e1c.fts.api.core.FtsDbInitParams;

public class FtsDbInfoFile
    extends FtsDbInitParams
{
    /**
     * Package-private and empty; the reader creates instances this way and fills the fields from
     * the XML.
     */
    FtsDbInfoFile() {
    }

    /**
     * Copies the creation parameters.
     */
    public FtsDbInfoFile(FtsDbInitParams creationParams) {
        this.sourceId = creationParams.sourceId;
        this.estimatedSize = creationParams.estimatedSize;
        this.locale = creationParams.locale;
        this.tokenizer = creationParams.tokenizer;
        this.strictSearch = creationParams.strictSearch;
    }
}
