package cz.dorvezo.data.nrewrite;

/**
 * An action of a rule: its type (1 drop the first P characters, 2 put P in front, 3 put P at the
 * end, 4 go on with the next rule, 6 dial out through this account, 8 override the dial action)
 * and its parameter P.
 */
public class RuleAction {
	public static final String ACTION = "action";
	public static final int TYPE_DIAL_OUT = 6;

	private final int mType;
	private final String mParam;

	public RuleAction(int type, String param) {
		mType = type;
		mParam = param;
	}

	public int getType() {
		return mType;
	}

	public String getParam() {
		return mParam;
	}
}
