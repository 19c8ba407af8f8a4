/*
 * Phases of the throw detector: at rest, accelerating, in free fall.
 */
package ch.ethz.disco.throwapp.motion.impl;

enum MotionState {
	REST,
	ACCELERATION,
	FREEFALL
}
