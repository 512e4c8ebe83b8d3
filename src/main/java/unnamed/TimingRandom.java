package unnamed;

public final class TimingRandom {
	private static final class Counter implements Runnable {

		private volatile int counter;

		private volatile boolean finished;

		private Counter() {
			counter = 0;
			finished = false;

		}

		public final void run() {
			while (!finished) {
				counter++;
			}
		}

		/**
		 * Each sample waits for the counting thread to move on, then takes the counter's low bits.
		 * With useFullBytes false, wantedBits is a byte count and each byte packs eight one-bit
		 * samples.
		 */
		public final byte[] collectBits(final int wantedBits,
				final boolean useFullBytes) {
			final Thread t = new Thread(this);
			final byte[] bits = new byte[wantedBits];

			counter = 0;
			finished = false;

			int bitCount, oldCounter = 0;

			t.start();

			// Example: wantedBits 2 and useFullBytes false give 16 samples, and the first sample
			// of each byte ends in its top bit.
			final int wantedBytes = useFullBytes ? wantedBits : wantedBits * 8;

			for (int i = 0; i < wantedBytes; i++) {
				while (counter == oldCounter) {
					try {
						// Sleeping yields the CPU so the counting thread can advance.
						Thread.sleep(1);
					} catch (InterruptedException ie) {
						// do nothing
					}
				}
				oldCounter = counter;

				if (useFullBytes) {
					bits[i] = (byte) (oldCounter & 0xFF);
				} else {
					bitCount = i / 8;
					bits[bitCount] = (byte) ((bits[bitCount] << 1) | (oldCounter & 1));

				}
			}

			// Stops the counting thread; every call starts a new one.
			finished = true;

			return bits;
		}
	}

	public final byte[] randomBytes(final int quantity,
			final boolean fullBytes) {
		final Counter c = new Counter();
		return c.collectBits(quantity, fullBytes);
	}
}
