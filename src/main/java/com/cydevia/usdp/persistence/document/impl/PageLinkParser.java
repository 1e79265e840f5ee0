package com.cydevia.usdp.persistence.document.impl;

/**
 * Parses a wiki page link {@code [label>][Project/][Space.]Page}: "Home", "Space.Page",
 * "Project/Space.Page". A label before '>' is dropped; empty parts are null.
 */
public class PageLinkParser {

    public PageLink parse(String link) {
        String s = link.substring(link.lastIndexOf('>') + 1).trim();
        int slash = s.indexOf('/');
        String project = slash < 0 ? null : s.substring(0, slash);
        s = s.substring(slash + 1);
        int dot = s.lastIndexOf('.');
        String space = dot < 0 ? null : s.substring(0, dot);
        return new PageLink(emptyToNull(project), emptyToNull(space), emptyToNull(s.substring(dot + 1)));
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
