package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule set over its Xml, {@code <rewriting><rule>…</rule>…</rewriting>}: changes go into that Xml.
 * A null Xml gives an empty set.
 */
public class NRewriting {
	public static final String RULE = "rule";

	private final Xml mRules;

	public NRewriting(Xml rules) {
		mRules = rules != null ? rules : new Xml("rewriting");
	}

	public Xml getRules() {
		return mRules;
	}

	public int getRuleCount() {
		return getRuleXmls().size();
	}

	public Rule getRuleAt(int index) {
		return new Rule(getRuleXmls().get(index));
	}

	public void removeRuleAt(int index) {
		mRules.removeChild(getRuleXmls().get(index));
	}

	/** True when some rule dials through its account (the dial-out action). */
	public boolean isOverrideDial() {
		for (Xml rule : getRuleXmls())
			for (RuleAction action : new Rule(rule).getActions())
				if (action.getType() == RuleAction.TYPE_DIAL_OUT)
					return true;
		return false;
	}

	/** The Xml of each rule, in order. */
	public List<Xml> getRuleXmls() {
		List<Xml> rules = new ArrayList<Xml>();
		for (Xml child : mRules.getChildren())
			if (child.getName().equals(RULE))
				rules.add(child);
		return rules;
	}
}
