// Stand-in for the PackageList that React Native's autolinking generates: nothing is autolinked here.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
