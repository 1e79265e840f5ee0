/*
 * Walks the HTML of a page and reports, in document order, every element whose id attribute
 * carries a module-workitem macro. Heading elements (h1–h6 tags or divs with a heading-N class)
 * and plain divs become a stream of callbacks on an IHandler. One combined regex finds all element
 * kinds in a single pass. A per-call Parser tracks which nesting level each heading number maps
 * to, emits levelDown/levelUp events to move between levels, then hands a State for the match to
 * heading or workItem. The sequence starts with levelDown(0, 0) and, unless a callback returns
 * false, ends with levelUp calls down to -1 at the end of the text.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.types.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModulePageParser {

    private ModulePageParser() {
    }

    /**
     * Shared instance; the class has no instance fields of its own, because each parsePage call
     * builds a fresh Parser for its state.
     */
    private static final ModulePageParser instance = new ModulePageParser();

    public static ModulePageParser getInstance() {
        return instance;
    }

    /**
     * Captures the macro parameters non-greedily; a double quote cannot be part of the group, so
     * it always stops at the closing quote of the id attribute.
     */
    private static final String ID_REGEX_PART = "([^\"]*?)";

    // [heading number, params]
    private static final String HEADING_REGEX =
                                    "<[hH]([1-6])[^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=" + ID_REGEX_PART + "\"[^<]*?</[hH][1-6]>";

    /**
     * Heading written as a div whose class is heading-N, with the id attribute before the class;
     * the next pattern covers the reverse attribute order. Like the other alternatives it requires
     * the element body to contain no '<', so elements with nested tags are not matched.
     */
    private static final String UNLIMITED_HEADING_REGEX =
                                    "<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=" + ID_REGEX_PART + "\"[^>]+?[cC][lL][aA][sS][sS]=\"?heading-(\\d+)\"?[^<]*?</[Dd][Ii][Vv]>";

    private static final String UNLIMITED_HEADING_REGEX_ORDER =
                                    "<[Dd][Ii][Vv][^>]+?[cC][lL][aA][sS][sS]=\"?heading-(\\d+)\"?[^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=" + ID_REGEX_PART + "\"[^<]*?</[Dd][Ii][Vv]>";

    /**
     * Same as HEADING_REGEX but only for h2–h6; when the title is omitted, h1 elements match no
     * alternative at all and are skipped.
     */
    private static final String HEADING_REGEX_WITHOUT_TITLE =
                                    "<[hH]([2-6])[^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=" + ID_REGEX_PART + "\"[^<]*?</[hH][2-6]>";
    
    // [params]
    private static final String WORKITEM_REGEX =
                                    "<[Dd][Ii][Vv][^>]+?[Ii][Dd]=\"cydevia_wiki macro name=module-workitem;params=" + ID_REGEX_PART + "\"[^<]*?</[Dd][Ii][Vv]>";

    /**
     * Alternation of all element kinds, so a single find loop reports matches in document order.
     * Group numbers run across the alternatives (1–2 heading tag, 3–4 and 5–6 div headings, 7 work
     * item), and only the groups of the alternative that matched are set.
     */
    private static final String COMBINED_REGEX =
                                    "(?:" +
                                    HEADING_REGEX +
                                    "|" +
                                    UNLIMITED_HEADING_REGEX +
                                    "|" +
                                    UNLIMITED_HEADING_REGEX_ORDER +
                                    "|" +
                                    WORKITEM_REGEX +
                                    ")";

    private static final String COMBINED_REGEX_WITHOUT_TITLE =
                                    "(?:" +
                                    HEADING_REGEX_WITHOUT_TITLE + 
                                    "|" +
                                    UNLIMITED_HEADING_REGEX +
                                    "|" +
                                    UNLIMITED_HEADING_REGEX_ORDER +
                                    "|" +
                                    WORKITEM_REGEX +
                                    ")";

    /**
     * Holds one match: start and end are offsets of the whole element in the scanned text, level
     * is the computed nesting level and params holds every parsed key/value pair. Fields that do
     * not apply carry defaults: headingNumber is -1 for work items, while localLevel is -1,
     * projectId null and isExternal false for headings.
     */
    public static final class State {
        public final int start;
        public final int end;
        public final int level;
        public final boolean heading;
        public final int headingNumber;
        public final int localLevel;
        public final String id;
        public final String projectId;
        public final boolean isExternal;
        public final Map<String, String> params;

        private State(int start, int end, int level, boolean heading, int headingNumber,
                            int localLevel, String id, String projectId, boolean isExternal,
                            Map<String, String> params) {
            this.start = start;
            this.end = end;
            this.level = level;
            this.heading = heading;
            this.headingNumber = headingNumber;
            this.localLevel = localLevel;
            this.id = id;
            this.projectId = projectId;
            this.isExternal = isExternal;
            this.params = params;
        }

        public static State heading(int start, int end, int level, int headingNumber, String id,
                                        Map<String, String> params) {
            return new State(start, end, level, true, headingNumber, -1, id, null, false, params);
        }

        public static State workItem(int start, int end, int level, int localLevel, String id,
                                         String projectId, boolean isExternal, Map<String, String> params) {
            return new State(start, end, level, false, -1, localLevel, id, projectId, isExternal, params);
        }
    }

    /**
     * Positions passed to the callbacks are offsets into the scanned text. Each method returns
     * whether parsing should continue, and a false result stops parsing at once with no further
     * events, including the closing levelUp calls.
     */
    public interface IHandler {
        boolean heading(State data);

        boolean workItem(State data);

        boolean levelDown(int position, int level);

        boolean levelUp(int position, int level);
    }

    // omitTitleHeading ignores h1 heading tags
    public void parsePage(IHandler handler, Text text, boolean omitTitleHeading) {
        // Renders the text to HTML first, so the offsets in the reported states refer to that HTML
        // rather than to the original text.
        parsePage(handler, text.convertToHTML().getContent(), omitTitleHeading);
    }

    private static final Pattern COMBINED_PATTERN = Pattern.compile(COMBINED_REGEX, Pattern.DOTALL);

    private static final Pattern COMBINED_PATTERN_WITHOUT_TITLE = Pattern.compile(COMBINED_REGEX_WITHOUT_TITLE, Pattern.DOTALL);

    public void parsePage(IHandler handler, CharSequence html, boolean omitTitleHeading) {
        new Parser(handler).parsePage(html, omitTitleHeading);
    }

    /**
     * Inner, non-static class so it can call getHeadingLevel; it holds the mutable state of one
     * parse and is not reused.
     */
    private class Parser {

        private final IHandler handler;

        private Matcher m;
        /**
         * Heading number of the most recent heading (0 until one is seen) and the level reached by
         * the last reported match; callHandler steps from currentLevel to each new level.
         */
        private int currentHeading = 0;
        private int currentLevel = 0;

        /**
         * Indexed by heading number, taken from the h tag or the heading-N class; each entry is
         * the nesting level assigned to that number in the current section, or -1 when unassigned.
         * Index 0 also serves content that comes before any heading.
         */
        private List<Integer> headingLevels = new ArrayList<Integer>();

        /**
         * Per-match values shared between parsePage, handleHeadingLevel and callHandler; they are
         * overwritten on every match.
         */
        private Map<String, String> params;

        private int level;

        private boolean heading;

        public Parser(IHandler handler) {
            this.handler = handler;
        }

        public void parsePage(CharSequence html, boolean omitTitleHeading) {
            // Opens the outermost level; the matching close is the levelUp(..., -1) emitted after
            // the loop.
            if (!handler.levelDown(0, 0)) {
                return;
            }

            m = omitTitleHeading ? COMBINED_PATTERN_WITHOUT_TITLE.matcher(html) : COMBINED_PATTERN.matcher(html);

            while (m.find()) {
                initHeadingLevels(currentHeading);

                // Default level for a work item is one deeper than the level of the current
                // heading. Before any heading, entry 0 is -1, so such items sit at level 0. For a
                // heading, handleHeadingLevel replaces this value.
                level = headingLevels.get(currentHeading) + 1;
                int localLevel = 0;

                // parse params
                String hLevel = getHeadingLevel(m);
                if (hLevel != null) {
                    heading = true;
                    handleHeadingLevel(hLevel);
                    parseParams(m);
                } else {
                    heading = false;
                    parseParams(m);
                }


                // handle "level=" argument
                String levelParam = params.get("level");
                if (levelParam != null) {
                    // For headings and work items alike, the level parameter adds depth under the
                    // current heading, e.g. heading level 1 with level=2 gives 1 + 1 + 2 = 4. A
                    // non-numeric value makes parseInt throw NumberFormatException out of
                    // parsePage.
                    localLevel = Integer.parseInt(levelParam);
                    level = headingLevels.get(currentHeading) + 1 + localLevel;
                }

                if (!callHandler(level, localLevel)) {
                    return;
                }
                // Updated only after the callbacks succeeded; both the next match and the closing
                // loop start from it.
                currentLevel = level;
            }
            // end all
            for (int i = currentLevel - 1; i >= -1; --i) {
                // Closes every open level, including level 0 opened at the start: from
                // currentLevel 2 this emits levelUp for 1, 0 and -1, all at the length of the
                // text.
                if (!handler.levelUp(html.length(), i)) {
                    return;
                }
            }
        }

        /**
         * Assigns a nesting level to a heading number. A number already seen in this section keeps
         * its level; a new one goes one deeper than the closest lower heading number that has a
         * level, or gets 0 if none has. E.g. h2 then h4: h2 gets 0 and h4 finds h2 and gets 1; a
         * later h3 also finds h2 and gets 1.
         */
        private void handleHeadingLevel(String hLevel) {
            currentHeading = Integer.parseInt(hLevel);

            initHeadingLevels(currentHeading);

            Integer headingLevel = headingLevels.get(currentHeading);
            if (headingLevel <= -1) {
                // headings levels not prepared yet -> find previous and go with it
                level = 0;
                for (int i = currentHeading - 1; i >= 0; --i) {
                    if (headingLevels.get(i) > -1) {
                        level = headingLevels.get(i) + 1;
                        break;
                    }
                }
                headingLevels.set(currentHeading, level);
            } else {
                level = headingLevel;
            }
            // Forgets deeper heading numbers so that a later subheading is placed relative to this
            // heading instead of an earlier section.
            for (int i = currentHeading + 1; i < headingLevels.size(); ++i) {
                headingLevels.set(i, -1);
            }
        }

        /**
         * Emits the level transitions before the match event. Going deeper calls levelDown for
         * each new level in turn; going back calls levelUp with each level being returned to, e.g.
         * from 3 to 1 it calls levelUp(start, 2) and then levelUp(start, 1). Every transition uses
         * the start offset of the match.
         */
        private boolean callHandler(int level, int localLevel) {
            // handle match
            if (level < currentLevel) {
                for (int i = currentLevel - 1; i >= level; --i) {
                    if (!handler.levelUp(m.start(), i)) {
                        return false;
                    }
                }
            } else if (level > currentLevel) {
                for (int i = currentLevel + 1; i <= level; ++i) {
                    if (!handler.levelDown(m.start(), i)) {
                        return false;
                    }
                }
            }
            if (heading) {                
                if (!handler.heading(State.heading(m.start(), m.end(), level, currentHeading, params.get("id"), params))) {
                    return false;
                }
            } else {
                // Project and external flag come only from the params; isExternal is true only for
                // the value "true" in any letter case, and false when the key is missing.
                if (!handler.workItem(State.workItem(m.start(), m.end(), level, localLevel, params.get("id"),
                            params.get("project"), Boolean.parseBoolean(params.get("external")), params))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Pads the list with -1 until indices up to currentHeading exist; existing entries are
         * left untouched.
         */
        private void initHeadingLevels(int currentHeading) {
            for (int i = 0; i <= currentHeading; ++i) {
                if (headingLevels.size() <= i) {
                    headingLevels.add(-1);
                }
            }            
        }

        /**
         * A new map for each match, so no state shares parameters with an earlier match.
         */
        private void parseParams(Matcher m) {
            params = new LinkedHashMap<String, String>();
            // Only one alternative of the combined regex matches, so
            // every non-numeric group that is set holds the params.

            for (int i = 1; i <= m.groupCount(); ++i) {
                String group = m.group(i);
                if(group!=null && ! group.matches(INTEGER_PATTERN)) {
                    parseParams(group);
                }
            }
        }

        /**
         * Splits on '|' and each part at its first '=', so values may themselves contain '='.
         * Names and values are trimmed, parts without '=' are ignored, and a repeated name keeps
         * its last value at its first position in the map's order. E.g. "id=A-1| level = 2|x"
         * gives {id=A-1, level=2}.
         */
        private void parseParams(String paramsStr) {
            for (String param : paramsStr.split("\\|")) {
                // separate at first equals sign
                int index = param.indexOf('=');
                if (index > -1) {
                    String name = param.substring(0, index).trim();
                    String value = param.substring(index + 1).trim();
                    params.put(name, value);
                }
            }
        }
    }

    private String getHeadingLevel(Matcher m) {
        // Only one alternative of the combined regex matches, so
        // the first numeric group that is set holds the heading level.
        for (int i = 1; i <= m.groupCount(); ++i) {
            String group = m.group(i);
            if(group!=null && group.matches(INTEGER_PATTERN)) {
                return group;
            }
        }
        return null;
    }

    private static final Pattern ID_ATTRIB_PATTERN =
                Pattern.compile("[Ii][Dd]=\"(.*?)\"", Pattern.DOTALL);

    /**
     * Returns the value of the first id attribute in the snippet, with the attribute name matched
     * in any letter case and the value ending at the next quote, or null if there is none.
     */
    public CharSequence extractIdAttrib(CharSequence snippet) {
        Matcher matcher = ID_ATTRIB_PATTERN.matcher(snippet);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Looks up one parameter in an id attribute value: the name must start the text, follow a '|'
     * or follow params=, and its value runs up to the next '|' or the end. E.g. for
     * "...;params=id=A-1|level=2" and name level the result is "2". The name is quoted, so regex
     * characters in it are taken literally, and the pattern is compiled anew on each call.
     */
    public CharSequence getParameterFromIdAttrib(CharSequence idAttrib, String name) {
        Matcher matcher = Pattern.compile("(?:^|\\||params=)\\Q" + name + "\\E=(.*?)(?:\\||$)",
                    Pattern.DOTALL).matcher(idAttrib);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Used with String.matches, so a group counts as a heading number only when all of it is
     * digits.
     */
    private static final String INTEGER_PATTERN = "(\\d+)";
}
