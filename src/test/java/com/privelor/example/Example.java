/*
 * Runs a short datastore and memcache workload on the local services with UniveralDelegate
 * installed, then prints what was recorded. It does three puts from one loop line, then a put,
 * get, query and delete of one entity, then a memcache put and get. For each of the two packages
 * it prints every kept entry with its count, cost and first stack frame, and finally the total in
 * Profiler's CPU counter. The helper must be set up before install, and the delegate is read back
 * from ApiProxy only after all calls are done.
 */
package com.privelor.example;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.privelor.gae.profiling.rpc.RPCAttachment;
import com.privelor.gae.profiling.rpc.RPCAttachment.RequestInfo;
import com.privelor.gae.profiling.rpc.UniveralDelegate;
import com.privelor.traps.Profiler;

// Profiles a few datastore and memcache calls on the local App Engine services.
public class Example {

	public static void main(String[] args) throws Exception {
		// the host's part: the local services stand in for the App Engine runtime
		LocalServiceTestHelper helper = new LocalServiceTestHelper(
				new LocalDatastoreServiceTestConfig(),
				new LocalMemcacheServiceTestConfig());
		helper.setUp();
		// Called after helper.setUp, which sets the ApiProxy delegate and environment that the
		// local services answer through.
		UniveralDelegate.install();

		DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
		// All three puts come from one line, so, as the tests show for a loop, they are expected
		// to appear as one entry with count 3.
		for (int i = 0; i < 3; i++) {
			ds.put(new Entity("Book", "b" + i));
		}
		Entity book = new Entity("Book", "guide");
		book.setProperty("title", "Guide");
		ds.put(book);
		ds.get(book.getKey());
		ds.prepare(new Query("Book")).asList(FetchOptions.Builder.withDefaults());
		ds.delete(book.getKey());
		MemcacheService cache = MemcacheServiceFactory.getMemcacheService();
		cache.put("greeting", "hello");
		cache.get("greeting");

		// The cast holds only while the delegate set by install is current, which is why this read
		// comes before helper.tearDown.
		UniveralDelegate profiler = (UniveralDelegate) ApiProxy.getDelegate();
		for (String p : new String[] { "datastore_v3", "memcache" }) {
			System.out.println(p + ":");
			// getInfo is declared on RPCAttachment, and both the datastore and memcache processors
			// extend it.
			for (RequestInfo info : ((RPCAttachment) profiler.getProcessor(p)).getInfo()) {
				System.out.println("  " + info.getMessage() + " count " + info.getCount()
						+ " cost " + info.getCost() + " at " + info.getStackTrace()[0]);
			}
		}
		System.out.println("Profiler CPU: " + Profiler.getCPU());
		helper.tearDown();
	}

}
