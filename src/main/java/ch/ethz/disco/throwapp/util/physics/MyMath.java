package ch.ethz.disco.throwapp.util.physics;

import android.util.Log;

import java.lang.reflect.Array;

public class MyMath {
    /**
     * Loops over the length of a, so b must be at least as long.
     */
    public static boolean equalFTol(float[] a, float[] b, float t){
        boolean equal = true;
        for(int i = 0; i < Array.getLength(a); i++){
            if( Math.abs(a[i] - b[i]) > t){
                equal = false;
                break;
            }
        }
        return equal;
    }
    public static boolean angleInTol(float[] a, float[] b, float t){
        double lhs = 0d;
        double lal = 0d;
        double lbl = 0d;
        for(int i = 0; i < Array.getLength(a); i++){
            lhs += a[i]*b[i];
            lal += a[i]*a[i];
            lbl += b[i]*b[i];
        }
        // A zero vector, or rounding past ±1, gives NaN and so returns false.
        double v = lhs / (Math.sqrt(lal) * Math.sqrt(lbl));
        Log.v("Angle", "" + Math.acos(v));
        return Math.acos(v)<t;
    }
}
