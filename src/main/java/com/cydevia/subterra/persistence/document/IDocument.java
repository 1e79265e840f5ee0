package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document (a stored file) as the persistence engine handles it.
 */
public interface IDocument {

    /**
     * Opens the content of a document, possibly more than once.
     */
    interface IInputStreamSource {

        InputStream createInputStream() throws IOException;
    }

    IDocumentStorage getDocumentStorage();

    /**
     * The document's location; it may carry a revision.
     */
    ILocation getLocation();

    String getDocumentFormat();

    boolean isModified();

    boolean isPromoted();

    void setPromoted(boolean promoted);

    boolean isFixed();

    void setFixed(boolean fixed);

    /**
     * Points the document at the given (merged) revision.
     */
    void markAsMerged(String revision);

    boolean isEmpty();

    /**
     * The document's content as it is to be stored.
     */
    InputStream getContent();

    void setContent(InputStream content) throws IOException;

    void setContent(IInputStreamSource source) throws IOException;

    /**
     * Writes the content to the location of the file storage.
     */
    void store(IFileStorage fileStorage, ILocation location) throws PersistenceException;

    /**
     * As {@link #store(IFileStorage, ILocation)}; locExists tells whether the file already exists.
     */
    void store(IFileStorage fileStorage, ILocation location, Boolean locExists) throws PersistenceException;

    /**
     * The document's weight in the engine's document cache.
     */
    int getCacheWeight();

    IDocument cloneDocument();
}
