/*
 * Stand-in for docomo's licence service AIDL interface
 * com.docomozemi.lms.navi.service.ILMSService. No licence service exists here, so the stand-in
 * always refuses: Stub.asInterface returns, for any binder (or none), a service whose
 * initializeContentsApp answers onResponse(false, ERROR_NO_SERVICE, null) at once.
 */
package com.docomozemi.lms.navi.service;

import android.os.IBinder;
import android.os.RemoteException;

public interface ILMSService {

	void initializeContentsApp(String packageName, ILMSServiceCallback callback)
			throws RemoteException;

	public static abstract class Stub implements ILMSService {
		/** The error code of every refusal. */
		public static final int ERROR_NO_SERVICE = -1;

		public static ILMSService asInterface(IBinder binder) {
			return new ILMSService() {
				@Override
				public void initializeContentsApp(String packageName,
						ILMSServiceCallback callback) throws RemoteException {
					callback.onResponse(false, ERROR_NO_SERVICE, null);
				}
			};
		}
	}
}
