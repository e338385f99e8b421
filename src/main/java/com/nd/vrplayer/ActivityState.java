/*
 * Lifecycle stages, each holding the string key sent as a broadcast's state extra.
 */
package com.nd.vrplayer;

public enum ActivityState {
	/**
	 * Activity 的生命周期
	 */
	CREATE("create"), PAUSE("pause"), DESTROY("destroy");

	private String key;

	public String getKey() {
		return key;
	}

	private ActivityState(String key) {
		this.key = key;
	}
}
