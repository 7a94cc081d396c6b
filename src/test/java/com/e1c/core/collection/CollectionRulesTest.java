/*
 * Checks the list, enumeration, flow and map helpers of the collection package, mostly where they
 * work in place, share storage or skip copying.
 */
package com.e1c.core.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CollectionRulesTest {

	@Test
	public void lineListFilterAndRuns() {
		LineList<String> list = LineList.of(null, null, "a", "a", "b", null);
		// Counts from index 0 while the test holds: the two leading nulls.
		assertEquals(2, LineList.countWhile(list, 0, Objects::isNull));
		IReadList<String> run = list.takeWhile(2, "a"::equals);
		assertEquals(Arrays.asList("a", "a"), Arrays.asList(run.get(0), run.get(1)));
		assertEquals(2, run.knownSize());
		// Starting at index 6, which equals the size, gives an empty run, not an error.
		assertEquals(0, list.takeWhile(6, "a"::equals).knownSize());
		// filter changes the list in place, so its result is not needed.
		list.filter(Objects::nonNull);
		assertEquals(Arrays.asList("a", "a", "b"), list);
	}

	@Test
	public void subListIsAView() {
		LineList<String> list = LineList.of("a", "b", "c", "d");
		ILineList<String> part = list.subList(1, 3);
		assertEquals("b", part.first());
		part.set(0, "x");
		// Both the set and the filter on the view write through to the backing list.
		part.filter(s -> !s.equals("c"));
		assertEquals(Arrays.asList("a", "x", "d"), list);
	}

	@Test
	public void batchesKeepOrderAndSize() {
		// Five items in batches of 2 give 2, 2 and 1; the last batch is only as long as what is
		// left.
		Enumeration<ILineList<Integer>> batches = En.splitToBatches(Collections.enumeration(Arrays.asList(1, 2, 3, 4, 5)), 2);
		assertEquals(Arrays.asList(1, 2), batches.nextElement());
		assertEquals(Arrays.asList(3, 4), batches.nextElement());
		assertEquals(Arrays.asList(5), batches.nextElement());
		assertFalse(batches.hasMoreElements());
	}

	@Test
	public void flowStepsAndClosing() {
		AtomicInteger closed = new AtomicInteger();
		// The supplier opens a new closeable enumeration for each terminal reduce, and the counter
		// shows each one is closed.
		Flow<Integer> flow = Flow.of(() -> En.toCloseable(Collections.enumeration(Arrays.asList(1, 2, 3, 4, 5)), closed::incrementAndGet));
		assertEquals(Arrays.asList("2", "4"), flow.filter(i -> i % 2 == 0).map(String::valueOf).reduce().toList());
		assertEquals(1, closed.get());
		// take(1) still closes its enumeration even though it stops early, raising the count to 2.
		assertEquals(Integer.valueOf(1), flow.take(1).reduce().toOne().firstOrDefault(null));
		assertEquals(2, closed.get());
		assertEquals(null, Flow.of(Collections.<Integer>emptyList()).reduce().toOne().firstOrDefault(null));
	}

	@Test
	public void copyOnWriteCopiesOnlyOnRealChange() {
		Map<String, String> original = new HashMap<>();
		original.put("a", "1");
		MapCopyOnWrite<String, String> map = MapCopyOnWrite.of(original);
		// Writing the same value, removing a missing key and a compute that returns the old value
		// are not real changes.
		map.put("a", original.get("a"));
		map.remove("none");
		map.computeIfPresent("a", (k, v) -> v);
		assertSame(original, map.result);
		// A new key is the first real change, so a copy replaces the result and the original map
		// keeps one entry.
		map.putIfAbsent("b", "2");
		assertNotSame(original, map.result);
		assertEquals(1, original.size());
		assertEquals("2", map.get("b"));
	}

	@Test
	public void mapToolsDiffAndRemove() {
		Map<String, Integer> left = new LinkedHashMap<>();
		left.put("a", 1);
		left.put("b", 2);
		Map<String, Integer> right = new LinkedHashMap<>();
		right.put("b", 3);
		right.put("c", 4);
		right.put("a", 1);
		// Keeps the right-hand entries that are absent on the left or differ from it, in the right
		// map's order: b (2 against 3) and c; a is equal and dropped.
		Map<String, Integer> diff = MapTools.diffRight(left, right, Integer::equals);
		assertEquals(Arrays.asList("b", "c"), Arrays.asList(diff.keySet().toArray()));
		// Returns the two removed entries and leaves the map empty.
		assertEquals(2, MapTools.removeAll(left).size());
		assertTrue(left.isEmpty());
	}
}
