/*
 * Coordinates child tweens either one after another (mode 1) or all at once (any other mode). In
 * chain mode a cursor picks the active child. When that child finishes it is dropped if
 * removeWhenDone is set, or else passed over, and the next child is started. In parallel mode
 * every child updates each frame, and all of them restart together once every child has finished.
 * Both modes count whole passes against repeatLimit, with -1 meaning endless.
 */
package unnamed;

import java.util.Vector;

public final class TweenGroup extends Tween {
	Vector children;
	private int cursor = 0;

	private TweenGroup(int mode, boolean removeWhenDone) {
		super(removeWhenDone);
		this.mode = mode;
		children = new Vector();
	}

	public TweenGroup(int mode) {
		this(mode, false);
	}

	private void pause() {
		running = false;
	}

	private void resume() {
		running = true;
	}

	public final void reset() {
		if (mode == 1) {
			cursor = 0;
			startCurrent();
		} else {
			for(int i = 0; i < children.size(); i++) {
				Tween t;
				if ((t = (Tween) children.elementAt(i)) != null) t.start();
			}
		}
	}

	public final void addChild(Tween child) {
		addChild(child, false);
	}

	public final void addChild(Tween child, boolean paused) {
		children.addElement(child);
		// Chained children are started by the cursor instead, and children added to a stopped
		// parallel group are started by its next reset.
		if (!paused && running && mode != 1) child.start();
	}

	private Tween currentChild() {
		if (cursor >= children.size()) return null;
		else return (Tween) children.elementAt(cursor);
	}

	private void startCurrent() {
		if (cursor >= children.size()) return;
		Tween t;
		if ((t = (Tween) children.elementAt(cursor)) != null) t.start();
	}

	public final boolean update() {
		if (!running) return true;
		if (mode == 1) { // Chain mode
			Tween t;
			if ((t = currentChild()) != null) if (t.update()) {
				// Removing at the cursor already exposes the next child, so the cursor advances
				// only when the finished child stays.
				if (t.removeWhenDone) children.removeElementAt(cursor);
				else cursor++;
				// Example: three children and repeatLimit 2: after the third finishes cursor is 3,
				// repeatCount becomes 1 and the chain restarts at 0; after the next pass
				// repeatCount 2 fails the check, so cursor stays at 3 and the group is done.
				if (cursor >= children.size() && (repeatLimit == -1 || ++repeatCount < repeatLimit)) cursor = 0;
				startCurrent();
			}
		} else { // Parallel mode
			boolean done = true;
			for(int i = 0; i < children.size(); i++) {
				Tween t;
				if ((t = (Tween) children.elementAt(i)) != null) if (!t.update()) done = false;
			}
			if (done) {
				for(int i = 0; i < children.size(); i++) {
					Tween t;
					if ((t = (Tween) children.elementAt(i)) == null) continue;
					if (t.removeWhenDone) {
						children.removeElementAt(i);
						// Stepping i back keeps the loop from skipping the element that shifted
						// into slot i.
						i--;
					}
				}
				if (repeatLimit == -1 || ++repeatCount < repeatLimit) {
					for(int i = 0; i < children.size(); i++) {
						((Tween) children.elementAt(i)).start();
					}
				}
			}
		}
		return isDone();
	}

	public final boolean isDone(boolean forUpdate) {
		if (!running) return true;
		boolean done = true;
		if (mode == 1) {
			if (repeatLimit == -1) done = forUpdate; // Run infinitely
			else done = cursor >= children.size();
		} else {
			for(int i = 0; i < children.size(); i++) {
				Tween t;
				// Children are asked with forUpdate true, so an endless child never holds the
				// group back.
				if ((t = (Tween) children.elementAt(i)) != null) if (!t.isDone(true)) done = false;
			}
		}
		return done;
	}

	public final boolean getAttribute(ValueStack stack, int prop) {
		switch(prop) {
		case -292:
		case -261:
		case -197:
			stack.setObject(Constants.methodMarker);
			return true;
		case -289:
			// -289 is reported as unsupported here rather than being passed on to the base class.
			return false;
		default:
			return super.getAttribute(stack, prop);
		}
	}

	public final boolean invokeMethod(ValueStack stack, Function function, int method, ValueStack args) {
		switch(method) {
		case -292:
			resume();
			break;
		case -261:
			pause();
			break;
		case -197:
			addChild((Tween) args.getObject(0));
			break;
		default:
			return super.invokeMethod(stack, function, method, args);
		}
		return true;
	}
}
