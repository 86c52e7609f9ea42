// Stand-in for React Native's Arguments: the real one makes native maps, whose libraries a host JVM
// can't load. This one hands out the plain map of WritableMap.kt.
package com.facebook.react.bridge

object Arguments
{
  @JvmStatic
  fun createMap(): WritableMap
  {
    // Returns a new plain WritableMap, where React Native's createMap makes a WritableNativeMap.
    return WritableMap()
  }
}
