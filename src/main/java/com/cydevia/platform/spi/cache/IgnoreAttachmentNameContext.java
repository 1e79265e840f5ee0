package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadValueContext;

/**
 * Tells the attachment code on the current thread to ignore the stored file name property of
 * attachments (the name then comes from the location). Open it with the constructor and close it
 * on the same thread.
 */
public class IgnoreAttachmentNameContext extends ThreadValueContext<Boolean> {

    public IgnoreAttachmentNameContext() {
        super(Boolean.TRUE);
    }

    /**
     * Whether the current thread is inside this context.
     */
    public static boolean isIn() {
        return getContextValue(IgnoreAttachmentNameContext.class) != null;
    }
}
