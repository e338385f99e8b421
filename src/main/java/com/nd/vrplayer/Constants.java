/*
 * Action names and extra keys shared by the player: it broadcasts the play action with package and
 * state extras and listens for the quit action.
 */
package com.nd.vrplayer;

public class Constants {

	/**
	 * 播放的Action
	 */
	public static final String ACTION_PLAY = "com.nd.vr.action.PLAY_PACKAGE";

	/**
	 * 退出当前播放器
	 */
	public static final String ACTION_QUIT_CURRENT_PLAYER = "com.nd.vr.action.QUIT_CURRENT_PLAYER";

	/**
	 * debug调试
	 */
	public static final String KEY_DEBUG = "debug";

	/**
	 * 播放包名key
	 */
	public static final String KEY_PACKAGE = "package";

	/**
	 * 播放 Activity状态的key
	 */
	public static final String KEY_STATE = "state";
}
