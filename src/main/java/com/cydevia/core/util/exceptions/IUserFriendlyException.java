package com.cydevia.core.util.exceptions;

/**
 * Marks an exception whose message is meant to be shown to the user as it is.
 */
public interface IUserFriendlyException {
}
