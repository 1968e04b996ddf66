package com.privenex.rapidos.server;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.privenex.rapidos.App;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import static com.privenex.rapidos.server.ActivationJobsSupport.*;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: with proximity activation on, covering the sensor toggles the service's activation; a
 * screen-off or a call cancels.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximityJobTest {

    private ServiceController<MainServer> mServer;
    private MainServer mMain;
    private Sensor mSensor;

    @Before
    public void setUp() throws Exception {
        resetAppState();
        mSensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(mSensor).setMaximumRange(5f);
        shadowOf(sensorManager()).addSensor(mSensor);
        App.getActivationPrefHelper().setEnableProximityActivation(true);
        mServer = startServer();
        mMain = mServer.get();
    }

    @After
    public void tearDown() {
        mServer.destroy();
    }

    @Test
    public void coveringTheSensorTogglesActivation() throws Exception {
        sense(0f);
        pass(400);
        waitFor(mMain::isActivated);
        sense(5f);
        Thread.sleep(600); // the detector ignores a new cover for 500 ms (wall clock) after an uncover
        sense(0f);
        pass(400);
        waitFor(() -> !mMain.isActivated());
    }

    /**
     * Only a reading under a fifth of the sensor's range covers; a screen-off or a ringing call
     * deactivates; during a call, or with proximity activation switched off, covering does nothing.
     */
    @Test
    public void screenOffOrCallCancelsAndOnlyNearReadingsCover() throws Exception {
        sense(2f);
        assertStaysDeactivated();
        sense(0.5f);
        pass(400);
        waitFor(mMain::isActivated);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> !mMain.isActivated());
        sense(5f);
        sense(0f);
        pass(400);
        waitFor(mMain::isActivated);
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitFor(() -> !mMain.isActivated());

        sense(5f);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        sense(0f);
        assertStaysDeactivated();

        audio.setMode(AudioManager.MODE_NORMAL);
        App.getActivationPrefHelper().setEnableProximityActivation(false);
        sense(5f);
        sense(0f);
        assertStaysDeactivated();
    }

    /** Lets the service's clock run past the 350 ms cover check, then gives its thread time. */
    private void assertStaysDeactivated() throws InterruptedException {
        pass(400);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mMain.isActivated());
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    private void sense(float distance) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(mSensor).setValues(new float[] { distance }).build());
    }
}
