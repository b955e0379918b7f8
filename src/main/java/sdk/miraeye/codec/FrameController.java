/*
 * Thins frames by splitting each wall-clock second into frameRate slots and letting at most one
 * call through per slot; the first call in a new second always passes.
 */
package sdk.miraeye.codec;

class FrameController 
{
	private int _frameRate = 0;
	private int _division = -1;
	private int _seconds = -1;

	FrameController(int frameRate) {
		_frameRate = frameRate;
	}

	boolean passable() {
		long time = System.currentTimeMillis();
		int seconds = (int)(time / 1000L);
		int millis = (int)(time % 1000L);
		// At 20 fps, millis 120 gives 120 * 20 / 1000 = 2, so slot 2 covers 100 to 149 ms; a frame
		// rate of 0 leaves one slot per second.
		int division = divisionOfTime(millis);
		if(seconds != _seconds) {
			_seconds = seconds;
			_division = division;
			return true;
		}
		if(division == _division) {
			return false;
		}
		_division = division;
		return true;
	}

	private int divisionOfTime(int millis) {
		return (millis * _frameRate / 1000);
	}
}
