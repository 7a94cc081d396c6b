package com.e1c.core;

import com.e1c.base.funcs.Act;
import com.e1c.meta.OnlyUnits;

/**
 * Helpers for calling functions.
 */
@OnlyUnits
public final class Funcs {

	private Funcs() {
	}

	/**
	 * Calls every action in order, even when some fail. The first failure is thrown afterwards
	 * with the later ones added to it as suppressed. Null actions are skipped.
	 */
	public static void callAggregateActions(Act... actions) throws Exception {
		Exception first = null;
		for (Act act : actions) {
			if (act == null)
				continue;
			try {
				act.run();
			} catch (Exception e) {
				if (first == null)
					first = e;
				else if (first != e)
					first.addSuppressed(e);
			}
		}
		if (first != null)
			throw first;
	}
}
