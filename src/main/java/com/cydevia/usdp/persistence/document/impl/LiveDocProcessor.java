/*
 * Decides whether a stored document is a LiveDoc this processor handles, and turns such documents
 * away unless 2010 LiveDocs are enabled in the configuration. isMyDocument first runs a path and
 * content check. Files under user config or modules directories are rejected, an XML file ending
 * with the subclass suffix is accepted, and a .xml file is accepted when its header carries the
 * subclass's MSO application progid. If the check passes but the feature is off, false is
 * returned, and a warning is logged for the latest revision. Subclasses supply the logger, the
 * suffix and the progid.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentStorage;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class LiveDocProcessor implements IExtendedDocumentProcessor {
    
    /**
     * Looked up once at class load; null when the platform was not initialized at that time, in
     * which case isLatestRevision is always false and no warning is logged.
     */
    private static final IRepositoryService rs = PlatformContext.isInitialized() 
            ? (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class) : null;

    /*
     * (non-Javadoc)
     * @see com.cydevia.subterra.persistence.document.IDocumentProcessor#isMyDocument(com.cydevia.subterra.persistence.document.IDocumentStorage, com.cydevia.subterra.base.location.ILocation, com.cydevia.core.util.RestartableInputStream)
     */
    public boolean isMyDocument(IDocumentStorage docStor, ILocation location, RestartableInputStream is) throws PersistenceException {
        boolean isMy = isMyDocumentImpl(docStor, location, is);
        
        // With 2010 LiveDocs enabled, every matching document is accepted.
        if(Configuration.getInstance().platform().liveDocs2010Enabled() && isMy) {
            return true;
        }
        // Otherwise the document is refused; only its latest revision logs a warning, so older
        // revisions are refused silently.
        if(isMy && isLatestRevision(location)) {
            String info = "Work Items from the deprecated 2010 LiveDoc at location "+location.getLocationPath()+" will not be processed. Please contact Cydevia Support if you need assistance with accessing these Work Items.";
            getLogger().warn(info);
        }
        return false;
    }

    private boolean isLatestRevision(@NotNull ILocation location) {
        if (rs!=null) {
            // Compares the repository's last revision of the path without a revision against this
            // location's revision.
            ILocation noRevLocation = location.removeRevision();
            String lastRev = rs.getReadOnlyConnection(noRevLocation).getLastRevision(noRevLocation);
            return lastRev.equals(location.getRevision());
        }
        return false;

    }

    private boolean isMyDocumentImpl(@NotNull IDocumentStorage docStor, @NotNull ILocation location, @NotNull RestartableInputStream is) throws PersistenceException {
        try {
            IContextId ctxId = docStor.getContextId();
            ILocation ctxLocation = null;
            try {
                // If the context lookup rejects the id, ctxLocation stays null and the full
                // location is used below.
                ctxLocation = docStor.getDocumentPersistenceModule().getPersistenceEngine() //
                            .getContextManager().getContext(ctxId).getLocation();
            }
            catch (IllegalArgumentException ignore) {
                // nothing to do here
            }

            // Made relative to the context root only when the location lies under it, so the
            // directory exclusions test the path inside the context.
            ILocation relative = (ctxLocation != null && location.hasRootLocation(ctxLocation))
                             ? location.getRelativeLocation(ctxLocation)
                             : location;

            // .cydevia (user config) and modules directories are not handled at all
            if (relative.containsComponent(".cydevia")
                    || relative.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents())
                    || relative.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents())) {
                return false;
            }

            String fileName = location.getLastComponent();
            boolean xmlStream = DOMHelper.isXMLStream(is);
            // The stream must be XML in both branches, and the subclass suffix is tested before
            // .xml.
            if (fileName.endsWith(getSuffix()) && xmlStream) {
                // is possibly MSO LiveDoc
                return true;
            } else if (fileName.endsWith(XML_SUFFIX) && xmlStream) {
                // plain XML file, decided by the MSO application progid in its header
                boolean res = XMLHeaderTool.hasInHeader(is, getMsoApplicationProgid(), 200);
                return res;
            } else {
                // not my document
                return false;
            }
        } catch (IOException e) {
            // IO failures while reading the stream become PersistenceException.
            throw new PersistenceException(e);
        }
    }

    /**
     * Logger used for the warning in isMyDocument.
     */
    @NotNull
    protected abstract Logger getLogger();
    
    @NotNull
    protected abstract String getSuffix();

    @NotNull
    protected abstract String getMsoApplicationProgid();
    
    private static final String XML_SUFFIX = ".xml";

}
