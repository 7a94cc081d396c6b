/*
 * A query node with one operand and an operator string that is written before or after the
 * operand, depending on prefix.
 */
package com.e1c.fts.query;

import com.e1c.core.text.Str;
import com.e1c.fts.api.query.IBaseTextQuery;

import java.util.Objects;

import lombok.val;

public class UnaryQuery extends TextQueryAbstract {

	public final String operator;
	public final boolean prefix;
	public final IBaseTextQuery operand;

	public UnaryQuery(String operator, boolean prefix, IBaseTextQuery operand) {
		this.operator = Objects.requireNonNull(operator);
		this.prefix = prefix;
		this.operand = Objects.requireNonNull(operand);
	}

	/**
	 * A space separates the operator from the operand only where the operator's adjacent character
	 * is a letter. For example, prefix "NOT" with operand x gives "NOT x", prefix "+" gives "+x",
	 * and postfix "~" gives "x~".
	 */
	@Override
	public String toString() {
		val sb = new StringBuilder();
		if (prefix) {
			sb.append(operator);
			if (Character.isLetter(Str.lastChar(operator))) {
				sb.append(' ');
			}
		}
		sb.append(operand.toString());
		if (!prefix) {
			if (Character.isLetter(Str.firstChar(operator))) {
				sb.append(' ');
			}
			sb.append(operator);
		}
		return sb.toString();
	}
}
