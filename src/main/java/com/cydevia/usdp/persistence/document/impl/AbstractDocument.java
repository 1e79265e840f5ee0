package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract base class for the implementation of all the documents. Each document can be marked
 * as modified.
 */
public abstract class AbstractDocument implements IDocument {

    // ---------------------------------------------------------------
    //
    // Members.
    //
    // ---------------------------------------------------------------

    /**
     * The owning document storage.
     */
    private final IDocumentStorage docStor;

    /**
     * The location of the document.
     */
    private ILocation loc;

    /**
     * The document's format.
     */
    private String format;

    /**
     * The modification flag.
     */
    private boolean modified;

    // ---------------------------------------------------------------
    //
    // Constructor.
    //
    // ---------------------------------------------------------------

    /**
     * Constructs an empty document.
     * 
     * @param location document's location
     * @param format document's format
     * @param modified document's modification flag
     */
    public AbstractDocument(IDocumentStorage docStor, final ILocation location, final String format,
            final boolean modified) {
        // Format is required. Storage and location may be null here.
        if (format == null) {
            throw new IllegalArgumentException("format is null");
        }
        this.docStor = docStor;
        loc = location;
        this.format = format;
        this.modified = modified;
    }

    // ---------------------------------------------------------------
    //
    // Implementation of the interface IDocument.
    //
    // ---------------------------------------------------------------

    private boolean promoted = false;

    public IDocumentStorage getDocumentStorage() {
        return docStor;
    }

    public ILocation getLocation() {
        return loc;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean isModified() {
        return modified;
    }

    public String getDocumentFormat() {
        return format;
    }

    /**
     * Revision-qualified location replaces the stored one. The document keeps its path but now
     * points at the merged revision.
     */
    public void markAsMerged(final String revision) {
        this.loc = getLocation().setRevision(revision);
    }

    /**
     * Fixing is unsupported by default: this always reports false and setFixed ignores its
     * argument.
     */
    public boolean isFixed() {
        return false;
    }

    public void setFixed(boolean fixed) {
        // not supported by default
    }

    /**
     * Writes the current content to the given location, which need not be this document's own
     * location.
     */
    public void store(final IFileStorage fileStor, final ILocation loc) throws PersistenceException {
        fileStor.setContent(loc, getContent());
    }

    /**
     * locExists is passed through to the file storage unchanged, null included.
     */
    public void store(final IFileStorage fileStor, final ILocation loc, final Boolean locExists)
            throws PersistenceException {
        fileStor.setContent(loc, getContent(), locExists);
    }

    /**
     * Overridden by structured documents to report emptiness by their contained objects.
     */
    public boolean isEmpty() {
        return false;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    // ---------------------------------------------------------------
    //
    // Implementation of custom methods.
    //
    // ---------------------------------------------------------------

    /**
     * Sets the location of this document to the given location.
     * 
     * @param loc new location
     */
    protected void setLocation(final ILocation loc) {
        this.loc = loc;
    }

    /**
     * Marks this document as modified/not modified.
     * 
     * @param modified new modification flag
     */
    protected void setModified(final boolean modified) {
        this.modified = modified;
    }

    /**
     * A null stream clears the content by passing a null source.
     */
    public void setContent(final InputStream content) throws IOException {
        if (content == null) {
            setContent((IInputStreamSource) null);
        } else {
            // The source hands back the same stream instance on every call, so the content can be
            // read only once.
            setContent(new IInputStreamSource() {
                @Override
                public InputStream createInputStream() {
                    return content;
                }

            });
        }
    }

    /**
     * Every document counts as one unit of cache weight unless a subclass says otherwise.
     */
    public int getCacheWeight() {
        return 1;
    }

    // ---------------------------------------------------------------
    //
    // Object implementation.
    //
    // ---------------------------------------------------------------

    @Override
    public String toString() {
        // Built from the getters, so subclass overrides show up in the output.
        return new StringBuilder("AbstractDocument[docStor=").append(getDocumentStorage()).append(", location=")
                .append(getLocation()).append(", format=").append(getDocumentFormat()).append(", modified=")
                .append(isModified()).append(", promoted=").append(isPromoted()).append(", fixed=").append(isFixed())
                .append("]").toString();
    }
}
