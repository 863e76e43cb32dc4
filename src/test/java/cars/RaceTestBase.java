/*
 * Gives each race test fresh car and video sockets on loopback and points RaceActivity's static
 * settings at them before the activity is built. open() builds the activity through Robolectric
 * and collects what it sent. receive() and drain() read datagrams as text, control() builds the
 * expected control packet, and touch() and idle() drive the UI and main looper. endRace() stops
 * the activity's threads and closes both sockets after each test.
 */
package cars;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the queue screen's part: sets RaceActivity's fields and opens it, with the car and its video server on test-owned sockets. */
@RunWith(RobolectricTestRunner.class)
public abstract class RaceTestBase {

	protected DatagramSocket car, video;
	protected ActivityController<RaceActivity> controller;
	protected RaceActivity activity;

	@Before
	public void queueScreen() throws Exception {
		// Port 0 picks a free port, so runs do not collide; the chosen ports go into portcl and
		// portvid below.
		car = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		video = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		RaceActivity.ipcl = "127.0.0.1";
		RaceActivity.portcl = String.valueOf(car.getLocalPort());
		RaceActivity.ipvid = "127.0.0.1";
		RaceActivity.portvid = String.valueOf(video.getLocalPort());
		RaceActivity.desc = "buggy";
		RaceActivity.seconds = "65";
		RaceActivity.hash = "h1";
		RaceActivity.extras = "0";
		// Every setting is assigned again before each test, so no test depends on what an earlier
		// one changed.
		RaceActivity.wheelLeft = "35";
		RaceActivity.wheelRight = "65";
		RaceActivity.dtcGo = "61";
		RaceActivity.dtcStop = "50";
		RaceActivity.dtcBack = "26";
		RaceActivity.dtc = "50";
		RaceActivity.extra = "0";
		RaceActivity.p1 = "0";
		RaceActivity.p2 = "0";
		RaceActivity.p3 = "0";
		// ShadowMediaPlayer needs a MediaInfo for a data source before it will prepare it, so this
		// supplies a default one for any source.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Opens the race screen and waits until its connect requests are out; returns them, video's then the car's. */
	protected List<List<String>> open() throws Exception {
		controller = Robolectric.buildActivity(RaceActivity.class).setup();
		activity = controller.get();
		// The connect requests go out over about half a second, so 700 ms of real time lets all of
		// them arrive before both sockets are drained.
		Thread.sleep(700);
		List<List<String>> sent = new ArrayList<>();
		sent.add(drain(video));
		sent.add(drain(car));
		return sent;
	}

	@After
	public void endRace() {
		if (activity != null) {
			// activity is null when a test never called open(). Otherwise its thread and the
			// static UDP server are stopped so they do not outlive the test.
			activity.public_thread.interrupt();
			RaceActivity.udpServer.stop_UDP_Server();
		}
		car.close();
		video.close();
	}

	/** The next datagram on the socket, waiting up to two seconds. */
	protected String receive(DatagramSocket socket) throws Exception {
		socket.setSoTimeout(2000);
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			// fail throws, so on a timeout the empty packet below is never returned.
			fail("nothing received");
		}
		return new String(packet.getData(), 0, packet.getLength());
	}

	/** Every datagram the socket gets until it has been quiet for 300 ms. */
	protected List<String> drain(DatagramSocket socket) throws Exception {
		socket.setSoTimeout(300);
		List<String> got = new ArrayList<>();
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		try {
			while (true) {
				socket.receive(packet);
				got.add(new String(packet.getData(), 0, packet.getLength()));
			}
		} catch (SocketTimeoutException e) {
			return got;
		}
	}

	protected static String control(String dtc, String wheel, String d, String e, String f) {
		// For example, control("61", "50", "0", "0", "0") gives A61B61C50D0E0F0G0H0I0J0K000000;
		// dtc fills both A and B.
		return "A" + dtc + "B" + dtc + "C" + wheel + "D" + d + "E" + e + "F" + f + "G0H0I0J0K000000";
	}

	protected static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	protected static void idle(long millis) {
		// idleFor advances the looper's fake clock and runs whatever is due without real time
		// passing, which is why socket-side waits use Thread.sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
