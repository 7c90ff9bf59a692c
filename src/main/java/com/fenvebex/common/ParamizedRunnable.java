package com.fenvebex.common;

/**
 * A Runnable that carries one argument into its run().
 */
public abstract class ParamizedRunnable implements Runnable {
	public Object Argument;

	public ParamizedRunnable(Object argument) {
		Argument = argument;
	}
}
