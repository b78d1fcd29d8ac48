/*
 * Gives the client and the server the shared settings and a way to clear the mediator's role.
 */
package biz.dalvetix.unity.bluetoothmediator;

/**
 * What the client and the server are given: the settings, and a call for when they stop.
 */
interface MediatorListener {
	MediatorSettings getSettings();

	void onMediatorStopped();
}
