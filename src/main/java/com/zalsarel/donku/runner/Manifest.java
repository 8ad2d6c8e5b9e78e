/*
 * Holds the package-qualified name of a custom permission as a compile-time constant.
 */
package com.zalsarel.donku.runner;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.zalsarel.donku.permission.C2D_MESSAGE";
	}
}
