/*
 * Collects per-call-site statistics for service calls, keyed by a message plus the caller's
 * trimmed stack trace. count puts each new call in infoMap or merges it into the equal entry
 * already there, and it remembers that entry in last. stat then adds cost to last, so it must
 * follow the matching count. store writes the whole map as one length-prefixed, Java-serialized
 * block, and read replaces the map from such a block.
 */
package com.privelor.gae.profiling.rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RPCAttachment {
	
	/**
	 * Equality and hashing use only the message and trimmed stack, never cost or count, so an
	 * entry can still be found in the HashMap while its totals grow; getClass in equals keeps
	 * different subclasses apart.
	 */
	public static abstract class RequestInfo implements Comparable<RequestInfo>,
			Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Frames are dropped only until the first frame outside the listed prefixes, and every
		 * later frame is kept even if it matches; e.g. [profiler, datanucleus, app.Foo,
		 * appengine.api.X] becomes [app.Foo, appengine.api.X], and a stack made only of matching
		 * frames becomes empty.
		 */
		public RequestInfo(String message, StackTraceElement[] stacktrace) {
			requestString = message;
			ArrayList<StackTraceElement> el = new ArrayList<StackTraceElement>();
			boolean init = false;
			// skip the leading frames of the profiler, DataNucleus and App Engine internals
			for (int i = 0; i < stacktrace.length; i++) {
				if (!init) {
					String cl = stacktrace[i].getClassName();
					if (cl.startsWith("com.privelor.gae.")
							|| cl.startsWith("org.datanucleus.")
							|| cl.startsWith("com.google.apphosting.")
							|| cl.startsWith("com.google.appengine.api.")) {
						continue;
					}
					init = true;
				}
				if (init) {
					el.add(stacktrace[i]);
				}
			}
			this.stacktrace = el.toArray(new StackTraceElement[el.size()]);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((requestString == null) ? 0 : requestString.hashCode());
			result = prime * result + Arrays.hashCode(stacktrace);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RequestInfo other = (RequestInfo) obj;
			if (requestString == null) {
				if (other.requestString != null)
					return false;
			} else if (!requestString.equals(other.requestString))
				return false;
			if (!Arrays.equals(stacktrace, other.stacktrace))
				return false;
			return true;
		}

		@Override
		public int compareTo(RequestInfo o) {
			// Ranks by cost, taking the sign of the cost difference after it is cast to int.
			return (int) (cost - o.cost);
		}
		

		long cost;
		long count;
		private String requestString;
		private StackTraceElement[] stacktrace;

		/**
		 * Adds the other entry's totals into this one and leaves the argument unchanged.
		 */
		public void merge(RequestInfo requestInfo) {
			count += requestInfo.count;
			cost += requestInfo.cost;

		}

		public StackTraceElement[] getStackTrace() {

			return this.stacktrace;
		}

		public String getMessage() {
			return requestString;
		}

		public int getCount() {

			return (int) count;
		}
		
		public double getCost() {		
			return cost;
		}

	}	
	

	protected HashMap<RequestInfo, RequestInfo> infoMap = new HashMap<RequestInfo, RequestInfo>();

	private RequestInfo last;

	// counts a call into infoMap: a new call site with count 1, a known one merged
	protected void count(RequestInfo info) {
		// A new entry therefore starts at 1, and merging into an existing entry adds exactly one
		// call.
		info.count = 1;
		// The map stores each key as its own value, so an equal fresh instance fetches the stored
		// instance that holds the running totals.
		last = infoMap.get(info);
		if (last == null) {
			infoMap.put(info, info);
			last = info;
		} else {
			last.merge(info);
		}
	}

	// adds the cost of the call last counted to its call site
	public void stat(int cost) {
		if (last != null) {
			last.cost += cost;
		}
	}

	@SuppressWarnings("unchecked")
	public void read(DataInputStream stream) throws IOException {
		// Expects the layout store writes, a 4-byte length and then that many bytes; on
		// ClassNotFoundException the old map is kept, and last is left unchanged in either case.
		int length = stream.readInt();
		byte[] data = new byte[length];
		stream.readFully(data);
		try {
			infoMap = (HashMap<RPCAttachment.RequestInfo, RPCAttachment.RequestInfo>) new ObjectInputStream(
					new ByteArrayInputStream(data)).readObject();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void store(DataOutputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		// Serializes a shallow copy of the map, whose entries are the same RequestInfo objects.
		os.writeObject(infoMap.clone());
		os.close();
		byte[] bs = out.toByteArray();
		stream.writeInt(bs.length);
		stream.write(bs);
	}

	/**
	 * Returns a new array of the stored entries in HashMap order.
	 */
	public RequestInfo[] getInfo() {
		return infoMap.values().toArray(new RequestInfo[infoMap.size()]);
	}

}
