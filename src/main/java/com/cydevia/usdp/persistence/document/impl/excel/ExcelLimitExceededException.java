/*
 * Unchecked, user-facing error for text too long for a cell. createCellSizeException is the only
 * way to build one, and it quotes at most the text's first 50 characters in a localized message.
 */
package com.cydevia.usdp.persistence.document.impl.excel;

import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.platform.i18n.Localization;

public class ExcelLimitExceededException extends RuntimeException implements IUserFriendlyException {

    private ExcelLimitExceededException(String msg) {
        super(msg);
    }

    public static ExcelLimitExceededException createCellSizeException(String text) {
        return new ExcelLimitExceededException(Localization.getString("core.excel.error.attemptTooLongTextToCell", new String[] { text.substring(0, Math.min(text.length(), 50)) }));
    }

}
