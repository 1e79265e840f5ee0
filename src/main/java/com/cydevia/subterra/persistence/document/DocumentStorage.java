package com.cydevia.subterra.persistence.document;

import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The document storage of one context. Ids of modules and pages follow from their locations; what
 * only the engine knows is asked from the document persistence module. It also records which
 * objects the live documents created, modified or deleted, per document location.
 */
public class DocumentStorage implements IDocumentStorage {

    /**
     * Prototype name of the container id of modules and pages: their space (the folders between
     * the documents or wiki folder and the document's own folder).
     */
    public static final String SPACE_PROTOTYPE = "Space";

    /**
     * Space of modules and pages that lie directly in the documents or wiki folder.
     */
    public static final String DEFAULT_SPACE = "_default";

    private final IDocumentPersistenceModule module;

    private final IContextId contextId;

    private final Map<ILocation, Set<SubterraURI>> created = new LinkedHashMap<ILocation, Set<SubterraURI>>();

    private final Map<ILocation, Set<SubterraURI>> modified = new LinkedHashMap<ILocation, Set<SubterraURI>>();

    private final Map<ILocation, Set<SubterraURI>> deleted = new LinkedHashMap<ILocation, Set<SubterraURI>>();

    /**
     * A storage for the documents of the context, served by the module.
     */
    public DocumentStorage(IDocumentPersistenceModule module, IContextId contextId) {
        this.module = module;
        this.contextId = contextId;
    }

    public IContextId getContextId() {
        return contextId;
    }

    public IDocumentPersistenceModule getDocumentPersistenceModule() {
        return module;
    }

    /**
     * Answers "revision-meta-data" from the module; other properties are unknown (null).
     */
    public Object[] getPrimaryObjectProperty(ILocalId localId, String name) {
        return "revision-meta-data".equals(name) ? module.getRevisionMetaData(contextId, localId) : null;
    }

    public boolean hasUnpromotedRevisions(ILocation location) {
        return module.hasUnpromotedRevisions(contextId, location);
    }

    /**
     * The id of the module whose file (module.xml or document.xml) is at the location: "Module"
     * named by the module's folder, contained in its space. The id follows from the path alone, so
     * isCreate changes nothing.
     */
    public ILocalId getModuleLocalId(ILocation loc, boolean isCreate) {
        List<String> comps = loc.getComponents();
        int ixOld = Collections.lastIndexOfSubList(comps, CydeviaProperties.MODULES_DIR_OLD.getComponents());
        int ixNew = Collections.lastIndexOfSubList(comps, CydeviaProperties.MODULES_DIR_NEW.getComponents());
        int end = ixOld > ixNew ? ixOld + CydeviaProperties.MODULES_DIR_OLD.getComponentCount()
                : ixNew < 0 ? -1 : ixNew + CydeviaProperties.MODULES_DIR_NEW.getComponentCount();
        return getPageLocalId("Module", loc, end);
    }

    /**
     * The id of the wiki page whose page.xml is at the location: "WikiPage" named by the page's
     * folder, contained in its space below "_wiki" (outside "_wiki", the folder above the page's).
     */
    public ILocalId getWikiPageLocalId(ILocation loc, boolean isCreate) {
        int ix = loc.getComponents().lastIndexOf("_wiki");
        return getPageLocalId("WikiPage", loc, ix < 0 ? loc.getComponentCount() - 3 : ix + 1);
    }

    /**
     * The id of the rich page whose page.xml is at the location: "RichPage" named by the page's
     * folder, contained in its space below the rich pages folder.
     */
    public ILocalId getRichPageLocalId(ILocation loc, boolean isCreate) {
        int ix = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.RICHPAGE_DIR_NAME.getComponents());
        return getPageLocalId("RichPage", loc, ix < 0 ? -1 : ix + CydeviaProperties.RICHPAGE_DIR_NAME.getComponentCount());
    }

    /**
     * The space is made of the components from spaceStart up to the document's folder, joined with
     * '/'; none gives the default space.
     */
    private ILocalId getPageLocalId(String prototypeName, ILocation loc, int spaceStart) {
        List<String> comps = loc.getComponents();
        int folder = comps.size() - 2;
        String space = spaceStart >= 0 && spaceStart < folder ? String.join("/", comps.subList(spaceStart, folder))
                : DEFAULT_SPACE;
        return LocalId.getLocalIdWithContainer(prototypeName, LocalId.getLocalId(SPACE_PROTOTYPE, space), comps.get(folder));
    }

    /**
     * Records that the live document at the location created the object.
     */
    public void addCreatedByCydevia(ILocation loc, SubterraURI uri) {
        add(created, loc, uri);
    }

    /**
     * Records that the live document at the location modified the object.
     */
    public void addModifiedByCydevia(ILocation loc, SubterraURI uri) {
        add(modified, loc, uri);
    }

    /**
     * Records that the live document at the location deleted the object.
     */
    public void addDeletedByCydevia(ILocation loc, SubterraURI uri) {
        add(deleted, loc, uri);
    }

    private static void add(Map<ILocation, Set<SubterraURI>> map, ILocation loc, SubterraURI uri) {
        map.computeIfAbsent(loc, l -> new LinkedHashSet<SubterraURI>()).add(uri);
    }

    /**
     * The objects created by live documents, per document location.
     */
    public Map<ILocation, Set<SubterraURI>> getCreatedByCydevia() {
        return created;
    }

    /**
     * The objects modified by live documents, per document location.
     */
    public Map<ILocation, Set<SubterraURI>> getModifiedByCydevia() {
        return modified;
    }

    /**
     * The objects deleted by live documents, per document location.
     */
    public Map<ILocation, Set<SubterraURI>> getDeletedByCydevia() {
        return deleted;
    }

    @Override
    public String toString() {
        return "DocumentStorage[" + contextId + "]";
    }
}
