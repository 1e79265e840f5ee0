package com.cydevia.subterra.persistence.file;

import java.util.Date;

/**
 * Author and date of a repository revision.
 */
public interface IRevisionMetaData {

    String getAuthor();

    Date getDate();
}
