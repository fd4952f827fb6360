/*
 * Wraps the App Engine ApiProxy delegate so that every sync and async service call passes through
 * it. install puts the wrapper in front of the current delegate unless one is already there. Each
 * call finds a processor by package name, runs its preCall and postCall around the forwarded call,
 * and then charges a cost. The cost is the ApiStats megacycle delta when stats exist and otherwise
 * the datastore interceptor's own estimate, and it goes to the processor's stat and to
 * Profiler.incCPU. While Profiler.dumping or SessionManager.isWorking() is true, calls are
 * forwarded untouched.
 */
package com.privelor.gae.profiling.rpc;

import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiProxy.ApiConfig;
import com.google.apphosting.api.ApiProxy.ApiProxyException;
import com.google.apphosting.api.ApiProxy.Delegate;
import com.google.apphosting.api.ApiProxy.Environment;
import com.google.apphosting.api.ApiProxy.LogRecord;
import com.google.apphosting.api.ApiStats;
import com.privelor.auth.SessionManager;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor.GetInterCeptor;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor.PutInterceptor;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor.QueryInterceptor;
import com.privelor.gae.profiling.rpc.DataStoreCallProcessor.RemoveInterCeptor;
import com.privelor.traps.Profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class UniveralDelegate implements Delegate<Environment> {

	/**
	 * The no-argument constructor leaves this null and registers no processors.
	 */
	Delegate<Environment> delegate;

	public Delegate<Environment> getDelegate() {
		return delegate;
	}

	/**
	 * Searched in insertion order by getProcessor, so the first processor with a matching package
	 * wins.
	 */
	ArrayList<IRPCCallProcessor> processors = new ArrayList<IRPCCallProcessor>();

	public UniveralDelegate() {
	}

	public UniveralDelegate(Delegate<Environment> delegate) {
		this.delegate = delegate;
		processors.add(new DataStoreCallProcessor());
		processors.add(new MemCacheProcessor());

	}

	@Override
	public void log(Environment environment, LogRecord record) {
		delegate.log(environment, record);

	}

	@Override
	public void flushLogs(Environment environment) {
		delegate.flushLogs(environment);
	}

	@Override
	public List<Thread> getRequestThreads(Environment environment) {
		return delegate.getRequestThreads(environment);
	}

	@Override
	public synchronized byte[] makeSyncCall(Environment environment,
			String packageName, String methodName, byte[] request)
			throws ApiProxyException {
		// Calls made while profiler output is dumped or the session manager works skip the
		// processors and are not charged.
		if (Profiler.dumping||SessionManager.isWorking()) {
			return delegate.makeSyncCall(environment, packageName, methodName,
					request);
		}
		// Megacycle baseline; it stays 0 if ApiStats is absent or its lookup throws, and failures
		// are only printed.
		long init = 0;
		IRPCCallProcessor proc = getProcessor(packageName);
		try {
			ApiStats stats = ApiStats.get(ApiProxy.getCurrentEnvironment());
			if (stats != null) {
				init = stats.getApiTimeInMegaCycles();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			if (proc != null) {
				// If the forwarded call throws, postCall is skipped but the finally block still
				// charges the cost.
				proc.preCall(methodName, request);
			}
			byte[] bs = delegate.makeSyncCall(environment, packageName,
					methodName, request);
			if (proc != null) {
				proc.postCall(methodName, bs);
			}
			return bs;
		} finally {
			// account the call's cost, estimated by the interceptor when no API stats are available
			try {
				ApiStats stats = ApiStats.get(ApiProxy.getCurrentEnvironment());
				if (stats != null) {
					// For example, 120 megacycles before and 145 after gives 25, which is charged
					// to both the processor and the Profiler.
					long around = stats.getApiTimeInMegaCycles() - init;
					if (proc != null) {
						proc.stat((int) around);
					}
					Profiler.incCPU((int) around);

				} else {
					// Only datastore calls get an estimate, from the interceptor registered under
					// the method name; for any other interceptor type stat still receives 0 and
					// Profiler is not charged.
					int around = 0;
					if (proc instanceof DataStoreCallProcessor) {
						ICallInterceptor e = ((DataStoreCallProcessor) proc)
								.getInterceptors().get(methodName);
						if (e instanceof QueryInterceptor) {
							QueryInterceptor q = (QueryInterceptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof RemoveInterCeptor) {
							RemoveInterCeptor q = (RemoveInterCeptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof GetInterCeptor) {
							GetInterCeptor q = (GetInterCeptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof PutInterceptor) {
							PutInterceptor q = (PutInterceptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						proc.stat(around);
					}
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for an unregistered package; such calls are still forwarded and charge only
	 * Profiler, and only when ApiStats exists.
	 */
	public IRPCCallProcessor getProcessor(String packageName) {
		for (IRPCCallProcessor p : processors) {
			if (p.getPackage().equals(packageName)) {
				return p;
			}

		}
		return null;
	}

	/**
	 * The type check keeps repeated installs from stacking wrappers around each other.
	 */
	public static void install() {
		Delegate<Environment> current = ApiProxy.getDelegate();
		if (!(current instanceof UniveralDelegate)) {
			ApiProxy.setDelegate(new UniveralDelegate(current));
		}
	}

	@Override
	public Future<byte[]> makeAsyncCall(Environment environment,
			String packageName, String methodName, byte[] request,
			ApiConfig apiConfig) {
		if (Profiler.dumping||SessionManager.isWorking()) {
			return delegate.makeAsyncCall(environment, packageName, methodName,
					request,apiConfig);
		}		
		long init = 0;
		IRPCCallProcessor proc = getProcessor(packageName);
		try {
			ApiStats stats = ApiStats.get(ApiProxy.getCurrentEnvironment());
			if (stats != null) {
				init = stats.getApiTimeInMegaCycles();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Future<byte[]> bs = null;
		try {
			try {
				if (proc != null) {
					proc.preCall(methodName, request);
				}
				bs = delegate.makeAsyncCall(environment, packageName,
						methodName, request,apiConfig);
				if (proc != null) {
					// get blocks until the response arrives, so postCall sees it before the Future
					// is handed back.
					proc.postCall(methodName, bs.get());
				}
				return bs;
			} catch (InterruptedException | ExecutionException e) {
				// Both exceptions come only from get, so bs is already set and the final return
				// hands back the delegate's Future.
				e.printStackTrace();
			}
		} finally {
			try {
				// Same accounting as the sync path, charged once the response has been awaited.
				ApiStats stats = ApiStats.get(ApiProxy.getCurrentEnvironment());
				if (stats != null) {
					long around = stats.getApiTimeInMegaCycles() - init;
					if (proc != null) {
						proc.stat((int) around);
					}
					Profiler.incCPU((int) around);

				} else {
					int around = 0;
					if (proc instanceof DataStoreCallProcessor) {
						ICallInterceptor e = ((DataStoreCallProcessor) proc)
								.getInterceptors().get(methodName);
						if (e instanceof QueryInterceptor) {
							QueryInterceptor q = (QueryInterceptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof RemoveInterCeptor) {
							RemoveInterCeptor q = (RemoveInterCeptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof GetInterCeptor) {
							GetInterCeptor q = (GetInterCeptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						else if (e instanceof PutInterceptor) {
							PutInterceptor q = (PutInterceptor) e;
							around = (int) q.getCost();
							Profiler.incCPU(around);
						}
						proc.stat(around);
					}
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return bs;	}

}
