/*
 * Adds getFormat, which returns a format string, to IDocumentProcessor.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.persistence.document.IDocumentProcessor;

public interface IExtendedDocumentProcessor extends IDocumentProcessor {
    
    String getFormat();
    
}
