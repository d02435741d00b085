/*
 * Draws a polar sky plot of a satellite pass: range rings, a cross, compass letters, the pass
 * track with arrow markers and a dot for the satellite. On the first onDraw the track is built
 * once, by sampling getAzEl every 60 seconds from the pass start to the pass end. Because of that,
 * setTle, setLocation and setPassTime must be called before the view first draws. Each frame then
 * places the dot at the simulated position or at the live predicted position, and calls invalidate
 * so drawing continues. North is up, east is right, and the horizon is the outer ring.
 */
package com.tallara.android.rfinder.satellite.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathMeasure;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tallara.android.rfinder.R;
import com.tallara.android.rfinder.satellite.engineTLE.TlePredictionEngine;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RadarCanva extends View {

    /********************
     * static var
     ********************/
    private static final String TAG = "[0xNull][RADARVIEW]";

    /********************
     * var
     ********************/
    private int defaultColor = ContextCompat.getColor(getContext(), R.color.color_blue);
    private float scale = getResources().getDisplayMetrics().density; //this value is as mobile screen with dpi, cause an impact of how render canvas as function of screen

    // Radar.........
    private float strokeSize = scale * 2f;
    private int radarColor = ContextCompat.getColor(getContext(), R.color.color_blue);
    /**
     * With 3 rings the radii are radius, 2/3 and 1/3 of it, which under the elevation mapping mark
     * 0°, 30° and 60° elevation.
     */
    private int radarCircleNum = 3;
    private Paint radarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Sweep.........
    private boolean shouldShowSweep = true;
    private int sweepColor = Color.WHITE;
    private float sweepDegrees = 0f;
    private float sweepSpeed = 15f;
    private Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Beacon........
    private boolean shouldShowBeacons = true;
    private int beaconColor = Color.RED;
    /**
     * Radius of the satellite dot, and also the size of the arrow triangle: 7 dp, which is 21 px
     * at density 3.
     */
    private float beaconSize = scale * 7f;
    private Paint beaconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Radar Text.......
    private float radarTextSize = scale * 16f;
    private int radarTextColor = Color.parseColor("#e3fc02");
    private Paint radarTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Pass track
    private boolean isTrackCreated = false;
    /**
     * Built in coordinates relative to the circle center and drawn after the canvas is translated
     * there; isTrackCreated keeps it from being rebuilt.
     */
    private Path trackPath = new Path();
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Triangle shape stamped along trackPath by the path effect on arrowPaint.
     */
    private Path arrowPath = new Path();
    private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Aim
    private boolean shouldShowAim = true;
    private int aimColor = Color.parseColor("#e3fc02");
    private Paint aimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean shouldRotateRadar = true;
    private float azimuth = 0f;
    private float pitch = 0f;
    private float roll = 0f;

    // Satellite properties
    private double latitude;
    private double longitude;
    private double altitude;

    String TLE1;
    String TLE2;

    /**
     * Unix seconds, compared against System.currentTimeMillis()/1000.
     */
    private long start_utc_time = 0;
    private long end_utc_time = 0;

    /**
     * 90 degrees in radians, the full elevation scale: elevation 0 lands on the outer ring and
     * PI_2 at the center.
     */
    private final float PI_2 = (float) Math.PI / 2;
    private final float TWO_PI = (float) Math.PI * 2;

    // Simulation
    float sim_azimuth;
    float sim_elevation;
    int seconds_simulated;
    /**
     * When true, onDraw draws the dot from sim_azimuth/sim_elevation and ignores the pass window;
     * toggled by simulatePass.
     */
    boolean simulate = false;

    public RadarCanva(Context context) {
        super(context);
        init();
    }

    public RadarCanva(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarCanva(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Applies colors, styles and widths once, so onDraw only reuses the prepared Paint objects.
     */
    private void init(){

        radarPaint.setColor(radarColor);
        radarPaint.setStyle(Paint.Style.STROKE);
        radarPaint.setStrokeWidth(strokeSize);

        sweepPaint.setColor(sweepColor);

        beaconPaint.setColor(beaconColor);
        beaconPaint.setStyle(Paint.Style.FILL);

        radarTextPaint.setColor(radarTextColor);
        radarTextPaint.setTextSize(radarTextSize);

        trackPaint.setColor(Color.parseColor("#e3fc02"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeSize);

        arrowPaint.setColor(Color.WHITE);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setStrokeWidth(strokeSize);

        aimPaint.setColor(aimColor);
        aimPaint.setStyle(Paint.Style.STROKE);
        aimPaint.setStrokeWidth(strokeSize);
    }

    public void setScanning(boolean scan){
        this.shouldShowSweep = scan;
    }

    /**
     * Both values are in seconds. The track is built only on the first draw, so a later call does
     * not redraw it; if start equals end the sampling loop never runs and the track stays empty.
     */
    public void setPassTime(long start, long end){
        this.start_utc_time = start;
        this.end_utc_time = end;
    }

    public void setTle( String tle1, String tle2) {
        this.TLE1 = tle1;
        this.TLE2 = tle2;
    }

    /**
     * Degrees; getAzEl converts latitude and longitude to radians on every call.
     */
    public void setLocation(double lat, double longi, double altitude) {
        this.latitude = lat;
        this.longitude = longi;
        this.altitude = altitude;
    }

    /**
     * Degrees; onDraw converts them to radians each frame.
     */
    public void setSimulationPos(float azimuth, float elevation) {
        this.sim_azimuth = azimuth;
        this.sim_elevation = elevation;
    }

    /**
     * The screen radius shrinks linearly with elevation, and x = r_sim·sin(az). For example, az
     * 90°, el 45° and r 300 give r_sim 150 and x 150, so the dot sits halfway out on the east
     * side.
     */
    private float sph2CartX(float az_rad, float el_rad, float r){
        double r_sim = r * (PI_2 - el_rad) / PI_2;
        return (float)(r_sim * Math.cos(PI_2 -az_rad));
    }

    /**
     * y = r_sim·cos(az), so az 0 gives a positive y; callers negate it because screen y grows
     * downward, which puts north at the top.
     */
    private float sph2CartY(float az_rad, float el_rad, float r){
        double r_sim = r * (PI_2 - el_rad) / PI_2;
        return (float)(r_sim * Math.sin(PI_2 -az_rad));
    }

    public void setShowAim(boolean state){
         this.shouldShowAim = state;
    }

    /**
     * The radius is the smaller of the width and height minus 80 px, times 0.48. For example, a
     * 1080×1200 view gives min(1000, 1120)·0.48 = 480.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        //get canvas dimensions
        final float circleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float circleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        //get circle dimensions
        final float radius = Math.min(getWidth() - 80, getHeight() - 80) * 0.48f;
        final float circleX = getPaddingLeft() + (circleWidth / 2f);
        final float circleY = getPaddingTop() + (circleHeight / 2f);

        //create a path if not created
        if(!isTrackCreated) {
            createPassTrajectory(radius);
            createPassTrajectoryArrow();
            isTrackCreated = true;
        }

        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.background));

        // all color and paint element was drawed rear the origin in cartesian coordinates because (360-az) reference
        //1-Draw Radar Circle
        drawRadarCircle(canvas, circleX, circleY, radius);

        //2-Draw Radar Cross
        drawRadarCross(canvas, circleX, circleY, radius);

        drawElementsOfCompass(canvas, circleX, circleY, radius);

        // From here on, the origin is the circle center, matching the coordinates of trackPath and
        // sph2Cart.
        canvas.translate(circleX, circleY);

        //3-Draw the Pass trajectory
        canvas.drawPath(trackPath, trackPaint);
        // The second pass over the same path uses the dash effect, so only the arrow triangles
        // appear on top of the line.
        canvas.drawPath(trackPath, arrowPaint);

        //4-Draw the Satellite as a small dot
        //set the point , this point depend of the azimuth and elevation of the Satellite.
        if(simulate){
            float sim_azRad = (float)Math.toRadians(sim_azimuth);
            float sim_elRad = (float)Math.toRadians(sim_elevation);
            canvas.drawCircle(sph2CartX(sim_azRad, sim_elRad, radius), -sph2CartY(sim_azRad, sim_elRad, radius), beaconSize, beaconPaint);
        }else{
            // The live dot appears only when the current time lies inside the inclusive pass
            // window.
            long now = System.currentTimeMillis()/1000;
            if((now >= start_utc_time) && (now <= end_utc_time)) {
                drawSatellite(canvas, radius);
            }
        }

        // Requesting a redraw on every frame keeps the live dot moving without any timer.
        invalidate();
    }

    private void drawSatellite(Canvas canvas, float radius){


            double[] azel = getAzEl(System.currentTimeMillis()/1000);
            float azimuth = (float)azel[0];
            float elevation = (float)azel[1];

            // A negative (below-horizon) elevation is mirrored to its absolute value, which keeps
            // the dot inside the outer ring.
            if (elevation < 0.0f) {
                elevation *= -1.0f;
            }
            if (azimuth < 0.0f) {
                azimuth *= -1.0f;
            }

            float az_radians = (float)Math.toRadians(azimuth);
            float el_radians = (float)Math.toRadians(elevation);

            canvas.drawCircle(sph2CartX(az_radians, el_radians, radius), -sph2CartY(az_radians, el_radians, radius), beaconSize, beaconPaint);

    }

    /**
     * The pixel offsets 10, 25 and 30 are not scaled by density; they nudge each letter just
     * inside the ring.
     */
    private void drawElementsOfCompass(Canvas canvas, float circleX, float circleY, float radius) {
        int DRAW_RADAR_TEXT_SPACE = 10;

        canvas.drawText("S", (circleX - DRAW_RADAR_TEXT_SPACE), (circleY + radius - DRAW_RADAR_TEXT_SPACE), radarTextPaint);

        canvas.drawText("N", (circleX - DRAW_RADAR_TEXT_SPACE), (circleY - radius + 30), radarTextPaint);

        canvas.drawText("E", (circleX + radius - 30), (circleY + 25), radarTextPaint);

        canvas.drawText("W", (circleX - radius + DRAW_RADAR_TEXT_SPACE), (circleY + 25), radarTextPaint);

    }

    /**
     * Needs trackPath already built, because the dash spacing comes from its length, so onDraw
     * calls createPassTrajectory first.
     */
    private void createPassTrajectoryArrow() {
            // -- Create the path for the Arrow --
            float arrowBodyLenght =  beaconSize;
            float arrowAngle = (TWO_PI / 3);
            // The vertices lie at 120°, 0° and −120° on a circle of radius beaconSize, an
            // equilateral triangle pointing along +x, which the ROTATE style turns along the path
            // tangent.
            arrowPath.moveTo((float)(arrowBodyLenght*Math.cos(arrowAngle)), (float)(arrowBodyLenght*Math.sin(arrowAngle)));
            for(int i=1; i<3; i++){
                float angle = arrowAngle - arrowAngle * i;
                arrowPath.lineTo((float)(arrowBodyLenght*Math.cos(angle)), (float)(arrowBodyLenght*Math.sin(angle)));
            }
            arrowPath.close();

            // -- create the Path effect
            float length = (new PathMeasure(trackPath, false)).getLength();
            float ADVANCE = length/2;
            float ARR_DIM = ADVANCE/2;
            float END = ADVANCE/4;

            // The advance is length/4 and the phase is length/8; a track 800 px long gets a
            // triangle every 200 px, offset by 100 px.
            PathDashPathEffect pathEffect = new PathDashPathEffect(arrowPath, ARR_DIM, END, PathDashPathEffect.Style.ROTATE);
            arrowPaint.setPathEffect(pathEffect);

    }

    /**
     * Samples every 60 seconds, and the last step is clamped to the end time so the loop stops
     * there. For example, start 1000 and end 1150 sample 1000, 1060 and 1120; then now becomes
     * 1150 and the loop exits without sampling the end time.
     */
    private void createPassTrajectory(float radius){

        long now = start_utc_time;
        long last_step = end_utc_time;
        while (now != last_step){
            double[] azel = getAzEl(now);
            Calendar next_step = new GregorianCalendar();
            next_step.setTimeInMillis(now * 1000);
            next_step.add(Calendar.SECOND,60);


            float azimuth = (float)azel[0];
            float elevation = (float)azel[1];
            if (azimuth < 0.0f) {
                azimuth *= -1.0f;
            }
            if (elevation < 0.0f) {
                elevation *= -1.0f;
            }
            float az_radians = (float)Math.toRadians(azimuth);
            float el_radians = (float)Math.toRadians(elevation);
            float x = sph2CartX(az_radians, el_radians, radius);
            float y = sph2CartY(az_radians, el_radians, radius);
            // Only the first sample starts the subpath; each later one extends it.
            if(now == start_utc_time){
                trackPath.moveTo(x, -y);
            }else{
                trackPath.lineTo(x, -y);
            }

            now = next_step.getTimeInMillis()/1000;
            if(now > end_utc_time) now = end_utc_time;
        }


    }

    /**
     * Computes azimuth and elevation of the satellite as seen from the set location.
     *
     * @param time UTC time in seconds
     * @return array with azimuth and elevation in degrees
     */
    private double[] getAzEl(long time){

        double[] azel = new double[2];
        double az;
        double el;

        // lat lon are my coordinates from phone

        Calendar calendar = Calendar.getInstance();
        // Seconds are converted to milliseconds for Calendar.
        calendar.setTimeInMillis(time*1000);

        // Sub-satellite latitude, longitude and altitude
        double[] pos = TlePredictionEngine.getSatellitePosition(
                TLE1,
                TLE2,
                true,
                calendar.getTime()
        );

        // From here is only mathematics to add the Azimuth and Elevation to the final array

        double latitude = this.latitude;
        double longitude = this.longitude;

        double MY_LAT = Math.toRadians(latitude);
        double MY_LON = Math.toRadians(longitude);

        // pos holds the sub-satellite latitude and longitude in degrees, and the altitude in
        // pos[2].
        double SAT_LAT = Math.toRadians(pos[0]);
        double SAT_LON = Math.toRadians(pos[1]);

        double lonDiff = SAT_LON - MY_LON;
        double east =Math.sin(lonDiff)*Math.cos(SAT_LAT);
        double cosMyLat = Math.cos(MY_LAT);
        double sinSatLat =Math.sin(SAT_LAT);
        // East and north components of the initial great-circle bearing from the observer to the
        // sub-satellite point; atan2 returns −180..180, which the next step shifts to 0..360.
        double north = (((cosMyLat)*(sinSatLat)))-((Math.sin(MY_LAT))*(Math.cos(SAT_LAT)))*(Math.cos(lonDiff));

        az = Math.toDegrees(Math.atan2(east,north));

        if (az < 0){
            az = az +360;
        }

        // Adds Earth's mean radius in km to get the satellite's geocentric distance.
        double SAT_ALT = pos[2] + 6371;
        // Great-circle angle between the observer and the sub-satellite point, from the spherical
        // law of cosines.
        double centralAngle = Math.acos((Math.sin(MY_LAT)*(Math.sin(SAT_LAT))) + (Math.cos(MY_LAT)*(Math.cos(SAT_LAT))*(Math.cos(MY_LON - SAT_LON))));
        // Observer-to-satellite distance divided by the geocentric distance, from the plane law of
        // cosines on the Earth-center triangle.
        double sides = Math.sqrt(Math.pow((6371/ SAT_ALT),2)+1-2*((6371/ SAT_ALT)*(Math.cos(centralAngle))));
        // cos(elevation) = sin(centralAngle)/sides, which yields only a magnitude from 0 to 90°;
        // the sign is chosen next by comparing sides with 0.34.
        double elevation = Math.acos((Math.sin(centralAngle)/sides));
        int sign = 1;
        if (sides > 0.34){
            sign = -1;
        }
        el = Math.toDegrees(elevation * sign);

        azel[0] = az;
        azel[1] = el;

        return azel;
    }

    private void drawRadarCircle(Canvas canvas, float circleX, float circleY, float radius){
        for (int i = 0; i < radarCircleNum; i++){
            // With radius 480 the rings are 480, 320 and 160.
            canvas.drawCircle(circleX, circleY, radius-((radius/radarCircleNum)*i), radarPaint);
        }

    }

    private void drawRadarCross(Canvas canvas, float circleX, float circleY, float radius){
        canvas.drawLine((circleX - radius),circleY,
                (circleX + radius),circleY,
                radarPaint);

        // Together with the horizontal line, this forms the north–south and east–west diameters.
        canvas.drawLine(circleX ,(circleY - radius),
                circleX,(circleY + radius),
                radarPaint);
    }

    public void simulatePass(boolean state){
        this.simulate = state;
    }

    public boolean isSimulating(){
        return this.simulate;
    }

    private void drawRadarText(Canvas canvas, float circleX, float circleY){
        for (int i = 0; i < radarCircleNum; i++){
            // Labels 90°, 60° and 30° for i = 0, 1 and 2, stepping upward by circleY/3.
            canvas.drawText(" " + (90/radarCircleNum)*(radarCircleNum - i) + "\u00B0", circleX, circleY-((circleY/radarCircleNum)*i), radarTextPaint);
        }
    }


}
