package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.Xml;

/**
 * A condition of a rule: its type (1 starts with, 2 does not start with, 3 length is, 4 number
 * is, 5 length under, 6 length over, 7 network type is) and its parameter.
 */
public class RuleCondition {
	public static final String CONDITION = "condition";

	private final int mType;
	private final String mParam;

	public RuleCondition(int type, String param) {
		mType = type;
		mParam = param;
	}

	public int getType() {
		return mType;
	}

	public String getParam() {
		return mParam;
	}

	/** The type attribute of a condition or action; 0 when it is missing or not a number. */
	static int parseType(Xml xml) {
		try {
			return Integer.parseInt(xml.getAttribute("type"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
