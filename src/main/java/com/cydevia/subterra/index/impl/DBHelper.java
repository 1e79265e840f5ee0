package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

/**
 * URI helpers of the index database.
 */
public final class DBHelper {

    private DBHelper() {
    }

    /**
     * The URI with the given revision (none when null) in place of its own: the revision is the
     * text after the last '%' of the service-specific part.
     */
    public static SubterraURI setRevision(IObjectResolver resolver, SubterraURI uri, String revision) {
        String ssp = uri.getServiceSpecificPart();
        int ix = ssp.lastIndexOf('%');
        if (ix >= 0) {
            ssp = ssp.substring(0, ix);
        }
        return new SubterraURI(uri.getServiceLocator(), revision == null ? ssp : ssp + "%" + revision);
    }
}
