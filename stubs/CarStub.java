/*
 * Stand-in for the remote-controlled car and its camera's video server: a device, not rebuilt here.
 * Run: java stubs/CarStub.java [controlPort videoPort]  (RaceActivity's defaults: 1001 and 2001)
 * It prints each control packet it gets. A video connect request "CN:/<hash>/<width>/<height>/..."
 * makes it send plain solid JPEG frames of that size back to the sender for 30 seconds.
 * A typed line "crash N" sends the crash report "CR:/N" to the app.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import javax.imageio.ImageIO;

public class CarStub {

	static volatile SocketAddress app;
	static volatile int width = 320, height = 240;
	static volatile long streamUntil = 0;

	public static void main(String[] args) throws Exception {
		DatagramSocket control = new DatagramSocket(args.length > 0 ? Integer.parseInt(args[0]) : 1001);
		DatagramSocket video = new DatagramSocket(args.length > 1 ? Integer.parseInt(args[1]) : 2001);
		System.out.println("car: control on " + control.getLocalPort() + ", video on " + video.getLocalPort());
		receive(control, false);
		receive(video, true);
		stream(video);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words.length == 2 && words[0].equals("crash") && app != null) {
				byte[] report = ("CR:/" + Integer.parseInt(words[1])).getBytes();
				control.send(new DatagramPacket(report, report.length, app));
				System.out.println("car: sent CR:/" + words[1]);
			}
		}
	}

	static void receive(DatagramSocket socket, boolean isVideo) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[2048];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (Exception e) {
					return;
				}
				String text = new String(packet.getData(), 0, packet.getLength());
				app = packet.getSocketAddress();
				System.out.println((isVideo ? "video: " : "control: ") + text);
				String[] parts = text.split("/");
				if (isVideo && text.startsWith("CN:/") && parts.length > 3) {
					width = Math.max(1, Integer.parseInt(parts[2]));
					height = Math.max(1, Integer.parseInt(parts[3]));
					streamUntil = System.currentTimeMillis() + 30000;
				}
			}
		});
		thread.start();
	}

	static void stream(DatagramSocket video) {
		Thread thread = new Thread(() -> {
			for (int frame = 0;; frame++) {
				try {
					Thread.sleep(200);
					if (System.currentTimeMillis() < streamUntil) {
						BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
						Graphics2D g = image.createGraphics();
						g.setColor(Color.getHSBColor((frame % 50) / 50f, 0.6f, 0.8f));
						g.fillRect(0, 0, width, height);
						g.dispose();
						ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
						ImageIO.write(image, "jpg", jpeg);
						video.send(new DatagramPacket(jpeg.toByteArray(), jpeg.size(), app));
					}
				} catch (Exception e) {
					System.out.println("video: " + e);
				}
			}
		});
		thread.start();
	}
}
