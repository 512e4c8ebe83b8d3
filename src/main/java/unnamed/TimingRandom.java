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
		 * With useFullBytes false, length is a byte count and each byte packs eight one-bit
		 * samples.
		 */
		public final byte[] collectBits(final int length,
				final boolean useFullBytes) {
			final Thread t = new Thread(this);
			final byte[] bits = new byte[length];

			counter = 0;
			finished = false;

			int byteIndex, oldCounter = 0;

			t.start();

			// Example: length 2 and useFullBytes false give 16 samples, and the first sample
			// of each byte ends in its top bit.
			final int sampleCount = useFullBytes ? length : length * 8;

			for (int i = 0; i < sampleCount; i++) {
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
					byteIndex = i / 8;
					bits[byteIndex] = (byte) ((bits[byteIndex] << 1) | (oldCounter & 1));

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
