/*
 * Collects cleanup actions and runs them in reverse order of registration, like a stack. Uninit
 * keeps going after a failure and chains each one into an UninitException whose inner points at
 * the previous failure. It then empties the list and throws the last exception.
 */
package com.ixdanex.finger.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class UninitStack {
	public static class UninitException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private UninitException inner;

		public UninitException(Throwable cause, UninitException inner) {
			super(cause);
			this.inner = inner;
		}

		@Override
		public void printStackTrace() {
			// Prints the chained earlier failure first, so the traces appear in the order the
			// actions ran.
			if (inner != null) {
				inner.printStackTrace();
			}
			super.printStackTrace();
		}

		@Override
		public void printStackTrace(PrintStream s) {
			if (inner != null) {
				inner.printStackTrace(s);
			}
			super.printStackTrace(s);
		}

		@Override
		public void printStackTrace(PrintWriter s) {
			if (inner != null) {
				inner.printStackTrace(s);
			}
			super.printStackTrace(s);
		}
	}

	public static abstract class UninitRunnable {
		public abstract void run() throws Throwable;
	}

	private List<UninitRunnable> uninitRunnables = new ArrayList<UninitRunnable>();

	public void add(UninitRunnable e) {
		uninitRunnables.add(e);
	}

	public void Uninit() throws UninitException {
		UninitException err = null;
		for (int i = uninitRunnables.size() - 1; i >= 0; --i) {
			UninitRunnable runnable = uninitRunnables.get(i);
			try {
				runnable.run();
			} catch (Throwable e) {
				err = new UninitException(e, err);
			}
		}
		// Cleared even when actions failed, so a second Uninit never reruns them.
		uninitRunnables.clear();
		if (err != null) {
			throw err;
		}
	}
}
