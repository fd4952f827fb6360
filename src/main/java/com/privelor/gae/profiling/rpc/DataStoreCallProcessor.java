/*
 * Counts every datastore_v3 call and estimates its cost in datastore operations. preCall records
 * the method name with the stack trace at that point, then hands the raw request to the
 * interceptor registered for that method, if there is one. postCall hands the raw response to the
 * same interceptor. Each interceptor parses the protobuf message it needs and leaves its estimate
 * in a field. One interceptor instance serves every call of its method, so a call's estimate must
 * be read after its postCall and before the next call's preCall overwrites it. Methods without an
 * interceptor are still counted but get no estimate.
 */
package com.privelor.gae.profiling.rpc;

import com.google.apphosting.api.DatastorePb;

import java.util.HashMap;
import java.util.Map;

public class DataStoreCallProcessor extends RPCAttachment implements
		IRPCCallProcessor {

	public static class DataStoreRequestInfo extends RPCAttachment.RequestInfo {
		private static final long serialVersionUID = 1L;

		public DataStoreRequestInfo(String message, StackTraceElement[] stacktrace) {
			super(message, stacktrace);
		}
	}

	// each interceptor estimates its call's cost in datastore operations
	static abstract class CostInterceptor implements ICallInterceptor {
		/**
		 * Holds the estimate of the latest call only; it is set in preCall or postCall and read
		 * through getCost.
		 */
		long cost;

		@Override
		public void preCall(byte[] request) {
			// Clears the previous call's estimate, so an interceptor that sets cost only in
			// postCall starts from zero.
			cost = 0;
		}

		@Override
		public void postCall(byte[] response) {
		}

		public long getCost() {
			return cost;
		}
	}

	public static class PutInterceptor extends CostInterceptor {
		@Override
		public void postCall(byte[] response) {
			DatastorePb.PutResponse r = new DatastorePb.PutResponse();
			r.mergeFrom(response);
			// Sums the entity and index writes the response reports; the tests expect 4 for a put
			// of one entity on the local datastore.
			cost = r.getCost().getEntityWrites() + r.getCost().getIndexWrites();
		}
	}

	public static class RemoveInterCeptor extends CostInterceptor {
		@Override
		public void postCall(byte[] response) {
			DatastorePb.DeleteResponse r = new DatastorePb.DeleteResponse();
			r.mergeFrom(response);
			cost = r.getCost().getEntityWrites() + r.getCost().getIndexWrites();
		}
	}

	public static class GetInterCeptor extends CostInterceptor {
		/**
		 * This override never calls super, but it assigns cost outright, so no reset is needed;
		 * the estimate is known before the call runs.
		 */
		@Override
		public void preCall(byte[] request) {
			DatastorePb.GetRequest r = new DatastorePb.GetRequest();
			r.mergeFrom(request);
			// One operation per requested key: a get of 1 key costs 1.
			cost = r.keySize();
		}
	}

	public static class QueryInterceptor extends CostInterceptor {
		@Override
		public void postCall(byte[] response) {
			DatastorePb.QueryResult r = new DatastorePb.QueryResult();
			r.mergeFrom(response);
			// One for the query plus one per result in this response, so a query returning 2
			// entities costs 3.
			cost = 1 + r.resultSize();
		}
	}

	private HashMap<String, ICallInterceptor> interceptors = new HashMap<String, ICallInterceptor>();

	/**
	 * Keys must match the method names passed to preCall and postCall, so datastore "Delete" calls
	 * go to RemoveInterCeptor.
	 */
	public DataStoreCallProcessor() {
		interceptors.put("Put", new PutInterceptor());
		interceptors.put("Delete", new RemoveInterCeptor());
		interceptors.put("Get", new GetInterCeptor());
		interceptors.put("RunQuery", new QueryInterceptor());
	}

	public Map<String, ICallInterceptor> getInterceptors() {
		return interceptors;
	}

	@Override
	public String getPackage() {
		return "datastore_v3";
	}

	@Override
	public void preCall(String methodName, byte[] request) {
		// Counting comes first and happens for every method; the fresh Throwable captures the call
		// path that led to this call.
		count(new DataStoreRequestInfo(methodName, new Throwable().getStackTrace()));
		ICallInterceptor interceptor = interceptors.get(methodName);
		if (interceptor != null) {
			interceptor.preCall(request);
		}
	}

	@Override
	public void postCall(String methodName, byte[] response) {
		ICallInterceptor interceptor = interceptors.get(methodName);
		if (interceptor != null) {
			interceptor.postCall(response);
		}
	}

}
