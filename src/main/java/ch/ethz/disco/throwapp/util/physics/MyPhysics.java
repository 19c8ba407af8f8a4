package ch.ethz.disco.throwapp.util.physics;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.integration.SimpsonIntegrator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;
import org.apache.commons.math3.exception.NumberIsTooSmallException;

public class MyPhysics {
    public static double GRAVITY = 9.81;

    /**
     * Approximates the speed by integrating the gravity-corrected acceleration
     * over the whole time range. Subtracts gravity from the given array in place.
     * @param timestamps sample times
     * @param acc acceleration values at the sample times
     * @return integral of the acceleration, or 0 if there are too few samples
     */
    public static double speedFromAcc(double[] timestamps, double[] acc){
        UnivariateInterpolator interpolator = new SplineInterpolator();
        // This changes the caller's array, so passing the same array again subtracts gravity
        // twice.
        for(int i = 0; i < acc.length; i++){
            acc[i] -= GRAVITY;
        }
        UnivariateFunction function;
        try {
            // Timestamps must strictly increase and match acc in length. Only the too-few-points
            // error is caught.
            function = interpolator.interpolate(timestamps, acc);
        } catch (NumberIsTooSmallException e) {
            return 0d;
        }
        SimpsonIntegrator integrator = new SimpsonIntegrator();
        // Gives no real cap on evaluations, but the integrator's own iteration limit still
        // applies.
        int evals = Integer.MAX_VALUE; // max num of evals
        double result = integrator.integrate(evals, function, timestamps[0], timestamps[timestamps.length-1]);
        return result;
    }
}
