package com.elravo.myrailway;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Base of the Facebook request listeners: subclasses handle the response, and errors they do not
 * handle are logged.
 */
public abstract class BaseRequestListener {
	public abstract void onComplete(String response, Object state);

	public void onIOException(IOException e, Object state) {
		ESLog.e("RailroadJava", "Facebook request failed: " + e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		ESLog.e("RailroadJava", "Facebook request has a bad URL: " + e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		ESLog.e("RailroadJava", "Facebook request found nothing: " + e);
	}
}
