/* Stand-in for the owner of the task queue in Alipay's security SDK (com.alipay.apmobilesecuritysdk.g.b):
   the queue that QueueRunner drains, and the call that tells the owner the queue is done. */
package com.alipay.apmobilesecuritysdk.g;

import android.util.Log;

import java.util.LinkedList;

public class b {

	public static final String TAG = "apmobilesecuritysdk";

	final LinkedList<Runnable> c = new LinkedList<Runnable>();

	static void access$1600(b owner) {
		Log.d(TAG, "queue done, " + owner.c.size() + " left");
	}
}
