package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.ArrayList;
import java.util.List;

public final class FieldDefinitionImpl implements FieldDefinition {

    /**
     * Constructor; initializes the class with default values.
     */
    FieldDefinitionImpl() {
        resetDefinitions();
    }

    /**
     * Reset the definitions to default values.
     */
    final void resetDefinitions() {
        typeToFind = null;
        skipFields = 0;
        searchForExactType = true;
        modifiersToInclude = 0;
        modifiersToExclude = 0;
        searchInSuperclass = false;
        superLevelLimit = 0;
        {
            typesToIgnore.clear();
        }
    }

    /**
     * Sets all of the fields at once.
     *
     * @param _typeToFind           the type of the field to search.
     * @param _skipFields           how many fields we should skip before returning.
     * @param _searchForExactType   should search only for the exact given type?
     * @param _modifiersToInclude   modifiers to include in search parameter.
     * @param _modifiersToExclude   modifiers to exclude in search parameter.
     * @param _searchInSuperclass   should search super classes as well?
     * @param _superLevelLimit      how many levels to search up the ancestry tree? -1 no limit.
     */
    final void setAll(Class _typeToFind, int _skipFields, boolean _searchForExactType,
                      int _modifiersToInclude, int _modifiersToExclude,
                      boolean _searchInSuperclass, int _superLevelLimit) {
        resetDefinitions();
        typeToFind = _typeToFind;
        skipFields = _skipFields;
        searchForExactType = _searchForExactType;
        modifiersToInclude = _modifiersToInclude;
        modifiersToExclude = _modifiersToExclude;
        searchInSuperclass = _searchInSuperclass;
        superLevelLimit = _superLevelLimit;
    }

    //InternalField Definition
    private Class typeToFind;
    private int skipFields;
    private boolean searchForExactType;
    private int modifiersToInclude;
    private int modifiersToExclude;
    private boolean searchInSuperclass;
    private int superLevelLimit;
    {
        typesToIgnore = new ArrayList<>();
    }

    private ArrayList typesToIgnore;

    @Override
    public final Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public final int getSkipFields() {
        return skipFields;
    }

    @Override
    public final boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public final int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public final int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public final boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public final int getSuperLevelLimit() {
        return superLevelLimit;
    }

    @Override
    public final List<Class> getTypesToIgnore() {
        return typesToIgnore;
    }

    /**
     * Builder implementation for FieldDefinition.
     */
    public static final class FieldDefinitionBuilderImpl implements FieldDefinitionBuilder {
        /**
         * The field definition which is internally used by the builder.
         */
        private FieldDefinitionImpl definition;

        /**
         * Sets the initial values.
         */
        {
            definition = new FieldDefinitionImpl();
        }

        //final Method Definitions

        /**
         * Add a type to ignore when considering the search.
         *
         * @param _typeToIgnore the type to exclude from search.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder addTypeToIgnore(Class _typeToIgnore){
            definition.typesToIgnore.add(_typeToIgnore);
            return this;
        }

        /**
         * Create the FieldDefinition, a copy that later builder calls leave as it is.

         * @return the created FieldDefinition.
         */
        @Override
        public final FieldDefinition build(){
            FieldDefinitionImpl built = new FieldDefinitionImpl();
            built.setAll(definition.typeToFind, definition.skipFields, definition.searchForExactType,
                    definition.modifiersToInclude, definition.modifiersToExclude,
                    definition.searchInSuperclass, definition.superLevelLimit);
            built.typesToIgnore.addAll(definition.typesToIgnore);
            return built;
        }

        /**
         * Set the search for exact type field, default: true
         *
         * @param _searchForExactType   should the search search for exact type only.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder searchForExactType(boolean _searchForExactType){
            definition.searchForExactType = _searchForExactType;
            return this;
        }

        /**
         * Set the search for a field in super class, default: false. No limit for search.
         *
         * @param _searchInSuperclass   should the search be done in super class / inherited classes too.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean _searchInSuperclass){
            definition.searchInSuperclass = _searchInSuperclass;
            definition.superLevelLimit = -1;
            return this;
        }

        /**
         * Set the search for a field in super class, default: false. Limited by level field.
         *
         * @param _searchInSuperclass   should the search be done in super class / inherited classes too.
         * @param _superLevelLimit      limit the search to this many ancestors.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder searchInSuperclass(boolean _searchInSuperclass,
                                                               int _superLevelLimit){
            definition.searchInSuperclass = _searchInSuperclass;
            definition.superLevelLimit = _superLevelLimit;
            return this;
        }

        /**
         * Set the field type to find in search.
         *
         * @param _typeToFind the type to look for.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder setTypeToFind(Class _typeToFind){
            definition.typeToFind = _typeToFind;
            return this;
        }

        /**
         * Set how many matches that needs to be found before getting the result.
         *
         * @param _skipFields how many to skip.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder skipFields(int _skipFields){
            definition.skipFields = _skipFields;
            return this;
        }

        /**
         * Set the modifiers to include in search. Default: empty.
         *
         * @param _modifiersToInclude   the modifier mask.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder addModifiersToInclude(int _modifiersToInclude){
            definition.modifiersToInclude |= _modifiersToInclude;
            return this;
        }

        /**
         * Set the modifiers to exclude result in search. Default: empty
         *
         * @param _modifiersToExclude   the modifier mask.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder addModifiersToExclude(int _modifiersToExclude){
            definition.modifiersToExclude |= _modifiersToExclude;
            return this;
        }

        /**
         * Reset the current field definition to default values.
         *
         * @return A reference to the same instance of the FieldDefinitionBuilder, which enables
         * "method chaining" (eg. obj.method1().method2().method3()...).
         */
        @Override
        public final FieldDefinitionBuilder reset(){
            definition.resetDefinitions();
            return this;
        }
    }
}
