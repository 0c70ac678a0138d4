/*
 * Reads the build's R.java as text and walks it with one regex, remembering the nested class it is
 * in. For each int field found, it compares the hex value written there with the same field's
 * value in the compiled R classes.
 */
package com.pelvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Every id that aapt gives a resource (target/aapt, written by the build) must be the one R.java holds. */
public class ResourceIdsTest {

    @Test
    public void aaptIdsAgreeWithRJava() throws Exception {
        String generated = new String(Files.readAllBytes(Paths.get("target/aapt/com/pelvalia/R.java")), "UTF-8");
        // Group 1 catches a nested class name; groups 2 and 3 catch a field name and its hex
        // value.
        Matcher m = Pattern.compile("class (\\w+) \\{|int (\\w+)=0x([0-9a-f]+);").matcher(generated);
        String type = null;
        int checked = 0;
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
            } else if (!type.equals("styleable")) {
                // Styleable entries are skipped. Every other field is looked up by reflection in
                // R$ plus the current class name.
                int ours = Class.forName("com.pelvalia.R$" + type).getField(m.group(2)).getInt(null);
                // parseUnsignedInt lets an id at or above 0x80000000 parse to the negative int
                // that R holds.
                assertEquals(type + "." + m.group(2), Integer.parseUnsignedInt(m.group(3), 16), ours);
                checked++;
            }
        }
        // Requires at least one field to have been compared, so a file the regex never matches
        // cannot pass unchecked.
        assertTrue(checked > 0);
    }
}
