package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Localized messages from the bundle com/cydevia/platform/i18n/messages(.properties).
 */
public class Localization {

    private static final String BUNDLE = "com.cydevia.platform.i18n.messages";

    /**
     * The message of the key in the default locale, with {0}, {1} … replaced by the arguments.
     *
     * @throws java.util.MissingResourceException if the bundle has no such key
     */
    public static String getString(String key, String[] args) {
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), (Object[]) args);
    }
}
