/*
 * Decides which repository locations hold attachments and which AttachmentDocument.Type applies to
 * them. It builds documents either empty, as modified with parsing off, or backed by existing
 * stored content, as unmodified with parsing on.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;

import java.io.InputStream;
import java.util.List;

public class AttachmentDocumentProcessor implements IExtendedDocumentProcessor {
  
  //
  // Constants
  //
  
  public static final String ATTACHMENT_PREFIX = "attachment";
  public static final String ATTACHMENT_DOC_FORMAT_ID = "attachment";
  public static final String ATTACHMENTS_DIR = "attachments";
  
  /**
   * Requires at least four components, with "attachments" as the parent folder. It then tests
   * module dirs, "_wiki", "testruns" and "pages" in that order, so a path containing both "_wiki"
   * and "pages" is WIKIPAGE_ATT. Every other location falls back to WORKITEM_ATT.
   */
  private static AttachmentDocument.Type getAttType(ILocation location) {
    List components = location.getComponents();
    int size = components.size();
    
    if (size >= 4 && ATTACHMENTS_DIR.equals(components.get(size - 2))) {
      if (location.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents())
          || location.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents())) {
        return AttachmentDocument.Type.MODULE_ATT;
      } else if (components.contains("_wiki")) {
        return AttachmentDocument.Type.WIKIPAGE_ATT;
      } else if (components.contains("testruns")) {
        return AttachmentDocument.Type.TESTRUN_ATT;
      } else if (components.contains("pages")) {
        return AttachmentDocument.Type.RICHPAGE_ATT;
      }
    }
    return AttachmentDocument.Type.WORKITEM_ATT;
  }
  
  public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream is)
          throws PersistenceException {
    List components = location.getComponents();
    // Work item attachments are recognised by a file name starting with the prefix under a
    // workitems folder that is either in the tracker area or inside a module dir. The stream is
    // not read.
    if (components.contains("workitems")
        && (components.contains(".cydevia") && components.contains("tracker")
            || location.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents())
            || location.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents()))) {
      String last = location.getLastComponent();
      if (last.startsWith(ATTACHMENT_PREFIX)) {
        return true;
      }
    }
    // Any location that getAttType classifies as a non-work-item type is also accepted.
    if (!AttachmentDocument.Type.WORKITEM_ATT.equals(getAttType(location))) {
      return true;
    }
    return false;
  }
  
  public IDocument createDocument(IDocumentStorage docStor, ILocation location, String format) {
    try {
      // The format argument is ignored. New documents are marked modified and start empty, with
      // parsing off.
      AttachmentDocument document = new AttachmentDocument(docStor, location, ATTACHMENT_DOC_FORMAT_ID, true,
          getAttType(location));
      document.init(false);
      return document;
    } catch (Exception e) {
      throw new RuntimeException("INTERNAL ERROR", e);
    }
  }
  
  public IDocument parseDocument(IDocumentStorage docStor, ILocation location, InputStream content)
          throws UnknownDocumentFormatException, PersistenceException {
    try {
      // the document is always constructed with this processor's format
      AttachmentDocument document = new AttachmentDocument(docStor, location, ATTACHMENT_DOC_FORMAT_ID, false,
          getAttType(location));
      document.init(true); // allow parsing of the contained object
      return document;
    } catch (Exception e) {
      // Any construction failure, including one while resolving prototypes or deriving the id, is
      // wrapped as a PersistenceException.
      throw new PersistenceException(e);
    }
  }
  
  @Override
  public String getFormat() {
    return ATTACHMENT_DOC_FORMAT_ID;
  }
  
}
