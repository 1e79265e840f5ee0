package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;
import com.cydevia.usdp.persistence.document.impl.INodeDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and edits the x2:Entry mapping of an Excel XML document: the mapped cell range and the
 * field id of each mapped column. All state is rebuilt from the document by reinit.
 */
public class ExcelSchemaMapingHelper {
    /**
     * Limits enforced by CellAddress: columns 1..256, rows 1..65536.
     */
    private static int MAX_COLUMN = 256;
    private static int MAX_ROW = 65536;

    private static final String EXPANDEDCOLUMNCOUNT_ATTR_NAME = "ss:ExpandedColumnCount";
    private static final String EXPANDEDROWCOUNT_ATTR_NAME = "ss:ExpandedRowCount";
    private static final String CYDEVIA_CUSTOMID_KEY = "cydeviaCustomId";
    private static final String X2_ID_KEY = "x2:ID";
    public static final String CUSTOM_PREFIX = "custom_";

    private static final Logger log = Logger.getLogger(ExcelSchemaMapingHelper.class);

    /**
     * The head of map range for Excel doc. <br/>
     * Is not null if doc is valid.
     */
    private Mapping mapping;

    private final Object doc;

    private Object entryEl;
    private Object tableEl;

    private final INodeDelegate node;

    public ExcelSchemaMapingHelper(Object doc, INodeDelegate node) {
        this.node = node;
        this.doc = doc;
        reinit();
    }

    public boolean isValid() {
        if (mapping != null) {
            return true;
        }
        return false;
    }

    private void checkValid() {
        if (!isValid()) {
            throw new IllegalStateException("Document is invalid");
        }
    }

    private void reinit() {
        Object root = node.getRootElement(doc);
        entryEl = node.getFirstElementByTagName(root, "x2:Entry");
        // A null mapping means the document is invalid, and every checkValid-guarded method then
        // throws. The table stays null when no worksheet name matches the range.
        mapping = entryEl != null ? Mapping.parseMapping(entryEl, node) : null;
        tableEl = mapping != null ? getMappedTableElement(doc, mapping.cellRange, node) : null;
    }

    /**
     * Selects &lt;Table&gt; element.
     *
     * @param doc
     * @return the table element or <code>null</code>
     */
    private static Object getMappedTableElement(Object doc, CellRange range, INodeDelegate node) {
        Object rootEl = node.getRootElement(doc);
        List worksheetEls = node.getContainedElements(rootEl, "Worksheet");
        for (Iterator iter = worksheetEls.iterator(); iter.hasNext();) {
            Object worksheetEl = iter.next();
            String worksheetName = node.getAttribute(worksheetEl, "ss:Name");
            // Exact, case-sensitive name match against the unquoted worksheet name. The first
            // matching worksheet wins.
            if (worksheetName != null && worksheetName.equals(range.getWorksheetName())) {
                return node.getContainedElement(worksheetEl, "Table");
            }
        }
        return null;
    }

    /**
     * Returns <b>only first level</b> rows of the mapped table. Non-null array.
     *
     * @return the rows list
     */
    public List getRowsOfMappedTable() {
        if (tableEl == null) {
            return Collections.EMPTY_LIST;
        } else {
            return node.getContainedElements(tableEl, "Row");
        }
    }

    /**
     * Removes "ExpandedRowCount" and "ExpandedColumnCount" attributes from "Table" element because they become incorrect after insert/remove of rows/columns
     * from doc.
     */
    public void clearExpandedCount() {
        if (tableEl != null) {
            node.removeAttribute(tableEl, EXPANDEDROWCOUNT_ATTR_NAME);
            node.removeAttribute(tableEl, EXPANDEDCOLUMNCOUNT_ATTR_NAME);
        }
    }

    /**
     * @param rowIndex
     *            1..65536
     * @return <code>true</code> if row contains mapped workitem
     */
    public boolean isWorkitemRow(int rowIndex) {
        checkValid();
        // rowIndex is 1-based and compared with the range's start and end rows.
        return mapping.getCellRange().containsRow(rowIndex);
    }

    /**
     * @return 1..256, is valid range
     */
    public int getStartWorkitemCell() {
        checkValid();
        return mapping.getCellRange().getStart().getColumn();
    }

    /**
     * @param cellIndex
     *            1..256
     * @return <code>true</code> if column contains mapped workitem field
     */
    public boolean isColumnInRange(int cellIndex) {
        checkValid();
        return mapping.getCellRange().containsColumn(cellIndex);
    }

    /**
     * @return 1..256, is valid range
     */
    public int getColumnRangeUpperBound() {
        checkValid();
        return mapping.getCellRange().getEnd().getColumn();
    }

    /**
     * Cell and Row elements may omit ss:Index attribute so keep a track of them for yourself.
     *
     * @param cellElement
     * @param currentIndex
     * @return the column (1..256) or row (1..65536) index in logic Excel " SHEET " model. Non validating value.
     */
    public int getCellIndex(Object cellElement, int currentIndex) {
        String cellIndex = node.getAttribute(cellElement, "ss:Index");
        if (!ObjectUtils.emptyString(cellIndex)) {
            // An explicit ss:Index is absolute and must parse as an integer, otherwise
            // NumberFormatException. Callers pass currentIndex already advanced for cells without
            // one.
            return Integer.parseInt(cellIndex);
        } else {
            return currentIndex;
        }
    }

    /**
     * @param cellIndex
     *            1..256
     * @return usdp field Id or <code>null</code> if there is no mapped field for the cell
     */
    public String getWorkitemCellMapId(int cellIndex) {
        checkValid();
        return mapping.getColumnId(cellIndex);
    }

    /**
     * Adds a new mapped column. Table, row and following cell elements may omit ss:Index attribute. So keep a track on it in calling code.
     *
     * @param id
     * @param label
     * @return 1..256, is a valid range logical column number
     */
    public int addColumnToRange(String id, String label) {
        log.debug("addColumnToRange: id=" + id + ", label=" + label);
        checkValid();
        // Expanded counts are dropped first because the added column makes them stale.
        clearExpandedCount();

        // The range grows one column at its right edge. For example, R1C2:R10C5 becomes
        // R1C2:R10C6. Growing past column 256 throws.
        CellRange newCellRange = mapping.getCellRange().addColumn();
        log.debug(" -- extending range to " + newCellRange.asString());
        mapping.setCellRange(newCellRange);
        int endColumnN = newCellRange.getEnd().getColumn();

        // x2:Entry/"x2:Field"
        Object newField = node.createChild(entryEl, "x2:Field");
        // attributes
        node.setAttribute(newField, X2_ID_KEY, label);
        node.setAttribute(newField, CYDEVIA_CUSTOMID_KEY, id);
        Object newRange = node.createChild(newField, "x2:Range");
        // Offset of the new column from the range start. With start column 2 and new end column 6
        // this writes RC[4].
        node.setContainedText(newRange, "RC[" + (endColumnN - getStartWorkitemCell()) + "]", false);
        Object newXSDType = node.createChild(newField, "x2:XSDType");
        node.setContainedText(newXSDType, "string", false);
        node.createChild(newField, "ss:Cell");
        Object newAggregate = node.createChild(newField, "x2:Aggregate");
        node.setContainedText(newAggregate, "None", false);
        log.debug(" -- added map entry field " + node.nodeToString(newField));

        // create header cell in the last row before the workitem rows
        Object row = null;
        // The header row is the last Row before the first workitem row. If the first row is
        // already a workitem row, no header cell is written. Rows may omit ss:Index, as cells do.
        List rows = getRowsOfMappedTable();
        int rid = 0;
        for (int i = 0; i < rows.size(); i++) {
            rid = getCellIndex(rows.get(i), rid + 1);
            if (isWorkitemRow(rid)) {
                break;
            }
            row = rows.get(i);
        }
        if (row != null) {
            List realcols = getColumnCells(row);

            Object headerCell = createOrGetCell(endColumnN, row, realcols);
            ExcelUtilities.setSimpleContent(headerCell, label, node);
        }

        // Rebuilds mapping so its column list includes the new field. Without it,
        // getWorkitemCellMapId would not find the new column.
        reinit();
        return endColumnN;
    }

    /**
     * Adds a new mapped row. The rows and following cell elements may omit ss:Index attribute. So keep a track on it in calling code.
     */
    public void addRowToRange() {
        checkValid();
        clearExpandedCount();
        // Only the range text is extended; no Row element is created here. Growing past row 65536
        // throws.
        CellRange newCellRange = mapping.getCellRange().addRow();
        log.debug(" -- extending range to " + newCellRange.asString());
        mapping.setCellRange(newCellRange);
        reinit();
    }

    /**
     * Positions cells by logical column: entry i holds the cell for column i+1, with gaps filled
     * by null. For example, cells [A, B with ss:Index=4] give [A, null, null, B].
     */
    public List getColumnCells(Object row) {
        List cols = node.getContainedElements(row, "Cell");
        List realcols = new ArrayList();
        int j = 0;
        for (Iterator iter = cols.iterator(); iter.hasNext();) {
            Object col = iter.next();
            j++;
            // count ss:index
            j = getCellIndex(col, j);
            for (int l = realcols.size(); l < j - 1; l++) {
                realcols.add(l, null);
            }
            realcols.add(j - 1, col);
        }
        return realcols;
    }

    /**
     * Returns the cell at 1-based column idx, creating it when absent. realcols is updated in
     * place so the caller's list stays aligned with the row.
     */
    public Object createOrGetCell(int idx, Object row, List realcols) {
        Object cell = null;
        if (idx <= realcols.size()) {
            cell = realcols.get(idx - 1);
        }
        if (cell == null) {
            Object cellAfter = null;
            for (int i = idx; i < realcols.size(); i++) {
                Object col = realcols.get(i);
                if (col != null) {
                    if (cellAfter == null) {
                        cellAfter = col;
                    }
                    // Later cells with an explicit ss:Index move one column right to make room.
                    // Cells without ss:Index keep their implied positions.
                    if (node.hasAttribute(col, "ss:Index")) {
                        int ind = Integer.parseInt(node.getAttribute(col, "ss:Index"));
                        node.setAttribute(col, "ss:Index", String.valueOf(ind + 1));
                    }
                }
            }
            // The new cell goes before the first real cell to its right, keeping document order
            // equal to column order.
            cell = node.createInsertBefore(row, "Cell", cellAfter);
            // Always explicit, because earlier siblings may leave gaps that implicit counting
            // would not reproduce.
            node.setAttribute(cell, "ss:Index", String.valueOf(idx));
            for (int l = realcols.size(); l < idx - 1; l++) {
                realcols.add(null);
            }
            realcols.add(idx - 1, cell);
        }
        return cell;
    }

    /**
     * Shifts every following sibling with an explicit ss:Index one position right. Siblings
     * without ss:Index are left unchanged.
     */
    public static void updateSSIndex(Object el, INodeDelegate d) {
        Object sibling = el;
        while ((sibling = d.getNextSiblingElement(sibling)) != null) {
            if (d.hasAttribute(sibling, "ss:Index")) {
                int ind = Integer.parseInt(d.getAttribute(sibling, "ss:Index"));
                d.setAttribute(sibling, "ss:Index", String.valueOf(ind + 1));
            }
        }
    }

    /**
     * The USDP schema extendsion define the worsheet ranges where exported doc is mapped to USDP workitems. Each user column has field Id and user label. First Mapping
     * column may have XPath element as id and it is recognized either user or field column.<br/>
     * USDP:<br/>
     * &lt;Map Id="" Name="" RootElement="Table"&gt;<br/>
     * &lt;Range&gt;sheet1!R1C1:R3C3&lt;/Range&gt;<br/>
     * &lt;Field cydeviaCustomId="CustomA" &gt;&lt;Range&gt;RC[0]&lt;/Range&gt;&lt;XSDType&gt;string&lt;/XSDType&gt;&lt;Display&gt;2&lt;/Display&gt;&lt;Cell
     * /&gt;&lt;/Field&gt;<br/>
     * &lt;/Map&gt;<br/>
     *
     */
    public static class Mapping {
        private CellRange cellRange;

        /**
         * List&lt;String&gt;
         */
        private List<String> columns;

        private Object rangeEl;

        private final INodeDelegate node;

        public static Mapping parseMapping(Object mapEl, INodeDelegate node) {
            Object rangeEl = node.getContainedElement(mapEl, "x2:Range");
            if (rangeEl != null) {
                return new Mapping(mapEl, rangeEl, node);
            } else {
                return null;
            }
        }

        public void setCellRange(CellRange newCellRange) {
            ExcelUtilities.setElementText(rangeEl, newCellRange.asString(), node);
        }

        private Mapping(Object mapEl, Object rangeEl, INodeDelegate node) {
            this.rangeEl = rangeEl;
            this.node = node;

            // A malformed range text throws IllegalArgumentException, which propagates out of
            // reinit and the helper's constructor.
            this.cellRange = CellRange.parseFrom(node.getContainedText(rangeEl, false));

            List elements = node.getContainedElements(mapEl, "x2:Field");
            columns = new ArrayList<String>(elements.size());
            for (Iterator iter = elements.iterator(); iter.hasNext();) {
                // x2:Field
                Object fieldEl = iter.next();
                Object xpathEl = node.getContainedElement(fieldEl, "x2:XPath");
                String columnId;
                // An x2:XPath child's text is used as the id unchanged. Otherwise cydeviaCustomId
                // is used, falling back to x2:ID when it is empty.
                if (xpathEl != null) {
                    // it is user
                    columnId = node.getContainedText(xpathEl, false);
                } else {
                    String id = node.getAttribute(fieldEl, CYDEVIA_CUSTOMID_KEY);
                    if (ObjectUtils.emptyString(id)) {
                        id = node.getAttribute(fieldEl, X2_ID_KEY);
                    }
                    // Three ids map to fixed names; note "Categories" becomes lowercase. All
                    // others become "custom_" plus the consolidated key.
                    if (id.equals("Categories")) {
                        columnId = "categories";
                    } else if (id.equals("resolvedOn")) {
                        columnId = "resolvedOn";
                    } else if (id.equals("workRecords")) {
                        columnId = "workRecords";
                    } else {
                        id = DocumentsImplUtils.consolideCustomKey(id);
                        columnId = CUSTOM_PREFIX + id;
                    }
                }
                // Fields are kept in document order, so entry i belongs to column start+i. The
                // Field count must cover the range width for lookups to succeed.
                columns.add(columnId);
            }

        }

        public CellRange getCellRange() {
            return cellRange;
        }

        /**
         * @param cellIndex
         *            1..256
         * @return field id or <code>null</code> if column out of range.
         */
        public String getColumnId(int cellIndex) {
            if (cellRange.containsColumn(cellIndex)) {
                // For example, with start column 3, cellIndex 5 reads entry 2.
                return columns.get(cellIndex - cellRange.getStart().getColumn());
            } else {
                return null;
            }
        }

    }

    public static class CellRange {

        /**
         * The groups are greedy, so the sheet part ends at the last "!" and the start address at
         * the last ":". For example, "'a!b'!R1C1:R3C3" gives the sheet part "'a!b'".
         */
        private static Pattern regex = Pattern.compile("(.+)\\!(.+)\\:(.+)");
        private String worksheetPart;
        private String worksheetName;
        private CellAddress start;
        private CellAddress end;

        public static CellRange parseFrom(String s) {
            Matcher m = regex.matcher(s);
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid cell range: " + s);
            } else {
                return new CellRange(m.group(1), CellAddress.parseFrom(m.group(2)), CellAddress.parseFrom(m.group(3)));
            }
        }

        private CellRange(String worksheetPart, CellAddress start, CellAddress end) {
            this.worksheetPart = worksheetPart;
            // The raw sheet part is kept for asString, so quoting survives round trips. The
            // unquoted name is used only for matching.
            this.worksheetName = parseWorksheetName(worksheetPart);
            this.start = start;
            this.end = end;
        }

        private static String parseWorksheetName(String worksheetPart) {
            String worksheetName = worksheetPart;
            if (worksheetName.startsWith("'") && worksheetName.endsWith("'")) {
                // A lone "'" both starts and ends with a quote, so it is rejected here.
                if (worksheetName.length() < 2) {
                    throw new IllegalArgumentException("Invalid worksheet reference: " + worksheetPart);
                } else {
                    worksheetName = worksheetName.substring(1, worksheetName.length() - 1);
                    // Doubled quotes are unescaped, so 'It''s' becomes It's.
                    worksheetName = worksheetName.replaceAll("''", "'");
                }
            }
            return worksheetName;
        }

        public String getWorksheetName() {
            return worksheetName;
        }

        public CellAddress getStart() {
            return start;
        }

        public CellAddress getEnd() {
            return end;
        }

        public CellRange addRow() {
            // Returns a new range. The receiver and start address are unchanged.
            return new CellRange(worksheetPart, start, new CellAddress(end.row + 1, end.column));
        }

        public CellRange addColumn() {
            return new CellRange(worksheetPart, start, new CellAddress(end.row, end.column + 1));
        }

        /**
         * Returns <code>true</code>, if the range contains given row.
         *
         * @param row
         * @return <code>true</code> if in range, <code>false</code> otherwise.
         */
        public boolean containsRow(int row) {
            if (getStart().getRow() <= row && row <= getEnd().getRow()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * @param column
         * @return <code>true</code> if in range, <code>false</code> otherwise.
         */
        public boolean containsColumn(int column) {
            if (getStart().getColumn() <= column && column <= getEnd().getColumn()) {
                return true;
            } else {
                return false;
            }
        }

        public String asString() {
            return worksheetPart + "!" + start.asString() + ":" + end.asString();
        }

    }

    /**
     * Cell address in string format like R1C1. Validates addresses to be within 256 by 65536.
     */
    public static class CellAddress {

        /**
         * Only the absolute R<n>C<n> form parses; relative forms such as RC[1] are rejected.
         */
        private static Pattern regex = Pattern.compile("R([0-9]+)C([0-9]+)");
        private int row;
        private int column;

        public static CellAddress parseFrom(String s) {
            Matcher m = regex.matcher(s);
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid cell address: " + s);
            } else {
                return new CellAddress(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            }

        }

        public CellAddress(int row, int column) {
            // Both bounds are inclusive. A value outside them throws, and digit strings too long
            // for int fail earlier in parseInt.
            if (row <= MAX_ROW && row >= 1) {
                if (column <= MAX_COLUMN && column >= 1) {
                    this.row = row;
                    this.column = column;
                } else {
                    throw new IllegalArgumentException("Invalid cell address column: " + column);
                }
            } else {
                throw new IllegalArgumentException("Invalid cell address row: " + row);
            }

        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public String asString() {
            return "R" + row + "C" + column;
        }

    }
}
