/*
 * Parses one rule Xml: children named condition and action become RuleCondition and RuleAction
 * objects in document order. Each takes its type from RuleCondition.parseType, 0 if missing or
 * non-numeric, and its param attribute; other children are skipped.
 */
package cz.dorvezo.data.nrewrite;

import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule: when all its conditions hold, its actions change the number.
 */
public class Rule {
	private final List<RuleCondition> mConditions = new ArrayList<RuleCondition>();
	private final List<RuleAction> mActions = new ArrayList<RuleAction>();

	public Rule(Xml rule) {
		for (Xml child : rule.getChildren()) {
			if (child.getName().equals(RuleCondition.CONDITION))
				mConditions.add(new RuleCondition(RuleCondition.parseType(child), child.getAttribute("param")));
			else if (child.getName().equals(RuleAction.ACTION))
				mActions.add(new RuleAction(RuleCondition.parseType(child), child.getAttribute("param")));
		}
	}

	public List<RuleCondition> getConditions() {
		return mConditions;
	}

	public List<RuleAction> getActions() {
		return mActions;
	}
}
