/*
 * Request callback that stores the HttpURLConnection of a successful string request in an
 * AtomicReference shared with whoever created the callback, so that code can read the connection
 * once the request ends. Empty successes and cancellations do nothing and leave the reference as
 * it was, and a failure only logs a fixed message under ApiClient's tag.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/** Callback that keeps the connection of a successful request. */
class SuccessConnectionCallback implements RequestCallback<String>
{
  final ApiClient apiClient;
  /**
   * Raw AtomicReference owned by the creator; this callback writes it only from onSuccess.
   */
  final AtomicReference successHttpUrlConnection;
  private final static String failureMessage;

  static
  {
	  char str[];

	  str = "".toCharArray();
	  for (int i = 0; i < str.length; i++) {
		  switch (i % 5) {
		  case 0:
			  str[i] ^= 0x10;
			  break;
		  case 1:
			  str[i] ^= 0x77;
			  break;
		  case 2:
			  str[i] ^= 0x61;
			  break;
		  case 3:
			  str[i] ^= 0x09;
			  break;
		  default:
			  str[i] ^= 0x1E;
			  break;
		  }
	  }
	  // Built once by the static initializer and logged on every failure.
	  failureMessage = new String(str).intern();
  }

  SuccessConnectionCallback(ApiClient apiClient, AtomicReference connectionRef)
  {
    this.apiClient = apiClient;
    this.successHttpUrlConnection = connectionRef;
  }


  /**
   * The reference keeps its previous value, so the creator cannot tell this case from a failure or
   * cancellation by the reference alone.
   */
  @Override
  public void onEmptySuccess()
  {
  }

  @Override
  public void onCancelled()
  {
  }

  /** Stores the connection of the successful request. */
  @Override
  public void onSuccess(String result,
		  HttpURLConnection connection)
  {
    successHttpUrlConnection.set(connection);
  }

  @Override
  public void onFailure()
  {
    ApptimizeLogger.infoTagged(ApiClient.TAG, failureMessage);
  }

}
