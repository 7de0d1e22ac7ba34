package com.elbetor.sickbricks;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the kernel at a fixed rate with the latest accelerometer reading, given in g with the sign
 * inverted.
 */
public class KandSensors implements SensorEventListener, Runnable {

private SensorManager manager;
private ScheduledExecutorService sheduler;
private static Context appContext;
private static Kernel ker;
private float dx; // acceleration along X-axis, in g
private float dy; // acceleration along Y-axis, in g
private float dz; // acceleration along Z-axis, in g
	
public KandSensors(int frequency)
	{
	super();
//  Utilisation de l'accelerometre si frequency>0
		if (frequency>0)
		{
		// appContext must be set through setContext before a sensor-enabled instance is built.
		manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		manager.registerListener(this, 
		manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		sheduler =Executors.newScheduledThreadPool(1);
		// The period is in microseconds, e.g. a frequency of 50 gives 20000 µs. A frequency above
		// 1000000 gives a period of 0, which scheduleAtFixedRate rejects.
		sheduler.scheduleAtFixedRate(this, 1000000/frequency, 1000000/frequency, TimeUnit.MICROSECONDS);
		}
		// Defaults used until the first sensor event arrives, and the only values when the
		// accelerometer is off.
		dx=1;
        dy=1;
        dz=1;
	}
	public static void setContext(Context context)
	{
	appContext=context;	
	}
	public static void setKernel(Kernel kernel)
	{
		ker=kernel;	
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Rien a faire, la precision n'est pas utilisee.
	}
//
//   Gestion acceleration (donne un signal en m/s2)
//	
	public void onSensorChanged(SensorEvent event) {

		// "Event" contient 3 valeurs, accelerations en X, Y et Z
		// en m/s2
		
		// Conversion des determinations de l'acceleration en g.
		dx=-event.values[0]/SensorManager.GRAVITY_EARTH;
		dy=-event.values[1]/SensorManager.GRAVITY_EARTH;
		dz=-event.values[2]/SensorManager.GRAVITY_EARTH;

	}

	@Override
	public void run() {
        // A true return means the kernel wants a pause. Sensors are switched off while the
        // scheduler thread polls every 5 s; fixed-rate runs missed meanwhile are not run in
        // parallel.
        if (ker.GyroUpdateHandler(dx,dy,dz))
        {
    		// mise en pause demandee
        	// desactivation des capteurs
        	manager.unregisterListener(this);
        	// on boucle tant que la pause est demandee par le kernel
        	while (ker.GyroUpdateHandler(dx,dy,dz))
        	{
        		try { Thread.sleep(5*1000); } // en milisecondes
        		catch (Exception e) { Log.e("KERNEL", "Sensors Thead.sleep Exception: " + e.getMessage());}
          	}
        	// on a quitte la pause, remise en route des capteurs
        	manager.registerListener(this, 
       		    manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }	
	}
}
