package ch.ethz.disco.throwapp.motion;

/**
 * Events, in order, that one detected throw produces.
 */
public enum MotionEvent {
	
	/**
	 * Phone was initialized.
	 */
	INITIALIZATION,
	/**
	 * The time when a nonzero vertical acceleration was first detected.
	 * The data is delivered in the form <correction factor>.
	 */
	LAUNCH,
	
	/**
	 * The acceleration changed its sign and the phone left the hand. The data is
	 * delivered in the form <initial speed> and <time to peak in ms>.
	 */
	TAKEOFF,
	
	/**
	 * The assumed peak. The timestamp is the takeoff time plus the time to peak.
	 */
	PEAK,

	/**
	 * The assumed touch down time. The data is delivered in the form 
	 * <hang time> and <new correction factor>
	 */
	TOUCHDOWN,
	
	/**
	 * The phone has reached the wanted orientation.
	 */
	ORIENTED;

}
