package ai.vallavex.avatarkit.stubs

/**
 * Test-only view into the stand-in for the native engine libandroidsdk (stubs/native/androidsdk.c):
 * how many frames VulkanGSRenderer has ended with nativeEndFrame since the library was loaded.
 * Built only into the test class path.
 */
object NativeStandIn {
    init {
        System.loadLibrary("androidsdk")
    }

    @JvmStatic
    external fun framesDrawn(): Long
}
