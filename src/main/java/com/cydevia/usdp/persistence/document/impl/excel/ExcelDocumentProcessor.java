/*
 * Creates and reads Excel documents for the persistence layer by building ExcelDocument objects.
 * Its overridden hooks hand the Excel-specific format id, file suffix, logger and processing
 * instruction to the LiveDocProcessor base. createDocument makes a new empty document with no
 * content stream, while parseDocument builds one from the given input stream.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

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

public class ExcelDocumentProcessor extends LiveDocProcessor {
    
    private static final Logger log = Logger.getLogger(ExcelDocumentProcessor.class);

    public static final String EXCEL_DOC_SUFFIX = ".xls";
    public static final String EXCEL_DOC_FORMAT_ID = "excel";

    /**
     * The mso-application processing instruction that marks XML as an Excel spreadsheet;
     * getMsoApplicationProgid returns it.
     */
    private static final String MSO_APPLICATION_PROGID_EXCEL_SHEET = "<?mso-application progid=\"Excel.Sheet\"?>";

    /**
     * Any failure while building the new document is rethrown unchecked, because this method
     * declares no checked exceptions.
     */
    public IDocument createDocument(IDocumentStorage docStor, ILocation location, String defaultEncoding) {
        try {
            return new ExcelDocument(true, docStor, location, true, null, INodeDelegate.Factory.get());
        } catch (Exception e) {
            throw new RuntimeException("INTERNAL ERROR", e);
        }
    }

    /**
     * Unlike createDocument, construction failures here surface as a checked PersistenceException
     * that wraps the cause, so callers reading stored content can handle them.
     */
    public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content)
            throws UnknownDocumentFormatException, PersistenceException {
        try {
            return new ExcelDocument(false, docStor, location, false, content, INodeDelegate.Factory.get());
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getFormat() {
        return EXCEL_DOC_FORMAT_ID;
    }

    @Override
    @NotNull
    protected Logger getLogger() {
        return log;
    }

    @Override
    @NotNull
    protected String getSuffix() {
        return EXCEL_DOC_SUFFIX;
    }

    @NotNull
    @Override
    protected String getMsoApplicationProgid() {
        return MSO_APPLICATION_PROGID_EXCEL_SHEET;
    }


}
