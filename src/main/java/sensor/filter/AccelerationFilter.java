/*
 * For each of the three axes of a sensor event, sums the absolute change between consecutive
 * readings while a direction condition holds, and calls onStep when that sum passes 1, then resets
 * it. A single event can call onStep up to three times, once per axis.
 */
package sensor.filter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class AccelerationFilter implements SensorEventListener {


    private double[] lastValues = new double[3];
    private boolean []wasRising = new boolean[3];
    private double[] accumulated = new double[3];

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {



        for (int i = 0; i < 3; ++i)
        {
            // The sum continues when the last and current moves both did not increase, or when the
            // last move increased and the current value is positive. Otherwise it restarts from
            // this change alone.
            if ((wasRising[i] && lastValues[i] - event.values[i] >= 0) ||
                    (!wasRising[i] && event.values[i] > 0f) ){

                accumulated[i] += Math.abs(event.values[i] - lastValues[i]);
                if(accumulated[i] > 1)
                {
                    onStep();
                    // reset
                    accumulated[i] = 0;
                }
            }
            else
            {
                // reset
                accumulated[i] = Math.abs(event.values[i] - lastValues[i]);
            }

            // Despite its name, this is true when the value fell or stayed level.
            wasRising[i] = (lastValues[i] - event.values[i] >= 0) ;

            lastValues[i] = event.values[i];
        }
    }

    // 累计变化超过阈值时调用,由子类覆盖
    public void onStep() {

    }
}
