/*
 * Per-package hook that gets the method name and raw bytes around each API call.
 */
package com.privelor.gae.profiling.rpc;

public interface IRPCCallProcessor {

	String getPackage();

	void preCall(String methodName, byte[] request);

	void postCall(String methodName, byte[] response);

	void stat(int cost);

}
