/*
 * Builds the app config from build constants and the flavor's language. onCreate hands the
 * application context to storage after the base setup.
 */
package `in`.peerreview.fmradio

import `in`.belriren.d.DApplication
import `in`.belriren.d.DStorage

class FMRadioApplication: DApplication(){

    override fun getAppConfig(): AppConfig {
        return AppConfig(BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE,
                BuildConfig.VERSION_NAME, BuildConfig.DEBUG, BuildVariation.getLangForFlavor())
    }

    override fun onCreate() {
        super.onCreate()
        DStorage.setContext(this)
    }
}
