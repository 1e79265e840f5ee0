/*
 * Drives the XML object file handling end to end through an Engine over a temporary folder. Files
 * are written straight to disk, then read back through the module, which chooses the processor and
 * opens the document; objects are taken from the document, changed, and stored through the file
 * storage. Tests cover claiming and prototype mapping by path, values derived from sibling files
 * or page content, temporary ids replaced by final ones that move the file, custom field
 * definitions, empty values left out on save, and refusal of a newer file version. The text helper
 * renders values the way the files write them, so assertions compare plain strings.
 */
package com.cydevia.usdp.persistence.document.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.standin.Engine;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.TypeMaper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML object file jobs, run as the example runs them: the stand-in engine over a temporary
 * folder offers the files to the processors and stores the documents.
 */
public class XMLDocumentProcessorTest {

    /**
     * Context of project P1 with no cluster; its folder is created in setUp.
     */
    private static final IContextId P1 = ContextId.getContextIdFromClusterAndContext(null, "P1");
    /**
     * Work item folder inside the "00-99" bucket; sibling comment, work record and attachment
     * files in it belong to WI-1.
     */
    private static final String WI = ".cydevia/tracker/workitems/00-99/WI-1/";
    /** A stored work item up to its filled creation date. */
    private static final String CREATED = ".*<work-item><field id=\"created\">[^<]+</field>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Engine engine;

    @Before
    public void setUp() throws Exception {
        // The project folder must exist before the Engine is built over the root.
        tmp.newFolder("P1");
        engine = new Engine(tmp.getRoot());
    }

    @Test
    public void claimsXmlFilesWithAPrototype() throws Exception {
        // The module hands workitem.xml to the XML processor; an attachment file, a non-XML file,
        // and XML outside known folders are refused even with null content.
        assertTrue(engine.getModule().claim(P1, loc(WI + "workitem.xml"), new byte[0]) instanceof XMLDocumentProcessor);
        for (String path : new String[] {WI + "attachment1-a.xml", WI + "workitem.txt", "src/foo.xml"}) {
            assertFalse(path, new XMLDocumentProcessor().isMyDocument(engine.getModule().getStorage(P1), loc(path), null));
        }
    }

    @Test
    public void loadsAWorkItemWithItsCommentsWorkRecordsAndAttachments() throws Exception {
        // Field text is XML-escaped, so the description is read back as "<p>Hi</p>"; the "risk"
        // field has an explicit type and is read as a custom value.
        write(P1, WI + "workitem.xml", "<work-item><field id=\"title\">Hello</field><field id=\"description\" "
                + "text-type=\"text/html\">&lt;p&gt;Hi&lt;/p&gt;</field><field id=\"assignee\">jdoe</field>"
                + "<field id=\"status\">open</field><field id=\"risk\" type=\"string\">high</field></work-item>");
        write(P1, WI + "comment-1.xml", "<comment/>");
        write(P1, WI + "workrecord-2.xml", "<work-record/>");
        write(P1, WI + "attachment1-a.txt", "data");
        IDataObject wi = load(P1, WI + "workitem.xml");
        Text description = (Text) wi.getValue("description");
        // Comments and work records are not in workitem.xml but come from the sibling files, their
        // numbers becoming object names ("#1", "#2"); the attachment file adds one attachment.
        assertEquals("Hello text/html <p>Hi</p> [jdoe] open high [WorkItem:WI-1#1] [WorkItem:WI-1#2] 1", wi.getValue("title") + " "
                + description.getType() + " " + description.getContent() + " " + text(wi.getValue("assignee")) + " "
                + wi.getValue("status") + " " + wi.getCustomValue("risk") + " " + text(wi.getValue("comments")) + " "
                + text(wi.getValue("workRecords")) + " " + ((List<?>) wi.getValue("attachments")).size());
    }

    @Test
    public void addsWorkItemCommentAndWorkRecordFiles() throws Exception {
        // Ids are container-qualified: the numbers in "comment-1.xml" and "workrecord-2.xml"
        // become the names under WorkItem:WI-1.
        assertEquals("WorkItem:WI-1", add(WI + "workitem.xml", "WorkItem", "title", "Hello").toString());
        assertEquals("Comment:WorkItem:WI-1#1", add(WI + "comment-1.xml", "Comment", "text", Text.plain("ok")).toString());
        assertEquals("WorkRecord:WorkItem:WI-1#2", add(WI + "workrecord-2.xml", "WorkRecord", "comment", "done").toString());
        // The stored work item and comment start with a filled created field; the work record
        // assertion shows none, and the plain text is written with a text-type attribute.
        assertTrue(read(P1, WI + "workitem.xml").matches(CREATED + "<field id=\"title\">Hello</field></work-item>"));
        assertTrue(read(P1, WI + "comment-1.xml").matches(CREATED.replace("work-item", "comment")
                + "<field id=\"text\" text-type=\"text/plain\">ok</field></comment>"));
        assertTrue(read(P1, WI + "workrecord-2.xml").endsWith("<work-record><field id=\"comment\">done</field></work-record>"));
    }

    @Test
    public void storesAChangeWithoutDerivedValues() throws Exception {
        write(P1, WI + "workitem.xml", "<work-item><field id=\"title\">Hello</field></work-item>");
        write(P1, WI + "comment-1.xml", "<comment/>");
        // The comments list is filled from comment-1.xml on load; after the change the stored file
        // holds only created and title, so that list is not written back.
        assertEquals(1, ((List<?>) load(P1, WI + "workitem.xml").getValue("comments")).size());
        assertTrue(change(P1, WI + "workitem.xml", "title", "Changed").matches(CREATED + "<field id=\"title\">Changed</field></work-item>"));
    }

    @Test
    public void assignsTheFinalIdAndMovesTheFile() throws Exception {
        // Names beginning with "*" are temporary ids used before a final one is known.
        write(P1, ".cydevia/tracker/workitems/*t1/workitem.xml", "<work-item/>");
        write(P1, WI + "comment-*c1.xml", "<comment/>");
        IStructuredDocument doc = open(P1, ".cydevia/tracker/workitems/*t1/workitem.xml");
        ILocalId oldId = LocalId.getLocalId("WorkItem", "*t1");
        doc.assignObjectId(oldId, LocalId.getLocalId("WorkItem", "WI-7"));
        // The final id moves the file into the "00-99" bucket folder, as for WI-1.
        assertEquals(loc(".cydevia/tracker/workitems/00-99/WI-7/workitem.xml"), doc.getLocation());
        // The document remembers which final id replaced the temporary one.
        assertEquals(LocalId.getLocalId("WorkItem", "WI-7"), doc.getAssignedObjectId(oldId));
        doc.store(engine.getFileStorage(), abs(P1, doc.getLocation()));
        // Loading from the new location gives the id "WI-7", taken from the path.
        assertEquals("WI-7", load(P1, doc.getLocation().toString()).getValue("id"));
        IStructuredDocument comment = open(P1, WI + "comment-*c1.xml");
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        comment.assignObjectId(LocalId.getLocalIdWithContainer("Comment", wi1, "*c1"), LocalId.getLocalIdWithContainer("Comment", wi1, "3"));
        // A comment keeps its container; only the file number changes from "*c1" to "3".
        assertEquals(loc(WI + "comment-3.xml"), comment.getLocation());
    }

    @Test
    public void removesTheObjectAndRefusesOthers() throws Exception {
        write(P1, WI + "workitem.xml", "<work-item/>");
        IStructuredDocument doc = open(P1, WI + "workitem.xml");
        try {
            // Asking for another work item's id throws rather than returning null.
            doc.getContainedObject(LocalId.getLocalId("WorkItem", "WI-2"), false);
            fail();
        } catch (UnknownObjectException e) {
            // only the document's own object is known
        }
        try {
            doc.removeContainedObject(LocalId.getLocalId("WorkItem", "WI-2"));
            fail();
        } catch (UnknownObjectException e) {
            // A failed remove leaves the document's own object in place.
            assertFalse(doc.isEmpty());
        }
        doc.removeContainedObject(LocalId.getLocalId("WorkItem", "WI-1"));
        // Removing the document's own object leaves it empty with no ids.
        assertTrue(doc.isEmpty() && doc.getContainedObjectIds(false).isEmpty());
    }

    @Test
    public void loadsAModuleWithItsTreeAndItsWorkItemsWithTheirModuleLinks() throws Exception {
        String mod = "modules/Space/Doc/";
        // The tree comes from the module-workitem macros in the page content; the heading macro
        // becomes a parent node and the following one its child.
        write(P1, mod + "module.xml", "<module><field id=\"structureLinkRole\">parent</field><field id=\"outlineNumbering\">"
                + "<struct><item id=\"prefix\">REQ</item></struct></field><field id=\"homePageContent\" text-type=\"text/html\">"
                + "<![CDATA[<h2 id=\"cydevia_wiki macro name=module-workitem;params=id=WI-10\">Ch</h2>"
                + "<div id=\"cydevia_wiki macro name=module-workitem;params=id=WI-11\"></div>]]></field></module>");
        write(P1, mod + "workitems/WI-10/workitem.xml", "<work-item/>");
        write(P1, mod + "workitems/WI-11/workitem.xml", "<work-item/>");
        // The top entry is numbered "1" while its child takes the "REQ" prefix: "REQ-1-1"; the
        // root node's own number is empty.
        assertEquals("{children=[{children=[{children=[], external=false, frozenRevision=null, outlineNumber=REQ-1-1, "
                + "workItem=WI-11}], external=false, frozenRevision=null, outlineNumber=1, workItem=WI-10}], outlineNumber=}",
                text(load(P1, mod + "module.xml").getValue("rootNode")));
        IDataObject wi = load(P1, mod + "workitems/WI-11/workitem.xml");
        // The work item gains a module reference and, from the "parent" link role, a link to the
        // work item above it in the tree, not marked suspect.
        assertEquals("Space:Space#Doc [{role=parent, suspect=false, workItem=WI-10}]",
                text(wi.getValue("module")) + " " + text(wi.getValue("linkedWorkItems")));
        // under a level-one heading the numbers start anew; a module with no link role still loads its linked work items
        String h1 = "modules/Space/H1/";
        // WI-12 has no file here, and the module still loads its tree.
        write(P1, h1 + "module.xml", "<module><field id=\"outlineNumbering\"><struct/></field><field id=\"homePageContent\" text-type=\"text/html\">"
                + "<![CDATA[<div id=\"cydevia_wiki macro name=module-workitem;params=id=WI-12\" class=\"heading-1\">T</div>"
                + "<div id=\"cydevia_wiki macro name=module-workitem;params=id=WI-13\"></div>]]></field></module>");
        write(P1, h1 + "workitems/WI-13/workitem.xml", "<work-item><field id=\"linkedWorkItems\"><list><struct><item id=\"role\">relates</item>"
                + "<item id=\"workItem\">WI-1</item></struct></list></field></work-item>");
        assertTrue(text(load(P1, h1 + "module.xml").getValue("rootNode")).contains("outlineNumber=1, workItem=WI-13"));
        assertEquals("Space:Space#H1", text(load(P1, h1 + "workitems/WI-13/workitem.xml").getValue("module")));
    }

    @Test
    public void loadsAndStoresAWikiPage() throws Exception {
        // Wiki pages use named elements instead of field elements, with the content in CDATA.
        String page = "_wiki/Space/Home/page.xml";
        String content = "<created>20240101120000</created><content><![CDATA[See [Other] and [P2/S.X]]]></content></wiki-page>";
        write(P1, page, "<wiki-page><author>jdoe</author>" + content);
        IDataObject obj = load(P1, page);
        // Links are read from the content: "[Other]" resolves in the page's own space, "[P2/S.X]"
        // in project P2, space S.
        assertEquals("jdoe See [Other] and [P2/S.X] [Space:Space#Other, P2$Space:S#X]", text(obj.getValue("author")) + " "
                + ((Text) obj.getValue("homePageContent")).getContent() + " " + text(obj.getValue("linkedPages")));
        // The created element is parsed with the pattern yyyyMMddHHmmss in the default time zone.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240101120000"), obj.getValue("created"));
        // A new title is written after the author and before created; the rest of the file stays
        // as it was.
        assertTrue(change(P1, page, "title", "Start").endsWith("<wiki-page><author>jdoe</author><title>Start</title>" + content));
        // A null created is written as an empty element, not dropped.
        assertTrue(change(P1, page, "created", null).contains("<title>Start</title><created/><content>"));
    }

    @Test
    public void loadsAndStoresTestRunsPlansProjectsUsersAndTrackerFiles() throws Exception {
        write(P1, ".cydevia/testing/testruns/R1/testrun.xml", "<test-run><field id=\"records\"><list>"
                + "<struct><item id=\"testCase\">WI-1</item></struct><struct><item id=\"testCase\">WI-2</item></struct>"
                + "<struct><item id=\"testCase\">WI-1</item></struct></list></field></test-run>");
        // Iteration numbers repeats of a test case: the two WI-1 records get 0 and 1, while WI-2,
        // appearing once, gets -1.
        assertEquals("[{attachments=[], iteration=0, testCase=WI-1, testStepResults=[]}, {attachments=[], iteration=-1, "
                + "testCase=WI-2, testStepResults=[]}, {attachments=[], iteration=1, testCase=WI-1, testStepResults=[]}]",
                text(load(P1, ".cydevia/testing/testruns/R1/testrun.xml").getValue("records")));
        // Each row: project context name (null for the user file, which is outside any project),
        // path, root element and one field to read and change.
        String[][] files = {{"P1", ".cydevia/cydevia-project.xml", "project", "name"}, {null, ".cydevia/user-management/users/jdoe/user.xml", "user", "name"},
            {"P1", ".cydevia/planning/plans/PL1/plan.xml", "plan", "title"}, {"P1", ".cydevia/tracker/categories/c1.xml", "category", "name"},
            {"P1", ".cydevia/tracker/baselines/b1.xml", "baseline", "name"}, {"P1", ".cydevia/tracker/timepoints/t1.xml", "time-point", "name"},
            {"P1", ".cydevia/testing/testruns/R1/workflowsignatures/workflowsignature-1.xml", "test-run-workflow-signature", "verdict"},
            {"P1", "modules/S/D/workflowsignatures/workflowsignature-1.xml", "document-workflow-signature", "verdict"}};
        for (String[] f : files) {
            IContextId ctx = ContextId.getContextIdFromClusterAndContext(null, f[0]);
            write(ctx, f[1], "<" + f[2] + "><field id=\"" + f[3] + "\">a</field></" + f[2] + ">");
            assertEquals(f[1], "a", load(ctx, f[1]).getValue(f[3]));
            // The change must keep the root element and write the new value as a field element.
            assertTrue(f[1], change(ctx, f[1], f[3], "b").contains("<" + f[2] + ">") && read(ctx, f[1]).contains("<field id=\"" + f[3] + "\">b</field>"));
        }
        IDataObject project = load(P1, ".cydevia/cydevia-project.xml");
        // The project's group reference is "$root", and its url is the URI of the project folder.
        assertEquals("$root " + tmp.getRoot().toURI() + "P1/", text(project.getValue("projectGroup")) + " " + project.getValue("url"));
    }

    @Test
    public void mapsPathsToPrototypes() {
        // Rows are path and expected prototype; null means no prototype. The same file name maps
        // by folder, e.g. page.xml under a test run or plan is a WikiPage, under "pages" a
        // RichPage.
        String[][] table = {
            {WI + "workitem.xml", "WorkItem"}, {"/P1/" + WI + "comment-3.xml", "Comment"}, {WI + "workrecord-2.xml", "WorkRecord"},
            {".cydevia/tracker/baselines/b1.xml", "Baseline"}, {".cydevia/tracker/timepoints/t1.xml", "TimePoint"},
            {".cydevia/tracker/categories/c1.xml", "Category"}, {".cydevia/testing/testruns/R1/testrun.xml", "TestRun"},
            {".cydevia/testing/testruns/R1/page.xml", "WikiPage"}, {".cydevia/testing/testruns/R1/comment-1.xml", "TestRunComment"},
            {".cydevia/testing/testruns/R1/workflowsignatures/workflowsignature-1.xml", "TestRunWorkflowSignature"},
            {".cydevia/planning/plans/PL1/plan.xml", "Plan"}, {".cydevia/planning/plans/PL1/page.xml", "WikiPage"},
            {".cydevia/cydevia-project.xml", "Project"}, {".cydevia/user-management/users/jdoe/user.xml", "User"},
            {"modules/S/D/module.xml", "Module"}, {"documents/S/D/document.xml", "Module"}, {"modules/S/D/comment-1.xml", "ModuleComment"},
            {"modules/S/D/workflowsignatures/workflowsignature-1.xml", "DocumentWorkflowSignature"},
            {"modules/S/D/workitems/WI-5/workitem.xml", "WorkItem"}, {"x/_wiki/S/P/page.xml", "WikiPage"},
            {"pages/S/P/page.xml", "RichPage"}, {"/.cydevia/projects/templates/t/.cydevia/cydevia-project.xml", null},
            {"/.cydevia/tracker/workitems/00-99/WI-1/workitem.xml", null}, {"src/foo.xml", null},
        };
        for (String[] row : table) {
            assertEquals(row[0], row[1], XMLDocumentProcessor.getPrototypeForLocation(loc(row[0]), engine.getModule().getStorage(P1)));
        }
        IContextId group = ContextId.getContextIdFromClusterAndContext(null, "--G");
        // In the context "--G" a module file has no prototype.
        assertNull(XMLDocumentProcessor.getPrototypeForLocation(loc("modules/S/D/module.xml"), engine.getModule().getStorage(group)));
        // The overload with a boolean flag set to true gives no prototype for a document workflow
        // signature.
        assertNull(XMLDocumentProcessor.getPrototypeForLocation(loc("modules/S/D/workflowsignatures/workflowsignature-1.xml"), true));
    }

    @Test
    public void rejectsAVersionNewerThanTheModelRevision() throws Exception {
        write(P1, WI + "workitem.xml", "<work-item version=\"1\"><field id=\"title\">V</field></work-item>");
        IStructuredDocument doc = open(P1, WI + "workitem.xml");
        // A file with version 1 yields no object instead of throwing, and the document is flagged
        // invalid.
        assertNull(doc.getContainedObject(LocalId.getLocalId("WorkItem", "WI-1"), false));
        assertTrue(doc.isInvalid());
    }

    @Test
    public void readsCustomFieldsByTheirDefinitionsAndKeepsAnIncompatibleOne() throws Exception {
        // Field definitions for the project's work items: a boolean, a date-only value and a
        // multi-valued string.
        write(P1, ".cydevia/tracker/custom-fields.xml", "<fields><field id=\"flag\" type=\"boolean\"/><field id=\"due\" type=\"date-only\"/>"
                + "<field id=\"tags\" type=\"string\" multi=\"true\"/></fields>");
        String fields = "<field id=\"due\" type=\"date-only\">2025-03-01</field><field id=\"flag\" type=\"string\">maybe</field>"
                + "<field id=\"tags\" multi=\"true\" type=\"string\"><list><item>ui</item><item>db</item></list></field>";
        write(P1, WI + "workitem.xml", "<work-item>" + fields + "</work-item>");
        IDataObject wi = load(P1, WI + "workitem.xml");
        // The date is parsed into a DateOnly and the multi field into a list, following the
        // definitions.
        assertEquals(Arrays.asList(DateOnly.valueOf("2025-03-01"), Arrays.asList("ui", "db")), Arrays.asList(wi.getCustomValue("due"), wi.getCustomValue("tags")));
        // The file's string "maybe" does not fit the boolean definition, so it is kept apart as an
        // incompatible custom field with its written type and raw value.
        assertEquals("[flag] " + TypeMaper.STRING + " maybe", wi.getIncompatibleCustomKeySet() + " "
                + wi.getIncompatibleCustomField("flag").getType() + " " + wi.getIncompatibleCustomValue("flag"));
        // Changing another field writes the three custom fields back exactly as read, in the same
        // order.
        assertTrue(change(P1, WI + "workitem.xml", "title", "T").contains(fields));
    }

    @Test
    public void omitsEmptyFieldsOnSave() throws Exception {
        // An empty string, empty text, empty list and null are all left out, so only the created
        // field remains.
        add(WI + "workitem.xml", "WorkItem", "title", "", "description", Text.plain(""), "assignee", new ArrayList<Object>(), "categories", null);
        assertTrue(read(P1, WI + "workitem.xml").matches(CREATED + "</work-item>"));
    }

    private static ILocation loc(String path) {
        return Location.getLocation(path);
    }

    private ILocation abs(IContextId ctx, ILocation location) throws Exception {
        // Resolves a context-relative location against the context's folder, giving the absolute
        // location the file storage expects.
        return location.getAbsoluteLocation(engine.getContextManager().getContext(ctx).getLocation());
    }

    private void write(IContextId ctx, String path, String xml) throws Exception {
        // Writes straight to disk, bypassing the module; mkdirs creates nested object folders.
        File file = engine.getFileStorage().getFile(abs(ctx, loc(path)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private String read(IContextId ctx, String path) throws Exception {
        return new String(engine.getModule().read(abs(ctx, loc(path))), StandardCharsets.UTF_8);
    }

    private IStructuredDocument open(IContextId ctx, String path) throws Exception {
        // The module is given the file bytes to pick the processor and parse.
        return engine.getModule().open(ctx, loc(path), engine.getModule().read(abs(ctx, loc(path))));
    }

    private IDataObject load(IContextId ctx, String path) throws Exception {
        IStructuredDocument doc = open(ctx, path);
        // Each document tested here holds one object, so the first id is the document's own
        // object.
        return doc.getContainedObject((ILocalId) doc.getContainedObjectIds(false).get(0), false);
    }

    /** Loads the object of the file, sets the field, stores the document and returns the file. */
    private String change(IContextId ctx, String path, String field, Object value) throws Exception {
        IStructuredDocument doc = open(ctx, path);
        ILocalId id = (ILocalId) doc.getContainedObjectIds(false).get(0);
        IDataObject obj = doc.getContainedObject(id, false);
        obj.setValue(field, value);
        doc.setContainedObject(id, obj);
        doc.store(engine.getFileStorage(), abs(ctx, doc.getLocation()));
        return read(ctx, path);
    }

    /** Creates the document, adds an object with the values (key, value, …) and stores it. */
    private ILocalId add(String path, String prototype, Object... values) throws Exception {
        // The XML processor creates a new, empty document for the path with the format "xml".
        IStructuredDocument doc = (IStructuredDocument) new XMLDocumentProcessor().createDocument(
                engine.getModule().getStorage(P1), loc(path), "xml");
        IDataObject obj = DataObjectUtils.createDataObject(engine.getDataPrototypeProvider().getDataPrototype(prototype).getId());
        // Values come in key, value pairs, so i steps by two; an odd count would fail on values[i
        // + 1].
        for (int i = 0; i < values.length; i += 2) {
            obj.setValue((String) values[i], values[i + 1]);
        }
        ILocalId id = doc.addContainedObject(obj);
        doc.store(engine.getFileStorage(), abs(P1, doc.getLocation()));
        return id;
    }

    /** A value as the files write it: references through the reference resolver, map keys sorted. */
    private String text(Object value) throws Exception {
        if (value instanceof SubterraURI) {
            // References are rendered as P1 writes them, e.g. "WI-10" or "Space:Space#Doc".
            return engine.getReferenceResolver().serializeReference((SubterraURI) value, P1);
        }
        List<String> items = new ArrayList<String>();
        if (value instanceof Map) {
            // A TreeMap sorts keys so map output is stable, e.g. "{role=parent, suspect=false,
            // workItem=WI-10}".
            for (Map.Entry<?, ?> e : new TreeMap<Object, Object>((Map<?, ?>) value).entrySet()) {
                items.add(e.getKey() + "=" + text(e.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        }
        for (Object item : value instanceof Collection ? (Collection<?>) value : new ArrayList<Object>()) {
            items.add(text(item));
        }
        // Collections render in list brackets; any other value uses String.valueOf, so null
        // becomes "null", as in frozenRevision=null.
        return value instanceof Collection ? items.toString() : String.valueOf(value);
    }
}
