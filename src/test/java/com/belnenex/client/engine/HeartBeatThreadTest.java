/*
 * Runs HeartBeatThread against an IDevice proxy that answers every call from a fixed script and
 * stops the thread at the script's end. The test checks that the offline callback fires exactly
 * once, on the fifth miss in a row after the last real answer.
 */
package com.belnenex.client.engine;

import com.belnenex.api.IDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatThreadTest {

	@Test
	public void reportsOnceAtTheFifthMissInARow() throws Exception {
		// four misses, an answer that resets the count, then six misses: only poll 10 reports
		final String[] replies = {"", null, "", "", "box up 8s", "", null, "", "", "", ""};
		final AtomicInteger polls = new AtomicInteger();
		final List<Integer> offline = new CopyOnWriteArrayList<Integer>();
		final HeartBeatThread[] thread = new HeartBeatThread[1];
		// stands for the box: answers heartbeats from the script, stops the thread at its end
		IDevice box = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[]{IDevice.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Every proxied call counts as a poll; on poll 11 the thread is told to
						// stop, and that poll's reply is still returned.
						int poll = polls.incrementAndGet();
						if (poll == replies.length) {
							thread[0].stopRunning();
						}
						return replies[poll - 1];
					}
				});
		thread[0] = new HeartBeatThread(box, new HeartBeatThread.Callback() {
			@Override
			public void onDeviceOffline() {
				// Records which poll had just been answered when the callback fired.
				offline.add(polls.get());
			}
		});
		thread[0].startRunning();
		thread[0].join(40000);
		// A thread still alive after the 40 s join would mean stopRunning did not end it.
		assertFalse(thread[0].isAlive());
		assertEquals(Collections.singletonList(10), offline);
	}
}
