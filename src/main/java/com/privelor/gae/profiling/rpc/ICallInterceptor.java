/*
 * Per-method hook that gets an API call's raw request bytes before the call and its raw response
 * bytes after it.
 */
package com.privelor.gae.profiling.rpc;

public interface ICallInterceptor {

	void preCall(byte[] request);

	void postCall(byte[] response);

}
