/*
 * Builds a multi-line text dump of an object's declared fields by reflection, one name and value
 * per line.
 */
package fr.galsavio.fr.utils;

import java.lang.reflect.Field;

public class LogUtils {

    /**
     * obj must be non-null. Superclass fields are left out, and a field that get() cannot access
     * keeps its name and colon with no value.
     */
    public static String   toString(Object obj) {
        Class   objClass = obj.getClass();
        StringBuilder logMessageSB = new StringBuilder();
        String newline = System.getProperty("line.separator");

        logMessageSB.append(objClass.getName()).append(" Object {").append(newline);

        Field   fields[] = objClass.getDeclaredFields();
        for (Field field : fields) {
            logMessageSB.append("  ");
            try {
                logMessageSB.append(field.getName()).append(": ").append(field.get(obj));
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
            logMessageSB.append(newline);
        }

        logMessageSB.append("}");

        return logMessageSB.toString();
    }

}
