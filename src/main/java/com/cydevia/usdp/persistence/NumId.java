package com.cydevia.usdp.persistence;

/**
 * A ID that has prefix added to the attached string number.
 */

public class NumId {
    public static final char ID_NUMBER_SEPARATOR = '-';
    private String prefix;
    private int    num;

    private NumId(String prefix, int num) {
        this.prefix = prefix;
        this.num = num;
    }

    /**
     * Parses string that has optional prefix combined with index number. EG. PREFIX-143. All the
     * prefix parts up to last '-' are threated as prefix and then number after last '-' is expected
     * and parsed according to normal number parsing mechanisms.
     * 
     * @throws NumberFormatException
     */
    public static NumId parse(String strId) throws NumberFormatException {
        // The last separator splits prefix from number, so "A-B-7" gives prefix "A-B" and number
        // 7.
        int pos = strId.lastIndexOf(ID_NUMBER_SEPARATOR);
        // An id without a separator, such as "143", keeps a null prefix. A leading separator, such
        // as "-5", gives an empty prefix.
        String prefix = null;
        String numStr = strId;
        if (pos != -1) {
            prefix = strId.substring(0, pos);
            numStr = strId.substring(pos + 1);
        }

        // An empty tail (e.g. "PREFIX-"), non-digits or a value beyond int range throw
        // NumberFormatException. A null strId fails earlier, at lastIndexOf.
        int num = Integer.parseInt(numStr);
        if (num < 0) {
            throw new IllegalArgumentException(
                    new StringBuilder("NegativeIds are not supported! id = ").append(strId).toString());
        }

        return new NumId(prefix, num);
    }

    public int getNumber() {
        return num;
    }

    public String getPrefix() {
        return prefix;
    }

};
