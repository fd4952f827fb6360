/*
 * Runs the local datastore and memcache services with UniveralDelegate installed and checks what
 * the profiler records. It checks the per-call-site entries each processor keeps, the running
 * total in Profiler's CPU counter, and that real responses and failures reach the caller
 * unchanged. Each test reads the processors through the delegate that setUp fetches from ApiProxy
 * after installing. kept turns entries into sorted strings, so the checks don't depend on the
 * order getInfo returns them. The CPU counter is static and carries over between tests, so tests
 * compare its difference across their calls.
 */
package com.privelor.test;

import static com.google.appengine.api.datastore.FetchOptions.Builder.withDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.api.memcache.MemcacheServicePb.MemcacheSetRequest;
import com.google.appengine.api.memcache.MemcacheServicePb.MemcacheSetResponse;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiStats;
import com.privelor.auth.SessionManager;
import com.privelor.gae.profiling.rpc.RPCAttachment;
import com.privelor.gae.profiling.rpc.RPCAttachment.RequestInfo;
import com.privelor.gae.profiling.rpc.UniveralDelegate;
import com.privelor.traps.Profiler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UniveralDelegateTest {

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(
			new LocalDatastoreServiceTestConfig(),
			new LocalMemcacheServiceTestConfig());
	private UniveralDelegate profiler;
	private DatastoreService ds;

	@Before
	public void setUp() {
		helper.setUp();
		UniveralDelegate.install();
		// Installing twice is deliberate; the first test asserts that the delegate did not end up
		// wrapping another UniveralDelegate.
		UniveralDelegate.install();
		profiler = (UniveralDelegate) ApiProxy.getDelegate();
		ds = DatastoreServiceFactory.getDatastoreService();
	}

	@After
	public void tearDown() {
		// These flags are static, so they are cleared here even when a test fails while one is
		// set; otherwise later tests would see calls go uncounted.
		Profiler.dumping = false;
		SessionManager.setWorking(false);
		helper.tearDown();
	}

	// the kept calls of a processor, sorted: message, count, cost and first frame
	private List<String> kept(RPCAttachment attachment) {
		List<String> kept = new ArrayList<String>();
		for (RequestInfo info : attachment.getInfo()) {
			StackTraceElement frame = info.getStackTrace()[0];
			kept.add(info.getMessage() + " " + info.getCount() + " " + info.getCost()
					+ " " + frame.getFileName() + ":" + frame.getLineNumber());
		}
		// Sorting makes the order fixed; for example, "Get 1 ..." sorts before "Get 2 ...", and
		// both sort before "Put ...".
		Collections.sort(kept);
		return kept;
	}

	private RPCAttachment processor(String packageName) {
		return (RPCAttachment) profiler.getProcessor(packageName);
	}

	@Test
	public void datastoreCallsCostTheInterceptorsEstimate() throws Exception {
		assertFalse(profiler.getDelegate() instanceof UniveralDelegate);
		long cpu = Profiler.getCPU();
		ds.put(new Entity("Book", "b"));
		Entity book = new Entity("Book", "a");
		book.setProperty("title", "A");
		ds.put(book);
		assertEquals("A", ds.get(book.getKey()).getProperty("title"));
		assertEquals(2, ds.prepare(new Query("Book")).asList(withDefaults()).size());
		ds.delete(book.getKey());
		assertEquals(1, ds.prepare(new Query("Book")).asList(withDefaults()).size());
		// puts of 4 and 4 writes as the local datastore reports them, get of 1 key,
		// queries of 1 + 2 and 1 + 1 results, delete of 4 writes
		assertEquals(4 + 4 + 1 + 3 + 4 + 2, Profiler.getCPU() - cpu);
	}

	@Test
	public void callsCostTheApiMegacyclesOfTheRuntimesStats() {
		// the production runtime's part: each read finds 5 more API megacycles used
		new ApiStats(ApiProxy.getCurrentEnvironment()) {
			long megacycles;

			public long getApiTimeInMegaCycles() {
				return megacycles += 5;
			}

			public long getCpuTimeInMegaCycles() {
				return 0;
			}
		};
		long cpu = Profiler.getCPU();
		MemcacheServiceFactory.getMemcacheService().put("k", "v");
		ds.put(new Entity("Book", "a"));
		// Two calls at 5 megacycles each make 10, so the recorded cost is the growth in reported
		// API megacycles, not the Put interceptor's write count.
		assertEquals(10, Profiler.getCPU() - cpu);
		assertTrue(kept(processor("memcache")).get(0).startsWith("Set 1 5.0 "));
		assertTrue(kept(processor("datastore_v3")).get(0).startsWith("Put 1 5.0 "));
	}

	@Test
	public void ownCallsOfProfilerAndSessionManagerPassUncounted() throws Exception {
		long cpu = Profiler.getCPU();
		// Profiler.dumping covers the put, and SessionManager's working flag covers the get; the
		// test expects neither call to change the CPU total or leave an entry.
		Profiler.dumping = true;
		Key key = ds.put(new Entity("Book", "a"));
		Profiler.dumping = false;
		SessionManager.setWorking(true);
		assertEquals(key, ds.get(key).getKey());
		SessionManager.setWorking(false);
		assertEquals(cpu, Profiler.getCPU());
		assertEquals(0, processor("datastore_v3").getInfo().length);
	}

	@Test
	public void keepsEachCallSiteAndStoresIt() throws Exception {
		Key key = ds.put(new Entity("Book", "a"));
		// Points at the ds.get inside the loop, two lines below; the single get after the loop is
		// at line + 2.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 2;
		for (int i = 0; i < 2; i++) {
			ds.get(key);
		}
		ds.get(key);
		List<String> kept = kept(processor("datastore_v3"));
		// Frame 0 is this test's own line, so entries are keyed by the application's call site,
		// and two calls from one site give count 2 and cost 2.0.
		assertEquals("Get 1 1.0 UniveralDelegateTest.java:" + (line + 2), kept.get(0));
		assertEquals("Get 2 2.0 UniveralDelegateTest.java:" + line, kept.get(1));
		// Three entries: the two get sites plus the put.
		assertEquals(3, kept.size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Round trip: what store writes, read must turn back into the same entries, counts, costs
		// and frames.
		processor("datastore_v3").store(new DataOutputStream(out));
		RPCAttachment read = new RPCAttachment();
		read.read(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals(kept, kept(read));
	}

	@Test
	public void makeSyncCallReturnsTheRealResponseAndCountsIt() throws Exception {
		// Builds a raw memcache Set request by hand so the call goes straight through
		// ApiProxy.makeSyncCall.
		byte[] request = MemcacheSetRequest.newBuilder().addItem(
				MemcacheSetRequest.Item.newBuilder()
						.setKey(ByteString.copyFromUtf8("k"))
						.setValue(ByteString.copyFromUtf8("v"))).build().toByteArray();
		MemcacheSetResponse response = MemcacheSetResponse.parseFrom(
				ApiProxy.makeSyncCall("memcache", "Set", request));
		assertEquals(MemcacheSetResponse.SetStatusCode.STORED, response.getSetStatus(0));
		// Cost is 0.0 because memcache has no interceptor and this test sets no ApiStats.
		assertTrue(kept(processor("memcache")).get(0).startsWith("Set 1 0.0 "));
	}

	@Test
	public void failedCallsReachTheCallerAsTheyFailed() throws Exception {
		Key key = ds.put(new Entity("Book", "a"));
		Transaction first = ds.beginTransaction();
		Transaction second = ds.beginTransaction();
		// Both transactions read and rewrite the same entity, so the second commit conflicts once
		// the first has committed.
		ds.put(first, ds.get(first, key));
		ds.put(second, ds.get(second, key));
		first.commit();
		try {
			// The caller must see ConcurrentModificationException itself, not a wrapper raised by
			// the profiler.
			second.commit();
			fail();
		} catch (ConcurrentModificationException expected) {
		}
		try {
			// Malformed request bytes must produce the datastore's own parse error, with its
			// message intact.
			ApiProxy.makeSyncCall("datastore_v3", "Get", new byte[] { 1, 2, 3 });
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("Could not parse request bytes"));
		}
	}

}
