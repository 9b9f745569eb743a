/*
 * Converts an Xml plist tree into nested FormElement values by dispatching on each element's name.
 * convertAccount finds the plist child whose tag attribute matches. convertPlist starts the
 * recursion and, after logging, returns null when the root does not convert to a FormElement.
 * convertRecursive routes plist, dict and array elements to helpers that call it back for nested
 * items. Dict conversion depends on children alternating between a key and its value.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;

import java.util.Vector;

/**
 * Converts a "plist" stored in an {@link Xml} tree into the {@link FormElement} model.
 * <p>
 * Dicts become {@link FormElement}s, string arrays become {@code String[]},
 * other arrays become {@code FormElement[]}, and scalar items become
 * {@link String}, {@link Boolean} or {@link Integer} values.
 */
public class Tree2FormElement {

    private static final Log.Tag LOG = new Log.Tag(Tree2FormElement.class);

    public static final String PLIST = "plist";
    public static final String ARRAY = "array";
    public static final String DICT = "dict";
    public static final String KEY = "key";
    public static final String STRING = "string";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String TAG = "tag";
    public static final String INTEGER = "integer";

    public static FormElement convertPlist(Xml plist) {
        try {
            return (FormElement) convertRecursive(plist);
        } catch (ClassCastException e) {
            Log.warning(LOG, "%s", e);
            return null;
        }
    }

    public static FormElement convertAccount(Xml xml, String requiredPlistTag) {
        FormElement result = null;
        // A null xml or a missing matching plist child yields null instead of throwing.
        if (xml != null) {
            Xml plist = xml.getChildWithAttribute(PLIST, TAG, requiredPlistTag);
            if (plist != null) {
                result = convertPlist(plist);
            }
        }
        return result;
    }

    private static Object convertRecursive(Xml xmlItem) {
        String name = xmlItem.getName();
        Object result = null;
        // Element names outside this chain, including key, produce null.
        if (name.equals(PLIST)) {
            result = convertRecursivePlist(xmlItem);
        } else if (name.equals(ARRAY)) {
            result = convertRecursiveArray(xmlItem);
        } else if (name.equals(DICT)) {
            result = convertRecursiveDict(xmlItem);
        } else if (name.equals(STRING)) {
            result = xmlItem.getValue();
        } else if (name.equals(TRUE)) {
            result = Boolean.TRUE;
        } else if (name.equals(FALSE)) {
            result = Boolean.FALSE;
        } else if (name.equals(INTEGER)) {
            try {
                // Non-numeric text such as "abc" is logged and leaves the result null.
                result = Integer.valueOf(xmlItem.getValue());
            } catch (NumberFormatException e) {
                Log.warning(LOG, "%s", e);
            }
        }

        return result;
    }

    private static FormElement convertRecursiveDict(Xml xml) {
        Vector<KeyValue<?>> kvs = new Vector<KeyValue<?>>();
        Xml[] children = xml.getChildren();

        String key = null;
        for (Xml child : children) {
            // A non-key child seen while waiting for a key is skipped. After a key, the next child
            // of any name becomes its value, so key a, key b, string x stores a mapped to null and
            // drops x.
            if (key == null) {
                if (child.getName().equals(KEY)) {
                    key = child.getValue();
                }
            } else {
                Object value = convertRecursive(child);
                kvs.add(new KeyValue<Object>(key, value));
                key = null;
            }
        }

        // A trailing key with no following value is dropped.
        return new FormElement(kvs.toArray(new KeyValue<?>[kvs.size()]));
    }

    private static Object convertRecursiveArray(Xml xml) {
        Xml[] children = xml.getChildren();
        Object array = null;
        // separate string arrays from composite arrays:
        if (children.length > 0 && children[0].getName().equals(STRING)) {
            String[] stringArray = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                stringArray[i] = children[i].getValue();
            }
            array = stringArray;
        } else {
            FormElement[] fieldArray = new FormElement[children.length];
            for (int i = 0; i < children.length; i++) {
                try {
                    // A string child here throws ClassCastException and leaves a null entry.
                    // Unknown elements cast cleanly to null.
                    fieldArray[i] = (FormElement) convertRecursive(children[i]);
                } catch (ClassCastException e) {
                    Log.warning(LOG, "%s", e);
                }
            }
            array = fieldArray;
        }
        return array;
    }

    private static FormElement convertRecursivePlist(Xml xml) {
        // Only the dict child of the plist is converted, and its other children are ignored.
        return convertRecursiveDict(xml.getChild(DICT));
    }
}
