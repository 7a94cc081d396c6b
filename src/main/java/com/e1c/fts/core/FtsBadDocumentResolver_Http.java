/*
 * Resolver using the base class default limits for failed and bad-attribute documents; apply only
 * delegates.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.model.FtsBadDocument;

public class FtsBadDocumentResolver_Http extends FtsBadDocumentResolver_Base {

    public FtsBadDocumentResolver_Http() {
        super(defaultCfgForFailedDocuments(), defaultCfgForBadDocuments());
    }

    @Override
    public FtsBadDocument apply(FtsBadDocument doc) {
        return super.apply(doc);
    }
}
