/*
 * Declares the work item constants: an id ceiling, file, directory and prototype names, and the
 * field keys, including the nested keys used inside approvals, planning constraints, links,
 * hyperlinks and linked revisions. It also holds a fixed field order, a set of fields left out of
 * diffs, and the default link role and image prefixes.
 */
package com.cydevia.usdp.core.model.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WorkItemConstants
{
    /**
     * Held as an int: 1000000 fits well within Integer.MAX_VALUE.
     */
    public final static int MAXIMUM_ID = 1000000;

    public static final String FILE_NAME = "workitem.xml";

    public static final String CLASS_NAME = "WorkItem";

    public static final String PROJECT = "project";
    public static final String ID = "id";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String COMMENTS = "comments";
    public static final String WORK_RECORDS = "workRecords";
    public static final String CATEGORIES = "categories";
    public static final String RESOLUTION = "resolution";
    public static final String SEVERITY = "severity";
    public static final String PRIORITY = "priority";
    public static final String STATUS = "status";
    public static final String PREVIOUS_STATUS = "previousStatus";
    public static final String AUTHOR = "author";
    public static final String ASSIGNEE = "assignee";
    public static final String TYPE = "type";
    public static final String TIME_POINT = "timePoint";
    public static final String DUE_DATE = "dueDate";
    public static final String INITIAL_ESTIMATE = "initialEstimate";
    public static final String TIME_SPENT = "timeSpent";
    public static final String REMAINING_ESTIMATE = "remainingEstimate";
    public static final String ATTACHMENTS = "attachments";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String RESOLVED_ON = "resolvedOn";
    public static final String PLANNED_START = "plannedStart";
    public static final String PLANNED_END = "plannedEnd";
    public static final String APPROVALS = "approvals";
    /**
     * The keys with an APPROVALS_ or similar prefix name the parts of one entry inside a list
     * field. Several share a value, such as "role" or "revision", so their meaning depends on the
     * enclosing list.
     */
    public static final String APPROVALS_USER = "user";
    public static final String APPROVALS_STATUS = "status";
    public static final String PLANNING_CONSTRAINTS = "planningConstraints";
    public static final String PLANNING_CONSTRAINTS_DATE = "date";
    public static final String PLANNING_CONSTRAINTS_CONSTRAINT = "constraint";
    public static final String LINKED_WORK_ITEMS = "linkedWorkItems";
    public static final String LINKED_WORK_ITEMS_ROLE = "role";
    public static final String LINKED_WORK_ITEMS_WORK_ITEM = "workItem";
    public static final String LINKED_WORK_ITEMS_REVISION = "revision";
    public static final String LINKED_WORK_ITEMS_SUSPECT = "suspect";
    
    /**
     * Externally linked items reuse the "role" key but address the item by URI instead of by work
     * item key.
     */
    public static final String EXTERNALLY_LINKED_WORK_ITEMS_URI = "workItemURI";
    public static final String EXTERNALLY_LINKED_WORK_ITEMS_ROLE = "role";
    
    public static final String HYPERLINKS = "hyperlinks";
    public static final String HYPERLINKS_ROLE = "role";
    public static final String HYPERLINKS_URI = "uri";
    
    public static final String LINKED_REVISIONS = "linkedRevisions";
    public static final String LINKED_REVISIONS_DERIVED = "linkedRevisionsDerived";
    public static final String LINKED_REVISIONS_MESSAGE = "message";
    public static final String LINKED_REVISIONS_REVISION = "revision";
    
    public static final String REVISION = "revision";
    public static final String LOCATION = "location";
    public static final String MODULE = "module";
    public static final String NXID = "nxid";
    
    /**
     * Written as literals rather than as the constants above. They hold the same values as TYPE,
     * TITLE and the rest, but renaming one of those constants will not update this array. The
     * order is the array order: type first, plannedEnd last.
     */
    public final static String[] FEATURE_ORDER =
    {
        "type",
        "title",
        "description",
        "assignee",
        "status",
        "resolution",
        "comments",
        "workRecords",
        "plannedStart",
        "plannedEnd"
    };

    /**
     * Eight keys wrapped in an unmodifiable set, so add or remove throws
     * UnsupportedOperationException. The set is declared without a type argument, so callers get
     * Object elements; contains still matches by String equality, e.g. "updated" is present and
     * "title" is not.
     */
    public final static Set DIFF_IGNORED_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            UPDATED,
            PREVIOUS_STATUS,
            REVISION,
            LOCATION,
            NXID,
            PLANNED_START,
            PLANNED_END,
            LINKED_REVISIONS_DERIVED)));

    /**
     * A value, not a key: "relates_to" is the link role used when none is given.
     */
    public static final String DEFAULT_LINK_ROLE = "relates_to";
    
    /**
     * Two prefixes for image references, one for work item attachments and one for document
     * attachments.
     */
    public static final String ATTACHMENT_IMG_PREFIX = "workitemimg:";
    public static final String DOCUMENT_ATTACHMENT_IMG_PREFIX = "attachment:";
    
    public static final String OUTLINE_NUMBER = "outlineNumber";
    
    public static final String DIR_NAME = "workitems";
    

}
