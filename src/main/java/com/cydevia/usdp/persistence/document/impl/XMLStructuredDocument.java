/*
 * Loads and saves XML-backed data objects (work items, comments, work records, modules, wiki and
 * rich pages, test runs, workflow signatures, projects) and derives from their file locations and
 * neighbouring files what the XML does not hold. On load, deriveDataObjectId builds the object id
 * from the path, fillContainedReferences turns sibling comment, work record, attachment and
 * signature files into reference lists, and finishDeserialization restores container links,
 * location fields, module trees, outline numbers and date fields. On save, prepareForSerialization
 * strips many of these derivable fields, and relocate recomputes the file path from the prototype
 * and object name. Comment reply lists are built through a per-thread context that nested loads on
 * the same thread share.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.alm.projects.internal.ProjectsPersitenceModule;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.types.ConversionHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.EncapsulatedObjectid;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.index.DoNotFillDateFieldsContext;
import com.cydevia.subterra.index.IObjectAccessor;
import com.cydevia.subterra.index.IObjectIndex;
import com.cydevia.subterra.index.ModuleReuseDeleteContext;
import com.cydevia.subterra.index.impl.DBHelper;
import com.cydevia.subterra.index.impl.DBReindexHistoryCreator;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;
import com.cydevia.usdp.core.model.constants.CommentConstants;
import com.cydevia.usdp.core.model.constants.ModuleConstants;
import com.cydevia.usdp.core.model.constants.WorkItemConstants;
import com.cydevia.usdp.core.model.constants.WorkflowSignatureConstants;
import com.cydevia.usdp.persistence.NumId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

/**
 * Behaviour is chosen by getPermittedPrototype(), the one prototype a document may hold; most
 * hooks below branch on that name and do nothing for other prototypes.
 */
public class XMLStructuredDocument extends AbstractXMLStructuredDocument {
   
    private static final Logger log = Logger.getLogger(XMLStructuredDocument.class);
    
    /**
     * Key under which a generated work item title is kept; prepareForSerialization compares it
     * with title to decide whether the title is written to the file.
     */
    private static final String DERIVED_TITLE = "derivedTitle";
    private static final int DERIVED_TITLE_MAX_LENGTH = 80;
    /**
     * Resolved once when the class is loaded; it stays null if the platform was not initialized at
     * that moment, and being final it is never looked up again.
     */
    private static final IObjectIndex objectIndex = 
          PlatformContext.isInitialized() ? (IObjectIndex)PlatformContext.getPlatform().lookupService(IObjectIndex.class) : null;
    
    /**
     * Shared state for one outermost comment load on a thread; all keys and values are URIs
     * carrying the document revision, so entries of different revisions do not match each other.
     */
    private static class ChildCommentsParsingContext {
       /**
        * Candidate comments of the container, built on the first cache miss of a context and then
        * reused for every later comment handled in that context.
        */
       public Set<SubterraURI> commentURIs = null;
       /**
        * Cache of computed reply lists keyed by comment URI; a hit skips all lookups in
        * fillContainedReferencesComment.
        */
       public final Map<SubterraURI, List<SubterraURI>> childComments = new HashMap<SubterraURI, List<SubterraURI>>();
       /**
        * Maps each comment seen so far to its parentComment URI, which is null for a top-level
        * comment; its keys also tell which comments need not be loaded again.
        */
       public final Map<SubterraURI, SubterraURI> parentComments = new HashMap<SubterraURI, SubterraURI>();
    }
    
    /**
     * Lets fillTestRecordStructures apply one id rewrite, adding or removing the test run
     * container, to every attachment URI of a record.
     */
    private interface IModifyObjectIdCallback {
        IObjectId modifyObjectId(IObjectId objectId);
    }
    
    /**
     * One context per thread, created only by the outermost fillContainedReferencesComment call
     * and removed in that call's finally block.
     */
    private static final ThreadLocal<ChildCommentsParsingContext> childrenParsingTL = new ThreadLocal<ChildCommentsParsingContext>();
    
    /**
     * Sort key for names taken from file names: integers compare numerically and sort after every
     * non-numeric name, and non-numeric names compare as strings. For example 'x', '2', '10' is
     * the sorted order, where plain string order would give '10', '2', 'x'.
     */
    private static class Num implements Comparable {
        private Integer i = null;
        private String s = null;

        /**
         * When the name parses as an int, the text is replaced by its canonical form, so '007'
         * becomes '7' and ids later built from toString() use '7'; otherwise the text is kept and
         * the numeric part stays null.
         */
        public Num(String name) {
            this.s = name;
            try {
                this.i = Integer.valueOf(name);
                this.s = i.toString();
            } catch (NumberFormatException e) {
            }
        }

        public int compareTo(Object o) {
            Num n = (Num) o;
            // Integer against integer compares numerically; integer against text returns 1 and
            // text against integer -1; text against text compares lexically. The argument must be
            // a Num, since it is cast without a check.
            return i != null ? n.i != null ? i.compareTo(n.i) : 1 : n.i != null ? -1 : s.compareTo(n.s);
        }

        /**
         * Equality follows compareTo, so Nums built from '7' and '007' are equal.
         */
        public boolean equals(Object o) {
            if (o instanceof Num && compareTo(o) == 0) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            // Consistent with equals: equal numbers share the int value as hash, equal texts share
            // the string hash.
            return i != null ? i.intValue() : s.hashCode();
        }

        public String toString() {
            return s;
        }
    }

    public XMLStructuredDocument(IDocumentStorage docStor, ILocation location, String format, 
            boolean modified, String permittedPrototype) {
        super(docStor, location, format, modified, permittedPrototype);
    }
        
    /**
     * Fills reference fields that are not stored in the XML but follow from files beside the
     * document; the permitted prototype selects the filler, and any prototype not listed here gets
     * none.
     */
    protected void fillContainedReferences(ILocalId containedObjId, IDataObject containedObj) throws PersistenceException {

        String permittedPrototype = getPermittedPrototype();

        if(permittedPrototype.equals("WorkItem")) {
            fillContainedReferencesWorkItem(containedObjId, containedObj);
        }
        else if(permittedPrototype.equals("Comment")) {
            // The three comment kinds share one reply builder; the second argument names the field
            // that points to the container whose comments list is scanned.
            fillContainedReferencesComment(containedObj, "workItem");
        }
        else if(permittedPrototype.equals("TestRunComment")) {
            fillContainedReferencesComment(containedObj, "testRun");
        }
        else if (permittedPrototype.equals("ModuleComment")) {
            fillContainedReferencesComment(containedObj, "module");
        }
        else if (permittedPrototype.equals("Module")) {
            fillContainedReferencesModule(containedObjId, containedObj);
        }
        else if (permittedPrototype.equals("RichPage")) {
            fillContainedReferencesRichPage(containedObjId, containedObj);
        }
        else if (permittedPrototype.equals("WikiPage")) {
            fillContainedReferencesWikiPage(containedObjId, containedObj);
        }
        else if (permittedPrototype.equals("TestRun")) {
            fillContainedReferencesTestRun(containedObjId, containedObj);
        }
        
    }
    
    /**
     * Rich pages only get their attachment list, read from the attachments folder beside the page
     * file.
     */
    private void fillContainedReferencesRichPage(@NotNull ILocalId containedObjId, @NotNull IDataObject containedObj) throws PersistenceException {
        
        fillAttachments(containedObjId, containedObj, "attachments", "RichPageAttachment");
    }
    
    /**
     * Module references come from three places: the attachments subfolder, comment files beside
     * the module file, and signature files in the workflowsignatures subfolder.
     */
    private void fillContainedReferencesModule(@NotNull ILocalId containedObjId, @NotNull IDataObject containedObj) throws PersistenceException {
       
        fillAttachments(containedObjId, containedObj, "attachments", "ModuleAttachment");

        // Comment files sit in the same folder as the module file, so the parent of its absolute
        // location is listed.
        ILocation commentsFolder = getAbsoluteLocation().getParentLocation();
        String commentProto = "ModuleComment";
        String commentFilePrefix = "comment-";
        containedObj.setValue("comments", readContainedReference(containedObjId, commentProto, commentsFolder, commentFilePrefix));

        ILocation signaturesFolder = getAbsoluteLocation().getParentLocation().append("workflowsignatures");
        String signatureProto = "DocumentWorkflowSignature";
        String signatureFilePrefix = "workflowsignature-";
        containedObj.setValue("workflowSignatures", readContainedReference(containedObjId, signatureProto, signaturesFolder, signatureFilePrefix));        
        
    }
    
    /**
     * Lists the files in folder whose prototype, as XMLDocumentProcessor reports it, equals
     * referenceProto, takes the text between filePrefix and the last dot as object name, sorts the
     * names with Num and turns each into a URI contained in containedObjId. For example
     * workflowsignature-10.xml and workflowsignature-2.xml give names '2' and '10' in that order.
     */
    @NotNull
    private Collection<SubterraURI> readContainedReference(@NotNull ILocalId containedObjId, @NotNull String referenceProto, @NotNull ILocation folder, @NotNull String filePrefix) throws PersistenceException {

        List<Num> foundNums = new ArrayList<Num>();

        for(Iterator iter = getFiles(folder).iterator(); iter.hasNext();) {

            ILocation loc = (ILocation)iter.next();

            String protoName = XMLDocumentProcessor.getPrototypeForLocation(loc, getDocumentStorage());
            // Files of other prototypes in the same folder, such as the module file itself, are
            // skipped before their names are cut.
            if(!referenceProto.equals(protoName)) {
                continue;
            }

            String fileName = loc.getLastComponent();
            int i = fileName.lastIndexOf('.');
            // Assumes the file name starts with filePrefix and has an extension; the prefix is
            // removed by its length, without comparing its text.
            String name = fileName.substring(filePrefix.length(), i);
            Num num = new Num(name);
            foundNums.add(num);
        }

        // Numeric order, so comment 10 comes after comment 9 instead of after comment 1.
        Collections.sort(foundNums);

        Collection<SubterraURI> result = new ArrayList<SubterraURI>();
        IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        for(Iterator i = foundNums.iterator(); i.hasNext();) {
            Num num = (Num)i.next();
            String name = String.valueOf(num);
            // Built from the canonical Num text, so leading zeros of the file name do not appear
            // in the id.
            ILocalId localId = LocalId.getLocalIdWithContainer(referenceProto, containedObjId, name);
            // Cross-context id in this document storage's context, converted to the URI that goes
            // into the field value.
            IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), localId);
            result.add(resolver.getSubterraURIForObjectId(objId));
        }
        
        return result;
    }
    
    /**
     * Collects every bracketed link in homePageContent as a WikiPage URI into linkedPages, then
     * lists attachments; homePageContent must hold a Text value, as it is read without a null
     * check.
     */
    private void fillContainedReferencesWikiPage(ILocalId containedObjId, IDataObject containedObj) throws PersistenceException {
        
        IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        
        String content = ((Text) containedObj.getValue("homePageContent")).getContent();
        
        List<SubterraURI> links = new ArrayList<SubterraURI>();

        // The non-greedy group takes the shortest bracketed text, so '[A] and [B]' yields the two
        // links 'A' and 'B' rather than one long one.
        Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(content);
        while (m.find()) {
            String link = null;    
            // A failure while parsing or resolving one link is swallowed, so the remaining links
            // are still collected.
            try {
                link = m.group(1);
                PageLinkParser linkParser = new PageLinkParser();
                // The link text is first completed by expandLink; see there for the short forms it
                // fills in.
                PageLink pageLink = linkParser.parse(expandLink(link));
                // The default space is this page's container and the default project is this
                // storage's context; each is replaced only when the link names one, keeping the
                // space prototype and the cluster name.
                ILocalId space = containedObjId.getContainerId();
                if (pageLink.getSpace() != null) {
                    space = LocalId.getLocalId(space.getPrototypeName(), pageLink.getSpace());
                }
                IContextId project = getDocumentStorage().getContextId();
                if (pageLink.getProject() != null) {
                    project = ContextId.getContextIdFromClusterAndContext(project.getClusterName(), pageLink.getProject());
                }
                // A link without a page part adds nothing.
                if (pageLink.getPage() != null) {
                    IObjectId objId = ObjectId.getCrossContextObjectId(project, LocalId.getLocalIdWithContainer("WikiPage", space,pageLink.getPage()));
                    links.add(resolver.getSubterraURIForObjectId(objId));
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // The whole linkedPages value is replaced on each fill, so links deleted from the content
        // disappear from it.
        containedObj.setValue("linkedPages", links);
        
        
        fillAttachments(containedObjId, containedObj, "attachments", "WikiPageAttachment");
        
    }

    /**
     * Each entry of the attachments folder beside the document becomes one attachment URI under
     * prototypeName, named by its full file name and contained in containedObjId; these are not
     * sorted, so their order is the one the file storage returns.
     */
    private void fillAttachments(@NotNull ILocalId containedObjId, @NotNull IDataObject containedObj, @NotNull String key, @NotNull String prototypeName) throws PersistenceException {
        IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        Collection<SubterraURI> attachments = new ArrayList<SubterraURI>();
        ILocation attachmentsDir = getAbsoluteLocation().getParentLocation().append("attachments");
        for(Iterator iter = getFiles(attachmentsDir).iterator(); iter.hasNext();) {

            ILocation loc = (ILocation)iter.next();
            String name = loc.getLastComponent();
            IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(prototypeName, containedObjId, name));
            SubterraURI uri = resolver.getSubterraURIForObjectId(objId);
            attachments.add(uri);
        }
        containedObj.setValue(key, attachments);
    }

    /**
     * Completes short link forms: a trailing slash gets '_default', and a link with a slash but no
     * dot gets '.Home'. Traces: 'P/' becomes 'P/_default.Home', 'P/S' becomes 'P/S.Home', 'S.Page'
     * is unchanged. slashIndex is taken before appending; for an empty link it and length-1 are
     * both -1, so '' becomes '_default'.
     */
    private String expandLink(String href) {
        int slashIndex = href.indexOf("/");
        if (slashIndex == href.length()-1) {
            href += "_default";
        }
        if (slashIndex > -1 && href.indexOf(".") == -1) {
            href += ".Home";
        }
        return href;
    }
    
    /**
     * Same layout as modules: attachments subfolder, comment files beside the test run file and
     * signature files in workflowsignatures, with the test run prototypes.
     */
    private void fillContainedReferencesTestRun(ILocalId containedObjId, IDataObject containedObj) throws PersistenceException {
        
        fillAttachments(containedObjId, containedObj, "attachments", "TestRunAttachment");
        
        ILocation commentsFolder = getAbsoluteLocation().getParentLocation();
        String commentProto = "TestRunComment";
        String commentFilePrefix = "comment-";
        containedObj.setValue("comments", readContainedReference(containedObjId, commentProto, commentsFolder, commentFilePrefix));

        ILocation signaturesFolder = getAbsoluteLocation().getParentLocation().append("workflowsignatures");
        String signatureProto = "TestRunWorkflowSignature";
        String signatureFilePrefix = "workflowsignature-";
        containedObj.setValue("workflowSignatures", readContainedReference(containedObjId, signatureProto, signaturesFolder, signatureFilePrefix));        

    }
    
    /**
     * Orders comment URIs by the comment name taken from the URI, compared as Num, so that replies
     * can be looked for among the comments that sort after their parent.
     */
    private final Comparator<SubterraURI> commentsSorter = new Comparator<SubterraURI>() {
        public int compare(SubterraURI o1, SubterraURI o2) {
            String s1 = o1.getServiceSpecificPart();
            Num n1 = new Num(getId(s1));
            String s2 = o2.getServiceSpecificPart();
            Num n2 = new Num(getId(s2));
            return n1.compareTo(n2);
        }
        // Takes the text after the last '#' and cuts it at the first '%' if one follows, so
        // '...#12%xyz' gives '12'; without '#' the whole text is used.
        private String getId(String s) {
            s = s.substring(1 + s.lastIndexOf('#'));
            int index = s.indexOf("%");
            if (index > 0) {
                s = s.substring(0, index);
            }
            return s;
        }
    };
    
    /**
     * Sorts attachment ids by the part of the object name before the first '-', as a Num: file
     * attachment3-report.pdf has name '3-report.pdf' and key '3', so attachment 10 sorts after
     * attachment 9.
     */
    private final Comparator<IObjectId> attachmentIdsSorter = new Comparator<IObjectId>() {
        public int compare(IObjectId id1, IObjectId id2) {
            return getNum(id1).compareTo(getNum(id2));
        }
        @NotNull
        private Num getNum(@NotNull IObjectId id) {
            String s = id.getLocalId().getObjectName();
            int index = s.indexOf('-');
            if (index > 0) {
                s = s.substring(0, index);
            }
            return new Num(s);
        }
    };
    
    /**
     * ZEROS[k] and NINES[k] hold k zeros or k nines, for k from 0 to ceil(log10(MAXIMUM_ID));
     * createWIPath uses them to spell folder ranges such as 100-199.
     */
    private static final String[] ZEROS;
    private static final String[] NINES;
    static {
        int digits = 1 + (int)Math.ceil(Math.log(WorkItemConstants.MAXIMUM_ID)/Math.log(10));
        String[] zeros = new String[digits];
        String[] nines = new String[digits];
        StringBuffer sb0 = new StringBuffer();
        StringBuffer sb9 = new StringBuffer();
        for (int i=0; i<digits; i++) {
            zeros[i] = sb0.toString();
            nines[i] = sb9.toString();
            sb0.append('0');
            sb9.append('9');
        }
        ZEROS = zeros;
        NINES = nines;
    }
    
    /**
     * Accessor for reading comments and their container at this document's revision: the plain
     * lookup is tried first and, on any exception, the same URI is retried with the revision
     * added; a failure of the retry propagates.
     */
    private IObjectAccessor getObjectAccessor(final String revision) {
        return new MyCachingAccessor() {
            @Override
            public IDataObject getObject(SubterraURI uri) {
                try {
                    return super.getObject(uri);
                } catch (Exception e) {
                    // retry with the revision of this document
                    return super.getObject(addRevisionToURI(uri, revision));
                }
            }
        };
    }

    /**
     * Computes childComments, the direct replies to containedObj, by scanning the comments that
     * sort after it and keeping those whose parentComment is this comment, so it relies on a reply
     * having a larger comment number than its parent. While history reindexing runs on this thread
     * it returns at once and sets no childComments.
     */
    private void fillContainedReferencesComment(IDataObject containedObj, @NotNull String containerReference) {
        if (DBReindexHistoryCreator.isRunningOnCurrentThread()) {
            return;
        }
        ChildCommentsParsingContext ccpc = childrenParsingTL.get();
        // Only the call that creates the context owns it; calls made on the same thread while it
        // exists reuse it and its caches.
        boolean newparsing = ccpc == null;
        try {
            if (newparsing) {
                ccpc = new ChildCommentsParsingContext();
                childrenParsingTL.set(ccpc);
            }
            
            String revision = getLocation().getRevision();
            
            // Map keys carry the revision of this document, so the lookup URI gets it too.
            SubterraURI thisURI = addRevisionToURI(containedObj.getId(), revision);
            
            List<SubterraURI> childComments = ccpc.childComments.get(thisURI);
            // Cache miss: this comment has not yet been handled in the current context.
            if (childComments == null) {
                childComments = new ArrayList<SubterraURI>();
                // self-record
                ccpc.parentComments.put(thisURI, addRevisionToURI((SubterraURI)containedObj.getValue("parentComment"), revision));
    
                IObjectAccessor accessor = getObjectAccessor(revision);
                // The candidate set is built once per context: comments already known together
                // with their parents, then the container's comments list, kept in insertion order
                // without duplicates.
                if (ccpc.commentURIs == null) {
                    // parent records
                    ccpc.commentURIs = new LinkedHashSet<SubterraURI>();
                    for (Map.Entry<SubterraURI, SubterraURI> e: ccpc.parentComments.entrySet()) {
                        ccpc.commentURIs.add(e.getKey());
                        SubterraURI v = e.getValue();
                        if (v != null) {
                            ccpc.commentURIs.add(v);
                        }
                    }
                    // other comments
                    SubterraURI containerURI = (SubterraURI)containedObj.getValue(containerReference);
                    containerURI = addRevisionToURI(containerURI, revision);
                    // If the container cannot be read, only the comments already known are
                    // candidates.
                    IDataObject container = accessor.getObject(containerURI);
                    if (container != null) {
                        List<SubterraURI> children = (List<SubterraURI>) container.getValue("comments");
                        ccpc.commentURIs.addAll(children);
                    }
                }
                List<SubterraURI> commentURIs = new ArrayList<SubterraURI>(ccpc.commentURIs);
                // Sorting by comment number puts every possible reply after this comment. Example:
                // comments 1 to 4 where 3 and 4 answer 2; for comment 2 the tail is [3, 4], both
                // are loaded, both have parent 2, so childComments is [3, 4]; for comment 3 the
                // tail is [4], whose parent is 2, so the list is empty.
                Collections.sort(commentURIs, commentsSorter);
                int ix = commentURIs.indexOf(thisURI);
                // A comment missing from the candidates gets an empty reply list.
                if (ix >= 0) {
                    commentURIs = commentURIs.subList(ix+1, commentURIs.size());
                    List<SubterraURI> notCachedUris = new ArrayList<SubterraURI>(commentURIs);
                    // Comments whose parent is already recorded are not loaded again, which keeps
                    // later calls in the same context cheap.
                    notCachedUris.removeAll(ccpc.parentComments.keySet());
                    if (!notCachedUris.isEmpty()) {
                        Collections.reverse(notCachedUris);
                        // Loaded in one batch; null results are skipped, so an unreadable comment
                        // has no recorded parent and is never listed as a reply.
                        List<IDataObject> commentDAOs = new ArrayList(accessor.getObjects(notCachedUris));
                        for (IDataObject child : commentDAOs) {
                            if (child != null) {
                                ccpc.parentComments.put(addRevisionToURI(child.getId(), revision), addRevisionToURI((SubterraURI)child.getValue("parentComment"), revision));
                            }
                        }
                    }
                    // Only direct replies are kept; a deeper reply has its own parent as value and
                    // is listed on that comment instead.
                    for (SubterraURI childURI : commentURIs) {
                        if (thisURI.equals(ccpc.parentComments.get(childURI))) {
                            childComments.add(childURI);
                        }
                    }
                }
                // Cached even when empty, so a repeated call for this comment skips the whole
                // scan.
                ccpc.childComments.put(thisURI, childComments);
            }
            // Revisions are removed, so the stored references are plain comment URIs.
            containedObj.setValue("childComments", removeRevisionFromURIs(childComments));
        } finally {
            // Removing the context after the outermost call keeps the caches of one load out of
            // later loads on the same thread.
            if (newparsing) {
                childrenParsingTL.remove();
            }
        }
    }
    
    /**
     * Returns uri unchanged when either argument is null; otherwise round-trips through the object
     * id to set the revision on the local id.
     */
    private SubterraURI addRevisionToURI(SubterraURI uri, String revision) {
        if (revision != null && uri != null) {
            IObjectResolver resolver = getResolver();
            IObjectId id = resolver.getObjectIdForSubterraURI(uri);
            id = id.setLocalId(id.getLocalId().setRevision(revision));
            uri = resolver.getSubterraURIForObjectId(id);
        }
        return uri;
    }

    /**
     * The result keeps the order and size of uris; each URI loses the revision of its local id.
     */
    private List<SubterraURI> removeRevisionFromURIs(List<SubterraURI> uris) {
        IObjectResolver resolver = getResolver();
        List<SubterraURI> result = new ArrayList<SubterraURI>(uris.size());
        for (SubterraURI uri : uris) {
            IObjectId id = resolver.getObjectIdForSubterraURI(uri);
            id = id.setLocalId(id.getLocalId().removeRevision());
            result.add(resolver.getSubterraURIForObjectId(id));
        }
        return result;
    }

    private IObjectResolver getResolver() {
        return getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
    }

    /**
     * Builds the comments, work records and attachments of a work item from the files of its
     * folder. Names starting with 'attachment' count as attachments without a prototype check;
     * other files count only if XMLDocumentProcessor reports Comment or WorkRecord, with the name
     * cut between prefix and last dot. Each list is sorted numerically before becoming URIs.
     */
    private void fillContainedReferencesWorkItem(ILocalId containedObjId, IDataObject containedObj) throws PersistenceException {
        
        Collection<SubterraURI> comments = new ArrayList<SubterraURI>();
        Collection<SubterraURI> attachments = new ArrayList<SubterraURI>();
        Collection<SubterraURI> workRecords = new ArrayList<SubterraURI>();
        
        IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();

        List<Num> commentNums = new ArrayList<Num>();
        List<IObjectId> attachmentIds = new ArrayList<IObjectId>();
        List<Num> workRecordNums = new ArrayList<Num>();

        for(Iterator iter = getFiles(getAbsoluteLocation().getParentLocation()).iterator(); iter.hasNext();) {

            ILocation loc = (ILocation)iter.next();
            // Checked before the prototype lookup, so attachment entries are never passed to it.
            if(loc.getLastComponent().startsWith("attachment")) {

                String fileName = loc.getLastComponent();
                // The attachment name is the rest of the file name after 'attachment', extension
                // included.
                String name = fileName.substring("attachment".length());
                IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer("Attachment", containedObjId, name));

                attachmentIds.add(objId);
                continue;
            }

            String protoName = XMLDocumentProcessor.getPrototypeForLocation(loc, getDocumentStorage());
            if("Comment".equals(protoName)) {

                String fileName = loc.getLastComponent();
                int i = fileName.lastIndexOf('.');
                String name = fileName.substring("comment-".length(), i);
                Num num = new Num(name);
                commentNums.add(num);
            }
            else if ("WorkRecord".equals(protoName)) {
                String fileName = loc.getLastComponent();
                int i = fileName.lastIndexOf('.');
                String name = fileName.substring("workrecord-".length(), i);
                Num num = new Num(name);
                workRecordNums.add(num);
            }
        }

        Collections.sort(commentNums);

        for(Iterator i = commentNums.iterator(); i.hasNext();) {

            Num num = (Num)i.next();
            String name = String.valueOf(num);
            IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer("Comment", containedObjId, name));
            SubterraURI uri = resolver.getSubterraURIForObjectId(objId);
            comments.add(uri);
        }

        containedObj.setValue("comments", comments);

        Collections.sort(workRecordNums);

        for(Iterator i = workRecordNums.iterator(); i.hasNext();) {

            Num num = (Num)i.next();
            String name = String.valueOf(num);
            IObjectId objId = ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer("WorkRecord", containedObjId, name));
            SubterraURI uri = resolver.getSubterraURIForObjectId(objId);
            workRecords.add(uri);
        }

        containedObj.setValue("workRecords", workRecords);
        
        // Attachments sort on the number before the first '-' of their name; see
        // attachmentIdsSorter.
        Collections.sort(attachmentIds, attachmentIdsSorter);
        for(Iterator i = attachmentIds.iterator(); i.hasNext();) {

            IObjectId attachmentId = (IObjectId)i.next();
            attachments.add(resolver.getSubterraURIForObjectId(attachmentId));
        }

        containedObj.setValue("attachments", attachments);

        if(log.isDebugEnabled()) {
            log.debug("init: comments=" + comments);
            log.debug("init: attachments=" + attachments);
        }
    }

    /**
     * Lists the sub-locations that the persistence engine's file storage returns for the folder;
     * callers treat each entry's last component as a file or folder name.
     */
    @NotNull
    private Collection getFiles(@NotNull ILocation absoluteLoc) throws PersistenceException {
        IPersistenceEngine persistenceEngine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        return persistenceEngine.getFileStorage().getSubLocations(absoluteLoc, false);
    }
    
    /**
     * Recomputes the document location from the prototype and the object name. Comments, work
     * records and workflow signatures keep their folder and get a prefixed file name; a work item
     * moves below the nearest 'workitems' ancestor; other prototypes keep the current location,
     * which is still set again.
     */
    protected void relocate() {
        
        String protoName = getPermittedPrototype();
        ILocalId containedObjId = getContainedObjId();
        ILocation loc = getLocation();
        
        if("Comment".equals(protoName) || "ModuleComment".equals(protoName) ||"TestRunComment".equals(protoName)) {
            // Example: a comment named '5' is placed at comment-5.xml in the same folder.
            loc = loc.getParentLocation().append("comment-" + containedObjId.getObjectName() + ".xml");
        }
        else if ( "WorkRecord".equals(protoName) ) {
            loc = loc.getParentLocation().append("workrecord-" + containedObjId.getObjectName() + ".xml");
        }
        else if("WorkItem".equals(protoName)) {
            // workitem
            while(!loc.getLastComponent().equals("workitems")) {
                // Climbs until the last component is 'workitems', so the current location must lie
                // below such a folder.
                loc = loc.getParentLocation();
            }

            String wiName = containedObjId.getObjectName();
            // Temporary work items go directly under 'workitems'; others go through the range
            // folders built by createWIPath.
            if (containedObjId.isTemporary()) {
                loc = loc.append(wiName).append("workitem.xml");
            } else {
                loc = this.createWIPath(loc, wiName).append("workitem.xml");
            }
        }
        else if (WorkflowSignatureConstants.isWorkflowSignaturePrototype(protoName)) {
            loc = loc.getParentLocation().append("workflowsignature-" + containedObjId.getObjectName() + ".xml");
        }

        setLocation(loc);

    }

    /**
     * Wiki pages are written by their own serializer; every other prototype uses the inherited
     * serialization.
     */
    protected Document serializeToXMLDocument(IDataObject dataObject) throws ParserConfigurationException {
        IObjectResolver objectResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        String protoName = objectResolver.getDataPrototypeNameForSubterraURI(dataObject.getPrototype());
        if(protoName.equals("WikiPage")) {
            XWikiSerializator wikiSerializator = new XWikiSerializator(this);
            return wikiSerializator.serializeWikiDataObject(dataObject);
        }
        return super.serializeToXMLDocument(dataObject);
    }
    
    /**
     * Mirror of serializeToXMLDocument: wiki pages are read by the wiki deserializer with the
     * prototype's data types, then setupObjectAfterDeserialization runs with the stickyRevision
     * flag.
     */
    protected IDataObject deserializeFromXMLDocument(Document doc, boolean stickyRevision) throws PersistenceException {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IDataPrototype prototype = engine.getDataPrototypeProvider().getDataPrototype(getPermittedPrototype());
        if (prototype.getName().equals("WikiPage")) {
            Map types = DataObjectUtils.getDataTypes(prototype, engine.getObjectResolver(), engine.getDataPrototypeProvider());
            XWikiDeserializator wikiDeserializator = new XWikiDeserializator(this, prototype, types);
            IDataObject dao = wikiDeserializator.deserializeWikiFromXMLDocment(doc);
            setupObjectAfterDeserialization(dao, stickyRevision);
            return dao;
        }
        
         return super.deserializeFromXMLDocument(doc, stickyRevision);
    }
    
    /**
     * Tells the module layout of a location by the directory sequence it contains: the old modules
     * directory gives 'module.xml', the new one 'document.xml', neither gives null; the old
     * directory is checked first.
     */
    private static String getModuleFileName(ILocation loc) {
        if (loc.containsComponentSequence(CydeviaProperties.MODULES_DIR_OLD.getComponents()))
            return "module.xml";
        else if (loc.containsComponentSequence(CydeviaProperties.MODULES_DIR_NEW.getComponents()))
            return "document.xml";
        return null;
    }
    /**
     * A location inside either modules directory counts as a work item of a module.
     */
    private static boolean isWIInModule(ILocation loc) {
        return getModuleFileName(loc) != null; 
    }
    
    /**
     * Goes three levels up from a work item file and appends the module file name: under the old
     * directory, .../M/workitems/WI-1/workitem.xml gives .../M/module.xml. Returns null outside
     * the modules directories.
     */
    private ILocation getParentModuleLocation(ILocation workItemLocation) {
        // location of module and workitem must be adjacent
        String moduleFileName = getModuleFileName(workItemLocation);
        if (moduleFileName != null)
            return workItemLocation.getParentLocation().
                getParentLocation().
                getParentLocation().
                append(moduleFileName);
        return null;
    }
    
    /**
     * Builds the folder of a work item. Inside modules the item goes straight under loc; a name
     * NumId cannot parse goes under 'A-Z'; otherwise nested range folders are added. Traces:
     * number 123 gives 100-199/wiName; 12345 gives 10000-19999/12000-12999/12300-12399/wiName; any
     * number below 100 gives 00-99/wiName.
     */
    public static ILocation createWIPath(ILocation loc, String wiName) {
       if (isWIInModule(loc)) {
          return loc.append(wiName);
       }
       NumId numId;
       try {
          numId = NumId.parse(wiName);
       } catch (NumberFormatException e) {
          return loc.append("A-Z").append(wiName);
       }
       int id = numId.getNumber();
       // Numbers below 10 get a leading zero, so they share the two-digit range 00-99 with 10 to
       // 99.
       String intId = (id < 10 ? ('0' + Integer.toString(id)) : Integer.toString(id));
       StringBuffer common = new StringBuffer();
       int start;
       // From 100 up the first digit seeds the common prefix, so the top folder spans one leading
       // digit, such as 100-199, rather than 000-999.
       if (id >= 100) {
          common.append(intId.charAt(0));
          start = 1; 
       } else {
          start = 0;
       }
       int end = intId.length() - 1;
       for (int i=start; i<end; i++) {
           // len is the count of digits after the common prefix and indexes ZEROS and NINES, so it
           // must stay below their length.
           int len = intId.length() - common.length();
           StringBuffer path = new StringBuffer();
           path.append(common);
           path.append(ZEROS[len]);
           path.append('-');
           path.append(common);
           path.append(NINES[len]);
           loc = loc.append(path.toString());
           common.append(intId.charAt(i));
       }
       return loc.append(wiName);
    }
    
    /**
     * Answers false for every prototype name; deriveDataObjectId below builds ids from the file
     * location and the storage context only.
     */
    protected boolean isDerivingObjectIdFromContent(String protoName) {
        return false;
    }
    
    /**
     * Maps a file location to an object id by prototype. Plain objects take the file name without
     * extension (TimePoint, Category, Baseline) or the parent folder name (TestRun, Plan,
     * WorkItem, User). Contained objects cut the name after their file prefix and take the
     * container from the folder layout. Modules, wiki and rich pages use inherited helpers,
     * Project uses the storage context, and any other prototype gives null.
     */
    protected IObjectId deriveDataObjectId(String protoName, ILocation loc, IDataObject obj, boolean isCreate) {
        
        if(log.isDebugEnabled()) {
            log.debug("deriveDataObjectId: protoName=" + protoName + ", loc=" + loc + ", obj=" + obj);
        }

        String fileName = loc.getLastComponent();
        String name = null;
        
        if("TimePoint".equals(protoName) || "Category".equals(protoName) || "Baseline".equals(protoName)) {
            int i = fileName.lastIndexOf('.');
            // Only the last dot is cut: 'release-1.xml' gives 'release-1' and 'a.b.xml' gives
            // 'a.b'.
            name = fileName.substring(0, i);
        }
        else if("TestRun".equals(protoName) || "Plan".equals(protoName)) {
            // TestRun or Plan
            name = loc.getParentLocation().getLastComponent();
        }
        else if("Comment".equals(protoName)) {

            // A comment lives in its work item's folder, so that folder's name is the work item
            // name: WI-7/comment-3.xml gives comment '3' contained in WorkItem 'WI-7'.
            String wiName = loc.getParentLocation().getLastComponent();
            ILocalId containerId = LocalId.getLocalId("WorkItem", wiName);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("comment-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName,containerId, name));
            
        }
        else if("ModuleComment".equals(protoName)) {

            // The module file sits beside the comment file, so its name is looked up from the
            // comment's own location.
            ILocalId containerId = getModuleLocalId(loc.getParentLocation().append(getModuleFileName(loc)), false);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("comment-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName,containerId, name));
            
        }
        else if("TestRunComment".equals(protoName)) {
            
            String testRunId = loc.getParentLocation().getLastComponent();
            ILocalId containerId = LocalId.getLocalId("TestRun", testRunId);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("comment-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName,containerId, name));
            
        }
        else if("DocumentWorkflowSignature".equals(protoName)) {
            // Signatures sit one folder deeper, in workflowsignatures, so the module file is taken
            // from two levels up.
            ILocalId containerId = getModuleLocalId(loc.getParentLocation().getParentLocation().append(getModuleFileName(loc)), false);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("workflowsignature-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName,containerId, name));
        }
        else if("TestRunWorkflowSignature".equals(protoName)) {
            
            // Two levels up: first the signature folder, then the test run folder whose name is
            // the test run id.
            String testRunId = loc.getParentLocation().getParentLocation().getLastComponent();
            ILocalId containerId = LocalId.getLocalId("TestRun", testRunId);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("workflowsignature-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName,containerId, name));
            
        } else if ("WorkRecord".equals(protoName)) {

            String wiName = loc.getParentLocation().getLastComponent();
            ILocalId containerId = LocalId.getLocalId("WorkItem", wiName);
            int i = fileName.lastIndexOf('.');
            name = fileName.substring("workrecord-".length(), i);
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalIdWithContainer(protoName, containerId, name));

        }
        else if("WorkItem".equals(protoName) || "User".equals(protoName)) {
            // workitem
            name = loc.getParentLocation().getLastComponent();
        }
        else if("Module".equals(protoName)) {
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), getModuleLocalId(loc, isCreate));
        }
        else if("WikiPage".equals(protoName)) {
            ILocalId lid = getWikiPageLocalId(loc, isCreate);
            // Wiki pages stored under a test run or plan are contained in it, with the parent
            // folder name as the container's id and the page name kept.
            if (XMLDocumentProcessor.isWikiPageInsideTestRun(loc)) {
                ILocalId testRunId = LocalId.getLocalId("TestRun", loc.getParentLocation().getLastComponent());
                lid = LocalId.getLocalIdWithContainer("WikiPage", testRunId, lid.getObjectName());
            } else if (XMLDocumentProcessor.isWikiPageInsidePlan(loc)) {
                ILocalId planId = LocalId.getLocalId("Plan", loc.getParentLocation().getLastComponent());
                lid = LocalId.getLocalIdWithContainer("WikiPage", planId, lid.getObjectName());
            }
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), lid);
        }
        else if ("RichPage".equals(protoName)) {
            return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), getRichPageLocalId(loc, isCreate));
        }
        else if("Project".equals(protoName)) {
            // The context's own URI is preferred; when the context is unknown or its URI is
            // rejected, a plain Project id named after the context is built instead.
            name = getDocumentStorage().getContextId().getContextName();
            try {
                IObjectResolver objectResolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
                SubterraURI subterraURI = getContext().getSubterraURI();
                return objectResolver.getObjectIdForSubterraURI(subterraURI);
            } catch (UnknownContextException e) {
                return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalId(protoName, name));
            } catch (IllegalArgumentException e) {
                return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalId(protoName, name));
            }
        }
        else {
            // other objects are not supported
            return null;
        }

        // Reached only by the branches that set name without returning.
        return ObjectId.getCrossContextObjectId(getDocumentStorage().getContextId(), LocalId.getLocalId(protoName, name));
    }
    
    /**
     * Removes fields that are rebuilt on load from the location, the folder contents, the module
     * structure or file dates, so the XML holds only the remaining values. Blocks test subtypes,
     * so a prototype derived from several of the listed ones is cleaned by each matching block.
     */
    protected void prepareForSerialization(IDataPrototype prototype, IDataObject dataObject) {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IObjectResolver resolver = engine.getObjectResolver();
        IDataPrototypeProvider dataPrototypeProvider = engine.getDataPrototypeProvider();
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("UniqueObject"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("id");
            dataObject.removeKey("project");
            if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("GroupUniqueObject"), dataPrototypeProvider, resolver)) {
                dataObject.removeKey("groupEntity");
            }
        }

        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("WorkItem"), dataPrototypeProvider, resolver)) {
            IPersistenceEngine pe = getPersistenceEngine();
            IDerivedFieldsProvider dfProvider = pe.getDerivedFieldsProvider();
            if (dfProvider != null) {
                IObjectId objectId = pe.getObjectResolver().getObjectIdForSubterraURI(dataObject.getId());
                // Derived fields are removed before writing; finishDeserialization sets them again
                // for work items loaded without a sticky revision.
                dfProvider.removeDerivedFields(objectId, dataObject);
                
            }
            
            String derivedTitle = (String) dataObject.getValue(DERIVED_TITLE);
            String title = (String) dataObject.getValue("title");
            // A title equal to the last generated one is not written, so on load the title is
            // missing and is generated again from the current description; a title edited by hand
            // differs and is kept.
            if (derivedTitle != null && derivedTitle.equals(title)) {
                dataObject.removeKey("title");
            }
            
            // Do not serialize time/date fields and fields derivable from xml document structure
            dataObject.removeKey("comments");
            dataObject.removeKey("workRecords");
            dataObject.removeKey("attachments");
            dataObject.removeKey("updated");
            // The module URI is read before removeModuleStructureLinks drops it;
            // finishDeserialization sets it again from the folder layout.
            SubterraURI moduleUri = (SubterraURI) dataObject.getValue("module");
            removeModuleStructureLinks(dataObject, moduleUri);
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Project"), dataPrototypeProvider, resolver)) {
            // Do not serialize fields derivable from xml document structure
            dataObject.removeKey("url");
            dataObject.removeKey("projectGroup");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Comment"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("workItem");
            dataObject.removeKey("childComments");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("ModuleComment"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("module");
            dataObject.removeKey("childComments");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("TestRunComment"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("testRun");
            dataObject.removeKey("childComments");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("WorkRecord"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("workItem");
        }

        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Module"), dataPrototypeProvider, resolver)) {

            // Module prototype and low-level fields that are not specified by user should never be stored in the main content file
            dataObject.removeKey("moduleName");
            dataObject.removeKey("moduleLocation");
            dataObject.removeKey("moduleAbsoluteLocation");
            dataObject.removeKey("moduleFolder");
            // Do not serialize time/date fields
            dataObject.removeKey("updated");
            dataObject.removeKey("updatedBy");
            dataObject.removeKey("attachments");
            dataObject.removeKey("comments");
            dataObject.removeKey("workflowSignatures");

            // Remove rootNode for new-style homePageContent
            if (dataObject.getValue("homePageContent") != null) {
                dataObject.removeKey("rootNode");
            }
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("WikiPage"), dataPrototypeProvider, resolver)) {

            // Wiki prototype and low-level fields that are not specified by user should never be stored in the main content file
            dataObject.removeKey("pageName");
            dataObject.removeKey("pageLocation");
            dataObject.removeKey("spaceId");
            // Do not serialize time/date fields
            dataObject.removeKey("updated");
            dataObject.removeKey("updatedBy");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("RichPage"), dataPrototypeProvider, resolver)) {
            // Wiki prototype and low-level fields that are not specified by user should never be stored in the main content file
            dataObject.removeKey("pageName");
            dataObject.removeKey("pageLocation");
            dataObject.removeKey("spaceId");
            // Do not serialize time/date fields
            dataObject.removeKey("updated");
            dataObject.removeKey("updatedBy");
            dataObject.removeKey("attachments");
        }
        
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("TestRun"), dataPrototypeProvider, resolver)) {
            prepareTestRunForSerialization(dataObject, resolver);
        }

        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Plan"), dataPrototypeProvider, resolver)) {

            // Do not serialize time/date fields
            dataObject.removeKey("updated");
            dataObject.removeKey("updatedBy");
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("WorkflowSignature"), dataPrototypeProvider, resolver)) {
            dataObject.removeKey("workflowObject");
        }
        
    }
    
    /**
     * Clears date and derivable fields and turns test records back into their stored form: no
     * iteration numbers, and attachment ids without the test run container.
     */
    private static void prepareTestRunForSerialization(@NotNull IDataObject dataObject, @NotNull IObjectResolver resolver) {

        // Do not serialize time/date fields
        dataObject.removeKey("updated");

        // Do not serialize derivable fields
        dataObject.removeKey("attachments");
        dataObject.removeKey("workflowSignatures");

        // Remove container IDs from test record attachments and drop iteration numbers
        fillTestRecordStructures(dataObject, resolver, false);
    }
    
    /**
     * Rewrites the attachments of a test record and of each of its testStepResults; a record
     * without step results only gets its own attachments rewritten.
     */
    private static void modifyTestRecordAttachmentURIs(@NotNull Map testRecord, @NotNull IObjectResolver resolver, @NotNull IModifyObjectIdCallback callback) {

        modifyURIsInMap(testRecord, "attachments", resolver, callback);

        Collection<Map> testStepResults = (Collection)testRecord.get("testStepResults");
        if(testStepResults == null) {
            return;
        }

        for(Map testStepResult: testStepResults) {
            modifyURIsInMap(testStepResult, "attachments", resolver, callback);
        }
    }
    
    /**
     * Replaces map[key] by a new collection of rewritten URIs in the same order; a missing key
     * stays missing.
     */
    private static void modifyURIsInMap(@NotNull Map map, @NotNull String key, @NotNull IObjectResolver resolver, @NotNull IModifyObjectIdCallback callback) {

        Collection<SubterraURI> uris = (Collection)map.get(key);
        if(uris == null) {
            return;
        }

        Collection<SubterraURI> modifiedURIs = new ArrayList<SubterraURI>();
        for(SubterraURI uri: uris) {

            IObjectId objectId = resolver.getObjectIdForSubterraURI(uri);
            objectId = callback.modifyObjectId(objectId);
            uri = resolver.getSubterraURIForObjectId(objectId);
            modifiedURIs.add(uri);
        }

        map.put(key, modifiedURIs);
    }

    /**
     * Rebuilds the local id with the same prototype, name and revision but without container, in
     * the same context.
     */
    @NotNull
    private static IObjectId removeContainerFromObjectId(@NotNull IObjectId objectId) {

        ILocalId localId = objectId.getLocalId();
        if(localId.getRevision() != null) {
            localId = LocalId.getLocalIdWithRevision(localId.getPrototypeName(), localId.getObjectName(), localId.getRevision());
        }
        else {
            localId = LocalId.getLocalId(localId.getPrototypeName(), localId.getObjectName());
        }
        return ObjectId.getCrossContextObjectId(objectId.getContextId(), localId);
    }

    /**
     * Inverse of removeContainerFromObjectId: puts containerId in while keeping prototype, name,
     * revision and context.
     */
    @NotNull
    private static IObjectId addContainerToObjectId(@NotNull IObjectId objectId, @NotNull ILocalId containerId) {

        ILocalId localId = objectId.getLocalId();
        if(localId.getRevision() != null) {
            localId = LocalId.getLocalIdWithContainerAndRevision(localId.getPrototypeName(), containerId, localId.getObjectName(), localId.getRevision());
        }
        else {
            localId = LocalId.getLocalIdWithContainer(localId.getPrototypeName(), containerId, localId.getObjectName());
        }
        return ObjectId.getCrossContextObjectId(objectId.getContextId(), localId);
    }

    /**
     * Drops the module reference and, when that module defines structureLinkRole, removes linked
     * work items with that role, since createModuleStructureLinks rebuilds them from the module
     * tree on load. When the module has such a role, the marker key is removed if present, and a
     * true marker keeps those links.
     */
    private void removeModuleStructureLinks(IDataObject dataObject, SubterraURI moduleUri) {
        String structureLinkRole = null;
        if(moduleUri != null) {
            dataObject.removeKey("module");
            IDataObject module = getObjectAccessor().getObject(moduleUri);
            if (module != null) {
                structureLinkRole = (String) module.getValue("structureLinkRole");
            }
        }
        
        if(structureLinkRole != null) {
        
            Collection liwis = (Collection) dataObject.getValue("linkedWorkItems");
                    
            final String WI_KEY_SERIALIZE_LWIS = "#do-not-remove-linked-workitems-when-moving-workitem-out-of-the-module$";
            Boolean serializeModuleLinks = false;
            if (dataObject.getValue(WI_KEY_SERIALIZE_LWIS) != null) {
                serializeModuleLinks = (Boolean)dataObject.getValue(WI_KEY_SERIALIZE_LWIS);
                dataObject.removeKey(WI_KEY_SERIALIZE_LWIS);
            }
            
            if(liwis != null) {
                Map m;
                for(Iterator i = liwis.iterator(); i.hasNext();) {
                    m = (Map)i.next();
                    // A link is removed only when its role equals the structure role and the
                    // marker was not true; other links stay.
                    if(structureLinkRole.equals(m.get("role")) && !serializeModuleLinks) {
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * A title counts as derived only when a description exists and no title is stored; an empty
     * description Text still counts.
     */
    private boolean isTitleDerived(IDataObject dataObj) {
        Text descriptionText = (Text)dataObj.getValue("description");
        if (descriptionText == null) {
            return false;
        } else {
            String title = (String)dataObj.getValue("title");
            if (title == null) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Generates a title from the description: plain text, each whitespace run including
     * non-breaking spaces becomes one space, trimmed; past 80 characters it is cut, trimmed again
     * and ended with '...', so a 100-character description gives at most 83 characters. The
     * description must not be null.
     */
    public static String deriveTitleFromDescription(IDataObject dataObj) {
        String description = ((Text) dataObj.getValue("description")).convertToPlainText().getContent();
        description = description.replaceAll("[\\s\u00A0]+", " ").trim();
        if (description.length() > DERIVED_TITLE_MAX_LENGTH) {
            description = description.substring(0, DERIVED_TITLE_MAX_LENGTH).trim() + "...";
        }
        return description;
    }

    /**
     * Restores what prepareForSerialization removed and what the location implies, branch by
     * permitted prototype, then fills document and date fields. updatedByAsWell is passed to
     * fillDateFields and is set for modules, wiki pages and rich pages.
     */
    protected void finishDeserialization(IObjectId dataObjId, IDataPrototype prototype, IDataObject dataObj, boolean stickyRevision) throws PersistenceException {
        IPersistenceEngine engine = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine();
        IObjectResolver resolver = engine.getObjectResolver();
        IDataPrototypeProvider dataPrototypeProvider = engine.getDataPrototypeProvider();
        
        String permittedPrototype = getPermittedPrototype();
        
        // Set updated and updatedBy to allow non-touched Documents fields (e.g. "spaceID", "pageLocation", "attachments"...)
        // to be indexed too
        boolean updatedByAsWell = false;
        
        if(permittedPrototype.equals("WorkItem")) {
            // The generated title is also kept under DERIVED_TITLE, so that saving can tell it
            // apart from a title typed by a user.
            if (isTitleDerived(dataObj)) {
                String title = deriveTitleFromDescription(dataObj);
                dataObj.setValue("title", title);
                dataObj.setValue(DERIVED_TITLE, title);
            }
            
            // Module WorkItems need to store their module URI
            ILocation loc = getLocation();
            // Only work items inside a modules directory get a module reference and structure
            // links.
            ILocation parentModuleLocation = getParentModuleLocation(loc);
            if (parentModuleLocation != null) {
                ILocalId moduleLocId = getModuleLocalId(parentModuleLocation, stickyRevision);
                // The module is read at the work item's revision, while the stored module field
                // has the revision removed.
                moduleLocId = moduleLocId.setRevision(loc.getRevision());
                IObjectId moduleId = dataObjId.setLocalId(moduleLocId);
                SubterraURI moduleUri = resolver.getSubterraURIForObjectId(moduleId);
                dataObj.setValue("module", removeRevision(moduleUri));
                IDataObject module = getObjectAccessor().getObject(moduleUri);
                // Adds the link to the parent work item in the module tree, which
                // removeModuleStructureLinks strips again on save.
                createModuleStructureLinks(dataObj, module);
            }
        }

        if(permittedPrototype.equals("Comment")) {
            // The container of a comment's id is its work item, whose URI becomes the workItem
            // field.
            IObjectId wiId = dataObjId.setLocalId(dataObjId.getLocalId().getContainerId());
            SubterraURI wiURI = resolver.getSubterraURIForObjectId(wiId);
            dataObj.setValue("workItem", wiURI);
        }
        
        if(permittedPrototype.equals("ModuleComment")) {
            IObjectId moduleId = dataObjId.setLocalId(dataObjId.getLocalId().getContainerId());
            SubterraURI moduleURI = resolver.getSubterraURIForObjectId(moduleId);
            dataObj.setValue("module", moduleURI);
            
            // A parent comment reference is rebuilt inside this comment's module, keeping its
            // prototype and name, so it matches the ids that deriveDataObjectId gives module
            // comments.
            SubterraURI parentURI = (SubterraURI)dataObj.getValue("parentComment");
            if(parentURI != null) {
                IObjectId pId = resolver.getObjectIdForSubterraURI(parentURI);
                ILocalId parentId = pId.getLocalId();
                parentId = LocalId.getLocalIdWithContainer(parentId.getPrototypeName(), moduleId.getLocalId(), parentId.getObjectName());
                dataObj.setValue("parentComment", resolver.getSubterraURIForObjectId(pId.setLocalId(parentId)));
            }
        }
        
        if(permittedPrototype.equals("TestRunComment")) {
            IObjectId testRunId = dataObjId.setLocalId(dataObjId.getLocalId().getContainerId());
            SubterraURI testRunURI = resolver.getSubterraURIForObjectId(testRunId);
            dataObj.setValue("testRun", testRunURI);
        }
        
        if(permittedPrototype.equals("Module")) {
            updatedByAsWell = true;
            
            // Fields come from the module folder, whose name is the module name.
            ILocation loc = getLocation().getParentLocation();

            // Module prototype and low-level fields that are not specified by user should not be stored in the main content file
            String moduleName = loc.getLastComponent();
            dataObj.setValue("moduleName", moduleName);

            // Extract document location
            int ixOld = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.MODULES_DIR_OLD.getComponents());
            int ixNew = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.MODULES_DIR_NEW.getComponents());
            // lastIndexOfSubList gives -1 for an absent sequence, so the maximum picks the later
            // of the two directory matches, and ix stays -1 when neither occurs.
            int ix = Math.max(ixOld, ixNew);
            if(ix >= 0) {
                // Removes the first ix+1 components; moduleFolder is then the first remaining
                // component when more than one remains, so 'F/M' gives folder 'F' while 'M' alone
                // sets none.
                ILocation moduleLocation = loc.removeFirstComponents(ix+1);
                dataObj.setValue("moduleLocation", moduleLocation);
                dataObj.setValue("moduleAbsoluteLocation", getAbsoluteLocation());

                // Extract module folder
                if (moduleLocation.getComponentCount() > 1) {
                    dataObj.setValue("moduleFolder", moduleLocation.getFirstComponent());
                }
            }
            
            Map rootNode = (Map) dataObj.getValue("rootNode");
            boolean newStyleModule = dataObj.getValue("homePageContent") != null;
                 
            // Modules with homePageContent rebuild their tree with outline numbers from the
            // content on every load; a non-empty numbering prefix gets '-' appended, so 'REQ'
            // yields numbers such as 'REQ-1'.
            if (newStyleModule) {
                String outlineNumbersPrefix = null;
                Map outlineNumbersDef = (Map) dataObj.getValue("outlineNumbering");
                // outline numbering definition may be missing
                if (outlineNumbersDef != null) {
                    outlineNumbersPrefix = (String) outlineNumbersDef.get("prefix");                                        
                    if (!ObjectUtils.emptyString(outlineNumbersPrefix)) {
                        outlineNumbersPrefix += "-";
                    }
                }
                    
                rootNode = parseModuleStructure((Text) dataObj.getValue("homePageContent"), true, outlineNumbersPrefix);
                dataObj.setValue("rootNode", rootNode);
            } else {
                // Older modules without a stored tree start from an empty root, so work items
                // found on disk can still be added.
                if (rootNode == null) {
                    rootNode = new HashMap();
                    rootNode.put("children", new ArrayList());
                    dataObj.setValue("rootNode", rootNode);
                }
            }

            Set wisInModule = new LinkedHashSet();
            if (rootNode != null)
                collectWIsInModule(resolver, rootNode, wisInModule);
                        
            Set wisOnDisk = new LinkedHashSet();
            // Only older modules compare with the workitems folder, and not when the speed option
            // or the reuse-delete context is on; otherwise disk is taken to match the tree, so
            // nothing is added or removed.
            if (!newStyleModule && !ModuleConstants.OPTIMIZE_FOR_SPEED && !ModuleReuseDeleteContext.isIn()) {
                for(Iterator i = getFiles(getAbsoluteLocation().getParentLocation().append("workitems")).iterator(); i.hasNext();) {
                    wisOnDisk.add(((ILocation)i.next()).getLastComponent());
                }
            } else {
                wisOnDisk.addAll(wisInModule);
            }
    
            // Names on disk but not in the tree are appended to the root; names in the tree
            // without a folder are taken out of it.
            Set addedWis = new LinkedHashSet(wisOnDisk);
            addedWis.removeAll(wisInModule);
            Set removedWis = new LinkedHashSet(wisInModule);
            removedWis.removeAll(wisOnDisk);
    
            if (!addedWis.isEmpty()) {
                IReferenceResolver refres = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getReferenceResolver();
                SubterraURI wiProto = resolver.getSubterraURIForDataPrototypeName("WorkItem");
                for (Iterator i=addedWis.iterator(); i.hasNext(); ) {
                    String wiName = (String) i.next();
                    try {
                        // Folder names are read as work item references in this context;
                        // unparseable ones are logged and skipped.
                        SubterraURI wi = refres.deserializeReference(wiName, wiProto, getContext().getId());
                        Map child = new HashMap();
                        child.put("workItem", wi);
                        child.put("children", new ArrayList());
                        ((Collection)rootNode.get("children")).add(child);
                    } catch (ParseException e) {
                        log.error(new StringBuilder("Cannot parse WI reference: ").append(wiName).toString(),e);
                    }
                }
            }
            
            if (!(removedWis.isEmpty())) {
                IReferenceResolver refres = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getReferenceResolver();
                SubterraURI wiProto = resolver.getSubterraURIForDataPrototypeName("WorkItem");
                for (Iterator i = removedWis.iterator(); i.hasNext();) {
                    String wiName = (String) i.next();
                    try {
                        SubterraURI wi = refres.deserializeReference(wiName, wiProto, getContext().getId());
                        Map[] childRef = new Map[1];
                        // Finds the node holding the removed item; after the removal its children
                        // move up into that node's list, appended at the end rather than at the
                        // removed item's place.
                        Map parent = searchForParentInModule(wi.toString(), rootNode, new boolean[1], childRef);
                        if (parent != null && childRef[0] != null) {
                            Collection children  = (Collection) parent.get("children");
                            for (Iterator j = children.iterator(); j.hasNext();) {
                                Map child = (Map)j.next();
                                if (wi.equals(child.get("workItem"))) {
                                    j.remove();
                                    break;
                                }
                            }
                            children.addAll((Collection)childRef[0].get("children"));
                        }                
                    } catch (ParseException e) {
                        log.error(new StringBuilder("Cannot parse WI reference: ").append(wiName).toString(),e);
                    }
                }
            }

        }
        
        // Wiki page fields come from the page folder: its name is pageName, the path after the
        // last '_wiki' component is pageLocation, and the first component of that path is spaceId
        // when it has more than one component.
        if(permittedPrototype.equals("WikiPage")) {
            updatedByAsWell = true;
            
            ILocation loc = getLocation().getParentLocation();

            // Wiki prototype and low-level fields that are not specified by user should not be stored in the main content file
            String pageName = loc.getLastComponent();
            dataObj.setValue("pageName", pageName);

            // Extract page location
            int ix = loc.getComponents().lastIndexOf("_wiki");
            if(ix >= 0) {
                ILocation pageLocation = loc.removeFirstComponents(ix+1);
                dataObj.setValue("pageLocation", pageLocation);

                // Extract space ID
                if (pageLocation.getComponentCount() > 1) {
                    dataObj.setValue("spaceId", pageLocation.getFirstComponent());
                }
            }
        }

        if (permittedPrototype.equals("TestRun")) {
            // Adds iteration numbers and the test run container to attachment ids, undoing
            // prepareTestRunForSerialization.
            finishTestRunDeserialization(dataObj, resolver);
        }
        
        // Same as the wiki page block, except that the page path starts after the whole rich page
        // directory sequence, which can span several components.
        if (permittedPrototype.equals("RichPage")) {
            // Set updated and updatedBy to allow non-touched Documents fields (e.g. "spaceID", "pageLocation", "attachments"...)
            // to be indexed too
            updatedByAsWell = true;
            
            ILocation loc = getLocation().getParentLocation();

            // Wiki prototype and low-level fields that are not specified by user should not be stored in the main content file
            String pageName = loc.getLastComponent();
            dataObj.setValue("pageName", pageName);

            // Extract page location
            int ix = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.RICHPAGE_DIR_NAME.getComponents());
            if(ix >= 0) {
                ILocation pageLocation = loc.removeFirstComponents(ix + CydeviaProperties.RICHPAGE_DIR_NAME.getComponentCount());
                dataObj.setValue("pageLocation", pageLocation);

                // Extract space ID
                if (pageLocation.getComponentCount() > 1) {
                    dataObj.setValue("spaceId", pageLocation.getFirstComponent());
                }
            }
        }
        
        if(permittedPrototype.equals("WorkRecord")) {
            IObjectId wiId = dataObjId.setLocalId(dataObjId.getLocalId().getContainerId());
            SubterraURI wiURI = resolver.getSubterraURIForObjectId(wiId);
            dataObj.setValue("workItem", wiURI);
        }

        // Workflow signatures point back to the container their id is nested in.
        if (WorkflowSignatureConstants.isWorkflowSignaturePrototype(permittedPrototype)) {
            IObjectId containerId = dataObjId.setLocalId(dataObjId.getLocalId().getContainerId());
            SubterraURI containerURI = resolver.getSubterraURIForObjectId(containerId);
            dataObj.setValue("workflowObject", containerURI);
        }

        // Unique objects get project and groupEntity from the context object; project is set only
        // when that object is a Project.
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("UniqueObject"), dataPrototypeProvider, resolver)) {
            
            IContextId contextId = dataObjId.getContextId();
            // Tentative solution for project objects only
            if(contextId.getContextName() == null) {
                if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Project"), dataPrototypeProvider, resolver)) {
                    contextId = getDocumentStorage().getContextId();
                }
            }
            IContextManager ctxMgr = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getContextManager();
    
            SubterraURI objURI = ctxMgr.getContext(contextId).getSubterraURI();
            IObjectId contextObjId = resolver.getObjectIdForSubterraURI(objURI);
            if("Project".equals(contextObjId.getLocalId().getPrototypeName())) {
                dataObj.setValue("project", objURI);
            }

            if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("GroupUniqueObject"), dataPrototypeProvider, resolver)) {
                dataObj.setValue("groupEntity", objURI);
            }
        }
        
        if(DataObjectUtils.isSubtypeOf(prototype, dataPrototypeProvider.getDataPrototype("Project"), dataPrototypeProvider, resolver)) {
            // Resolve Project URL
            IContextManager ctxMgr = engine.getContextManager();
            IFileStorage stor = engine.getFileStorage();
            IContextId contextId = getDocumentStorage().getContextId();
            ILocation ctxLoc = ctxMgr.getContext(contextId).getLocation();
            // A failure to read the resource properties is rethrown unchecked.
            try {
                dataObj.setValue("url", stor.getResourceProperties(ctxLoc).getAccessibleURI());
            }
            catch(PersistenceException e) {
                // Should never happen
                throw new RuntimeException(e);
            }
            // Resolve Project Group
            IContextId parentContext = ctxMgr.getParentContextId(contextId);
            // The project group is derived from the parent context of this project's context.
            IObjectId groupId = ProjectsPersitenceModule.createProjectGroupObjectId(parentContext);
            SubterraURI groupURI = engine.getObjectResolver().getSubterraURIForObjectId(groupId);
            dataObj.setValue("projectGroup", groupURI);
        }
        
        DocumentsImplUtils.fillDocumentFields(dataObj, getAbsoluteLocation(), false);
        // Date fields are skipped inside DoNotFillDateFieldsContext; otherwise, when the location
        // has a revision, the local id passed to fillDateFields carries it.
        if (!DoNotFillDateFieldsContext.isIn()) {
            // file modification time is not sticky revision derived
            String revision = getLocation().getRevision();
            ILocalId lid = revision != null ? dataObjId.getLocalId().setRevision(revision) : dataObjId.getLocalId();
            DocumentsImplUtils.
                fillDateFields(dataObj, lid, getDocumentStorage(), updatedByAsWell);
        }
        
        // Derived fields are set only for work items loaded without a sticky revision.
        if (permittedPrototype.equals("WorkItem") && !stickyRevision) {
            IDerivedFieldsProvider derivedFieldsProvider = getPersistenceEngine().getDerivedFieldsProvider();
            if (derivedFieldsProvider != null) {
                derivedFieldsProvider.setDerivedFields(dataObjId, dataObj);
            }
        }
    }

    private static void finishTestRunDeserialization(IDataObject dataObj, IObjectResolver resolver) {
        fillTestRecordStructures(dataObj, resolver, true);
    }

    /**
     * Walks the records of a test run in order: on load each record gets an iteration number per
     * test case and its attachment ids gain the test run container; on save iterations are removed
     * and containers dropped. The callback takes the container from the test run's own URI.
     */
    private static void fillTestRecordStructures(IDataObject dataObject, IObjectResolver resolver, final boolean deserialization) {

        ILocalId testRunLocalId = resolver.getObjectIdForSubterraURI(dataObject.getId()).getLocalId();
        IModifyObjectIdCallback callback = new IModifyObjectIdCallback() {
            public IObjectId modifyObjectId(IObjectId objectId) {
                return deserialization ? XMLStructuredDocument.addContainerToObjectId(objectId, testRunLocalId) : XMLStructuredDocument.removeContainerFromObjectId(objectId);
            }
        };
        
        Map<SubterraURI, int[]> iterationsCounter = new HashMap<SubterraURI, int[]>();
        Map<SubterraURI, Map> standaloneTestRecords = new HashMap<SubterraURI, Map>();
        Collection<Map> testRecords = (Collection)dataObject.getValue("records");
        if(testRecords != null) {
            for(Map testRecord: testRecords) {
                fillIterationNumber(testRecord, iterationsCounter, standaloneTestRecords, deserialization);
                modifyTestRecordAttachmentURIs(testRecord, resolver, callback);
            }
            
            // A test case with exactly one record ends with iteration -1 instead of 0. Example:
            // records A, B, A give A 0, B -1, A 1. On save the map stays empty, so nothing is set.
            for (Map testRecord : standaloneTestRecords.values()) {
                // To get correct ordering, when iterations are 0-based
                testRecord.put("iteration", -1);
            }
        }
    }

    /**
     * On load counts records per testCase: the first gets 0 and stays standalone until a second
     * appears, later ones get 1, 2 and so on; records without a testCase share the null key and
     * are counted together.
     */
    private static void fillIterationNumber(Map testRecord, Map<SubterraURI,int[]> iterationsCounter, Map<SubterraURI,Map> standaloneTestRecords, boolean deserialization) {
       
       if (deserialization) {
          SubterraURI uri = (SubterraURI) testRecord.get("testCase");
          int[] iteration = iterationsCounter.get(uri);
          if (iteration == null) {
              iterationsCounter.put(uri, iteration = new int[1]);
              standaloneTestRecords.put(uri, testRecord);
          } else {
              iteration[0]++;
              standaloneTestRecords.remove(uri);
          }
          testRecord.put("iteration", iteration[0]);
       } else {
           testRecord.remove("iteration");
       }
    }
    
    /**
     * Adds to linkedWorkItems a link to this item's parent work item in the module tree, with the
     * module's structureLinkRole and the suspect flag of the tree node. Items directly under the
     * root have no parent work item and get no link, and an existing link with the same role and
     * target is not added twice.
     */
    private void createModuleStructureLinks(IDataObject dataObj, IDataObject module) {
        if(module != null) {
        
            Map root = (Map) module.getValue("rootNode");
            if (root != null) {
                boolean[] suspectRef = new boolean[1];
                SubterraURI id = dataObj.getId();
                Map parent = searchForParentInModule(id.toString(), root, suspectRef, new Map[1]);
                
                SubterraURI parentUri = parent != null ? (SubterraURI)parent.get("workItem") : null;
                if (parentUri != null) {
                    // The revision is removed, so the link matches links stored without one.
                    parentUri = removeRevision(parentUri);
                    Collection liwis = (Collection) dataObj.getValue("linkedWorkItems");
                    if (liwis == null) {
                        liwis = new ArrayList();
                        dataObj.setValue("linkedWorkItems", liwis);
                    }
                    
                    Object structureLinkRole = module.getValue("structureLinkRole");
                    
                    boolean contains = false;
                    for (Iterator i=liwis.iterator(); !contains && i.hasNext(); ) {
                        Map m = (Map) i.next();
                        // The role comparison allows null on both sides, so a module without a
                        // role matches links without a role.
                        contains |= ObjectUtils.equalsWithNull(structureLinkRole, m.get("role")) && parentUri.equals(m.get("workItem")); 
                    }
                    
                    if (!contains) {
                        Map m = new HashMap();
                        m.put("role", structureLinkRole);
                        m.put("workItem", parentUri);
                        m.put("suspect", suspectRef[0]);
                        liwis.add(m);
                    }
                }
            }
                    
        }
    }

    /**
     * Returns uri without a revision: when the resolver gives no object id, DBHelper.setRevision
     * is asked for a null revision; otherwise the URI is rebuilt with its service locator only if
     * the local id has a revision, and returned as is if not.
     */
    private SubterraURI removeRevision(SubterraURI uri) {
        String serviceLocator = uri.getServiceLocator();
        IObjectId oid = getResolver().getObjectIdForSubterraURI(uri);
        if (oid == null) {
            return DBHelper.setRevision(getResolver(), uri, null);
        }
        ILocalId lid = oid.getLocalId();
        if (lid.getRevision() != null) {
            oid = oid.setLocalId(lid.removeRevision());
            uri = SubterraURI.getSubterraURI(serviceLocator, new EncapsulatedObjectid("objects:", oid));
        }
        return uri;
    }

    /**
     * Cuts other at its last '%' when that occurs after the first character and compares the rest
     * with thisURI as given; thisURI itself is not cut.
     */
    private boolean equalsIgnoringRevision(String thisURI, SubterraURI other) {
        String uri = other.toString();
        int ix = uri.lastIndexOf('%');
        if (ix > 0)
            uri = uri.substring(0, ix);
        return thisURI.equals(uri);
    }
    
    /**
     * Depth-first search for the node whose children contain thisURI; the first match wins. On a
     * hit childRef[0] gets the matching child and suspectRef[0] its suspect flag, true only for
     * Boolean.TRUE; on a miss both arrays are left alone and null is returned.
     */
    private Map searchForParentInModule(String thisURI, Map node, boolean[] suspectRef, Map[] childRef) {
        Map parent = null;
        Collection children = (Collection) node.get("children");
        
        if (children != null) {
            Map child;
            SubterraURI childUri;
            for (Iterator i=children.iterator(); parent == null && i.hasNext(); ) {
                child = (Map) i.next();
                childUri = (SubterraURI) child.get("workItem");
                if (childUri != null && equalsIgnoringRevision(thisURI, childUri)) {
                    parent = node;
                    childRef[0] = child;
                    suspectRef[0] = Boolean.TRUE.equals(child.get("suspect"));
                } else {
                    parent = searchForParentInModule(thisURI, child, suspectRef, childRef);
                }
            }
        }
        return parent;
    }
    
    /**
     * Collects the object names of all work item nodes depth-first into wis; every child node
     * needs a workItem URI, as its id is read without a null check.
     */
    private void collectWIsInModule(IObjectResolver resolver, Map node, Collection wis) {
        Collection children = (Collection) node.get("children");
        if (children != null) {
            for (Iterator i=children.iterator(); i.hasNext(); ) {
                Map child = (Map) i.next();
                SubterraURI childUri = (SubterraURI) child.get("workItem");
                wis.add(resolver.getObjectIdForSubterraURI(childUri).getLocalId().getObjectName());
                collectWIsInModule(resolver, child, wis);
            }
        }
    }
    
    /**
     * Counter for one nesting depth in outline numbering: workItemNum counts work items at that
     * depth, and isHeadingOne marks a depth where a level-1 heading was handled, which is then
     * left out of work item numbers.
     */
    private final static class OutlineNumberComp {
        public int headingNum = 0;
        public int workItemNum = 0;
        public boolean isHeading = false;
        public boolean isHeadingOne = false;
    }

    /**
     * Two passes over the module content. The first builds the node tree: a stack holds the node
     * receiving new entries, levelDown makes the last created node the new parent and levelUp
     * returns to the previous one without popping the root. The second pass finds the same nodes
     * by project and id and writes outline numbers. Returns the root, whose children are the
     * top-level entries.
     */
    private Map parseModuleStructure(Text content, final boolean outlineNumbers, final String outlineNumbersPrefix) {
        final Map rootNode = new HashMap();
        rootNode.put("children", new ArrayList());
        if (outlineNumbers) {
            rootNode.put("outlineNumber", "");
        }
        final Stack<Map> stack = new Stack<Map>();
        stack.push(rootNode);
        // Indexes nodes by project id and work item id; the first pass fills it and rejects
        // duplicates, the second only reads it.
        final StructureNodeCache idToNode = new StructureNodeCache();

        IObjectResolver resolver = getDocumentStorage().getDocumentPersistenceModule().getPersistenceEngine().getObjectResolver();
        
        ModulePageParser.getInstance().parsePage(new ModulePageParser.IHandler() {
            private Map lastNode = null;

            public boolean workItem(ModulePageParser.State state) {
                return handle(state);
            }

            public boolean levelUp(int pos, int level) {
                // Negative levels leave the stack unchanged.
                if (level >= 0) {
                    if (stack.size() != 1)
                        stack.pop();
                }
                return true;
            }

            public boolean levelDown(int pos, int level) {
                // A levelDown with no node created since the previous one pushes nothing.
                if (lastNode != null) {
                    stack.push(lastNode);
                    lastNode = null;
                }
                return true;
            }

            public boolean heading(ModulePageParser.State state) {
                return handle(state);
            }

            private boolean handle(ModulePageParser.State state) {
                Map currentNode = stack.peek();

                if (state.id != null) {
                    if (!idToNode.containsKey(state.projectId, state.id)) {
                        lastNode = new HashMap();
                        SubterraURI wiProto = getPrototypeUriForPrototypeName("WorkItem");
                        SubterraURI wi;
                        // External references with a project are resolved as 'project$id' in that
                        // project; others in this document's context.
                        if (state.isExternal && state.projectId != null) {
                            wi = deserializeReference(state.projectId + '$' + state.id, wiProto);
                        } else {
                            wi = deserializeReference(state.id, wiProto);
                        }
                        // External items can be pinned to a revision given in the reference
                        // parameters.
                        wi = handlePinnedRevision(resolver, state, wi);
                        lastNode.put("workItem", wi);
                        lastNode.put("external", state.isExternal);
                        lastNode.put("frozenRevision", state.params.get("revision"));
                        idToNode.put(state.projectId, state.id, lastNode);
                        lastNode.put("children", new ArrayList());
                        ((ArrayList) currentNode.get("children")).add(lastNode);
                    } else {
                        // A repeated project and id is logged and skipped, so each item appears
                        // once in the tree, at its first position.
                        log.warn(String.format("Ignored duplicate Work Item reference %s in document %s.",
                                state.id, getLocation()));
                    }
                } else {
                    log.warn(String.format("Ignored Work Item reference without id in document %s.", getLocation()));
                }
                return true;
            }
        }, content, false);

        ModulePageParser.getInstance().parsePage(new ModulePageParser.IHandler() {
            // Second-pass state: one counter per open nesting depth, the counters of heading
            // levels 2 and deeper, and the level of the latest numbered heading, -1 before any.
            private List<OutlineNumberComp> currentOutlineNumber = new ArrayList();
            private List<Integer> headingNumbersList = new ArrayList();
            private int lastHeadingNumber = -1;

            public boolean workItem(ModulePageParser.State state) {
                return handle(state);
            }

            public boolean levelUp(int pos, int level) {
                if (level < 0) {
                    return true;
                }

                // Closing a level drops its counter; an empty list stays empty.
                if (!currentOutlineNumber.isEmpty()) {
                    currentOutlineNumber.remove(currentOutlineNumber.size() - 1);
                }
                return true;
            }

            public boolean levelDown(int pos, int level) {
                currentOutlineNumber.add(new OutlineNumberComp());
                return true;
            }

            public boolean heading(ModulePageParser.State state) {
                return handle(state);
            }

            private boolean handle(ModulePageParser.State state) {
                Map lastNode = null;
                if (state.id == null) {
                    return true;
                }

                // Looks up the node that the first pass created for this project and id.
                lastNode = idToNode.get(state.projectId, state.id);

                // handle outlineNumbers
                if (outlineNumbers) {
                    // Headings of level 2 and deeper get hierarchical numbers; a level-1 heading
                    // falls through to the work item branch below.
                    if (state.heading && state.headingNumber != 1) {
                        initHeadingNumberList(headingNumbersList, state.headingNumber);
                        // Level 2 maps to index 0, level 3 to index 1, and so on.
                        int arrayIndexForHeading = getArrayIndexForHeading(state.headingNumber);
                        headingNumbersList.set(arrayIndexForHeading, headingNumbersList.get(arrayIndexForHeading)+1);
                        // The first heading also raises all higher levels to 1, so a first heading
                        // at level 3 is numbered 1.1, not 0.1.
                        if (lastHeadingNumber == -1) {
                            for (int i = 0; i < arrayIndexForHeading; i++) {
                                headingNumbersList.set(i, headingNumbersList.get(i)+1);
                            }
                            
                        } else if ((state.headingNumber - lastHeadingNumber) > 1) {
                            // Skipping levels downward fills each skipped level: after a heading
                            // numbered 2, a level-4 heading gives 2.1.1.
                            for (int i = getArrayIndexForHeading(lastHeadingNumber) + 1; i < arrayIndexForHeading; i++) {
                                headingNumbersList.set(i, headingNumbersList.get(i)+1);
                            }
                        } else if ((state.headingNumber - lastHeadingNumber) < 0) {
                            // Going back up resets all deeper counters, so after 1.2 a level-2
                            // heading gives 2 and its next subheading 2.1.
                            for (int i = arrayIndexForHeading+1; i < headingNumbersList.size(); i++)
                                headingNumbersList.set(i, 0);
                        }
                        
                        StringBuilder outlineNum = new StringBuilder();
                        for (int i = 0; i <= arrayIndexForHeading; i++) {
                            outlineNum.append(headingNumbersList.get(i));
                            if (i != arrayIndexForHeading) {
                                outlineNum.append(".");
                            }
                        }
                        lastHeadingNumber = state.headingNumber;

                        String outlineNumber = outlineNum.toString();
                        
                        // Heading numbers carry no outline prefix.
                        lastNode.put("outlineNumber", "".equals(outlineNumber) ? null : outlineNumber);
                        // Work item counters are cleared, so numbering restarts under each
                        // heading.
                        currentOutlineNumber.clear();
                        
                        return true;
                    } 
                    
                    // Reads the innermost open depth, so at least one level must be open here; get
                    // on an empty list throws.
                    OutlineNumberComp outlineNumberComp = currentOutlineNumber.get(currentOutlineNumber.size() - 1);
                    
                    if (outlineNumberComp == null) {
                        return true;
                    }
                    
                    // if the heading had "1" for level, the outline number will start with computed num
                    if (state.headingNumber == 1) {
                        outlineNumberComp.isHeadingOne = true;
                    }
                    
                    // Counts this item at its depth. The number is the prefix, then the latest
                    // heading number ending in '-', then the counters of all open depths not
                    // marked isHeadingOne joined by dots: prefix 'REQ-', heading 2.1 and depth
                    // counters 3 and 2 give 'REQ-2.1-3.2'.
                    outlineNumberComp.workItemNum++;
                    StringBuilder outlineNum = new StringBuilder();
                    
                    if (outlineNumbersPrefix != null) {
                        outlineNum.append(outlineNumbersPrefix);
                    }
                    if (lastHeadingNumber != -1) {
                        for (int i = 0; i <= getArrayIndexForHeading(lastHeadingNumber); i++) {
                            outlineNum.append(headingNumbersList.get(i));
                            if (i != getArrayIndexForHeading(lastHeadingNumber)) {
                                outlineNum.append(".");
                            } else {
                                outlineNum.append("-");
                            }
                        }
                    }
                    
                    List<OutlineNumberComp> numberedLevels = filterOutHeadingOne(currentOutlineNumber);
                    
                    for (int i = 0; i < numberedLevels.size(); i++) {
                        OutlineNumberComp iComp = numberedLevels.get(i);
                                               
                        if (i > 0) {
                            outlineNum.append('.');
                        }
                        outlineNum.append(iComp.workItemNum);
                    }
                    
                    String outlineNumber = outlineNum.toString();                    

                    lastNode.put("outlineNumber", "".equals(outlineNumber) ? null : outlineNumber);
                }

                return true;
            }
        }, content, true);
        
        return rootNode;
    }

    /**
     * Only external references whose revision parameter ConversionHelper reads as a long are
     * pinned; the URI is rebuilt in its own context with that revision. Other references are
     * returned unchanged.
     */
    protected SubterraURI handlePinnedRevision(IObjectResolver resolver, ModulePageParser.State state, SubterraURI wi) {
        if (state.isExternal) {
            String revision = state.params.get("revision");
            if (revision != null && ConversionHelper.getLong(revision, null) != null) {
                IObjectId objectId = resolver.getObjectIdForSubterraURI(wi);
                wi = resolver.getSubterraURIForObjectId(objectId.getContextId(), objectId.getLocalId().setRevision(revision));
            }
        }
        return wi;
    }
    
    /**
     * Pads the list with zeros until it has at least headingNumber+1 entries; existing counters
     * are kept.
     */
    private void initHeadingNumberList(List<Integer> headingNumbers, int headingNumber) {
        for (int i = 0; i <= headingNumber; i++) {
            if (headingNumbers.size() <= i) {
                headingNumbers.add(Integer.valueOf(0));
            }
        }
    }
    
    private int getArrayIndexForHeading(int headingLevel) {
        return headingLevel - 2;
    }
    
    /**
     * Returns a new list without the depths marked isHeadingOne, in the same order; the input list
     * is not changed.
     */
    private List<OutlineNumberComp> filterOutHeadingOne(List<OutlineNumberComp> input) {
        List<OutlineNumberComp> result = new ArrayList<OutlineNumberComp>();
        for (Iterator iterator = input.iterator(); iterator.hasNext();) {
            OutlineNumberComp outlineNumberComp = (OutlineNumberComp) iterator.next();
            if (!outlineNumberComp.isHeadingOne)
                result.add(outlineNumberComp);
        }
        return result;
    }
    
    
    /**
     * New document with the same storage, location, format, modified flag and permitted prototype,
     * but none of this document's content.
     */
    protected AbstractXMLStructuredDocument cloneAsEmptyDocument() {
        return new XMLStructuredDocument(getDocumentStorage(), getLocation(), getDocumentFormat(), isModified(), 
                getPermittedPrototype());
    }
        
    /**
     * After a new object is added, sets the location fields that finishDeserialization also
     * derives, then the date fields; unlike loading it sets no moduleName, moduleFolder, pageName
     * or spaceId.
     */
    protected void finishAddition(ILocalId containedObjId, IDataObject containedObj) {
        
        String permittedPrototype = getPermittedPrototype();
        
        if(permittedPrototype.equals("Module")) {
            
            ILocation loc = getLocation().getParentLocation();

            // Extract document location
            int ixOld = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.MODULES_DIR_OLD.getComponents());
            int ixNew = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.MODULES_DIR_NEW.getComponents());
            int ix = Math.max(ixOld, ixNew);
            if(ix >= 0) {
                ILocation moduleLocation = loc.removeFirstComponents(ix+1);
                containedObj.setValue("moduleLocation", moduleLocation);
                containedObj.setValue("moduleAbsoluteLocation", getAbsoluteLocation());
            }
        }
        
        if(permittedPrototype.equals("WikiPage")) {
            
            ILocation loc = getLocation().getParentLocation();

            // Extract page location
            int ix = loc.getComponents().lastIndexOf("_wiki");
            if(ix >= 0) {
                ILocation pageLocation = loc.removeFirstComponents(ix+1);
                containedObj.setValue("pageLocation", pageLocation);
            }
        }
        
        if(permittedPrototype.equals("RichPage")) {
            
            ILocation loc = getLocation().getParentLocation();

            // Extract page location
            int ix = Collections.lastIndexOfSubList(loc.getComponents(), CydeviaProperties.RICHPAGE_DIR_NAME.getComponents());
            if(ix >= 0) {
                ILocation pageLocation = loc.removeFirstComponents(ix + CydeviaProperties.RICHPAGE_DIR_NAME.getComponentCount());
                containedObj.setValue("pageLocation", pageLocation);
            }
        }
                
        DocumentsImplUtils.fillDateFields(containedObj, containedObjId, getDocumentStorage());
    }
    
    /**
     * After the inherited refresh, only an object that is already loaded gets its date fields
     * refreshed; nothing is loaded for this.
     */
    public void refreshDerivedContent(ILocalId localId) throws UnknownObjectException {
        
        super.refreshDerivedContent(localId);

        IDataObject obj = getContainedObjNoLoad();
        if(obj != null) {
            DocumentsImplUtils.fillDateFields(obj, localId, false, true, getDocumentStorage());
        }
    }
    
    /**
     * Prototype URIs are compared, so only references whose expected prototype is exactly
     * CommentBase are retyped; CommentConstants maps this document's permitted prototype to the
     * comment prototype used.
     */
    protected SubterraURI deserializeReference(String ref, SubterraURI protoId) {
       // CommentBase references are resolved to the concrete comment prototype of this document
       SubterraURI commentBaseProtoId = getPrototypeUriForPrototypeName("CommentBase");
       if (commentBaseProtoId.equals(protoId)) {
           protoId = getPrototypeUriForPrototypeName(CommentConstants.getCommentPrototype(getPermittedPrototype()));
       }
       return super.deserializeReference(ref, protoId);
    }

}
