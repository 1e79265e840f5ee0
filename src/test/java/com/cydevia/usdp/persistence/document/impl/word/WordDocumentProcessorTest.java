/*
 * Tests the Word live-document processor on one XML document. start() picks the XML delegate,
 * writes DOC or other text to P1/docs/Reqs.xml and builds a new engine and P1 storage over the
 * folder. open() checks that the processor claims the file's bytes and then parses them, while
 * store() writes through the engine's file storage and returns the file as text, so tests can
 * chain open, change, store and reopen. Tests that loop over both delegates call start() on each
 * pass, so each pass begins from DOC with new storage maps. setUp saves both system properties and
 * tearDown restores them.
 */
package com.cydevia.usdp.persistence.document.impl.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.standin.Contexts;
import com.cydevia.standin.Engine;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Word live-document jobs through the processor, over the stand-in engine and a temporary folder.
 */
public class WordDocumentProcessorTest {

    private static final String LIVE = "com.cydevia.livedocs2010.enabled";
    private static final String NANO = "com.cydevia.usdp.persistence.document.usenanoxml";
    /**
     * Base64 picture data placed in a binData element of WI-1's description; the reader exposes it
     * as an Attachment named by that binData name.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGP4zwAE/wEHAAH/4iOeWQAAAABJRU5ErkJggg==";
    /**
     * The standalone="yes" head that a NanoXML store keeps exactly; a DOM store writes a different
     * head.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            + "<?mso-application progid=\"Word.Document\"?>\n";
    /**
     * Declares the prefixes that WI1 uses: aml for the native annotation and v for the picture
     * shape. A store must keep the wx declaration as well.
     */
    private static final String ROOT = "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
            + " xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\" xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\""
            + " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\"><w:body>";
    /**
     * WI-1: a title split by a SEQ field, whose result "in" after the separate mark makes the
     * title "Log in"; a description with a bold run, annotation 7 (listed as Comment native_7) and
     * the picture; a custom "risk"; two ";"-separated work records; and one comments entry (listed
     * as Comment #1).
     */
    private static final String WI1 = "<workitem><w:p>" + f("id", "WI-1") + f("type", "requirement") + f("status", "open")
            + "</w:p><w:p><title><w:r><w:t>Log </w:t></w:r><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> SEQ R </w:instrText>"
            + "</w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>in</w:t></w:r></title></w:p><description><w:p><w:r><w:t>Log in with </w:t></w:r>"
            + "<w:r><w:rPr><w:b/></w:rPr><w:t>name</w:t></w:r><aml:annotation aml:id=\"7\" w:type=\"Word.Comment\" aml:author=\"Ann\">"
            + "<aml:content><w:p><w:r><w:t>Which rules?</w:t></w:r></w:p></aml:content></aml:annotation></w:p>"
            + "<w:p><w:r><w:pict><w:binData w:name=\"wordml://02000001.png\">" + PNG + "</w:binData><v:shape style=\"width:2pt;height:1pt\">"
            + "<v:imagedata src=\"wordml://02000001.png\"/></v:shape></w:pict></w:r></w:p></description>"
            + "<w:p><custom name=\"risk\"><w:r><w:t>low</w:t></w:r></custom>" + f("workRecords", "jdoe:2024-01-15:2h:dev:first;jdoe:2024-01-16:1h:review:second")
            + "</w:p><comments><w:p/><comment author=\"jdoe\"><w:p><w:r><w:t>Looks fine.</w:t></w:r></w:p></comment></comments></workitem>";
    /**
     * WI-2: a custom field named "risk level", read under the key risk_level, and linked items
     * "WI-1,parent:UUID1". UUID1 is the id that addsRemovesAndAssigns gives its temporary item, so
     * assigning WI-3 turns the link into parent:WI-3.
     */
    private static final String WI2 = "<workitem><w:p>" + f("id", "WI-2") + f("status", "draft") + "</w:p><w:p>" + f("title", "Lock")
            + "</w:p><description><w:p><w:r><w:t>Locked.</w:t></w:r></w:p></description><w:p><custom name=\"risk level\"><w:r><w:t>high</w:t></w:r></custom>"
            + f("linkedWorkitems", "WI-1,parent:UUID1") + "</w:p><comments><w:p/></comments></workitem>";
    /**
     * WI-1 comes before WI-2 in the body, which is the order the listing tests expect.
     */
    private static final String DOC = HEAD + ROOT + WI1 + WI2 + "<w:sectPr/></w:body></w:wordDocument>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IContextId ctx = ContextId.getContextIdFromClusterAndContext(null, "P1");
    private String oldLive;
    private String oldNano;
    private Engine engine;
    private DocumentStorage storage;

    @Before
    public void setUp() throws Exception {
        // Saved before anything is set so that tearDown can restore both, including a property
        // that was unset.
        oldLive = System.getProperty(LIVE);
        oldNano = System.getProperty(NANO);
        System.setProperty(LIVE, "true");
        // Every test starts with NanoXML selected and DOC on disk unless it calls start() again.
        start("true", DOC);
    }

    @After
    public void tearDown() {
        restore(LIVE, oldLive);
        restore(NANO, oldNano);
    }

    @Test
    public void claimsWordDocuments() throws Exception {
        assertTrue(claims("docs/Reqs.doc", DOC));
        assertTrue(claims("docs/Reqs.xml", DOC));
        // Without the Word mso-application instruction a .xml file is refused.
        assertFalse(claims("docs/Reqs.xml", DOC.replace("<?mso-application progid=\"Word.Document\"?>", "")));
        // Files under .cydevia or modules are refused whatever their content.
        assertFalse(claims(".cydevia/Reqs.doc", DOC));
        assertFalse(claims("modules/space/doc/Reqs.doc", DOC));
    }

    @Test
    public void claimRefusedWithSettingOff() throws Exception {
        System.setProperty(LIVE, "false");
        assertFalse(claims("docs/Reqs.doc", DOC));
        assertFalse(claims("docs/Reqs.xml", DOC));
    }

    @Test
    public void readsWorkItemsCommentsWorkRecordsAndPictures() throws Exception {
        IStructuredDocument doc = open();
        // Each work item lists itself first, then its comments (the document's comments numbered
        // first, then native ones by annotation id), then its work records, then its attachments;
        // after that comes the next work item.
        assertEquals("[WorkItem:WI-1, Comment:WorkItem:WI-1#1, Comment:WorkItem:WI-1#native_7, WorkRecord:WorkItem:WI-1#1, "
                + "WorkRecord:WorkItem:WI-1#2, Attachment:WorkItem:WI-1#02000001.png, WorkItem:WI-2]", doc.getContainedObjectIds(false).toString());
        IDataObject wi = get(doc, "WorkItem:WI-1");
        assertEquals("Log in", wi.getValue("title"));
        assertEquals("open", wi.getValue("status"));
        // Runs become HTML paragraphs, and the picture becomes an img whose src names the document
        // location and the attachment's file name.
        assertEquals(Text.html("<p>Log in with <b>name</b></p><p><img src=\"workitemimg:docs/Reqs.xml?attachmentName=02000001.png\"/></p>"),
                wi.getValue("description"));
        assertEquals("low", wi.getCustomValue("risk"));
        assertEquals("high", get(doc, "WorkItem:WI-2").getCustomValue("risk_level"));
        assertEquals("<p>Looks fine.</p>", ((Text) get(doc, "Comment:WorkItem:WI-1#1").getValue("text")).getContent());
        IDataObject nativeComment = get(doc, "Comment:WorkItem:WI-1#native_7");
        assertEquals("<p>Which rules?</p>", ((Text) nativeComment.getValue("text")).getContent());
        // The annotation's author attribute becomes a User reference.
        assertEquals("Ann", engine.getReferenceResolver().serializeReference((SubterraURI) nativeComment.getValue("author"), ctx));
        IDataObject record = get(doc, "WorkRecord:WorkItem:WI-1#2");
        // The second work record's parts give a time spent of 1h and the comment "second".
        assertEquals("1h", record.getValue("timeSpent").toString());
        assertEquals("second", record.getValue("comment"));
        assertEquals("02000001.png", get(doc, "Attachment:WorkItem:WI-1#02000001.png").getValue("fileName"));
    }

    @Test
    public void setsAndStoresWorkItems() throws Exception {
        // start() resets the file and storage on each pass, so both delegates begin from DOC.
        for (String nano : new String[] { "true", "false" }) {
            start(nano, DOC);
            IStructuredDocument doc = open();
            IDataObject wi = get(doc, "WorkItem:WI-2");
            wi.setValue("title", "Lock now");
            wi.setValue("status", "open");
            wi.setValue("description", Text.html("<p>Locked after <b>three</b> tries.</p>"));
            wi.setCustomValue("risk_level", "medium");
            doc.setContainedObject(id(doc, "WorkItem:WI-2"), wi);
            IDataObject wi1 = get(doc, "WorkItem:WI-1");
            wi1.setValue("status", "closed");
            doc.setContainedObject(id(doc, "WorkItem:WI-1"), wi1);
            String stored = store(doc);
            // The head depends on the delegate: NanoXML keeps HEAD, while DOM writes a head
            // without standalone and without a line break.
            assertTrue(stored.startsWith("true".equals(nano) ? HEAD
                    : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?mso-application progid=\"Word.Document\"?>"));
            assertTrue(stored.contains("xmlns:wx=\"http://schemas.microsoft.com/office/word/2003/auxHint\""));
            // The stored text never contains the key form "risk_level", yet the reopen reads
            // "medium" under that key.
            assertFalse(stored.contains("risk_level"));
            // Only the two items that were set are recorded as modified at this location.
            assertEquals(uris(id(doc, "WorkItem:WI-1"), id(doc, "WorkItem:WI-2")), storage.getModifiedByCydevia().get(location()));

            doc = open();
            wi = get(doc, "WorkItem:WI-2");
            assertEquals(Arrays.asList("Lock now", "open", "<p>Locked after <b>three</b> tries.</p>", "medium"), Arrays.asList(
                    wi.getValue("title"), wi.getValue("status"), ((Text) wi.getValue("description")).getContent(), wi.getCustomValue("risk_level")));
            assertEquals("closed", get(doc, "WorkItem:WI-1").getValue("status"));
            // the re-embedded picture keeps its extension
            assertTrue(doc.getContainedObjectIds(false).toString().matches(".*Attachment:WorkItem:WI-1#\\d+\\.png.*"));
        }
    }

    @Test
    public void addsRemovesAndAssigns() throws Exception {
        for (String nano : new String[] { "true", "false" }) {
            start(nano, DOC);
            IStructuredDocument doc = open();
            // The new item's id UUID1 matches the parent link in WI-2, which the later assignment
            // resolves.
            ILocalId temp = doc.addContainedObject(create("WorkItem", "id", "UUID1", "title", "New one"));
            assertTrue(temp.isTemporary());
            // Each step stores and reopens, so the next change works on what the previous one
            // wrote.
            store(doc);
            doc = open();
            ILocalId comment = doc.addContainedObject(create("Comment", "workItem", ref("WorkItem", "WI-1"), "text", Text.html("<p>Second</p>")));
            // Adding a comment does not reorder the list; WI-1 is still first.
            assertEquals("WorkItem:WI-1", doc.getContainedObjectIds(false).get(0).toString());
            store(doc);
            doc = open();
            get(doc, "WorkItem:WI-1");
            ILocalId record = doc.addContainedObject(create("WorkRecord", "workItem", ref("WorkItem", "WI-1"), "user", ref("User", "jdoe"),
                    "date", DateOnly.valueOf("2024-02-01"), "timeSpent", DurationTime.valueOf("3h"), "type", "dev", "comment", "third"));
            // The two records in DOC plus the one just added.
            assertEquals(3, ((Collection<?>) get(doc, "WorkItem:WI-1").getValue("workRecords")).size());
            store(doc);
            doc = open();
            get(doc, "WorkItem:WI-1");
            doc.removeContainedObject(id(doc, "WorkRecord:WorkItem:WI-1#1"));
            // After record 1 is removed, the remaining records are renumbered, so no #3 is left.
            assertFalse(doc.getContainedObjectIds(false).toString().contains("WorkRecord:WorkItem:WI-1#3"));
            assertEquals(2, ((Collection<?>) get(doc, "WorkItem:WI-1").getValue("workRecords")).size());
            store(doc);
            doc = open();
            get(doc, "WorkItem:WI-2");
            ILocalId wi3 = LocalId.getLocalId("WorkItem", "WI-3");
            // The temporary id survives the stores and reopens with the same text, so id() can
            // find it by that text.
            doc.assignObjectId(id(doc, temp.toString()), wi3);
            // WI-2's "parent:UUID1" link now points at WI-3, and the store writes it as
            // parent:WI-3.
            assertTrue(get(doc, "WorkItem:WI-2").getValue("linkedWorkItems").toString().contains("WorkItem:WI-3"));
            String stored = store(doc);
            assertTrue(stored.contains("parent:WI-3"));

            doc = open();
            // an empty comment, or one for a work item the document does not hold, adds nothing
            assertNull(doc.addContainedObject(create("Comment", "workItem", ref("WorkItem", "WI-1"))));
            assertNull(doc.addContainedObject(create("Comment", "workItem", ref("WorkItem", "WI-9"), "text", Text.html("<p>Lost</p>"))));
            // Across both passes the final list shows the added comment as #2 and the added item
            // as WI-3 at the end.
            assertEquals("[WorkItem:WI-1, Comment:WorkItem:WI-1#1, Comment:WorkItem:WI-1#2, Comment:WorkItem:WI-1#native_7, "
                    + "WorkRecord:WorkItem:WI-1#1, WorkRecord:WorkItem:WI-1#2, Attachment:WorkItem:WI-1#02000001.png, WorkItem:WI-2, "
                    + "WorkItem:WI-3]", doc.getContainedObjectIds(false).toString());
            assertEquals("New one", get(doc, "WorkItem:WI-3").getValue("title"));
            assertEquals("<p>Second</p>", ((Text) get(doc, "Comment:WorkItem:WI-1#2").getValue("text")).getContent());
            assertEquals("second", get(doc, "WorkRecord:WorkItem:WI-1#1").getValue("comment"));
            assertEquals("third", get(doc, "WorkRecord:WorkItem:WI-1#2").getValue("comment"));
            // The ids returned at the time of each add: the comment became #2 and the record #3,
            // before the removal renumbered it to #2.
            assertEquals("[Comment:WorkItem:WI-1#2, WorkRecord:WorkItem:WI-1#3]", Arrays.asList(comment, record).toString());
            // The storage is rebuilt on each pass, so these sets hold only this pass's changes:
            // the comment, the record and the assigned WI-3 were created, and the temporary id was
            // deleted.
            assertEquals(uris(comment, record, wi3), storage.getCreatedByCydevia().get(location()));
            assertEquals(uris(temp), storage.getDeletedByCydevia().get(location()));
        }
    }

    @Test
    public void addsACommentInTheGlobalContext() throws Exception {
        // Storage in the global context, parsed directly without open(); adding a comment must
        // still give a Comment id.
        storage = engine.getModule().getStorage(ContextId.getGlobalContextId());
        IStructuredDocument doc = (IStructuredDocument) new WordDocumentProcessor().parseDocument(storage, location(),
                new RestartableInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
        ILocalId comment = doc.addContainedObject(create("Comment", "workItem", ref("WorkItem", "WI-1"), "text", Text.html("<p>Second</p>")));
        assertEquals("Comment", comment.getPrototypeName());
    }

    @Test
    public void setsAWorkItemWhenTheHostHasNoContextObjectOrNoDerivedFieldsProvider() throws Exception {
        // A host whose context manager returns null for every context id.
        Engine noContext = new Engine(tmp.getRoot()) {
            public Contexts getContextManager() {
                return new Contexts(tmp.getRoot(), getObjectResolver()) {
                    public IContext getContext(IContextId id) {
                        return null;
                    }
                };
            }
        };
        // A host without a derived-fields provider.
        Engine noProvider = new Engine(tmp.getRoot()) {
            public IDerivedFieldsProvider getDerivedFieldsProvider() {
                return null;
            }
        };
        for (Engine host : new Engine[] { noContext, noProvider }) {
            engine = host;
            storage = engine.getModule().getStorage(ContextId.getGlobalContextId());
            IStructuredDocument doc = (IStructuredDocument) new WordDocumentProcessor().parseDocument(storage, location(),
                    new RestartableInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
            // setContainedObject returns true under both hosts.
            assertTrue(doc.setContainedObject(LocalId.getLocalId("WorkItem", "WI-1"), create("WorkItem", "title", "Renamed")));
        }
    }

    @Test
    public void addsIntoContentSetAfterAnAdd() throws Exception {
        IStructuredDocument doc = open();
        doc.addContainedObject(create("WorkItem", "id", "UUID1", "title", "Dropped"));
        // setContent replaces the document, dropping the item added before it; an add after that
        // must still reach the stored output.
        doc.setContent(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
        doc.addContainedObject(create("WorkItem", "id", "UUID2", "title", "Kept"));
        assertTrue(store(doc).contains("Kept"));
    }

    @Test
    public void textAndDateCustomFieldsFollowTheirDefinitions() throws Exception {
        // The definitions file is written straight to disk before open(), declaring notes as text
        // and due as date-only.
        File definitions = new File(tmp.getRoot(), "P1/.cydevia/tracker/custom-fields.xml");
        definitions.getParentFile().mkdirs();
        Files.write(definitions.toPath(), "<fields><field id=\"notes\" type=\"text\"/><field id=\"due\" type=\"date-only\"/></fields>".getBytes(StandardCharsets.UTF_8));
        IStructuredDocument doc = open();
        IDataObject wi = get(doc, "WorkItem:WI-2");
        wi.setCustomValue("notes", Text.html("<p>Read <b>this</b></p><p>twice</p>"));
        wi.setCustomValue("due", DateOnly.valueOf("2025-03-01"));
        doc.setContainedObject(id(doc, "WorkItem:WI-2"), wi);
        store(doc);
        wi = get(open(), "WorkItem:WI-2");
        // The multi-paragraph HTML and the date read back as the same typed values.
        assertEquals(Arrays.asList(Text.html("<p>Read <b>this</b></p><p>twice</p>"), DateOnly.valueOf("2025-03-01")),
                Arrays.asList(wi.getCustomValue("notes"), wi.getCustomValue("due")));
    }

    @Test
    public void documentWithoutWorkItemIsInvalidAndBadIdsAreSkipped() throws Exception {
        // A body with no workitem makes the document invalid.
        start("true", HEAD + ROOT + "<w:p/></w:body></w:wordDocument>");
        assertTrue(open().isInvalid());
        // WI-2's id becomes "WI-", and it is placed before WI-1; the listing then starts with
        // WI-1, so the item with the bad id is not listed.
        start("true", HEAD + ROOT + WI2.replace("WI-2", "WI-") + WI1 + "</w:body></w:wordDocument>");
        IStructuredDocument doc = open();
        assertFalse(doc.isInvalid());
        assertEquals("WorkItem:WI-1", doc.getContainedObjectIds(false).get(0).toString());
        // one read by its id is listed from then on, with a local id
        doc.getContainedObject(LocalId.getLocalId("WorkItem", "WI-"), false);
        assertEquals("Lock", get(doc, "WorkItem:WI-").getValue("title"));
    }

    @Test
    public void descriptionRoundTripsThroughBothStyleSheets() throws Exception {
        // Non-breaking spaces, inline styles, a table and a line break, all of which must read
        // back as the same HTML Text.
        String html = "<p>A&nbsp;&nbsp;&nbsp;&nbsp;tab, <b>bold</b>, <i>italic</i> and <u>under</u></p>"
                + "<table border=\"1\"><tr><td><p>c1</p></td><td><p>c2</p></td></tr></table><p>end<br />next</p>";
        IStructuredDocument doc = open();
        IDataObject wi = get(doc, "WorkItem:WI-2");
        wi.setValue("description", Text.html(html));
        doc.setContainedObject(id(doc, "WorkItem:WI-2"), wi);
        store(doc);
        assertEquals(Text.html(html), get(open(), "WorkItem:WI-2").getValue("description"));
    }

    @Test
    public void domDelegateReadsLikeNanoXml() throws Exception {
        // dump output under NanoXML is compared with dump output after switching to DOM, covering
        // every object and field.
        String nano = dump(open());
        System.setProperty(NANO, "false");
        assertEquals(nano, dump(open()));
    }

    /**
     * Wraps a value in a field element with a single run, the form the reader takes field values
     * from.
     */
    private static String f(String field, String value) {
        return "<" + field + "><w:r><w:t>" + value + "</w:t></w:r></" + field + ">";
    }

    /** Selects the delegate, writes docs/Reqs.xml of context P1 and starts a fresh engine over the folder. */
    private void start(String nano, String content) throws Exception {
        System.setProperty(NANO, nano);
        // The same path that file() and location() point to, so open() and store() work on this
        // file.
        File file = new File(tmp.getRoot(), "P1/docs/Reqs.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        engine = new Engine(tmp.getRoot());
        storage = engine.getModule().getStorage(ctx);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private boolean claims(String path, String content) throws Exception {
        return new WordDocumentProcessor().isMyDocument(storage, Location.getLocation(path),
                new RestartableInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    private IStructuredDocument open() throws Exception {
        byte[] content = Files.readAllBytes(file().toPath());
        // Each open also checks that the processor claims the file.
        assertTrue(new WordDocumentProcessor().isMyDocument(storage, location(), new RestartableInputStream(content)));
        return (IStructuredDocument) new WordDocumentProcessor().parseDocument(storage, location(), new RestartableInputStream(content));
    }

    private String store(IStructuredDocument doc) throws Exception {
        // Resolving docs/Reqs.xml against /P1 gives the file that file() reads back.
        doc.store(engine.getFileStorage(), location().getAbsoluteLocation(Location.getLocation("/P1")));
        return new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8);
    }

    private File file() {
        return new File(tmp.getRoot(), "P1/docs/Reqs.xml");
    }

    private static ILocation location() {
        return Location.getLocation("docs/Reqs.xml");
    }

    /**
     * Looks up an id by its toString text; if no id matches, it throws an AssertionError that
     * lists the ids present.
     */
    private static ILocalId id(IStructuredDocument doc, String text) {
        for (Object id : doc.getContainedObjectIds(false)) {
            if (id.toString().equals(text)) {
                return (ILocalId) id;
            }
        }
        throw new AssertionError("No " + text + " in " + doc.getContainedObjectIds(false));
    }

    private static IDataObject get(IStructuredDocument doc, String text) throws Exception {
        return doc.getContainedObject(id(doc, text), false);
    }

    /**
     * Values come in name and value pairs, so an odd count runs past the end of the array.
     */
    private IDataObject create(String prototype, Object... values) {
        IDataObject obj = DataObjectUtils.createDataObject(engine.getDataPrototypeProvider().getDataPrototype(prototype).getId());
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private SubterraURI ref(String prototype, String text) throws Exception {
        return engine.getReferenceResolver().deserializeReference(text,
                engine.getDataPrototypeProvider().getDataPrototype(prototype).getId(), ctx);
    }

    private SubterraURI uri(ILocalId localId) {
        // Builds the URI from a cross-context id in P1, the form the storage maps hold.
        return engine.getObjectResolver().getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(ctx, localId));
    }

    private Set<SubterraURI> uris(ILocalId... localIds) {
        Set<SubterraURI> uris = new HashSet<SubterraURI>();
        for (ILocalId localId : localIds) {
            uris.add(uri(localId));
        }
        return uris;
    }

    /** Every contained object with its sorted fields, as text. */
    private static String dump(IStructuredDocument doc) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object id : doc.getContainedObjectIds(false)) {
            IDataObject obj = doc.getContainedObject((ILocalId) id, false);
            text.append(id).append('\n');
            // Sorting the keys makes the text independent of key order, so the two delegates can
            // be compared as plain strings.
            for (String key : new TreeSet<String>(obj.getKeySet())) {
                text.append(key).append('=').append(obj.getValue(key)).append('\n');
            }
            for (String key : new TreeSet<String>(obj.getCustomKeySet())) {
                text.append(key).append('=').append(obj.getCustomValue(key)).append('\n');
            }
        }
        return text.toString();
    }
}
