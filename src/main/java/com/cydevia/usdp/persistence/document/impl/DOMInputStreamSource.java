/*
 * Supplies a document's input stream, either from a wrapped source or from file storage at a
 * location, and parses it once, on demand, into a DOM Document that is then kept.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

public class DOMInputStreamSource implements IDocument.IInputStreamSource {

    private IDocument.IInputStreamSource iss;
    
    public DOMInputStreamSource(IDocument.IInputStreamSource iss) {
        super();
        
        if (iss == null) {
            throw new IllegalArgumentException("Null stream is not allowed.");
        }
        
        this.iss = iss;
    }
    
    /**
     * The storage is read only when createInputStream is called, and read failures are wrapped in
     * RuntimeException.
     */
    public DOMInputStreamSource(final IFileStorage storage, final ILocation loc) {
        this.iss = new IDocument.IInputStreamSource() {
            public InputStream createInputStream() {
                try {
                    return storage.getContent(loc);
                }
                catch (Exception ex) {
                    throw new RuntimeException("Unable to read content. ", ex);
                }
            }
            
        };
    }

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.persistence.document.IDocument.IInputStreamSource#createInputStream()
     */
    public InputStream createInputStream() throws IOException {
        return iss.createInputStream();
    }
    
    /**
     * Cached result; stays null until a parse succeeds.
     */
    private Document doc = null;
    
    public synchronized Document getParsedContent() throws Exception {
        if (this.doc == null) {
            if (this.iss == null) {
                throw new Exception("The input stream is null (parsing probably failed sooner).");
            }
            InputStream in = this.iss.createInputStream();
            // The source is cleared before parsing, so it serves one parse only; if parsing
            // throws, later calls report the null source instead of retrying.
            iss = null;
            this.doc = DOMHelper.parseDocument(in, null);
        }
        return this.doc;
    }

}
