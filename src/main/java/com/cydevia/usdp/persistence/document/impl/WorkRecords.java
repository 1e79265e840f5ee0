/*
 * Holds a list of work record strings, each in the form user:date:timeSpent:type:comment, read
 * from and written back to one string with ';' between records. A record's ID is its 1-based
 * position in the list, so removing one renumbers every record after it. Static helpers split a
 * record into named text parts, turn those parts into typed keys, and build a record string from a
 * data object. The builders strip ',' and ';' so a record never splits when the list is read
 * again.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.serialization.IPrimitiveValueSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkRecords {
    /**
     * Raw list of record strings, kept in input and insertion order.
     */
    private final List workRecords;

    public WorkRecords(String workRecordsStr) {
        // records are separated by ',' or ';'
        if (workRecordsStr != null && workRecordsStr.trim().length() != 0) {
            // split drops trailing empty pieces but keeps empty pieces in the middle: "a;;b" gives
            // three records, the second one empty. Pieces are not trimmed.
            String[] strings = workRecordsStr.split(",|;");
            workRecords = new ArrayList(Arrays.asList(strings));
        } else {
            workRecords = new ArrayList();
        }
    }

    /**
     * A non-numeric or out-of-range ID gives null; "1" names the first record.
     */
    public String getWorkRecord(String id) {
        int idx;
        try {
            idx = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return null;
        }
        if (idx >= 1 && idx <= workRecords.size()) {
            return (String) workRecords.get(idx - 1);
        }

        return null;
    }
    
    /**
     * Later records move down one place, so after removing "2" the ID "3" names what was the
     * fourth record.
     */
    public String removeWorkRecord(String id) {
        int idx;
        try {
            idx = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return null;
        }
        if (idx >= 1 && idx <= workRecords.size()) {
            return (String) workRecords.remove(idx - 1);
        }

        return null;
    }
    
    public String addWorkRecord(String workRecord) {
        if (workRecord == null) {
            throw new IllegalArgumentException("workRecord is null");
        }
        workRecords.add(workRecord);
        // The new record's ID is the list size after adding, e.g. "3" when two records were there
        // before.
        return String.valueOf(workRecords.size());
    }

    /**
     * IDs run from "1" to the record count in list order, matching the positions getWorkRecord
     * accepts.
     */
    public Collection getIds() {
        Collection ids = new ArrayList(workRecords.size());
        for (int i = 0; i < workRecords.size(); i++) {
            ids.add(String.valueOf(i+1));
        }
        return ids;
    }
    
    /**
     *  The work records order is preserved if serialized this way.
     */
    public String asString() {
        StringBuffer buff = new StringBuffer();
        Iterator iter = workRecords.iterator();
        while (iter.hasNext()) {
            // ';' goes only between records, so the constructor reads back the same list as long
            // as no record holds ',' or ';'.
            if (buff.length() > 0) {
                buff.append(";");
            }
            buff.append((String) iter.next());
        }
        return buff.toString();
    }
    
    /**
     * Parts are taken by position; a missing part leaves its key out of the map, and an empty part
     * is stored as an empty string.
     */
    public static Map workRecordToMap(String workRecord) {
        if (workRecord == null) {
            throw new IllegalArgumentException("workRecord is null");
        }
        Map map = new HashMap();
        String[] parts = workRecord.split(":");  
        
        if(parts.length > 0) {
            map.put("user", parts[0].trim());
        }
        if (parts.length > 1) {
            map.put("date", parts[1].trim());
        }
        if (parts.length > 2) {
            map.put("timeSpent", parts[2].trim());
        }
        if (parts.length > 3) {
            map.put("type", parts[3].trim());
        }
        String comment = null;
        // Everything after the fourth colon is the comment: the fifth part is trimmed, and any
        // later parts are joined back on with ':' untrimmed.
        if (parts.length > 4) {
            comment = parts[4].trim();
        }
        if (parts.length > 5) {
            String commentPart = "";
            for(int i = 5; i < parts.length; i++) {
                String part = parts[i];
                commentPart+= ":"+part;
            }
            comment+= commentPart;
        }
        // Example: "u:d:1h:t:a:b::" splits into u, d, 1h, t, a and b, giving the comment "a:b",
        // which becomes "a:b::" once the two trailing colons are added back.
        if(comment != null) {
            // split dropped the trailing empty pieces, so the trailing colons are restored here.
            for(int i = workRecord.length() - 1; i >= 0 && workRecord.charAt(i) == ':'; i--) {
                comment+= ":";
            }
            map.put("comment", comment);
        }
        
        return map;
    }

    public String createWorkRecordString(String userId, String date, String timeSpent, String type, String comment) {
        String ret = toString(userId) + ":" + toString(date) + ":" + toString(timeSpent) + ":" + toString(type) + ":" + toString(comment);
        // Null arguments become empty fields; ',' and ';' are removed from the whole result
        // because they separate records in the list string.
        return ret.replaceAll(",|;", "");
    }

    /**
     * Reads the five values from the data object, turns the user URI into an external link,
     * serializes the other four with ser, then joins them with ':' and strips the separators like
     * the instance version does.
     */
    public static String createWorkRecordString(IDataObject dao, IDocumentStorage storage, IPrimitiveValueSerializer ser) {
        SubterraURI userURI = (SubterraURI)dao.getValue("user");
        String userStr = DocumentsImplUtils.convertSubterraURIToExternalLink(userURI, storage, dao.getId());

        DateOnly dateOnly = (DateOnly)dao.getValue("date");
        String dateStr = DocumentsImplUtils.serialize(dateOnly, ser);

        DurationTime timeSpent = (DurationTime)dao.getValue("timeSpent");
        String timeSpentStr = DocumentsImplUtils.serialize(timeSpent, ser);

        String type = (String)dao.getValue("type");
        String typeStr = DocumentsImplUtils.serialize(type, ser);

        String comment = (String)dao.getValue("comment");
        String commentStr = DocumentsImplUtils.serialize(comment, ser);

        String ret = userStr + ":" + dateStr + ":" + timeSpentStr + ":" + typeStr + ":" + commentStr;
        return ret.replaceAll(",|;", "");
    }

    /**
     * Reverses workRecordToMap: each text part present in map becomes its typed value, and absent
     * parts get no key.
     */
    public static Map createWorkRecordKeys(Map map, IDocumentStorage storage, IDataPrototypeProvider dataPrototypeProvider, IPrimitiveValueSerializer ser) {
        Map keys = new HashMap();

        String userStr = (String)map.get("user");
        if (userStr != null) {
            // The user link is resolved against the ID of the "User" data prototype.
            SubterraURI userURI = DocumentsImplUtils.convertExternalLinkToSubterraURI(userStr, dataPrototypeProvider.getDataPrototype("User").getId(), storage);
            keys.put("user", userURI);
        }

        String dateStr = (String)map.get("date");
        if (dateStr != null) {
            DateOnly date = (DateOnly)DocumentsImplUtils.deserialize(dateStr, DateOnly.class, ser);
            keys.put("date", date);
        }

        String timeSpentStr = (String)map.get("timeSpent");
        if (timeSpentStr != null) {
            DurationTime timeSpent = (DurationTime)DocumentsImplUtils.deserialize(timeSpentStr, DurationTime.class, ser);
            keys.put("timeSpent", timeSpent);
        }

        String typeStr = (String)map.get("type");
        if (typeStr != null) {
            String type = (String)DocumentsImplUtils.deserialize(typeStr, String.class, ser);
            keys.put("type", type);
        }

        String commentStr = (String)map.get("comment");
        if (commentStr != null) {
            String comment = (String)DocumentsImplUtils.deserialize(commentStr, String.class, ser);
            keys.put("comment", comment);
        }

        return keys;
    }

    private String toString(String value) {
        return (value != null) ? value : "";
    }
}
