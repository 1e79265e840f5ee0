/*
 * Holds one document both as serialized bytes and as a parsed tree built by an INodeDelegate, and
 * switches between a read-only form and a writable form. In read-only form the bytes are kept, and
 * the tree is held in a WSReference whose creator, set up in initRef, parses those bytes. In
 * writable form the reference is strong and the bytes are dropped, so getContent serializes the
 * live tree each time it is called. initROmode and initWRmode call the subclass hooks between
 * these steps, and clone enters read-only form first so the copy can share the bytes.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.WSReference;
import com.cydevia.core.util.collection.ByteArray;
import com.cydevia.subterra.index.impl.DBReindexHistoryCreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.ref.ReferenceQueue;

import org.apache.log4j.Logger;

public abstract class DOMContentHolder implements Cloneable {

    
    private static final Logger log = Logger.getLogger(DOMContentHolder.class);
    
    /**
     * Reads the system property on every call; Boolean.getBoolean is true only when the property
     * equals "true", ignoring case, so by default false is passed to WSReference.
     */
    protected static boolean areWeakRefsAllowed() {
        return Boolean.getBoolean("com.cydevia.usdp.persistence.document.allowweakrefs");
    }
    
    /**
     * Shared by every holder's reference; the logger thread below drains it.
     */
    private static final ReferenceQueue<Object> refQueue = new ReferenceQueue<Object>();
    private static Thread gcLogger;
    static {
        // Decided once at class load: the logging thread starts only if weak references are
        // allowed and info logging is on at that moment.
        if (areWeakRefsAllowed()) {
            if (log.isInfoEnabled()) {
                gcLogger = new Thread(new Runnable() {
                    public void run() {
                        try {
                            while (true) {
                                // remove() blocks until a reference is enqueued; an interrupt ends
                                // the thread with an unchecked exception.
                                log.info("Document has been gc'ed: " + refQueue.remove());
                            }
                        }
                        catch (InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }, "DOMContentHolder-GCLogger");
                // Daemon, so the endless loop does not keep the JVM running.
                gcLogger.setDaemon(true);
                gcLogger.start();
            } else {
                gcLogger = null;
            }
        } else {
            gcLogger = null;
        }
        lastDocTL = new ThreadLocal();
    }

    /**
     * One-entry per-thread cache that pairs a byte snapshot with the object parsed from it.
     */
    private static class LastDocument {
        
        private final ByteArray content;
        private final Object document;
        
        public LastDocument(ByteArray content, Object document) {
            this.content = content;
            this.document = document;
        }
        
    }
    
    private static final ThreadLocal lastDocTL;
    
    public DOMContentHolder(byte[] content, String documentName, INodeDelegate node) {
        // Content is required because the creator in initRef parses these bytes on first use.
        if (content == null) {
            throw new IllegalArgumentException("'content' cannot be null");
        }
        this.content = content;
        this.documentName = documentName;
        this.node = node;
        initRef();
    }
    
    private void initRef() {
        // Each call builds a fresh reference whose weakness follows the current property value;
        // the creator reads getContent() when it runs, so it parses whatever bytes the holder has
        // then.
        documentRef = new WSReference(areWeakRefsAllowed(), refQueue, documentName, new WSReference.ICreator<Object>() {
            public Object create() {
                if (log.isInfoEnabled()) {
                    log.info("About to parse document: " + documentName);
                }
                return parseDocument(getContent());
            }
        });
    }
    
    private byte[] content;
    private WSReference documentRef;
    private String documentName;
    
    protected final INodeDelegate node;
    
    public final synchronized byte[] getContent() {
        byte[] b = this.content;
        // Null content means writable form: the bytes come from serializing the current tree and
        // are not stored, so every call writes the tree again.
        if (b == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // A null encoding leaves the choice to the delegate; DOMNodeDelegate then uses
                // UTF-8.
                node.writeDocument(getDocument(), baos, null);
            }
            catch (Exception ex) {
                ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            }
            b = baos.toByteArray();
        }
        return b;
    }
    
    public final synchronized Object getDocument() {
        return documentRef.get();
    }
    
    /**
     * Moves the document to RO mode, which in turn keeps it as byte[] with a possibly
     * weak-referenced parsed document.
     */
    public final synchronized void initROmode() {
        // A weak reference means read-only form is already set, so repeated calls do nothing; with
        // weak refs disabled the reference never becomes weak, and each call snapshots the bytes
        // again.
        if (!documentRef.isWeak()) {
            // The bytes are captured before the reference is weakened, because the creator reads
            // them to build the tree.
            content = getContent();
            initROmodeInternal();
            documentRef.setWeak(areWeakRefsAllowed());
        }
    }

    /**
     * Moves the document to WR mode, which in turn converts it to plain strong-referenced document.
     */
    public final synchronized void initWRmode() {
        // With weak refs disabled the reference is never weak, so this second test still lets the
        // switch run.
        if (documentRef.isWeak() || !areWeakRefsAllowed()) {
            documentRef.setWeak(false);
            initWRmodeInternal();
            // Forces a parse while content is still set, since the creator needs the bytes; only
            // after that are they dropped.
            getDocument();
            content = null;
        }
    }
    
    public Object clone() {

        // Puts bytes into content, which the shallow copy then shares as the same array.
        initROmode();
        
        DOMContentHolder cloned;
        try {
            cloned = (DOMContentHolder) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
        
        // Gives the copy its own reference, so it parses a separate tree from the shared bytes
        // rather than sharing the original's tree.
        cloned.initRef();
        return cloned;
    }
    
    protected Object parseDocument(byte[] b) {
        try {
            return node.parseDocument(new ByteArrayInputStream(b));
        }
        catch (Exception ex) {
            ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
            // Only there so every path ends in a return or a throw; the line before it already
            // throws.
            throw new ThrowableUtils.UnreachableStatementError();
        }
    }
    
    protected Object getCached() {
        // Works only in read-only form and only on a thread where reindex history creation is
        // running; otherwise it returns null.
        if (content != null && DBReindexHistoryCreator.isRunningOnCurrentThread()) {
            LastDocument lastDoc = (LastDocument) lastDocTL.get();
            if (lastDoc != null) {
                ByteArray ba = new ByteArray(content);
                // A hit needs the stored bytes to equal the current ones by ByteArray equality; it
                // returns the same parsed object.
                if (lastDoc.content.equals(ba)) {
                    return lastDoc.document;
                }
            }
        }
        return null;
    }
    
    protected void setCached(Object doc) {
        if (content != null && DBReindexHistoryCreator.isRunningOnCurrentThread()) {
            // Replaces the thread's single entry, so only the latest document is kept.
            lastDocTL.set(new LastDocument(new ByteArray(content), doc));
        }
    }
    
    /**
     * Called by initROmode after the bytes are captured, and by initWRmode after the reference is
     * made strong.
     */
    protected abstract void initROmodeInternal();
    
    protected abstract void initWRmodeInternal();

}
