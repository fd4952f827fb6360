/*
 * Records every memcache call in preCall under its method name, with the stack trace at that
 * point, through the inherited count. It parses no bytes, so it makes no cost estimate, and
 * postCall does nothing.
 */
package com.privelor.gae.profiling.rpc;

public class MemCacheProcessor extends RPCAttachment implements
		IRPCCallProcessor {

	public static class MemCacheRequestInfo extends RPCAttachment.RequestInfo {
		private static final long serialVersionUID = 1L;

		public MemCacheRequestInfo(String message, StackTraceElement[] stacktrace) {
			super(message, stacktrace);
		}
	}

	@Override
	public String getPackage() {
		return "memcache";
	}

	@Override
	public void preCall(String methodName, byte[] request) {
		count(new MemCacheRequestInfo(methodName, new Throwable().getStackTrace()));
	}

	@Override
	public void postCall(String methodName, byte[] response) {
	}

}
