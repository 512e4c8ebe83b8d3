/*
 * Runs a frame-counted animation. Each update advances elapsed by one and calls the scope function
 * with values interpolated from the start values toward the end values, then with the end values
 * themselves on the last step. Integer slots are interpolated linearly and other slots pass
 * through unchanged. Repeats are counted against repeatLimit, with -1 meaning endless. A host
 * function, when given, supplies fresh start values on every reset. Scripts drive the tween
 * through numeric attribute and method ids.
 */
package unnamed;

public class Tween extends Constants {
	private int elapsed = 0;
	private int duration = 1;
	private Constants scope;
	private Constants host;

	private ValueStack startValues;
	private ValueStack currentValues;
	private ValueStack endValues;

	/**
	 * Scratch stacks shared by all tweens; each call overwrites them.
	 */
	private static ValueStack callArgs = new ValueStack();
	private static ValueStack interpolated = new ValueStack();

	public boolean running;
	public boolean removeWhenDone;

	public int repeatCount = 0;
	public int repeatLimit = 1;
	public int mode = 0;

	public Tween() {
		this(false);
	}

	public Tween(boolean removeWhenDone) {
		this.removeWhenDone = removeWhenDone;
		running = false;
	}

	public final void start() {
		running = true;
		repeatCount = 0;
		reset();
	}

	public final void complete() {
		running = false;
		elapsed = duration;
		repeatCount = repeatLimit;
	}

	public final boolean isDone() {
		return isDone(false);
	}

	public boolean isDone(boolean forUpdate) {
		// Endless tweens never finish by time; they report whatever the caller passes, and
		// TweenGroup passes true so it does not wait on them.
		if (repeatLimit == -1) return forUpdate;
		else if (elapsed >= duration) return true;
		else return false;
	}

	public final boolean setup(Constants scope, int duration, Constants host, Function startValues, Function endValues) {
		this.scope = scope;
		this.duration = duration;
		// With a host, start values are fetched again from the host on each reset. Without one,
		// startValues are the fixed starting values.
		if (host != null) {
			this.host = host;
			this.startValues = MobileUtils.readValueBuffers(startValues);
			currentValues = new ValueStack();
		} else if (startValues != null) currentValues = MobileUtils.readValueBuffers(startValues);
		this.endValues = endValues != null ? MobileUtils.readValueBuffers(endValues) : null;
		return true;
	}

	public void reset() {
		elapsed = 0;
		// Both scope and host are needed; otherwise only the frame counter restarts.
		if (scope == null || host == null) return;
		host.call(callArgs, host, startValues);
		// The host leaves its start values as a function on top of callArgs, and they are read
		// into a fresh stack.
		currentValues = MobileUtils.readValueBuffers(callArgs.getFunction());
	}

	public boolean update() {
		if (!running) return true;
		if (elapsed >= duration) return true;
		elapsed++;
		if (scope == null) return false;
		// The final step sends the exact end values instead of an interpolated frame, so
		// truncation cannot leave the target short.
		if (elapsed == duration) {
			scope.call(callArgs, scope, endValues); // With end values
			if (repeatLimit == -1 || ++repeatCount < repeatLimit) reset(); // Limit repeats if not infinite
			else return true;
		} else if (endValues != null) {
			int curLength = currentValues == null ? 0 : currentValues.count;
			// Frames whose slot counts differ are skipped without calling scope.
			if (curLength != endValues.count) return false;
			interpolated.count = curLength;
			for(int i = 0; i < curLength; i++) {
				if (currentValues.typeOf(i) != 1) interpolated.setObject(i, currentValues.getObject(i));
				else {
					int start = currentValues.getInt(i);
					int end   = endValues.getInt(i);
					// Example: start 10, end 30, duration 4: elapsed 1 gives 10+20*1/4 = 15 and
					// elapsed 2 gives 20; the division truncates toward zero.
					interpolated.setInt(i, start+(end-start)*elapsed/duration);
				}
			}
			scope.call(callArgs, scope, interpolated);
		}
		return false;
	}

	public boolean getAttribute(ValueStack stack, int prop) {
		switch(prop) {
		case -292:
		case -291:
		case -289:
		case -262:
		case -261:
			stack.setObject(Constants.methodMarker);
			break;
		case -290:
			stack.setInt(repeatLimit);
			break;
		default:
			return false;
		}
		return true;
	}

	public final boolean setAttribute(int prop, boolean numeric, Object obj, int num) {
		switch(prop) {
		case -290:
			// repeatLimit accepts only numeric values; anything else throws.
			if (!numeric) throw new RuntimeException();
			repeatLimit = num;
			break;
		default:
			return false;
		}
		return true;
	}

	public boolean invokeMethod(ValueStack stack, Function function, int method, ValueStack args) {
		boolean handled = true;
		switch(method) {
		case -291:
			start();
			break;
		case -262:
			complete();
			break;
		// Method -75 is accepted and does nothing.
		case -75:
			break;
		case -289:
			setup((Constants) args.getObject(0), args.getInt(1), (Constants) args.getObject(2), (Function) args.getObject(3), (Function) args.getObject(4));
			break;
		default:
			handled = false;
		}
		return handled;
	}
}
