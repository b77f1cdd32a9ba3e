/*
 * Inflates the About layout and fills its version text view with the versionName that the package
 * manager reports for this app's own package.
 */
package ru.belmetro.beehivedlna

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

/**
 * Shows the app's name and its version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.about_version_tv).text = packageManager.getPackageInfo(packageName, 0).versionName
    }
}
