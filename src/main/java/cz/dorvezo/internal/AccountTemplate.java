/*
 * Exposes native template operations on Xml documents; the only Java logic, getPlistWithTag,
 * passes the fixed node name "plist" and the caller's tag to getNodeWithTag.
 */
package cz.dorvezo.internal;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;

public class AccountTemplate extends Pointer
{
	public static final String PLIST = "plist";

	public native void applyTemplate(Xml source);
	public native void canonizeValues(Xml source);
	public native Xml getNode(String source);
	public native Xml getNodeWithTag(String source, String tag);
	public native String base64EncodedTemplateSource();
	public native String validate(Xml source);

	public Xml getPlistWithTag(String tag)
	{
		return getNodeWithTag(PLIST, tag);
	}
}
