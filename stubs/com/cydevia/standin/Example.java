package com.cydevia.standin;

import com.cydevia.core.util.RestartableInputStream;
import com.cydevia.core.util.types.Text;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.data.object.ParseException;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.document.DocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.usdp.persistence.ExportContext;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;
import com.cydevia.usdp.persistence.document.impl.IExtendedDocumentProcessor;
import com.cydevia.usdp.persistence.document.impl.excel.ExcelDocument;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The example: does the engine's part over a folder that stands in for the repository. Arguments:
 * FOLDER CONTEXT COMMAND …, CONTEXT being a top folder's name ("-" for the global context), PATH a
 * file's path relative to the context's folder, ID an object's id as {@code show} prints it or its
 * object name, and VALUE the text of a field value (list items separated by ",", a reference as
 * written in the files, for a stream field a local file to read). Commands:
 * {@code show PATH}, {@code set PATH ID FIELD=VALUE…}, {@code add PATH PROTOTYPE FIELD=VALUE…},
 * {@code remove PATH ID}, {@code assign PATH OLD-ID NEW-NAME} and
 * {@code export TEMPLATE TARGET WORKITEM-ID…} (local files; the work items of the context are added
 * to the Word or Excel live document of the template in the global context, inside an export that
 * gives durations in hours of an 8-hour day and puts a work item one tree level below its parent
 * when the parent was added before it; an Excel document gets the links as their texts).
 */
public class Example {

    private final Engine engine;
    private final IContextId contextId;
    private final DocumentStorage storage;

    private Example(Engine engine, IContextId contextId) {
        this.engine = engine;
        this.contextId = contextId;
        this.storage = engine.getModule().getStorage(contextId);
    }

    public static void main(String[] args) throws Exception {
        // The host's logging: warnings and errors to the console.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        IContextId contextId = "-".equals(args[1]) ? ContextId.getGlobalContextId()
                : ContextId.getContextIdFromClusterAndContext(null, args[1]);
        new Example(new Engine(new File(args[0])), contextId).run(args[2], Arrays.copyOfRange(args, 3, args.length));
    }

    private void run(String command, String[] args) throws Exception {
        List<String> fields = Arrays.asList(args).subList(Math.min(2, args.length), args.length);
        if ("export".equals(command)) {
            export(new File(args[0]), new File(args[1]), fields);
            return;
        }
        ILocation location = Location.getLocation(args[0]);
        boolean create = "add".equals(command) && !engine.getFileStorage().getFile(absolute(location)).exists();
        byte[] content = create ? new byte[0] : engine.getModule().read(absolute(location));
        IExtendedDocumentProcessor processor = engine.getModule().claim(contextId, location, content);
        check(processor != null, "No processor claims " + location);
        System.out.println(processor.getClass().getSimpleName() + (create ? " creates " : " claims ") + location);
        IStructuredDocument doc = (IStructuredDocument) (create ? processor.createDocument(storage, location, processor.getFormat())
                : processor.parseDocument(storage, location, new RestartableInputStream(content)));
        switch (command) {
            case "show":
                for (Object id : doc.getContainedObjectIds(false)) {
                    show((ILocalId) id, doc.getContainedObject((ILocalId) id, false));
                }
                return;
            case "set":
                ILocalId id = findId(doc, args[1]);
                IDataObject obj = doc.getContainedObject(id, false);
                fill(obj, fields);
                doc.setContainedObject(id, obj);
                break;
            case "add":
                IDataPrototype prototype = engine.getDataPrototypeProvider().getDataPrototype(args[1]);
                check(prototype != null, "Unknown prototype " + args[1]);
                IDataObject newObj = DataObjectUtils.createDataObject(prototype.getId());
                fill(newObj, fields);
                ILocalId added = doc.addContainedObject(newObj);
                System.out.println("added " + added);
                if (added == null) {
                    return;
                }
                break;
            case "remove":
                doc.removeContainedObject(findId(doc, args[1]));
                break;
            case "assign":
                ILocalId oldId = findId(doc, args[1]);
                ILocalId newId = LocalId.getLocalIdWithContainer(oldId.getPrototypeName(), oldId.getContainerId(), args[2]);
                doc.assignObjectId(oldId, newId);
                System.out.println("assigned " + newId + " to " + oldId);
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + command);
        }
        store(doc, location, "remove".equals(command));
    }

    /**
     * Stores the document at its (possibly new) location, or deletes its file when a removal left it empty.
     * A file that moves is first copied to its new location, as the repository moves it (an
     * attachment stores only its properties when its content is not changed).
     */
    private void store(IStructuredDocument doc, ILocation oldLocation, boolean removed) throws Exception {
        FolderFileStorage files = engine.getFileStorage();
        if (removed && doc.isEmpty()) {
            files.delete(absolute(oldLocation));
            System.out.println("deleted " + oldLocation);
        } else {
            if (!doc.getLocation().equals(oldLocation) && files.getFile(absolute(oldLocation)).isFile()) {
                files.setContent(absolute(doc.getLocation()), files.getContent(absolute(oldLocation)));
            }
            doc.store(files, absolute(doc.getLocation()));
            System.out.println("stored " + doc.getLocation());
            if (!doc.getLocation().equals(oldLocation)) {
                files.delete(absolute(oldLocation));
                System.out.println("deleted " + oldLocation);
            }
        }
        printRecords(storage);
    }

    private void export(File template, File target, List<String> workItemIds) throws Exception {
        IContextId global = ContextId.getGlobalContextId();
        ILocation location = Location.getLocation(target.getName());
        try (ExportContext export = new ExportContext()) {
            IStructuredDocument doc = engine.getModule().open(global, location, Files.readAllBytes(template.toPath()));
            check(doc != null, "No processor claims " + template);
            ExportContext.getProperties().convertDurationsDayHours = 8;
            Map<Object, Integer> levels = new HashMap<Object, Integer>();
            for (String name : workItemIds) {
                SubterraURI uri = engine.getObjectResolver().getSubterraURIForObjectId(contextId, LocalId.getLocalId("WorkItem", name));
                Collection<IDataObject> found = engine.getModule().getObjects(Collections.singleton(uri));
                check(!found.isEmpty(), "No work item " + name);
                IDataObject workItem = found.iterator().next();
                ExportContext.getProperties().treeLevel = 0;
                Collection<?> links = (Collection<?>) workItem.getValue("linkedWorkItems");
                for (Object link : links == null ? Collections.emptyList() : links) {
                    Integer parentLevel = levels.get(((Map<?, ?>) link).get("workItem"));
                    if ("parent".equals(((Map<?, ?>) link).get("role")) && parentLevel != null) {
                        ExportContext.getProperties().treeLevel = parentLevel + 1;
                    }
                }
                levels.put(uri, ExportContext.getProperties().treeLevel);
                if (doc instanceof ExcelDocument) {
                    // an Excel live document takes the links as their texts in an export
                    workItem.setValue("linkedWorkItems", linkTexts(links, false, workItem.getId()));
                    workItem.setValue("linkedRevisions", linkTexts((Collection<?>) workItem.getValue("linkedRevisions"), true, null));
                }
                System.out.println("added " + doc.addContainedObject(workItem));
            }
            Files.copy(doc.getContent(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("written " + target);
        }
        printRecords(engine.getModule().getStorage(global));
    }

    /** Each link as the live documents write one. */
    private List<String> linkTexts(Collection<?> links, boolean revisions, SubterraURI objectUri) {
        List<String> texts = new ArrayList<String>();
        for (Object link : links == null ? Collections.emptyList() : links) {
            Collection<?> one = Collections.singleton(link);
            texts.add(revisions ? DocumentsImplUtils.saveLinkedRevisions(one) : DocumentsImplUtils.saveLinkedWorkItems(one, storage, objectUri));
        }
        return texts;
    }

    private static void printRecords(DocumentStorage stor) {
        print("created", stor.getCreatedByCydevia());
        print("modified", stor.getModifiedByCydevia());
        print("deleted", stor.getDeletedByCydevia());
    }

    private static void print(String kind, Map<ILocation, Set<SubterraURI>> records) {
        records.forEach((location, uris) -> System.out.println(kind + " by live document " + location + ": " + uris));
    }

    private void show(ILocalId id, IDataObject obj) throws ParseException {
        System.out.println(id);
        if (obj == null) {
            System.out.println("  (not readable)");
            return;
        }
        for (String key : new TreeSet<String>(obj.getKeySet())) {
            System.out.println("  " + key + " = " + text(obj.getValue(key)));
        }
        for (String key : new TreeSet<String>(obj.getCustomKeySet())) {
            System.out.println("  custom " + key + " = " + text(obj.getCustomValue(key)));
        }
    }

    /** The value as written in the files (references as the reference resolver writes them). */
    private String text(Object value) throws ParseException {
        if (value instanceof SubterraURI) {
            return engine.getReferenceResolver().serializeReference((SubterraURI) value, contextId);
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                items.add(text(item));
            }
            return items.toString();
        }
        if (value instanceof Map) {
            List<String> items = new ArrayList<String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                items.add(e.getKey() + "=" + text(e.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        }
        if (value instanceof Text) {
            return "(" + ((Text) value).getType() + ") " + ((Text) value).getContent();
        }
        return value instanceof Date ? engine.getPrimitiveValueSerializer().serializeValue(value) : String.valueOf(value);
    }

    /** Sets the FIELD=VALUE arguments, converted by the field's type; a key the prototype lacks is a custom field. */
    private void fill(IDataObject obj, List<String> fields) throws Exception {
        IDataPrototype prototype = engine.getDataPrototypeProvider().getDataPrototype(
                engine.getObjectResolver().getDataPrototypeNameForSubterraURI(obj.getPrototype()));
        Map<String, DataObjectUtils.TypeWithPrototype> types = DataObjectUtils.getDataTypes(prototype,
                engine.getObjectResolver(), engine.getDataPrototypeProvider());
        for (String field : fields) {
            int ix = field.indexOf('=');
            check(ix > 0, "Not FIELD=VALUE: " + field);
            String key = field.substring(0, ix);
            String text = field.substring(ix + 1);
            if (types.containsKey(key)) {
                obj.setValue(key, value(types.get(key).getType(), text));
            } else {
                obj.setCustomValue(key, value(engine.getCustomField(key, prototype.getName(), contextId, null).getType(), text));
            }
        }
    }

    private Object value(IType type, String text) throws Exception {
        if (text.isEmpty()) {
            return null;
        }
        if (type instanceof IListType) {
            List<Object> list = new ArrayList<Object>();
            for (String item : text.split(",")) {
                list.add(value(((IListType) type).getItemType(), item.trim()));
            }
            return list;
        }
        if (type instanceof IReferenceType) {
            return engine.getReferenceResolver().deserializeReference(text,
                    engine.getObjectResolver().getSubterraURIForDataPrototypeName(((IReferenceType) type).getPrototype()), contextId);
        }
        if (type instanceof IEnumType) {
            return text;
        }
        check(type instanceof IPrimitiveType, "A value of type " + type + " cannot be given on the command line");
        String typeName = ((IPrimitiveType) type).getTypeName();
        if (Text.class.getName().equals(typeName)) {
            return text.contains("<") && text.contains(">") ? Text.html(text) : Text.plain(text);
        }
        if (InputStream.class.getName().equals(typeName)) {
            return new FileInputStream(text);
        }
        return engine.getPrimitiveValueSerializer().deserializeValue(text, typeName);
    }

    private ILocalId findId(IStructuredDocument doc, String text) {
        for (Object id : doc.getContainedObjectIds(false)) {
            if (id.toString().equals(text) || ((ILocalId) id).getObjectName().equals(text)) {
                return (ILocalId) id;
            }
        }
        throw new IllegalArgumentException("No object " + text + " in the document");
    }

    private ILocation absolute(ILocation location) throws Exception {
        return location.getAbsoluteLocation(engine.getContextManager().getContext(contextId).getLocation());
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
