/*
 * Runs the shared ScreenJobsTest checks on Audio472457, expecting the title Classic Songs.
 */
package com.nordeto.jayztopofsong;

public class Audio472457Test extends ScreenJobsTest<Audio472457> {
	@Override
	Class<Audio472457> screen() {
		return Audio472457.class;
	}

	@Override
	String title() {
		return "Classic Songs";
	}
}
