/*
 * A result type with two nested cases: Success carries a value of any type, including null, and
 * Failure requires a non-null throwable.
 */
package app.di;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Result<T> {

	private Result() {
	}

	/**
	 * Subclasses call this with null, because the marker only tells it apart from the private
	 * constructor.
	 */
	public Result(DefaultConstructorMarker marker) {
		this();
	}

	public static final class Success<T> extends Result<T> {

		private final T value;

		public final T getValue() {
			return this.value;
		}

		public Success(T value) {
			super(null);
			this.value = value;
		}
	}

	public static final class Failure<T> extends Result<T> {

		public Failure(Throwable throwable) {
			super(null);
			Intrinsics.checkNotNullParameter(throwable, "throwable");
		}
	}
}
