/*
 * Plugs the Word XML format into LiveDocProcessor by supplying its format id, file suffix, logger
 * and the mso-application processing instruction. It also creates WordDocument instances, both new
 * and parsed from content, each with the node delegate from INodeDelegate.Factory.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;
import com.cydevia.usdp.persistence.document.impl.LiveDocProcessor;

import java.io.InputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class WordDocumentProcessor extends LiveDocProcessor {

    /**
     * This processing instruction marks an XML file as a Word document and reaches the base class
     * through getMsoApplicationProgid.
     */
    private static final String MSO_APPLICATION_PROGID_WORD_DOCUMENT = "<?mso-application progid=\"Word.Document\"?>";
    private static final Logger log = Logger.getLogger(WordDocumentProcessor.class);


    public static final String WORD_DOC_SUFFIX = ".doc";
    public static final String WORD_DOC_FORMAT_ID = "word";

    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
        try {
            // Both boolean flags are true here and false in parseDocument, and a null stream
            // stands in for content.
            return new WordDocument(true, docStor, location, true, null, INodeDelegate.Factory.get());
        }catch (Exception e) {
            // Any failure becomes unchecked here, whereas parseDocument wraps it in
            // PersistenceException.
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content) throws UnknownDocumentFormatException, PersistenceException {
        try {
            // Any exception from construction or reading, including format errors, is wrapped in
            // PersistenceException.
            return new WordDocument(false,docStor, location, false, content, INodeDelegate.Factory.get());
        }catch(Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFormat() {
        return WORD_DOC_FORMAT_ID;
    }

    @NotNull
    @Override
    protected Logger getLogger() {
        return log;
    }

    @NotNull
    @Override
    protected String getSuffix() {
        return WORD_DOC_SUFFIX;
    }

    @NotNull
    @Override
    protected String getMsoApplicationProgid() {
        return MSO_APPLICATION_PROGID_WORD_DOCUMENT;
    }
}
