package com.gmail.g30310.HachuDen01;

/** Reads back what the app handed to the engine stand-in (stubs/libHachuDen01.c). */
class EngineProbe {
	static {
		System.loadLibrary("HachuDen01");
	}
	static native String commands();
	static native String lastDrag();
}
