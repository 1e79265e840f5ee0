package com.cydevia.subterra.persistence.file;

import java.util.Date;

/**
 * What the repository knows about a stored file.
 */
public interface IResourceProperties {

    /**
     * A URL under which the file can be read.
     */
    String getAccessibleURI();

    long getFileSize();

    String getLastChangedAuthor();

    Date getLastChangedDate();
}
