package com.cydevia.core.util.types.duration;

/**
 * A length of work time written as whitespace-separated amounts with a unit, e.g. "1h" or "1d 2h 30m":
 * d = days (of a day length given when measuring), h = hours, m = minutes. Amounts may have decimals.
 */
public class DurationTime {

    private final String text;
    private final double days;
    private final double millis;

    private DurationTime(String text, double days, double millis) {
        this.text = text;
        this.days = days;
        this.millis = millis;
    }

    /**
     * Parses the text form.
     *
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static DurationTime valueOf(String s) {
        String text = s.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Not a duration: " + s);
        }
        double days = 0;
        double millis = 0;
        for (String part : text.split(" ")) {
            double amount;
            try {
                amount = Double.parseDouble(part.substring(0, part.length() - 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a duration: " + s, e);
            }
            switch (part.charAt(part.length() - 1)) {
                case 'd': days += amount; break;
                case 'h': millis += amount * 3600000; break;
                case 'm': millis += amount * 60000; break;
                default: throw new IllegalArgumentException("Not a duration: " + s);
            }
        }
        return new DurationTime(text, days, millis);
    }

    /**
     * The length in milliseconds, a day counting dayLength milliseconds.
     */
    public long getLength(long dayLength) {
        return Math.round(days * dayLength + millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DurationTime && text.equals(((DurationTime) o).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    /**
     * The text form, amounts separated by one space.
     */
    @Override
    public String toString() {
        return text;
    }
}
