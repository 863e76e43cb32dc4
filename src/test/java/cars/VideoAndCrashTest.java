/*
 * Plays the video server and car sending to the app. toApp() sends a datagram from the video
 * socket to RaceActivity.socket, gives UDP_Server's receive thread real time, then runs the main
 * looper so the posted UI update lands. The tests cover a JPEG frame replacing the spinner, a
 * reconnect after more than five seconds without frames, and crash reports costing coins.
 */
package cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VideoAndCrashTest extends RaceTestBase {

	/** Sends a datagram from the video server's socket to the app's socket. */
	private void toApp(byte[] data) throws Exception {
		video.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), RaceActivity.socket.getLocalPort()));
		Thread.sleep(300);
		idle(100);
	}

	@Test
	public void videoFrameShowsAndHidesTheSpinner() throws Exception {
		open();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 64 by 48 image written as JPEG starts with the bytes FF D8, which is how
		// UDP_Server tells frames from text.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		long before = System.currentTimeMillis();
		toApp(jpeg.toByteArray());
		assertEquals(64, ((BitmapDrawable) RaceActivity.previewRace.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, RaceActivity.centerWait.getVisibility());
		assertTrue(RaceActivity.milisVidPrev >= before);
	}

	@Test
	public void controlTouchAfterFiveSecondsWithoutVideoReconnects() throws Exception {
		open();
		int oldPort = RaceActivity.socket.getLocalPort();
		// Six seconds since the last frame is past the five seconds the test name gives, so the
		// next control touch should reconnect.
		RaceActivity.milisVidPrev = System.currentTimeMillis() - 6000;
		touch(RaceActivity.pedalGas, MotionEvent.ACTION_DOWN);
		touch(RaceActivity.pedalGas, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, RaceActivity.centerWait.getVisibility());
		video.setSoTimeout(2000);
		DatagramPacket connect = new DatagramPacket(new byte[2048], 2048);
		video.receive(connect);
		assertTrue(new String(connect.getData(), 0, connect.getLength()).startsWith("CN:/h1/"));
		// A different source port shows that the connect came from a new socket.
		assertNotEquals(oldPort, connect.getPort());
		// The reconnect sends its last request after 500 ms: let it go before the next test.
		Thread.sleep(700);
	}

	@Test
	public void crashTakesFiftyCoinsWhenThereAreFifty() throws Exception {
		open();
		RaceActivity.bonus_coins.setText("00100");
		// With 100 coins, a crash report of 60 takes 50 and turns the count red, and the vibrator
		// is expected to run for 120 ms. With 30 coins, the second report leaves the count
		// unchanged.
		toApp("CR:/60".getBytes());
		assertEquals("00050", RaceActivity.bonus_coins.getText().toString());
		assertEquals(activity.getColor(R.color.text_red), RaceActivity.bonus_coins.getCurrentTextColor());
		idle(2000);
		// The failure image fades out, then tells the player again how to steer.
		assertEquals(View.GONE, RaceActivity.failure.getVisibility());
		assertEquals(activity.getString(R.string.usesensor), ShadowToast.getTextOfLatestToast());
		assertEquals(120, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		RaceActivity.bonus_coins.setText("00030");
		toApp("CR:/60".getBytes());
		assertEquals("00030", RaceActivity.bonus_coins.getText().toString());
	}
}
