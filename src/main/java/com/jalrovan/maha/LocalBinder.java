/*
 * Lets a client bound in the same process reach the Service object directly, by casting the
 * returned IBinder back to LocalBinder.
 */
package com.jalrovan.maha;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class LocalBinder extends Binder
{
	private final Service service;

	public LocalBinder(Service service)
	{
		this.service = service;
	}

	public Service getService()
	{
		return service;
	}
}
