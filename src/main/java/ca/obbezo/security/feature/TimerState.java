/*
 * The two states that FeaturePoller switches between in start and stop.
 */
package ca.obbezo.security.feature;

enum TimerState {
  RUNNING,
  IDLE
}
