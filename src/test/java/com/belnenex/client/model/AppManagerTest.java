/*
 * Tests AppManager's reading of the app list, both from a box reply and from the cache file, with
 * the test class itself as the Callback. The reply layout is little-endian: a 4-byte total length
 * that counts itself, then per app a length-prefixed name, package, version name, version code and
 * icon. onAppList records each delivery, and answer waits for one, checks its success flag and
 * clears mSuccess so the next call can be awaited. tearDown removes the callback, because
 * AppManager is a singleton shared with other tests.
 */
package com.belnenex.client.model;

import com.belnenex.client.Consts;
import com.belnenex.client.Host;
import com.belnenex.client.bean.AppItem;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppManagerTest implements AppManager.Callback {
	private final AppManager mManager = AppManager.getSingleton();
	private final File mCache = new File(Consts.APP_CACHE_PATH);
	private TvBox mBox;
	private Boolean mSuccess;
	private List<AppItem> mItems;
	private List<AppItem> mDelivered;

	@Override
	public void onAppList(boolean success, List<AppItem> appItems) {
		mDelivered = appItems;
		// The list is copied so that mDelivered keeps the very list handed over, which later loads
		// must leave untouched.
		mItems = appItems == null ? null : new ArrayList<>(appItems);
		mSuccess = success;
	}

	@After
	public void tearDown() {
		mManager.setAppCallback(null);
		if (mBox != null) {
			mBox.stop();
		}
	}

	/**
	 * Waits up to 5000 ms for a delivery, checks its flag, and resets mSuccess to null so the next
	 * answer call waits for a new delivery.
	 */
	private List<AppItem> answer(boolean success) throws Exception {
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mSuccess != null;
			}
		}));
		assertEquals(success, mSuccess);
		mSuccess = null;
		return mItems;
	}

	/**
	 * Writes data as the cache file and has AppManager parse it from there.
	 */
	private List<AppItem> load(byte[] data, boolean success) throws Exception {
		Files.write(mCache.toPath(), data);
		mManager.loadFromFile();
		return answer(success);
	}

	@Test
	public void replyLayouts() throws Exception {
		mBox = Host.startBox();
		Host.connect();
		mManager.setAppCallback(this);
		mCache.delete();
		// With the cache deleted the list comes from the box, and afterwards the raw reply sits in
		// the cache file.
		mManager.listApps(Host.app());
		List<AppItem> apps = answer(true);
		List<AppItem> delivered = mDelivered;
		assertEquals(4, apps.size());
		assertEquals("AppItem <Video Player - com.standin.video - 2.1.0 - 21>", apps.get(0).toString());
		assertEquals("AppItem <Settings - com.standin.settings - 1.0 - 1>", apps.get(3).toString());
		byte[] reply = Files.readAllBytes(mCache.toPath());

		// A total of 4 covers only the length header, so this is a successful load of zero apps.
		assertEquals(0, load(new byte[]{4, 0, 0, 0}, true).size());
		// the list handed over before is left as it was
		assertEquals(4, delivered.size());
		// a version code field wider than 4 bytes: the int is its first 4 bytes
		byte[] wide = {39, 0, 0, 0, 1, 0, 0, 0, 'A', 3, 0, 0, 0, 'a', '.', 'b', 1, 0, 0, 0, '1',
				8, 0, 0, 0, 7, 0, 0, 0, 9, 9, 9, 9, 2, 0, 0, 0, 5, 6};
		// The total of 39 is the 4-byte header plus a 35-byte body. The name has length 1 ("A"),
		// the package length 3 ("a.b") and the version name length 1 ("1"). The code field has
		// length 8, so 7 is read and the four 9s are skipped. Last comes a 2-byte icon, 5 and 6.
		apps = load(wide, true);
		assertEquals("AppItem <A - a.b - 1 - 7>", apps.get(0).toString());
		assertArrayEquals(new byte[]{5, 6}, apps.get(0).getAppIcon());
		// One byte short of the declared total makes the load fail with a null list.
		assertNull(load(Arrays.copyOf(reply, reply.length - 1), false));

		// no answer from the box: a failure, and the cached reply is kept
		mBox.stop();
		Files.write(mCache.toPath(), reply);
		// The box is stopped, so listApps fails with a null list, and the cache still holds the
		// earlier reply byte for byte.
		mManager.listApps(Host.app());
		assertNull(answer(false));
		assertArrayEquals(reply, Files.readAllBytes(mCache.toPath()));
	}
}
