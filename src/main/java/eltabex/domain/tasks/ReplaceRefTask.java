/*
 * Applies a reference replacement by handing each value the base task picks to the setter
 * callback.
 */
package eltabex.domain.tasks;

import java.util.function.Consumer;

public class ReplaceRefTask<T> extends AReplaceRefTask<T> {
	private final Consumer<T> d_setVal;

	public ReplaceRefTask(T oldVal, T repl, Consumer<T> setVal) {
		super(oldVal, repl);
		d_setVal = setVal;
	}

	@Override
	protected void set(T obj) {
		d_setVal.accept(obj);
	}
}
