package com.cydevia.core.util.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of an inline CSS style ("color: red; font-weight: bold"), in their order. Written back
 * by {@link #toStyleString()} as "property:value" pairs joined by ';' without spaces.
 */
public class CSSStyle {

    /**
     * One "property: value" declaration; the property in lower case.
     */
    public static class Rule {
        private final String property;
        private final String value;

        public Rule(String property, String value) {
            this.property = property;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public String getValue() {
            return value;
        }
    }

    private final Map<String, Rule> rules = new LinkedHashMap<String, Rule>();

    /**
     * Parses the style text; null or "" give an empty style, and parts without a ':' are skipped.
     */
    public static CSSStyle parse(String style) {
        CSSStyle s = new CSSStyle();
        if (style != null) {
            for (String part : style.split(";")) {
                int colon = part.indexOf(':');
                String property = colon < 0 ? "" : part.substring(0, colon).trim().toLowerCase();
                if (!property.isEmpty()) {
                    s.setRule(new Rule(property, part.substring(colon + 1).trim()));
                }
            }
        }
        return s;
    }

    /**
     * The rule for the property, or null.
     */
    public Rule getRule(String property) {
        return rules.get(property);
    }

    /**
     * A copy of the rules in their order.
     */
    public List<Rule> getRules() {
        return new ArrayList<Rule>(rules.values());
    }

    /**
     * Replaces the rule of the same property (keeping its place), or adds the rule at the end.
     */
    public void setRule(Rule rule) {
        rules.put(rule.getProperty(), rule);
    }

    /**
     * Adds the rule only when the style has no rule for its property.
     */
    public void addNewRule(Rule rule) {
        rules.putIfAbsent(rule.getProperty(), rule);
    }

    /**
     * Removes the rule of the rule's property.
     */
    public void removeRule(Rule rule) {
        rules.remove(rule.getProperty());
    }

    /**
     * The rules as "property:value" joined by ';', e.g. "color:#ff0000;font-weight:bold".
     */
    public String toStyleString() {
        StringBuilder sb = new StringBuilder();
        for (Rule r : rules.values()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(r.getProperty()).append(':').append(r.getValue());
        }
        return sb.toString();
    }
}
