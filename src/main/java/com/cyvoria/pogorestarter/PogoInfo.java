/*
 * Shared constants: the watched package name, the default theme number and a version code.
 */
package com.cyvoria.pogorestarter;

public class PogoInfo
{
	public static String pogoPackage = "com.nianticlabs.pokemongo";
	public static int defaultTheme = 0x4;
	public static int versionCode = 121;
}
