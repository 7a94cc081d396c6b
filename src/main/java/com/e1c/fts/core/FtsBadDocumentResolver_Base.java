/*
 * Decides for each reported document whether indexing can go on, keeping one failure tracker for
 * documents that threw and another for documents with bad attributes. A thrown document is dropped
 * and a document with bad attributes is kept. Either kind throws once its tracker says too many
 * have failed.
 */
package com.e1c.fts.core;

import com.e1c.fts.api.exception.FtsBadDocumentException;
import com.e1c.fts.api.exception.FtsException;
import com.e1c.fts.api.model.FtsBadDocument;
import com.e1c.fts.api.model.FtsBadDocumentResolver;

public class FtsBadDocumentResolver_Base implements FtsBadDocumentResolver {

    /**
     * Trackers live as long as this resolver, so counts add up over every document passed to
     * apply.
     */
    protected FailPercentOnStream failedDocs;
    protected FailPercentOnStream badDocs;

    public FtsBadDocumentResolver_Base(FailPercentOnStreamConfig failedDocs, FailPercentOnStreamConfig badDocs) {
        this.failedDocs = new FailPercentOnStream(failedDocs);
        this.badDocs = new FailPercentOnStream(badDocs);
    }

    public static FailPercentOnStreamConfig defaultCfgForFailedDocuments() {
        FailPercentOnStreamConfig cfg = new FailPercentOnStreamConfig();
        cfg.maxFailedItems = 10;
        cfg.maxFailPercent = 20;
        cfg.minItemIndexToCalcPercent = 50;
        return cfg;
    }

    public static FailPercentOnStreamConfig defaultCfgForBadDocuments() {
        FailPercentOnStreamConfig cfg = new FailPercentOnStreamConfig();
        cfg.maxFailedItems = 40;
        cfg.minItemIndexToCalcPercent = 50;
        // Bad-attribute documents are tolerated far more than failed ones: 40 before index 50,
        // then 75 percent.
        cfg.maxFailPercent = 75;
        return cfg;
    }

    @Override
    public FtsBadDocument apply(FtsBadDocument doc) {
        if (doc.exception != null) {
            failedDocs.addFailedItem(doc.doc.index);
            if (failedDocs.mustBeInterrupted()) {
                throwException(doc);
            }
            // Returning null drops the failed document.
            return null;
        } else {
            if (doc.badAttrs.size() > 0) {
                badDocs.addFailedItem(doc.doc.index);
                if (badDocs.mustBeInterrupted()) {
                    // A bad-attribute document carries no exception, so one is set here to give
                    // the thrown exception a cause.
                    doc.exception = new FtsException("Too many documents with bad attributes.");
                    throwException(doc);
                }
            }
            return doc;
        }
    }

    protected void throwException(FtsBadDocument doc) {
        // If doc.exception is already an FtsBadDocumentException,
        // then throw it as is
        if (doc.exception instanceof FtsBadDocumentException) {
            throw (FtsBadDocumentException) doc.exception;
        }
        // Otherwise, wrap doc.exception
        throw new FtsBadDocumentException(doc, doc.exception);
    }
}
