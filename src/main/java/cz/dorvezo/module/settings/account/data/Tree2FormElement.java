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

    private static final cz.dorvezo.ali.Log.Tag LOG = new cz.dorvezo.ali.Log.Tag(Tree2FormElement.class);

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
        if (xml != null) {
            Xml plist = xml.getChildWithAttribute(PLIST, TAG, requiredPlistTag);
            if (plist != null) {
                result = convertPlist(plist);
            }
        }
        return result;
    }

    private static Object convertRecursive(Xml xmlItem) {
        String key = xmlItem.getName();
        Object result = null;
        if (key.equals(PLIST)) {
            result = convertRecursivePlist(xmlItem);
        } else if (key.equals(ARRAY)) {
            result = convertRecursiveArray(xmlItem);
        } else if (key.equals(DICT)) {
            result = convertRecursiveDict(xmlItem);
        } else if (key.equals(STRING)) {
            result = xmlItem.getValue();
        } else if (key.equals(TRUE)) {
            result = Boolean.valueOf(true);
        } else if (key.equals(FALSE)) {
            result = Boolean.valueOf(false);
        } else if (key.equals(INTEGER)) {
            // An unparsable integer yields null instead of failing the whole conversion.
            try {
                result = Integer.valueOf(xmlItem.getValue());
            } catch (NumberFormatException e) {
                Log.warning(LOG, "%s", e);
            }
        }

        return result;
    }

    private static FormElement convertRecursiveDict(Xml xml) {
        Vector<KeyValue<?>> kvs = new Vector<KeyValue<?>>();
        Xml[] Xmls = xml.getChildren();

        String key = null;
        // Children are read as key/value pairs. While a key is awaited, any non-key child is
        // skipped; the child after a key is always taken as its value, whatever its tag. E.g. key
        // a, string x, key b gives one pair a="x", and the trailing b is dropped.
        for (Xml Xml : Xmls) {
            if (key == null) {
                if (Xml.getName().equals(KEY)) {
                    key = Xml.getValue();
                }
            } else {
                Object values = convertRecursive(Xml);
                // The value may be null when the tag is unknown or an integer fails to parse.
                kvs.add(new KeyValue<Object>(key, values));
                key = null;
            }
        }

        return new FormElement(kvs.toArray(new KeyValue<?>[kvs.size()]));
    }

    private static Object convertRecursiveArray(Xml xml) {
        Xml[] Xmls = xml.getChildren();
        Object array = null;
        // separate string arrays from composite arrays:
        if (Xmls.length > 0 && Xmls[0].getName().equals(STRING)) {
            String[] stringArray = new String[Xmls.length];
            for (int i = 0; i < Xmls.length; i++) {
                stringArray[i] = Xmls[i].getValue();
            }
            array = stringArray;
        } else {
            FormElement[] fieldArray = new FormElement[Xmls.length];
            for (int i = 0; i < Xmls.length; i++) {
                Xml Xml = Xmls[i];
                try {
                    FormElement formElement = (FormElement) convertRecursive(Xml);
                    fieldArray[i] = formElement;
                } catch (ClassCastException e) {
                    Log.warning(LOG, "%s", e);
                }
            }
            array = fieldArray;
        }
        return array;
    }

    private static FormElement convertRecursivePlist(Xml xml) {
        return convertRecursiveDict(xml.getChild(DICT));
    }
}
