package com.cydevia.usdp.persistence.document.impl;

/**
 * The parts of a wiki page link: the project and the space (null: those of the linking page) and
 * the page.
 */
public class PageLink {

    private final String project;

    private final String space;

    private final String page;

    public PageLink(String project, String space, String page) {
        this.project = project;
        this.space = space;
        this.page = page;
    }

    public String getProject() {
        return project;
    }

    public String getSpace() {
        return space;
    }

    public String getPage() {
        return page;
    }
}
