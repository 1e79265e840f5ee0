package com.cydevia.subterra.index;

/**
 * The server's object index, a platform service.
 */
public interface IObjectIndex {
}
