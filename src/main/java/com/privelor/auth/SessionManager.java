package com.privelor.auth;

public class SessionManager {

	// true while the session manager does its own API work
	private static boolean working;

	public static boolean isWorking() {
		return working;
	}

	public static void setWorking(boolean working) {
		SessionManager.working = working;
	}

}
