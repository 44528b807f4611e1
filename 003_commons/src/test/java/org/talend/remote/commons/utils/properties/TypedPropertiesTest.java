/*
 * Unit tests of TypedProperties key lookup: class-scoped and plain keys, trimming, defaults for
 * absent keys, NumberFormatException for unparsable numbers, and values inherited from a defaults
 * object.
 */
package org.talend.remote.commons.utils.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TypedPropertiesTest {

    @Test
    void lookupRules() {
        TypedProperties props = new TypedProperties();
        // The padded value checks that lookup trims before parsing and before returning strings.
        props.setProperty(TypedPropertiesTest.class.getName() + ".PORT", " 9000 ");
        props.setProperty(TypedPropertiesTest.class.getName() + ".SSL", "true");
        props.setProperty("plain.count", "7");
        // A bare "PORT" is set so the class-scoped lookups below show they never fall back to the
        // plain key.
        props.setProperty("PORT", "1");

        // class-scoped key, trimmed
        assertEquals(9000, props.getIntValue(TypedPropertiesTest.class, "PORT", 8000));
        assertTrue(props.getBooleanValue(TypedPropertiesTest.class, "SSL", false));
        assertEquals("9000", props.getStringValue(TypedPropertiesTest.class, "PORT", null));
        // plain key
        assertEquals(7, props.getIntValue("plain.count", 3));
        // default when absent, and a plain key never answers a class-scoped lookup
        assertEquals(8001, props.getIntValue(TypedPropertiesTest.class, "OTHER", 8001));
        // String.class makes the key "java.lang.String.PORT", which is absent, so the default 5
        // comes back although "PORT" exists under two other keys.
        assertEquals(5L, props.getLongValue(String.class, "PORT", 5L));
        assertFalse(props.getBooleanValue("absent", false));
        assertEquals(null, props.getValuesWithoutWarning(TypedPropertiesTest.class, "OTHER", null));
    }

    @Test
    void badNumberThrows() {
        TypedProperties props = new TypedProperties();
        props.setProperty("size", "ten");
        props.setProperty(TypedPropertiesTest.class.getName() + ".size", "ten");
        // The value "ten" is present, so no default is used and the parse throws.
        assertThrows(NumberFormatException.class, () -> props.getIntValue("size", 1));
        assertThrows(NumberFormatException.class, () -> props.getLongValue(TypedPropertiesTest.class, "size", 1L));
    }

    @Test
    void defaultsAreInherited() {
        TypedProperties defaults = new TypedProperties();
        defaults.setProperty("a", "1");
        TypedProperties props = new TypedProperties(defaults);
        assertEquals(1, props.getIntValue("a", 0));
        // toStringAllProperties includes the defaults' keys, so "a=1" appears although props holds
        // no entry itself.
        assertTrue(props.toStringAllProperties().contains("a=1"));
    }
}
