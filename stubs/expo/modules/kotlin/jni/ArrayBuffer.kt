// Stand-in for Expo's ArrayBuffer, which is backed by JNI and not served as a Maven package. The
// converter choice only tells the buffer classes apart, so they carry no data here.
package expo.modules.kotlin.jni

/**
 * Declares nothing here, while Expo's ArrayBuffer gives access to its bytes.
 */
interface ArrayBuffer

class JavaScriptArrayBuffer : ArrayBuffer

class NativeArrayBuffer : ArrayBuffer
