package com.cydevia.subterra.index.config;

/**
 * The index configuration of one field.
 */
public interface IFieldAttributes {
}
