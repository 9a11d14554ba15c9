/*
 * Keeps the library's release identifiers as static constants and combines them into one readable
 * sentence.
 */
package edu.harvard.chs.cts3

// IMPORTANT : Update the following with every release

class LibraryInfo {
     static final String libraryVersion = "cts3-beta-06"
     static final String libraryDate = "August 23, 2010"

     /**
      * Interpolates both constants into a GString, which is coerced to the declared String return
      * type.
      */
     static String getVersionInfo() {
          return "The cts3 library, version $libraryVersion, packaged on $libraryDate."
     }
}
