/*
 * Drives RaceActivity's controls with synthetic touches and sensor events and checks the control
 * datagram each one sends to the test's car socket, using the packets that control() builds. Each
 * test first calls open(), which has already drained the connect traffic. It then reads packets
 * one at a time with receive(), or empties the socket with drain() so that one button's leftovers
 * never reach the next assertion.
 */
package cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

public class ControlsTest extends RaceTestBase {

	private static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;

	@Test
	public void gasAndBrakePedals() throws Exception {
		open();
		touch(RaceActivity.pedalGas, DOWN);
		// With the base defaults dtcGo 61, dtcStop 50 and dtcBack 26, pressing gas sends
		// A61B61C50..., and releasing it returns to the stop value 50.
		assertEquals(control("61", "50", "0", "0", "0"), receive(car));
		touch(RaceActivity.pedalGas, UP);
		assertEquals(control("50", "50", "0", "0", "0"), receive(car));
		touch(RaceActivity.pedalBrake, DOWN);
		assertEquals(control("26", "50", "0", "0", "0"), receive(car));
		// While the brake stays down, the speed is expected to alternate between dtcBack and
		// dtcStop at each 100 ms of looper time: 26, then 50, then 26 again.
		idle(100);
		assertEquals(control("50", "50", "0", "0", "0"), receive(car));
		idle(100);
		assertEquals(control("26", "50", "0", "0", "0"), receive(car));
	}

	@Test
	public void steeringButtonsWithoutGyroscope() throws Exception {
		open();
		// No sensors are added to the shadow SensorManager here, so the wheel view is expected to
		// stay hidden and the two side buttons steer.
		assertEquals(View.GONE, RaceActivity.wheelSteer.getVisibility());
		String[] wheels = {"11", "33"};
		View[] buttons = {RaceActivity.race_tank_left, RaceActivity.race_tank_right};
		for (int i = 0; i < buttons.length; i++) {
			touch(buttons[i], DOWN);
			assertEquals(control("50", wheels[i], "0", "0", "0"), receive(car));
			touch(buttons[i], UP);
			assertEquals(control("50", "50", "0", "0", "0"), receive(car));
			idle(200);
			drain(car);
		}
	}

	@Test
	public void tiltSteeringMapsPitchOntoWheelRange() throws Exception {
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		// Both sensors are added before open() so the screen finds them at start-up. The test then
		// expects the tilt toast and a side button that no longer takes clicks.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		sensors.addSensor(rotation);
		open();
		assertEquals(activity.getString(R.string.usesensor), ShadowToast.getTextOfLatestToast());
		assertFalse(RaceActivity.race_tank_right.isClickable());
		RaceActivity.milisPrevSensor = 0L;
		// 30 degrees about the x axis: a pitch of -30, 80 of 100 steps towards wheelRight.
		float x = (float) Math.sin(Math.toRadians(15)), w = (float) Math.cos(Math.toRadians(15));
		// The quaternion (x, 0, 0, w) with a 15 degree half-angle is a 30 degree turn about x. 80
		// of 100 steps from wheelLeft 35 to wheelRight 65 gives 35 + 0.8 * 30 = 59.
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {x, 0, 0, w}).build());
		assertEquals(control("50", "59", "0", "0", "0"), receive(car));
	}

	@Test
	public void headlightTogglesDAndF() throws Exception {
		RaceActivity.extras = "100000000000000";
		open();
		assertEquals(View.VISIBLE, RaceActivity.beamLight.getVisibility());
		touch(RaceActivity.beamLight, DOWN);
		// Only ACTION_DOWN is sent, so each press toggles: the first sets both the D and F fields
		// to 1, and the second sets both back to 0.
		assertEquals(control("50", "50", "1", "0", "1"), receive(car));
		assertEquals(activity.getString(R.string.headlight_on), ShadowToast.getTextOfLatestToast());
		touch(RaceActivity.beamLight, DOWN);
		assertEquals(control("50", "50", "0", "0", "0"), receive(car));
	}

	@Test
	public void tankButtonsWithoutGyroscope() throws Exception {
		RaceActivity.desc = "tank";
		open();
		View[] buttons = {RaceActivity.race_tank_forward, RaceActivity.race_tank_back, RaceActivity.race_tank_left,
				RaceActivity.race_tank_right, RaceActivity.race_tank_tilt, RaceActivity.race_tank_fire};
		String[] pressed = {control("61", "50", "0", "0", "0"), control("26", "50", "0", "0", "0"),
				control("50", "23", "0", "0", "0"), control("50", "43", "0", "0", "0"),
				control("50", "50", "0", "1", "0"), control("50", "50", "0", "0", "1")};
		for (int i = 0; i < buttons.length; i++) {
			touch(buttons[i], DOWN);
			assertEquals(pressed[i], receive(car));
			touch(buttons[i], UP);
			idle(300);
			drain(car);
		}
	}

	@Test
	public void gasAfterTwentySecondsCountsFiftyBonusCoinsInGold() throws Exception {
		open();
		// Setting milisBonus 21 s back puts the race past the twenty seconds the test name gives.
		// Three seconds of held gas then shows 50 coins in the coins colour, and the count stays
		// at 50 after release.
		RaceActivity.milisBonus = System.currentTimeMillis() - 21000;
		touch(RaceActivity.pedalGas, DOWN);
		idle(3000);
		assertEquals("00050", RaceActivity.bonus_coins.getText().toString());
		assertEquals(activity.getColor(R.color.coins), RaceActivity.bonus_coins.getCurrentTextColor());
		touch(RaceActivity.pedalGas, UP);
		idle(3000);
		assertEquals("00050", RaceActivity.bonus_coins.getText().toString());
	}

	@Test
	public void touchesAfterTheRaceSendNothing() throws Exception {
		open();
		// An empty seconds value marks the race as over. After that, neither pedal nor steering
		// touches may send anything.
		RaceActivity.seconds = "";
		touch(RaceActivity.pedalGas, DOWN);
		touch(RaceActivity.race_tank_left, DOWN);
		idle(300);
		assertTrue(drain(car).isEmpty());
	}

	@Test
	public void udpClientSendsThroughTheRaceSocketOnly() throws Exception {
		// UDP_Client must send only through RaceActivity.socket: with it null the car gets
		// nothing, and once a socket is set the text "A2" arrives unchanged.
		RaceActivity.socket = null;
		new UDP_Client().send("A1", "127.0.0.1", RaceActivity.portcl);
		assertTrue(drain(car).isEmpty());
		RaceActivity.socket = new java.net.DatagramSocket();
		new UDP_Client().send("A2", "127.0.0.1", RaceActivity.portcl);
		assertEquals("A2", receive(car));
		RaceActivity.socket.close();
	}
}
