package cars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives on RaceActivity.socket what the video server and the car send back: JPEG frames,
 * shown in RaceActivity.previewRace, and crash reports "CR:/<G>", handed to the listener.
 */
public class UDP_Server {

	/**
	 * Called on the receiving thread, not the UI thread, with G parsed as a decimal integer.
	 */
	public interface OnCrashListener {
		void onCrash(Integer Gavg);
	}

	/**
	 * The receive loop runs only while this is true, so set it before runUdpServer.
	 */
	public boolean Server_aktiv = false;
	private OnCrashListener listener;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public void setOnCrashListener(OnCrashListener listener) {
		this.listener = listener;
	}

	public void runUdpServer() {
		final DatagramSocket socket = RaceActivity.socket;
		Thread thread = new Thread() {
			@Override
			public void run() {
				// 65535 bytes holds any UDP datagram, so a frame is never cut short.
				byte[] buffer = new byte[65535];
				try {
					// A timeout lets the loop see Server_aktiv go false without closing the socket.
					socket.setSoTimeout(500);
					// openUDP replaces the socket on a reconnect; the new server takes over then.
					while (Server_aktiv && socket == RaceActivity.socket) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						try {
							socket.receive(packet);
						} catch (SocketTimeoutException e) {
							continue;
						}
						received(packet.getData(), packet.getLength());
					}
				} catch (IOException e) {
					C.log("UDP_Server stopped: " + e);
				}
			}
		};
		// A daemon thread does not keep the process alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

	private void received(byte[] data, int length) {
		// JPEG data begins with the bytes FF D8; anything else is read as text.
		if (length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
			final Bitmap frame = BitmapFactory.decodeByteArray(data, 0, length);
			// A control touch more than five seconds after this reconnects the video (see
			// VideoAndCrashTest).
			RaceActivity.milisVidPrev = System.currentTimeMillis();
			// Views may change only on the main thread.
			uiHandler.post(new Runnable() {
				public void run() {
					RaceActivity.previewRace.setImageBitmap(frame);
					RaceActivity.centerWait.setVisibility(View.GONE);
				}
			});
			return;
		}
		String text = new String(data, 0, length).trim();
		if (text.startsWith("CR:/") && listener != null) {
			try {
				// "CR:/60" gives onCrash(60); a non-number is logged and dropped.
				listener.onCrash(Integer.valueOf(text.substring(4)));
			} catch (NumberFormatException e) {
				C.log("Bad crash report: " + text);
			}
		}
	}

	public void stop_UDP_Server() {
		// The loop notices within its 500 ms timeout; the socket stays open.
		Server_aktiv = false;
	}
}
