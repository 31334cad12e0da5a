/*
 * Holds two values, left and right, fixed at construction; either may be null.
 */
package com.telrator.common;

/**
 * Two values that belong together.
 */
public class ImmutablePair<L, R>
{
	private final L left;
	private final R right;

	/**
	 * Stores both values as given, without checks or copies.
	 */
	public ImmutablePair(L left, R right)
	{
		this.left = left;
		this.right = right;
	}

	public L getLeft()
	{
		return left;
	}

	public R getRight()
	{
		return right;
	}
}
