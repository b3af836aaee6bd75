// Stand-in for the Firebase SDK's entry point (not served by any registry reached here).
package com.google.firebase.ktx

object Firebase
