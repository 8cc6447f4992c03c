/*
 * Stand-in for docomo's licence service AIDL interface
 * com.docomozemi.lms.navi.service.ILMSServiceCallback: the answer to a licence check. Plain
 * Java, no IPC; Stub is what DocomoAuth subclasses.
 */
package com.docomozemi.lms.navi.service;

import android.os.Bundle;
import android.os.RemoteException;

public interface ILMSServiceCallback {

	void onResponse(boolean result, int errCode, Bundle params) throws RemoteException;

	public static abstract class Stub implements ILMSServiceCallback {
	}
}
