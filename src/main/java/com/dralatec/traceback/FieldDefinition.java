package com.dralatec.traceback;

import java.util.List;

/**
 * Describes which fields of a class a search returns.
 */
public interface FieldDefinition {
    /** @return the type of the fields to find, or null for any type */
    Class getTypeToFind();

    /** @return how many matching fields to skip before returning */
    int getSkipFields();

    /** @return whether a field's type must equal the type to find rather than be assignable to it */
    boolean shouldSearchForExactType();

    /** @return the modifiers that a field must all have */
    int getModifiersToInclude();

    /** @return the modifiers that a field must not have */
    int getModifiersToExclude();

    boolean shouldSearchInSuperclass();

    /** @return how many superclasses to search, -1 for all of them */
    int getSuperLevelLimit();

    /** @return the field types to leave out, with their subtypes */
    List<Class> getTypesToIgnore();
}
