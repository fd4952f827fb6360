package com.privelor.traps;

public class Profiler {

	// true while the profiler writes out its own data, so that its own API calls go unprofiled
	public static boolean dumping;

	private static long cpu;

	public static synchronized void incCPU(int cost) {
		cpu += cost;
	}

	public static synchronized long getCPU() {
		return cpu;
	}

}
