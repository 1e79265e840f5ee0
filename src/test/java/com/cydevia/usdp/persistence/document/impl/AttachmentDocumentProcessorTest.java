/*
 * Runs AttachmentDocumentProcessor against an Engine built over a temporary folder that holds the
 * project folder P1. Helpers write file content and custom properties through the folder file
 * storage, then parse a file the way the module would: first asking isMyDocument, then parsing the
 * same bytes. Tests compare the loaded object's values with what the storage reports, create and
 * store new attachments, check how a path alone decides the attachment prototype and its
 * container, and expect UnknownObjectException for ids the document does not hold.
 */
package com.cydevia.usdp.persistence.document.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.standin.Engine;
import com.cydevia.standin.FolderFileStorage;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests attachment files through the processor, over the stand-in engine on a temporary folder.
 */
public class AttachmentDocumentProcessorTest {

    /**
     * Work item folder, relative to the project; attachments in it are named "attachment" plus the
     * object name, e.g. "attachment1-spec.txt" holds the object "1-spec.txt".
     */
    private static final String WI = ".cydevia/tracker/workitems/00-99/WI-1/";
    /**
     * Context of project P1 with no cluster; its folder is created in setUp and prefixed by abs.
     */
    private static final IContextId CTX = ContextId.getContextIdFromClusterAndContext(null, "P1");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AttachmentDocumentProcessor processor = new AttachmentDocumentProcessor();
    private Engine engine;
    private FolderFileStorage files;
    private DocumentStorage storage;

    @Before
    public void setUp() throws Exception {
        // The P1 folder is made before the Engine is built over the root, so the storage for CTX
        // has a folder to work in.
        tmp.newFolder("P1");
        engine = new Engine(tmp.getRoot());
        files = engine.getFileStorage();
        storage = engine.getModule().getStorage(CTX);
    }

    @Test
    public void claimsAndLoadsWorkItemAttachment() throws Exception {
        // Title and file name come from the file's custom properties, not from its content or its
        // name.
        String path = WI + "attachment1-spec.txt";
        write(path, "hello spec");
        files.setCustomProperty(abs(path), "svn.dp.attachment.title", "The spec");
        files.setCustomProperty(abs(path), "svn.dp.attachment.filename", "spec.txt");

        AttachmentDocument doc = parse(path);
        ILocalId id = LocalId.getLocalIdWithContainer("Attachment", LocalId.getLocalId("WorkItem", "WI-1"), "1-spec.txt");
        assertEquals(id, doc.getContainedObjectIds(false).get(0));
        IDataObject obj = doc.getContainedObject(id, false);
        assertEquals("WI-1", ref(obj.getValue("workItem")));
        assertEquals("P1", ref(obj.getValue("project")));
        assertEquals("spec.txt", obj.getValue("fileName"));
        assertEquals("The spec", obj.getValue("title"));
        // The expected author is the user.name system property, i.e. whoever wrote the file in
        // this test run.
        assertEquals(System.getProperty("user.name"), ref(obj.getValue("author")));
        assertEquals(files.getResourceProperties(abs(path)).getLastChangedDate(), obj.getValue("updated"));
        // Ten is the byte count of "hello spec".
        assertEquals(10L, obj.getValue("length"));
        // The url value is compared with the file's own file: URI.
        assertEquals(files.getFile(abs(path)).toURI().toString(), obj.getValue("url").toString());
    }

    @Test
    public void addsAssignsAndReplacesAttachment() throws Exception {
        // A location with "new" in place of a number gives the temporary object name
        // "new-notes.txt", asserted below.
        ILocation tempLoc = Location.getLocation(WI + "attachmentnew-notes.txt");
        AttachmentDocument doc = (AttachmentDocument) processor.createDocument(storage, tempLoc, processor.getFormat());
        IDataObject obj = DataObjectUtils.createDataObject(
                engine.getObjectResolver().getSubterraURIForDataPrototypeName("Attachment"));
        // Content is set as a stream; the stored file bytes are read back from disk to check it.
        obj.setValue("content", new ByteArrayInputStream("some notes".getBytes(StandardCharsets.UTF_8)));
        obj.setValue("title", "Notes");
        obj.setValue("fileName", "notes.txt");
        ILocalId tempId = doc.addContainedObject(obj);
        assertEquals("new-notes.txt", tempId.getObjectName());
        ILocalId finalId = LocalId.getLocalIdWithContainer("Attachment", tempId.getContainerId(), "2-notes.txt");
        // Assigning the final name "2-notes.txt" moves the document to "attachment2-notes.txt",
        // asserted on the next lines.
        doc.assignObjectId(tempId, finalId);
        String path = WI + "attachment2-notes.txt";
        assertEquals(Location.getLocation(path), doc.getLocation());
        doc.store(files, abs(path));
        assertEquals("some notes", read(path));
        Map<String, String> props = files.getCustomProperties(abs(path));
        assertEquals("Notes", props.get("svn.dp.attachment.title"));
        assertEquals("notes.txt", props.get("svn.dp.attachment.filename"));
        // Storing also writes a MIME type property; for a ".txt" file name it is text/plain.
        assertEquals("text/plain", props.get("svn:mime-type"));

        // Re-parses the stored file, then replaces content and title; the second store overwrites
        // both the bytes and the title property.
        AttachmentDocument stored = parse(path);
        IDataObject changed = stored.getContainedObject(finalId, false);
        changed.setValue("content", new ByteArrayInputStream("v2".getBytes(StandardCharsets.UTF_8)));
        changed.setValue("title", "Notes v2");
        stored.setContainedObject(finalId, changed);
        stored.store(files, abs(path));
        assertEquals("v2", read(path));
        assertEquals("Notes v2", files.getCustomProperties(abs(path)).get("svn.dp.attachment.title"));
    }

    /** Files in an "attachments" folder are typed by their path; other files only in work item folders. */
    @Test
    public void typesByPath() throws Exception {
        // Each expected id reads prototype, then container id, then "#" and the file name; e.g. a
        // file in "modules/Specs/Doc1/attachments" belongs to the Module "Space:Specs#Doc1", and
        // the "documents" folder gives the same prototype.
        assertId("modules/Specs/Doc1/attachments/a.png", "ModuleAttachment:Module:Space:Specs#Doc1#a.png");
        assertId("documents/pages/Doc1/attachments/a.png", "ModuleAttachment:Module:Space:pages#Doc1#a.png");
        assertId("_wiki/Sp/Home/attachments/a.png", "WikiPageAttachment:WikiPage:Space:Sp#Home#a.png");
        assertId(".cydevia/testing/testruns/TR-1/attachments/a.png", "TestRunAttachment:TestRun:TR-1#a.png");
        assertId("pages/Sp/Info/attachments/a.png", "RichPageAttachment:RichPage:Space:Sp#Info#a.png");
        // A work item folder inside a module also counts; "attachment3-a.png" gives the object
        // name "3-a.png".
        assertId("modules/Specs/workitems/WI-2/attachment3-a.png", "Attachment:WorkItem:WI-2#3-a.png");
        // Rejected: an attachments folder with no page above it, an unknown top folder, an XML
        // object file, and a workitems folder outside the tracker or a module.
        assertFalse(claims("pages/attachments/a.png"));
        assertFalse(claims("other/Doc1/attachments/a.png"));
        assertFalse(claims(WI + "workitem.xml"));
        assertFalse(claims("workitems/WI-1/attachment1-a.png"));
    }

    @Test(expected = UnknownObjectException.class)
    public void removeUnknownIdFails() throws Exception {
        // The document holds only "1-a.txt", so removing "2-b.txt" must throw.
        write(WI + "attachment1-a.txt", "a");
        parse(WI + "attachment1-a.txt").removeContainedObject(
                LocalId.getLocalIdWithContainer("Attachment", LocalId.getLocalId("WorkItem", "WI-1"), "2-b.txt"));
    }

    @Test(expected = UnknownObjectException.class)
    public void getUnknownIdFails() throws Exception {
        write(WI + "attachment1-a.txt", "a");
        parse(WI + "attachment1-a.txt").getContainedObject(
                LocalId.getLocalIdWithContainer("Attachment", LocalId.getLocalId("WorkItem", "WI-1"), "2-b.txt"), false);
    }

    /**
     * Parses with null content, so the id here depends on the path alone.
     */
    private void assertId(String path, String id) throws Exception {
        assertTrue(path, claims(path));
        AttachmentDocument doc = (AttachmentDocument) processor.parseDocument(storage, Location.getLocation(path), null);
        assertEquals(id, doc.getContainedObjectIds(false).get(0).toString());
    }

    private boolean claims(String path) throws Exception {
        // An empty stream shows the claim is decided without reading content.
        return processor.isMyDocument(storage, Location.getLocation(path), new RestartableInputStream(new byte[0]));
    }

    private AttachmentDocument parse(String path) throws Exception {
        ILocation loc = Location.getLocation(path);
        // The bytes are read from disk once and wrapped in a fresh stream for each of the two
        // processor calls.
        byte[] content = Files.readAllBytes(files.getFile(abs(path)).toPath());
        assertTrue(processor.isMyDocument(storage, loc, new RestartableInputStream(content)));
        return (AttachmentDocument) processor.parseDocument(storage, loc, new RestartableInputStream(content));
    }

    private void write(String path, String text) throws Exception {
        files.setContent(abs(path), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String read(String path) throws Exception {
        // Reads the raw file under the temporary root, bypassing the file storage.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "P1/" + path).toPath()), StandardCharsets.UTF_8);
    }

    private String ref(Object uri) throws Exception {
        // Turns a reference URI back into its text in P1, e.g. "WI-1" for the work item.
        return engine.getReferenceResolver().serializeReference((SubterraURI) uri, CTX);
    }

    /**
     * File storage locations are absolute, so each project-relative path gets the "/P1/" prefix.
     */
    private static ILocation abs(String path) {
        return Location.getLocation("/P1/" + path);
    }
}
