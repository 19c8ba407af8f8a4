/*
 * Compares float vectors: one method checks each component against a tolerance, the other checks
 * the angle between two vectors, in radians, against a threshold.
 */
package ch.ethz.disco.throwapp.util.physics;

import android.util.Log;

public class MyMath {
    public static boolean equalFTol(float[] a, float[] b, float t){
        boolean equal = true;
        // Iterates over a's length, so b must be at least as long.
        for(int i = 0; i < a.length; i++){
            if( Math.abs(a[i] - b[i]) > t){
                equal = false;
                break;
            }
        }
        return equal;
    }
    public static boolean angleInTol(float[] a, float[] b, float t){
        double dotProduct = 0d;
        double squaredLengthA = 0d;
        double squaredLengthB = 0d;
        for(int i = 0; i < a.length; i++){
            dotProduct += a[i]*b[i];
            squaredLengthA += a[i]*a[i];
            squaredLengthB += b[i]*b[i];
        }
        // A zero-length vector gives NaN here, so the comparison returns false.
        double v = dotProduct / (Math.sqrt(squaredLengthA) * Math.sqrt(squaredLengthB));
        Log.v("Angle", "" + Math.acos(v));
        return Math.acos(v)<t;
    }
}
