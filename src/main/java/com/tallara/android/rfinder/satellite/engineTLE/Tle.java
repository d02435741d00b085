package com.tallara.android.rfinder.satellite.engineTLE;

import com.github.amsacode.predict4java.AbstractSatellite;
import com.github.amsacode.predict4java.Satellite;
import com.github.amsacode.predict4java.SatelliteFactory;
import com.github.amsacode.predict4java.TLE;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A two-line element set propagated with SGP4/SDP4 (predict4java). getRV returns the TEME position
 * in km and the velocity in km/s. PassManager builds one for every second it checks, so each pair
 * of lines is parsed once and the propagator is shared by every Tle made from the same lines.
 */
public class Tle {

    private static final int KEPT_SETS = 16;

    private static final Map<String, Satellite> PARSED = new LinkedHashMap<String, Satellite>(KEPT_SETS, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Satellite> eldest) {
            return size() > KEPT_SETS;
        }
    };

    // predict4java keeps the state vectors (already scaled to km and km/s) in private fields
    private static final Field POSITION;
    private static final Field VELOCITY;
    private static final Method[] XYZ = new Method[3];

    static {
        try {
            POSITION = AbstractSatellite.class.getDeclaredField("position");
            VELOCITY = AbstractSatellite.class.getDeclaredField("velocity");
            POSITION.setAccessible(true);
            VELOCITY.setAccessible(true);
            String[] getters = {"getX", "getY", "getZ"};
            for (int i = 0; i < 3; i++) {
                XYZ[i] = POSITION.getType().getDeclaredMethod(getters[i]);
                XYZ[i].setAccessible(true);
            }
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Satellite satellite;

    public Tle(String line1, String line2) {
        String key = line1 + "\n" + line2;
        synchronized (PARSED) {
            Satellite parsed = PARSED.get(key);
            if (parsed == null) {
                parsed = SatelliteFactory.createSatellite(new TLE(new String[]{"SATELLITE", line1, line2}));
                PARSED.put(key, parsed);
            }
            satellite = parsed;
        }
    }

    /**
     * [0] TEME position (km), [1] TEME velocity (km/s) at the given time.
     */
    public double[][] getRV(Date date) {
        synchronized (satellite) {
            satellite.calculateSatelliteVectors(date);
            try {
                return new double[][]{vector(POSITION), vector(VELOCITY)};
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private double[] vector(Field field) throws ReflectiveOperationException {
        Object vector = field.get(satellite);
        return new double[]{(Double) XYZ[0].invoke(vector), (Double) XYZ[1].invoke(vector), (Double) XYZ[2].invoke(vector)};
    }
}
