package app.di;

import v9.g_2;
import v9.l_2;

/**
 * Base of Success and Failure. Subclasses pass null for the ignored marker.
 */
public abstract class Result<T> {

	private Result() {
	}

	public Result(g_2 marker) {
		this();
	}

	public static final class Success<T> extends Result<T> {

		private final T value;

		public final T getValue() {
			return this.value;
		}

		/**
		 * The value may be null; nothing checks it.
		 */
		public Success(T value) {
			super(null);
			this.value = value;
		}
	}

	public static final class Failure<T> extends Result<T> {

		public Failure(Throwable throwable) {
			super(null);
			l_2.f(throwable, "throwable");
		}
	}
}
