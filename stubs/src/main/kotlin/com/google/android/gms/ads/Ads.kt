// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what 001_com and
// its host example use.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "AdError(code=$code, message=$message, domain=$domain)"
}

class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int) {
    override fun toString() = "$majorVersion.$minorVersion.$microVersion"
}
