/*
 * Declares the chained setters that assemble a FieldDefinition.
 * IntegrationUtils.createFieldDefBuilder supplies the implementation, and
 * IntegrationUtils.getFields applies what build returns to a class's declared fields.
 */
package com.dralatec.traceback;

/**
 * Builds a {@link FieldDefinition}; each setter returns the builder for chaining.
 */
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder addTypeToIgnore(Class typeToIgnore);

    FieldDefinition build();

    FieldDefinitionBuilder searchForExactType(boolean searchForExactType);

    FieldDefinitionBuilder searchInSuperclass(boolean searchInSuperclass);

    /**
     * getFields searches the class at level 0, then each superclass up to this limit. With 1 it
     * searches the class and its direct superclass, and a negative limit searches every
     * superclass.
     */
    FieldDefinitionBuilder searchInSuperclass(boolean searchInSuperclass, int superLevelLimit);

    FieldDefinitionBuilder setTypeToFind(Class typeToFind);

    /**
     * getFields counts skipped matches across all classes it searches, so with 2 the first two
     * matching fields are dropped wherever they are declared.
     */
    FieldDefinitionBuilder skipFields(int skipFields);

    FieldDefinitionBuilder addModifiersToInclude(int modifiers);

    FieldDefinitionBuilder addModifiersToExclude(int modifiers);

    FieldDefinitionBuilder reset();
}
