// Stand-in for the aggregator framework's shared constants (the host): the server region passed to YzForUnity.
package com.mellerel.framework;

public class MelleRelPublicVariables {
	public static final int SP_URL_TYPE_CHINA = 1;
}
