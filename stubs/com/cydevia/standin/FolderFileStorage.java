package com.cydevia.standin;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stands in for the engine's file storage (the repository) over a local folder: an absolute
 * location "/&lt;context&gt;/…" is that path below the folder. What a folder listing does not show
 * is kept in a hidden ".props" file in each folder, which listings skip: the custom properties of
 * each file, and who wrote it first and last and when (the user is the "user.name" system
 * property). A file without such entries counts as written by nobody at its modification time.
 * There are no revisions.
 */
public class FolderFileStorage implements IFileStorage {

    static final String PROPS = ".props";
    private static final String CUSTOM = "/custom/";

    private final File folder;

    public FolderFileStorage(File folder) {
        this.folder = folder;
    }

    /** The file of the absolute location. */
    public File getFile(ILocation location) {
        return new File(folder, location.getLocationPath());
    }

    public InputStream getContent(ILocation location) throws PersistenceException {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(getFile(location).toPath()));
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    public void setContent(ILocation location, InputStream content) throws PersistenceException {
        setContent(location, content, null);
    }

    public void setContent(ILocation location, InputStream content, Boolean locExists) throws PersistenceException {
        File file = getFile(location);
        file.getParentFile().mkdirs();
        try (InputStream in = content) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
        Properties props = readProps(file);
        String user = System.getProperty("user.name");
        String now = String.valueOf(System.currentTimeMillis());
        props.putIfAbsent(file.getName() + "/created-by", user);
        props.putIfAbsent(file.getName() + "/created-on", now);
        props.setProperty(file.getName() + "/changed-by", user);
        props.setProperty(file.getName() + "/changed-on", now);
        writeProps(file, props);
    }

    /** Deletes the file and what is kept about it, and its folder when that is left empty. */
    public void delete(ILocation location) throws PersistenceException {
        File file = getFile(location);
        Properties props = readProps(file);
        props.keySet().removeIf(key -> ((String) key).startsWith(file.getName() + "/"));
        writeProps(file, props);
        file.delete();
        file.getParentFile().delete();
    }

    public void setCustomProperty(ILocation location, String name, String value) throws PersistenceException {
        File file = getFile(location);
        Properties props = readProps(file);
        props.setProperty(file.getName() + CUSTOM + name, value);
        writeProps(file, props);
    }

    public Map<String, String> getCustomProperties(ILocation location) throws PersistenceException {
        File file = getFile(location);
        Map<String, String> result = new HashMap<String, String>();
        readProps(file).forEach((key, value) -> {
            if (((String) key).startsWith(file.getName() + CUSTOM)) {
                result.put(((String) key).substring(file.getName().length() + CUSTOM.length()), (String) value);
            }
        });
        return result;
    }

    /** Null for a missing file. */
    public IResourceProperties getResourceProperties(ILocation location) throws PersistenceException {
        final File file = getFile(location);
        final IRevisionMetaData last = file.exists() ? getRevisionMetaData(location)[1] : null;
        return last == null ? null : new IResourceProperties() {
            public String getAccessibleURI() {
                return file.toURI().toString();
            }

            public long getFileSize() {
                return file.length();
            }

            public String getLastChangedAuthor() {
                return last.getAuthor();
            }

            public Date getLastChangedDate() {
                return last.getDate();
            }
        };
    }

    /** {created, last changed} of the file at the absolute location. */
    public IRevisionMetaData[] getRevisionMetaData(ILocation location) throws PersistenceException {
        File file = getFile(location);
        Properties props = file.isFile() ? readProps(file) : new Properties();
        return new IRevisionMetaData[] { metaData(file, props, "created"), metaData(file, props, "changed") };
    }

    private static IRevisionMetaData metaData(File file, Properties props, String which) {
        final String author = props.getProperty(file.getName() + "/" + which + "-by");
        String on = props.getProperty(file.getName() + "/" + which + "-on");
        final Date date = new Date(on == null ? file.lastModified() : Long.parseLong(on));
        return new IRevisionMetaData() {
            public String getAuthor() {
                return author;
            }

            public Date getDate() {
                return date;
            }
        };
    }

    public Collection<ILocation> getSubLocations(ILocation location, boolean recursive) throws PersistenceException {
        List<ILocation> result = new ArrayList<ILocation>();
        File[] children = getFile(location).listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (!child.getName().equals(PROPS)) {
                    ILocation childLocation = location.removeRevision().append(child.getName());
                    result.add(childLocation);
                    if (recursive) {
                        result.addAll(getSubLocations(childLocation, true));
                    }
                }
            }
        }
        return result;
    }

    private static Properties readProps(File file) throws PersistenceException {
        Properties props = new Properties();
        File propsFile = new File(file.getParentFile(), PROPS);
        if (propsFile.exists()) {
            try (InputStream in = new FileInputStream(propsFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new PersistenceException(e);
            }
        }
        return props;
    }

    /** An empty one is removed. */
    private static void writeProps(File file, Properties props) throws PersistenceException {
        file.getParentFile().mkdirs();
        if (props.isEmpty()) {
            new File(file.getParentFile(), PROPS).delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(file.getParentFile(), PROPS))) {
            props.store(out, null);
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }
}
