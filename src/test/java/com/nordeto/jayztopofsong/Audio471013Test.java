/*
 * Runs the shared ScreenJobsTest checks on Audio471013, expecting the title Top Songs.
 */
package com.nordeto.jayztopofsong;

public class Audio471013Test extends ScreenJobsTest<Audio471013> {
	@Override
	Class<Audio471013> screen() {
		return Audio471013.class;
	}

	@Override
	String title() {
		return "Top Songs";
	}
}
