/*
 * Runs the shared ScreenJobsTest checks on Audio472452, expecting the title Hit Songs.
 */
package com.nordeto.jayztopofsong;

public class Audio472452Test extends ScreenJobsTest<Audio472452> {
	@Override
	Class<Audio472452> screen() {
		return Audio472452.class;
	}

	@Override
	String title() {
		return "Hit Songs";
	}
}
