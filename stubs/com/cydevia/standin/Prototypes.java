package com.cydevia.standin;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IStructValueSerializer;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.PrimitiveType;
import com.cydevia.subterra.base.data.object.TypeMaper;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the engine's prototype provider: the prototypes the documents hold, with the field
 * names of core/model/constants and the field types the documents cast to. Each is written
 * "Name[&lt;Super]: field=type …", a type being a {@link TypeMaper} label ("string", "text",
 * "date", "date-only", "duration", "enum:id", "ref:Prototype" …), "long", "url", "uri", "stream"
 * (an InputStream), "list:type" or a struct "{key=type;…}". Fields that loading derives from the
 * folder (locations, names) are not declared, so they are never written.
 */
public class Prototypes implements IDataPrototypeProvider {

    private static final String[] DEFINITIONS = {
        "UniqueObject: id=string project=ref:Project",
        "GroupUniqueObject<UniqueObject: groupEntity=ref:ProjectGroup",
        "WorkItem<UniqueObject: title=string description=text type=enum:type status=enum:status priority=enum:priority"
            + " severity=enum:severity resolution=enum:resolution author=ref:User assignee=list:ref:User"
            + " categories=list:ref:Category timePoint=ref:TimePoint dueDate=date-only plannedStart=date plannedEnd=date"
            + " initialEstimate=duration timeSpent=duration remainingEstimate=duration created=date updated=date"
            + " resolvedOn=date module=ref:Module comments=list:ref:Comment"
            + " workRecords=list:ref:WorkRecord attachments=list:ref:Attachment"
            + " linkedWorkItems=list:{role=enum:role;workItem=ref:WorkItem;revision=string;suspect=boolean}"
            + " externallyLinkedWorkItems=list:{role=enum:role;workItemURI=uri}"
            + " approvals=list:{user=ref:User;status=enum:approvalStatus}"
            + " planningConstraints=list:{date=date;constraint=enum:planningConstraint}"
            + " hyperlinks=list:{uri=string;role=enum:hyperlinkRole} linkedRevisions=list:{revision=string;message=string}",
        "CommentBase: id=string project=ref:Project author=ref:User created=date title=string",
        "Comment<CommentBase: text=text workItem=ref:WorkItem parentComment=ref:Comment childComments=list:ref:Comment",
        "ModuleComment<CommentBase: text=text module=ref:Module parentComment=ref:ModuleComment"
            + " childComments=list:ref:ModuleComment",
        "TestRunComment<CommentBase: text=text testRun=ref:TestRun parentComment=ref:TestRunComment"
            + " childComments=list:ref:TestRunComment",
        "WorkRecord: id=string project=ref:Project workItem=ref:WorkItem user=ref:User date=date-only"
            + " timeSpent=duration type=enum:workRecordType comment=string",
        "WorkflowSignature: signedBy=ref:User verdict=enum:signatureVerdict signedDate=date comment=ref:CommentBase",
        "DocumentWorkflowSignature<WorkflowSignature:",
        "TestRunWorkflowSignature<WorkflowSignature:",
        "Module<UniqueObject: title=string type=enum:moduleType status=enum:moduleStatus author=ref:User"
            + " homePageContent=text structureLinkRole=enum:role areLinksFromParentToChild=boolean"
            + " allowedWITypes=list:enum:type usesOutlineNumbering=boolean outlineNumbering={prefix=string}"
            + " created=date updated=date updatedBy=ref:User attachments=list:ref:ModuleAttachment"
            + " comments=list:ref:ModuleComment workflowSignatures=list:ref:DocumentWorkflowSignature",
        "WikiPage<UniqueObject: title=string type=enum:pageType author=ref:User created=date updated=date"
            + " updatedBy=ref:User homePageContent=text linkedPages=list:ref:WikiPage attachments=list:ref:WikiPageAttachment",
        "RichPage<UniqueObject: title=string author=ref:User created=date updated=date updatedBy=ref:User"
            + " homePageContent=text attachments=list:ref:RichPageAttachment",
        "TestRun<UniqueObject: title=string type=enum:testRunType status=enum:testRunStatus author=ref:User"
            + " created=date updated=date attachments=list:ref:TestRunAttachment"
            + " workflowSignatures=list:ref:TestRunWorkflowSignature records=list:{testCase=ref:WorkItem;"
            + "result=enum:testResult;comment=text;executed=date;executedBy=ref:User;iteration=integer;"
            + "attachments=list:ref:TestRunAttachment;testStepResults=list:{result=enum:testResult;comment=text;"
            + "attachments=list:ref:TestRunAttachment}}",
        "Plan<UniqueObject: title=string description=text status=enum:planStatus parent=ref:Plan"
            + " startDate=date-only dueDate=date-only created=date updated=date updatedBy=ref:User",
        "Baseline<UniqueObject: name=string description=text baseRevision=string author=ref:User created=date",
        "TimePoint<UniqueObject: name=string date=date-only description=text closed=boolean",
        "Category<UniqueObject: name=string description=text",
        "Project: id=string name=string description=text start=date-only finish=date-only lead=ref:User"
            + " active=boolean trackerPrefix=string",
        "User: id=string name=string email=string",
        "AttachmentBase: id=string project=ref:Project fileName=string title=string author=ref:User updated=date"
            + " length=long url=url content=stream",
        "Attachment<AttachmentBase: workItem=ref:WorkItem",
        "ModuleAttachment<AttachmentBase: module=ref:Module",
        "WikiPageAttachment<AttachmentBase: wikiPage=ref:WikiPage",
        "RichPageAttachment<AttachmentBase: richPage=ref:RichPage",
        "TestRunAttachment<AttachmentBase: testRun=ref:TestRun",
    };

    private static final Map<String, IType> MORE_TYPES = Map.of("long", new PrimitiveType(Long.class),
            "url", new PrimitiveType(URL.class), "uri", new PrimitiveType(URI.class),
            "stream", new PrimitiveType(InputStream.class));

    private final Map<String, IDataPrototype> prototypes = new HashMap<String, IDataPrototype>();

    public Prototypes(IObjectResolver resolver) {
        for (String definition : DEFINITIONS) {
            int ix = definition.indexOf(':');
            String[] names = definition.substring(0, ix).split("<");
            Map<String, IType> fields = new LinkedHashMap<String, IType>();
            for (String field : definition.substring(ix + 1).trim().split(" +")) {
                if (!field.isEmpty()) {
                    fields.put(field.substring(0, field.indexOf('=')), type(field.substring(field.indexOf('=') + 1)));
                }
            }
            prototypes.put(names[0], new Prototype(resolver, names[0], names.length > 1 ? names[1] : null, fields));
        }
    }

    public IDataPrototype getDataPrototype(String name) {
        return prototypes.get(name);
    }

    private static IType type(String label) {
        if (label.startsWith("list:")) {
            IType item = type(label.substring(5));
            return new IListType() {
                public IType getItemType() {
                    return item;
                }
            };
        }
        if (label.startsWith("{")) {
            Map<String, IType> keys = new LinkedHashMap<String, IType>();
            for (String key : splitStructKeys(label.substring(1, label.length() - 1))) {
                keys.put(key.substring(0, key.indexOf('=')), type(key.substring(key.indexOf('=') + 1)));
            }
            return new IStructType() {
                public Collection<String> getKeyNames() {
                    return keys.keySet();
                }
                public IType getKeyType(String key) {
                    return keys.get(key);
                }
                public IStructValueSerializer getSerializer() {
                    return null;
                }
            };
        }
        IType type = MORE_TYPES.containsKey(label) ? MORE_TYPES.get(label) : TypeMaper.getInstance().getType(label);
        if (type == null) {
            throw new IllegalArgumentException("Unknown type " + label);
        }
        return type;
    }

    /** Splits "a=x;b={c=y;d=z}" at the semicolons outside braces. */
    private static List<String> splitStructKeys(String s) {
        List<String> keys = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            if (c == ';' && depth == 0) {
                keys.add(s.substring(start, i));
                start = i + 1;
            }
        }
        keys.add(s.substring(start));
        return keys;
    }

    /** A prototype: its own fields and the prototype it extends. */
    private class Prototype implements IDataPrototype {

        private final IObjectResolver resolver;
        private final String name;
        private final String superName;
        private final Map<String, IType> fields;

        Prototype(IObjectResolver resolver, String name, String superName, Map<String, IType> fields) {
            this.resolver = resolver;
            this.name = name;
            this.superName = superName;
            this.fields = fields;
        }

        public SubterraURI getId() {
            return resolver.getSubterraURIForDataPrototypeName(name);
        }

        public String getName() {
            return name;
        }

        public Collection<String> getKeyNames() {
            return fields.keySet();
        }

        public IType getKeyType(String key) {
            return fields.containsKey(key) || superName == null ? fields.get(key) : getDataPrototype(superName).getKeyType(key);
        }

        public SubterraURI getSuperPrototypeId() {
            return superName == null ? null : resolver.getSubterraURIForDataPrototypeName(superName);
        }
    }
}
