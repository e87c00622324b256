// Stand-in for the R class an app build generates for androidx lifecycle-runtime (the AAR's classes.jar
// has none): ViewTreeLifecycleOwner reads R.id.view_tree_lifecycle_owner as its view-tag key.
package androidx.lifecycle.runtime

class R {
    object id {
        @JvmField val view_tree_lifecycle_owner: Int = 0x7f0b0001
    }
}
