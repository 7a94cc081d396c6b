/*
 * Checks how lazy values are created and closed, how failures are collected while closing several
 * items or running several actions, and two id rules.
 */
package com.e1c.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.e1c.base.id.IgnoreCaseId;
import com.e1c.core.id.UuidTools;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CoreRulesTest {

	@Test
	public void lazyCreatesOnceAndClosesOnlyWhatItCreated() {
		AtomicInteger created = new AtomicInteger();
		AtomicInteger closed = new AtomicInteger();
		Lazy<Closeable> lazy = Lazy.of(() -> {
			created.incrementAndGet();
			return closed::incrementAndGet;
		});
		// Closing before get must not run the factory just to close its result.
		lazy.close();
		assertEquals(0, created.get());
		Closeable c = lazy.get();
		assertSame(c, lazy.get());
		assertEquals(1, created.get());
		lazy.close();
		lazy.close();
		// Three closes of one created value close it only once.
		assertEquals(1, closed.get());
	}

	@Test
	public void closeItemsClosesAllThenThrowsFirst() {
		AtomicInteger closed = new AtomicInteger();
		Closeable bad1 = () -> { throw new IOException("1"); };
		Closeable bad2 = () -> { throw new IllegalStateException("2"); };
		try {
			// Nulls and objects that are not Closeable are skipped. Every closeable is still
			// closed after a failure. The first failure is thrown wrapped in a RuntimeException,
			// and the later ones are added as suppressed.
			MayClose.closeItems(bad1, "not closeable", null, bad2, (Closeable) closed::incrementAndGet);
			fail();
		} catch (RuntimeException e) {
			assertEquals("1", e.getCause().getMessage());
			assertEquals(1, e.getSuppressed().length);
		}
		assertEquals(1, closed.get());
		Exception error = new Exception();
		// closeOne adds the close failure to the given error as suppressed instead of throwing it.
		MayClose.closeOne(error, bad2);
		assertEquals("2", error.getSuppressed()[0].getMessage());
	}

	@Test
	public void aggregateActionsRunAll() {
		AtomicInteger runs = new AtomicInteger();
		try {
			Funcs.callAggregateActions(() -> { runs.incrementAndGet(); throw new IOException("a"); }, runs::incrementAndGet);
			fail();
		} catch (Exception e) {
			assertEquals("a", e.getMessage());
		}
		// The second action still runs after the first throws, and the first exception is
		// rethrown.
		assertEquals(2, runs.get());
	}

	@Test
	public void idsRules() {
		UUID id = UUID.randomUUID();
		assertEquals(id, UuidTools.fromBytes(UuidTools.toBytes(id)));
		assertEquals(IgnoreCaseId.of("Db1"), IgnoreCaseId.of("dB1"));
		// Equality ignores case, while toString keeps the spelling that was given.
		assertEquals("Db1", IgnoreCaseId.of("Db1").toString());
	}
}
