package pl.com.norveno.android.sld;

/**
 * The SQL condition that selects the rows of one style rule, tagged with the rule's index so
 * that each selected row can be drawn with that rule.
 */
public class WhereCondition {

	/**
	 * SQL condition; null or empty when the rule takes every row.
	 */
	public final String whereCondition;
	public final int ruleIndex;

	/**
	 * @param filterExpression the rule's filter as an SQL condition, may be null
	 * @param ruleIndex index of the rule in its list
	 * @param enclose whether a non-empty condition is put in parentheses, so that an OR inside it
	 *                keeps its meaning when the condition is joined to others with AND
	 */
	public WhereCondition(String filterExpression, int ruleIndex, boolean enclose) {
		if (enclose && filterExpression != null && filterExpression.trim().length() > 0) {
			this.whereCondition = "(" + filterExpression.trim() + ")";
		} else {
			this.whereCondition = filterExpression;
		}
		this.ruleIndex = ruleIndex;
	}
}
