/*
 * Mutable record of one app's name, icon, package, dates and size; lateinit fields throw if read
 * unset.
 */
package com.obrilor.monkey.myappsearch.models

import android.graphics.drawable.Drawable

class AppDataModel {
    lateinit var appName: String
    lateinit var appIcon: Drawable

    lateinit var appPackageName: String

    lateinit var firstInstalledDate: String
    lateinit var lastModifiedDate: String

    var appSize: Long = 0
}
