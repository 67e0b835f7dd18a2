/*
 * Checks how IntegrationUtils finds fields by reflection: a FieldDefinition from the builder sets
 * the type, modifiers, ignored types, skips and superclass depth a field must match, and getFields
 * returns the matches of a class in declaration order. The fixture classes form the chain Child,
 * Holder, Base, so the tests can tell which classes a search reaches.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IntegrationUtilsTest {
    static class Base {
        private Object baseObject = "base";
    }

    static class Holder extends Base {
        private static boolean flag = true;
        private final String finalText = "final";
        private String text = "text";
        private CharSequence sequence = "sequence";
        private ArrayList<String> list = new ArrayList<>();
        private int number = 1;
    }

    static class Child extends Holder {
    }

    @Test
    public void fieldsAreFoundAsTheDefinitionDescribes() throws Exception {
        // Object with exact matching off takes any reference field: of Holder's six fields, the
        // primitives flag and number drop out, finalText by its FINAL modifier and list because
        // ArrayList is a List, which leaves text and sequence.
        FieldDefinition definition = IntegrationUtils.createFieldDefBuilder()
                .setTypeToFind(Object.class)
                .searchForExactType(false)
                .addModifiersToExclude(Modifier.FINAL)
                .addTypeToIgnore(List.class)
                .build();

        List<Field> fields = IntegrationUtils.getFields(Holder.class, definition);

        assertEquals(List.of("text", "sequence"), names(fields));
        assertEquals("text", fields.get(0).get(new Holder()));
    }

    @Test
    public void typesModifiersSkipsAndSuperclassesNarrowTheSearch() {
        FieldDefinitionBuilder builder = IntegrationUtils.createFieldDefBuilder();

        // The builder is not reset between these two calls, so the skip count is added to the
        // String type set just before; skipping the first of the two matches leaves text.
        assertEquals(List.of("finalText", "text"),
                names(IntegrationUtils.getFields(Holder.class, builder.setTypeToFind(String.class).build())));
        assertEquals(List.of("text"),
                names(IntegrationUtils.getFields(Holder.class, builder.skipFields(1).build())));
        assertEquals(List.of("finalText"), names(IntegrationUtils.getFields(Holder.class,
                builder.reset().setTypeToFind(String.class).addModifiersToInclude(Modifier.FINAL).build())));
        // After a reset only Child's own fields are searched, and it declares none. Exact matching
        // is on, so with depth 2 only Base's baseObject, declared as Object, matches; depth 1
        // stops at Holder, which declares no Object field.
        assertEquals(List.of(), names(IntegrationUtils.getFields(Child.class,
                builder.reset().setTypeToFind(Object.class).build())));
        assertEquals(List.of("baseObject"), names(IntegrationUtils.getFields(Child.class,
                builder.searchInSuperclass(true, 2).build())));
        assertEquals(List.of(), names(IntegrationUtils.getFields(Child.class,
                builder.searchInSuperclass(true, 1).build())));
    }

    @Test
    public void aBuiltDefinitionKeepsItsValuesWhenTheBuilderIsReused() {
        FieldDefinitionBuilder builder = IntegrationUtils.createFieldDefBuilder();
        FieldDefinition strings = builder.setTypeToFind(String.class).build();

        // Changing the builder after build must not reach the definition already built, which
        // still finds the two String fields.
        builder.reset().setTypeToFind(int.class).addTypeToIgnore(String.class);

        assertEquals(List.of("finalText", "text"), names(IntegrationUtils.getFields(Holder.class, strings)));
    }

    @Test
    public void firstFieldOfTypeIsFoundInAnObjectOrAClass() throws Exception {
        // Given an object, the search goes past Child, which declares no fields, to Holder's
        // finalText; given a class, the static flag is found and read with a null target, and a
        // type with no field gives null.
        assertEquals("final", IntegrationUtils.getFirstFieldOfType(new Child(), String.class).get(new Child()));
        Field flag = IntegrationUtils.getFirstFieldOfType(Holder.class, boolean.class);
        assertEquals(true, flag.get(null));
        assertNull(IntegrationUtils.getFirstFieldOfType(Holder.class, Double.class));
    }

    private static List<String> names(List<Field> fields) {
        List<String> names = new ArrayList<>();
        for (Field field : fields) {
            names.add(field.getName());
        }
        return names;
    }
}
