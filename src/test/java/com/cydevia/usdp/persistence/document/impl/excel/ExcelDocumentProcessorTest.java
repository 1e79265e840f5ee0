/*
 * Tests the Excel live-document processor from start to finish. book() builds a SpreadsheetML
 * workbook as a string, open() writes it to /P1/docs through the engine's file storage, and the
 * engine's module parses it into an IStructuredDocument that tests read, edit, store and reopen.
 * setUp enables the live-docs system property and saves the earlier values of it and the NanoXML
 * switch; restore puts both back after each test, so a test that flips either one does not affect
 * the next. Each test gets a new engine over a new temporary folder. The P1 storage's created and
 * modified maps show which objects a store touched.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.standin.Engine;
import com.cydevia.standin.Example;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IDerivedFieldsProvider;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.usdp.persistence.ExportContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests Excel live documents through the processor, over the stand-in engine on a temporary folder.
 */
public class ExcelDocumentProcessorTest {

    /**
     * System property that decides whether the processor claims documents at all; one test sets it
     * to "false" to check the refusal.
     */
    private static final String LIVEDOCS = "com.cydevia.livedocs2010.enabled";
    /**
     * Chooses the XML reader; the DOM test sets it to "false" to compare against a read under the
     * current setting.
     */
    private static final String NANOXML = "com.cydevia.usdp.persistence.document.usenanoxml";
    /**
     * Context P1 with no cluster; setUp creates a folder of the same name so that /P1/docs paths
     * resolve under the temporary root.
     */
    private static final IContextId CTX = ContextId.getContextIdFromClusterAndContext(null, "P1");
    /**
     * Field list for book(): plain names become XPath fields, "~risk" becomes a custom field and
     * "workRecords" the work-record column. With these nine names, ranges that use them end at
     * column 9.
     */
    private static final String FIELDS = "id title status description initialEstimate dueDate resolvedOn ~risk workRecords";
    /**
     * Raw cell appended to a row. Its ss:Index of 11 puts it past a nine-column range, and the
     * comment it carries is expected as a Comment whose container is the row's work item and whose
     * local part is "11", its column.
     */
    private static final String COMMENT = "<Cell ss:Index=\"11\"><Comment ss:Author=\"jdoe\"><ss:Data>Looks fine</ss:Data></Comment></Cell>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Engine engine;
    private DocumentStorage storage;
    private String livedocs;
    private String nanoxml;

    @Before
    public void setUp() throws Exception {
        // setProperty returns the earlier value, so this one call both enables the setting and
        // saves what it replaces.
        livedocs = System.setProperty(LIVEDOCS, "true");
        nanoxml = System.getProperty(NANOXML);
        // The engine maps context P1 onto this folder, so the folder must exist before the engine
        // is built.
        tmp.newFolder("P1");
        engine = new Engine(tmp.getRoot());
        // Storage for P1; tests query it after store() for the objects the write created or
        // modified.
        storage = engine.getModule().getStorage(CTX);
    }

    @After
    public void restore() {
        // The two-argument restore clears a property whose saved value was null rather than
        // setting it to null.
        restore(LIVEDOCS, livedocs);
        restore(NANOXML, nanoxml);
    }

    @Test
    public void claimsOnlyWithLiveDocsOnAndOutsideCydeviaAndModules() throws Exception {
        ExcelDocumentProcessor processor = new ExcelDocumentProcessor();
        // A one-cell range mapped to the id field; the processor only needs a recognisable
        // workbook to decide whether it claims the file.
        String book = book("R1C1:R1C1", "id", "WI-1");
        assertTrue(claims(processor, "docs/a.xls", book));
        assertTrue(claims(processor, "docs/a.xml", book));
        // A .xml file without the Excel mso-application instruction is refused, while the same
        // workbook with the instruction is claimed under either extension.
        assertFalse(claims(processor, "docs/a.xml", book.replace("<?mso-application progid=\"Excel.Sheet\"?>", "")));
        assertFalse(claims(processor, "docs/a.xls", "not xml"));
        // Paths under .cydevia and modules are refused even though the content is a valid
        // workbook.
        assertFalse(claims(processor, ".cydevia/a.xls", book));
        assertFalse(claims(processor, "modules/s/a.xls", book));
        // Turned off mid-test; the @After restore puts the property back.
        System.setProperty(LIVEDOCS, "false");
        assertFalse(claims(processor, "docs/a.xls", book));
    }

    @Test
    public void readsWorkItemsCommentsAndWorkRecordsInRowOrder() throws Exception {
        // The range starts at row 2, so the header row is outside it. WI-2 is row 2, WI-1 is row
        // 3, and WI-3 in row 4 falls below the range and is never read. The WI-2 cells fill the
        // nine FIELDS in order, and its last cell is split on ":" into a work record.
        IStructuredDocument doc = open("w.xls", book("R2C1:R3C9", FIELDS, "ID|Title",
                "WI-2|First|open|<B>Bold</B> text|1d 2h|2024-03-01|2024-03-02 10:00|high|jdoe:2024-01-15:1h:development:note" + COMMENT,
                "WI-1||done", "WI-3|outside the range"));
        ILocalId wi2 = LocalId.getLocalId("WorkItem", "WI-2");
        ILocalId comment = LocalId.getLocalIdWithContainer("Comment", wi2, "11");
        ILocalId record = LocalId.getLocalIdWithContainer("WorkRecord", wi2, "1");
        // Work items come first in row order (WI-2 before WI-1), followed by WI-2's comment, named
        // by column 11, and its first work record, named by index 1.
        assertEquals(Arrays.asList(wi2, LocalId.getLocalId("WorkItem", "WI-1"), comment, record), doc.getContainedObjectIds(false));

        IDataObject wi = doc.getContainedObject(wi2, false);
        assertEquals("First", wi.getValue("title"));
        assertEquals("open", wi.getValue("status"));
        // Rich-text cells come back as HTML with tags in lower case, so <B> reads as <b>.
        assertEquals(Text.html("<b>Bold</b> text"), wi.getValue("description"));
        assertEquals(DurationTime.valueOf("1d 2h"), wi.getValue("initialEstimate"));
        assertEquals(DateOnly.valueOf("2024-03-01"), wi.getValue("dueDate"));
        // The expected date is parsed by the engine's own serializer, so the comparison does not
        // depend on the local time zone.
        assertEquals(engine.getPrimitiveValueSerializer().deserializeValue("2024-03-02 10:00", Date.class), wi.getValue("resolvedOn"));
        assertEquals("high", wi.getCustomValue("risk"));
        // refs shortens each reference by dropping "WorkItem:", leaving forms such as WI-2#11.
        assertEquals("[WI-2#11]", refs(wi.getValue("comments")));
        assertEquals("[WI-2#1]", refs(wi.getValue("workRecords")));
        // WI-1's empty title cell leaves no title key at all, rather than an empty value.
        assertFalse(doc.getContainedObject(LocalId.getLocalId("WorkItem", "WI-1"), false).getKeySet().contains("title"));

        IDataObject c = doc.getContainedObject(comment, false);
        // The comment text comes from the ss:Data of the cell comment, and its author from
        // ss:Author, which is resolved to a user reference.
        assertEquals("Looks fine", ((Text) c.getValue("text")).getContent());
        assertEquals("jdoe", ref(c.getValue("author")));
        IDataObject r = doc.getContainedObject(record, false);
        // The work-record cell is split on ":" into user, date, time spent, type and comment, so
        // "1h" and "note" come from its third and fifth parts.
        assertEquals("jdoe", ref(r.getValue("user")));
        assertEquals(DurationTime.valueOf("1h"), r.getValue("timeSpent"));
        assertEquals("note", r.getValue("comment"));
    }

    @Test
    public void writesAddsRemovesAssignsAndStores() throws Exception {
        // A six-column range over two rows. WI-1 links "parent:12" to an item whose id is 12; that
        // item does not exist until the added one below is given id 12 and later assigned WI-12.
        IStructuredDocument doc = open("w.xls", book("R1C1:R2C6", "id title status description linked_workitems workRecords",
                "WI-1|First|open|old|parent:12|jdoe:2024-01-15:1h:development:a", "WI-2||done|d|relates_to:WI-1|jdoe:2024-01-16:2h:testing:b"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        IDataObject obj = doc.getContainedObject(wi1, false);
        obj.setValue("title", "Changed");
        // Bold, colour and an anchor with no href; after the reopen the anchor is reduced to its
        // text while the other tags remain.
        obj.setValue("description", Text.html("<b>big</b> <font color=\"#0000ff\">plan</font> <a name=\"x\">now</a>"));
        doc.setContainedObject(wi1, obj);

        IDataObject added = DataObjectUtils.createDataObject(proto("WorkItem"));
        added.setValue("id", "12");
        added.setValue("title", "Third");
        added.setValue("description", Text.plain("plain words"));
        // The new work item gets a temporary id until assignObjectId replaces it.
        ILocalId temp = doc.addContainedObject(added);
        assertTrue(temp.isTemporary());
        IDataObject comment = DataObjectUtils.createDataObject(proto("Comment"));
        comment.setValue("workItem", uri(wi1));
        comment.setValue("author", engine.getReferenceResolver().deserializeReference("jdoe", proto("User"), CTX));
        comment.setValue("text", Text.html("<b>Nice</b>"));
        // column 7 is the Resolved On column that the first save appended
        assertEquals(LocalId.getLocalIdWithContainer("Comment", wi1, "8"), doc.addContainedObject(comment));
        // A second work record for WI-1 takes index 2, one past the record already in its cell.
        IDataObject record = DataObjectUtils.createDataObject(proto("WorkRecord"));
        record.setValue("workItem", uri(wi1));
        record.setValue("user", comment.getValue("author"));
        record.setValue("date", DateOnly.valueOf("2024-02-01"));
        record.setValue("timeSpent", DurationTime.valueOf("3h"));
        record.setValue("comment", "c");
        assertEquals(LocalId.getLocalIdWithContainer("WorkRecord", wi1, "2"), doc.addContainedObject(record));
        // Removing record 1 leaves only the newly added one, which the reopen below lists as
        // record 1.
        doc.removeContainedObject(LocalId.getLocalIdWithContainer("WorkRecord", wi1, "1"));
        ILocalId wi12 = LocalId.getLocalId("WorkItem", "WI-12");
        // After the assignment, WI-1's "parent:12" link resolves to WI-12, as the reopen checks.
        doc.assignObjectId(temp, wi12);
        doc.store(engine.getFileStorage(), abs("w.xls"));
        // The store records the added comment as created and WI-1 as modified for this document's
        // location.
        assertEquals(Collections.singleton(uri(LocalId.getLocalIdWithContainer("Comment", wi1, "8"))),
                storage.getCreatedByCydevia().get(Location.getLocation("docs/w.xls")));
        assertTrue(storage.getModifiedByCydevia().get(Location.getLocation("docs/w.xls")).contains(uri(wi1)));

        // A null content reopens exactly what store() wrote.
        doc = open("w.xls", null);
        IDataObject wi = doc.getContainedObject(wi1, false);
        assertEquals("Changed", wi.getValue("title"));
        // an anchor without a link keeps its text
        assertEquals(Text.html("<b>big</b> <font color=\"#0000ff\">plan</font> now"), wi.getValue("description"));
        assertEquals("WI-12", ref(((Map) ((List) wi.getValue("linkedWorkItems")).get(0)).get("workItem")));
        assertEquals("[WI-1#8]", refs(wi.getValue("comments")));
        assertEquals("[WI-1#1]", refs(wi.getValue("workRecords")));
        IDataObject c = doc.getContainedObject(LocalId.getLocalIdWithContainer("Comment", wi1, "8"), false);
        assertEquals(Text.html("<b>Nice</b>"), c.getValue("text"));
        assertEquals("c", doc.getContainedObject(LocalId.getLocalIdWithContainer("WorkRecord", wi1, "1"), false).getValue("comment"));
        IDataObject third = doc.getContainedObject(wi12, false);
        assertEquals("Third", third.getValue("title"));
        // Text set as plain text reads back as HTML text with the same words.
        assertEquals(Text.html("plain words"), third.getValue("description"));
        // A work item with no records still has a workRecords value, which is an empty collection.
        assertEquals("[]", refs(third.getValue("workRecords")));
    }

    @Test
    public void numbersRowsByTheirSsIndexAfterOmittedBlankRows() throws Exception {
        // Excel leaves blank row 2 out and gives the next Row ss:Index="3"; WI-9 in row 4 is below the range
        IStructuredDocument doc = open("w.xls", book("R3C1:R3C2", "id title", "ID|Title", "WI-1|a", "WI-9|below").replace("<Row><Cell><Data ss:Type=\"String\">WI-1",
                "<Row ss:Index=\"3\"><Cell><Data ss:Type=\"String\">WI-1"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        assertEquals(Collections.singletonList(wi1), doc.getContainedObjectIds(false));
        // Writing the unchanged object back still rewrites the sheet, and this is the step that
        // adds the Resolved On header checked below.
        doc.setContainedObject(wi1, doc.getContainedObject(wi1, false));
        IDataObject added = DataObjectUtils.createDataObject(proto("WorkItem"));
        added.setValue("id", "WI-2");
        doc.addContainedObject(added);
        // getContent serializes the current workbook without storing it.
        String xml = new String(doc.getContent().readAllBytes(), StandardCharsets.UTF_8);
        // The html namespace is stripped before matching; the new header cell sits at column 3,
        // directly after Title.
        assertTrue(xml, xml.replace(" xmlns=\"http://www.w3.org/TR/REC-html40\"", "").contains("Title</Data></Cell><Cell ss:Index=\"3\"><ss:Data ss:Type=\"String\">Resolved On<"));
        // Reopening the produced XML lists WI-2 after WI-1, so the added row fell inside the
        // enlarged range.
        assertEquals(Arrays.asList(wi1, LocalId.getLocalId("WorkItem", "WI-2")), open("w.xls", xml).getContainedObjectIds(false));
    }

    @Test
    public void namesAnAddedCommentByTheColumnOfItsCell() throws Exception {
        // Two empty cells follow the two-column range in WI-1's row.
        IStructuredDocument doc = open("w.xls", book("R1C1:R1C2", "id title", "WI-1|a<Cell/><Cell/>"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        IDataObject comment = DataObjectUtils.createDataObject(proto("Comment"));
        comment.setValue("workItem", uri(wi1));
        comment.setValue("author", engine.getReferenceResolver().deserializeReference("jdoe", proto("User"), CTX));
        comment.setValue("text", Text.plain("Hi"));
        // the first empty cell after the range, column 3, takes it
        assertEquals(LocalId.getLocalIdWithContainer("Comment", wi1, "3"), doc.addContainedObject(comment));
        // An added comment is listed after its work item, just as comments are on read.
        assertEquals(Arrays.asList(wi1, LocalId.getLocalIdWithContainer("Comment", wi1, "3")), doc.getContainedObjectIds(false));
    }

    @Test
    public void cloneListsItsOwnCommentIdsAfterAnAssign() throws Exception {
        // The row id "12" is accepted and carries a raw comment cell at column 11; ids.get(0) is
        // its work-item id, which the clone then reassigns.
        IStructuredDocument doc = open("w.xls", book("R1C1:R1C2", "id title", "12|new" + COMMENT));
        List<?> ids = doc.getContainedObjectIds(false);
        IStructuredDocument clone = (IStructuredDocument) doc.cloneDocument();
        ILocalId wi12 = LocalId.getLocalId("WorkItem", "WI-12");
        clone.assignObjectId((ILocalId) ids.get(0), wi12);
        // In the clone the comment's container follows the new id WI-12.
        assertEquals(Arrays.asList(wi12, LocalId.getLocalIdWithContainer("Comment", wi12, "11")), clone.getContainedObjectIds(false));
        // The original still lists its earlier ids, so the clone does not share this list with it.
        assertEquals(ids, doc.getContainedObjectIds(false));
    }

    @Test
    public void exportsWorkItemsIntoTemplate() throws Exception {
        // The source gives P-1 one day and four hours of estimate and P-2 thirty minutes, and P-2
        // links to P-1 as its parent.
        open("w.xls", book("R1C1:R2C10", FIELDS + " linked_workitems", "P-1|Parent|open|<B>big</B>|1d 4h|2024-05-06|2024-05-07 10:30||",
                "P-2|Child|||30m|||low||parent:P-1"));
        File template = tmp.newFile("t.xls");
        // The template maps row 2 under a header row. Its one data row holds "X", which the export
        // overwrites with P-1.
        Files.write(template.toPath(), book("R2C1:R2C10", FIELDS + " linked_workitems", "ID", "X").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.xls");
        // the exporter's part, as the example does it
        Example.main(new String[] { tmp.getRoot().getPath(), "P1", "export", template.getPath(), out.getPath(), "P-1", "P-2" });
        // The html namespace is removed so the checks can match the exported cells as plain text.
        String xml = Files.readString(out.toPath()).replace(" xmlns=\"http://www.w3.org/TR/REC-html40\"", "");
        // the template row takes P-1, so the range grows by the one row added for P-2
        assertTrue(xml, xml.contains("S!R2C1:R3C10") && xml.contains("<ss:Data ss:Type=\"String\">P-1</ss:Data>"));
        // P-2's id cell is written with three leading spaces; the reopen below still finds the
        // item as P-2.
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"String\">   P-2</ss:Data>"));
        // Estimates are exported as hour numbers with two decimals: one day and four hours gives
        // 12.00, so a day counts as 8 hours here (8 + 4), and thirty minutes gives 0.50.
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"Number\">12.00</ss:Data>"));
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"Number\">0.50</ss:Data>"));
        // A date-only value is exported as a DateTime at midnight.
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"DateTime\">2024-05-06T00:00:00.000</ss:Data>"));
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"DateTime\">2024-05-07T10:30:00.000</ss:Data>"));
        assertTrue(xml, xml.contains("<B>big</B>"));
        assertTrue(xml, xml.contains("<ss:Data ss:Type=\"String\">parent:P-1</ss:Data>"));
        // The exported file is read back as docs/out.xls, so its values must parse again as
        // work-item fields.
        IDataObject child = open("out.xls", Files.readString(out.toPath())).getContainedObject(LocalId.getLocalId("WorkItem", "P-2"), false);
        assertEquals("Child", child.getValue("title"));
        assertEquals("low", child.getCustomValue("risk"));
        assertEquals("P-1", ref(((Map) ((List) child.getValue("linkedWorkItems")).get(0)).get("workItem")));
    }

    @Test
    public void exportsWorkItemIntoWordDocument() throws Exception {
        IStructuredDocument source = open("w.xls", book("R1C1:R1C5", FIELDS, "P-1|Parent|open||1d 4h"));
        // A Word template whose workitem element holds id and title placeholders inside runs; the
        // added object's values replace their text.
        String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Word.Document\"?>\n"
                + "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\"><w:body><workitem><w:p><id><w:r><w:t>X</w:t>"
                + "</w:r></id></w:p><w:p><title><w:r><w:t>x</w:t></w:r></title></w:p></workitem><w:sectPr/></w:body></w:wordDocument>";
        IStructuredDocument doc;
        // The export properties are only available while this ExportContext is open.
        try (ExportContext export = new ExportContext()) {
            doc = engine.getModule().open(ContextId.getGlobalContextId(), Location.getLocation("out.doc"), template.getBytes(StandardCharsets.UTF_8));
            // Eight hours per day, so P-1's estimate of one day and four hours is written as
            // 12.00.
            ExportContext.getProperties().convertDurationsDayHours = 8;
            doc.addContainedObject(source.getContainedObject(LocalId.getLocalId("WorkItem", "P-1"), false));
        }
        String xml = new String(doc.getContent().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<w:t>P-1</w:t>") && xml.contains("<w:t>Parent</w:t>") && xml.contains("<w:t>12.00</w:t>"));
    }

    @Test
    public void textAndDateCustomFieldsFollowTheirDefinitions() throws Exception {
        // The definitions declare notes as text and due as date-only, so the "~notes" and "~due"
        // cells are read as HTML text and a DateOnly instead of plain strings.
        engine.getFileStorage().setContent(Location.getLocation("/P1/.cydevia/tracker/custom-fields.xml"), new ByteArrayInputStream(
                "<fields><field id=\"notes\" type=\"text\"/><field id=\"due\" type=\"date-only\"/></fields>".getBytes(StandardCharsets.UTF_8)));
        // book() writes the notes cell, which contains markup, as rich text, and the due cell as a
        // plain string.
        IStructuredDocument doc = open("w.xls", book("R1C1:R1C3", "id ~notes ~due", "WI-1|Read <B>this</B>|2025-03-01"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        IDataObject wi = doc.getContainedObject(wi1, false);
        assertEquals(Arrays.asList(Text.html("Read <b>this</b>"), DateOnly.valueOf("2025-03-01")), Arrays.asList(wi.getCustomValue("notes"), wi.getCustomValue("due")));
        wi.setCustomValue("notes", Text.html("Now <i>once</i>"));
        // The new HTML value must be written back as rich text so that the reopen returns the same
        // Text.
        doc.setContainedObject(wi1, wi);
        doc.store(engine.getFileStorage(), abs("w.xls"));
        assertEquals(Text.html("Now <i>once</i>"), open("w.xls", null).getContainedObject(wi1, false).getCustomValue("notes"));
    }

    @Test
    public void writesWithoutADerivedFieldsProvider() throws Exception {
        // Rebuilt after setUp, so open() below uses an engine whose derived-fields provider is
        // null; the write must still succeed.
        engine = new Engine(tmp.getRoot()) {
            @Override
            public IDerivedFieldsProvider getDerivedFieldsProvider() {
                return null;
            }
        };
        IStructuredDocument doc = open("w.xls", book("R1C1:R1C2", "id title", "WI-1|a"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        IDataObject obj = doc.getContainedObject(wi1, false);
        obj.setValue("title", "b");
        doc.setContainedObject(wi1, obj);
        assertEquals("b", doc.getContainedObject(wi1, false).getValue("title"));
    }

    @Test
    public void workbookWithoutEntryOrRangeIsInvalid() throws Exception {
        // With a null range book() writes no MapInfo at all.
        String noEntry = book(null, null, "WI-1");
        // Keeps the map entry but removes its Range element.
        String noRange = book("R1C1:R1C1", "id", "WI-1").replaceAll("<x2:Range>[^<]*</x2:Range>", "");
        for (String book : new String[] { noEntry, noRange }) {
            IStructuredDocument doc = open("w.xls", book);
            // Either kind of workbook opens without an exception, is marked invalid and lists no
            // objects.
            assertTrue(doc.isInvalid());
            assertEquals(Collections.emptyList(), doc.getContainedObjectIds(false));
        }
    }

    @Test
    public void skipsRowWhoseIdIsNotValid() throws Exception {
        // Of the three rows in range, only the one with id WI-1 is listed; the rows with ids "bad
        // id" and "-1" are skipped.
        IStructuredDocument doc = open("w.xls", book("R1C1:R3C2", "id title", "WI-1|a", "bad id|b", "-1|c"));
        assertEquals(Collections.singletonList(LocalId.getLocalId("WorkItem", "WI-1")), doc.getContainedObjectIds(false));
    }

    @Test
    public void refusesTextLongerThanACell() throws Exception {
        IStructuredDocument doc = open("w.xls", book("R1C1:R1C2", "id title", "WI-1|a"));
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        IDataObject obj = doc.getContainedObject(wi1, false);
        // 32768 characters, one more than the 32767 an Excel cell holds.
        String text = String.join("", Collections.nCopies(32768, "x"));
        obj.setValue("title", text);
        try {
            doc.setContainedObject(wi1, obj);
            fail();
        } catch (RuntimeException e) {
            // The failure arrives as the cause of a RuntimeException, with a localized message
            // that quotes the first 50 characters of the text.
            assertEquals(Localization.getString("core.excel.error.attemptTooLongTextToCell", new String[] { text.substring(0, 50) }),
                    e.getCause().getMessage());
        }
    }

    @Test
    public void domDelegateReadsAsNanoXmlAndKeepsNamespaces() throws Exception {
        // The description carries an encoded newline, so both readers must handle the character
        // entity the same way.
        String book = book("R1C1:R2C9", FIELDS, "WI-2|First|open|<B>Bold</B>&#10;text|1d|2024-03-01|2024-03-02 10:00|high|jdoe:2024-01-15:1h:dev:n" + COMMENT,
                "WI-1||done");
        // Read under the current NanoXML setting, then again with the switch set to false.
        IStructuredDocument nano = open("w.xls", book);
        System.setProperty(NANOXML, "false");
        IStructuredDocument dom = open("w.xls", null);
        assertEquals(nano.getContainedObjectIds(false), dom.getContainedObjectIds(false));
        for (Object id : nano.getContainedObjectIds(false)) {
            // Whole objects are compared through toString, field by field.
            assertEquals(nano.getContainedObject((ILocalId) id, false).toString(), dom.getContainedObject((ILocalId) id, false).toString());
        }
        ILocalId wi1 = LocalId.getLocalId("WorkItem", "WI-1");
        // The DOM path writes the workbook with its default spreadsheet namespace kept on the
        // root.
        dom.setContainedObject(wi1, dom.getContainedObject(wi1, false));
        assertTrue(new String(dom.getContent().readAllBytes(), StandardCharsets.UTF_8).contains("xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""));
    }

    /**
     * A workbook with a sheet "S" whose range (null for no mapping) maps the fields ("~x" a custom
     * field, "workRecords" the work records); cells of a row are separated by "|", an empty one is
     * skipped (the next has ss:Index), a trailing "&lt;Cell…" is appended as it is.
     */
    private static String book(String range, String fields, String... rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:x2=\"http://schemas.microsoft.com/office/excel/2003/xml\"><Styles><Style ss:ID=\"Default\"/></Styles>");
        // Without a range, the workbook has no mapping, which is the invalid case.
        if (range != null) {
            sb.append("<x2:MapInfo><x2:Map x2:ID=\"m\"><x2:Entry x2:ID=\"1\"><x2:Range>S!").append(range).append("</x2:Range>");
            for (String f : fields.split(" ")) {
                // "workRecords" becomes an id-only field, "~x" becomes a field with a custom id
                // and no XPath, and every other name becomes an XPath field.
                sb.append(f.equals("workRecords") ? "<x2:Field x2:ID=\"workRecords\"/>" : f.startsWith("~")
                        ? "<x2:Field x2:ID=\"F\" cydeviaCustomId=\"" + f.substring(1) + "\"/>" : "<x2:Field x2:ID=\"F\"><x2:XPath>" + f + "</x2:XPath></x2:Field>");
            }
            sb.append("</x2:Entry></x2:Map></x2:MapInfo>");
        }
        sb.append("<Worksheet ss:Name=\"S\"><Table>");
        for (String row : rows) {
            // Everything from the first "<Cell" onward is raw XML that bypasses the "|" split.
            int ix = row.indexOf("<Cell");
            // split drops trailing empty strings, so a row ending in "||" adds no cells for those.
            String[] cells = (ix < 0 ? row : row.substring(0, ix)).split("\\|");
            sb.append("<Row>");
            for (int i = 0; i < cells.length; i++) {
                if (!cells[i].isEmpty()) {
                    // Skipped empty cells are made up for by a 1-based ss:Index on the next cell.
                    // For "WI-1||done", "done" is at i = 2 after an empty cell, so it gets
                    // ss:Index="3".
                    sb.append(i > 0 && cells[i - 1].isEmpty() ? "<Cell ss:Index=\"" + (i + 1) + "\">" : "<Cell>");
                    // Cells containing "<" become ss:Data with the html namespace, which the
                    // reader treats as rich text; other cells become plain Data strings.
                    sb.append(cells[i].contains("<") ? "<ss:Data ss:Type=\"String\" xmlns=\"http://www.w3.org/TR/REC-html40\">"
                            + cells[i] + "</ss:Data>" : "<Data ss:Type=\"String\">" + cells[i] + "</Data>").append("</Cell>");
                }
            }
            sb.append(ix < 0 ? "" : row.substring(ix)).append("</Row>");
        }
        return sb.append("</Table></Worksheet></Workbook>").toString();
    }

    private boolean claims(ExcelDocumentProcessor processor, String path, String content) throws Exception {
        // A RestartableInputStream, so that isMyDocument can read the head of the content.
        return processor.isMyDocument(storage, Location.getLocation(path), new RestartableInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes the workbook (unless null) to docs/NAME in P1 and opens it as the example does. */
    private IStructuredDocument open(String name, String content) throws Exception {
        // A null content keeps the file already in storage, for example the one a store() just
        // wrote.
        if (content != null) {
            engine.getFileStorage().setContent(abs(name), new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        }
        // The document is opened under its location relative to P1, while the bytes are read from
        // its absolute location.
        return engine.getModule().open(CTX, Location.getLocation("docs/" + name), engine.getModule().read(abs(name)));
    }

    private static ILocation abs(String name) {
        return Location.getLocation("/P1/docs/" + name);
    }

    private SubterraURI proto(String name) {
        return engine.getDataPrototypeProvider().getDataPrototype(name).getId();
    }

    private SubterraURI uri(ILocalId id) {
        return engine.getObjectResolver().getSubterraURIForObjectId(CTX, id);
    }

    private String ref(Object uri) throws Exception {
        // Serializes the reference in context P1, the same form that refs shortens.
        return engine.getReferenceResolver().serializeReference((SubterraURI) uri, CTX);
    }

    private String refs(Object uris) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object uri : (Collection<?>) uris) {
            // Each serialized reference has every "WorkItem:" removed and is joined with ", ",
            // giving forms like [WI-2#11].
            sb.append(sb.length() == 0 ? "" : ", ").append(ref(uri).replace("WorkItem:", ""));
        }
        return "[" + sb + "]";
    }

    private static void restore(String key, String value) {
        // A saved null means the property was unset, so it is cleared instead of set.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
