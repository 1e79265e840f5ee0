package com.cydevia.subterra.persistence.document;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;

import java.io.InputStream;

/**
 * Recognizes the documents of one format and opens or creates them.
 */
public interface IDocumentProcessor {

    /**
     * Whether this processor handles the document at the location.
     */
    boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream is)
            throws PersistenceException;

    /**
     * A new, empty document for the location.
     */
    IDocument createDocument(IDocumentStorage docStor, ILocation location, String format);

    /**
     * The document stored at the location with the given content.
     */
    IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content)
            throws UnknownDocumentFormatException, PersistenceException;
}
