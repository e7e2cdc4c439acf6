package com.nordeto.jayztopofsong;

final class ResourceIds {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
