// Stand-in for the aggregator framework's plug-in base class (the host); the plug-in uses none of its members.
package com.elvano.su.platform.utils;

public class BasePlugin {
}
